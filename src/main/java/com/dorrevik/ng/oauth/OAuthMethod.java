package com.dorrevik.ng.oauth;

public enum OAuthMethod {

	METHOD_REQUEST_TOKEN_WITH_PWD("/auth2/request_token_with_pwd", 1), 
	METHOD_USER_REGISTER("/auth2/user/register", 2),
	METHOD_REFRESH_TOKEN("/auth2/refresh_token", 3),
	METHOD_CHECK_USERNAME("/auth2/user/checkusername", 4),;
	
	private String description;
	private int requestCode;
	
	private OAuthMethod(String description, int requestCode) {
		this.description = description;
		this.requestCode = requestCode;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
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
