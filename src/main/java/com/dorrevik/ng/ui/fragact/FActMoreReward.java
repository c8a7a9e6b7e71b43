/*
 * Copies ApiDispatcher.rewardAppList into an AppListAdapter and shows it in an XListView with both
 * pull gestures off, because the whole list is already in memory. The adapter is registered as a
 * state observer of DLApp.queryHandler while the page lives and is removed in onDestroy.
 */
package com.dorrevik.ng.ui.fragact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.AppListAdapter;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.bo.ResTaskApp;
import com.dorrevik.ng.ui.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * All reward apps (FrgTask shows four), from ApiDispatcher.rewardAppList, with the download/start
 * button of FrgTask's reward slots (AppListAdapter hands its click to FrgTask). Returns RESULT_OK
 * so the tasks tab redraws its slots.
 */
public class FActMoreReward extends FActBase {
	private AppListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = LayoutInflater.from(this).inflate(R.layout.common_list, null);
		setContentView(view);
		displayTitle(R.string.more_reward_title);
		displayHomeUp(true);
		// Set at the start, so every way of leaving the page reports RESULT_OK.
		setResult(RESULT_OK);
		// No request is made here, so the loading and error view stays hidden.
		view.findViewById(R.id.error).setVisibility(View.GONE);

		ArrayList<ResTaskApp.TaskAppInfo> apps = new ArrayList<ResTaskApp.TaskAppInfo>();
		// A null list leaves the adapter empty, and the empty view shows instead.
		if (ApiDispatcher.rewardAppList != null) {
			apps.addAll(Arrays.asList(ApiDispatcher.rewardAppList));
		}
		mAdapter = new AppListAdapter(this, apps);
		DLApp.queryHandler.addStateObserver(mAdapter);
		XListView lvContent = (XListView) view.findViewById(android.R.id.list);
		lvContent.setPullRefreshEnable(false);
		lvContent.setPullLoadEnable(false);
		lvContent.setEmptyView(view.findViewById(android.R.id.empty));
		lvContent.setAdapter(mAdapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DLApp.queryHandler.removeStateObserver(mAdapter);
	}
}
