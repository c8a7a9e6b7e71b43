// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which is served nowhere: only the members the app calls.
// The app names the "show a message from WeChat" request by its obfuscated names h.a_2 and b.
package com.tencent.mm.sdk.openapi;

public class h {

	public static class a_2 extends BaseReq {

		/** The message to show. */
		public WXMediaMessage b;

		@Override
		public int getType() {
			return 4;
		}
	}
}
