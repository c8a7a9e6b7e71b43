/*
 * Holds XListView's pull-to-refresh row: a container whose height is the pulled distance, starting
 * at 0, and a content part with the hint, the progress bar and the last-refresh time. XListView
 * changes the height while dragging and through its Scroller, and switches the state as the height
 * crosses the content height. setState skips repeated states, so it can be called on every move
 * event.
 */
package com.dorrevik.ng.ui.widget.xlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrevik.ng.R;

/**
 * XListView的下拉刷新头部
 * <br/>Its visible height grows with the pull; the content sits at the bottom of it.
 */
class XListViewHeader extends LinearLayout {

	static final int STATE_NORMAL = 0;
	static final int STATE_READY = 1;
	static final int STATE_REFRESHING = 2;

	private LinearLayout mContainer;
	private View mContent;
	private ProgressBar mProgressBar;
	private TextView mHintTextView;
	private TextView mTimeTextView;
	/**
	 * -1 matches no state, so the constructor's first setState always applies.
	 */
	private int mState = -1;

	XListViewHeader(Context context) {
		super(context);
		// The header starts closed: a visible height of 0.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0);
		mContainer = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.xlistview_header, null);
		addView(mContainer, lp);

		mContent = mContainer.findViewById(R.id.xlistview_header_content);
		mProgressBar = (ProgressBar) mContainer.findViewById(R.id.xlistview_header_progressbar);
		mHintTextView = (TextView) mContainer.findViewById(R.id.xlistview_header_hint_textview);
		mTimeTextView = (TextView) mContainer.findViewById(R.id.xlistview_header_time);
		setState(STATE_NORMAL);
	}

	/**
	 * height of the header content (fixed in its layout), the pull needed before a release
	 * refreshes
	 */
	int getContentHeight() {
		// Returns the layout param rather than a measured size, so it needs a fixed height in the
		// layout; wrap_content or match_parent would come back as a negative constant.
		return mContent.getLayoutParams().height;
	}

	void setState(int state) {
		// Calls with the current state return at once, e.g. on every move while the header stays
		// past its threshold.
		if (state == mState) {
			return;
		}
		switch (state) {
		case STATE_READY:
			mProgressBar.setVisibility(View.INVISIBLE);
			mHintTextView.setText(R.string.xlistview_header_hint_ready);
			break;
		case STATE_REFRESHING:
			mProgressBar.setVisibility(View.VISIBLE);
			mHintTextView.setText(R.string.xlistview_header_hint_loading);
			break;
		default:
			mProgressBar.setVisibility(View.INVISIBLE);
			mHintTextView.setText(R.string.xlistview_header_hint_normal);
			break;
		}
		mState = state;
	}

	void setTime(CharSequence time) {
		mTimeTextView.setText(time);
	}

	void setContentVisible(boolean visible) {
		// INVISIBLE rather than GONE, so the header keeps its layout and only its content is
		// hidden.
		mContent.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	void setVisibleHeight(int height) {
		if (height < 0) {
			// Clamped at 0, so an upward drag can only close the header.
			height = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContainer.getLayoutParams();
		lp.height = height;
		mContainer.setLayoutParams(lp);
	}

	int getVisibleHeight() {
		// Reads the height last set, which is the one XListView last gave, not a measured value.
		return mContainer.getLayoutParams().height;
	}
}
