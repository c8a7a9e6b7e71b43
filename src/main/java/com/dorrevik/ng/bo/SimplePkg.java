/*
 * Pair of a package name and an app name, both given to the constructor.
 */
package com.dorrevik.ng.bo;

public class SimplePkg {
	public String pkgName;
	public String appName;
	public SimplePkg(String pkgName, String appName) {
		this.pkgName = pkgName;
		this.appName = appName;
	}
}
