/*
 * Sends one share request to the Sina Weibo, Tencent Weibo and RenRen wrappers and funnels their
 * results into a single ShareListener. A caller gets the shared instance from retPlatForms,
 * registers a listener with setShareListener, then calls platformShare. Each selected wrapper
 * shares on its own thread and reports back through a ShareStateListener. This class turns that
 * report into a Message for shareResultHandler, so the listener runs on the looper thread that
 * built this object.
 */
package com.dorrevik.sharesdk.platforms;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dorrevik.sharesdk.ShareListener;
import com.dorrevik.sharesdk.utils.LogUtil;
import com.dorrevik.sharesdk.wxapi.WXEntryActivityHanlder;

import java.util.ArrayList;
import java.util.Map;

/**
 * 
 * 各平台统一分享接口
 * 
 */
public class PlatformsShare {

	private static final String TAG = PlatformsShare.class.getName();

	/**
	 * Set once by retPlatForms and never cleared, so every later caller gets wrappers bound to the
	 * first Activity passed in.
	 */
	private static PlatformsShare mPlatFormsInstance = null;

	private SinaWeiboPlatforms mSinaShareInstance = null;
	private TencentWeiboPlatforms mTencentWeiboShareInstance = null;
	private RenRenNetPlatforms mRenRNShareInstance = null;

	private static final String SHARE_RESULT = "share_result";
	/**
	 * Static, so all instances share it; shareResultHandler and setWXShareState both read it, so
	 * it must be set before a result arrives or the WeChat hook is installed.
	 */
	private static ShareListener shareListener;

	public PlatformsShare(Activity mAty) {
		mSinaShareInstance = new SinaWeiboPlatforms(mAty);
		mTencentWeiboShareInstance = new TencentWeiboPlatforms(mAty);
		mRenRNShareInstance = new RenRenNetPlatforms(mAty);

	}

	public static PlatformsShare retPlatForms(Activity mAty) {
		if (mPlatFormsInstance == null)
			mPlatFormsInstance = new PlatformsShare(mAty);
		return mPlatFormsInstance;
	}

	public SinaWeiboPlatforms retSinaPlatform() {
		return mSinaShareInstance;
	}

	public TencentWeiboPlatforms retTencentPlatform() {
		return mTencentWeiboShareInstance;
	}

	public RenRenNetPlatforms retRenRNPlatform() {
		return mRenRNShareInstance;
	}

	/**
	 * Checks only the keys of each map, so a map holding both "SinaWeibo" and "RenRenNet" starts
	 * both shares, and the Integer values are ignored. Returns false on every path, so success is
	 * learned only through the listener.
	 */
	public boolean platformShare(Activity currentAty, Bundle sharedDatas,
			ArrayList<Map<String, Integer>> choosedPlatforms) {
		if (currentAty == null) {
			LogUtil.error(TAG, "paltforms initial failed");
			return false;
		}
		if (sharedDatas == null) {
			LogUtil.error(TAG, "no share Datas");
			return false;
		}
		if (choosedPlatforms == null) {
			LogUtil.error(TAG, "no choosed Platforms");
			return false;
		}
		for (int i = 0; i < choosedPlatforms.size(); i++) {
			if (choosedPlatforms.get(i).containsKey("SinaWeibo")
					&& mSinaShareInstance != null) {
				mSinaShareInstance.shareApi(sharedDatas);
				// The listener is registered after shareApi has started the thread; the wrapper
				// reads it only when its handler delivers the result.
				mSinaShareInstance
						.setOnShareStateListener(new ShareStateListener() {

							@Override
							public void onShareState(boolean isShared) {
								Message attemptShareResult = Message.obtain();
								Bundle resultData = new Bundle();
								resultData.putBoolean(SHARE_RESULT,
										isShared);
								attemptShareResult.setData(resultData);
								shareResultHandler
										.sendMessage(attemptShareResult);
							}
						});
			}

			if (choosedPlatforms.get(i).containsKey("TencentWeibo")
					&& mTencentWeiboShareInstance != null) {
				mTencentWeiboShareInstance.shareApi(sharedDatas);
				mTencentWeiboShareInstance
						.setOnShareStateListener(new ShareStateListener() {

							@Override
							public void onShareState(boolean isShared) {
								Message attemptShareResult = Message.obtain();
								Bundle resultData = new Bundle();
								resultData.putBoolean(SHARE_RESULT,
										isShared);
								attemptShareResult.setData(resultData);
								shareResultHandler
										.sendMessage(attemptShareResult);
							}
						});
			}

			if (choosedPlatforms.get(i).containsKey("RenRenNet")
					&& mRenRNShareInstance != null) {
				mRenRNShareInstance.shareApi(sharedDatas);
				mRenRNShareInstance
						.setOnShareStateListener(new ShareStateListener() {
							@Override
							public void onShareState(boolean isShared) {
								Message attemptShareResult = Message.obtain();
								Bundle resultData = new Bundle();
								resultData.putBoolean(SHARE_RESULT,
										isShared);
								attemptShareResult.setData(resultData);
								shareResultHandler
										.sendMessage(attemptShareResult);
							}
						});
			}

		}

		return false;
	}

	/**
	 * Created without a Looper argument, so it runs on the thread that constructed this object;
	 * with three platforms selected the listener can be called up to three times, once per
	 * reported result.
	 */
	private Handler shareResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			boolean state = msg.getData().getBoolean(SHARE_RESULT);
			shareListener.onShareCompletedListerner(state);
		}
	};

	/**
	 * 设置微信分享回调
	 * 
	 */
	public void setWXShareState() {
		// Hands over the listener reference held right now; when no WeChat entry handler exists
		// yet, the call has no effect.
		if (WXEntryActivityHanlder.wxEntryInstance != null) {
			WXEntryActivityHanlder.wxEntryInstance.setListenerShareState(
					shareListener);
		}
	}

	public void setShareListener(ShareListener listener) {
		shareListener = listener;
	}
}
