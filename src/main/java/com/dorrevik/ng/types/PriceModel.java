/*
 * Pricing kinds, each with a string name and a numeric id looked up from a static map.
 */
package com.dorrevik.ng.types;

public enum PriceModel {

	FREE("FREE"), TEMPORARILY_FREE("TEMPORARILY_FREE"), CHARGE_BY_ITEMS(
			"CHARGE_BY_ITEMS"), // 只收费对象为按道具
	CHARGE_BY_TIME_AND_ITEMS("CHARGE_BY_TIME_AND_ITEMS"); // 收费对象为按时间和按道具

	private String name;

	private PriceModel(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	public final int getId() {
		// Ids are 0, 1, 3 and 4, and no constant has 2; every constant needs an entry in
		// TypeMapping, otherwise unboxing null here throws.
		return TypeMapping.get(name);
	}

	private static java.util.HashMap<String, Integer> TypeMapping = new java.util.HashMap<String, Integer>();
	static {
		TypeMapping.put(PriceModel.FREE.getName(), 0);
		TypeMapping.put(PriceModel.TEMPORARILY_FREE.getName(), 1);
		TypeMapping.put(PriceModel.CHARGE_BY_ITEMS.getName(), 3);
		TypeMapping.put(PriceModel.CHARGE_BY_TIME_AND_ITEMS.getName(), 4);
	}

}
