/*
 * Error code and message fields shared by OAuth reply types.
 */
package com.dorrevik.ng.oauth;

import java.io.Serializable;

public class OAuthErrorMsg implements Serializable{
	private static final long serialVersionUID = 1L;
	public int code;
	public String msg;
}
