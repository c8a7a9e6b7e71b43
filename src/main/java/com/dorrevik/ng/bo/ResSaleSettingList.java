/*
 * Response carrying an array of SaleSettingInfo records beside the inherited status fields.
 */
package com.dorrevik.ng.bo;

public class ResSaleSettingList extends BaseBo {
	public SaleSettingInfo[] data;
}
