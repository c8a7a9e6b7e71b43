/*
 * Shows the newest games in a paged, pull-to-refresh XListView. Each request passes mPage and then
 * increments it, so mPage holds the next page to ask for. Results arrive in update() as an
 * observer of API_GETGAMELIST_NEWEST: a refresh hands its rows to add, and a load-more hands them
 * to append. update() then decides whether load-more stays on. An ApiError replaces the list with
 * a RequestLoading view whose retry asks for page mPage - 1 again.
 */
package com.dorrevik.ng.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.AppAdapter;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.types.ForumSort;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.ui.widget.RequestLoading;
import com.dorrevik.ng.ui.widget.xlistview.XListView;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.TextUtil;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class FrgNewest extends FrgBase implements AdapterView.OnItemClickListener, XListView.LoadListener, Observer {

	private static final String TAG = "FrgNewest";
	
	private XListView lvContent;
	private View mEmpty;
	private RequestLoading errorLoading;

	/**
	 * Next page to request, starting at 1. Example: after the first request it is 2, so a retry
	 * asks for mPage - 1 = 1.
	 */
	private int mPage = 1;
	private AppAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once, before any view exists, so a rebuilt view attaches the same rows.
		mAdapter = new AppAdapter(getActivity(), new ArrayList<AppInfo>());
		ApiService.apiManager.addObserver(ApiType.API_GETGAMELIST_NEWEST, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.common_list, null);
		lvContent = (XListView) view.findViewById(android.R.id.list);
		lvContent.setPullRefreshEnable(true);
		lvContent.setPullLoadEnable(true);
		lvContent.setLoadListener(this);
		lvContent.setAdapter(mAdapter);
		lvContent.setOnItemClickListener(this);
		mEmpty = view.findViewById(android.R.id.empty);

		errorLoading = (RequestLoading) view.findViewById(R.id.error);
		errorLoading.setOnRequestListener(new RequestLoading.OnRequestListener() {

			@Override
			public void requst() {
				// a failed first page (a refresh) replaces the rows instead of coming after them
				if (mPage - 1 == 1) {
					mAdapter.add(new AppInfo[0]);
				}
				ApiService.requestManager.getGameList(ForumSort.NEWEST, mPage - 1, ApiService.apiManager,
						ApiService.apiManager, true);
			}
		});
		// The loading view shows in place of the list until the first response or error.
		errorLoading.setLoading(true);
		errorLoading.setVisibility(View.VISIBLE);
		lvContent.setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String lastTime = TextUtil.formatLastTime(getActivity(), TAG);
		lvContent.setRefreshTime(lastTime);
		// Requests page 1 and leaves mPage at 2. Unlike the later requests, it passes false as the
		// last argument.
		ApiService.requestManager.getGameList(ForumSort.NEWEST, mPage++, ApiService.apiManager,
				ApiService.apiManager, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (AbsListView.INVALID_ROW_ID != id) {
			// The row id is used as the index into the data, so it must match the data index
			// rather than the list position.
			startActivity(FActAppDetail.getIntent(mAdapter.getData().get((int) id)));
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof ApiDispatcher.ApiResponse) {
			updateNetworkError(false);

			// A refresh in progress marks this response as page 1; otherwise it answers a
			// load-more.
			if (lvContent.isRefreshing()) {
				// onrefresh complete
				lvContent.stopRefresh();
				// The saved time is what formatLastTime(TAG) reads for the next refresh label.
				CacheTimeUtil.saveTime(TAG, System.currentTimeMillis());
				mAdapter.add((AppInfo[]) ((ApiDispatcher.ApiResponse) data).data);
			} else {
				lvContent.stopLoadMore();
				mAdapter.append((AppInfo[]) ((ApiDispatcher.ApiResponse) data).data);
			}
			// Load-more stays enabled when nSize is at least 20 and differs from oSize, or when
			// the two are equal but isPending(ApiType.GETGAMELIST_NEWEST) holds. Below 20 it is
			// turned off.
			if (mAdapter.nSize >= 20) {
				if (mAdapter.nSize == mAdapter.oSize) {
					if (ApiService.apiManager.isPending(ApiType.GETGAMELIST_NEWEST)) {
						lvContent.setPullLoadEnable(true);
						lvContent.setLoadListener(this);
					} else {
						lvContent.setPullLoadEnable(false);
					}

				} else {
					lvContent.setPullLoadEnable(true);
					lvContent.setLoadListener(this);
				}
			} else {
				lvContent.setPullLoadEnable(false);
			}
			// The empty view is set only after a response, so it does not show while the first
			// page is still loading.
			lvContent.setEmptyView(mEmpty);

		} else if (data instanceof ApiDispatcher.ApiError) {
			updateNetworkError(true);
		}
	}

	@Override
	public void onRefresh() {
		// Resetting to 1 and then post-incrementing requests page 1 and leaves mPage at 2.
		mPage = 1;
		ApiService.requestManager.getGameList(ForumSort.NEWEST, mPage++, ApiService.apiManager,
				ApiService.apiManager, true);
		String lastTime = TextUtil.formatLastTime(getActivity(), TAG);
		lvContent.setRefreshTime(lastTime);
	}

	@Override
	public void onLoadMore() {
		ApiService.requestManager.getGameList(ForumSort.NEWEST, mPage++, ApiService.apiManager,
				ApiService.apiManager, true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DLApp.queryHandler.removeStateObserver(mAdapter);
		ApiService.apiManager.clearObservers(ApiType.API_GETGAMELIST_NEWEST);
	}

	void updateNetworkError(boolean hasError) {
		if (hasError) {
			lvContent.setVisibility(View.GONE);
			// Both the load-more footer and the refresh header are stopped, so neither spinner
			// stays running behind the error view.
			lvContent.stopLoadMore();
			// onrefresh complete
			lvContent.stopRefresh();
			errorLoading.showLoadState(false);
			errorLoading.setVisibility(View.VISIBLE);
		} else {
			lvContent.setVisibility(View.VISIBLE);
			errorLoading.setVisibility(View.GONE);
			errorLoading.showLoadState(true);
		}
	}
}
