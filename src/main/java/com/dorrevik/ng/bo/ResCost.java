/*
 * Spending history response; each entry records time, wallet amounts, order number and app name.
 */
package com.dorrevik.ng.bo;

public class ResCost extends BaseBo {
	public CostInfo[] histories;

	public static class CostInfo {
		public String time;
		public String walletMoney;
		public String moneyAct;
		public String orderNo;
		public String appName;
	}
}
