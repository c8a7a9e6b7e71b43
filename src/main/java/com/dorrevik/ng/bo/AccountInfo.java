/*
 * Serializable account record that supplies a lookup key built from three of its ids.
 */
package com.dorrevik.ng.bo;

import com.dorrevik.ng.common.KeyProvider;

import java.io.Serializable;

public class AccountInfo implements KeyProvider, Serializable {

	private static final long serialVersionUID = 1L;
	public int id;
	
	public int channelId;
	
	public String account;
	public String password;
	public String expireDate;
	public String itemName;
	public String itemDescription;
	public int itemId;
	
	
	/**
	 * Joins id, channelId and itemId with '#', so id 5, channel 12 and item 3 give "5#12#3".
	 */
	@Override
	public String getKey() {
		return new StringBuilder(String.valueOf(id)).append("#")
				.append(channelId).append("#").append(itemId).toString();
	}

}
