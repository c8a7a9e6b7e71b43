/*
 * Serializable sale setting for an app item, with stock, sale count, item details and start and
 * end dates.
 */
package com.dorrevik.ng.bo;

import java.io.Serializable;

public class SaleSettingInfo implements Serializable,Comparable<SaleSettingInfo> {
	private static final long serialVersionUID = 1L;
	public int id;
	public int stocks;
	public String saleSettingStartDate;
	public int saleCnt;
	public AppInfo channelTO;
	public int itemId;
	public String itemName;
	public String description;
	public String saleSettingEndDate;
	/**
	 * Sorts by stocks in descending order (stock 5 before 3); equal stocks fall back to string
	 * order of saleSettingStartDate, which must then be non-null.
	 */
	@Override
	public int compareTo(SaleSettingInfo another) {
		return stocks>another.stocks ? -1 : ((stocks<another.stocks) ? 1 : saleSettingStartDate.compareTo(another.saleSettingStartDate)) ;
	}
}
