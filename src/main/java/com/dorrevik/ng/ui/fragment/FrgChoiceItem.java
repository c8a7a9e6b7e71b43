/*
 * Shows the featured screen: a pull-to-refresh game list under a header with a banner pager, a
 * rotating news strip and two entry rows. It registers itself for advert, index-game and news
 * responses in onCreate, fires all three requests in onActivityCreated and again on refresh or
 * retry, and routes each reply through update to the matching refresh method. Until the first
 * response arrives, an error/loading view covers the list, and any API error brings it back. The
 * news strip is a self-reposting Runnable on a Handler that is replaced whenever new news arrive
 * and removed in onDestroy.
 */
package com.dorrevik.ng.ui.fragment;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.AppInfoAdapter;
import com.dorrevik.ng.adapter.BannerPagerAdapter;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.bo.NewsInfo;
import com.dorrevik.ng.bo.ResAdv;
import com.dorrevik.ng.types.ChannelType;
import com.dorrevik.ng.types.TopicType;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.DeviceInfo;
import com.dorrevik.ng.util.TextUtil;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.ui.fragact.FActNewsDetail;
import com.dorrevik.ng.ui.fragact.FActOpen;
import com.dorrevik.ng.ui.widget.DLSlidingPlayView;
import com.dorrevik.ng.ui.widget.RequestLoading;
import com.dorrevik.ng.ui.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 精选碎片
 */
public class FrgChoiceItem extends FrgBase implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.LoadListener, Observer {

    /** Key for the last refresh time. */
    private static final String TAG = "FrgChoiceItem";

    private TextView tvDynTitle;
    private TextView tvDynContent;
    private XListView lvContent;
    private DLSlidingPlayView dspvBanner;
    private Handler mHandler;
    private Runnable mTicker;
    /**
     * Static, so the rotation position carries over between instances of this fragment and is
     * never reset when new news arrive.
     */
    private static int newsIndex = -1;
    private AppInfoAdapter mAdapter;
    private NewsInfo mNewsInfo;
    /**
     * Next page to request: callers pass mPage++ so page 1 is sent and mPage becomes 2, and each
     * load-more sends the following page.
     */
    private int mPage = 1;
    private View dynGroup;
    /**
     * Cached once in onCreate so the news sub-observer is added and removed under the same key.
     */
    private int hashCode;
    private RequestLoading errorLoading;
    private List<HashMap<String, String>> mBannerList;
    private BannerPagerAdapter mBannerAdapter;
    /** Set on a request error, cleared when the request is retried */
    private boolean hasError = false;

    /**
     * Every image in news HTML becomes an empty drawable with zero bounds, so images take no space
     * in the strip.
     */
    private Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            Drawable d = new ColorDrawable();
            d.setBounds(0, 0, 0, 0);
            return d;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hashCode = hashCode();
        // Observers are registered before any request is sent in onActivityCreated, so no reply
        // can arrive unheard.
        ApiService.apiManager.addObserver(ApiType.API_GETADV, this);
        ApiService.apiManager.addObserver(ApiType.API_GETINDEXGAME, this);
        ApiService.apiManager.addSubObserver(ApiType.API_GETNEWS, hashCode, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.common_list, null);
        lvContent = (XListView) rootView.findViewById(android.R.id.list);

        final View headerView = inflater.inflate(R.layout.part_choice_header, lvContent, false);
        tvDynTitle = (TextView) headerView.findViewById(R.id.tv_dyn_title);
        tvDynContent = (TextView) headerView.findViewById(R.id.tv_dyn_content);
        headerView.findViewById(R.id.choice_open_test_group).setOnClickListener(this);
        headerView.findViewById(R.id.choice_open_server_group).setOnClickListener(this);

        dspvBanner = (DLSlidingPlayView) headerView.findViewById(R.id.bvp_banner);
        final View bannerView = headerView.findViewById(R.id.bvp_banner);
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bannerView.getLayoutParams();
        // The banner is 3/8 of the screen width tall, e.g. 1080 px wide gives 405 px.
        params.height = DeviceInfo.getScreenWidth() * 3 / 8;
        bannerView.setLayoutParams(params);
        dynGroup = headerView.findViewById(R.id.exchangeLayout);
        lvContent.addHeaderView(headerView);

        lvContent.setPullRefreshEnable(true);
        lvContent.setPullLoadEnable(false);
        lvContent.setLoadListener(this);

