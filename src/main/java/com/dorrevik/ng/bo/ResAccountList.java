/*
 * Response carrying an array of AccountInfo records beside the inherited status fields.
 */
package com.dorrevik.ng.bo;

public class ResAccountList extends BaseBo {
	public AccountInfo[] data;
}
