/*
 * Drives Tencent Weibo from authorization to posting. retAuthorityCgi and retAuthparams describe
 * the authorize page. parserAccessToken makes the code-for-token GET itself, stores the parsed
 * reply in TencentDB and reports through the listener set beforehand. share then picks one of
 * three endpoints, each adding the consumer key, stored token and openid, and treats ret 0 in the
 * reply as success. Every URL is the config's BaseUrl plus a path, with no built-in host.
 */
package com.dorrevik.sharesdk.api;

import android.content.Context;

import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.ShareSDk;
import com.dorrevik.sharesdk.http.HttpResponseException;
import com.dorrevik.sharesdk.http.HttpWrapper;
import com.dorrevik.sharesdk.platform.datas.TencentDB;
import com.dorrevik.sharesdk.tencent.authority.params.TencentAuthParams;
import com.dorrevik.sharesdk.tencent.authority.params.TencentReturnTokenEntiy;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tencent Weibo OAuth authorization-code flow plus text, link-image and photo sharing, as one
 * shared instance. The host comes from the BaseUrl attribute of the Tencent config node.
 */
public class TencentWeiboShareSDKAPi {

	/**
	 * Set by the first getInstance call; the constructor is also public, so other instances can
	 * exist.
	 */
	private static TencentWeiboShareSDKAPi instance = null;
	private HttpWrapper mHttpWrapper;
	private Context mContext;

	private static final String BASE_URL = "BaseUrl";
	private static final String CLIENT_ID = "client_id";
	private static final String CLIENT_SECRET = "client_secret";
	private static final String GRANT_TYPE = "grant_type";
	private static final String REDIRECT_URI = "redirect_uri";
	private static final String GRANT_TYPE_VALUE = "authorization_code";
	private static final String TENCENT_REQUEST_AUTHORITY_CGI = "/cgi-bin/oauth2/authorize";
	private static final String TENCENT_GET_ACCESS_TOKEN_CGI = "/cgi-bin/oauth2/access_token";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String EXPIRES_IN = "expires_in";
	private static final String REFRESH_TOKEN = "refresh_token";
	private static final String OPENID = "openid";
	/**
	 * Held by the shared object, so the most recently set listener receives every later exchange
	 * result.
	 */
	private ParserAccessTokenListener accessTokenListener;

	// 分享
	private static final String OAUTH_CONSUMER_KEY = "oauth_consumer_key";
	private static final String OAUTH_VERSION = "oauth_version";
	private static final String SCOPE = "scope";
	private static final String FORMAT = "format";
	private static final String CONTENT = "content";
	private static final String PIC_URL = "pic_url";
	private static final String PIC = "pic";
	private static final String RET = "ret";
	private static final String TENCENT_SHARE_TEXT_CGI = "/api/t/add";
	private static final String TENCENT_SHARE_TEXT_WITH_URLPIC_CGI = "/api/t/add_pic_url";
	private static final String TENCENT_SHARE_TEXT_OR_UPLOAD_PIC_CGI = "/api/t/add_pic";

	public TencentWeiboShareSDKAPi(Context context) {
		mContext = context;
		mHttpWrapper = HttpWrapper.getInstance(mContext);
	}

	/**
	 * The first Context passed is kept; later calls ignore their argument.
	 */
	public static TencentWeiboShareSDKAPi getInstance(Context context) {
		if (instance == null) {
			instance = new TencentWeiboShareSDKAPi(context);
		}

		return instance;
	}

	/**
	 * 请求授权cgi
	 */
	public String retAuthorityCgi() {
		return retCgi(TENCENT_REQUEST_AUTHORITY_CGI);
	}

	/**
	 * 请求授权参数: the redirect brings back "code=", which parserAccessToken exchanges for a token.
	 */
	public TencentAuthParams retAuthparams() {
		Map<String, String> infors = ShareSDk.retEachPlatInfor().retTencertInfor();
		TencentAuthParams authing = new TencentAuthParams();
		authing.setAppKey(infors.get("AppKey"));
		// Unlike the Sina flow there is no default redirect; a missing config value is passed on
		// as null.
		authing.setRedirectUrl(infors.get("RedirectUrl"));
		authing.setResponseType("code");
		return authing;
	}

