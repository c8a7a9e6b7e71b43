/*
 * Wraps android.util.Log levels and System.out so that output happens only when Constants.DEBUG is
 * true; with DEBUG fixed to true, every call logs. Each level comes in two forms, one with and one
 * without a Throwable.
 */
package com.dorrevik.sharesdk.utils;

import android.util.Log;

/**
 * 日志类
 * 
 */
public class LogUtil {
    public static void info(String TAG, String message) {
        if (Constants.DEBUG)
            Log.i(TAG, message);
    }

    public static void info(String TAG, String message, Throwable throwable) {
        if (Constants.DEBUG)
            Log.i(TAG, message, throwable);
    }

    public static void debug(String TAG, String message) {
        if (Constants.DEBUG)
            Log.d(TAG, message);
    }

    public static void debug(String TAG, String message, Throwable throwable) {
        if (Constants.DEBUG)
            Log.d(TAG, message, throwable);
    }

    public static void verbose(String TAG, String message) {
        if (Constants.DEBUG)
            Log.v(TAG, message);
    }

    public static void verbose(String TAG, String message, Throwable throwable) {
        if (Constants.DEBUG)
            Log.v(TAG, message, throwable);
    }

    public static void warn(String TAG, String message) {
        if (Constants.DEBUG)
            Log.w(TAG, message);
    }

    public static void warn(String TAG, String message, Throwable throwable) {
        if (Constants.DEBUG)
            Log.w(TAG, message, throwable);
    }

    /**
     * Takes an Object and joins it to "", so any value is printed through its toString and null
     * prints as "null" instead of being passed to Log.e as null.
     */
    public static void error(String TAG, Object message) {
        if (Constants.DEBUG)
            Log.e(TAG, "" + message);
    }

    public static void error(String TAG, String message, Throwable throwable) {
        if (Constants.DEBUG)
            Log.e(TAG, message, throwable);
    }

    /**
     * Writes to standard output instead of logcat, with no tag or level.
     */
    public static void println(String message) {
        if (Constants.DEBUG)
            System.out.println(message);
    }
}
