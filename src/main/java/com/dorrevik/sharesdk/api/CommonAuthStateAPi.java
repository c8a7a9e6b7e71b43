/*
 * Answers whether a share platform currently holds an authorization. It looks up the platform name
 * in a string resource array and asks the matching platform object held by ShareSDk. One shared
 * instance is created lazily, and Activity arguments after the first are ignored.
 */
package com.dorrevik.sharesdk.api;

import android.app.Activity;

import com.dorrevik.sharesdk.R;
import com.dorrevik.sharesdk.ShareSDk;

/**
 * 各平台授权状态
 */
public class CommonAuthStateAPi {

	private static CommonAuthStateAPi commAuthStateInstance = null;

	private String[] platforms = null;
	private Activity aty = null;

	public CommonAuthStateAPi(Activity aty) {
		platforms = aty.getResources().getStringArray(
				R.array.dorrevik_sharesdk_all_platforms);
		this.aty = aty;
	}

	public static CommonAuthStateAPi getInstance(Activity aty) {
		if (commAuthStateInstance == null) {
			commAuthStateInstance = new CommonAuthStateAPi(aty);
		}
		return commAuthStateInstance;
	}

	/**
	 * whichPlatform indexes the resource array, so it must lie within its length. Any name other
	 * than SinaWeibo, TencentWeibo or RenRenNet returns false.
	 */
	public boolean isAuthed(int whichPlatform) {
		String platform = platforms[whichPlatform];
		boolean isAuth = false;

		if (platform.equals("SinaWeibo")) {
			isAuth = ShareSDk.retOverAllPlatformsInstance().retSinaPlatform()
					.isAuthed();
		} else if (platform.equals("TencentWeibo")) {
			isAuth = ShareSDk.retOverAllPlatformsInstance()
					.retTencentPlatform().isAuthed();
		} else if (platform.equals("RenRenNet")) {
			isAuth = ShareSDk.retOverAllPlatformsInstance().retRenRNPlatform()
					.isAuthed();
		}

		return isAuth;
	}

}
