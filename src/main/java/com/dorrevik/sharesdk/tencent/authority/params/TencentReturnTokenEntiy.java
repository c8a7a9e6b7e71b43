/*
 * Plain holder for a Tencent Weibo token reply; its field and accessor names keep snake-case keys,
 * except openId.
 */
package com.dorrevik.sharesdk.tencent.authority.params;

/**
 * 腾讯微博返回的token信息
 */
public class TencentReturnTokenEntiy {

	private String access_token;
	/**
	 * The expiry is a String here, unlike the int in the Renren and Sina entities, so a caller
	 * parses it before doing arithmetic.
	 */
	private String expires_in;
	private String refresh_token;
	private String openId;

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getExpires_in() {
		return expires_in;
	}

	public void setExpires_in(String expires_in) {
		this.expires_in = expires_in;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}
}
