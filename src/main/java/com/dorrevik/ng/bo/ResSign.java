/*
 * Sign-in status response: whether today is signed, total and continued counts, and money values
 * for daily, 7 and 30 continued sign-ins.
 */
package com.dorrevik.ng.bo;

public class ResSign extends BaseBo {
	public SignInfo data;

	public static class SignInfo {
		public boolean todayIsSignin;// 今日是否已签到
		public String desc;
		public int allCnt;
		public int continue7SiginMoney;
		public int continueCnt;
		public int dailySinginMoney;// 获得的点券
		public int continue30SiginMoney;

	}
}
