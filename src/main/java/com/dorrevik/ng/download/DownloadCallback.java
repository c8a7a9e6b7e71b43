package com.dorrevik.ng.download;

/**
 * 用于反馈下载任务状态的回调
 *
 */
public interface DownloadCallback {

	/** 安装事件 */
	void onEvent(InstallState state);
}
