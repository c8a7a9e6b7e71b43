/*
 * Full forum topic: content, counters, bonus amounts, access and lock flags, edit info and poll
 * data.
 */
package com.dorrevik.ng.bo;

public class ResForumTopicDetail {
	public int TOPIC_ID;
	public int FORUM_ID;
	public String FORUM_TITLE;
	public int VIEW_CNT;
	public String TITLE;
	public String POST_DATE;
	public String MEMBER_INFO;
	public String MEMBER_ICON;
	public int REPLY_CNT;
	public boolean IS_RECOMEND;
	public String CONTENT;
	public boolean IS_LOGIN_VISIBALE;
	public boolean IS_REPLY_LOCKED;
	public boolean IS_LOCKED;
	public int MEMBER_ID;
	public String[] PICS;
	public int BONUS_MONEY;
	public int BONUS_POINT;
	public int BONUS_ATTRACTION;
	public String CLZ;
	public boolean IS_BOUNS;
	public boolean IS_EXCEL;
	public boolean IS_FAV_TOPIC;
	public boolean SHOW_NEED_LOGIN;
	public boolean SHOW_NEED_REPLY;
	public boolean IS_POLL;
	public boolean IS_SHOW_POLL_RESULT;
	public TopicPoll TOPIC_POLL;
	
	public boolean ACCEPT_REPLY_NOTICE;
	public String EDIT_INFO;
	public boolean EDITABLE;
	public boolean HIDEN_CONTENT;
	public boolean IS_ARICHIVE;
	
	/**
	 * Single poll choice with its vote count and the id of the poll it belongs to.
	 */
	public static class TopicOption {
		public int ID;
		public String NAME;
		public int POLL_CNT;
		public int TOPIC_POLL_ID;
	}
	
	/**
	 * Poll settings and totals, with options listing its choices as TopicOption entries.
	 */
	public static class TopicPoll {
		public int ID;
		public int ALLOW_POLL_CNT;
		public int TOTAL_POLL_CNT;
		public String CREATED_DATE;
		public String EXPIRED_DATE;
		public String CLZ;
		public boolean IS_MULTIPLEX;
		public boolean IS_EXPIRED;
		public int STATUS;
		public int POLL_MEMBER_CNT;
		public TopicOption[] options;
	}

}
