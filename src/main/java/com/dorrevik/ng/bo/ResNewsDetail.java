/*
 * Response carrying one NewsInfo in data beside the inherited status fields.
 */
package com.dorrevik.ng.bo;

public class ResNewsDetail extends BaseBo {
	public NewsInfo data;
}
