/*
 * Runs one root install of an APK path by piping pm commands into su through ShellCommand, then
 * reports the outcome to a DownloadCallback. START is sent only when the file exists, and DONE or
 * ERROR follows it; a missing file produces no event at all.
 */
package com.dorrevik.ng.download;

import android.text.TextUtils;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.download.InstallManager.InstallMode;
import com.dorrevik.ng.providers.DorrevikDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 描述：安装应用的任务。 
 * </p>
 */
public final class InstallTask extends Thread {
    /**
     * apk的本地路径
     */
    private String apkPath;
    /**
     * 事件回调.
     */
    private DownloadCallback listener;

    /**
     * 安装模式
     */
    private InstallMode mode;

    /**
     * 
     * @param apkPath
     *            apk路径
     * @param mode
     *            安装模式
     * @param listener
     *            事件回调
     */
    public InstallTask(String apkPath, InstallMode mode,
            DownloadCallback listener) {
        this.apkPath = apkPath;
        this.listener = listener;
        this.mode = mode;
    }

    /**
     * 安装应用
     */
    @Override
    public void run() {
        String packageName = "";
        if (DLApp.instance != null) {
            // The package name is looked up by save path and used only for the UPDATE uninstall
            // step; it stays empty when DLApp.instance is null.
            packageName = DorrevikDatabase.getInstance(DLApp.instance).
                    getPackageNameBySavePath(apkPath);
        }


        try {
            File file = new File(apkPath);
            if (file.exists()) {
                listener.onEvent(InstallState.START);
                final int delayLimit = 20000;
                List<String> cmds = new ArrayList<String>();
                if (mode == InstallMode.UPDATE) {
                    // UPDATE first runs pm uninstall with -k, which keeps the app's data, before
                    // the reinstall.
                    cmds.add("LD_LIBRARY_PATH=/vendor/lib:/system/lib pm uninstall -k "
                            + ShellCommand.quote(packageName));
                }
                cmds.add("LD_LIBRARY_PATH=/vendor/lib:/system/lib pm install -r "
                        + ShellCommand.quote(apkPath));
                ShellCommand command = new ShellCommand(cmds);
                command.start();
                command.join(delayLimit);
                // ShellCommand raises its initial 257 to 258 once su starts, so any other value
                // means su ran. In that case the code polls every 200 ms until the thread ends,
                // with no further time limit; otherwise the shell thread is interrupted and 257
                // yields ERROR.
                int exitCode = command.getExitCode();
                // 退出码仍为初始值257，表示su进程未启动
                if (exitCode != 257) {
                    while (!command.isFinished()) {
                        Thread.sleep(200);
                    }
                    exitCode = command.getExitCode();
                } else {
                    command.interrupt();
                }
                String output = command.getOutput();
                InstallState state = InstallState.DONE;

                // The output is the shell's error stream, and a null output counts as empty. An
                // exit code of 0 with output containing Failure still gives ERROR.
                if (exitCode != 0 || (!TextUtils.isEmpty(output) && output.contains("Failure"))) {
                    state = InstallState.ERROR; // 返回码为0且输出不含Failure时，安装成功。
                }

                listener.onEvent(state);
            }
        } catch (InterruptedException e) {
            listener.onEvent(InstallState.ERROR);
        } catch (Exception e) {
            listener.onEvent(InstallState.ERROR);
        }
    }

}
