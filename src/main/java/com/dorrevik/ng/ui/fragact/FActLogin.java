/*
 * Reads the user name and password, then sends either a password token request or a registration
 * through OAuthUtil, with this activity as both the response and the error listener. Both requests
 * end in onOAuthResponse, which parses a token; when it holds an access token, the token goes into
 * ApiDispatcher and the raw response into the cache, user data is requested and the page closes
 * with RESULT_OK. A token without an access token shows its message, and a network error shows a
 * generic toast and leaves the page open.
 */
package com.dorrevik.ng.ui.fragact;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.oauth.OAuthMethod;
import com.dorrevik.ng.oauth.OAuthTokens;
import com.dorrevik.ng.oauth.OAuthUtil;
import com.dorrevik.ng.util.CacheTimeUtil;

/**
 * Sign-in page: logs in or registers with a user name and password. A token is stored the way
 * FActHome's auto-login reads it, and the page returns RESULT_OK; callers read
 * ApiDispatcher.oauthTokens.
 */
public class FActLogin extends FActBase implements View.OnClickListener,
		OAuthUtil.OAuthListener, OAuthUtil.OAuthErrorListener {
	private EditText etUsername;
	private EditText etPassword;

	/**
	 * Uses the application context, so the intent can be built without an activity at hand.
	 */
	public static Intent createIntent() {
		return new Intent(DLApp.instance.getBaseContext(), FActLogin.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutInflater().inflate(R.layout.act_login, null));
		displayTitle(R.string.login_title);
		displayHomeUp(true);
		etUsername = (EditText) findViewById(R.id.et_login_username);
		etPassword = (EditText) findViewById(R.id.et_login_password);
		findViewById(R.id.bt_login).setOnClickListener(this);
		findViewById(R.id.bt_login_register).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The name is trimmed but the password is not, so spaces in a password are kept.
		String user = etUsername.getText().toString().trim();
		String pwd = etPassword.getText().toString();
		if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd)) {
			DLApp.showToastRes(R.string.login_tips_empty);
			return;
		}
		OAuthUtil oAuthUtil = OAuthUtil.getInstance(this);
		String appId = getString(R.string.app_id);
		String reqSignate = getString(R.string.req_signate);
		// Any button other than bt_login is the register button; both go through the same
		// empty-field check above.
		if (v.getId() == R.id.bt_login) {
			oAuthUtil.requestTokenWithPwd(OAuthMethod.METHOD_REQUEST_TOKEN_WITH_PWD, appId, reqSignate,
					user, pwd, this, this);
		} else {
			oAuthUtil.userRegister(OAuthMethod.METHOD_USER_REGISTER, appId, reqSignate, user, pwd,
					this, this);
		}
	}

	@Override
	public void onOAuthResponse(int requestCode, String response) {
		OAuthTokens token = OAuthUtil.getInstance(this).createAuthTokens(response);
		if (token != null && !TextUtils.isEmpty(token.access_token)) {
			ApiDispatcher.oauthTokens = token;
			// The raw response text is cached rather than the parsed token, so it can be parsed
			// again later.
			CacheTimeUtil.putString("LOGIN_RESPONSE_KEY", response);
			CacheTimeUtil.putBoolean("FIRST_LOGIN", false);
			FActHome.requestUserData();
			setResult(RESULT_OK);
			finish();
		} else if (token != null) {
			DLApp.showToast(token.msg);
		}
	}

	@Override
	public void onOAuthErrorResponse(VolleyError error) {
		DLApp.showToastRes(R.string.response_error_1);
	}
}