        errorLoading = (RequestLoading) rootView.findViewById(R.id.error);
        // Retry clears hasError first so the next response can show the list again, then resends
        // all three requests and restarts paging from page 1.
        errorLoading.setOnRequestListener(new RequestLoading.OnRequestListener() {
            @Override
            public void requst() {
                hasError = false;
                ApiService.requestManager.getAdverts(ChannelType.INDEX, TopicType.TOPIC, ApiService.apiManager, ApiService.apiManager, true);// 获取广告数据
                ApiService.requestManager.getNews(new int[] {}, -1, 1, 3, ApiService.apiManager, ApiService.apiManager, false, hashCode);// 游戏动态
                mPage = 1;
                ApiService.requestManager.getIndexGames(mPage++, ApiService.apiManager, ApiService.apiManager, true);// 获取第一页数据
            }

        });

        // Until the first response, only the loading view is shown; update swaps it for the list.
        errorLoading.setLoading(true);
        errorLoading.setVisibility(View.VISIBLE);
        lvContent.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new AppInfoAdapter(getActivity(), new ArrayList<AppInfo>());
        lvContent.setAdapter(mAdapter);
        lvContent.setOnItemClickListener(this);
        // Shows the last stored refresh time, which refreshListView saves under TAG.
        String lasttime = TextUtil.formatLastTime(getActivity(),TAG);// Update date
        lvContent.setRefreshTime(lasttime);

        // Update network data;
        mBannerList = new ArrayList<HashMap<String, String>>();
        ApiService.requestManager.getAdverts(ChannelType.INDEX, TopicType.TOPIC, ApiService.apiManager, ApiService.apiManager, false);
        ApiService.requestManager.getNews(new int[] {}, -1, 1, 3, ApiService.apiManager, ApiService.apiManager, false, hashCode);
        ApiService.requestManager.getIndexGames(mPage++, ApiService.apiManager, ApiService.apiManager, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Callbacks are removed so the ticker stops reposting after the views are gone.
        DLApp.queryHandler.removeStateObserver(mAdapter);
        if (null != mHandler) {
            mHandler.removeCallbacks(mTicker);
        }
        ApiDispatcher.clearObservers(new ApiType[] {ApiType.API_GETADV});
        ApiDispatcher.clearObservers(new ApiType[] {ApiType.API_GETINDEXGAME});
        ApiDispatcher.removeSubObserver(ApiType.API_GETNEWS, hashCode);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The news strip only gets this listener once news have arrived, in refreshDynamic.
            case R.id.exchangeLayout:

                if (!TextUtils.isEmpty(mNewsInfo.title) && !TextUtils.isEmpty(mNewsInfo.content)) {
                    startActivity(FActNewsDetail.getIntent(mNewsInfo.title, mNewsInfo.id));
                }
                break;
            case R.id.choice_open_test_group:
                startActivity(FActOpen.getIntent(false));
                break;
            case R.id.choice_open_server_group:
                startActivity(FActOpen.getIntent(true));
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // ListView's header wrapper reports id -1 for header rows; other ids are used as indices
        // into the adapter's data.
        if (-1 != id) {
            startActivity(FActAppDetail.getIntent(mAdapter.getData().get((int) id)));
        }

    }

    /**
     * Only TOPIC adverts become banner pages, each as a map with pic, title and refId; if none
     * qualify the current banner is left as it is.
     */
    private void refreshAds(ResAdv.ADInfo[] aAdvs) {
        final List<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
        for ( ResAdv.ADInfo adInfo : aAdvs ) {
            switch (adInfo.dataType) {
                case TOPIC:
                    HashMap<String, String> aMap = new HashMap<String, String>();
                    aMap.put("pic", adInfo.pic);
                    aMap.put("title", adInfo.title);
                    aMap.put("refId", String.valueOf(adInfo.refId));
                    mList.add(aMap);
                    break;
                default:
                    break;
            }

        }
        if (mList.size()>0) {
            mBannerList = mList;
            mBannerAdapter = new BannerPagerAdapter(getFragmentManager(), mBannerList);
            dspvBanner.setAdapter(mBannerAdapter);
        }
    }

    private void refreshDynamic(NewsInfo[] aInfos) {
        // with no news the strip stays as it is
        if (aInfos.length == 0) {
            return;
        }
        refreshDynContent(aInfos);
        dynGroup.setOnClickListener(this);
    }

