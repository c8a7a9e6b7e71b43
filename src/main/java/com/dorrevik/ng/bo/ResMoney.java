/*
 * Balance response whose data holds one money amount as a double.
 */
package com.dorrevik.ng.bo;

public class ResMoney extends BaseBo {
	public MoneyInfo data;

	public static class MoneyInfo {
		public double money;
	}
}
