/*
 * Response carrying one SaleSettingInfo in data beside the inherited status fields.
 */
package com.dorrevik.ng.bo;

public class ResSaleSetting extends BaseBo {
	public SaleSettingInfo data;
}
