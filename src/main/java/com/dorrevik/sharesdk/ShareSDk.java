/*
 * Static entry point of the share SDK, whose state is shared across all calls. initial must run
 * first because it stores the activity, the platform share instance and the config instance. share
 * then uses that activity to launch ShareSDKMainUI with a PlatformParams extra. setShareCompleted
 * forwards a result listener to the stored platform instance.
 */
package com.dorrevik.sharesdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorrevik.sharesdk.api.ConfigParserApi;
import com.dorrevik.sharesdk.platforms.PlatformsShare;
import com.dorrevik.sharesdk.ui.ShareSDKMainUI;
import com.dorrevik.sharesdk.utils.LogUtil;

/**
 * @ClassName: ShareSDk
 * @Description: 分享SDK总接口
 */
public class ShareSDk {

	private static final String TAG = ShareSDk.class.getName();

	/**
	 * The activity is held statically until the next call to initial replaces it.
	 */
	private static Activity mActivity = null;
	
	private static PlatformsShare mPlatformShare = null;
	
	private static ConfigParserApi configInfor = null;

	/**
	 * @Description: 分享SDK 初始化
	 * @param context
	 */
	public static void initial(Activity context) {
		mActivity = context;
		//初始化平台分享类
		mPlatformShare = PlatformsShare.retPlatForms(context);
		configInfor = ConfigParserApi.retConfigInstance(context);
		LogUtil.error(TAG, "initlal(Actitivity)");
	}

	/**
	 * @Description: 返回总上下文
	 */
	public static Activity retOverAllContext() {
		return mActivity;
	}

	/**
	 * @Description: 分享SDK 分享
	 * @param platformObject
	 */
	public static void share(PlatformParams platformObject) {

		LogUtil.error(TAG, "share(PlatformParams)");
		// This relies on initial having run, since mActivity is the launching context.
		Intent intent = new Intent(mActivity, ShareSDKMainUI.class);
		Bundle bundle = new Bundle();
		// The params travel as a Serializable extra under the key "share_object".
		bundle.putSerializable("share_object", platformObject);
		intent.putExtras(bundle);
		mActivity.startActivity(intent);
	}
	
	public static PlatformsShare retOverAllPlatformsInstance() {
		return mPlatformShare;
	}
	
	public static ConfigParserApi retEachPlatInfor() {
		return configInfor;
	}
	
	public static void setShareCompleted(ShareListener listerner) {
		// Before initial, the listener is silently dropped rather than stored.
		if (null != mPlatformShare) {
			mPlatformShare.setShareListener(listerner);
		}
	}
}
