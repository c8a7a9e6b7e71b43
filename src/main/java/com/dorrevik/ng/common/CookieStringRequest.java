package com.dorrevik.ng.common;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class CookieStringRequest extends StringRequest {

	/**
	 * 该类的构造方法中的监听器
	 */
	private Response.Listener<String> listener;
	private Response.ErrorListener errorListener;
	/**
	 * cookie
	 */
	private static String cookie = null;

	public CookieStringRequest(int method, String url,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, listener, errorListener);
		this.listener = listener;
		this.errorListener = errorListener;
	}

	/**
	 * 获取该类构造方法中的监听器
	 */
	public final Response.Listener<String> getListener() {
		return this.listener;
	}

	/**
	 * 获取该类构造方法中的监听器
	 */
	public final Response.ErrorListener getRequestErrorListener() {
		return this.errorListener;
	}

	// 获取请求中的headers
	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> map = new HashMap<String, String>();
		// The cookie is static, so one value is shared by every request in the process.
		if (cookie != null) {
			map.put("Cookie", cookie);
		}
		return map;
	}

	// 获取响应中的headers
	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String s = response.headers.get("Set-Cookie");
		// The latest Set-Cookie replaces the one kept, so a new session's cookie is sent from then on.
		if (s != null) {
			cookie = s;
		}
		String dataString = null;
		try {
			dataString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			StringBuilder builder = new StringBuilder(dataString);
			String cacheControl = response.headers.get("Cache-Control");
			// A ttl field is spliced in after the first brace: no Cache-Control or one without a
			// value (no-cache, private, no-store) gives "ttl":0, while max-age=60 gives "ttl":60.
			int index = builder.indexOf("{");
			if (index != -1) {
				if (cacheControl == null || cacheControl.indexOf('=') == -1) {
					builder.insert(index + 1, "\"ttl\":0,");
				} else {
					builder.insert(index + 1,
							"\"ttl\":" + cacheControl.split("=")[1].split(",")[0].trim() + ", ");
				}
			}
			dataString = builder.toString();
		} catch (UnsupportedEncodingException e) {
			// Fallback decodes with the platform default charset.
			dataString = new String(response.data);
		}
		// Cache headers come from the original response, not from the body with the added ttl.
		return Response.success(dataString,
				HttpHeaderParser.parseCacheHeaders(response));
	}
}
