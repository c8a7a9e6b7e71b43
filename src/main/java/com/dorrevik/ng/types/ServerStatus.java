/*
 * Server lifecycle states, each holding a string name that getDescription returns and an id from a
 * static map.
 */
package com.dorrevik.ng.types;

/**
 * 服务器状态
 * 
 */
public enum ServerStatus {
	HERALD("HERALD"), PRIVATE_TEST("PRIVATE_TEST"), PUBLIC_TEST("PUBLIC_TEST"), ON_OPERATING(
			"ON_OPERATING"), CLOSE("CLOSE"), SUSPEND("SUSPEND"), BETA("BETA");

	private String name;

	private ServerStatus(String name) {
		this.name = name;
	}

	public final String getDescription() {
		return name;
	}

	/**
	 * Ids follow declaration order, from HERALD 1 up to BETA 7; a constant missing from the map
	 * would make this throw while unboxing null.
	 */
	public final int getId() {
		return TypeMapping.get(name);
	}

	private static java.util.HashMap<String, Integer> TypeMapping = new java.util.HashMap<String, Integer>();
	static {
		TypeMapping.put(ServerStatus.HERALD.getDescription(), 1);
		TypeMapping.put(ServerStatus.PRIVATE_TEST.getDescription(), 2);
		TypeMapping.put(ServerStatus.PUBLIC_TEST.getDescription(), 3);
		TypeMapping.put(ServerStatus.ON_OPERATING.getDescription(), 4);
		TypeMapping.put(ServerStatus.CLOSE.getDescription(), 5);
		TypeMapping.put(ServerStatus.SUSPEND.getDescription(), 6);
		TypeMapping.put(ServerStatus.BETA.getDescription(), 7);
	}
}
