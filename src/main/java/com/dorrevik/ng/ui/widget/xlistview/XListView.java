/*
 * Turns a ListView into a pull-to-refresh, pull-to-load list by tracking vertical drags in
 * onTouchEvent. A drag while the first row is visible changes the header's visible height, and one
 * while the last row is visible changes the footer's bottom margin, each damped by OFFSET_RADIO.
 * On release, a large enough pull starts the refresh or load, and the header or footer springs
 * back through the shared Scroller, which computeScroll steps frame by frame. mScrollBack records
 * which of the two the running scroll belongs to.
 */
package com.dorrevik.ng.ui.widget.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

/**
 * ListView with a pull-down refresh header and a load-more footer.
 * <br/>Pulling the header past its height and releasing fires {@link LoadListener#onRefresh()};
 * tapping the footer, or pulling it up and releasing, fires {@link LoadListener#onLoadMore()}.
 * Both stay in progress until stopRefresh / stopLoadMore.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** 下拉、上拉的阻尼 */
	private static final float OFFSET_RADIO = 1.8f;
	/** 上拉超过该距离松手即加载更多 */
	private static final int PULL_LOAD_MORE_DELTA = 50;
	private static final int SCROLL_DURATION = 400;
	private static final int SCROLLBACK_HEADER = 0;
	private static final int SCROLLBACK_FOOTER = 1;

	public interface LoadListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * -1 means there is no previous Y; release or cancel resets it, and the next event's raw Y
	 * becomes the new start.
	 */
	private float mLastY = -1;
	/**
	 * One Scroller serves both springs back; starting a new scroll replaces the running one.
	 */
	private Scroller mScroller;
	private int mScrollBack;
	/** the caller's scroll listener; this view keeps its own and passes every event on */
	private OnScrollListener mScrollListener;
	private LoadListener mListener;

	private XListViewHeader mHeaderView;
	private int mHeaderViewHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	private XListViewFooter mFooterView;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	/**
	 * Keeps the footer from being added twice when setAdapter is called again.
	 */
	private boolean mIsFooterReady = false;

	/**
	 * The count from the last onScroll, which includes the header and footer rows; compared with
	 * getLastVisiblePosition to tell when the footer row is in view.
	 */
	private int mTotalItemCount;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context, new DecelerateInterpolator());
		// Registered on super, because this class's own setOnScrollListener only stores the
		// caller's listener.
		super.setOnScrollListener(this);

		mHeaderView = new XListViewHeader(context);
		// Read from layout params, so the threshold is known before the first measure.
		mHeaderViewHeight = mHeaderView.getContentHeight();
		addHeaderView(mHeaderView);

		mFooterView = new XListViewFooter(context);
		// The footer stays hidden until setPullLoadEnable(true).
		mFooterView.hide();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer is added once, before the adapter, so it is always the last row.
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// Disabling hides only the header content; the header row stays in the list at its current
		// height.
		mHeaderView.setContentVisible(enable);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!mEnablePullLoad) {
			mFooterView.hide();
			mFooterView.setOnClickListener(null);
		} else {
			// Re-enabling clears any load left running, so the footer can start a new one.
			mPullLoading = false;
			mFooterView.show();
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
			mFooterView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	public void setLoadListener(LoadListener l) {
		mListener = l;
	}

	/**
	 * @param time the header's "last updated" text
	 */
	public void setRefreshTime(String time) {
		mHeaderView.setTime(time);
	}

	public boolean isRefreshing() {
		return mPullRefreshing;
	}

	public boolean isLoadingMore() {
		return mPullLoading;
	}

	/** Ends the refresh and collapses the header; nothing happens when no refresh runs. */
	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderView.setState(XListViewHeader.STATE_NORMAL);
			// Because mPullRefreshing is now false, resetHeaderHeight animates the header all the
			// way back to 0.
			resetHeaderHeight();
		}
	}

	/** Ends the load-more and resets the footer; nothing happens when none runs. */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	private void updateHeaderHeight(float delta) {
		// Example: a 90 px finger move becomes 50 px of header at OFFSET_RADIO 1.8;
		// setVisibleHeight clamps negative results to 0, so pushing up closes the header without
		// going below 0.
		mHeaderView.setVisibleHeight((int) delta + mHeaderView.getVisibleHeight());
		if (!mPullRefreshing) {
			if (mHeaderView.getVisibleHeight() > mHeaderViewHeight) {
				mHeaderView.setState(XListViewHeader.STATE_READY);
			} else {
				mHeaderView.setState(XListViewHeader.STATE_NORMAL);
			}
		}
		// Keeps the list at its first row, so the header grows in place rather than the list
		// scrolling.
		setSelection(0);
	}

	private void resetHeaderHeight() {
		int height = mHeaderView.getVisibleHeight();
		if (height == 0) {
			return;
		}
		// While refreshing, a header pulled no further than its height stays as it is.
		if (mPullRefreshing && height <= mHeaderViewHeight) {
			return;
		}
		int finalHeight = 0;
		if (mPullRefreshing && height > mHeaderViewHeight) {
			finalHeight = mHeaderViewHeight;
		}
		mScrollBack = SCROLLBACK_HEADER;
		// Example: refreshing with the header pulled to 150 px and a 100 px content height scrolls
		// from 150 by -50 and rests at 100; when not refreshing it scrolls down to 0.
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void updateFooterHeight(float delta) {
		// Example: a margin of 30 plus a 40 px damped upward pull gives 70, which is over
		// PULL_LOAD_MORE_DELTA (50), so the hint switches to READY.
		int height = mFooterView.getBottomMargin() + (int) delta;
		if (!mPullLoading) {
			if (height > PULL_LOAD_MORE_DELTA) {
				mFooterView.setState(XListViewFooter.STATE_READY);
			} else {
				mFooterView.setState(XListViewFooter.STATE_NORMAL);
			}
		}
		// setBottomMargin ignores negative values, so pushing down past 0 leaves the previous
		// margin in place.
		mFooterView.setBottomMargin(height);
	}

	private void resetFooterHeight() {
		int bottomMargin = mFooterView.getBottomMargin();
		if (bottomMargin > 0) {
			mScrollBack = SCROLLBACK_FOOTER;
			// The footer always springs back to a margin of 0, even while a load runs.
			mScroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
			invalidate();
		}
	}

	private void startRefresh() {
		// The flag is set before onRefresh, so a listener that calls stopRefresh from inside it
		// finds a refresh to end.
		mPullRefreshing = true;
		mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// A second footer tap or pull during a load does nothing.
		if (mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterView.setState(XListViewFooter.STATE_LOADING);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A positive deltaY means the finger moved down since the last event.
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header branch wins when both ends are visible, as in a list shorter than the
			// screen.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (mHeaderView.getVisibleHeight() > 0 || deltaY > 0)) {
				// the first row is shown and the header is pulled down or already open
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mEnablePullLoad && getLastVisiblePosition() == mTotalItemCount - 1
					&& (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
				// the last row is shown and the footer is pulled up or already raised
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		default:
			// Any action other than down or move ends the drag.
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				if (mEnablePullRefresh && !mPullRefreshing
						&& mHeaderView.getVisibleHeight() > mHeaderViewHeight) {
					// Starts only if the header was pulled past its content height, e.g. 120 px
					// against 100 px; resetHeaderHeight then settles it at 100 while the refresh
					// runs.
					startRefresh();
				}
				resetHeaderHeight();
			}
			if (getLastVisiblePosition() == mTotalItemCount - 1) {
				if (mEnablePullLoad && mFooterView.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		// The event still reaches ListView, so normal scrolling and row clicks keep working.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// mScrollBack tells which view the Scroller's current values belong to.
			if (mScrollBack == SCROLLBACK_HEADER) {
				mHeaderView.setVisibleHeight(mScroller.getCurrY());
			} else {
				mFooterView.setBottomMargin(mScroller.getCurrY());
			}
			// Asks for another frame until the Scroller reports it has finished.
			postInvalidate();
		}
		super.computeScroll();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// kept to tell when the footer row is the last visible one
		mTotalItemCount = totalItemCount;
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
