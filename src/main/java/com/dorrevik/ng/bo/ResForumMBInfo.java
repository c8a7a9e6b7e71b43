/*
 * Forum member profile: id, user, role and grade names, level, point and other stat strings, and
 * an avatar.
 */
package com.dorrevik.ng.bo;

public class ResForumMBInfo {
	public int MID;
	public String USER_NAME;
	public String ROLE_NAME;
	public String GRADE_NAME;
	public String LEVEL;
	public String REPUTION;
	public String ATTRACTION;
	public String POINT;
	public String CLZ;
	public String AVATAR;

}
