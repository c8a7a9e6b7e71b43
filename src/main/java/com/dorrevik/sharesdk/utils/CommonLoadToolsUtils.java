/*
 * Joins a parameter map into k=v pairs with UTF-8-encoded values, either as a form body or
 * appended to a URL as its query.
 */
package com.dorrevik.sharesdk.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 请求参数的拼装
 */
public class CommonLoadToolsUtils {

	/**
	 * The url with the params appended as its query string.
	 */
	public static String retGetMthDatas(String url, Map<String, String> params) {
		String datas = retPostMthDatas(params);
		// An empty map gives back the url unchanged, with no stray "?".
		if (datas.length() == 0) {
			return url;
		}
		// e.g. "a/b?x=1" with {y: "c d"} gives "a/b?x=1&y=c+d"; "a/b" would give "a/b?y=c+d".
		return url + (url.indexOf("?") == -1 ? "?" : "&") + datas;
	}

	/**
	 * The params as a form body: k=v&k=v, the values URL-encoded.
	 */
	public static String retPostMthDatas(Map<String, String> params) {
		StringBuilder datas = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (datas.length() > 0) {
					datas.append("&");
				}
				// Keys go in as they are and only values are encoded, a space becoming "+"; the
				// pairs follow the map's iteration order.
				datas.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return datas.toString();
	}
}
