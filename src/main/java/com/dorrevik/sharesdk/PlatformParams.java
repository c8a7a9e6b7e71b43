/*
 * Serializable holder for the data a caller hands to the share flow: a local image path, an image
 * URL, the text, and a WeChat link URL. ShareSDk.share puts it in an intent bundle under
 * "share_object".
 */
package com.dorrevik.sharesdk;

import java.io.Serializable;

/**
 * @ClassName: PlatformParams
 * @Description: 用于第三方调用分享SDK传递过来的数据
 */
public class PlatformParams implements Serializable {

	/**
	 * A fixed ID keeps serialized instances readable as long as it stays unchanged.
	 */
	private static final long serialVersionUID = -6834651245875449723L;

	/**
	 * This is the local file path, as opposed to shareimageUrl, which holds a remote address.
	 */
	private String shareimagePath;
	
	private String shareimageUrl;

	private String shareContent;

	private String shareWxLinkUrl;

	public String getShareimagePath() {
		return shareimagePath;
	}

	public void setShareimagePath(String shareimagePath) {
		this.shareimagePath = shareimagePath;
	}

	public String getShareimageUrl() {
		return shareimageUrl;
	}

	public void setShareimageUrl(String shareimageUrl) {
		this.shareimageUrl = shareimageUrl;
	}

	public String getShareContent() {
		return shareContent;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public String getShareWxLinkUrl() {
		return shareWxLinkUrl;
	}

	public void setShareWxLinkUrl(String shareWxLinkUrl) {
		this.shareWxLinkUrl = shareWxLinkUrl;
	}
}
