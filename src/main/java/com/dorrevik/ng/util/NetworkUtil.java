/*
 * Answers connectivity questions from the ConnectivityManager's active network: whether it is
 * connected at all, and whether that connection is Wi-Fi or mobile data. Each check fetches the
 * network info afresh, so results reflect the moment of the call.
 */
package com.dorrevik.ng.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the active network connection.
 */
public final class NetworkUtil {

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network, which every check below treats as not connected.
        return cm.getActiveNetworkInfo();
    }

    /**
     * True when a network connection is up.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * True when the active connection is Wi-Fi.
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Connected is required as well as the type, so a Wi-Fi network that is still connecting
        // counts as false.
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when the active connection is mobile data.
     */
    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
