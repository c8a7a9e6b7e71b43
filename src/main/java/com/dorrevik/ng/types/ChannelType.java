package com.dorrevik.ng.types;

/**
 * 频道类型
 */
public enum ChannelType {
	/**
	 * Each constant carries a lowercase string, which getValue returns.
	 */
	INDEX("index"), DYNAMIC("dynamic"), SMS("sms");
	private String cate;

	private ChannelType(String cate) {
		this.cate = cate;
	}

	public final String getValue() {
		return cate;
	}

}
