/*
 * Shows a paged, pull-to-refresh list of games fetched with ForumSort.HOST, and tapping a row
 * opens its detail screen. onCreate registers with ApiService.apiManager for API_GETGAMELIST_HOST,
 * and onActivityCreated requests page 1 once the adapter is set. update handles each ApiResponse
 * or ApiError. Pages are numbered from 1, and mPage holds the next one to ask for. Each request
 * passes mPage++ except the retry, which asks again for mPage - 1 without moving mPage.
 */
package com.dorrevik.ng.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.AppAdapter;
import com.dorrevik.ng.api.ApiDispatcher.ApiError;
import com.dorrevik.ng.api.ApiDispatcher.ApiResponse;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.types.ForumSort;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.ui.fragact.FActBase;
import com.dorrevik.ng.ui.widget.FlowIcon;
import com.dorrevik.ng.ui.widget.RequestLoading;
import com.dorrevik.ng.ui.widget.xlistview.XListView;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.TextUtil;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class FrgHotest extends FrgBase implements View.OnClickListener,
		android.widget.AdapterView.OnItemClickListener,XListView.LoadListener,Observer {

	private static final String TAG = "FrgHotest";

	/**
	 * Pages start at 1, so mPage - 1 is the page most recently requested.
	 */
	private int mPage = 1;

	private Context mContext;
	private AppAdapter mAdapter;
	private XListView lvContent;
	private View mEmpty;
	private RequestLoading errorLoading;

	// ----------------------------------------------------------
	// LIFE FUNCTIONS

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ApiService.apiManager.addObserver(ApiType.API_GETGAMELIST_HOST, this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.common_list, null);

		lvContent = (XListView) mView.findViewById(android.R.id.list);
		lvContent.setPullRefreshEnable(true);
		lvContent.setPullLoadEnable(true);
		lvContent.setLoadListener(this);
		
		mEmpty = mView.findViewById(android.R.id.empty);

		errorLoading = (RequestLoading) mView.findViewById(R.id.error);
		errorLoading.setOnRequestListener(new RequestLoading.OnRequestListener(){			
			@Override
			public void requst() {
				// Retry fetches again the page that failed; mPage already holds the one after it. A
				// failed first page (a refresh) replaces the rows instead of coming after them.
				if (mPage - 1 == 1) {
					mAdapter.add(new AppInfo[0]);
				}
				// mPage is not changed here. Example: page 2 fails with mPage at 3, so retry
				// requests 2 again and the next load-more still asks for 3.
				ApiService.requestManager.getGameList(ForumSort.HOST,
						mPage - 1, ApiService.apiManager, ApiService.apiManager, true);
			}
			
		});
		errorLoading.setLoading(true);
		errorLoading.setVisibility(View.VISIBLE);
		lvContent.setVisibility(View.GONE);
				
		return mView;
	}

	

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mContext = getActivity();
		mAdapter = new AppAdapter(mContext, new ArrayList<AppInfo>());
		// The adapter must exist before the first request below, because update and the retry
		// handler call into it directly.
		lvContent.setAdapter(mAdapter);
		lvContent.setOnItemClickListener(this);
		
		final String label = TextUtil.formatLastTime(getActivity(), TAG);
		lvContent.setRefreshTime(label);

		// Requests page 1 and leaves mPage at 2; the list is not refreshing, so update appends the
		// result. This call passes false as the last argument, while refresh, load-more and retry
		// pass true.
		ApiService.requestManager.getGameList(ForumSort.HOST,
				mPage++, ApiService.apiManager, ApiService.apiManager, false);

	}

	@Override
	public void onRefresh() {
		// Page numbers restart here, so this request asks for page 1 and leaves mPage at 2.
		mPage = 1;
		ApiService.requestManager.getGameList(ForumSort.HOST,
				mPage++, ApiService.apiManager, ApiService.apiManager, true);
		final String label = TextUtil.formatLastTime(getActivity(), TAG);
		lvContent.setRefreshTime(label);
	}

	@Override
	public void onLoadMore() {
		// Asks for the page mPage holds, then advances it by one.
		ApiService.requestManager.getGameList(ForumSort.HOST,
				mPage++, ApiService.apiManager, ApiService.apiManager, true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows with id -1 are ignored; any other id is used as an index into the adapter's data
		// list, so it has to match a position there.
		if (-1 != id) {
	
			startActivity(FActAppDetail.getIntent(mAdapter.getData().get((int)id)));
		}
	}

	@Override
	public void onClick(View v) {
		// The host activity must be an FActBase; the icon passed is the im_app_icon view under the
		// clicked view's parent.
		FlowIcon.flyIcon((FActBase) getActivity(),
				((ViewGroup) v.getParent())
						.findViewById(R.id.im_app_icon));
	}

	@Override
	public void update(Observable observable, Object o) {
		if (o instanceof ApiResponse) {
			updateNetworkError(false);
			// The list's refreshing flag decides the path: refreshed pages go through add and
			// later pages through append.
			if (lvContent.isRefreshing()) {
				lvContent.stopRefresh();
				CacheTimeUtil.saveTime(TAG, System.currentTimeMillis());
				mAdapter.add((AppInfo[]) ((ApiResponse) o).data);
			} else {
				lvContent.stopLoadMore();
				mAdapter.append((AppInfo[]) ((ApiResponse) o).data);
			}
			// Fewer than 20 items disables load-more. An unchanged size (nSize equal to oSize)
			// keeps it enabled only while isPending(ApiType.GETGAMELIST_HOST) is true.
			if (mAdapter.nSize >= 20) {
				if (mAdapter.nSize == mAdapter.oSize) {
					if (!ApiService.apiManager
							.isPending(ApiType.GETGAMELIST_HOST)) {
						lvContent.setPullLoadEnable(false);
					}
					else
					{
						lvContent.setPullLoadEnable(true);
						lvContent.setLoadListener(this);					
					}
				} else {
					lvContent.setPullLoadEnable(true);
					lvContent.setLoadListener(this);
				}				
			} else {
				lvContent.setPullLoadEnable(false);
			}
			// Set only after data has arrived, so the empty view does not show during the first
			// load.
			lvContent.setEmptyView(mEmpty);

		} else if (o instanceof ApiError) {
			// Both indicators are stopped because the failed request could have been a refresh or
			// a load-more; rows already shown stay.
			lvContent.stopRefresh();
			lvContent.stopLoadMore();
			DLApp.showToastRes(R.string.response_error_1);
			updateNetworkError(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DLApp.queryHandler.removeStateObserver(mAdapter);
		// The observer was added in onCreate with addObserver and no per-instance key, so teardown
		// calls clearObservers for that same type.
		ApiService.apiManager.clearObservers(ApiType.API_GETGAMELIST_HOST);
	}
	


	/**
	 * On error the list is hidden and the widget shown with showLoadState(false); on success the
	 * list returns and the widget is reset with showLoadState(true).
	 */
	void updateNetworkError(boolean error) {
		if (error) {
			lvContent.setVisibility(View.GONE);
			errorLoading.showLoadState(false);
			errorLoading.setVisibility(View.VISIBLE);
		} else {
			lvContent.setVisibility(View.VISIBLE);
			errorLoading.setVisibility(View.GONE);
			errorLoading.showLoadState(true);
		}
	}

}
