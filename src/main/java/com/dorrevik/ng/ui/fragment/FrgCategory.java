/*
 * Category page listing channel tags fetched through ApiService, with pull-to-refresh. onCreate
 * subscribes to API_GETCHANNELTAGS results on the shared apiManager and onDestroy clears them.
 * onActivityCreated installs an empty adapter and sends the first request, and onRefresh sends it
 * again. Results come back through update: a response hides the loading view, stops the refresh,
 * saves the time and adds the items, while an error shows the retry state. The loading view is
 * visible from onCreateView until the first result.
 */
package com.dorrevik.ng.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.CategoryGridAdapter;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.ResSummary;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.ui.widget.RequestLoading;
import com.dorrevik.ng.ui.widget.xlistview.XListView;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.TextUtil;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 分类页
 */
public class FrgCategory extends FrgBase implements XListView.LoadListener, Observer {
    /**
     * Also the key under which the last refresh time is saved and read for the list header.
     */
    private final static String TAG = "FrgCategory";
    private Context mContext;
    private XListView lvContent;
    private CategoryGridAdapter mAdapter;
    private View mEmpty;
    private RequestLoading errorLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiService.apiManager.addObserver(ApiType.API_GETCHANNELTAGS, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View top = inflater.inflate(R.layout.common_list, container, false);
        lvContent = (XListView) top.findViewById(android.R.id.list);
        // Only pull-to-refresh is on, which is why onLoadMore is empty.
        lvContent.setPullRefreshEnable(true);
        lvContent.setPullLoadEnable(false);
        lvContent.setLoadListener(this);
        // Shows the time saved after the last successful response.
        String lastTime = TextUtil.formatLastTime(inflater.getContext(), TAG);
        lvContent.setRefreshTime(lastTime);
        mEmpty = top.findViewById(android.R.id.empty);
        errorLoading = (RequestLoading) top.findViewById(R.id.error);
        // The retry action in the error view repeats the request through onRefresh.
        errorLoading.setOnRequestListener(new RequestLoading.OnRequestListener() {
            @Override
            public void requst() {
                onRefresh();
            }
        });
        // The loading state shows at once, before the first request is sent.
        errorLoading.setVisibility(View.VISIBLE);
        errorLoading.setLoading(true);
        return top;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onRefresh uses mContext to format the refresh time, so it depends on this having run.
        mContext = getActivity();
        mAdapter = new CategoryGridAdapter(getActivity(), new ArrayList<ResSummary.SummaryInfo>());
        lvContent.setAdapter(mAdapter);
        // The first load passes false and onRefresh passes true; apiManager is given as both of
        // the first two arguments.
        ApiService.requestManager
                .getChannelTags(ApiService.apiManager, ApiService.apiManager, false);
    }

    @Override
    public void update(Observable observable, Object data) {
        // The type of data tells success from failure; other types are ignored.
        if (data instanceof ApiDispatcher.ApiResponse) {
            showLoading(false);
            lvContent.stopRefresh();
            // This time is what onRefresh and onCreateView show next in the list header.
            CacheTimeUtil.saveTime(TAG, System.currentTimeMillis());
            ApiDispatcher.ApiResponse response = (ApiDispatcher.ApiResponse) data;
            mAdapter.add((ResSummary.SummaryInfo[]) response.data);
            // 给xlistview重置emptyview
            lvContent.setEmptyView(mEmpty);
        } else if (data instanceof ApiDispatcher.ApiError) {
            showLoading(true);
        }
    }

    /**
     * false hides the view after a success; true shows it in its failed state with the retry
     * action.
     */
    private void showLoading(boolean isError) {
        if (!isError) {
            errorLoading.setVisibility(View.GONE);
            errorLoading.showLoadState(true);
        } else {
            errorLoading.showLoadState(false);
            errorLoading.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the API_GETCHANNELTAGS observers added in onCreate, so no result reaches the
        // destroyed views.
        ApiService.apiManager
                .clearObservers(new ApiType[]{ApiType.API_GETCHANNELTAGS});
    }


    @Override
    public void onRefresh() {
        ApiService.requestManager.getChannelTags(ApiService.apiManager, ApiService.apiManager, true);
        // The time shown is from the last successful response, since it is saved only in update
        // and not when a request is sent.
        String lastTime = TextUtil.formatLastTime(mContext, TAG);
        lvContent.setRefreshTime(lastTime);
    }

    @Override
    public void onLoadMore() {

    }
}
