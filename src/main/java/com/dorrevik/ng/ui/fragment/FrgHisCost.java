/*
 * Shows a paged, pull-to-refresh list of cost history rows for the account in
 * ApiDispatcher.oauthTokens, asking for 20 rows per request. In onCreate it subscribes to
 * ApiService.apiManager under API_HIS_COST. It asks for the first page once the adapter exists in
 * onActivityCreated. Every result comes back through update, which replaces or appends rows and
 * decides whether load-more stays enabled. mPage is the only paging state: getData turns it into
 * an offset and advances it, onRefresh resets it, and the retry handler steps it back.
 */
package com.dorrevik.ng.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.CostAdapter;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiDispatcher.ApiError;
import com.dorrevik.ng.api.ApiDispatcher.ApiResponse;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.ResCost;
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

public class FrgHisCost  extends FrgBase implements XListView.LoadListener,Observer {

	private static final String TAG = "FrgHisCost";

	/**
	 * Index of the next page to ask for; getData sends mPage*20 as the offset and only then adds
	 * one.
	 */
	private int mPage = 0;

	private Context mContext;
	private CostAdapter mAdapter;
	private XListView lvContent;
	private View mEmpty;
	private RequestLoading errorLoading;


	/**
	 * Subscription key, set from hashCode() in onCreate; getData sends it with each request and
	 * onDestroy removes the subscription with it.
	 */
	private int hashCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before addSubObserver so the subscription is registered under the same key that
		// getData and onDestroy later use, not the field's default 0.
		hashCode=hashCode();
		ApiService.apiManager.addSubObserver(ApiType.API_HIS_COST,hashCode, this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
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
		// The list stays hidden behind the loading widget until updateNetworkError swaps them on
		// the first response or error.
		errorLoading.setLoading(true);
		errorLoading.setVisibility(View.VISIBLE);
		lvContent.setVisibility(View.GONE);
		
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mContext = getActivity();
		// The adapter is built here and getData runs only after it, since update writes into
		// mAdapter without a null check.
		mAdapter=new CostAdapter(mContext, new ArrayList<>());
		lvContent.setAdapter(mAdapter);

		final String label = TextUtil.formatLastTime(getActivity(), TAG);
		lvContent.setRefreshTime(label);

		// The list is not refreshing at this point, so update appends this first page to the empty
		// adapter.
		getData() ;


	}

	private void getData() {
		// Without tokens nothing is sent and mPage is left unchanged.
		if(ApiDispatcher.oauthTokens!=null){
			String imei = DeviceUtils.getImei(mContext);
			long mid = ApiDispatcher.oauthTokens.mid;
			String access_token = ApiDispatcher.oauthTokens.access_token;
			// Signature is the MD5 of the access token, a "|" separator and the app_key string
			// resource.
			String sign = TextUtil.md5(access_token + "|" + getString(R.string.app_key));
			String nsv = DeviceInfo.getNsv();
			String package_name = DeviceUtils.getPackageName(mContext);
			// Worked offsets: after a refresh this sends 0*20=0 and leaves mPage at 1. The next
			// load-more sends 20 and leaves 2. If that load-more fails, retry drops mPage to 1, so
			// offset 20 is sent again.
			ApiService.requestManager.getCostHistory(imei,mid,access_token,sign,"android","20",package_name,nsv,mPage++*20, ApiService.apiManager, ApiService.apiManager, hashCode);
		}
	}

	@Override
	public void onRefresh() {
		// The request made right after this reset goes out at offset 0. update treats its result
		// as a replacement because the list is still in its refreshing state.
		mPage = 0;
		getData();
		// formatLastTime reads by the same TAG key that update passes to CacheTimeUtil.saveTime
		// after a refresh succeeds.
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
			final ResCost res = (ResCost) rsp.data;
			// Replace versus append follows the list's pull state, not which request produced the
			// response.
			if (lvContent.isRefreshing()) {
				lvContent.stopRefresh();
				CacheTimeUtil.saveTime(TAG, System.currentTimeMillis());

				mAdapter.replace(res.histories);
			} else {
				lvContent.stopLoadMore();
				mAdapter.append(res.histories);
			}
			// Fewer than 20 rows disables load-more. When nSize equals oSize, load-more stays on
			// only while isPending(ApiType.HIS_COST) is true.
			if (mAdapter.nSize >= 20) {
				if (mAdapter.nSize == mAdapter.oSize) {
					if (!ApiService.apiManager
							.isPending(ApiType.HIS_COST)) {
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
			// Attached only after data arrives, so the empty view is not shown while the first
			// request is still in flight.
			lvContent.setEmptyView(mEmpty);

		} else if (o instanceof ApiError) {
			// Both indicators are stopped because the failed request may have been a refresh or a
			// load-more; rows already loaded stay in the adapter.
			lvContent.stopRefresh();
			lvContent.stopLoadMore();
			DLApp.showToastRes(R.string.response_error_1);
			updateNetworkError(true);
		}	
	}
	

	/**
	 * On error the widget is shown with showLoadState(false); on success it is hidden and reset
	 * with showLoadState(true).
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
		// Removes the subscription under the key it was added with in onCreate.
		ApiService.apiManager.removeSubObserver(ApiType.API_HIS_COST,hashCode);
	}
	
}
