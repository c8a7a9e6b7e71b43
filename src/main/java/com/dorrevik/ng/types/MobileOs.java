/*
 * Mobile operating system kinds; each constant's string name is identical to its constant name and
 * is read back through getName.
 */
package com.dorrevik.ng.types;

public enum MobileOs {

	BLACK_BERRY("BLACK_BERRY"), // 黑莓
	SYMBIAN("SYMBIAN"), // 塞班
	ANDROID("ANDROID"), // 安卓
	IOS("IOS"), // 苹果IOS
	WINDOWS_PHONE("WINDOWS_PHONE"), // 微软wp
	LINUX("LINUX"), // 电脑Linux OS
	WINDOWS_MOBILE("WINDOWS_MOBILE"),
	OTHER("OTHER"), JAVA("JAVA");// 老牌JAVA

	private String name;

	private MobileOs(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

}
