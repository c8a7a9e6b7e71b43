/*
 * Task codes 1 to 9, the same as ActionType's codes but without 13 and 14; findByValue returns
 * null for unknown codes.
 */
package com.dorrevik.ng.types;

public enum TaskType {
	FIRST_LOGIN(1), BIND_PHONE_NUM(2), SHARE_CLIENT_APP(3), SHARE_GAME(4), DOWN_GAME(
			5), PUBLISH_OR_REPLY_COMMENT(6), FIRST_INSTALL(7), FIRST_PLAY(8), FIRST_USE(
			9);

	private int type;

	private TaskType(int type) {
		this.type = type;
	}

	public final int getValue() {
		return type;
	}

	public static TaskType findByValue(int value) {
		for (TaskType v : values()) {
			if (v.getValue() == value) {
				return v;
			}
		}
		return null;
	}

}
