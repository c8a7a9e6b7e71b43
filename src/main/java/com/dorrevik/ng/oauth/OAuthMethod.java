/*
 * Maps each auth endpoint to its URL path and the request code that OAuthUtil passes back to
 * response listeners. The int constants repeat those codes for use in switch statements.
 */
package com.dorrevik.ng.oauth;

public enum OAuthMethod {

	METHOD_REQUEST_TOKEN_WITH_PWD("/auth2/request_token_with_pwd", 1), 
	METHOD_USER_REGISTER("/auth2/user/register", 2),
	METHOD_REFRESH_TOKEN("/auth2/refresh_token", 3),
	METHOD_CHECK_USERNAME("/auth2/user/checkusername", 4),;
	
	private String path;
	private int requestCode;
	
	private OAuthMethod(String path, int requestCode) {
		this.path = path;
		this.requestCode = requestCode;
	}

	public final String getPath() {
		return path;
	}

	/**
	 * Enum constants are single shared instances, so these setters change the value for every user
	 * in the process.
	 */
	public final void setPath(String path) {
		this.path = path;
	}

	public final int getRequestCode() {
		return requestCode;
	}

	public final void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}
	
	public static final int REQUEST_TOKEN_WITH_PWD = 1;
    public static final int USER_REGISTER = 2;
    public static final int REFRESH_TOKEN = 3;
    public static final int CHECK_USERNAME = 4;
    
}
