/*
 * Sends OAuth form POSTs through a single Volley queue and parses token replies. Each request
 * method packs its arguments into a parameter map and calls post. post builds the URL from a host
 * setting and the method's path, puts the map in the form body, and hands the reply string, tagged
 * with the method's request code, to the caller's listener. createAuthTokens then turns such a
 * reply into OAuthTokens.
 */
package com.dorrevik.ng.oauth;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorrevik.ng.util.CacheTimeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class OAuthUtil {

	public interface OAuthListener{
		public void onOAuthResponse(int requestCode, String response);
	}
	
	public interface OAuthErrorListener{
		public void onOAuthErrorResponse(VolleyError error);
	}
	
	private RequestQueue mRequestQueue;
	private static OAuthUtil sOAuthUtil;
	private Gson jsonConverter;
	private OAuthUtil(Context context) {
		mRequestQueue = Volley.newRequestQueue(context);
		jsonConverter = new Gson();
	}
	/**
	 * Lazily created and not synchronized; the queue is built from the first caller's context.
	 */
	public static OAuthUtil getInstance(Context context){
		if(sOAuthUtil == null){
			sOAuthUtil = new OAuthUtil(context);
		}
		return sOAuthUtil;
	}
	
	/**
	 * The method argument alone picks the endpoint and request code; nothing here ties it to this
	 * parameter set.
	 */
	public void requestTokenWithPwd(final OAuthMethod method, final String appid, final String sig, final String username, final String password, final OAuthListener listener, final OAuthErrorListener errorListener){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appid", appid);
    	params.put("sig", sig);
    	params.put("username", username);
    	params.put("password", password);
    	post(method, params, listener, errorListener);
	}
	
	public void userRegister(final OAuthMethod method, final String appid, final String sig, final String username, final String password, final OAuthListener listener, final OAuthErrorListener errorListener){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appid", appid);
    	params.put("sig", sig);
    	params.put("username", username);
    	params.put("password", password);
    	post(method, params, listener, errorListener);
	}
	
	public void refreshToken(final OAuthMethod method, final String appid, final String sig, final String refresh_token, final OAuthListener listener, final OAuthErrorListener errorListener){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appid", appid);
		params.put("sig", sig);
		params.put("refresh_token", refresh_token);
    	post(method, params, listener, errorListener);
	}
	
	private void checkUserName(final OAuthMethod method, final String appid, final String sig, final String access_token, final String username, final OAuthListener listener, final OAuthErrorListener errorListener){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appid", appid);
    	params.put("sig", sig);
    	params.put("access_token", access_token);
    	params.put("username", username);
    	post(method, params, listener, errorListener);
	}
   
	/**
	 * Either listener may be null, and that outcome is then dropped. Listeners run on Volley's
	 * delivery thread, which by default is the main thread.
	 */
	public void post(final OAuthMethod method, final HashMap<String, String> params, final OAuthListener oAuthListener, final OAuthErrorListener oAuthErrorListener) {
		try {
			// the parameters (password, tokens) go in the POST form body, not in the URL
			String url = getURLBuilder(CacheTimeUtil.getString("SETTINGS_AUTH_HOST", BASE_PATH), method.getPath(), null);
			Response.Listener<String> responseListener = null;
			Response.ErrorListener errorListener = null;
			if(oAuthListener != null){
				responseListener = new Response.Listener<String>(){
					public void onResponse(String response) {
						// The request code lets one listener serve several endpoints and tell
						// their replies apart.
						oAuthListener.onOAuthResponse(method.getRequestCode(), response);
					}
				};
			}
			if(oAuthErrorListener != null){
				errorListener = new Response.ErrorListener(){
					public void onErrorResponse(VolleyError error) {
						oAuthErrorListener.onOAuthErrorResponse(error);
					}
				};
			}
			StringRequest request = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
				@Override
				protected Map<String, String> getParams() {
					// Volley form-encodes the returned map into the request body.
					return params;
				}
			};
			// Volley's response cache is turned off so every call reaches the server.
			request.setShouldCache(false);
			mRequestQueue.add(request);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	private static final String BASE_PATH = "http://auth.example";
	private static final String DEFAULT_PARAMS_ENCODING = "UTF-8";
	private String getURLBuilder(String basePath, String subPath, HashMap<String, String> query) throws UnsupportedEncodingException{
		if (TextUtils.isEmpty(basePath) || TextUtils.isEmpty(subPath)) {
			throw new NullPointerException("parameter 'basePath' and 'subPath' can't be null !");
		}
		StringBuilder url = null;
		if(!(basePath.startsWith("http") || basePath.startsWith("https"))){
			url = new StringBuilder("http://").append(basePath).append(subPath);
		} else {
			url = new StringBuilder(basePath).append(subPath);
		}
		// Each pair is URL-encoded as UTF-8 and followed by "&", so the result keeps a trailing
		// "&"; {a: "b c"} on a bare URL adds "?a=b+c&". post always passes null here.
		if(query!=null){
			if(!(url.toString().contains("?"))){
				url.append("?");
			} else {
				url.append("&");
			}
			for (Map.Entry<String, String> entry : query.entrySet()) {
				url.append(URLEncoder.encode(entry.getKey(), DEFAULT_PARAMS_ENCODING)).append("=").append(URLEncoder.encode(entry.getValue(), DEFAULT_PARAMS_ENCODING)).append("&");
			}
			return url.toString();
		}
		return url.toString();
	}
	
	/**
	 * Returns null for null or empty input. Malformed JSON is not caught, so Gson's exception
	 * propagates. Fields absent from the JSON keep their defaults of 0 or null.
	 */
	public OAuthTokens createAuthTokens(String data){
		OAuthTokens tokens = null;
		if(!TextUtils.isEmpty(data)){
			tokens = jsonConverter.fromJson(data, OAuthTokens.class);
		}
		return tokens;
	}
}
