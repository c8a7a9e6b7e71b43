/*
 * Shows one game's detail page and keeps it in step with the server, the download queue and the
 * installed-package list. onCreate subscribes the fragment to five API result types under the
 * shared hashCode key. onActivityCreated reads the channel id from the launching intent and calls
 * requestData, and every response comes back through update, which hands it to refreshAppInfo,
 * refreshSaleSettingList or refreshNews. A loading/retry widget stays up until four counted
 * responses arrive, and a detail or news error switches it to the retry state. onResume re-reads
 * the intent, so a new channel id cancels pending requests and reloads the page.
 */
package com.dorrevik.ng.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.api.ApiClientFactory;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.bo.NewsInfo;
import com.dorrevik.ng.bo.PkgInfo;
import com.dorrevik.ng.bo.SaleSettingInfo;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.download.DownloadInfo;
import com.dorrevik.ng.download.DownloadInfo2;
import com.dorrevik.ng.download.DownloadManager;
import com.dorrevik.ng.providers.DorrevikDatabase;
import com.dorrevik.ng.types.ArticleCategory;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.ui.fragact.FActBase;
import com.dorrevik.ng.ui.fragact.FActGiftAccountDetails;
import com.dorrevik.ng.ui.fragact.FActNewsDetail;
import com.dorrevik.ng.ui.fragact.FActNewsList;
import com.dorrevik.ng.ui.fragact.FActThumbnailDetail;
import com.dorrevik.ng.ui.widget.AutoDirectImageView;
import com.dorrevik.ng.ui.widget.ColumnLayout;
import com.dorrevik.ng.ui.widget.EllipsizingTextView;
import com.dorrevik.ng.ui.widget.RequestLoading;
import com.dorrevik.ng.ui.widget.SelectableTextView;
import com.dorrevik.ng.ui.widget.TipsAlertDialog;
import com.dorrevik.ng.util.AppInfoHelper;
import com.dorrevik.ng.util.InstalledPackages;
import com.dorrevik.ng.util.NetworkUtil;
import com.dorrevik.ng.util.ShareHelper;
import com.dorrevik.ng.util.TextUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements View.OnClickListener for every clickable child and for ColumnLayout items, and
 * Observer so that both API results and other notifications land in update.
 */
