/*
 * Forum response header holding a CLZ string, a numeric CODE and a MSG text.
 */
package com.dorrevik.ng.bo;

public class BaseForumBo {
	public String CLZ;
	public int CODE;
	public String MSG;
}
