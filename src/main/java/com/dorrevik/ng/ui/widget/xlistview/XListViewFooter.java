/*
 * Holds XListView's load-more row: a content view whose bottom margin is the pulled-up distance,
 * plus a hint text and a progress bar that switch with the three states. XListView reads and sets
 * the margin while the user drags and animates it back to 0 afterwards. hide and show collapse or
 * restore the row when loading is turned off or on.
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
 * XListView的加载更多底部
 * <br/>The bottom margin of its content grows while the list is pulled up.
 */
class XListViewFooter extends LinearLayout {

	/**
	 * States set by XListView; any value other than READY or LOADING looks the same as
	 * STATE_NORMAL.
	 */
	static final int STATE_NORMAL = 0;
	static final int STATE_READY = 1;
	static final int STATE_LOADING = 2;

	private View mContent;
	private ProgressBar mProgressBar;
	private TextView mHintView;

	XListViewFooter(Context context) {
		super(context);
		// Inflated with no parent, so the layout root's params are dropped and set again below.
		LinearLayout moreView = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.xlistview_footer, null);
		addView(moreView);
		moreView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mContent = moreView.findViewById(R.id.xlistview_footer_content);
		mProgressBar = (ProgressBar) moreView.findViewById(R.id.xlistview_footer_progressbar);
		mHintView = (TextView) moreView.findViewById(R.id.xlistview_footer_hint_textview);
	}

	void setState(int state) {
		switch (state) {
		case STATE_READY:
			mProgressBar.setVisibility(View.INVISIBLE);
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.xlistview_footer_hint_ready);
			break;
		case STATE_LOADING:
			mHintView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			break;
		default:
			mProgressBar.setVisibility(View.INVISIBLE);
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.xlistview_footer_hint_normal);
			break;
		}
	}

	void setBottomMargin(int height) {
		// Negative values are ignored and the previous margin kept, so the margin never goes below
		// 0.
		if (height < 0) {
			return;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContent.getLayoutParams();
		lp.bottomMargin = height;
		mContent.setLayoutParams(lp);
	}

	int getBottomMargin() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContent.getLayoutParams();
		return lp.bottomMargin;
	}

	/** collapses the footer to no height, so the list shows no footer row */
	void hide() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContent.getLayoutParams();
		lp.height = 0;
		mContent.setLayoutParams(lp);
		// GONE as well as zero height, so the content takes no space and is not drawn.
		mContent.setVisibility(View.GONE);
	}

	void show() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContent.getLayoutParams();
		lp.height = LayoutParams.WRAP_CONTENT;
		mContent.setLayoutParams(lp);
		mContent.setVisibility(View.VISIBLE);
	}
}