	/**
	 * Exchanges the authorization code for a token and stores it. The listener must be set before
	 * this call; it gets true only when a token was stored.
	 */
	public void parserAccessToken(String code) {
		Map<String, String> infor = ShareSDk.retEachPlatInfor().retTencertInfor();
		Map<String, String> params = new HashMap<String, String>();
		params.put(CLIENT_ID, infor.get("AppKey"));
		params.put(CLIENT_SECRET, infor.get("AppSecret"));
		// The same RedirectUrl as the authorize request, which the exchange pairs it with.
		params.put(REDIRECT_URI, infor.get("RedirectUrl"));
		params.put(GRANT_TYPE, GRANT_TYPE_VALUE);
		params.put("code", code);
		boolean isSaved = false;
		try {
			// Unlike Sina, the exchange is made here: the GET blocks the calling thread, and the
			// listener is called on that same thread.
			isSaved = saveRetsults(mHttpWrapper.getJSON(retCgi(TENCENT_GET_ACCESS_TOKEN_CGI), params,
					String.class));
		} catch (HttpResponseException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached on success and failure alike; caught network and parse errors report false.
		accessTokenListener.onState(isSaved);
	}

	public void setParerAccessTokenListener(ParserAccessTokenListener accessTokenListener) {
		this.accessTokenListener = accessTokenListener;
	}

	/**
	 * The token reply is a query string: access_token=...&expires_in=...&refresh_token=...&openid=...
	 */
	private boolean saveRetsults(String response) {
		if (response == null) {
			return false;
		}
		Map<String, String> datas = new HashMap<String, String>();
		// Split on '&', then on '='. Example: "access_token=ab&expires_in=100&refresh_token="
		// gives two entries; "refresh_token=" splits to one element and is skipped. A value
		// containing '=' keeps only its part before the next '='.
		for (String data : response.trim().split("&")) {
			String[] keyAndValue = data.split("=");
			if (keyAndValue.length > 1) {
				datas.put(keyAndValue[0], keyAndValue[1]);
			}
		}
		// Without access_token nothing is stored and false is returned.
		if (datas.get(ACCESS_TOKEN) == null) {
			return false;
		}
		TencentReturnTokenEntiy entiy = new TencentReturnTokenEntiy();
		entiy.setAccess_token(datas.get(ACCESS_TOKEN));
		// Optional keys missing from the reply are stored as null.
		entiy.setExpires_in(datas.get(EXPIRES_IN));
		entiy.setRefresh_token(datas.get(REFRESH_TOKEN));
		entiy.setOpenId(datas.get(OPENID));
		TencentDB.getInstance(mContext).writeDatas(entiy);
		return true;
	}

	/**
	 * 分享到腾讯微博: an image URL goes with the text, else a local image is uploaded with it, else
	 * the text alone is posted.
	 */
	public boolean share(PlatformParams params) {
		boolean isShared = false;
		if (params != null) {
			// An image URL wins over a local path when both are set. With neither and no content,
			// false is returned without a request.
			if (params.getShareimageUrl() != null) {
				isShared = shareUrlWeibo(params);
			} else if (params.getShareimagePath() != null) {
				isShared = shareLocalPicWeibo(params);
			} else if (params.getShareContent() != null) {
				isShared = shareTextWeibo(params);
			}
		}
		return isShared;
	}

	private boolean shareTextWeibo(PlatformParams params) {
		HashMap<String, String> textParams = retShareCommonParams();
		// This endpoint takes the text as content, where the Sina class uses status.
		textParams.put(CONTENT, params.getShareContent());
		try {
			return isShared(mHttpWrapper.post(retCgi(TENCENT_SHARE_TEXT_CGI), textParams, String.class));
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
			textParams.put(CONTENT, params.getShareContent());
		// pic_url carries the remote image for the add_pic_url endpoint; content is added only
		// when present.
		textParams.put(PIC_URL, params.getShareimageUrl());
		try {
			return isShared(mHttpWrapper.post(retCgi(TENCENT_SHARE_TEXT_WITH_URLPIC_CGI), textParams,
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
			parameters.put(CONTENT, params.getShareContent());

		File picFile = new File(params.getShareimagePath());
		// A missing file falls through to false without any request.
		if (picFile.exists()) {
			HashMap<String, File> pic = new HashMap<String, File>();
			pic.put(PIC, picFile);
			try {
				return isShared(mHttpWrapper.uploadFile(null, retCgi(TENCENT_SHARE_TEXT_OR_UPLOAD_PIC_CGI),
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
	 * The reply has ret 0 on success.
	 */
	private boolean isShared(String jsonResult) {
		try {
			// optInt with a default of -1 means a reply without ret, or with a non-numeric ret,
			// counts as failure. Example: {"ret":0} gives true; {"ret":3} gives false.
			return jsonResult != null && new JSONObject(jsonResult).optInt(RET, -1) == 0;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Uses the token stored by parserAccessToken, so authorization must have completed first.
	 */
	private HashMap<String, String> retShareCommonParams() {
		// The token is read afresh on each share, so a new authorization takes effect on the next
		// post.
		TencentReturnTokenEntiy token = TencentDB.getInstance(mContext).readDatas();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(OAUTH_CONSUMER_KEY, ShareSDk.retEachPlatInfor().retTencertInfor().get("AppKey"));
		params.put(ACCESS_TOKEN, token.getAccess_token());
		params.put(OPENID, token.getOpenId());
		// Fixed OAuth version, scope and format sent with every share; format json is what
		// isShared parses.
		params.put(OAUTH_VERSION, "2.a");
		params.put(SCOPE, "all");
		params.put(FORMAT, "json");
		return params;
	}

	private String retCgi(String path) {
		return ShareSDk.retEachPlatInfor().retTencertInfor().get(BASE_URL) + path;
	}
}
