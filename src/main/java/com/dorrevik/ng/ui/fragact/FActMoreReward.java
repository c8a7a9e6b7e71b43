package com.dorrevik.ng.ui.fragact;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.AppListAdapter;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.bo.ResTaskApp;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.download.DownloadInfo2;
import com.dorrevik.ng.download.DownloadManager;
import com.dorrevik.ng.types.ActionType;
import com.dorrevik.ng.ui.widget.FlowIcon;
import com.dorrevik.ng.ui.widget.xlistview.XListView;
import com.dorrevik.ng.util.InstalledPackages;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * All reward apps (FrgTask shows four), from ApiDispatcher.rewardAppList, with the download/start
 * button of FrgTask's reward slots. Returns RESULT_OK so the tasks tab redraws its slots.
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
		setResult(RESULT_OK);
		view.findViewById(R.id.error).setVisibility(View.GONE);

		ArrayList<ResTaskApp.TaskAppInfo> apps = new ArrayList<ResTaskApp.TaskAppInfo>();
		if (ApiDispatcher.rewardAppList != null) {
			apps.addAll(Arrays.asList(ApiDispatcher.rewardAppList));
		}
		mAdapter = new AppListAdapter(this, apps) {
			@Override
			public void onClick(View v) {
				onTaskAppClick(v);
			}
		};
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

	/**
	 * The click of FrgTask's reward slot buttons (FrgTask.onClick, android.R.id.button1): report an
	 * installed app, download or start it, and accept its play/use task.
	 */
	private void onTaskAppClick(View v) {
		final DownloadInfo2 info = (DownloadInfo2) v.getTag();
		PackageInfo pi = InstalledPackages.packages.get(info.packageName);
		if (pi != null && pi.versionCode >= info.versionCode) {
			ApiService.requestManager.cancelByIdVar(info.id, ApiService.apiManager,
					ApiService.apiManager);
		}
		if (DownloadManager.getInstance().addTask(info)) {
			tipsDownload();
			if (!DLApp.downloadStates.containsKey(info.url)
					&& !InstalledPackages.packages.containsKey(info.packageName)) {
				FlowIcon.flyIcon(this, ((View) v.getParent()).findViewById(R.id.im_app_icon));
			}
		}
		if ((info.type == ActionType.FIRST_PLAY.getValue() || info.type == ActionType.FIRST_USE.getValue())
				&& !info.completion) {
			ApiService.requestManager.fetchByIdWithError(info.type, ApiService.apiManager,
					ApiService.apiManager);
			DLApp.queryHandler.markRequested(info.url);
		}
	}
}
