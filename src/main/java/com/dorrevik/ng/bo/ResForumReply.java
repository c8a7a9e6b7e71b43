/*
 * Forum reply with floor, member and content data, plus an array of the earlier replies it quotes.
 */
package com.dorrevik.ng.bo;

public class ResForumReply {
	public int ID;
	public int STATUS;
	public int TOPIC_ID;
	public int FLOOR_ID;
	public int MEMBER_ID;
	/**
	 * Starts as true, so a reply counts as valid unless something sets it to false.
	 */
	public boolean IS_VALID=true;
	public String REPLY_CONTENT;
	public int FORUM_ID;
	public String POST_DATE;
	public String MEMBER_INFO;
	public String MEMBER_ICON;
	public String CLZ;
	public QuoteReply[] QUOTE_REPLIES;

	public static class QuoteReply {
		public int FLOOR_ID;
		public int STATUS;
		public String POST_DATE;
		public String REPLY_CONTENT;
		public String MEMBER_INFO;
	}
}
