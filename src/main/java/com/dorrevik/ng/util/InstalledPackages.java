/*
 * Keeps a static snapshot of installed packages keyed by package name. load builds it from the
 * package manager and swaps it in whole. hasUpgrade answers from that snapshot, so it is only as
 * current as the last load or refresh. getAll and getVersionName query the package manager
 * directly on each call. All of them go through DLApp.instance.
 */
package com.dorrevik.ng.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.bo.SimplePkg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory table of the installed packages, by package name. Every download button reads it to
 * choose between install, open and update.
 */
public final class InstalledPackages {

    /**
     * Empty until load() runs; load and refresh replace it with a fresh table.
     */
    public static Map<String, PackageInfo> packages = new HashMap<String, PackageInfo>();

    public static void load() {
        Map<String, PackageInfo> map = new HashMap<String, PackageInfo>();
        // Flags 0 asks for basic PackageInfo, which is enough for packageName and versionCode.
        List<PackageInfo> list = DLApp.instance.getPackageManager().getInstalledPackages(0);
        for (PackageInfo info : list) {
            map.put(info.packageName, info);
        }
        // Assigned only after the new map is complete, so the table is never partly filled.
        packages = map;
    }

    /**
     * Reloads the table after an install or uninstall.
     */
    public static void refresh() {
        load();
    }

    /**
     * The user-installed apps (no system apps) with their labels, read afresh from the package
     * manager, so a package added a moment ago is included.
     */
    public static SimplePkg[] getAll() {
        PackageManager pm = DLApp.instance.getPackageManager();
        List<SimplePkg> result = new ArrayList<SimplePkg>();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            // Packages with FLAG_SYSTEM set are system apps; only those with it clear are listed.
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                result.add(new SimplePkg(info.packageName,
                        info.applicationInfo.loadLabel(pm).toString()));
            }
        }
        // Order follows the package manager's list; the array is empty when only system apps are
        // found.
        return result.toArray(new SimplePkg[result.size()]);
    }

    /**
     * True when the package is installed with a version code lower than versionCode.
     */
    public static boolean hasUpgrade(String packageName, int versionCode) {
        PackageInfo info = packages.get(packageName);
        // A package missing from the snapshot gives false. Example: installed code 12 and
        // versionCode 13 gives true; versionCode 12 or lower gives false.
        return info != null && info.versionCode < versionCode;
    }

    /**
     * This app's own version name.
     */
    public static String getVersionName() {
        try {
            return DLApp.instance.getPackageManager().getPackageInfo(
                    DLApp.instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string is returned instead of throwing, so callers such as the crash header
            // still get a value.
            return "";
        }
    }
}
