/*
 * Topic kinds with integer codes 0 to 3, a code-to-constant lookup and a Gson deserializer that
 * uses it.
 */
package com.dorrevik.ng.types;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public enum TopicType {
	ALL(0), TOPIC(1), GIFT(2), NEWS(3);
	private int type;

	private TopicType(int type) {
		this.type = type;
	}

	public final int getValue() {
		return type;
	}

	public static TopicType findByValue(int value) {
		for (TopicType v : values()) {
			if (v.getValue() == value) {
				return v;
			}
		}
		return null;
	}

	public static final class TopicTypeDeserializer implements JsonDeserializer<TopicType> {

		@Override
		public TopicType deserialize(JsonElement json, Type t, JsonDeserializationContext context) {
			// A non-numeric element makes getAsInt throw; numbers outside 0 to 3 deserialize to
			// null.
			return TopicType.findByValue(json.getAsInt());
		}

	}
}
