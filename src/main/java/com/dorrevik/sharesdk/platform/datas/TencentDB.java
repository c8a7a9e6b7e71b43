/*
 * Stores Tencent Weibo token fields as strings in a private SharedPreferences file through a
 * lazily created singleton that retries init on every access. Unlike the other stores, it keeps no
 * expiry time, and isSuccessful checks only that an access token is present. clearDatas is public,
 * so callers decide when stored credentials are dropped.
 */
package com.dorrevik.sharesdk.platform.datas;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevik.sharesdk.tencent.authority.params.TencentReturnTokenEntiy;

/**
 * 
 * 用于保存腾讯微博授权返回的token
 */
public class TencentDB {
    private SharedPreferences sp;
    private static final String TAG = TencentDB.class.getName();
    private static TencentDB instance;
    private SharedPreferences.Editor ed;

    private TencentDB(Context context) {
        init(context);
    }

    public void init(Context cxt) {
        // The file is opened only while sp or ed is null; a swallowed exception leaves both null
        // until a later getInstance call.
        if (sp == null || ed == null) {
            try {
                sp = cxt.getSharedPreferences("tencent_sdk_autho_token", Context.MODE_PRIVATE);
                ed = sp.edit();
            } catch (Exception e) {
            }

        }
    }

    public static TencentDB getInstance(Context context) {
        if (instance == null) {
            instance = new TencentDB(context);
        }
        instance.init(context);
        return instance;
    }

    /**
     * 将token存放
     * 
     * @param entiy
     */
    public void writeDatas(TencentReturnTokenEntiy entiy) {
        // All four fields are written unconditionally. A null value removes its key through
        // SharedPreferences.Editor.putString, so readDatas then returns the default for it.
        saveString("tencent_access_token", entiy.getAccess_token());
        saveString("tencent_expires_in", entiy.getExpires_in());
        saveString("tencent_refresh_token", entiy.getRefresh_token());
        saveString("tencent_openid", entiy.getOpenId());
    }

    /**
     * 读取存放的token
     */
    public TencentReturnTokenEntiy readDatas() {
        // Always returns an entity and never null. Missing fields read as "", and expires_in reads
        // as "0".
        TencentReturnTokenEntiy entiy = new TencentReturnTokenEntiy();
        entiy.setAccess_token(getString("tencent_access_token", ""));
        entiy.setExpires_in(getString("tencent_expires_in", "0"));
        entiy.setOpenId(getString("tencent_openid", ""));
        entiy.setRefresh_token(getString("tencent_refresh_token", ""));
        return entiy;
    }

    /**
     * 判断是否授权成功。
     * 
     * @return true表示认证成功；false表示认证失败
     */
    public boolean isSuccessful() {
        boolean isSuccess;

        // Only the presence of an access token counts; expires_in is not checked.
        if (getString("tencent_access_token", "").equals("")) {
            isSuccess = false;
        } else {
            isSuccess = true;
        }
        return isSuccess;
    }

    private void saveString(String key, String value) {
        ed.putString(key, value);
        ed.commit();
    }

    private String getString(String key, String defaultValue) {
        return sp.getString(key, defaultValue);
    }

    /**
     * Removes every key in this file and commits synchronously.
     */
    public void clearDatas() {
        ed.clear();
        ed.commit();
    }
}
