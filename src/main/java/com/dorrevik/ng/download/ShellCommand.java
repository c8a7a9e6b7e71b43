/*
 * Thread that writes a list of commands and then exit into a su process, collects the process's
 * error stream as text and records the exit code. Callers poll isFinished, getExitCode and
 * getOutput from another thread, which is why these fields are volatile.
 */
package com.dorrevik.ng.download;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.List;

/**
 * 以root权限（su）运行shell命令的线程。
 **/
public final class ShellCommand extends Thread {
    /**
     * 257 means su never started; run raises it to 258 once the process exists and replaces it
     * with the real exit code after waitFor. A value of 258 therefore means the process started
     * but no exit code was recorded.
     */
    private volatile int exitCode = 0xFF + 2;
    private volatile String output;
    private List<String> commands = null;
    private volatile boolean finished = false;
    
    /**
     * @param cmds
     *            要执行的命令。
     */
    public ShellCommand(List<String> cmds){
        commands = cmds;  
    }
    
    @Override
    public void run() {
        super.run();
        Process p = null;
        InputStream in = null;
        try {
            ProcessBuilder pb = new ProcessBuilder("su");
            p = pb.start();
            exitCode++;
            // 执行shell命令
            PrintStream writer = new PrintStream(p.getOutputStream());
            if (commands != null) {
                for (String command : commands) {
                    writer.println(command);
                }
            }
            writer.println("exit");
            writer.flush();
            // Closing stdin after the exit line sends end of input to su.
            writer.close();
            in = p.getErrorStream();
            output = readStream(in);
            exitCode = p.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Set in finally so that pollers stop waiting on every path, including failed starts
            // and exceptions.
            finished = true;
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 判断此任务是否已经完成
     * 
     * @return true：已完成；false：未完成
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * 获取执行结果返回值，像0、1等
     * 
     * @return 指令退出码
     */
    public int getExitCode() {
        return exitCode;
    }

    /**
     * 执行结果的错误输出
     * 
     * @return 错误输出信息
     */
    public String getOutput() {
        return output;
    }

    /**
     * 将参数用单引号括起，使shell不解释其中的特殊字符。
     * 
     * @param arg
     *            命令参数
     * @return 括起后的参数
     */
    public static String quote(String arg) {
        // Wraps the argument in single quotes and turns each inner quote into '\''. For example,
        // it's becomes 'it'\''s', and a null argument becomes 'null'.
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    /**
     * 读取输入流
     * 
     * @param errorStream
     *            输入流
     * @return 输出
     */
    private static String readStream(InputStream errorStream) {
        BufferedReader readBuffer = new BufferedReader(
                new InputStreamReader(errorStream));
        StringBuffer error = new StringBuffer();
        try {
            String error_text;
            while ((error_text = readBuffer.readLine()) != null) {
                // Lines are appended without separators, so a two-line message a, b comes back as
                // ab.
                error.append(error_text);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return error.toString();
    }
}
