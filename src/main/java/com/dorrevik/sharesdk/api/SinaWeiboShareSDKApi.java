/*
 * Drives Sina Weibo from authorization to posting. retAuthCGI and retAuthParams give the authorize
 * page and its values. The caller sends the returned code with retAuthAccessToken's map to
 * retReqAccessTokenCGI and passes the reply to saveRetsults, which stores the token in
 * SinaWeiboDB. share then picks one of three posting endpoints, each reading the stored token, and
 * judges success by an id in the reply. AppKey, AppSecret, RedirectUrl and BaseUrl are read from
 * the Sina config map on every call.
 */
package com.dorrevik.sharesdk.api;

import android.content.Context;

import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.ShareSDk;
import com.dorrevik.sharesdk.http.HttpResponseException;
import com.dorrevik.sharesdk.http.HttpWrapper;
import com.dorrevik.sharesdk.platform.datas.SinaWeiboDB;
import com.dorrevik.sharesdk.sina.authority.params.SinaAuthParams;
import com.dorrevik.sharesdk.sina.authority.params.SinaReturnTokenEntity;
import com.dorrevik.sharesdk.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sina Weibo OAuth authorization-code flow plus text, link-image and photo sharing, as one shared
 * instance. The host comes from the BaseUrl attribute of the Sina config node (default
 * api.weibo.com).
 */
public class SinaWeiboShareSDKApi {

	/**
	 * Set by the first getInstance call; the constructor is also public, so other instances can
	 * exist.
	 */
	private static SinaWeiboShareSDKApi instance = null;
	private HttpWrapper mHttpWrapper;
	private Context mContext;

	/**
	 * Used only when the config has no BaseUrl or an empty one.
	 */
	private static final String SINA_HOST = "https://api.weibo.com";
	/**
	 * Key of the config map entry, not a URL.
	 */
	private static final String BASE_URL = "BaseUrl";
	private static final String CLIENT_ID = "client_id";
	private static final String CLIENT_SECRET = "client_secret";
	private static final String GRANT_TYPE = "grant_type";
	private static final String REDIRECT_URI = "redirect_uri";
	private static final String GRANT_TYPE_VALUE = "authorization_code";
	private static final String SINA_REQUEST_AUTHORITY_CGI = "/oauth2/authorize";
	private static final String SINA_GET_ACCESS_TOKEN_CGI = "/oauth2/access_token";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String EXPIRES_IN = "expires_in";
	private static final String REMIND_IN = "remind_in";
	private static final String UID = "uid";

	// 分享
	private static final String STATUS = "status";
	private static final String URL = "url";
	private static final String PIC = "pic";
	private static final String ID = "id";
	private static final String SINA_SHARE_TEXT_CGI = "/2/statuses/update.json";
	private static final String SINA_SHARE_TEXT_WITH_URLPIC_CGI = "/2/statuses/upload_url_text.json";
	private static final String SINA_SHARE_TEXT_OR_UPLOAD_PIC_CGI = "/2/statuses/upload.json";

	public SinaWeiboShareSDKApi(Context context) {
		mContext = context;
		// One HttpWrapper, taken from the Context given here, serves every request of this
		// instance.
		mHttpWrapper = HttpWrapper.getInstance(mContext);
	}

	/**
	 * The first Context passed is kept; later calls ignore their argument.
	 */
	public static SinaWeiboShareSDKApi getInstance(Context context) {
		if (instance == null) {
			instance = new SinaWeiboShareSDKApi(context);
		}

		return instance;
	}

	/**
	 * 请求授权cgi
	 */
	public String retAuthCGI() {
		return retCgi(SINA_REQUEST_AUTHORITY_CGI);
	}

	/**
	 * 请求授权参数: the redirect brings back "code=", which the auth page posts to
	 * retReqAccessTokenCGI.
	 */
	public SinaAuthParams retAuthParams() {
		SinaAuthParams authing = new SinaAuthParams();
		// AppKey is read from the config on each call, so a config change is picked up without a
		// new instance.
		authing.setAppKey(ShareSDk.retEachPlatInfor().retSinaInfor().get("AppKey"));
		authing.setRedirectUrl(retRedirectUrl());
		// "code" asks the authorize page for an authorization code, which the token request then
		// exchanges. "mobile" asks for the mobile page layout.
		authing.setResponseType("code");
		authing.setDisplay("mobile");
		return authing;
	}

	/**
	 * 请求accesstoken 参数; the caller adds "code".
	 */
	public Map<String, String> retAuthAccessToken() {
		Map<String, String> infor = ShareSDk.retEachPlatInfor().retSinaInfor();
		Map<String, String> params = new HashMap<String, String>();
		params.put(CLIENT_ID, infor.get("AppKey"));
		params.put(CLIENT_SECRET, infor.get("AppSecret"));
		params.put(GRANT_TYPE, GRANT_TYPE_VALUE);
		// Must equal the redirect sent with retAuthParams; both come from retRedirectUrl.
		params.put(REDIRECT_URI, retRedirectUrl());
		return params;
	}

