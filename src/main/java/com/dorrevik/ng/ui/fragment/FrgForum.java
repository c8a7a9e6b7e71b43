/*
 * Shows one app's forum as a pull-to-refresh topic list, with a header holding the app icon,
 * title, topic and reply counts, and three selectors (category, sort, filter) that share one
 * option panel. The fragment subscribes to ApiService.apiManager in onCreate and sends no request
 * until an API_DETAIL response supplies the AppInfo. update then stores it and calls initData,
 * which requests the categories, the first page of topics and the forum counts. Later responses
 * also arrive through update, which sends each type to the list, the category panel or the counts,
 * and turns failures into the error view. Picking a panel option rewrites stage, cid or orderby
 * and reloads from page 1, while onLoadMore asks for the next page with the same parameters.
 */
package com.dorrevik.ng.ui.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.ForumAdapter;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiDispatcher.ApiError;
import com.dorrevik.ng.api.ApiDispatcher.ApiResponse;
import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.bo.ResForumCate;
import com.dorrevik.ng.bo.ResForumDetail;
import com.dorrevik.ng.bo.ResForumInfo;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.TextUtil;
import com.dorrevik.ng.ui.fragact.FActAddOrReplyTopic;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.ui.fragact.FActForumDetail;
import com.dorrevik.ng.ui.widget.ColumnLayout;
import com.dorrevik.ng.ui.widget.RequestLoading;
import com.dorrevik.ng.ui.widget.TipsAlertDialog;
import com.dorrevik.ng.ui.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 圈子
 */
public class FrgForum extends FrgBase implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.LoadListener, Observer {

	private static final String TAG = "FrgForum";
	private static final int ACT_REQUEST_CODE_FORUMDETAIL = 1;


	/**
	 * Category entries for this instance, with the "all" entry first; null until the class-type
	 * response arrives, so initData and setCate request them only while null.
	 */
	private ResForumCate[] sCates;
	/**
	 * Unlike sCates, the sort and filter option arrays are static, so they are built once from
	 * resources and shared by every instance.
	 */
	private static ResForumCate[] sSort;
	private static ResForumCate[] sFilter;
	private static final int OFFSET = 30;
	
	/**
	 * Key passed with every sub-observer registration and request, so responses are matched to
	 * this key; copied from FActAppDetail.hashCode at creation.
	 */
	private int hashCode;//唯一标识

	private AppInfo mAppInfo;

	/**
	 * Current query parameters: stage comes from a filter entry's CLZ, cid from a category ID (-1
	 * matches the "all" entry built in update), orderby from a sort entry's ID.
	 */
	private String stage = "";
	private int cid = -1;
	private int orderby = 1;

	/**
	 * Page number of the next topic request; initData resets it to 1 and post-increments it, so it
	 * is 2 after the first page is asked for.
	 */
	private int mPage = 1;
	private TextView tvCate;
	private TextView tvFilter;
	private TextView tvSort;

	private XListView lvContent;
	private NetworkImageView mIcon;
	private TextView mTitle;
	private TextView mForumInfo;

	private RequestLoading errorLoading;

	private ForumAdapter mAdapter;

	/**
	 * Id of the last selector button pressed; it starts at 0, so the first press of any selector
	 * always opens and fills the panel.
	 */
	private int mLastFilter;
	private TipsAlertDialog mTipsAlertDialog;

