/*
 * Pages through news for a set of categories and one app, 20 rows per request, and offers a
 * download, update or start button for that app. onCreate reads the categories, AppInfo and
 * channel name from the intent, registers for API_GETNEWS and the query handler's state changes,
 * requests page 1 and shows the loading view. mPage always holds the next page to ask for: every
 * getNews call passes mPage++, refresh resets it to 1, and retry steps it back by one first.
 * update replaces the rows on refresh and appends them otherwise, then turns load-more on or off
 * from the adapter size. Any other notification redraws the download button.
 */
package com.dorrevik.ng.ui.fragact;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.ReflectAdapter;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.bo.NewsInfo;
import com.dorrevik.ng.bo.PkgInfo;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.download.DownloadInfo;
import com.dorrevik.ng.download.DownloadManager;
import com.dorrevik.ng.download.DownloadInfo2;
import com.dorrevik.ng.ui.widget.RequestLoading;
import com.dorrevik.ng.ui.widget.xlistview.XListView;
import com.dorrevik.ng.util.AppInfoHelper;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.InstalledPackages;
import com.dorrevik.ng.util.TextUtil;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class FActNewsList extends FActBase implements AdapterView.OnItemClickListener,
		XListView.LoadListener, Observer {

	/**
	 * Also serves as the key under which the last refresh time is saved and read back for the list
	 * header.
	 */
	private static final String TAG = "FActNewsList";

	/** 数据分类导航Id数据 */
	private int[] categorys;
	/** AppInfo 封装类 */
	private AppInfo appInfo;
	/** Action 传值键 */
	private static final String EXTRA_CATEGORY_ID = "extra_category_id";
	/**
	 * getIntent writes these and onCreate reads them. EXTRA_ISDYNAMIC selects between the dynamic
	 * and strategy title strings.
	 */
	private static final String EXTRA_APP_INFO = "extra_app_info";
	private static final String EXTRA_CHANNEL_NAME = "extra_channel_name";
	private static final String EXTRA_ISDYNAMIC = "EXTRA_ISDYNAMIC";
	/* 页码 */
	private int mPage = 1;
	/* 列表 */
	private XListView lvContent;
	/* 数据适配器 */
	private ReflectAdapter<NewsInfo> mAdapter;
	/* 空界面 */
	private View mEmptyView;
	/* 内容 */
	private LinearLayout llContentView;
	/* 错误提示 */
	private RequestLoading errorLoading;

	/* 新闻操作(视图) */
	private ViewGroup llStrategyOperate;
	/* 新闻操作(标签) */
	private TextView tvNewsOperateLabel;

	/**
	 * 
	 * <p>
	 * NewsList启动方法
	 * </p>
	 * 
	 * @param isDynamic
	 *            是否是手游动态，否则则为游戏攻略
	 */
	public static Intent getIntent(int[] categoryIds, AppInfo appInfo, String channelName, boolean isDynamic) {
		// AppInfo travels as a Serializable extra, matching getSerializableExtra in onCreate.
		// Requests dereference appInfo.id, so callers are expected to pass one.
		Intent intent = new Intent(DLApp.instance.getBaseContext(),
				FActNewsList.class);
		intent.putExtra(EXTRA_CATEGORY_ID, categoryIds);
		intent.putExtra(EXTRA_APP_INFO, appInfo);
		intent.putExtra(EXTRA_CHANNEL_NAME, channelName);
		intent.putExtra(EXTRA_ISDYNAMIC, isDynamic);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_news_list);

		llContentView = (LinearLayout) findViewById(R.id.ll_content_view);
		lvContent = (XListView) findViewById(android.R.id.list);
		// Both pull actions start enabled. update turns load-more off once the adapter holds fewer
		// than 20 rows.
		lvContent.setPullLoadEnable(true);
		lvContent.setPullRefreshEnable(true);
		lvContent.setLoadListener(this);
		lvContent.setOnItemClickListener(this);
		mEmptyView = findViewById(android.R.id.empty);
		lvContent.setEmptyView(mEmptyView);
		// 初始化更新时间
		String time = TextUtil.formatLastTime(this, TAG);
		lvContent.setRefreshTime(time);

		llStrategyOperate = (ViewGroup) findViewById(R.id.ll_game_detail_operate);
		tvNewsOperateLabel = (TextView) findViewById(R.id.tv_strategy_operate_label);
		// 下载模块数据初始化
		tvNewsOperateLabel.setText(Html.fromHtml(getString(R.string.game_detail_download)));
		// Builds a download task from appInfo and shows the tip only when addTask returns true.
		llStrategyOperate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (appInfo != null) {
					DownloadInfo2 download = DownloadInfo2.fromObject(appInfo);
					if (DownloadManager.getInstance().addTask(download)) {
						// 轻提示
						tipsDownload();
					}
				}
			}
		});

		// 数据适配器
		String labels[] = { "title", "content", "createdDate" };
		// labels and view ids are paired by position: title → tv_headline, content → tv_content,
		// createdDate → tv_date.
		mAdapter = new ReflectAdapter<NewsInfo>(this,
				new ArrayList<NewsInfo>(), R.layout.news_list_item, labels,
				new int[] { R.id.tv_headline, R.id.tv_content, R.id.tv_date });
		lvContent.setAdapter(mAdapter);
		// 数据初始化
		Intent intent = getIntent();
		// appInfo is assigned after the click listener above is set. The listener reads the field
		// at click time, so it sees this value.
		appInfo = (AppInfo) intent
				.getSerializableExtra(EXTRA_APP_INFO);
		categorys = intent.getIntArrayExtra(EXTRA_CATEGORY_ID);
		String channelName = intent
				.getStringExtra(EXTRA_CHANNEL_NAME);
		// 标题
		displayTitle(getString(intent.getBooleanExtra(EXTRA_ISDYNAMIC, false) ? R.string.dynamic_list_title
				: R.string.strategy_list_title, channelName));
		displayHomeUp(true);

		// Both observers are registered before the first request goes out; onDestroy removes them.
		ApiService.apiManager.addObserver(ApiType.API_GETNEWS, this);
		// 注册QueryHandler
		DLApp.queryHandler.addStateObserver(this);

		/** 请求数据 */
		ApiService.requestManager.getNews(categorys, appInfo.id, mPage++,
				20, ApiService.apiManager, ApiService.apiManager, false, new int[0]);

		// 错误页面
		errorLoading = (RequestLoading) findViewById(R.id.error);
		// Worked example: the first request leaves mPage at 2. If it fails, retry sets mPage to 1,
		// empties the list and asks for page 1 again, leaving mPage at 2. If load-more for page 3
		// fails while mPage is 4, retry requests page 3.
		errorLoading.setOnRequestListener(new RequestLoading.OnRequestListener() {
			@Override
			public void requst() {
				// retry the page that failed; a failed first page (a refresh) replaces the rows
				if (--mPage == 1) {
					mAdapter.add(new NewsInfo[0]);
				}
				ApiService.requestManager.getNews(categorys,
						appInfo.id, mPage++, 20, ApiService.apiManager,
						ApiService.apiManager, false, new int[0]);
			}
		});
		// Loading state until the first update arrives.
		errorLoading.setLoading(true);
		errorLoading.setVisibility(View.VISIBLE);
		llContentView.setVisibility(View.GONE);
	}

	/**
	 * Re-reads the download and install state each time the screen returns to the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 刷新下载操作布局
		refreshOperateView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes both registrations made in onCreate.
		ApiService.apiManager.clearObservers(new ApiType[] { ApiType.API_GETNEWS });
		// 移除QueryHandler
		DLApp.queryHandler.removeStateObserver(this);
	}

	/**
	 * Menu.removeItem does nothing when the id is absent, so this is harmless if the superclass
	 * menu lacks these items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.removeItem(R.id.menu_search);
		menu.removeItem(R.id.menu_more);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Home simply finishes this screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	public void update(Observable observable, Object obj) {
		if (obj instanceof ApiDispatcher.ApiResponse) {
			updateNetworkError(false);
			NewsInfo[] newsInfo = (NewsInfo[]) ((ApiDispatcher.ApiResponse) obj).data;
			// A refresh replaces the rows with the new page, stops the header animation and stores
			// the current time as the last refresh time.
			if (lvContent.isRefreshing()) { // 刷新
				mAdapter.add(newsInfo);
				lvContent.stopRefresh();
				// 更新缓存时间
				CacheTimeUtil.saveTime(TAG, System.currentTimeMillis());
			} else if (lvContent.isLoadingMore()) {
				// 加载更多
				mAdapter.append(newsInfo);
				lvContent.stopLoadMore();
			} else {
				// Neither pull action is running, as with the first load or a retry, so the page
				// is appended.
				mAdapter.append(newsInfo);
			}
			// Fewer than 20 items means no further page, so pull-to-load is turned off. At 20 or
			// more it stays on while the size changed in this update, or while
			// ApiDispatcher.isPending(ApiType.GETNEWS) is true.
			if (mAdapter.nSize >= 20) {
				// The threshold applies to the total row count, not the page size. For example,
				// pages of 20 then 5 give nSize 25 against oSize 20, so load-more stays on.
				// Another empty page leaves 25 equal to 25, and then ApiDispatcher.isPending
				// decides.
				if (mAdapter.nSize != mAdapter.oSize) { // 判断更新后数据有否变动
					lvContent.setPullLoadEnable(true);
					// 数据更多
					lvContent.setLoadListener(this);
				} else {
					if (ApiDispatcher.isPending(ApiType.GETNEWS)) {
						// 没有新数据，但api认为有数据
						lvContent.setPullLoadEnable(true);
						lvContent.setLoadListener(this);
					} else {
						lvContent.setPullLoadEnable(false);
					}
				}
			} else {
				lvContent.setPullLoadEnable(false);
			}
		} else if (obj instanceof ApiDispatcher.ApiError) {
			// Both indicators are stopped before the error view appears. mPage is not stepped back
			// here; the retry listener does that.
			lvContent.stopRefresh(); // 刷新
			lvContent.stopLoadMore(); // 加载更多
			updateNetworkError(true);
		} else {
			// 刷新下载操作布局
			refreshOperateView();
			// Any notification that is neither a response nor an error only redraws the download
			// button and stops the pull indicators.
			lvContent.stopRefresh(); // 刷新
			lvContent.stopLoadMore(); // 加载更多
		}
	}

	/**
	 * Requests page 1 with the boolean argument true, unlike every other getNews call here, which
	 * leaves mPage at 2 for the next load-more.
	 */
	@Override
	public void onRefresh() {
		// 刷新时页码重置为1
		mPage = 1;
		ApiService.requestManager.getNews(categorys, appInfo.id, mPage++,
				20, ApiService.apiManager, ApiService.apiManager, true, new int[0]);
		// 刷新更新时间
		String time = TextUtil.formatLastTime(this, TAG);
		lvContent.setRefreshTime(time);
	}

	@Override
	public void onLoadMore() {
		// Requests the page held in mPage, then advances it.
		ApiService.requestManager.getNews(categorys, appInfo.id, mPage++,
				20, ApiService.apiManager, ApiService.apiManager, false, new int[0]);
	}

	/**
	 * Same toggle as the detail screen: true hides the list and shows retry, false the reverse.
	 */
	void updateNetworkError(boolean isFailed) {
		if (isFailed) {
			llContentView.setVisibility(View.GONE);
			errorLoading.showLoadState(false);
			errorLoading.setVisibility(View.VISIBLE);
		} else {
			errorLoading.setVisibility(View.GONE);
			errorLoading.showLoadState(true);
			llContentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row id, not position, is used as the adapter index. Rows with id -1 are ignored.
		if (-1 != id) {
			NewsInfo newsInfo = (NewsInfo) mAdapter.getItem((int) id);
			startActivity(FActNewsDetail.getIntent(newsInfo.title,
					newsInfo.id));
		}
	}

	/**
	 * 刷新下载区域视图
	 */
	private void refreshOperateView() {
		// Does nothing without an appInfo. With no PkgInfo, it shows the unknown label, clears the
		// icon, disables the button and returns before the text is reset below.
		if (appInfo != null) {
			PkgInfo pkgInfo = AppInfoHelper.getPkgInfo(appInfo);
			if (pkgInfo == null) {
				tvNewsOperateLabel.setCompoundDrawables(null, null, null, null);
				tvNewsOperateLabel.setText(R.string.label_unknown);
				llStrategyOperate.setEnabled(false);
				return;
			}
			// 操作按钮
			Drawable icon = tvNewsOperateLabel.getCompoundDrawables()[0];
			Spanned text = Html
					.fromHtml(getString(R.string.game_detail_download));
			/** 下载动画区域 */
			String url = pkgInfo.url;
			// A tracked download for this URL takes priority over install state. Its status
			// supplies the text, the background and, through getLevel, the icon level.
			if (DLApp.downloadStates.containsKey(url)) {
				final int state = DLApp.downloadStates.get(url);
				text = DownloadInfo.DownloadStatus.getDownState(this, state);
				// 判断下载状态拿到级别
				int level = getLevel(icon, state);
				icon.setLevel(level);

				// 下载按钮背影
				int resId = DownloadInfo.DownloadStatus
						.getBackgroundResId(state);
				llStrategyOperate.setBackgroundResource(resId);
			} else {
				boolean installed = false;
				if (InstalledPackages.packages
						.containsKey(pkgInfo.packageName)) {
					// 更新或者开始
					PackageInfo info = InstalledPackages.packages
							.get(pkgInfo.packageName);
					// The package's versionCode is a string. For example, installed 3 against "5"
					// shows update at level 59, while 5 against "5" shows start at level 49. A
					// value such as "x" throws NumberFormatException, leaving installed false, so
					// the download label is used.
					try {
						if (info.versionCode < Integer
								.valueOf(pkgInfo.versionCode)) {
							icon.setLevel(59);
							text = Html
									.fromHtml(getString(R.string.game_detail_update));
							// 下载按钮背影
							llStrategyOperate
									.setBackgroundResource(R.drawable.dcn_download_01);
						} else {
							icon.setLevel(49);
							text = Html
									.fromHtml(getString(R.string.game_detail_start));
							// 下载按钮背影
							llStrategyOperate
									.setBackgroundResource(R.drawable.dcn_download_03);
						}
						installed = true;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				// Reached when the package is not installed or its version could not be parsed.
				if (!installed) { // 下载
					icon.setLevel(9);
					text = Html.fromHtml(getString(R.string.game_detail_download));
					// 下载按钮背影
					llStrategyOperate
							.setBackgroundResource(R.drawable.dcn_download_01);
				}
			}
			// Every path that reaches this line has assigned text.
			tvNewsOperateLabel.setText(text);
		}
	}

	/**
	 * 根据状态得到显示级别
	 */
	private int getLevel(Drawable icon, int state) {
		int level;
		// Maps each download status to an icon level. The icon argument is not read.
		switch (DownloadInfo.DownloadStatus.valueof(state)) {
		case IDEL:
		case CONNECTING:
		case LOADING:
		case WAITING:
			level = 19;
			break;
		case PAUSE:
			level = 39;
			break;
		case LOADED:
		case INSTALLING:
			level = 29;
			break;
		case INSTATLLED:
			level = 49;
			break;
		// Statuses not listed fall back to 9, the same level used for a not-yet-installed app.
		default:
			level = 9;
			break;
		}
		return level;
	}

}