    /**
     * On first call it creates the Handler and a ticker that runs at once and reposts itself every
     * 10000 ms of uptime, each run advancing newsIndex and wrapping past the end. With three items
     * the index goes 0, 1, 2, 0.
     */
    private void refreshDynContent(final NewsInfo[] aInfos) {
        if (null == mHandler) {
            mHandler = new Handler();
        }

        if (null == mTicker) {
            mTicker = new Runnable() {
                @Override
                public void run() {
                    int len = aInfos.length;
                    newsIndex++;
                    if (newsIndex >= len) {
                        newsIndex = 0;
                    }
                    // Kept so a click on the strip opens the item currently shown.
                    mNewsInfo = aInfos[newsIndex];
                    tvDynTitle.setText(aInfos[newsIndex].title);

                    String newsContent = aInfos[newsIndex].content
                            .replace("", "")
                            .replace("", "")
                            .replace("", "");
                    Spanned textSpan = Html.fromHtml(newsContent, imageGetter, null);
                    tvDynContent.setText(textSpan);
                    long now = SystemClock.uptimeMillis();
                    long next = now + 10000L;
                    mHandler.postAtTime(mTicker, next);
                }
            };

            // Running it right away fills the strip now instead of after the first delay.
            mTicker.run();
        } else {
            // the running ticker holds the old news: a new one starts with these
            mHandler.removeCallbacks(mTicker);
            mTicker = null;
            // This second call finds mTicker null and builds a ticker bound to the new array.
            refreshDynContent(aInfos);
        }
    }

    /**
     * A pull refresh replaces the list contents and stores the refresh time; otherwise the page is
     * a load-more and is appended.
     */
    private void refreshListView(AppInfo[] aData) {
        // Refresh
        if (lvContent.isRefreshing()) {
            lvContent.stopRefresh();
            CacheTimeUtil.saveTime(TAG, System.currentTimeMillis());/*存储当前刷新时间*/
            mAdapter.add(aData);
        } else {
            // 更多
            lvContent.stopLoadMore();
            mAdapter.append(aData);
        }

        // Load-more stays enabled only with at least 20 items and either a size change or a game
        // request still pending; in every other case, e.g. 15 items, it is turned off.
        if (mAdapter.nSize >= 20) {
            if (mAdapter.nSize != mAdapter.oSize) {
                lvContent.setPullLoadEnable(true);
                lvContent.setLoadListener(this);
                return;
            }
            if ( ApiDispatcher.isPending(ApiType.GETINDEXGAME) ) {
                lvContent.setPullLoadEnable(true);
                lvContent.setLoadListener(this);
                return;
            }
        }

        lvContent.setPullLoadEnable(false);
    }

    /**
     * Restarts at page 1 and reloads banner and news with it.
     */
    @Override
    public void onRefresh() {
        // Refresh data
        mPage = 1;
        ApiService.requestManager.getIndexGames(mPage++, ApiService.apiManager, ApiService.apiManager, true);
        ApiService.requestManager.getAdverts(ChannelType.INDEX, TopicType.TOPIC, ApiService.apiManager, ApiService.apiManager, true);
        ApiService.requestManager.getNews(new int[] {}, -1, 1, 3, ApiService.apiManager, ApiService.apiManager, false, hashCode);
        String lasttime = TextUtil.formatLastTime(getActivity(),TAG); // Update date
        lvContent.setRefreshTime(lasttime);
    }

    @Override
    public void onLoadMore() {
        ApiService.requestManager.getIndexGames(mPage++, ApiService.apiManager, ApiService.apiManager, false);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any response hides the error view unless an earlier error set hasError, which only a
        // retry clears.
        if ( data instanceof ApiDispatcher.ApiResponse) {
            if (!hasError)
                updateNetworkError(false);
            ApiDispatcher.ApiResponse response = (ApiDispatcher.ApiResponse) data;
            // Responses without data are ignored; the cast in each case relies on the request type
            // matching the data array type.
            if (response.data != null)
                switch ( response.requestType ) {
                    case API_GETADV:
                        refreshAds((ResAdv.ADInfo[]) response.data);
                        break;
                    case API_GETINDEXGAME:
                        refreshListView((AppInfo[]) response.data);
                        break;
                    case API_GETNEWS:
                        refreshDynamic((NewsInfo[]) response.data);
                        break;
                    default:
                        break;
                }
        } else if (data instanceof ApiDispatcher.ApiError) {
            DLApp.showToastRes(R.string.response_error_1);
            updateNetworkError(true);
            hasError = true;
        }
    }

    /**
     * true hides the list and shows the error view without its loading state; false shows the list
     * and hides the error view, resetting it to the loading state for next time.
     */
    void updateNetworkError(boolean nErr) {
        if (nErr) {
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
