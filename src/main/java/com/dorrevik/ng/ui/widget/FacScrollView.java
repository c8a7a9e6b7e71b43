/*
 * A ScrollView whose header view, set through setContentView, stretches when dragged down at the
 * top and shrinks back afterwards. Touch moves change the header height through resize, which
 * clamps it between minHeight and maxHeight and calls the refresh listener when a stretch passes
 * maxHeight. On release, a Runnable that reposts itself shrinks the header back to minHeight over
 * ten 10 ms frames.
 */
package com.dorrevik.ng.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dorrevik.ng.R;

/**
 * 可刷新SV
 * 
 */
public class FacScrollView extends ScrollView {

	private float lastTouchY;
	/** 最大拖动高度，从外联获得 */
	private float maxHeight = 300;
	/** 最小高度 */
	private int minHeight;
	private boolean pulling;
	private ViewGroup contentView;
	private OnRefreshListener refreshListener;
	/** frame counter of the shrink animation */
	private int animFrame = 0;

	public interface OnRefreshListener {

		void onRefresh();
	}

	public FacScrollView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		final TypedArray arrs = context.obtainStyledAttributes(attrs,
				R.styleable.FacScrollView);
		// maxPullHeight in pixels, defaulting to 200, which replaces the field initializer.
		maxHeight = arrs.getDimension(R.styleable.FacScrollView_maxPullHeight, 200);
		arrs.recycle();
		setSmoothScrollingEnabled(true);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		// contentView is used without a null check, so setContentView must run before the first
		// touch, and the header's parent must be a LinearLayout.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - lastTouchY;
			if (deltaY > 0) {
				if (contentView.getHeight() <= maxHeight 
						&& getScrollY() == 0) {
					pulling = true;
					resize(deltaY);
				}
			} else if (contentView.getHeight() <= minHeight) {
				pulling = false;
			} else {
				pulling = true;
				resize(deltaY);
				smoothScrollBy(0, (int) deltaY);
			}
			lastTouchY = ev.getRawY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pulling) {
				// Integer division applies. With minHeight 100 and height 250 the step is -15:
				// frames 1 to 8 apply it (down to 130), frame 9 snaps to exactly 100, and frame 10
				// stops and resets the counter.
				final float stepSize = (minHeight - contentView.getHeight()) / 10;
				postDelayed(new Runnable() {

					@Override
					public void run() {
						if (++animFrame == 10) {
							removeCallbacks(this);
							animFrame = 0;
						} else if (animFrame == 9) {
							resize(minHeight - contentView.getHeight());
							postDelayed(this, 10);
						} else {
							resize(stepSize);
							postDelayed(this, 10);
						}
					}
				}, 10);
				pulling = false;
			}
			resize(0);
			pulling = false;
			break;
		default:
			break;
		}

		invalidate();
		return super.onTouchEvent(ev);
	}

	public final void setOnRefreshListener(
			final OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	private void resize(final float delta) {
		final LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) contentView
				.getLayoutParams();
		// The compound assignment narrows the float sum to an int, so a height of 100 plus 12.7
		// gives 112.
		param.height += delta;
		if (param.height > maxHeight) {
			param.height = (int) maxHeight;
			// Fires on every resize that would pass maxHeight, so one long drag can call it more
			// than once.
			if (refreshListener != null) {
				refreshListener.onRefresh();
			}
		} else if (param.height < minHeight) {
			param.height = minHeight;
		}
		contentView.setLayoutParams(param);
	}

	public final void setContentView(final ViewGroup contentView) {
		this.contentView = contentView;
		final LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) this.contentView
				.getLayoutParams();
		param.height = (int) getResources().getDimension(
				R.dimen.task_title_height);
		
		minHeight = param.height;
		this.contentView.setLayoutParams(param);
	}
}
