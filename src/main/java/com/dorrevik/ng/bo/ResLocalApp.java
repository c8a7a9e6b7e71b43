/*
 * Response pairing local package names with their app info.
 */
package com.dorrevik.ng.bo;

public class ResLocalApp extends BaseBo {
	public LocalAppInfo[] data;

	public static final class LocalAppInfo implements Comparable<LocalAppInfo> {
		public String pkgName;
		public AppInfo channel;

		/**
		 * Orders by channel.initial, ignoring case; channel and its initial must be non-null on
		 * both sides.
		 */
		public final int compareTo(LocalAppInfo another) {
			return channel.initial.compareToIgnoreCase(another.channel.initial);
		}
	}
}
