// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which is served nowhere: only the members the app calls.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
