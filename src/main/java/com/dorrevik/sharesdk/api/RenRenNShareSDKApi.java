/*
 * Runs the RenRen OAuth flow and posts shares to it. The authorize and token request parameters
 * come from the RenRen map that ConfigParserApi loads through ShareSDk. parserAccessToken sends
 * the authorization code by GET, saveRetsults parses the JSON reply and stores it through
 * RenRenNDB, and the listener receives the outcome. Sharing reads that stored access token, so a
 * token must be saved before share is called. One instance is created lazily from the first
 * Context given.
 */
package com.dorrevik.sharesdk.api;

import android.content.Context;

import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.ShareSDk;
import com.dorrevik.sharesdk.http.HttpResponseException;
import com.dorrevik.sharesdk.http.HttpWrapper;
import com.dorrevik.sharesdk.platform.datas.RenRenNDB;
import com.dorrevik.sharesdk.renren.authority.params.RenRenAuhtParams;
import com.dorrevik.sharesdk.renren.authority.params.RenRenNReturnTokenEntiy;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

public class RenRenNShareSDKApi {

	private static final String TAG = RenRenNShareSDKApi.class.getName();
	private static RenRenNShareSDKApi instance = null;
	private HttpWrapper mHttpWrapper;
	private Context mContext;

	private static final String CLIENT_ID = "client_id";
	private static final String CLIENT_SECRET = "client_secret";
	private static final String RENREN_GET_ACCESS_TOKEN_CGI = "https://graph.renren.com/oauth/token";
	private static final String GRANT_TYPE = "grant_type";
	private static final String REDIRECT_URI = "redirect_uri";
	private static final String GRANT_TYPE_VALUE = "authorization_code";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String EXPIRES_IN = "expires_in";
	private static final String TOKEN_TYPE = "token_type";
	private static final String REFRESH_TOKEN = "refresh_token";
	private static final String USER = "user";
	private static final String SCOPE = "scope";
	/**
	 * Space-separated permissions sent as the scope in the authorize step.
	 */
	private static final String NEED_SCOPE = "publish_share photo_upload  status_update create_album publish_feed";
	private static final String RENREN_REQUEST_AUTHORITY_CGI = "https://graph.renren.com/oauth/authorize";
	/**
	 * Receives the outcome of parserAccessToken. It must be set through
	 * setParerAccessTokenListener before that call, because it is invoked directly.
	 */
	private ParserAccessTokenListener accessTokenListener;

	// 分享链接
	private static final String URL = "url";
	private static final String RENREN_SHARE_TEXT_WITH_URLPIC_CGI = "https://api.renren.com/v2/share/url/put";
	private static final String COMMENT = "comment";
	private static final String SHARE_TIME = "shareTime";

	// 上传图片分享
	private static final String DESCRIPTION = "description";
	private static final String FILE = "file";
	private static final String CREATE_TIME = "createTime";
	private static final String RENREN_SHARE_TEXT_OR_UPLOAD_PIC_CGI = "https://api.renren.com/v2/photo/upload";

	public RenRenNShareSDKApi(Context context) {
		mContext = context;
		mHttpWrapper = HttpWrapper.getInstance(mContext);
	}

	public static RenRenNShareSDKApi getInstance(Context context) {
		if (instance == null) {
			instance = new RenRenNShareSDKApi(context);
		}

		return instance;
	}

	/**
	 * 请求授权cgi
	 * 
	 * @return
	 */
	public String retAuthorityCgi() {
		return retCgi(RENREN_REQUEST_AUTHORITY_CGI);
	}

	/**
	 * 请求授权参数
	 * 
	 * @return
	 */
	public RenRenAuhtParams retAuthparams() {
		// Returns null when no RenRen config node was loaded. Otherwise it takes the app key and
		// redirect URL from that node, with a fixed touch display and the code response type.
		RenRenAuhtParams authing = null;
		if (ShareSDk.retEachPlatInfor().retRenRInfor() != null) {
			Map<String, String> infors = ShareSDk.retEachPlatInfor()
					.retRenRInfor();

			authing = new RenRenAuhtParams();
			authing.setAppKey(infors.get("AppKey"));
			authing.setDisplay("touch");
			authing.setRedirectUrl(infors.get("RedirectUrl"));
			authing.setResponseType("code");
			authing.setScope(NEED_SCOPE);
		}

		return authing;
	}

