/*
 * Receives a string from page JavaScript in a WebView, pulls out its JSON-looking part and tells
 * an AuthFinsdAuthListener whether one was found.
 */
package com.dorrevik.sharesdk.sina.authority.params;

import android.webkit.JavascriptInterface;

import com.dorrevik.sharesdk.utils.LogUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @Description:解释后台回调J_ON
 */
public class AuthResultHandler {

	private static final String RESULTPATTERN = "\\{.+\\}";
	private AuthFinsdAuthListener finishAuthListener = null;
	private String retDatas = null;

	private static final String TAG = AuthResultHandler.class.getName();

	@JavascriptInterface
	public void parserWebViewRetJSON(String datas) {
		LogUtil.error(TAG, "datas = " + datas);
		Pattern p = Pattern.compile(RESULTPATTERN);
		Matcher m = p.matcher(datas);
		boolean state = false;
		while (m.find()) {
			state = true;
			setRetDatas(m.group(0));
		}
		finishAuthListener.onAuthResult(state);
	}

	public String getRetDatas() {
		return retDatas;
	}

	public void setRetDatas(String retDatas) {
		this.retDatas = retDatas;
	}

	public void setFinishedAuth(AuthFinsdAuthListener finishAuthListener) {
		this.finishAuthListener = finishAuthListener;
	}

	public interface AuthFinsdAuthListener {
		void onAuthResult(boolean state);
	}
}
