/*
 * Top-up history response; each entry records time, wallet amounts, order number and payment
 * channel name.
 */
package com.dorrevik.ng.bo;

public class ResRecharge extends BaseBo {
	public RechargeInfo[] histories;

	public static class RechargeInfo {
		public String time;
		public String walletMoney;
		public String moneyAct;
		public String orderNo;
		public String payChannelName;
	}
}
