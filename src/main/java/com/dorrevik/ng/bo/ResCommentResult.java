/*
 * Comment-post response whose data is a single int beside the status fields.
 */
package com.dorrevik.ng.bo;

public class ResCommentResult extends BaseBo{

	public int data;

	
}