	private ColumnLayout mCateLayout;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hashCode = FActAppDetail.hashCode;
		// API_DETAIL is observed without the key, while the three forum types are registered under
		// hashCode; onDestroy undoes each of these.
		ApiService.apiManager.addObserver(ApiType.API_DETAIL, this);
		ApiService.apiManager.addSubObserver(ApiType.API_FORUM_LIST,hashCode,  this);
		ApiService.apiManager.addSubObserver(ApiType.API_FORUM_CLASSTYPE,hashCode, this);
		ApiService.apiManager.addSubObserver(ApiType.API_FORUM_DETAIL,hashCode,  this);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.common_list, null);
		lvContent = (XListView) v.findViewById(android.R.id.list);

		// Inflating with the list as parent but attachToRoot false gives the header correct layout
		// params before addHeaderView adds it.
		View headerView = inflater.inflate(R.layout.frg_forum, lvContent,false);

		mIcon = (NetworkImageView) headerView.findViewById(R.id.forum_app_icon);
		mTitle = (TextView) headerView.findViewById(R.id.forum_app_title);
		mForumInfo = (TextView) headerView.findViewById(R.id.forum_app_info);

		tvCate = (TextView) headerView.findViewById(R.id.forum_filter_cate_label);
		tvSort = (TextView) headerView.findViewById(R.id.forum_filter_sort_label);
		tvFilter = (TextView) headerView.findViewById(R.id.forum_filter_all_label);

		headerView.findViewById(R.id.forum_filter_cate).setOnClickListener(this);
		headerView.findViewById(R.id.forum_filter_sort).setOnClickListener(this);
		headerView.findViewById(R.id.forum_filter_filter).setOnClickListener(this);
		headerView.findViewById(R.id.btn_forum_topic_add).setOnClickListener(this);

		mCateLayout = (ColumnLayout) headerView.findViewById(R.id.forum_filter_detail);
		mCateLayout.setOnItemClickListener(this);
		
		
		lvContent.addHeaderView(headerView);
		mAdapter = new ForumAdapter(getActivity(), new ArrayList<ResForumInfo>());
		
		lvContent.setAdapter(mAdapter);
		
		// Load-more stays off until refreshListView finds a full page; only pull-to-refresh works
		// at first.
		lvContent.setPullRefreshEnable(true);
		lvContent.setPullLoadEnable(false);
		lvContent.setLoadListener(this);
		lvContent.setOnItemClickListener(this);

		errorLoading = (RequestLoading) v.findViewById(R.id.error);
		errorLoading.setOnRequestListener(new RequestLoading.OnRequestListener() {

			@Override
			public void requst() {
				FrgForum.this.onRefresh();
			}
		});

		// The spinner is shown and the list hidden until the first topic-list response calls
		// updateNetworkError(false, null).
		errorLoading.setLoading(true);
		errorLoading.setVisibility(View.VISIBLE);
		lvContent.setVisibility(View.GONE);

		return v;
	}

	/**
	 * Swaps between the list and the error view; hiding the error view also resets it to its
	 * loading state, so the next retry starts by showing progress.
	 */
	private void updateNetworkError(boolean show, String msg) {
		if (show) {
			lvContent.setVisibility(View.GONE);

			errorLoading.showResult(false, msg);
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
		ApiService.apiManager.removeSubObserver(ApiType.API_FORUM_LIST,hashCode);
		// API_DETAIL was added with addObserver, so it is dropped with clearObservers instead of a
		// keyed removal.
		ApiService.apiManager.clearObservers(ApiType.API_DETAIL);
		ApiService.apiManager.removeSubObserver(ApiType.API_FORUM_CLASSTYPE,hashCode);
		ApiService.apiManager.removeSubObserver(ApiType.API_FORUM_DETAIL,hashCode);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof ApiResponse) {
			ApiResponse rep = (ApiResponse) data;
			switch (rep.requestType) {
			case API_DETAIL:
				mAppInfo = (AppInfo) rep.data;
				// The AppInfo is the trigger for all forum requests, so each detail response
				// reloads from page 1.
				initData();
				break;
			case API_FORUM_LIST:{
				updateNetworkError(false, null);
				refreshListView((ArrayList<ResForumInfo>)rep.data);
				break;
			}
			case API_FORUM_CLASSTYPE:{
				// Prepends an "all" entry with ID -1 to the server categories: three server
				// entries give a four-entry array with "all" at index 0.
				ResForumCate[] cates = (ResForumCate[]) rep.data;
				ResForumCate cate = new ResForumCate();
				cate.ID = -1;
				cate.DESC = getString(R.string.forum_label_all);
				sCates = new ResForumCate[cates.length + 1];
				sCates[0] = cate;
				System.arraycopy(cates, 0, sCates, 1, cates.length);
				mCateLayout.populateCates(sCates);
				break;
			}
			case API_FORUM_DETAIL:{
				ResForumDetail fd = (ResForumDetail) rep.data;
				mForumInfo.setText(getString(R.string.forum_info_label, fd.TOPIC_CNT, fd.REPLY_CNT));
				break;
			}
			default:
			}
		} else {
			// Anything that is not an ApiResponse is treated as an ApiError.
			ApiError error = (ApiError) data;
			// These type and status pairs (500 for class types, 503 for detail or list) show the
			// no-forum message with retry turned off; every other failure shows the default error
			// with retry.
			if (error.error.networkResponse != null
					&& ((ApiType.API_FORUM_CLASSTYPE == error.requestType && error.error.networkResponse.statusCode == 500)
							|| (ApiType.API_FORUM_DETAIL == error.requestType && error.error.networkResponse.statusCode == 503)
							|| (ApiType.API_FORUM_LIST == error.requestType && error.error.networkResponse.statusCode == 503) )) {
				updateNetworkError(true, getString(R.string.no_forum));
				errorLoading.disableRetry();
			} else {
				updateNetworkError(true, null);
			}
		}
	}

	/**
	 * Does nothing while mAppInfo is null, so a refresh or retry before the detail response sends
	 * no request.
	 */
	private void initData() {
		if (mAppInfo != null) {
			if (sCates == null) {
				ApiService.requestManager.getForumClassTypes(mAppInfo.forumId,
						ApiService.apiManager, ApiService.apiManager, hashCode);
					
			}
			mPage = 1;
			// Page 1 is requested and mPage moves on to 2 for the next onLoadMore.
			ApiService.requestManager.getForumTopics(mAppInfo.forumId, stage, cid, mPage++, orderby,
					ApiService.apiManager, ApiService.apiManager, hashCode);
			ApiService.requestManager.getForumDetail(mAppInfo.forumId, ApiService.apiManager, ApiService.apiManager, hashCode);
		
			mIcon.setImageUrl(mAppInfo.hdIcon, DLApp.imageLoader);
			mTitle.setText(mAppInfo.name);
		}
	}

	/**
	 * Appends when the response answers a load-more, otherwise replaces the list, stamps the
	 * refresh time under TAG and shows a toast if the page is empty.
	 */
	private void refreshListView(ArrayList<ResForumInfo> list) {
		if(lvContent.isLoadingMore()){
			lvContent.stopLoadMore();
			
			mAdapter.append(list);	//追加数据
		}else{
			lvContent.stopRefresh();
			
			CacheTimeUtil.saveTime(TAG, System.currentTimeMillis());
			
			mAdapter.replace(list);//替换数据
			
			if(list == null || list.size() == 0){
				DLApp.showToastRes(R.string.tips_no_openserver_data);
			}
		}
		
		// Load-more stays on only while the adapter reports at least 20 items and its nSize
		// differs from oSize, or a list request is still pending; otherwise it is turned off.
		if(mAdapter.nSize >= 20){//说明有可能有下一页数据
			if(mAdapter.nSize != mAdapter.oSize){//有新的数据，保持原状,追加更多
				lvContent.setPullLoadEnable(true);
				lvContent.setLoadListener(this);
			}else{
				if (ApiDispatcher.isPending(ApiType.FORUM_LIST)) {//加载中，保持原状
					lvContent.setPullLoadEnable(true);
					lvContent.setLoadListener(this);
				}else{//提示数据加载完毕
					lvContent.setPullLoadEnable(false);
				}
			}
		}else{
			lvContent.setPullLoadEnable(false);
		}
	}

	/**
	 * Fills the panel with cached categories, or requests them, in which case the class-type
	 * branch of update fills it later.
	 */
	private void setCate(AppInfo info) {
		if (info != null) {
			if (sCates == null) {
				ApiService.requestManager.getForumClassTypes(info.forumId,
						ApiService.apiManager, ApiService.apiManager, hashCode);

			} else {
				mCateLayout.populateCates(sCates);
			}
		}
	}

	private void setSort() {
		if (sSort == null) {
			Resources res = getResources();
			String[] label = res.getStringArray(R.array.forum_sort_label);
			int[] id = res.getIntArray(R.array.forum_sort_id);
			sSort = new ResForumCate[label.length];
			for (int i = 0; i < label.length; i++) {
				ResForumCate c = new ResForumCate();
				// Type 1 marks sort entries, so processTag writes their ID into orderby.
				c.type = 1;
				c.DESC = label[i];
				c.ID = id[i];
				sSort[i] = c;
			}
		}
		mCateLayout.populateCates(sSort);
	}

	private void setFilter() {
		if (sFilter == null) {
			Resources res = getResources();
			String[] label = res.getStringArray(R.array.forum_filter_label);
			String[] stageCls=res.getStringArray(R.array.forum_filter_args);
			sFilter = new ResForumCate[label.length];
			for (int i = 0; i < label.length; i++) {
				ResForumCate c = new ResForumCate();
				// Type 2 marks filter entries; they carry a CLZ string in place of an ID, which
				// processTag copies into stage.
				c.type = 2;
				c.DESC = label[i];
				c.CLZ=stageCls[i];
				sFilter[i] = c;
			}
		}
		mCateLayout.populateCates(sFilter);
	}

	/**
	 * The clicked view's tag must be a ResForumCate; type 0 sets cid, 1 sets orderby, 2 sets
	 * stage, and any other type changes nothing.
	 */
	private void processTag(View view) {
		ResForumCate cate = (ResForumCate) view.getTag();
		switch (cate.type) {
		case 0:
			tvCate.setText(getString(R.string.forum_filter_cate_label, cate.DESC));
			cid = cate.ID;
			break;
		case 1:
			tvSort.setText(getString(R.string.forum_filter_sort_label, cate.DESC));
			orderby = cate.ID;
			break;
		case 2:
			tvFilter.setText(getString(R.string.forum_filter_all_label, cate.DESC));
			stage = cate.CLZ;
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.column_layout_item_text:
			processTag(v);
			mCateLayout.setVisibility(View.GONE);
			// A changed parameter restarts the list from page 1 through a full refresh.
			onRefresh();
			break;
		case R.id.btn_forum_topic_add:
			// Posting a topic needs oauthTokens; without them the login dialog appears and no
			// activity starts.
			if(ApiDispatcher.oauthTokens == null){
				showLoginMsgDialog();
				return;
			}
			Intent intent=FActAddOrReplyTopic.getTopicAddIntent(mAppInfo.forumId);
			// sCates is passed as-is, so it is null if the categories have not loaded yet.
			intent.putExtra("FORUM_CATE", sCates);
			startActivity(intent);
			break;
		case R.id.forum_filter_cate:
			// Each selector shares mCateLayout: pressing the same button again toggles the panel,
			// while a different button shows it and refills it with that button's options.
			if (mLastFilter == id) {
				mCateLayout.setVisibility(mCateLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			} else {
				mLastFilter = id;
				mCateLayout.setVisibility(View.VISIBLE);
				setCate(mAppInfo);
			}
			break;

		case R.id.forum_filter_sort:
			if (mLastFilter == id) {
				mCateLayout.setVisibility(mCateLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			} else {
				mLastFilter = id;
				mCateLayout.setVisibility(View.VISIBLE);
				setSort();
			}
			break;
		case R.id.forum_filter_filter:
			if (mLastFilter == id) {
				mCateLayout.setVisibility(mCateLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			} else {
				mLastFilter = id;
				mCateLayout.setVisibility(View.VISIBLE);
				setFilter();
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onRefresh() {		
		mPage = 1;
		// initData resets mPage itself, so setting it here does not change the page sent.
		initData();
		
		//刷新时间处理
		String lastTime=TextUtil.formatLastTime(getActivity(), TAG);
		// The refresh-time label is formatted from the time saved under TAG by refreshListView.
		lvContent.setRefreshTime(lastTime);
	}

	@Override
	public void onLoadMore() {		
		// Uses the current page and advances it: after a refresh, the first load-more asks for
		// page 2 and leaves mPage at 3.
		ApiService.requestManager.getForumTopics(mAppInfo.forumId, stage, cid, mPage++, orderby,
				ApiService.apiManager, ApiService.apiManager, hashCode);
	}
	
	/**
	 * The dialog is created once and reused, is not shown a second time while already open, and is
	 * skipped when the fragment has no activity.
	 */
	private void showLoginMsgDialog(){
		FragmentActivity activity=getActivity();
		if(activity != null){
			if(mTipsAlertDialog == null){
				mTipsAlertDialog=new TipsAlertDialog(activity);
			}
			if(!mTipsAlertDialog.isShowing()){
				mTipsAlertDialog.show();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Header rows get id -1 through the list's header adapter, so they are ignored; other ids
		// are passed to getItem as the adapter index.
		if(id != -1){
			ResForumInfo info=(ResForumInfo) mAdapter.getItem((int) id);
			Intent intent=FActForumDetail.getIntent(mAppInfo.forumId, info.TOPIC_ID,mAppInfo.name);
			startActivityForResult(intent, ACT_REQUEST_CODE_FORUMDETAIL);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
