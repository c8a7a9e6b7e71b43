/*
 * Response carrying an array of AppInfo records beside the inherited status fields.
 */
package com.dorrevik.ng.bo;

public class ResApps extends BaseBo {
	public AppInfo[] data;
}
