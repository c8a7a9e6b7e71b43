/*
 * Decides how a downloaded APK is installed. A missing file removes its database row and stops.
 * The app's own package always goes to the system installer. Other packages are installed silently
 * through su when root is known to be available, and otherwise through the system installer.
 * Silent installs are queued as InstallTask runs on a one-thread executor. Their START, DONE and
 * ERROR events update the download state by url, post a success toast through a private handler
 * thread, or fall back to the installer.
 */
package com.dorrevik.ng.download;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.download.DownloadInfo.DownloadStatus;
import com.dorrevik.ng.util.CacheTimeUtil;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 描述： 安装管理类
 */
public class InstallManager {
    public static final String TAG = InstallManager.class.getName();
    private static InstallManager instance;

    /**
     * A single worker thread, so silent installs run one at a time in the order they were
     * submitted.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    private Handler handler;

    private InstallManager() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        // The looper belongs to its own HandlerThread, so the success toast is shown from there
        // and not from the executor thread that reports DONE; every message shows the same toast.
        handler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                DLApp.showToastRes(R.string.tips_install_success);
                return true;
            }
        });
    }

    public static synchronized InstallManager getInstance() {
        if (instance == null) {
            instance = new InstallManager();
        }
        return instance;
    }

    /**
     * 判断设备是否可以一键安装。
     * 
     * @return 始终返回false。
     */
    public static boolean isSupported() {
        return false;
    }
    
    /**
     * 安装应用
     * 
     * @param url
     *            下载地址。
     * @param path
     *            保存路径。若对应文件不存在，删除数据库条目。
     */
    public void install(final String url, final String path) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
            return;
        }
        
        File file = new File(path);
        if (!file.exists()) {
            DLApp.showToastRes(R.string.apk_deleted);
            DownloadDb.delete("url=?", new String[] { url });
            return;
        }
        
        String packageName = DownloadManager.getInstance().getApkPackageName(path);
        // Installing over the running app itself always goes through the system installer, never
        // through the root path.
        if (!TextUtils.isEmpty(packageName) && packageName.equals(DLApp.instance.getPackageName())) {//如果是自身升级的话，则强制用户提示启动安装
            openApkFile(path);
            return;
        }
        
        // The default of true starts the check on first use; RootChecker writes its result back
        // into this same setting, and the gate below reads it with default false. Because
        // checkRoot only starts a thread, rootAvailable can still be false on the call that starts
        // it, so that install goes to the system installer.
        if (CacheTimeUtil.getBoolean("SETTINGS_INSTALL_ONE_KEY", true)) {
            // 检测root。检测完成后，结果保存至设置中。
            RootAccess.checkRoot(); // 异步。
        }

        // 设置为需要root，且设备root可用。
        if (RootAccess.rootAvailable && CacheTimeUtil.getBoolean("SETTINGS_INSTALL_ONE_KEY", false)) {
            DownloadCallback callback = new DownloadCallback() {
                @Override
                public void onEvent(InstallState event) {
                    switch (event) {
                    case START:
                        // 安装开始时更新数据库中的下载状态。
                        DownloadDb.setStateByUrl(url, DownloadStatus.INSTALLING.getData());
                        break;
                    case DONE:
                        handler.sendEmptyMessage(0);
                        break;
                    // A failed silent install resets the row to LOADED before handing the file to
                    // the system installer.
                    case ERROR:
                        // 如果安装失败，则进行正常安装
                        DownloadDb.setStateByUrl(url, DownloadStatus.LOADED.getData());
                        openApkFile(path);
                        break;
                    }
                }
            };
            InstallTask task = new InstallTask(path,
                    InstallMode.INSTALL, callback);
            getInstance().executor.execute(task);
        } else {
            openApkFile(path);
        }
    }

    /**
     * 安装指定路径的应用程序
     * 
     * @param path
     *            安装包的路径。
     */
    private static void openApkFile(String path) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse("file://" + path); // 待安装应用程序路径
        String type = "application/vnd.android.package-archive";
        intent.setDataAndType(uri, type);
        DLApp.instance.startActivity(intent);
    }
    
    public enum InstallMode {
        INSTALL,
        UPDATE,
    }
}
