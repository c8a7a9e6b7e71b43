/*
 * Runs a single pm uninstall of one package through ShellCommand on the uninstall executor, then
 * reports START, followed by DONE or ERROR, to the callback.
 */
package com.dorrevik.ng.download;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <p>
 * 描述：卸载的任务
 * </p>
 */
final class UninstallTask implements Runnable {

    /**
     * 关联的执行器管理类
     */
    final UninstallManager owner;

    /**
     * 卸载事件回调.
     */
    private final DownloadCallback callback;

    /**
     * 卸载的包名
     */
    private final String packageName;

    /**
     * @param owner
     *            关联的卸载管理类
     * @param callback
     *            卸载事件回调
     * @param packageName
     *            卸载的包名
     */
    UninstallTask(UninstallManager owner, DownloadCallback callback,
            String packageName) {
        this.owner = owner;
        this.callback = callback;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        try {
            callback.onEvent(InstallState.START);

            final int delayLimit = 20000;
            List<String> cmds = new ArrayList<String>();
            // The command has no -k, so the package's data is removed as well.
            cmds.add("LD_LIBRARY_PATH=/vendor/lib:/system/lib pm uninstall "
                    + ShellCommand.quote(packageName));
            ShellCommand command = new ShellCommand(cmds);
            command.start();
            // Waits up to 20 seconds for the shell thread. If the code is still 257, su never
            // started and the thread is interrupted; otherwise polling every 200 ms continues
            // until the command ends.
            command.join(delayLimit);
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

            // Unlike InstallTask, only the exit code decides the result here; the error-stream
            // output is not checked.
            callback.onEvent(exitCode == 0 ? InstallState.DONE : InstallState.ERROR);
        } catch (InterruptedException e) {
            e.printStackTrace();
            callback.onEvent(InstallState.ERROR);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onEvent(InstallState.ERROR);
        }
    }
}
