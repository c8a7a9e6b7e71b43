/*
 * Collects Tencent Weibo authorize settings and turns them into a query map with only client_id,
 * redirect_uri and response_type; it sends no display or scope.
 */
package com.dorrevik.sharesdk.tencent.authority.params;

import java.util.HashMap;
import java.util.Map;

/**
 * 腾讯微博授权请求参数
 */
public class TencentAuthParams {

	private String appKey;
	private String redirectUrl;
	private String responseType;

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public void setResponseType(String responseType) {
		this.responseType = responseType;
	}

	/**
	 * The query parameters of the authorize page.
	 */
	public Map<String, String> getAuthParams() {
		// A fresh HashMap on each call; unset fields go in as null.
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_id", appKey);
		params.put("redirect_uri", redirectUrl);
		params.put("response_type", responseType);
		return params;
	}
}
