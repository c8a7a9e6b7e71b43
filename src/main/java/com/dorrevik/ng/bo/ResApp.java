/*
 * Response carrying one AppInfo in data beside the inherited status fields.
 */
package com.dorrevik.ng.bo;

public class ResApp extends BaseBo {
	public AppInfo data;
}
