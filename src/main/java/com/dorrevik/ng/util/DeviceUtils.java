/*
 * Static lookups for identifiers sent with requests: the app id string resource, the system
 * Android id, the IMEI with the Android id as a fallback, and the package name. Each takes the
 * caller's Context and reads the value afresh on every call.
 */
package com.dorrevik.ng.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dorrevik.ng.R;

/**
 * Device and client identifiers sent with the recharge and history requests.
 */
public final class DeviceUtils {

    /**
     * The id this client is known by on the platform (the OAuth app id), sent as "game".
     */
    public static String getGameId(Context context) {
        return context.getString(R.string.app_id);
    }

    /**
     * The system's Android id of this device.
     */
    public static String getDeviceCode(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * The IMEI (needs READ_PHONE_STATE). Where the system refuses it, or has none, the device
     * code is used instead.
     */
    public static String getImei(Context context) {
        String imei = null;
        try {
            // A SecurityException from a missing permission is logged and leaves imei null, so
            // control falls through to the Android id below.
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // A null IMEI, whether refused or absent, is never returned; the Android id takes its
        // place.
        return imei != null ? imei : getDeviceCode(context);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
