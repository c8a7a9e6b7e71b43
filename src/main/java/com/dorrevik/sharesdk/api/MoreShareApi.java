/*
 * Hands the share text, plus an image file when one exists at the given path, to the system
 * chooser with ACTION_SEND.
 */
package com.dorrevik.sharesdk.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.R;

import java.io.File;

/**
 * 系统分享: the share text, and the local image when there is one, offered to every app that takes
 * ACTION_SEND.
 */
public class MoreShareApi {

	public static void commonShare(PlatformParams params, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, params.getShareContent());
		// The image is attached only when the path is set and the file exists. Otherwise the share
		// goes out as plain text, so a missing file never stops the share.
		if (params.getShareimagePath() != null && new File(params.getShareimagePath()).exists()) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(params.getShareimagePath())));
		} else {
			intent.setType("text/plain");
		}
		// createChooser shows the titled picker every time instead of letting a default app take
		// the share.
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.dorrevik_sharesdk_title)));
	}
}
