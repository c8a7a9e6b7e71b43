/*
 * Shows a paged list of special-topic summaries with pull-to-refresh and load-more, fed through an
 * observer on the shared ApiService manager. Each request sends the current mPage and then
 * advances it. Results come back in update, which passes data to refreshListView and hides the
 * error view, or on an ApiError shows a toast and the retry state. The first request is made in
 * onActivityCreated, after onCreateView has built the list it fills, and the observer registered
 * in onCreate is cleared in onDestroy.
 */
package com.dorrevik.ng.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.TopicAdapter;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.ResSummary;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.TextUtil;
import com.dorrevik.ng.ui.widget.RequestLoading;
import com.dorrevik.ng.ui.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 专题页
 */
public class FrgTopic extends FrgBase implements XListView.LoadListener,Observer{
    private static final String TAG = "FrgTopic";
    /**
     * Next page to request; each call sends the current value and then increments it, so after the
     * first load it holds 2.
     */
    private int mPage = 1;
    /**
     * Serves both as the first-load spinner and as the error panel whose retry restarts from page
     * 1.
     */
    private RequestLoading errorLoading;
    private View mEmptyView;
    private XListView lvContent;
    private TopicAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Registered before any view exists, so the response to the first request has an observer
    	// waiting.
    	ApiService.apiManager.addObserver(ApiType.API_GETSPECIALS, this);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.common_list, null);
        lvContent = (XListView) v.findViewById(android.R.id.list);
        lvContent.setPullRefreshEnable(true);
        lvContent.setPullLoadEnable(true);
        lvContent.setLoadListener(this);
        mEmptyView = v.findViewById(android.R.id.empty);
        errorLoading = (RequestLoading) v.findViewById(R.id.error);
        // Retry goes through onRefresh, which resets mPage to 1.
        errorLoading.setOnRequestListener(new RequestLoading.OnRequestListener() {
            @Override
            public void requst() {
                FrgTopic.this.onRefresh();
            }
        });
        // Stays visible in its loading state until the first response or error arrives.
        errorLoading.setLoading(true);
        errorLoading.setVisibility(View.VISIBLE);
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        mAdapter = new TopicAdapter(getActivity(), new ArrayList<ResSummary.SummaryInfo>());
        lvContent.setAdapter(mAdapter);
        lvContent.setEmptyView(mEmptyView);
        String time = TextUtil.formatLastTime(getActivity(), TAG);
        lvContent.setRefreshTime(time);
        // First request with the refresh flag false: page 1 is sent and mPage becomes 2. Unless
        // the list reports a refresh in progress, this result takes the append path in
        // refreshListView.
        ApiService.requestManager.getSpecials(mPage++, ApiService.apiManager, ApiService.apiManager, false);
    }
    
    @Override
    public void onRefresh() {
        String time = TextUtil.formatLastTime(getActivity(), TAG);
        lvContent.setRefreshTime(time);
        // Resetting before the post-increment sends page 1 and leaves mPage at 2, so the next
        // load-more asks for page 2.
        mPage = 1;
        ApiService.requestManager.getSpecials(mPage++, ApiService.apiManager, ApiService.apiManager, true);
    }

    @Override
    public void onLoadMore() {
        // Sends the current page, e.g. 2 right after a refresh, and moves mPage on to 3.
        ApiService.requestManager.getSpecials(mPage++, ApiService.apiManager, ApiService.apiManager, false);
    }

    @Override
    public void update(Observable observable, Object data) {
        if(data instanceof ApiDispatcher.ApiResponse){
            // The payload must be a SummaryInfo[]; it is cast without a check.
            ResSummary.SummaryInfo[] infos = (ResSummary.SummaryInfo[]) ((ApiDispatcher.ApiResponse) data).data;
            refreshListView(infos);
            updateNetworkError(false);
        } else if(data instanceof ApiDispatcher.ApiError){
            DLApp.showToastRes(R.string.response_error_1);
            updateNetworkError(true);
            // Both indicators are stopped because the error does not say which gesture started the
            // request.
            lvContent.stopRefresh();
            lvContent.stopLoadMore();
        }
    }

    private void refreshListView(ResSummary.SummaryInfo[] infos) {
        // The list's refresh state picks the path: a pull-refresh result goes to mAdapter.add and
        // records the time; any other result is appended after the existing rows.
        if(lvContent.isRefreshing()){
            lvContent.stopRefresh();
            // Saved under the same TAG that formatLastTime is given for the pull header.
            CacheTimeUtil.saveTime(TAG, System.currentTimeMillis());
            mAdapter.add(infos);
        } else {
            lvContent.stopLoadMore();
            mAdapter.append(infos);
        }
        // Load-more stays on only when nSize is at least 20. If nSize equals oSize, it stays
        // on only while isPending(ApiType.GETSPECIALS) holds.
        if(mAdapter.nSize >= 20){
            // E.g. nSize 40 with oSize 20 keeps load-more on; nSize 40 with oSize 40 falls to the
            // pending check.
            if(mAdapter.nSize != mAdapter.oSize){
                lvContent.setPullLoadEnable(true);
                lvContent.setLoadListener(this);
            } else if(ApiDispatcher.isPending(ApiType.GETSPECIALS)){
                lvContent.setPullLoadEnable(true);
                lvContent.setLoadListener(this);
            } else {
                lvContent.setPullLoadEnable(false);
            }
        } else {
            // Fewer than 20, e.g. 12, turns load-more off whatever oSize is.
            lvContent.setPullLoadEnable(false);
        }
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Removal is requested by API type alone, with no reference to this fragment.
    	ApiDispatcher.clearObservers(new ApiType[]{ApiType.API_GETSPECIALS});
    }
    
    /**
     * 显示或隐藏网络错误
     */
    void updateNetworkError(boolean isNetworkError) {
        // An error shows the panel in its non-loading state; success hides the panel first and
        // then sets it back with showLoadState(true) while it is hidden.
        if (isNetworkError) {
            errorLoading.showLoadState(false);
            errorLoading.setVisibility(View.VISIBLE);
        } else {
            errorLoading.setVisibility(View.GONE);
            errorLoading.showLoadState(true);
        }
    }
}
