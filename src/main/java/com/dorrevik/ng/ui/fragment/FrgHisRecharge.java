/*
 * Shows the recharge history for the account in ApiDispatcher.oauthTokens as a pull-to-refresh
 * list that grows by 20 rows per request. It subscribes under API_HIS_RECHARGE in onCreate and
 * makes its first request from onActivityCreated once the adapter is attached. Responses and
 * errors all come back through update. A response after a pull-to-refresh replaces the rows, and
 * any other response appends them. A loading widget covers the list until the first result and
 * becomes a retry prompt after an ApiError.
 */
package com.dorrevik.ng.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.RechargeAdapter;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiDispatcher.ApiError;
import com.dorrevik.ng.api.ApiDispatcher.ApiResponse;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.ResRecharge;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.ui.widget.RequestLoading;
import com.dorrevik.ng.ui.widget.xlistview.XListView;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.DeviceInfo;
import com.dorrevik.ng.util.DeviceUtils;
import com.dorrevik.ng.util.TextUtil;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class FrgHisRecharge extends FrgBase implements XListView.LoadListener,
		Observer {
	private static final String TAG = "FrgHisRecharge";

	/**
	 * Next page index; each getData sends mPage*20 as the offset, then increments it.
	 */
	private int mPage = 0;

	private Context mContext;
	private RechargeAdapter mAdapter;
	private XListView lvContent;
	private View mEmpty;
	private RequestLoading errorLoading;

	private int hashCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApiService.apiManager.addSubObserver(ApiType.API_HIS_RECHARGE,hashCode, this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The list starts hidden and the loading widget visible; updateNetworkError reverses this
		// when a result arrives.
		View mView = inflater.inflate(R.layout.common_list_2, null);

		lvContent = (XListView) mView.findViewById(android.R.id.list);
		lvContent.setBackgroundResource(R.drawable.icon_cyc_full_n);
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
				if (--mPage == 0) {
					mAdapter.replace(null);
				}
				getData() ;
			}
			
		});
		errorLoading.setLoading(true);
		errorLoading.setVisibility(View.VISIBLE);
		lvContent.setVisibility(View.GONE);
		
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mContext = getActivity();
		// The adapter is created before getData runs, since update and the retry handler call into
		// mAdapter directly.
		mAdapter = new RechargeAdapter(mContext, new ArrayList<>());
		lvContent.setAdapter(mAdapter);

		final String label = TextUtil.formatLastTime(getActivity(), TAG);
		lvContent.setRefreshTime(label);

		// The first response is appended to the empty adapter, as the list is not in its
		// refreshing state yet.
		getData();

	}

	private void getData() {
		// When there are no tokens, no request is made and mPage keeps its value.
		if(ApiDispatcher.oauthTokens!=null){
			String imei = DeviceUtils.getImei(mContext);
			long mid = ApiDispatcher.oauthTokens.mid;
			String access_token = ApiDispatcher.oauthTokens.access_token;
			// The signature hashes the access token joined by "|" to the app_key string resource.
			String sign = TextUtil.md5(access_token + "|" + getString(R.string.app_key));
			String nsv = DeviceInfo.getNsv();
			String package_name = DeviceUtils.getPackageName(mContext);
			// Example: the first call sends offset 0 and sets mPage to 1, and a load-more then
			// sends 20 and sets it to 2. Retrying that load-more lowers mPage to 1 and resends
			// offset 20.
			ApiService.requestManager.getRechargeHistory(imei,mid,access_token,sign,"android","20",package_name,nsv,mPage++*20, ApiService.apiManager, ApiService.apiManager, hashCode);
		}
	}

	@Override
	public void onRefresh() {
		// Setting mPage to 0 first makes this refresh request start at offset 0.
		mPage = 0;
		getData();
		// The label comes from the same TAG key that update saves the time under after a
		// successful refresh.
		final String label = TextUtil.formatLastTime(getActivity(), TAG);
		lvContent.setRefreshTime(label);
	}

	@Override
	public void onLoadMore() {
		getData();
	}

	@Override
	public void update(Observable observable, Object o) {
		if (o instanceof ApiResponse) {

			updateNetworkError(false);
			final ApiResponse rsp = (ApiResponse) o;
			final ResRecharge res = (ResRecharge) rsp.data;
			// The list's refreshing flag, not the request type, picks between replace and append.
			if (lvContent.isRefreshing()) {
				lvContent.stopRefresh();
				CacheTimeUtil.saveTime(TAG, System.currentTimeMillis());

				mAdapter.replace(res.histories);
			} else {
				lvContent.stopLoadMore();
				mAdapter.append(res.histories);
			}
			// A total under 20 rows turns load-more off. If nSize equals oSize, it stays on only
			// while isPending(ApiType.HIS_RECHARGE) is true.
			if (mAdapter.nSize >= 20) {
				if (mAdapter.nSize == mAdapter.oSize) {
					if (!ApiService.apiManager.isPending(ApiType.HIS_RECHARGE)) {
						lvContent.setPullLoadEnable(false);
					} else {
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
			// Set only once data has arrived, so the empty view does not appear while the first
			// page is loading.
			lvContent.setEmptyView(mEmpty);

		} else if (o instanceof ApiError) {
			// Stops both indicators, since either a refresh or a load-more may have failed; the
			// adapter keeps its rows.
			lvContent.stopRefresh();
			lvContent.stopLoadMore();
			DLApp.showToastRes(R.string.response_error_1);
			updateNetworkError(true);
		}
	}

	/**
	 * Shows either the list or the error widget, calling showLoadState(false) when the error shows
	 * and showLoadState(true) when it hides.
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		ApiService.apiManager.removeSubObserver(ApiType.API_HIS_RECHARGE,hashCode);
	}
}
