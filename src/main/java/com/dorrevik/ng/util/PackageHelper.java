/*
 * Holds one ActivityManager and this app's package name. speedUp walks the running processes and
 * asks the system to kill the background processes of each package they list, except the given
 * game and this app. The single instance is created from the application Context.
 */
package com.dorrevik.ng.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Frees memory for a game before it starts (needs KILL_BACKGROUND_PROCESSES).
 */
public final class PackageHelper {

    private static PackageHelper instance;

    private ActivityManager activityManager;
    private String ownPackage;

    private PackageHelper(Context context) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ownPackage = context.getPackageName();
    }

    public static synchronized PackageHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PackageHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Asks the system to end the background processes of every other app, leaving the game and
     * this app alone. The system ends only processes that are safe to end.
     */
    public void speedUp(String packageName) {
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager
                .getRunningAppProcesses();
        // getRunningAppProcesses may return null; then nothing is requested.
        if (processes == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pkgList == null) {
                continue;
            }
            // A process may list several packages, and each one other than the two kept is passed
            // on. The same package can be requested more than once when it appears in several
            // processes.
            for (String pkg : process.pkgList) {
                if (!pkg.equals(packageName) && !pkg.equals(ownPackage)) {
                    activityManager.killBackgroundProcesses(pkg);
                }
            }
        }
    }
}
