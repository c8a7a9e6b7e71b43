/*
 * Shows one news article. onCreate reads the news id and title from the launching intent,
 * registers for API_GETNEWSDETAIL, sends the request, and shows the loading view while the article
 * container stays hidden. update receives either an ApiResponse carrying a NewsInfo, which reveals
 * the container, stores the channel id, retitles the screen and loads the article as HTML, or an
 * ApiError, which shows the retry view. onDestroy clears the API_GETNEWSDETAIL observers. When the
 * intent carries the isNotify flag, the action bar view and back navigate to the parent activity
 * instead of returning through the task.
 */
package com.dorrevik.ng.ui.fragact;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.NewsInfo;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.ui.widget.RequestLoading;

import java.util.Observable;
import java.util.Observer;

/**
 * 新闻详情
 **/
public class FActNewsDetail extends FActBase implements Observer {

	/**
	 * getIntent writes these extras and onCreate reads them. A missing news id is read as -1 and
	 * is still sent in the request.
	 */
	private static final String EXTRA_NEWS_ID = "extra_news_id";
	private static final String EXTRA_TITLE = "extra_title";
	/* 新闻内容周边视图 */
	private ViewGroup llGameDetail;
	/* 新闻内容 */
	private WebView wvContent;
	/**
	 * Shows the spinner at start and the retry state after an ApiError. It is hidden once a
	 * response arrives.
	 */
	private RequestLoading errorLoading;
	/* 启动意图 */
	private Intent mIntent;

	/** 游戏ID */
	private int channelId = -1;
	/**
	 * Holds the article views. It is hidden while loading or after an error, and shown again by
	 * updateNetworkError(false).
	 */
	private ViewGroup mContainer;

