/*
 * Response status fields (code, message and ttl) inherited by the response classes that extend it.
 */
package com.dorrevik.ng.bo;

public class BaseBo {
	public int statusCode;
	public String msg;
	public int ttl;
}
