/*
 * Resource kinds with integer codes 1, 2 and 5; findByValue scans the constants and returns null
 * for any other code.
 */
package com.dorrevik.ng.types;

public enum ResourceType {

	GAME(1), SOFTWARE(2), NETGAME(5);

	private int type;

	private ResourceType(int type) {
		this.type = type;
	}

	public final int getValue() {
		return type;
	}

	public static ResourceType findByValue(int value) {
		for (ResourceType v : values()) {
			if (v.getValue() == value) {
				return v;
			}
		}
		return null;
	}

}