public class FrgGameDetail extends FrgBase implements View.OnClickListener, Observer {
    /**
     * Makes a TextView's text selectable: API 11 and up use the platform flag, while older
     * releases emulate it by making the view focusable in touch mode, clickable and
     * long-clickable, and giving it an ArrowKeyMovementMethod so a cursor and selection can move.
     */
    @SuppressLint("NewApi")
    // 设置TextView可以被选择
    private void setTextIsSelectable(TextView textView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            textView.setTextIsSelectable(true);
        } else {
            // below 3.0
            textView.setFocusableInTouchMode(true);
            textView.setFocusable(true);

            textView.setClickable(true);
            textView.setLongClickable(true);

            textView.setMovementMethod(ArrowKeyMovementMethod.getInstance());
        }
    }

    /**
     * Line count of the collapsed introduction; onClick also compares getMaxLines against it to
     * tell whether the text is currently collapsed or expanded.
     */
    private final static int LINE_COUNT = 3;
    /**
     * Page size for the general and strategy news requests; requestData and the cancel keys in
     * updateIntent both use it, so the rebuilt URLs carry the same pageSize as the requests.
     */
    private final static int DEFAULT_NEWS_COUNT = 3;

    private FActBase activity;
    /**
     * Server channel id of the game shown; -1 until onActivityCreated or updateIntent sets it, and
     * it keys every request and the favorite lookup.
     */
    private int channelId = -1;
    private View btDl;
    private CheckBox cbDetailFav;
    private ColumnLayout clGuide;
    private EllipsizingTextView tvGameDetailIntroContent;
    private NetworkImageView ivGameDetailIcon;
    private LinearLayout giftGroup;
    private LinearLayout guideGroup;
    private LinearLayout straGroup;
    private LinearLayout dynGroup;
    private RequestLoading errorLoading;
    private LinearLayout detailIntroGroup;
    private HorizontalScrollView snapshotGroup;
    private LinearLayout llGameDetailGift;
    private LinearLayout llGameDetailStrategy;
    private LinearLayout llGameDetailDynamic;
    private LinearLayout llGameDetailThumbnail;
    private ImageView ivGameDetailIntroBtn;

    private TextView tvGameDetailOperateLabel;
    private TextView tvGameDetailName;
    private TextView tvGameDetailScore;
    private TextView tvGameDetail1;
    private TextView tvGameDetail2;
    private TextView tvGameDetail3;
    private TextView tvGameDetailOther;

    /**
     * Subscriber key for apiManager and the tag passed with every request; the initial 10 is
     * replaced in onCreate before any subscription, so registration and removal use the same
     * value.
     */
    private int hashCode = 10;
    private LayoutInflater mLayoutInflater;
    private ImageButton ibDetailShare;
    private Resources mResources;
    private String channelName;
    /**
     * Snapshot URLs from the last detail response, kept so a thumbnail click can pass the whole
     * list plus the tapped index to the thumbnail viewer.
     */
    private String[] snapshots;

    private TipsAlertDialog mTipsAlertDialog;
    /**
     * Null until a detail response arrives or the intent carries an AppInfo; share, download,
     * favorite and refreshOperateView all check it first.
     */
    private AppInfo mAppInfo;// 保存当前应用的AppInfo
    /**
     * Counts detail and news responses since the last reset; update hides the loading view when it
     * reaches 4, and errors or a retry set it back to 0.
     */
    private AtomicInteger mRequestCount = new AtomicInteger(0);// 请求

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key is taken before subscribing, because removeSubObserver in onDestroy and the
        // hashCode passed with each request must match the value used here.
        hashCode = FActAppDetail.hashCode;

        // Each subscription routes responses of that API type with this key into update; these
        // five types are the ones update switches on.
        ApiService.apiManager.addSubObserver(ApiType.API_GETSALESETTINGBYCHANNELID, hashCode, this);
        ApiService.apiManager.addSubObserver(ApiType.API_DETAIL, hashCode, this);
        ApiService.apiManager.addSubObserver(ApiType.API_GETNEWS, hashCode, this);
        ApiService.apiManager.addSubObserver(ApiType.API_ADDNG, hashCode, this);
        ApiService.apiManager.addSubObserver(ApiType.API_DELNG, hashCode, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 回收资源
        ApiService.apiManager.removeSubObserver(ApiType.API_GETSALESETTINGBYCHANNELID, hashCode);
        // Removes the five subscriptions added in onCreate, so responses arriving after the
        // fragment is destroyed no longer reach update.
        ApiService.apiManager.removeSubObserver(ApiType.API_DETAIL, hashCode);
        ApiService.apiManager.removeSubObserver(ApiType.API_GETNEWS, hashCode);
        ApiService.apiManager.removeSubObserver(ApiType.API_DELNG, hashCode);
        ApiService.apiManager.removeSubObserver(ApiType.API_ADDNG, hashCode);
        // 取消注册监听
        DLApp.queryHandler.removeStateObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // 绑定views
        mLayoutInflater = inflater;
        mResources = inflater.getContext().getResources();
        View root = inflater.inflate(R.layout.frg_game_detail, null);
        ivGameDetailIcon = (NetworkImageView) root.findViewById(R.id.iv_game_detail_icon);
        tvGameDetailName = (TextView) root.findViewById(R.id.tv_game_detail_name);
        // 分数
        tvGameDetailScore = (TextView) root.findViewById(R.id.tv_game_detail_score);
        tvGameDetail1 = (TextView) root.findViewById(R.id.tv_game_detail_1);
        tvGameDetail2 = (TextView) root.findViewById(R.id.tv_game_detail_2);// 更新日期
        tvGameDetail3 = (TextView) root.findViewById(R.id.tv_game_detail_3);// 版本号

        // 礼包
        giftGroup = (LinearLayout) root.findViewById(R.id.gift_group);
        llGameDetailGift = (LinearLayout) root.findViewById(R.id.ll_game_detail_gift);

        // 缩略图
        snapshotGroup = (HorizontalScrollView) root.findViewById(R.id.snapshot_group);
        llGameDetailThumbnail = (LinearLayout) root.findViewById(R.id.ll_game_detail_thumbnail);

        // 简介
        detailIntroGroup = (LinearLayout) root.findViewById(R.id.detail_intro_group);
        tvGameDetailIntroContent = (EllipsizingTextView) root.findViewById(R.id.tv_game_detail_intro_content);
        // Starts collapsed at LINE_COUNT lines; a click on the intro group toggles between this
        // and unlimited lines.
        tvGameDetailIntroContent.setMaxLines(LINE_COUNT);
        ivGameDetailIntroBtn = (ImageView) root.findViewById(R.id.iv_game_detail_intro_btn);
        detailIntroGroup.setOnClickListener(this);

        // 指南
        guideGroup = (LinearLayout) root.findViewById(R.id.guide_group);
        clGuide = (ColumnLayout) root.findViewById(R.id.detail_guide_layout);
        // onClick handles these item clicks under the column_layout_item_text id and reads a
        // NewsInfo from the clicked view's tag.
        clGuide.setOnItemClickListener(this);

        // 动态
        dynGroup = (LinearLayout) root.findViewById(R.id.dyn_group);
        llGameDetailDynamic = (LinearLayout) root.findViewById(R.id.ll_game_detail_dynamic);
        root.findViewById(R.id.btn_game_detail_dynamic_more).setOnClickListener(this);

        // 攻略
        straGroup = (LinearLayout) root.findViewById(R.id.stra_group);
        llGameDetailStrategy = (LinearLayout) root.findViewById(R.id.ll_game_detail_strategy);
        root.findViewById(R.id.btn_game_detail_strategy_more).setOnClickListener(this);

        // 其他
        tvGameDetailOther = (TextView) root.findViewById(R.id.tv_game_detail_other);

        cbDetailFav = (CheckBox) root.findViewById(R.id.cb_detail_fav);
        tvGameDetailOperateLabel = (TextView) root.findViewById(R.id.tv_game_detail_operate_label);
        // The label starts as the download text until refreshOperateView replaces it based on the
        // package and download state.
        tvGameDetailOperateLabel.setText(Html.fromHtml(getString(R.string.game_detail_download)));// 默认下载
        btDl = root.findViewById(R.id.ll_game_detail_operate);
        btDl.setOnClickListener(this);

        ibDetailShare = (ImageButton) root.findViewById(R.id.ibtn_detail_share);
        ibDetailShare.setOnClickListener(this);

        errorLoading = (RequestLoading) root.findViewById(R.id.error);// 重新加载组件
        // Retry resets the response counter before reissuing all requests, so counts left over
        // from a failed round cannot hide the loading view early.
        errorLoading.setOnRequestListener(new RequestLoading.OnRequestListener() {
            @Override
            public void requst() {
                mRequestCount.set(0);
                requestData();
            }
        });
        // 显示正在加载中
        errorLoading.setLoading(true);
        // The page starts in the loading state; update hides it only after four counted responses.
        errorLoading.setVisibility(View.VISIBLE);
        return root;
    }

    /**
     * Issues five requests for channelId: sale settings (not counted), game detail, and three news
     * lists (empty category array, strategy, guide). The detail and the three news responses are
     * the four that update counts before hiding the loading view. Its parameters match the cancel
     * keys that updateIntent builds.
     */
    private void requestData() {
        ApiService.requestManager.getSaleSettingsByChannelId(String.valueOf(channelId), ApiService.apiManager,
                ApiService.apiManager, hashCode);
        ApiService.requestManager.getGameDetail(String.valueOf(channelId),
                ApiService.apiManager, ApiService.apiManager, hashCode);
        // Requests the first page of news with an empty category array; like the other two lists,
        // its results are split by refreshNews according to each item's category id.
        int[] type = {};
        // 请求资讯
        ApiService.requestManager.getNews(type, channelId, 1,
                DEFAULT_NEWS_COUNT, ApiService.apiManager, ApiService.apiManager, false, hashCode);

        ApiService.requestManager.getNews(new int[] { ArticleCategory.CATEGORY_STRATEGY.getValue() }, channelId, 1, DEFAULT_NEWS_COUNT,
                ApiService.apiManager, ApiService.apiManager, false, hashCode);

        // The guide list uses a page size of 20 instead of DEFAULT_NEWS_COUNT, and refreshNews
        // passes every guide item to the column layout without the three-item cap.
        ApiService.requestManager.getNews(new int[] { ArticleCategory.CATEGORY_GUIDE.getValue() }, channelId, 1, 20,
                ApiService.apiManager, ApiService.apiManager, false, hashCode);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cast to FActBase and kept for refreshAppInfo and refreshOperateView; update skips the
        // detail refresh while this is null.
        activity = (FActBase) getActivity();
        Intent intent = activity.getIntent();
        if (intent != null) {
            // 获取AppInfo
            AppInfo info = (AppInfo) intent.getSerializableExtra(FActAppDetail.APP);
            this.mAppInfo = info;
            // An AppInfo extra takes precedence and also seeds mAppInfo, so share and download
            // work before the detail response; otherwise only the ID extra is read, defaulting to
            // -1.
            if (info != null) {
                channelId = info.id;
            } else {
                // 获取ChannelId
                channelId = intent.getIntExtra(FActAppDetail.ID, -1);
            }
            // 请求数据
            requestData();
        }
        // 注册监听
        DLApp.queryHandler.addStateObserver(this);
    }

    /**
     * Re-requests the game detail each time the fragment starts, reloads the favorite flag from
     * the local database and attaches the favorite listener.
     */
    @Override
    public void onStart() {
        super.onStart();
        // 刷新AppDetail状态
        ApiService.requestManager.getGameDetail(String.valueOf(channelId),
                ApiService.apiManager, ApiService.apiManager, hashCode);

        // 是否收藏
        boolean isFav = DorrevikDatabase.getInstance(activity).isFavorite(channelId);
        // The stored state is applied before the listener is attached, so loading it sends no add
        // or delete request; onStop removes the listener so the next start does the same.
        cbDetailFav.setChecked(isFav);
        cbDetailFav.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                // Without a network the toggle is undone at once and a toast is shown.
                if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                    // 当前无网络
                    DLApp.showToastRes(R.string.response_error_1);
                    view.setChecked(!isChecked);
                    return;
                }
                // A missing token object or an empty access token counts as not logged in: the
                // login dialog opens and the box is forced unchecked.
                if (ApiDispatcher.oauthTokens == null || TextUtils.isEmpty(ApiDispatcher.oauthTokens.access_token)) {
                    // 未登录，显示登录提示框
                    showLoginMsgDialog();
                    view.setChecked(false);
                } else {
                    // Until the detail or the intent supplies an AppInfo, the toggle is reverted
                    // and the user is asked to wait.
                    if (mAppInfo == null) {
                        // AppInfo尚未加载
                        view.setChecked(!isChecked);
                        DLApp.showToastRes(R.string.tips_waiting);
                    } else {
                        if (isChecked) {
                            // Adding uses the loaded AppInfo id while deleting uses channelId; the
                            // result arrives in update as API_ADDNG or API_DELNG and only shows a
                            // toast.
                            ApiService.requestManager.addFavorite(mAppInfo.id,
                                    ApiService.apiManager, ApiService.apiManager, hashCode);
                            // Scales the checkbox from half size to full size around its centre
                            // over 500 ms when a favorite is added.
                            Animation animation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,
                                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                                    0.5f);
                            animation.setDuration(500);
                            view.startAnimation(animation);
                        } else {
                            ApiService.requestManager.deleteFavorite(channelId, ApiService.apiManager,
                                    ApiService.apiManager, hashCode);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the current activity intent to updateIntent on each resume; it reloads only when
        // the intent's ID differs from the channel already shown.
        updateIntent(getActivity().getIntent());
    }

    @Override
    public void onStop() {
        super.onStop();
        cbDetailFav.setOnCheckedChangeListener(null);
    }

    /**
     * Inflates one snapshot image into parent. left_center_right 1 drops the left padding (first
     * item), 2 drops the right padding (last item), and 0 keeps the layout padding, so the strip
     * starts and ends flush with its container. The index tag lets onClick open the viewer at the
     * tapped snapshot.
     */
    private void addThumbnailItem(ViewGroup parent, String url, int index, int left_center_right) {
        AutoDirectImageView imgView = (AutoDirectImageView) mLayoutInflater.inflate(
                R.layout.game_detail_thumbnail_item, parent, false);
        imgView.disableRotation();
        int right = imgView.getPaddingRight();
        int left = imgView.getPaddingLeft();
        int top = imgView.getPaddingTop();
        int bottom = imgView.getPaddingBottom();
        if (left_center_right == 1) {
            imgView.setPadding(0, top, right, bottom);
        } else if (left_center_right == 2) {
            imgView.setPadding(left, top, 0, bottom);
        }
        imgView.setImageUrl(url, DLApp.imageLoader);
        imgView.setTag(index);
        imgView.setOnClickListener(this);
        parent.addView(imgView);
    }

    /**
     * Adds one news row whose tag holds the NewsInfo; onClick reads it back under the
     * tv_detail_news_item id to open the article.
     */
    private void addTextItem(ViewGroup parent, NewsInfo info) {
        View view = mLayoutInflater.inflate(R.layout.game_detail_news_item, parent, false);
        view.setOnClickListener(this);
        view.setTag(info);
        TextView tv = (TextView) view.findViewById(R.id.tv_detail_news_name);

        tv.setText(info.title);
        parent.addView(view);
    }

    /**
     * Adds one gift row tagged with its SaleSettingInfo for onClick; the surplus label shows the
     * remaining stock as a rounded-up percentage of stocks plus saleCnt.
     */
    private void addGiftItem(ViewGroup parent, SaleSettingInfo info) {
        RelativeLayout ll = (RelativeLayout) mLayoutInflater.inflate(R.layout.game_detail_gift_item, null);
        ll.setOnClickListener(this);
        ll.setTag(info);
        TextView giftName = (TextView) ll.findViewById(R.id.tv_detail_gift_name);
        giftName.setText(info.itemName);
        TextView surplus = (TextView) ll.findViewById(R.id.tv_detail_gift_surplus);
        // Example: stocks 1 and saleCnt 2 give 100 / 3 = 33.3, shown as 34%; stocks 3 and saleCnt
        // 7 give exactly 30%.
        int stocks = (int) Math.ceil(info.stocks * 100.0F / (info.saleCnt + info.stocks));
        surplus.setText(getString(R.string.label_detail_gift_surplus, stocks + "%"));
        parent.addView(ll);
    }

    /**
     * Adds a one-pixel, full-width line; callers add it only between items, never after the last
     * one.
     */
    private void addDivider(ViewGroup parent) {
        View one = new View(mLayoutInflater.getContext());
        one.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        one.setBackgroundResource(R.drawable.line);
        parent.addView(one);
    }

    /**
     * Dispatches on the clicked view's id; gift, news and thumbnail rows carry their data in the
     * view tag set when they were built, and the rapid-click check keeps a quick second tap from
     * opening an article twice.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;

        switch (v.getId()) {
            case R.id.ibtn_detail_share:
                // Sharing needs the loaded AppInfo together with its package list.
                if (mAppInfo == null || mAppInfo.pkgs == null) {
                    DLApp.showToastRes(R.string.tips_no_share);
                } else {
                    new ShareHelper(getActivity(), mAppInfo, false).share();
                }
                break;
            case R.id.ll_game_detail_operate:
                // Download does nothing until mAppInfo exists; when addTask returns true, the
                // activity shows its download tip.
                if (mAppInfo != null) {
                    DownloadInfo2 info = DownloadInfo2.fromObject(mAppInfo);
                    boolean isAddWait = DownloadManager.getInstance().addTask(info);
                    if (isAddWait) {
                        ((FActBase) getActivity()).tipsDownload();
                    }
                }
                break;
            case R.id.column_layout_item_text:
                if (!TextUtil.isRapidClick()) {
                    NewsInfo news = (NewsInfo) v.getTag();
                    intent = FActNewsDetail.getIntent(news.title, news.id);
                    startActivity(intent);
                }
                break;
            case R.id.detail_intro_group:
                // The current max line count shows the state: at LINE_COUNT the text expands to
                // unlimited lines and shows the collapse icon, otherwise it collapses back and
                // shows the expand icon.
                if (tvGameDetailIntroContent.getMaxLines() == LINE_COUNT) {
                    tvGameDetailIntroContent.setMaxLines(Integer.MAX_VALUE);
                    ivGameDetailIntroBtn.setImageResource(R.drawable.game_detail_ic_introduce_packup);
                } else {
                    tvGameDetailIntroContent.setMaxLines(LINE_COUNT);
                    ivGameDetailIntroBtn.setImageResource(R.drawable.game_detail_ic_introduce_expand);
                }
                break;
            case R.id.btn_game_detail_dynamic_more:
                // The dynamic section's more button opens the news list for the notice, news and
                // sport categories of this game; the strategy button opens only the strategy
                // category.
                intent = FActNewsList.getIntent(new int[] {
                        ArticleCategory.CATEGORY_NOTICE.getValue(),
                        ArticleCategory.CATEGORY_NEWS.getValue(),
                        ArticleCategory.CATEGORY_SPORT.getValue() }, mAppInfo, channelName, true);
                startActivity(intent);
                break;
            case R.id.btn_game_detail_strategy_more:
                intent = FActNewsList.getIntent(
                        new int[] { ArticleCategory.CATEGORY_STRATEGY.getValue() }, mAppInfo,
                        channelName, false);
                startActivity(intent);
                break;
            case R.id.rl_detail_gift_item:
                SaleSettingInfo tag = (SaleSettingInfo) v.getTag();
                intent = FActGiftAccountDetails.getIntent(false, tag.id);
                startActivity(intent);
                break;
            case R.id.tv_detail_news_item:
                if (!TextUtil.isRapidClick()) {
                    NewsInfo newsInfo = (NewsInfo) v.getTag();
                    intent = FActNewsDetail.getIntent(newsInfo.title, newsInfo.id);
                    startActivity(intent);
                }
                break;
            case R.id.iv_detail_thumbnail_item:
                // Thumbnail tags are the Integer index set in addThumbnailItem; the viewer
                // receives the whole snapshots array along with that index.
                if (snapshots != null && snapshots.length > 0) {
                    intent = FActThumbnailDetail.getThumbnailDetailIntent((Integer) v.getTag(), snapshots);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Builds the login tip dialog once, reuses it afterwards and never shows it twice at the same
     * time; nothing happens while the fragment is detached.
     */
    private void showLoginMsgDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (mTipsAlertDialog == null) {
                mTipsAlertDialog = new TipsAlertDialog(activity);
            }
            if (!mTipsAlertDialog.isShowing()) {
                mTipsAlertDialog.show();
            }
        }
    }

    /**
     * 刷新AppInfo中的信息到Views显示
     *
     * @param activity
     * @param info
     */
    private void refreshAppInfo(FActBase activity, AppInfo info) {
        // 使用NetworkImageView以imageUrl显示图片
        ivGameDetailIcon.setImageUrl(info.hdIcon, DLApp.imageLoader);
        // 回调标题
        channelName = info.name;
        // The game name is cached in channelName for the news-list buttons and also set as the
        // activity title.
        refreshActionbar(activity, channelName);
        // 刷新名称
        tvGameDetailName.setText(channelName);
        // 刷新左侧需要显示的信息
        PkgInfo pkgInfo = AppInfoHelper.getPkgInfo(info);
        String typeName = AppInfoHelper.getTypeName(info, 4);
        String fileSize = "";
        // Without a package, the size part of the info line stays empty.
        if (pkgInfo != null) {
            // 大小为空或非数字时显示为未知
            fileSize = TextUtil.formatFileSize(pkgInfo.fileSize, mResources.getString(R.string.label_unknown));
        }
        // The status label is looked up by the operation status id in DLApp's label map, then
        // formatted together with the type and size into one line.
        String statusLabel = DLApp.appStatusLabels.get(info.operationStatus.getId());
        String appInfoStr = mResources.getString(R.string.appInfo_extra, typeName, fileSize,
                statusLabel);

        tvGameDetail1.setText(appInfoStr);
        String versionName = null;// 版本号
        if (pkgInfo != null && pkgInfo.versionName != null) {
            versionName = pkgInfo.versionName;
        }
        String updateDate = null;// 更新日期
        if (info != null && info.lastUpdateDate != null) {
            // Keeps only the first ten characters of the update timestamp.
            updateDate = info.lastUpdateDate.substring(0, 10);
        }
        // The date and version lines are set only when a value is present, so a missing value
        // leaves whatever text the view already had.
        if (updateDate != null) {
            String releaseStr = mResources.getString(R.string.appInfo_update_date, updateDate);
            SpannableString date = new SpannableString(releaseStr);
            int end = releaseStr.length();
            // Colours the last updateDate.length() characters, which relies on the value ending
            // the formatted string; for example, a 20-character string with a 10-character date
            // colours characters 10 to 20.
            date.setSpan(
                    new ForegroundColorSpan(mResources.getColor(R.color.orange)),
                    end - updateDate.length(), end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tvGameDetail2.setText(date);
        }

        if (versionName != null) {
            // 版本号
            String versionStr = mResources.getString(R.string.appInfo_version_name, versionName);
            SpannableString version = new SpannableString(versionStr);
            int end = versionStr.length();
            // Same trailing-span rule: a 12-character string ending in a 5-character version
            // colours characters 7 to 12.
            version.setSpan(
                    new ForegroundColorSpan(mResources.getColor(R.color.orange)),
                    end - versionName.length(), end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tvGameDetail3.setText(version);
        }
        // 刷新右侧需要显示的信息
        tvGameDetailScore.setText(info.score);
        // The description is parsed as HTML; the intro toggle keeps whatever max line count was
        // last chosen.
        tvGameDetailIntroContent.setText(Html.fromHtml(info.description));
        String csInfo = info.csInfo.replace("", "");
        // The customer service info is rendered as HTML and then made selectable through
        // SelectableTextView, so the layout must provide that widget for the cast to succeed.
        Spanned ss = Html.fromHtml(csInfo);
        tvGameDetailOther.setText(ss);
        ((SelectableTextView) tvGameDetailOther).enableSelection();
        // Stored for onClick; the strip is cleared and rebuilt on each detail response, so the
        // repeated detail request from onStart does not duplicate thumbnails.
        snapshots = info.snapshots;
        if (snapshots != null && snapshots.length > 0) {
            llGameDetailThumbnail.removeAllViews();
            for (int i = 0; i < snapshots.length; i++) {
                // Example with three snapshots: index 0 gets mode 1, index 2 gets mode 2 and index
                // 1 gets mode 0; a single snapshot gets only mode 1.
                if (i == 0) {
                    addThumbnailItem(llGameDetailThumbnail, snapshots[i], i, 1);
                } else if (i == snapshots.length - 1) {
                    addThumbnailItem(llGameDetailThumbnail, snapshots[i], i, 2);
                } else
                    addThumbnailItem(llGameDetailThumbnail, snapshots[i], i, 0);
            }
            snapshotGroup.setVisibility(View.VISIBLE);
        } else {
            snapshotGroup.setVisibility(View.GONE);
        }
        // 刷新显示
        refreshOperateView();
    }

    /**
     * Rebuilds the gift list, with dividers between rows, only when sales is non-empty; an empty
     * array just hides the group and leaves the old rows in place under it.
     */
    private void refreshSaleSettingList(LayoutInflater inflater, SaleSettingInfo[] sales) {
        if (sales.length > 0) {
            llGameDetailGift.removeAllViews();
            for (int i = 0; i < sales.length; i++) {
                addGiftItem(llGameDetailGift, sales[i]);
                if (i < sales.length - 1)
                    addDivider(llGameDetailGift);
            }
        }
        giftGroup.setVisibility(sales.length > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The title is pushed to the activity only when both arguments are non-null.
     */
    private void refreshActionbar(FActBase activity, String title) {
        if (activity != null && title != null) {
            activity.displayTitle(title);
        }
    }

    /**
     * Sorts one news response into three sections by category id: 12, 13 and 26 go to the dynamic
     * list, 15 to strategy and 16 to guides, and any other id is dropped. Each section is rebuilt
     * and shown only when this response has items for it, so responses for other categories leave
     * it untouched. Dynamic and strategy show at most three items, guides show all. Sections are
     * hidden only by updateIntent.
     */
    @SuppressWarnings("unused")
    private void refreshNews(NewsInfo[] news) {
        // A null response list changes nothing.
        if (news != null) {
            ArrayList<NewsInfo> dyns = new ArrayList<NewsInfo>();
            ArrayList<NewsInfo> stras = new ArrayList<NewsInfo>();
            ArrayList<NewsInfo> guides = new ArrayList<NewsInfo>();
            // 分类
            for (NewsInfo info : news) {
                switch (info.category.id) {
                    case 12:
                    case 13:
                    case 26:
                        dyns.add(info);
                        break;

                    case 15:
                        stras.add(info);
                        break;
                    case 16:
                        guides.add(info);
                        break;
                    default:
                        break;
                }
            }

            // 显示到列表中
            if (guides.size() > 0) {
                clGuide.populateNews(guides);
                guideGroup.setVisibility(View.VISIBLE);
            }
            // Example: five dynamic items give dslen 3, so three rows with two dividers.
            int dslen = Math.min(3, dyns.size());
            if (dslen > 0) {
                llGameDetailDynamic.removeAllViews();
                for (int i = 0; i < dslen; i++) {
                    addTextItem(llGameDetailDynamic, dyns.get(i));
                    if (i < dslen - 1)
                        addDivider(llGameDetailDynamic);
                }
                dynGroup.setVisibility(View.VISIBLE);
            }
            int slen = Math.min(3, stras.size());
            if (slen > 0) {
                llGameDetailStrategy.removeAllViews();
                for (int i = 0; i < slen; i++) {
                    addTextItem(llGameDetailStrategy, stras.get(i));
                    if (i < slen - 1)
                        addDivider(llGameDetailStrategy);
                }
                straGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles three kinds of notification: an ApiResponse fills the views, an ApiError switches to
     * retry or shows a toast, and any other data only redraws the download button.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof ApiDispatcher.ApiResponse) {
            ApiDispatcher.ApiResponse response = (ApiDispatcher.ApiResponse) data;
            switch (response.requestType) {
                case API_GETSALESETTINGBYCHANNELID:
                    // Null sale data is ignored; an empty array hides the gift group.
                    SaleSettingInfo[] sales = (SaleSettingInfo[]) response.data;
                    // 填充显示数据
                    if (sales != null) {
                        refreshSaleSettingList(mLayoutInflater, sales);
                    }
                    break;
                case API_ADDNG:
                    DLApp.showToastRes(R.string.tips_addfav_success);
                    break;
                case API_DETAIL:
                    // mAppInfo is replaced even when the response data is null, which makes share,
                    // download and favorite wait again; the views are refreshed only while an
                    // FActBase is attached.
                    mAppInfo = (AppInfo) response.data;
                    if (mAppInfo != null && activity != null) {
                        // 填充显示数据
                        refreshAppInfo(activity, mAppInfo);
                    }
                    // Counted whether or not data arrived, so an empty detail response still lets
                    // the loading view close.
                    mRequestCount.addAndGet(1);
                    break;
                case API_DELNG:
                    DLApp.showToastRes(R.string.tips_delfav_success);
                    break;
                case API_GETNEWS:
                    NewsInfo[] news = (NewsInfo[]) response.data;
                    refreshNews(news);
                    mRequestCount.addAndGet(1);
                    break;
            }
            // Example: the detail response plus the three news responses from requestData reach 4,
            // and the counter then goes back to 0 for the next round; the extra detail request
            // from onStart also counts toward this total.
            if (mRequestCount.get() == 4) {
                // 4个请求全部完成后才隐藏加载状态
                updateNetworkError(false);
                mRequestCount.set(0);
            }
        } else if (data instanceof ApiDispatcher.ApiError) {
            ApiDispatcher.ApiError error = (ApiDispatcher.ApiError) data;
            switch (error.requestType) {
                // Sale-setting errors are ignored; the gift group keeps its current visibility.
                case API_GETSALESETTINGBYCHANNELID:
                    break;
                case API_DETAIL:
                case API_GETNEWS:
                    // A detail or news failure shows the retry state and drops the partial count,
                    // so a retry starts from zero.
                    updateNetworkError(true);
                    mRequestCount.set(0);
                    break;
                default:
                    // 其他错误，提示用户
                    DLApp.showToastRes(R.string.response_error_1);
                    break;
            }
        } else {
            // 普通通知，更新显示
            refreshOperateView();
        }
    }

    /**
     * 是否显示加载失败
     */
    void updateNetworkError(boolean status) {
        // true shows the retry state; false hides the widget and puts it back into its loading
        // state for the next time it appears.
        if (status) {
            errorLoading.showLoadState(false);
            errorLoading.setVisibility(View.VISIBLE);
        } else {
            errorLoading.setVisibility(View.GONE);
            errorLoading.showLoadState(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled; for request code 1, a token object whose access
        // token is empty is cleared, so later login checks find it null.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        switch (requestCode) {
            case 1:
                if (ApiDispatcher.oauthTokens != null
                        && TextUtils.isEmpty(ApiDispatcher.oauthTokens.access_token)) {
                    ApiDispatcher.oauthTokens = null;
                }
                break;

        }
    }

    /**
     * Redraws the download button from mAppInfo's package. No package disables the button.
     * Otherwise an active download state for the package URL wins, then the installed-package
     * check chooses update or start, and anything else means download. Each branch sets the label,
     * the button background and a level on the left compound drawable.
     */
    private void refreshOperateView() {
        if (mAppInfo == null)
            return;
        PkgInfo pkgInfo = AppInfoHelper.getPkgInfo(mAppInfo);
        if (pkgInfo == null) {
            btDl.setEnabled(false);
            tvGameDetailOperateLabel.setCompoundDrawables(null, null, null, null);
            String noPkg = activity.getString(R.string.tips_no_package);
            tvGameDetailOperateLabel.setText(Html.fromHtml(noPkg));
        } else {
            // 可以下载
            btDl.setEnabled(true);
            // Index 0 is the left compound drawable; it is null after the no-package branch
            // removed it, so it is restored with its intrinsic bounds before its level is set.
            Drawable drawable = tvGameDetailOperateLabel.getCompoundDrawables()[0];
            if (drawable == null) {
                // 无安装包时去掉了图标，重新设置
                tvGameDetailOperateLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.operate_state, 0, 0, 0);
                drawable = tvGameDetailOperateLabel.getCompoundDrawables()[0];
            }
            CharSequence labelStr = Html.fromHtml(activity.getString(R.string.game_detail_download));
            // Level 9 is the download state, the same value as getLevel's default.
            int newLevel = 9;
            // downloadStates is keyed by the package URL, and an entry there takes precedence over
            // whether the app is installed.
            if (DLApp.downloadStates.containsKey(pkgInfo.url)) {
                // 判断状态
                int status = DLApp.downloadStates.get(pkgInfo.url);
                labelStr = DownloadInfo.DownloadStatus.getDownState(activity, status);
                newLevel = getLevel(drawable, status);
                btDl.setBackgroundResource(DownloadInfo.DownloadStatus.getBackgroundResId(status));
            } else {
                // 判断是否已安装
                if (InstalledPackages.packages.containsKey(pkgInfo.packageName)) {
                    // 已安装
                    PackageInfo packageInfo = InstalledPackages.packages.get(pkgInfo.packageName);
                    try {
                        // Compares the installed versionCode with the server's versionCode string:
                        // a higher server value offers an update (level 59), otherwise start
                        // (level 49). A server value that cannot be parsed falls into the catch
                        // and is treated as a plain download.
                        if (packageInfo.versionCode < Integer.valueOf(pkgInfo.versionCode)) {
                            // 可升级
                            labelStr = Html.fromHtml(getString(R.string.game_detail_update));
                            newLevel = 59;
                            btDl.setBackgroundResource(R.drawable.dcn_download_01);
                        } else {
                            // 可启动
                            labelStr = Html.fromHtml(getString(R.string.game_detail_start));
                            newLevel = 49;
                            btDl.setBackgroundResource(R.drawable.dcn_download_03);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        // 版本号无法解析，按可下载处理
                        labelStr = Html.fromHtml(getString(R.string.game_detail_download));
                        newLevel = 9;
                        btDl.setBackgroundResource(R.drawable.dcn_download_01);
                    }
                } else {
                    // 可下载
                    labelStr = Html.fromHtml(getString(R.string.game_detail_download));
                    newLevel = 9;
                    btDl.setBackgroundResource(R.drawable.dcn_download_01);
                }
            }
            // 刷新界面
            drawable.setLevel(newLevel);
            tvGameDetailOperateLabel.setText(labelStr);
        }
    }

    /**
     * 获取Drawable的Level
     */
    private int getLevel(Drawable drawable, int status) {
        int newLevel;
        // Maps a download status to the button drawable level: idle, waiting, connecting and
        // loading give 19, pause 39, loaded and installing 29, installed 49 (the same as an
        // installed app's start state), error 69, and anything else 9.
        switch (DownloadInfo.DownloadStatus.valueof(status)) {
            case IDEL:
                newLevel = 19;
            case WAITING:
                newLevel = 19;
                break;
            case CONNECTING:
                newLevel = 19;
                break;
            case LOADING:
                newLevel = 19;
                break;
            case PAUSE:
                newLevel = 39;
                break;
            case LOADED:
                newLevel = 29;
                break;
            case INSTALLING:
                newLevel = 29;
                break;
            case INSTATLLED:
                newLevel = 49;
                break;
            case ERROR:
                newLevel = 69;
                break;
            default:
                newLevel = 9;
                break;
        }
        return newLevel;
    }

    /**
     * Switches the page to a different game when the intent's ID extra is set and differs from
     * channelId. It cancels the previous requests, hides the optional sections, shows the loading
     * view and calls requestData. Because onResume calls it, an ID that is already shown causes no
     * reload.
     */
    public void updateIntent(Intent intent) {
        // 更新数据
        if (intent != null) {
            int id = intent.getIntExtra(FActAppDetail.ID, -1);
            if (id != -1 && id != channelId) {
                // 显示正在加载中
                errorLoading.setLoading(true);
                errorLoading.setVisibility(View.VISIBLE);
                // 重新请求
                channelId = id;
                int[] type = {};
                int[] strategyType = { ArticleCategory.CATEGORY_STRATEGY.getValue() };
                int[] guideType = { ArticleCategory.CATEGORY_GUIDE.getValue() };
                try {
                    // Each cancel key is the request URL rebuilt from the host, the API path and
                    // its parameters, and is passed to Volley's cancelAll as the tag to match.
                    String host = ApiClientFactory.host();
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("channelId", String.valueOf(channelId));
                    // 移除上一次的请求队列
                    ApiService.requestManager.getRequestQueue().cancelAll(
                            ApiClientFactory.buildUrl(host, ApiType.API_GETSALESETTINGBYCHANNELID.getValue(),
                                    params));
                    params.clear();
                    params.put("channelId", String.valueOf(channelId));
                    // 移除上一次的请求队列
                    ApiService.requestManager.getRequestQueue().cancelAll(
                            ApiClientFactory.buildUrl(host, ApiType.API_DETAIL.getValue(),
                                    params));
                    params.clear();
                    params.put("channelId", String.valueOf(channelId));
                    // 移除上一次的请求队列
                    ApiService.requestManager.getRequestQueue().cancelAll(
                            ApiClientFactory.buildUrl(host, ApiType.API_DETAIL.getValue(),
                                    params));
                    // The news keys reuse one map: the category is swapped for each list and
                    // pageSize becomes 20 for guides, matching the three getNews calls in
                    // requestData.
                    params.clear();
                    params.put("category", getCategory(type));
                    params.put("channelId", String.valueOf(channelId));
                    params.put("page", String.valueOf(1));
                    params.put("pageSize", String.valueOf(DEFAULT_NEWS_COUNT));
                    // 移除上一次的请求队列
                    ApiService.requestManager.getRequestQueue().cancelAll(
                            ApiClientFactory.buildUrl(host, ApiType.API_GETNEWS.getValue(),
                                    params));
                    // 移除上一次的请求队列
                    params.put("category", getCategory(strategyType));
                    ApiService.requestManager.getRequestQueue().cancelAll(
                            ApiClientFactory.buildUrl(host, ApiType.API_GETNEWS.getValue(),
                                    params));
                    // 移除上一次的请求队列
                    params.put("category", getCategory(guideType));
                    params.put("pageSize", String.valueOf(20));
                    ApiService.requestManager.getRequestQueue().cancelAll(
                            ApiClientFactory.buildUrl(host, ApiType.API_GETNEWS.getValue(),
                                    params));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Hides the gift, guide, dynamic and strategy sections so the previous game's
                // content is not shown; each reappears when its new response has data.
                giftGroup.setVisibility(View.GONE);
                guideGroup.setVisibility(View.GONE);
                dynGroup.setVisibility(View.GONE);
                straGroup.setVisibility(View.GONE);
                // 请求数据
                requestData();
            }
        }
    }

    /**
     * Joins the category values with commas and no trailing comma; for example, {3, 5} gives "3,5"
     * and {7} gives "7".
     */
    private String getCategory(int[] type) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < type.length; i++) {
            if (i == type.length - 1) {
                s.append(type[i]);
            } else {
                s.append(type[i] + ",");
            }
        }
        return s.toString();
    }
}
