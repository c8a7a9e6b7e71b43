/*
 * Shows a paged list of apps for one id passed in the launching intent, fetching pages through
 * ApiService and receiving answers as an Observer registered for listType(). onCreate reads the
 * extras, sets up the list and sends the first page request. onLoadMore and the retry listener
 * send later requests, and update appends each answer to the adapter and decides whether load-more
 * stays on. Subclasses can change the answer type and the request by overriding listType and
 * request.
 */
package com.dorrevik.ng.ui.fragact;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.AppAdapter;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.ui.widget.RequestLoading;
import com.dorrevik.ng.ui.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class FActCategoryItem extends FActBase implements AdapterView.OnItemClickListener,
		XListView.LoadListener, Observer {
	private XListView lvContent;
	private AppAdapter mAdapter;
	private View mEmptyView;
	/**
	 * Next page to request, starting at 1. Every call site passes mPage++, so after each request
	 * it points one past the page just sent.
	 */
	private int mPage = 1;
	private static String CATEGORY_ID = "id";
	private static String CATEGORY_NAME = "name";
	/**
	 * Stays -1 when the intent has no id extra, and that turns off all requests in onCreate.
	 */
	private int mId = -1;
	private RequestLoading errorLoading;

	/**
	 * Builds the intent from the application's base context, so callers need no activity. This
	 * static overload is separate from the inherited no-argument getIntent used in onCreate.
	 */
	public static Intent getIntent(int id, String name) {
		Intent intent = new Intent(DLApp.instance.getBaseContext(), FActCategoryItem.class);
		intent.putExtra(CATEGORY_ID, id);
		intent.putExtra(CATEGORY_NAME, name);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers for answers before any request is sent, so the first page's answer is
		// observed.
		ApiService.apiManager.addObserver(listType(), this);
		View view = LayoutInflater.from(this).inflate(R.layout.common_list,
				null);
		setContentView(view);

		Intent intent = getIntent();
		displayTitle(intent.getStringExtra(CATEGORY_NAME));
		displayHomeUp(true);

		lvContent = (XListView) view.findViewById(android.R.id.list);
		mEmptyView = view.findViewById(android.R.id.empty);
		mAdapter = new AppAdapter(this, new ArrayList<AppInfo>());

		mId = intent.getIntExtra(CATEGORY_ID, -1);

		errorLoading = (RequestLoading) view.findViewById(R.id.error);
		errorLoading.setVisibility(View.VISIBLE);
		// The widget starts in its loading state; the first successful answer hides it through
		// updateNetworkError(false).
		errorLoading.setLoading(true);
		if (-1 != mId) {
			errorLoading.setOnRequestListener(new RequestLoading.OnRequestListener() {
				@Override
				public void requst() {
					// retry the page that failed
					mPage--;
					// Example: after the first page fails, mPage is 2. It drops to 1, page 1 is
					// requested again and mPage returns to 2.
					request(mId, mPage++);
				}
			});
			request(mId, mPage++);

			lvContent.setPullRefreshEnable(false);
			lvContent.setPullLoadEnable(true);
			lvContent.setLoadListener(this);
		} else {
			lvContent.setPullRefreshEnable(false);
			lvContent.setPullLoadEnable(false);
		}

		lvContent.setAdapter(mAdapter);
		lvContent.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DLApp.queryHandler.removeStateObserver(mAdapter);
		// Removes the dispatcher's observers for this list's type, along with the adapter's state
		// observer removed above.
		ApiDispatcher.clearObservers(new ApiType[]{listType()});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row id, not the position, indexes the adapter's data; rows reporting -1 open
		// nothing.
		if(-1 != id)
		startActivity(FActAppDetail.getIntent(mAdapter
				.getData().get((int)id)));
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Sends the page after the last one requested, then advances mPage.
		request(mId, mPage++);
	}

	/** The type of the list's answers; FActTopicItem lists a special's games instead. */
	protected ApiType listType() {
		return ApiType.API_GETCHNANELSBYTAGID;
	}

	/** Requests one page of the list. */
	protected void request(int id, int page) {
		ApiService.requestManager.getChannelsByTagId(id, page, ApiService.apiManager, ApiService.apiManager);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Both list spinners stop first, whichever kind of answer arrives.
		lvContent.stopRefresh();
		lvContent.stopLoadMore();

		if (data instanceof ApiDispatcher.ApiResponse) {
			updateNetworkError(false);
			ApiDispatcher.ApiResponse res = (ApiDispatcher.ApiResponse) data;
			// Answers are appended, so the adapter accumulates every page received.
			mAdapter.append((AppInfo[]) res.data);
			lvContent.setEmptyView(mEmptyView);
			// only a full page can be followed by more items
			if (mAdapter.nSize < 20) {
				lvContent.setPullLoadEnable(false);
			} else {
				// With at least 20 items, load-more stays on when nSize differs from oSize.
				// Otherwise it stays on only while ApiDispatcher reports the list's code as pending.
				if (mAdapter.nSize != mAdapter.oSize) {
					lvContent.setPullLoadEnable(true);
					lvContent.setLoadListener(this);
				} else {
					boolean isPending = ApiDispatcher.isPending(listType().getRequestCode());
					if (isPending) {
						lvContent.setPullLoadEnable(true);
						lvContent.setLoadListener(this);
					} else {
						lvContent.setPullLoadEnable(false);
					}
				}
			}

		} else if (data instanceof ApiDispatcher.ApiError) {
			// Shows the retry widget, whose listener sends the failed page again.
			updateNetworkError(true);
			DLApp.showToastRes(R.string.response_error_1);
		}
	}

	/**
	 * Success hides the widget and puts it back in its load state; an error switches it out of the
	 * load state and shows it.
	 */
	private void updateNetworkError(boolean isError) {
		if (isError) {
			errorLoading.showLoadState(false);
			errorLoading.setVisibility(View.VISIBLE);
		} else {
			errorLoading.setVisibility(View.GONE);
			errorLoading.showLoadState(true);
		}

	}
}
