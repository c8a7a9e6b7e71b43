/*
 * A loading overlay with an animated image, a message and a retry button. setLoading installs or
 * drives the loading animation. showResult either stops it or switches to the failure image and
 * message with retry shown. A retry click restarts loading and asks the OnRequestListener to
 * request again.
 */
package com.dorrevik.ng.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevik.ng.R;

/**
 * loading animation with some tips
 * 
 */
public class RequestLoading extends FrameLayout implements View.OnClickListener {
	private ImageView loadingView;
	private TextView messageView;
	private Button retryButton;
	private OnRequestListener listener;

	/**
	 * 设置请求监听
	 * 
	 * @param listener
	 */
	public final void setOnRequestListener(final OnRequestListener listener) {
		this.listener = listener;
	}

	public RequestLoading(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(getContext()).inflate(R.layout.request_loading,
				this, true);
		loadingView = (ImageView) findViewById(R.id.loading_prompt);
		messageView = (TextView) findViewById(android.R.id.text1);
		retryButton = (Button) findViewById(android.R.id.button1);
		retryButton.setOnClickListener(this);
		// Being clickable makes this frame consume taps, so they do not reach views behind it.
		setClickable(true);
	}

	public final void setLoading(final boolean loading) {
		Drawable d = loadingView.getBackground();
		// After a failure the background is the failure image, so this branch puts the loading
		// animation and text back. The animation starts only when loading is true.
		if (d == null || !(d instanceof AnimationDrawable)) {
			AnimationDrawable animDrawable = (AnimationDrawable)getResources()
				.getDrawable(R.drawable.loading_animation);
			loadingView.setBackgroundDrawable(animDrawable);
			if (loading) {
				animDrawable.start();
			}
			messageView.setText(R.string.loading_game);
			retryButton.setVisibility(View.INVISIBLE);
		}
		else {
			AnimationDrawable animDrawable = (AnimationDrawable) d;
			if (loading) {
				animDrawable.start();
			} else {
				animDrawable.stop();
			}
			retryButton.setVisibility(View.INVISIBLE);
		}
	}

	public final void showResult(final boolean success, final String message) {
		if (success) {
			setLoading(false);
		} else {
			Drawable d = loadingView.getBackground();
			if (d != null) {
				if (d instanceof AnimationDrawable) {
					AnimationDrawable a = (AnimationDrawable) d;
					a.stop();
				}
				d.setCallback(null);
			}

			loadingView.setBackgroundResource(R.drawable.loading_failure);
			if (message == null) {
				messageView.setText(R.string.load_failed);
			} else {
				messageView.setText(message);
			}
			retryButton.setVisibility(View.VISIBLE);
		}
	}

	public final void disableRetry() {
		retryButton.setVisibility(View.INVISIBLE);
		// While disabled, the button fires no clicks, even when a later failure makes it visible
		// again.
		retryButton.setEnabled(false);
	}

	/**
	 * 显示界面加载进度状态
	 * 
	 * @param loading
	 *            状态
	 */
	public final void showLoadState(final boolean loading) {
		// loading is passed as the success flag: true stops the animation, and false shows the
		// failure state with the default message.
		showResult(loading, null);
	}

	public interface OnRequestListener {
		void requst();
	}

	@Override
	public void onClick(View v) {
		if (v == retryButton) {
			// Without a listener a click does nothing, and the failure state stays on screen.
			if (listener != null) {
				setLoading(true);
				v.setVisibility(View.INVISIBLE);
				listener.requst();
			}
		}

	}
}
