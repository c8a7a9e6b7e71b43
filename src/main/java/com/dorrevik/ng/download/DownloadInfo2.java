/*
 * Carries the fields needed to start a download and builds them from two kinds of app record;
 * fromObject picks a branch by runtime type and reads URL, size, package and version from the
 * package info that AppInfoHelper returns.
 */
package com.dorrevik.ng.download;

import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.bo.PkgInfo;
import com.dorrevik.ng.bo.ResTaskApp;
import com.dorrevik.ng.util.AppInfoHelper;

/**
 * 下载信息实体
 */
public final class DownloadInfo2 {
	/** 任务id */
	public int id;
	/** 下载地址 */
	public String url;
	/** 应用icon地址 */
	public String iconUrl;
	/** 应用名称 */
	public String name;
	/** 应用包名 */
	public String packageName;
	/** 文件大小(未保存到本地前的大小) */
	public String fileSize;
	/** 任务类型，默认-1 */
	public int type = -1;
	/** 断点续传 */
	public boolean completion = true;
	/** 版本号 */
	public int versionCode = -1;
	/** 版本名称 */
	public String versionName;
	
	public DownloadInfo2() {}
	
	public DownloadInfo2(String url){
		this.url = url;
	}
	
	/**
	 * Returns null when o is neither an AppInfo nor a TaskAppInfo, or when no package info is
	 * found, so callers must check the result. The AppInfo branch leaves id at 0, type at -1 and
	 * completion at true, while the task branch copies all three from the task.
	 */
	public static DownloadInfo2 fromObject(Object o) {
		DownloadInfo2 i = null;
		if (o instanceof AppInfo) {
			AppInfo ai = (AppInfo) o;
			PkgInfo pi = AppInfoHelper.getPkgInfo(ai);
			if (pi != null) {
				i = new DownloadInfo2();
				i.url = pi.url;
				i.iconUrl = ai.hdIcon;
				i.name = ai.name;
				i.fileSize = pi.fileSize;
				i.packageName = pi.packageName;
				try {
					// A version string that is not a plain integer, such as "1.2", or a null one
					// throws NumberFormatException, and the code falls back to -1, the same value
					// as the field default.
					i.versionCode = Integer.valueOf(pi.versionCode);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					i.versionCode = -1;
				}
				i.versionName = pi.versionName;
			}
		} else if (o instanceof ResTaskApp.TaskAppInfo) {
			ResTaskApp.TaskAppInfo ti = (ResTaskApp.TaskAppInfo) o;
			PkgInfo pi = AppInfoHelper.getPkgInfo(ti.channel);
			if (pi != null) {
				i = new DownloadInfo2();
				i.id = ti.id;
				i.type = ti.type;
				i.url = pi.url;
				i.iconUrl = ti.channel.hdIcon;
				i.name = ti.channel.name;
				i.fileSize = pi.fileSize;
				i.packageName = pi.packageName;
				i.completion = ti.isCompletion;
				try {
					i.versionCode = Integer.valueOf(pi.versionCode);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					i.versionCode = -1;
				}
				i.versionName = pi.versionName;
			}
		}
		return i;
	}
	
}
