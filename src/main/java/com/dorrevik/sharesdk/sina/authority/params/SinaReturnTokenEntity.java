/*
 * Plain holder for a Sina token reply: access token, expiry, remindIn and uid, each returned as
 * last set.
 */
package com.dorrevik.sharesdk.sina.authority.params;

/**
 * 新浪返回的token信息
 */
public class SinaReturnTokenEntity {

	private String accessToken;
	private int expiresIn;
	/**
	 * remindIn is a String while expiresIn is an int, so the two can't be compared without
	 * parsing.
	 */
	private String remindIn;
	private String uid;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public int getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(int expiresIn) {
		this.expiresIn = expiresIn;
	}

	public String getRemindIn() {
		return remindIn;
	}

	public void setRemindIn(String remindIn) {
		this.remindIn = remindIn;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
