/*
 * Forum detail with name, icon, wap url, topic and reply counts, and an array of member roles.
 */
package com.dorrevik.ng.bo;

public class ResForumDetail {
	public String NAME;
	public String ICON;
	public String OFFICIAL_WAP_URL;
	public int TOPIC_CNT;
	public int REPLY_CNT;
	public Roles[] ROLES;
	public String CLZ;

	public static class Roles {
		public int MEMBER_ID;
		public String MEMBER_INFO;
		public int ROLE_ID;
		public String ROLE_NAME;
		public String CLZ;
	}
}
