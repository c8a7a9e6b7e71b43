/*
 * Response whose data is a single string beside the status fields.
 */
package com.dorrevik.ng.bo;

public class ResPwd extends BaseBo {
	public String data;
}
