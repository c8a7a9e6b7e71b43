/*
 * Token reply parsed by Gson. Because it extends OAuthErrorMsg, one parse fills code and msg or
 * the token fields, whichever the JSON carries.
 */
package com.dorrevik.ng.oauth;

import java.io.Serializable;

public class OAuthTokens extends OAuthErrorMsg implements Serializable {
	private static final long serialVersionUID = 1L;
	public long mid;
	public String access_token;
	public String refresh_token;
	public long expires_in;
	
	@Override
	public String toString() {
		return "code = " + code + " ," +
				"msg = " + msg + " ," +
				"mid = " + mid + " ," +
				"access_token = " + access_token + " ," +
				"refresh_token = " + refresh_token + " ," +
				"expires_in = " + expires_in;
	}
}
