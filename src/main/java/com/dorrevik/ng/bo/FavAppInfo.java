/*
 * Favourite-app entry holding an id, a display name and an icon string.
 */
package com.dorrevik.ng.bo;

public class FavAppInfo {
	public int mId;
	public String mName;
	public String mIcon;
}
