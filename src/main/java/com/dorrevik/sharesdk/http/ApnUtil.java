/*
 * Reads the extra info string of the active network through ConnectivityManager; Locale.US keeps
 * the lower-casing the same whatever the device language.
 */
package com.dorrevik.sharesdk.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/**
 * 当前移动网络的接入点
 */
public class ApnUtil {

	/**
	 * The access point name of the active mobile network in lower case (compare with ApnNet), or ""
	 * when there is none.
	 */
	public static String getApnType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// Both nulls lead to the same empty result, so callers never get null.
		if (info == null || info.getExtraInfo() == null) {
			return "";
		}
		return info.getExtraInfo().toLowerCase(Locale.US);
	}
}
