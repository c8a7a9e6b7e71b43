/*
 * Persists Renren OAuth token fields in a private SharedPreferences file and reads them back
 * through a lazily created singleton. writeAuthInfors stores only the fields that are present, and
 * it stamps an expiry time whenever a refresh token arrives. isSuccessAuth compares that stamp
 * with the clock and wipes the whole file once the time has passed. readAuthInfors rebuilds a
 * token only when an access token is stored, and every save commits at once.
 */
package com.dorrevik.sharesdk.platform.datas;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevik.sharesdk.renren.authority.params.RenRenNReturnTokenEntiy;

/**
 * 用于存放人人的access_token等数据
 */
public class RenRenNDB {

    private SharedPreferences sp;
    private static final String TAG = RenRenNDB.class.getName();
    private static RenRenNDB instance;
    private SharedPreferences.Editor ed;

    private RenRenNDB(Context context) {
        init(context);
    }

    /**
     * The file is opened only while sp or ed is still null. An exception is swallowed, which
     * leaves both fields null until a later call succeeds.
     */
    public void init(Context cxt) {
        if (sp == null || ed == null) {
            try {
                sp = cxt.getSharedPreferences("renren_sdk_autho_token", Context.MODE_PRIVATE);
                ed = sp.edit();
            } catch (Exception e) {
            }

        }
    }

    /**
     * init runs on every access, so an instance whose earlier init failed is retried with the new
     * context.
     */
    public static RenRenNDB getInstance(Context context) {
        if (instance == null) {
            instance = new RenRenNDB(context);
        }
        instance.init(context);
        return instance;
    }

    /**
     * 将认证成功或更新后的token存储到sp中
     * 
     * @param token
     */
    public void writeAuthInfors(RenRenNReturnTokenEntiy token) {
        // Null fields and a zero expiresIn are skipped, so a partial update keeps the values
        // stored earlier.
        if (token.getTokenType() != null) {
            saveString("reren_token_type", token.getTokenType());
        }
        if (token.getExpiresIn() != 0) {
            saveInt("reren_expirs_in", token.getExpiresIn());
        }
        if (token.getRefreshToken() != null) {
            saveString("reren_refresh_token", token.getRefreshToken());
            // 存储token的保存时间，到期自动失效
            saveLong("renren_authority_time", System.currentTimeMillis() + 1260000000L);
        }

        if (token.getUser() != null) {
            saveString("reren_user", token.getUser());
        }

        if (token.getAccessToken() != null) {
            saveString("reren_access_token", token.getAccessToken());
        }
        if (token.getScope() != null) {
            saveString("reren__scope", token.getScope());
        }

    }

    /**
     * 读取token
     */
    public RenRenNReturnTokenEntiy readAuthInfors() {
        RenRenNReturnTokenEntiy token = null;
        // If the access token is missing or empty, the result is null; other missing fields come
        // back as "" or 0.
        if (getString("reren_access_token", "") != null && !getString("reren_access_token", "").equals("")) {
            token = new RenRenNReturnTokenEntiy();
            token.setAccessToken(getString("reren_access_token", ""));
            token.setExpiresIn(getInt("reren_expirs_in", 0));
            token.setRefreshToken(getString("reren_refresh_token", ""));
            token.setScope(getString("reren__scope", ""));
            token.setTokenType(getString("reren_token_type", ""));
            token.setUser(getString("reren_user", ""));
        }
        return token;
    }

    /**
     * 判断是否授权成功,并且token没有过期
     * 
     * @return true表示认证成功；false表示认证失败
     */
    public boolean isSuccessAuth() {
        boolean isSuccess;
        // If no expiry was ever written, the default of 0 is always in the past, so the file is
        // cleared and false is returned even when an access token was saved.
        if (getLong("renren_authority_time", 0) < System.currentTimeMillis()) {
            // Removes every key in this preferences file, not only the token keys.
            cleareDatas();// token过期了，将数据清空
            isSuccess = false;
        } else {
            if (getString("reren_access_token", "").equals("")) {
                isSuccess = false;
            } else {
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    /**
     * Each save commits on its own, so one writeAuthInfors call can commit up to seven times.
     */
    private void saveString(String key, String value) {
        ed.putString(key, value);
        ed.commit();
    }

    private String getString(String key, String defaultValue) {
        return sp.getString(key, defaultValue);
    }

    private void saveInt(String key, int value) {
        ed.putInt(key, value);
        ed.commit();
    }

    private int getInt(String key, int defaultValue) {
        return sp.getInt(key, defaultValue);
    }

    private void saveLong(String key, long value) {
        ed.putLong(key, value);
        ed.commit();
    }

    private long getLong(String key, long defaultvalue) {
        return sp.getLong(key, defaultvalue);
    }

    private void cleareDatas() {
        ed.clear();
        ed.commit();
    }

}
