// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which is served nowhere: only the members the app calls.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	/**
	 * Empty here, unlike the SDK's interface, which declares serialize, unserialize, type and
	 * checkArgs for each media object.
	 */
	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
