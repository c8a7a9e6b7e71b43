/*
 * Callback through which each platform wrapper reports whether its share succeeded.
 */
package com.dorrevik.sharesdk.platforms;

/**
 * @Description:各平台分享回调接口
 */
public interface ShareStateListener {
	void onShareState(boolean isShared);
}
