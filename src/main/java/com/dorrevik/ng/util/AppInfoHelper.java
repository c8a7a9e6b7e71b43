/*
 * Static helpers that read an AppInfo's package list and tags for display; both accept missing
 * arrays and then give null or an empty string.
 */
package com.dorrevik.ng.util;

import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.bo.PkgInfo;

/**
 * Reads the parts of an AppInfo that the lists and the detail page show.
 */
public final class AppInfoHelper {

    /**
     * The game's downloadable package, or null if it has none.
     */
    public static PkgInfo getPkgInfo(AppInfo info) {
        if (info.pkgs != null && info.pkgs.length > 0) {
            // When there are several packages, only the first is used.
            return info.pkgs[0];
        }
        return null;
    }

    /**
     * The game's type: the names of its first max tags, separated by spaces ("" without tags).
     */
    public static String getTypeName(AppInfo info, int max) {
        StringBuilder sb = new StringBuilder();
        if (info.tags != null) {
            // Example: tags A, B, C with max 2 give "A B"; a max of 0 or less gives "".
            for (int i = 0; i < info.tags.length && i < max; i++) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(info.tags[i].name);
            }
        }
        return sb.toString();
    }
}
