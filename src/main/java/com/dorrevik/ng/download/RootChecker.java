/*
 * Worker thread that probes for root by running one pm command inside su and passing a single code
 * to its callback. That code is the process exit value, 255 when nothing was printed, or -1 when
 * su cannot start or the wait is interrupted.
 */
package com.dorrevik.ng.download;

import com.dorrevik.ng.download.RootAccess.RootCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 检测su是否可用的工作线程。
 */
public final class RootChecker extends Thread {
    private RootCallback callback;

    /**
     * 创建root检测工作线程。
     * 
     * @param callback
     *            检测完成并发出结果后的回调函数。
     */
    public RootChecker(RootCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        super.run();
        DataInputStream stdout = null;
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream stdin = new DataOutputStream(
                    process.getOutputStream());

            stdin.writeBytes("pm path com.dorrevik.ng\n");
            // The exit line makes su end after the one command, so waitFor below can return.
            stdin.writeBytes("exit\n");
            stdin.flush();
            int exitValue = -1;
            try {
                exitValue = process.waitFor();
                InputStream output = process.getInputStream();
                // Only the first stdout line is read, after the process has ended; a null line
                // means the command printed nothing, which is reported as 255 whatever the exit
                // value was.
                stdout = new DataInputStream(output);
                // 无输出时按返回值255处理
                if (stdout.readLine() == null) {
                    exitValue = 0xFF;
                    notifyResult(exitValue);
                } else {
                    process.destroy();
                    notifyResult(exitValue);
                }
            } catch (InterruptedException e) {
                notifyResult(-1);
            }
        } catch (IOException e) {
            notifyResult(-1);
        }
    }

    /**
     * 将控制权交给回调函数。
     * 
     * @param result
     *            Root命令执行完成后的返回值。
     */
    private void notifyResult(int result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
