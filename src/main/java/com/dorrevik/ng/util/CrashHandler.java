/*
 * Records an uncaught exception as text in the app's cache directory while the process is dying.
 * It then passes the exception on, or kills the process when there is nowhere to pass it.
 * getInstance builds the one instance on first use and keeps that first Context. The handler that
 * is chained to is the one that was the default when that instance was constructed.
 */
package com.dorrevik.ng.util;

import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes the text of an uncaught exception to the cache file "exception", which ApiService sends
 * on its next start, then hands the exception on to the handler that was the default before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Created on the first getInstance call; later calls return it whatever Context they pass.
     */
    private static CrashHandler instance;

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler(Context context) {
        this.context = context;
        // Captured at construction, so after the file is written the exception still reaches the
        // handler that was the default before this one.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static synchronized CrashHandler getInstance(Context context) {
        if (instance == null) {
            instance = new CrashHandler(context);
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Read before the try so the header has a value; getVersionName gives an empty string when
        // the lookup fails.
        String version = InstalledPackages.getVersionName();
        try {
            // FileWriter without append truncates the file, so only the most recent crash is kept.
            // Any Throwable while writing is caught so that the chaining below still runs.
            PrintWriter writer = new PrintWriter(new FileWriter(new File(
                    context.getCacheDir(), "exception")));
            writer.println("version: " + version + "; model: " + Build.MODEL
                    + "; android: " + Build.VERSION.RELEASE + ";");
            ex.printStackTrace(writer);
            writer.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            // With no earlier handler the process is ended here, so it does not keep running after
            // the uncaught exception.
            Process.killProcess(Process.myPid());
        }
    }
}
