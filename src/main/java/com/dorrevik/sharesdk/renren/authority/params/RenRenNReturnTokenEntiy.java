/*
 * Plain holder for the fields of a Renren token reply. Nothing here parses or checks them, so
 * unset strings stay null and expiresIn stays 0. Each getter returns exactly what its setter last
 * stored.
 */
package com.dorrevik.sharesdk.renren.authority.params;

/**
 * 人人返回的token信息
 */
public class RenRenNReturnTokenEntiy {

	private String accessToken;
	/**
	 * Kept as an int, while the Tencent entity keeps its expiry as a String.
	 */
	private int expiresIn;
	private String tokenType;
	private String refreshToken;
	private String user;
	private String scope;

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

	public String getTokenType() {
		return tokenType;
	}

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
}
