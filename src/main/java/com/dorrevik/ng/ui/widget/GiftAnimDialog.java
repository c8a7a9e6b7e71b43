/*
 * Shows a looping frame animation while a gift grab runs and closes it with a scale-and-fade once
 * a result is known. onStart starts the animation, arms the timeout and calls the listener.
 * finishAnim, called by the caller or by the timeout, does its work only once per showing because
 * of the finishing flag, and calls onStop after the closing animation if the dialog is still
 * shown. onStop removes every pending callback from the shared handler.
 */
package com.dorrevik.ng.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.dorrevik.ng.R;

/**
 * 抢礼包动画对话框
 * <br/>{@link GiftAnimListener#onStart()} runs when the dialog is shown; the caller sends its
 * request there. {@link #finishAnim(boolean)} plays the closing animation, after which
 * {@link GiftAnimListener#onStop(boolean)} runs. With no result within TIMEOUT the dialog
 * finishes by itself with false.
 */
public final class GiftAnimDialog extends Dialog {

	/** 无结果时的超时时间 */
	private static final long TIMEOUT = 10000;
	/** 结束动画时长 */
	private static final long FINISH_DURATION = 500;

	public interface GiftAnimListener {
		void onStart();

		void onStop(boolean success);
	}

	private GiftAnimListener listener;
	private View contentView;
	private ImageView animView;
	/**
	 * Bound to the looper of the thread that constructs the dialog; the timeout and the delayed
	 * onStop both run there.
	 */
	private Handler handler = new Handler();
	/** set once the closing animation has begun, so later results are ignored */
	private boolean finishing = false;

	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			finishAnim(false);
		}
	};

	public GiftAnimDialog(Context context, GiftAnimListener listener) {
		super(context, R.style.dialog_style);
		this.listener = listener;
		setContentView(R.layout.gift_anim_dialog);
		// Not cancelable, so Back and outside taps cannot close it while the grab runs.
		setCancelable(false);
		contentView = findViewById(R.id.gift_anim_content);
		animView = (ImageView) findViewById(R.id.gift_anim_image);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reset each time the dialog is shown, so a reused dialog can finish again.
		finishing = false;
		AnimationDrawable animDrawable = (AnimationDrawable) getContext().getResources()
				.getDrawable(R.drawable.loading_animation);
		animView.setBackgroundDrawable(animDrawable);
		animDrawable.start();
		// The timeout is armed before the listener sends its request, so a request that never
		// answers still ends after 10 s with false.
		handler.postDelayed(timeoutRunnable, TIMEOUT);
		if (listener != null) {
			listener.onStart();
		}
	}

	/**
	 * 结束抢号动画
	 * @param success whether the grab succeeded; handed on to onStop
	 */
	public void finishAnim(final boolean success) {
		if (finishing) {
			return;
		}
		finishing = true;
		// A result that comes before the timeout cancels it; when the timeout itself calls this
		// method, the removal does nothing.
		handler.removeCallbacks(timeoutRunnable);
		if (animView.getBackground() instanceof AnimationDrawable) {
			((AnimationDrawable) animView.getBackground()).stop();
		}
		AnimationSet set = new AnimationSet(true);
		// Grows from 1.0 to 1.5 about the centre (pivot 0.5, 0.5 of its own size) while alpha goes
		// from 1 to 0, all over 500 ms; fillAfter keeps the final, invisible state instead of
		// snapping back.
		set.addAnimation(new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		set.addAnimation(new AlphaAnimation(1.0f, 0.0f));
		set.setDuration(FINISH_DURATION);
		set.setFillAfter(true);
		contentView.startAnimation(set);
		// onStop follows the closing animation.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// isShowing skips onStop for a dialog that is no longer shown.
				if (listener != null && isShowing()) {
					listener.onStop(success);
				}
			}
		}, FINISH_DURATION);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissed: neither the timeout nor a pending onStop fires any more.
		handler.removeCallbacksAndMessages(null);
	}
}
