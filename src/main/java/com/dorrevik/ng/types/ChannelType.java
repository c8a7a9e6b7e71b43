/*
 * Channel kinds, each carrying the lowercase string code returned by getValue.
 */
package com.dorrevik.ng.types;

/**
 * 频道类型
 */
public enum ChannelType {
	INDEX("index"), DYNAMIC("dynamic"), SMS("sms");
	private String value;

	private ChannelType(String value) {
		this.value = value;
	}

	public final String getValue() {
		return value;
	}

}
