/*
 * Turns download requests into DownloadInfo records backed by DownloadDb. An existing row for the
 * URL is reused; otherwise a new record is filled in, given a save path and inserted.
 */
package com.dorrevik.ng.download;

import android.text.TextUtils;

import com.dorrevik.ng.download.DownloadInfo.DownloadStatus;
import com.dorrevik.ng.util.StorageUtil;

import java.io.File;

/**
 * 创建下载任务
 */
public final class TaskFactory {

	protected TaskFactory() {
	}

	/**
	 * For an existing row, only the version is compared. A stored versionCode lower than the
	 * requested one sets cancelled, while an equal or higher one leaves the row and its progress
	 * as they are.
	 */
	protected static DownloadInfo createTaskFromInfo(DownloadInfo2 info) {
		DownloadInfo taskInfo = DownloadDb.queryByUrl(info.url);
		if (taskInfo == null) {
			taskInfo = new DownloadInfo();
			taskInfo.url = info.url;
			taskInfo.loaded = false;
			taskInfo.savePath = buildSavePath(info.url);
			taskInfo.status = DownloadStatus.IDEL;
			taskInfo.priority = info.type;
			taskInfo.resumable = info.completion;
			taskInfo.packageName = info.packageName;
			taskInfo.icon = info.iconUrl;
			taskInfo.name = info.name;
			taskInfo.cancelled = false;
			try {
				// A missing or non-numeric size, such as null or "12MB", becomes 0, which
				// DownloadThread treats as an unknown size.
				taskInfo.size = Long.valueOf(info.fileSize);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				taskInfo.size = 0;
			}
			DownloadDb.insertWithVersion(taskInfo, info.versionCode, info.versionName);
		}else {
			// 判断存储在数据库中的数据信息版本号是否小于新获取到的版本，如果版本号小于新获取到的版本号，
			// 则认为选择此条数据的下载产生冲突。
			// 如果版本号一致，则保持该下载的断点状态
			if(taskInfo.versionCode < info.versionCode)
				taskInfo.cancelled = true;
		}
		return taskInfo;
	}

	@Deprecated
	protected static DownloadInfo createTaskFromUrl(String url, String... params){
		DownloadInfo taskInfo = DownloadDb.queryByUrl(url);
		if (taskInfo == null) {
			// 数据库无下载任务记录 
			taskInfo = new DownloadInfo();
			taskInfo.url = url;
			taskInfo.startTime = System.currentTimeMillis();
			taskInfo.loaded = false;

			// params are positional: icon, name, package name, size. An exception such as a
			// non-numeric size is logged, and the record is still inserted without a size.
			if (params != null) {
				int paramsCount = params.length;
				try {
					if (paramsCount > 0 && !TextUtils.isEmpty(params[0]))
						taskInfo.icon = params[0];
					if (paramsCount >= 2 && !TextUtils.isEmpty(params[1]))
						taskInfo.name = params[1];
					if (paramsCount >= 3 && !TextUtils.isEmpty(params[2]))
						taskInfo.packageName = params[2];
					if (paramsCount >= 4 && !TextUtils.isEmpty(params[3]))
						taskInfo.size = Long.valueOf(params[3]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			taskInfo.savePath = buildSavePath(url);
			taskInfo.status = DownloadStatus.IDEL;
			DownloadDb.insert(taskInfo);
		}
		return taskInfo;
	}
	
	private static String buildSavePath(String url) {
		File dir = StorageUtil.getDownloadDir();
		File fileDir = new File(dir, "download");
		if (!fileDir.exists() || !fileDir.isDirectory()) {
			fileDir.mkdirs();
		}

		StringBuilder sb = new StringBuilder();
		sb.append(fileDir.getAbsolutePath());
		sb.append(File.separator);
		// The file is named by the URL's hash code, which can be negative and give a name that
		// starts with a minus sign.
		sb.append(url.hashCode());
		return sb.toString();
	}
}
