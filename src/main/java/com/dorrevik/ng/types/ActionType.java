/*
 * Action codes as integers, with a lookup from code to constant and a Gson deserializer built on
 * it.
 */
package com.dorrevik.ng.types;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public enum ActionType {
	/**
	 * Codes run 1 to 9, then 13 and 14; 10 to 12 have no constant.
	 */
	FIRST_LOGIN(1), BIND_PHONE_NUM(2), SHARE_CLIENT_APP(3), SHARE_GAME(4), DOWN_GAME(
			5), PUBLISH_OR_REPLY_COMMENT(6), FIRST_INSTALL(7), FIRST_PLAY(8), FIRST_USE(
			9), FIRST_CHARGE(13), BBS_PUBLISCH_OR_COMMENT(14);
	private int value;

	private ActionType(int value) {
		this.value = value;
	}

	public final int getValue() {
		return value;
	}

	/**
	 * Linear scan over values(); an unknown code such as 10 yields null rather than an exception.
	 */
	public static ActionType findByValue(int value) {
		for (ActionType v : values()) {
			if (v.getValue() == value) {
				return v;
			}
		}
		return null;
	}

	public static final class ActionTypeDeserializer implements JsonDeserializer<ActionType> {

		@Override
		public ActionType deserialize(JsonElement json, Type t, JsonDeserializationContext context) {
			// getAsInt throws for non-numeric JSON; unknown numbers become null.
			return findByValue(json.getAsInt());
		}

	}
}
