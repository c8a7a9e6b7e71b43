/*
 * Forum sort orders with integer codes 1 and 2; findByValue returns null for any other code.
 */
package com.dorrevik.ng.types;

public enum ForumSort {
	HOST(1), NEWEST(2);
	private int type;

	private ForumSort(int type) {
		this.type = type;
	}

	public final int getValue() {
		return type;
	}

	public static ForumSort findByValue(int value) {
		for (ForumSort v : values()) {
			if (v.getValue() == value) {
				return v;
			}
		}
		return null;
	}
}
