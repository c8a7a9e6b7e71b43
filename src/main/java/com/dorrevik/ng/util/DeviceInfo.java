/*
 * Static accessors for device facts: the system User-Agent property, the display metrics and the
 * screen width taken from them, the persistent id, and the OS release string. Nothing is cached;
 * each call reads the current value.
 */
package com.dorrevik.ng.util;

import android.os.Build;
import android.util.DisplayMetrics;

import com.dorrevik.ng.DLApp;

/**
 * Device facts that need no Context of the caller's own; they read DLApp.instance.
 */
public final class DeviceInfo {

    /**
     * The platform's HTTP User-Agent, sent with APK downloads.
     */
    public static String getUserAgent() {
        // System.getProperty returns null when the property is unset.
        return System.getProperty("http.agent");
    }

    public static DisplayMetrics getDisplayMetrics() {
        return DLApp.instance.getResources().getDisplayMetrics();
    }

    /**
     * Screen width in pixels.
     */
    public static int getScreenWidth() {
        // Physical pixels from the live display metrics, not density-independent units.
        return getDisplayMetrics().widthPixels;
    }

    /**
     * The app's own persistent device id (see DeviceId).
     */
    public static String getDeviceToken() {
        return DeviceId.getDeviceId();
    }

    /**
     * The OS version, e.g. "4.4.2".
     */
    public static String getNsv() {
        return Build.VERSION.RELEASE;
    }
}
