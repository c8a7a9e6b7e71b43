/*
 * Response carrying one AccountInfo in data beside the inherited status fields.
 */
package com.dorrevik.ng.bo;

public class ResAccount extends BaseBo {
	public AccountInfo data;
}
