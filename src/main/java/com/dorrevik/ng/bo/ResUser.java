/*
 * Response carrying one user's id, name, number, avatar and last login date.
 */
package com.dorrevik.ng.bo;

public class ResUser extends BaseBo {
	public UserInfo data;

	public static class UserInfo {
		public String mid;
		public String name;
		public String num;
		public String avatar;
		public String lastLoginDate;
	}
}
