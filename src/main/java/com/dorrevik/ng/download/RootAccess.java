/*
 * Starts at most one background root check per process. It keeps the result both in rootAvailable
 * and in the SETTINGS_INSTALL_ONE_KEY setting, which InstallManager and UninstallManager read
 * before a silent install or uninstall.
 */
package com.dorrevik.ng.download;

import com.dorrevik.ng.util.CacheTimeUtil;

/**
 * <p>
 * 描述：检测root权限的类。
 * </p>
 */
public final class RootAccess {
    /**
     * 是否已经启动了检测root可用性的线程。
     */
    private static boolean checkStarted = false;
    /**
     * root是否可用。在root检测完成的回调函数中设定。
     */
    public static boolean rootAvailable = false;

    /**
     * 通过su执行命令，异步检测设备是否已root，结果保存至设置中。只启动一次。
     */
    public static synchronized void checkRoot() {
        if (checkStarted) {
            return;
        }

        checkStarted = true;
        RootCallback callback = new RootCallback() {
            @Override
            public void onResult(int result) {
                // Only exit code 0 counts as root; the 255 and -1 that RootChecker reports are
                // both stored as false.
                rootAvailable = (result == 0);
                CacheTimeUtil.putBoolean("SETTINGS_INSTALL_ONE_KEY", rootAvailable);
            }
        };
        RootChecker rootChecker = new RootChecker(callback);
        rootChecker.start();
    }
    
    /**
     * 描述：检测root权限完成后用来接收结果的回调函数接口。
     */
    public interface RootCallback {
        /**
         * 通知外部，root权限的状态。
         * 
         * @param exitCode
         *            后台shell运行完成后的返回值，交给外部处理。
         */
        void onResult(int exitCode);
    }

}
