/*
 * Forum topic summary row: ids, title, dates, view and reply counts, picture urls, poster info,
 * and flags for recommendation, visibility, locking, polls and bonuses.
 */
package com.dorrevik.ng.bo;

public class ResForumInfo {
	public int FORUM_ID;
	public int VIEW_CNT;
	public int SHOW_POSITION_TYPE;
	public int TOPIC_ID;
	public String TITLE;
	public String POST_DATE;
	public String FORUM_TITLE;
	public int REPLY_CNT;
	public int RESOURCE_TYPE;
	public boolean IS_RECOMEND;
	public boolean IS_LOGIN_VISIBALE;
	public boolean IS_REPLY_VISIBALE;
	public String MEMBER_INFO;
	public String LAST_REPLIED_BY_INFO;
	public String MEMBER_ICON;
	public boolean IS_BOUNS;
	public String CONTENT;
	public boolean IS_LOCKED;
	public boolean IS_REPLY_LOCKED;
	public boolean IS_POLL;
	public int MEMBER_ID;
	public String[] PICS;
	public String CLZ;
	public boolean IS_EXCEL;

}
