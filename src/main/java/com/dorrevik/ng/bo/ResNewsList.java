/*
 * Response carrying an array of NewsInfo records beside the inherited status fields.
 */
package com.dorrevik.ng.bo;

public class ResNewsList extends BaseBo {
	public NewsInfo[] data;
}
