/*
 * Sub-comment response whose data is a single string beside the status fields.
 */
package com.dorrevik.ng.bo;

public class ResSubCommentResult extends BaseBo{
	
	public String data;

}