	/**
	 * 请求accesstoken cgi
	 */
	public String retReqAccessTokenCGI() {
		return retCgi(SINA_GET_ACCESS_TOKEN_CGI);
	}

	/**
	 * Stores the token reply {access_token, expires_in, remind_in, uid}. True only when it carries
	 * an access_token.
	 */
	public boolean saveRetsults(String json) {
		boolean isSaved = false;

		// Null, empty or blank replies return false without parsing.
		if (json != null && !json.trim().equals("")) {
			try {
				JSONObject total = new JSONObject(json);
				// A reply without access_token is not stored and gives false.
				if (total.has(ACCESS_TOKEN)) {
					SinaReturnTokenEntity tokenEntity = new SinaReturnTokenEntity();
					tokenEntity.setAccessToken(total.getString(ACCESS_TOKEN));
					if (total.has(EXPIRES_IN)) {
						// getInt throws JSONException if expires_in is not a number, which aborts
						// the save and returns false.
						tokenEntity.setExpiresIn(total.getInt(EXPIRES_IN));
					}
					if (total.has(REMIND_IN)) {
						tokenEntity.setRemindIn(total.getString(REMIND_IN));
					}
					if (total.has(UID)) {
						tokenEntity.setUid(total.getString(UID));
					}
					// Written only once access_token is set; optional fields missing from the
					// reply stay unset.
					SinaWeiboDB.getInstance(mContext).writeAuthorityToken(tokenEntity);
					isSaved = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return isSaved;
	}

	/**
	 * 分享到新浪微博: an image URL goes with the text as a link image, else a local image is
	 * uploaded with it, else the text alone is posted.
	 */
	public boolean share(PlatformParams params) {
		boolean isShared = false;
		if (params != null) {
			// The checks run in this order, so an image URL wins over a local path when both are
			// set.
			if (params.getShareimageUrl() != null) {
				isShared = shareUrlWeibo(params);
			} else if (params.getShareimagePath() != null) {
				isShared = shareLocalPicWeibo(params);
			} else if (params.getShareContent() != null) {
				// With no image and no content, nothing is sent and false is returned.
				isShared = shareTextWeibo(params);
			}
		}
		return isShared;
	}

	private boolean shareTextWeibo(PlatformParams params) {
		HashMap<String, String> textParams = retShareCommonParams();
		// Text-only posts send the content as status.
		textParams.put(STATUS, params.getShareContent());
		try {
			return isShared(mHttpWrapper.post(retCgi(SINA_SHARE_TEXT_CGI), textParams, String.class));
		} catch (HttpResponseException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	private boolean shareUrlWeibo(PlatformParams params) {
		HashMap<String, String> textParams = retShareCommonParams();
		if (params.getShareContent() != null)
			textParams.put(STATUS, params.getShareContent());
		// The link-image endpoint takes the image URL in url; status is added only when there is
		// content.
		textParams.put(URL, params.getShareimageUrl());
		try {
			return isShared(mHttpWrapper.post(retCgi(SINA_SHARE_TEXT_WITH_URLPIC_CGI), textParams,
					String.class));
		} catch (HttpResponseException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A path whose file does not exist returns false without a request.
	 */
	private boolean shareLocalPicWeibo(PlatformParams params) {
		HashMap<String, String> parameters = retShareCommonParams();
		if (params.getShareContent() != null)
			parameters.put(STATUS, params.getShareContent());

		File picFile = new File(params.getShareimagePath());
		// A missing file falls through to false without any request.
		if (picFile.exists()) {
			HashMap<String, File> pic = new HashMap<String, File>();
			pic.put(PIC, picFile);
			try {
				// The file goes under the pic key, with access_token and status alongside it.
				return isShared(mHttpWrapper.uploadFile(null, retCgi(SINA_SHARE_TEXT_OR_UPLOAD_PIC_CGI),
						parameters, pic, String.class));
			} catch (HttpResponseException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * A posted status comes back with its id.
	 */
	private boolean isShared(String jsonResult) {
		try {
			// Null, unparseable JSON, or a reply without id all count as not shared. Example:
			// {"id":123} gives true; {"error":"x"} gives false.
			return jsonResult != null && new JSONObject(jsonResult).has(ID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Uses the token stored by saveRetsults, so authorization must have completed first.
	 */
	private HashMap<String, String> retShareCommonParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(ACCESS_TOKEN, SinaWeiboDB.getInstance(mContext)
				.readAuthorityToken().getAccessToken());
		return params;
	}

	private String retRedirectUrl() {
		String redirectUrl = ShareSDk.retEachPlatInfor().retSinaInfor().get("RedirectUrl");
		// A null or empty config value falls back to Constants.SINA_DEFALUT_REDIRECT_URL.
		return redirectUrl == null || redirectUrl.length() == 0 ? Constants.SINA_DEFALUT_REDIRECT_URL
				: redirectUrl;
	}

	private String retCgi(String path) {
		String baseUrl = ShareSDk.retEachPlatInfor().retSinaInfor().get(BASE_URL);
		return (baseUrl == null || baseUrl.length() == 0 ? SINA_HOST : baseUrl) + path;
	}
}
