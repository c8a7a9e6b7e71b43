/*
 * Loads the games coins can be spent in, page by page: onLoadMore requests page mPage and advances
 * it, and the answer comes back through update, which is registered under API_GETUSEMONEYGAMELIST
 * with this activity's hashCode as sub key. A response appends its games and turns pull-to-load on
 * only when a whole page came back. An error shows the retry view, whose button steps mPage back
 * and requests the same page again. The first page is requested in onCreate while the loading view
 * is shown.
 */
package com.dorrevik.ng.ui.fragact;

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

/**
 * All games coins can be spent in (FrgTask shows four), page by page, with their download/start
 * buttons. Returns RESULT_OK so the tasks tab redraws its slots.
 */
public class FActMoreUse extends FActBase implements AdapterView.OnItemClickListener,
		XListView.LoadListener, Observer {
	/**
	 * Games per request; it is also the count that decides whether another page may exist.
	 */
	private static final int PAGE_SIZE = 20;
	private XListView lvContent;
	private AppAdapter mAdapter;
	private View mEmptyView;
	private RequestLoading errorLoading;
	/** Next page to request, from 1. */
	private int mPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FrgTask observes the same type, so this page listens under its own sub key.
		ApiService.apiManager.addSubObserver(ApiType.API_GETUSEMONEYGAMELIST, hashCode(), this);
		View view = LayoutInflater.from(this).inflate(R.layout.common_list, null);
		setContentView(view);
		displayTitle(R.string.more_use_title);
		displayHomeUp(true);
		// Set at the start, so every way of leaving the page reports RESULT_OK.
		setResult(RESULT_OK);

		lvContent = (XListView) view.findViewById(android.R.id.list);
		mEmptyView = view.findViewById(android.R.id.empty);
		mAdapter = new AppAdapter(this, new ArrayList<AppInfo>());

		errorLoading = (RequestLoading) view.findViewById(R.id.error);
		errorLoading.setVisibility(View.VISIBLE);
		errorLoading.setLoading(true);
		errorLoading.setOnRequestListener(new RequestLoading.OnRequestListener() {
			@Override
			public void requst() {
				// retry the page that failed
				mPage--;
				// Example: page 3 fails after mPage became 4; mPage-- gives 3, and onLoadMore asks
				// for page 3 again and leaves mPage at 4.
				onLoadMore();
			}
		});
		// First request, for page 1; mPage is 2 afterwards.
		onLoadMore();

		lvContent.setPullRefreshEnable(false);
		lvContent.setPullLoadEnable(true);
		lvContent.setLoadListener(this);
		lvContent.setAdapter(mAdapter);
		lvContent.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DLApp.queryHandler.removeStateObserver(mAdapter);
		ApiDispatcher.removeSubObserver(ApiType.API_GETUSEMONEYGAMELIST, hashCode());
	}

	/**
	 * The row id is used as an index into the adapter's data, so AppAdapter's item ids must be
	 * data positions.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The header and footer rows have the id -1.
		if (-1 != id)
			startActivity(FActAppDetail.getIntent(mAdapter.getData().get((int) id)));
	}

	/**
	 * Pull-to-refresh is never enabled, so nothing happens here.
	 */
	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// mPage++ sends the current page and then advances, and hashCode matches the sub key under
		// which update was registered.
		ApiService.requestManager.getUseMoneyGames(mPage++, PAGE_SIZE, ApiService.apiManager,
				ApiService.apiManager, hashCode());
	}

	@Override
	public void update(Observable observable, Object data) {
		// Runs on success and on error alike, so the footer's loading state always ends.
		lvContent.stopLoadMore();
		if (data instanceof ApiDispatcher.ApiResponse) {
			errorLoading.setVisibility(View.GONE);
			errorLoading.showLoadState(true);
			mAdapter.append((AppInfo[]) ((ApiDispatcher.ApiResponse) data).data);
			// The empty view is attached only after the first answer, so the no-games text cannot
			// show while page 1 is loading. The check below takes nSize - oSize as the count just
			// appended: 20 keeps pull-to-load on, and 7 turns it off.
			lvContent.setEmptyView(mEmptyView);
			// only a full page can be followed by more games
			lvContent.setPullLoadEnable(mAdapter.nSize - mAdapter.oSize >= PAGE_SIZE);
		} else if (data instanceof ApiDispatcher.ApiError) {
			// The games already shown stay; only the retry view appears.
			errorLoading.showLoadState(false);
			errorLoading.setVisibility(View.VISIBLE);
			DLApp.showToastRes(R.string.response_error_1);
		}
	}
}
