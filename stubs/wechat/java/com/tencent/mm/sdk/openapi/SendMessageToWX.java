// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which is served nowhere: only the members the app calls.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	public static class Req extends BaseReq {

		public WXMediaMessage message;

		/** 0 chat, 1 Moments. */
		public int scene;

		@Override
		public int getType() {
			return 2;
		}
	}
}
