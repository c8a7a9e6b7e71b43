/*
 * Shows a list of six share targets and routes a tap to the matching flow. onCreate keeps the
 * intent's extras as shareDatas, builds one map per entry with an icon drawable and a title, and
 * binds the maps through ShareSDKUIAdapter. Positions 0–2 open ShareSDKCommonUI when
 * CommonAuthStateAPi reports that platform authorized, otherwise ShareSDkAuthUI. Positions 3 and 4
 * launch the host app's wxapi.WXEntryActivity by class name, and position 5 passes the
 * "share_object" params to MoreShareApi. Each route forwards the share data and then finishes this
 * screen, unless the class lookup fails.
 */
package com.dorrevik.sharesdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.R;
import com.dorrevik.sharesdk.api.CommonAuthStateAPi;
import com.dorrevik.sharesdk.api.MoreShareApi;
import com.dorrevik.sharesdk.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareSDKMainUI extends Activity implements AdapterView.OnItemClickListener {

	private static final String TAG = ShareSDKMainUI.class.getName();
	private View mainPage;
	private List<Map<String, Object>> datas = null;
	private ListView shareItemList = null;
	private ShareSDKUIAdapter adapter = null;
	
	private Bundle shareDatas = null;
	/**
	 * Parallel to titles: index i of both arrays forms list row i, and row positions are the cases
	 * handled in onItemClick.
	 */
	private int[] imagedrawables = {
			R.drawable.dorrevik_sharesdk_share_popup_list_sina_n,
			R.drawable.dorrevik_sharesdk_share_popup_list_tengxun_n,
			R.drawable.dorrevik_sharesdk_share_popup_list_renren_n,
			R.drawable.dorrevik_sharesdk_share_popup_list_weixin_n,
			R.drawable.dorrevik_sharesdk_share_popup_list_quanzi_n,
			R.drawable.dorrevik_sharesdk_share_popup_list_more_n
	};
	private int[] titles = {
			R.string.dorrevik_sharesdk_sina_weibo_title,
			R.string.dorrevik_sharesdk_tencet_weibo_title,
			R.string.dorrevik_sharesdk_friends_net_title,
			R.string.dorrevik_sharesdk_microchat_title,
			R.string.dorrevik_sharesdk_friends_circle_title,
			R.string.dorrevik_sharesdk_more_title
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainPage = LayoutInflater.from(this).inflate(R.layout.dorrevik_sharesdk_share_mainui_page_layout, null);
		setContentView(mainPage);
		shareDatas = getIntent().getExtras();
		initalView();
		// Logs at error level whether the launching intent carried any extras.
		LogUtil.error(TAG, "share Datas is not null = " + (shareDatas != null ? "true" : "false"));
	}

	private void initalView(){
		initialDatas();
		shareItemList = (ListView) mainPage.findViewById(R.id.dorrevik_sharesdk_contanier);
		adapter = new ShareSDKUIAdapter(getApplicationContext(), datas);
		shareItemList.setAdapter(adapter);
		shareItemList.setOnItemClickListener(this);
	}
	
	private void initialDatas(){
		
		// Clearing on reuse keeps a repeated call from duplicating rows.
		if(datas != null){
			datas.clear();
		} else{
			datas = new ArrayList<Map<String,Object>>();
		}
		
		// The loop length comes from imagedrawables, so titles must have at least as many entries.
		for (int i = 0; i < imagedrawables.length; i++) {
			Map<String, Object> data = new HashMap<String, Object>();
			Drawable image = getResources().getDrawable(imagedrawables[i]);
			String title = getResources().getString(titles[i]);
			data.put("key_image", image);
			data.put("key_title", title);
			datas.add(data);
		}
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
		case 0:
		case 1:
		case 2:
			// The row position is passed on unchanged as the platform index, the same index
			// ShareSDKCommonUI uses for its icons.
			jumpCommonShare(position);
			break;
		case 3:
			// Rows 3 and 4 reach the same activity and differ only in the "position" extra, 0 or
			// 1.
			startMicroShare(0);
			break;
		case 4:
			startMicroShare(1);
			break;
		case 5:
			//展示分享
			PlatformParams params = (PlatformParams) shareDatas.getSerializable("share_object");
			MoreShareApi.commonShare(params, this);
			finish();
			break;
		default:
			break;
		}
	}
	
	private void startMicroShare(int position){
		// The class name is built from the app's package name at runtime, so the activity must
		// exist in the host app's own package.
		String className = getApplicationContext().getPackageName() + ".wxapi.WXEntryActivity";
		try {
			Intent intent = new Intent(this, Class.forName(className));
			intent.putExtra("position", position);
			intent.putExtras(shareDatas);
			startActivity(intent);
			finish();
		} catch (ClassNotFoundException e) {
			// On ClassNotFoundException the error is only logged and this screen stays open.
			e.printStackTrace();
			LogUtil.error(TAG, "MicroChat notFoundClass = " + e);
		}
	}
	
	private void jumpCommonShare(int position){
		Intent showCommonShareIntent = null;
		// Both intents carry the same extras; only the target activity depends on the auth state.
		if(CommonAuthStateAPi.getInstance(this).isAuthed(position)){
			showCommonShareIntent = new Intent(this, ShareSDKCommonUI.class);
			showCommonShareIntent.putExtra("position", position);
			showCommonShareIntent.putExtras(shareDatas);
		} else{
			showCommonShareIntent = new Intent(this, ShareSDkAuthUI.class);
			showCommonShareIntent.putExtra("position", position);
			showCommonShareIntent.putExtras(shareDatas);
		}
		startActivity(showCommonShareIntent);
		finish();
	}
}