	/**
	 * 请求accesstoken cgi
	 * 
	 * @return
	 */
	public String retAccessTokenCgi() {
		return retCgi(RENREN_GET_ACCESS_TOKEN_CGI);

	}

	/**
	 * 请求accesstoken 参数
	 * 
	 * @return
	 */
	public Map<String, String> retAccessTokenParams() {
		// This reads the RenRen map directly, so the config node must have been loaded before the
		// call.
		Map<String, String> infor = ShareSDk.retEachPlatInfor().retRenRInfor();
		Map<String, String> params = new HashMap<String, String>();
		params.put(CLIENT_ID, infor.get("AppKey"));
		params.put(CLIENT_SECRET, infor.get("AppSecret"));
		params.put(GRANT_TYPE, GRANT_TYPE_VALUE);
		params.put(REDIRECT_URI, infor.get("RedirectUrl"));
		return params;
	}

	/**
	 * 赋值参数
	 * 
	 * @param json
	 * @return
	 */
	public boolean saveRetsults(String json) {
		boolean isSaved = false;

		// Null or blank input returns false and leaves stored data untouched.
		if (json != null && !json.trim().equals("")) {
			RenRenNReturnTokenEntiy tokenEntiy = null;
			// Every field is optional, so a reply with none of them still counts as saved, with an
			// empty entity. A non-integer expires_in makes getInt throw, which leaves isSaved
			// false.
			try {
				tokenEntiy = new RenRenNReturnTokenEntiy();
				JSONObject total = new JSONObject(json);
				if (total.has(ACCESS_TOKEN)) {
					tokenEntiy.setAccessToken(total.getString(ACCESS_TOKEN));
				}

				if (total.has(EXPIRES_IN)) {
					tokenEntiy.setExpiresIn(total.getInt(EXPIRES_IN));
				}

				if (total.has(TOKEN_TYPE)) {
					tokenEntiy.setTokenType(total.getString(TOKEN_TYPE));
				}

				if (total.has(REFRESH_TOKEN)) {
					tokenEntiy.setRefreshToken(total.getString(REFRESH_TOKEN));
				}

				if (total.has(USER)) {
					tokenEntiy.setUser(total.getString(USER));
				}

				if (total.has(SCOPE)) {
					tokenEntiy.setScope(total.getString(SCOPE));
				}
				isSaved = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The write happens only after the whole parse succeeds, so a partly parsed reply is
			// never written.
			if (isSaved)
				RenRenNDB.getInstance(mContext).writeAuthInfors(tokenEntiy);
		}

		return isSaved;
	}

	/**
	 * 分享到人人
	 * 
	 * @param params
	 * @return
	 */
	public boolean share(PlatformParams params) {
		// The checks reduce to this: an image URL goes to shareUrl, otherwise a local image path
		// goes to shareLocalPic, and with neither the result is false. Because && binds tighter
		// than ||, each inner test holds whenever getShareimageUrl is non-null. For example, text
		// plus a URL and a path goes to shareUrl and ignores the path, while text alone returns
		// false with no request.
		boolean isShared = false;
		if (params != null && (params.getShareContent() == null
				|| params.getShareimagePath() != null
				|| params.getShareimageUrl() != null)) {

			if (params.getShareContent() != null
					&& params.getShareimagePath() != null
					|| params.getShareimageUrl() != null) {
				if (params.getShareimageUrl() != null) {
					isShared = shareUrl(params);

				} else {
					isShared = shareLocalPic(params);
				}

			} else if (params.getShareContent() == null
					&& params.getShareimagePath() != null
					|| params.getShareimageUrl() != null) {
				if (params.getShareimageUrl() != null) {
					isShared = shareUrl(params);

				} else {
					isShared = shareLocalPic(params);
				}
			}
		}

		return isShared;

	}

	/**
	 * 分享链接
	 * 
	 * @param params
	 * @return
	 */
	public boolean shareUrl(PlatformParams params) {
		boolean isTextShared = false;
		// The text is sent as the comment only when present; the link itself always goes in url.
		HashMap<String, String> textParams = retShareCommonParams();
		if (params.getShareContent() != null)
			textParams.put(COMMENT, params.getShareContent());
		textParams.put(URL, params.getShareimageUrl());
		String jsonResult;
		try {
			jsonResult = mHttpWrapper.post(retCgi(RENREN_SHARE_TEXT_WITH_URLPIC_CGI),
					textParams, String.class);
			JSONObject shareTextObject;
			try {
				shareTextObject = new JSONObject(jsonResult);
				// Success is judged only by a shareTime key in the JSON reply. Any HTTP, parse or
				// JSON failure is printed and gives false.
				isTextShared = shareTextObject.has(SHARE_TIME);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (HttpResponseException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return isTextShared;

	}

	/**
	 * 分享本地图片加文字
	 * 
	 * @param params
	 * @return
	 */
	public boolean shareLocalPic(PlatformParams params) {
		boolean isPicShared = false;
		HashMap<String, String> parameters = retShareCommonParams();
		if (params.getShareContent() != null)
			parameters.put(DESCRIPTION, params.getShareContent());

		// A path to a file that does not exist returns false without any request.
		File picFile = new File(params.getShareimagePath());
		if (picFile.exists()) {
			HashMap<String, File> pic = new HashMap<String, File>();
			pic.put(FILE, picFile);
			String jsonResult;
			try {
				jsonResult = mHttpWrapper.uploadFile(null,
						retCgi(RENREN_SHARE_TEXT_OR_UPLOAD_PIC_CGI), parameters, pic,
						String.class);
				try {
					JSONObject shareTextObject = new JSONObject(jsonResult);
					// Here success means the reply carries a createTime key.
					isPicShared = shareTextObject.has(CREATE_TIME);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (HttpResponseException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return isPicShared;
	}

	/**
	 * 组装分享所需的公共共同参数模块
	 * 
	 * @return
	 */
	private HashMap<String, String> retShareCommonParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		// The token is read from RenRenNDB on every call, so one just saved by saveRetsults is
		// used by the next share.
		params.put(ACCESS_TOKEN, RenRenNDB.getInstance(mContext)
				.readAuthInfors().getAccessToken());
		return params;

	}

	public void parserAccessToken(String code) {
		Map<String, String> params = retAccessTokenParams();
		// The authorization code from the redirect joins the client id, secret, grant type and
		// redirect URI.
		params.put("code", code);
		try {

			final String response = mHttpWrapper.getJSON(
					retAccessTokenCgi(), params, String.class);
			// A null response reaches no listener at all; false is reported only when an exception
			// is caught.
			if (response != null) {
				boolean isSaved = saveRetsults(response);
				accessTokenListener.onState(isSaved);
			}
		} catch (HttpResponseException e) {
			accessTokenListener.onState(false);
			e.printStackTrace();
		} catch (ParseException e) {
			accessTokenListener.onState(false);
			e.printStackTrace();
		} catch (IOException e) {
			accessTokenListener.onState(false);
			e.printStackTrace();
		}

	}
	
	public void setParerAccessTokenListener(ParserAccessTokenListener accessTokenListener){
		this.accessTokenListener = accessTokenListener;
	}

	/**
	 * The CGI with its scheme and host replaced by the BaseUrl attribute of the RenRen config node,
	 * when one is set.
	 */
	private String retCgi(String cgi) {
		String baseUrl = ShareSDk.retEachPlatInfor().retRenRInfor().get("BaseUrl");
		if (baseUrl == null || baseUrl.length() == 0) {
			return cgi;
		}
		return baseUrl + cgi.substring(cgi.indexOf('/', "https://".length()));
	}

}
