/*
 * Checked exception that carries, besides its message, the DownloadStatus an item should move to,
 * so whoever catches it can read the target state from the exception.
 */
package com.dorrevik.ng.download;

import com.dorrevik.ng.download.DownloadInfo.DownloadStatus;

/**
 * <p>
 * 描述：定义检测到某些异常时抛出的异常，方便从异常中获取其对应条目应该出现的状态。
 * </p>
 */
public final class InstallException extends Exception {

    /**
     * 抛出异常时所试图设置的下载状态。
     */
    public DownloadStatus status;

    /**
     * @param downloadStatus 下载状态 
     * @param message 异常提示信息
     */
    public InstallException(DownloadStatus downloadStatus, String message) {
        super(message);
        this.status = downloadStatus;
    }

}
