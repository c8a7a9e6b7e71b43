package com.dorrevik.ng.download;

/**
 * <p>
 * 描述：安装操作的状态 。
 * </p>
 */
public enum InstallState {
    /**
     * 开始
     */
    START,
    /**
     * 结束
     */
    DONE,
    /**
     * 出错
     */
    ERROR;
}
