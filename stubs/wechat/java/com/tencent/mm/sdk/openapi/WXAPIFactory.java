// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which is served nowhere: only the members the app calls.
// The WeChat it talks to is always installed and answers every request with success: sendReq starts the
// app's <package>.wxapi.WXEntryActivity with errCode 0, and handleIntent hands that to onResp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {

	private static final String EXTRA_ERR_CODE = "wxapi_baseresp_errcode";
	/** The Moments-supporting version the app checks for. */
	private static final int SUPPORT_API = 0x21020001;

	/**
	 * The appId is ignored here, unlike the SDK, which keeps it for registration and later
	 * requests.
	 */
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXApi(context.getApplicationContext());
	}

	private static class WXApi implements IWXAPI {

		private final Context context;

		WXApi(Context context) {
			this.context = context;
		}

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean a() {
			return true;
		}

		@Override
		public int getWXAppSupportAPI() {
			return SUPPORT_API;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			Intent intent = new Intent();
			intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(EXTRA_ERR_CODE, 0);
			context.startActivity(intent);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
				return false;
			}
			BaseResp resp = new BaseResp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
			handler.onResp(resp);
			return true;
		}
	}
}