	/**
	 * Adds this activity as observer before sending the first getNewsDetail call, so the reply can
	 * be delivered to update.
	 */
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_news_detail);

		mIntent = getIntent();
		// 新闻标题
		String title = mIntent.getStringExtra(EXTRA_TITLE);

		// 模块的观察者
		ApiService.apiManager.addObserver(ApiType.API_GETNEWSDETAIL, this);

		mContainer = (ViewGroup) findViewById(R.id.container);

		/*
		 * 内容
		 */
		llGameDetail = (ViewGroup) findViewById(R.id.ll_game_detail_operate);
		// While channelId is still -1 (no NewsInfo received yet), taps do nothing. Afterwards they
		// open the app detail screen for that channel.
		llGameDetail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (channelId != -1) {
					Intent intent = FActAppDetail.getIntent(channelId);
					FActNewsDetail.this.startActivity(intent);
				}
			}
		});

		wvContent = (WebView) findViewById(R.id.wv_content);
		// The article is rendered as static HTML with scripts turned off.
		wvContent.getSettings().setJavaScriptEnabled(false);
		// Returning true from shouldOverrideUrlLoading keeps the WebView from following links, so
		// tapping a link inside the article does nothing.
		wvContent.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 拦截新闻内容中的链接跳转
				return true;
			}
		});

		// The title from the intent shows only until update replaces it with NewsInfo.title.
		displayTitle(title);// 标题
		displayHomeUp(true);
		errorLoading = (RequestLoading) findViewById(R.id.error);
		// Retry resends the same request with the id from the launching intent.
		errorLoading.setOnRequestListener(new RequestLoading.OnRequestListener() {
			@Override
			public void requst() {
				ApiService.requestManager
						.getNewsDetail(mIntent.getIntExtra(EXTRA_NEWS_ID, -1),
								ApiService.apiManager, ApiService.apiManager);
			}
		});
		ApiService.requestManager.getNewsDetail(
				mIntent.getIntExtra(EXTRA_NEWS_ID, -1),
				ApiService.apiManager, ApiService.apiManager);
		// Starts in the loading state; update later swaps in the container or the error view.
		errorLoading.setLoading(true);
		errorLoading.setVisibility(View.VISIBLE);
		mContainer.setVisibility(View.GONE);

		// 如果从通知过来，则返回键直接返回主页
		if (mIntent.getBooleanExtra(EXTRA_ISNOTIFY, false)) {
			// If the action bar has no custom view, nothing is attached and the default up
			// handling in onOptionsItemSelected applies.
			View btn = getSupportActionBar().getCustomView();
			if (btn != null)
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NavUtils.navigateUpFromSameTask(FActNewsDetail.this);
					}
				});
		}
	}

	/**
	 * Returning true without adding items here lets the menu be shown without calling the
	 * superclass.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Home navigates up to the declared parent activity rather than simply finishing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/**
	 * getIntent never sets it, so only callers that add it get the notification behaviour.
	 */
	private static final String EXTRA_ISNOTIFY = "isNotify";

	/**
	 * onCreate reads back the id and title from this intent.
	 */
	public static Intent getIntent(String title, int newsId) {
		Intent intent = new Intent(DLApp.instance.getBaseContext(),
				FActNewsDetail.class);
		intent.putExtra(EXTRA_NEWS_ID, newsId);
		intent.putExtra(EXTRA_TITLE, title);
		return intent;
	}

	/**
	 * Rewrites [align=center]…[/align] markers as center tags and appends the CSS string resource.
	 * For example, "[align=center]x[/align]" becomes "<center>x</center>" followed by that CSS.
	 * For null or empty content, info stays null and content is loaded unchanged.
	 */
	private void setWebContentInfo(String content) {
		String info = null;
		if (!TextUtils.isEmpty(content)) {
			info = content.replaceAll("\\[align=center\\]", "<center>")
					.replaceAll("\\[\\/align\\]", "</center>")
					+ getString(R.string.img_adapt_screen_css);
		}
		wvContent.loadDataWithBaseURL(null, info == null ? content : info,
				"text/html", "utf-8", null);
	}

	/**
	 * Drops the API_GETNEWSDETAIL observers added in onCreate, so later replies are not delivered
	 * to this finished activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ApiService.apiManager.clearObservers(new ApiType[] {
				ApiType.API_GETNEWSDETAIL });
	}

	/**
	 * Any ApiResponse reveals the container, even one whose data is null. In that case the WebView
	 * stays empty and the title keeps its intent value.
	 */
	@Override
	public void update(Observable observable, Object obj) {
		if (obj instanceof ApiDispatcher.ApiResponse) {
			updateNetworkError(false);
			NewsInfo newsInfo = ((NewsInfo) ((ApiDispatcher.ApiResponse) obj).data);
			if (newsInfo != null) {
				channelId = newsInfo.channelId;
				displayTitle(newsInfo.title);
				// The header built from news_title_format with source and createdDate is placed
				// before the article body, and both go through setWebContentInfo together.
				String conentInfo = getString(R.string.news_title_format,
						newsInfo.source, newsInfo.createdDate)
						+ newsInfo.content;
				setWebContentInfo(conentInfo);
			}
		} else if (obj instanceof ApiDispatcher.ApiError) {
			updateNetworkError(true);
		}
	}

	/**
	 * true shows the retry view and hides the article; false does the reverse.
	 */
	void updateNetworkError(boolean isFailed) {
		if (isFailed) {
			mContainer.setVisibility(View.GONE);
			errorLoading.showLoadState(false);
			errorLoading.setVisibility(View.VISIBLE);
		} else {
			errorLoading.setVisibility(View.GONE);
			errorLoading.showLoadState(true);
			mContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Routes the root back action through onBackPressed so the notification rule below applies to
	 * it too.
	 */
	@Override
	public void onRootBackPressed() {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// 点击通知启动的Activity，如果存活的Activity只剩一个，则不退回到Task而是直接到主页
		if (getIntent().getBooleanExtra(EXTRA_ISNOTIFY, false)
				&& DLApp.activityStack.size() <= 1) {
			// getParentActivityIntent returns null when no parent is declared. The activity then
			// just finishes without opening anything.
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			if (upIntent != null) {
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(upIntent);
			}
			this.finish();
		} else
			super.onBackPressed();
	}

}
