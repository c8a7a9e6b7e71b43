/*
 * Collects Sina authorize settings through setters and turns them into the authorize page's query
 * map under client_id, redirect_uri, response_type and display; unlike the Renren builder it sends
 * no scope.
 */
package com.dorrevik.sharesdk.sina.authority.params;

import java.util.HashMap;
import java.util.Map;

/**
 * 新浪授权请求参数
 */
public class SinaAuthParams {

	private String appKey;
	private String display;
	private String redirectUrl;
	private String responseType;

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setDisplay(String display) {
		this.display = display;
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
		// A fresh HashMap on each call; a field that was never set goes in as null.
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_id", appKey);
		params.put("redirect_uri", redirectUrl);
		params.put("response_type", responseType);
		params.put("display", display);
		return params;
	}
}
