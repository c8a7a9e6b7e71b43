/*
 * Persists Sina Weibo token fields in a private SharedPreferences file through a lazily created
 * singleton, with the same init-on-every-access pattern as the Renren store. writeAuthorityToken
 * skips blank values and turns expiresIn into an absolute expiry time in seconds. isSuccessAuth
 * compares that time with the clock, clears the file once it has passed, and otherwise requires a
 * stored access token.
 */
package com.dorrevik.sharesdk.platform.datas;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevik.sharesdk.sina.authority.params.SinaReturnTokenEntity;

/**
 * 用于存放新浪微博的的access_token等数据
 */
public class SinaWeiboDB {

    private SharedPreferences sp;
    private static final String TAG = SinaWeiboDB.class.getName();
    private static SinaWeiboDB instance;
    private SharedPreferences.Editor ed;

    private SinaWeiboDB(Context context) {
        init(context);
    }

    public void init(Context cxt) {
        // Opens the file only while sp or ed is null; a swallowed exception leaves them null, and
        // getInstance retries on its next call.
        if (sp == null || ed == null) {
            try {
                sp = cxt.getSharedPreferences("sina_sdk_autho_token", Context.MODE_PRIVATE);
                ed = sp.edit();
            } catch (Exception e) {
            }

        }
    }

    public static SinaWeiboDB getInstance(Context context) {
        if (instance == null) {
            instance = new SinaWeiboDB(context);
        }
        instance.init(context);
        return instance;
    }

    /**
     * 判断是否授权成功,并且token没有过期
     * 
     * @return true表示认证成功；false表示认证失败
     */
    public boolean isSuccessAuth() {
        boolean isSuccess;

        // sina_life_cycle 以秒为单位保存
        if (getInt("sina_life_cycle", 0) < System.currentTimeMillis() / 1000L) {
            ed.clear();
            ed.commit();
            isSuccess = false;
        } else {
            if (getString("sina_access_token", "").equals("")) {
                isSuccess = false;
            } else {
                isSuccess = true;
            }
        }

        return isSuccess;
    }

    /**
     * 将认证成功或更新后的token存储到sp中
     * 
     * @param token
     */
    public void writeAuthorityToken(SinaReturnTokenEntity token) {
        // Null and whitespace-only strings are skipped, so earlier stored values survive a partial
        // update.
        if (token.getAccessToken() != null && !token.getAccessToken().trim().equals("")) {
            saveString("sina_access_token", token.getAccessToken());
        }
        if (token.getUid() != null && !token.getUid().trim().equals("")) {
            saveString("sina_uid", token.getUid());
        }
        // The expiry is recomputed only when expiresIn is non-zero, counting from the moment of
        // the write.
        if (token.getExpiresIn() != 0) {
            saveInt("sina_expires_in", token.getExpiresIn());
            // 存储token的保存时间，到期自动失效
            saveInt("sina_life_cycle",
                    (int) (System.currentTimeMillis() / (long) 1000) + token.getExpiresIn());
        }
        if (token.getRemindIn() != null && !token.getRemindIn().trim().equals("")) {
            saveString("sina_remind_in", token.getRemindIn());
        }
    }

    /**
     * 读取token
     */
    public SinaReturnTokenEntity readAuthorityToken() {
        SinaReturnTokenEntity token = null;

        // If no access token is stored, the result is null; otherwise missing fields come back as
        // "" or 0.
        if (!getString("sina_access_token", "").equals("")) {
            token = new SinaReturnTokenEntity();
            token.setAccessToken(getString("sina_access_token", ""));
            token.setExpiresIn(getInt("sina_expires_in", 0));
            token.setRemindIn(getString("sina_remind_in", ""));
            token.setUid(getString("sina_uid", ""));
        }

        return token;
    }

    /**
     * Each save commits immediately.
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

}
