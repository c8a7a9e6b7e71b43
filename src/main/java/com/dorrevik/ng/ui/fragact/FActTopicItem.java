package com.dorrevik.ng.ui.fragact;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.AppAdapter;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.ui.widget.RequestLoading;
import com.dorrevik.ng.ui.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Lists the games of one special, below its description. Pages are requested with the special id
 * and a page number, as FActCategoryItem does for a category.
 */
public class FActTopicItem extends FActBase implements AdapterView.OnItemClickListener,
		XListView.LoadListener, Observer {
	private static String TOPIC_ID = "id";
	private static String TOPIC_NAME = "name";
	private static String TOPIC_DESCRIPTION = "description";
	private XListView lvContent;
	private AppAdapter mAdapter;
	private View mEmptyView;
	private RequestLoading errorLoading;
	private int mId;
	/** Next page to request, from 1. */
	private int mPage = 1;

	public static Intent getIntent(int id, String name, String description) {
		Intent intent = new Intent(DLApp.instance.getBaseContext(), FActTopicItem.class);
		intent.putExtra(TOPIC_ID, id);
		intent.putExtra(TOPIC_NAME, name);
		intent.putExtra(TOPIC_DESCRIPTION, description);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApiService.apiManager.addObserver(ApiType.API_GETSPECIALCHANNELS, this);
		View view = LayoutInflater.from(this).inflate(R.layout.common_list, null);
		setContentView(view);

		Intent intent = getIntent();
		displayTitle(intent.getStringExtra(TOPIC_NAME));
		displayHomeUp(true);
		mId = intent.getIntExtra(TOPIC_ID, -1);

		lvContent = (XListView) view.findViewById(android.R.id.list);
		mEmptyView = view.findViewById(android.R.id.empty);
		TextView header = new TextView(this);
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		header.setPadding(padding, padding, padding, padding);
		header.setText(intent.getStringExtra(TOPIC_DESCRIPTION));
		lvContent.addHeaderView(header, null, false);
		mAdapter = new AppAdapter(this, new ArrayList<AppInfo>());

		errorLoading = (RequestLoading) view.findViewById(R.id.error);
		errorLoading.setVisibility(View.VISIBLE);
		errorLoading.setLoading(true);
		errorLoading.setOnRequestListener(new RequestLoading.OnRequestListener() {
			@Override
			public void requst() {
				// retry the page that failed
				mPage--;
				onLoadMore();
			}
		});
		onLoadMore();

		lvContent.setPullRefreshEnable(false);
		lvContent.setPullLoadEnable(true);
		lvContent.setLoadListener(this);
		lvContent.setAdapter(mAdapter);
		lvContent.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DLApp.queryHandler.removeStateObserver(mAdapter);
		ApiDispatcher.clearObservers(new ApiType[]{ApiType.API_GETSPECIALCHANNELS});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The header and footer rows have the id -1.
		if (-1 != id)
			startActivity(FActAppDetail.getIntent(mAdapter.getData().get((int) id)));
	}

	/**
	 * Pull-to-refresh is never enabled, so nothing happens here.
	 */
	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		ApiService.requestManager.fetchByTwoIds(mId, mPage++, ApiService.apiManager,
				ApiService.apiManager);
	}

	@Override
	public void update(Observable observable, Object data) {
		lvContent.stopLoadMore();
		if (data instanceof ApiDispatcher.ApiResponse) {
			errorLoading.setVisibility(View.GONE);
			errorLoading.showLoadState(true);
			mAdapter.append((AppInfo[]) ((ApiDispatcher.ApiResponse) data).data);
			lvContent.setEmptyView(mEmptyView);
			// only a full page of 20 can be followed by more games, unless another page is on its way
			boolean more = mAdapter.nSize - mAdapter.oSize >= 20 || ApiDispatcher.isPending(28);
			lvContent.setPullLoadEnable(more);
		} else if (data instanceof ApiDispatcher.ApiError) {
			errorLoading.showLoadState(false);
			errorLoading.setVisibility(View.VISIBLE);
			DLApp.cancelNotification(R.string.response_error_1);
		}
	}
}
