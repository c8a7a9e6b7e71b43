/*
 * Uninstalls a package either silently through su or through the system uninstall screen. The
 * silent path is taken when root is known to be available and the one-key setting is on. Silent
 * uninstalls run as UninstallTask on a one-thread executor. DONE posts a success toast through a
 * private handler thread, ERROR falls back to the system screen, and START is ignored.
 */
package com.dorrevik.ng.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.util.CacheTimeUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 描述： 卸载管理类
 */
public class UninstallManager {
    public static final String TAG = UninstallManager.class.getName();
    private static UninstallManager instance;

    private ExecutorService executor = Executors.newFixedThreadPool(1);
    
    private Handler handler;

    private UninstallManager() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        // The toast runs on this handler's own thread, not on the executor thread that reports
        // DONE.
        handler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                DLApp.showToastRes(R.string.tips_uninstall_success);
                return true;
            }
        });
    }

    public static synchronized UninstallManager getInstance() {
        if (instance == null) {
            instance = new UninstallManager();
        }
        return instance;
    }

    /**
     * 卸载应用
     * 
     * @param context
     * @param packageName
     *            应用的包名
     */
    public void uninstall(final Context context, final String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }

        // Uses the same root gate as InstallManager: the check starts while the setting is unset
        // or true. Because the check is asynchronous, the call that starts it can still take the
        // system screen when the gate below finds rootAvailable false.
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
                    case DONE:
                        handler.sendEmptyMessage(0);
                        break;
                    case ERROR:
                        openUninstallIntent(context, packageName);
                        break;
                    }
                }
            };
            UninstallTask task = new UninstallTask(this, callback, packageName);
            executor.execute(task);
        } else {
            openUninstallIntent(context, packageName);
        }
    }

    public static void openUninstallIntent(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            // Builds a package: URI such as package:com.example.app. NEW_TASK lets a non-Activity
            // context start the screen, and an empty name does nothing.
            Uri uri = Uri.parse("package:" + packageName);
            Intent intent = new Intent(Intent.ACTION_DELETE, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

}
