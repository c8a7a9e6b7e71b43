// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which is served nowhere: only the members the app calls.
package com.tencent.mm.sdk.openapi;

public class BaseResp {

	/** 0 success, -2 cancelled by the user, -4 denied. */
	public int errCode;
}
