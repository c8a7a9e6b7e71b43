/*
 * Installed-app entry: id, name, icon and the local package name.
 */
package com.dorrevik.ng.bo;

public class InstallAppInfo {
	public int mId;
	public String mName;
	public String mIcon;
	public String localPkg;
}
