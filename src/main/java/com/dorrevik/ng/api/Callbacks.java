package com.dorrevik.ng.api;

import com.android.volley.VolleyError;

/**
 * 回调接口封装类
 * 
 * @param <T>
 *            返回类型
 */
public final class Callbacks<T> {
    /**
     * 回调接口
     * 
     * @param <T>
     *            泛型
     */
    public interface ResponseListener<T> {
        /**
         * 请求成功的回调
         * 
         * @param apiType
         *            请求类型
         * @param response
         *            响应
         * @param extras
         *            附带参数
         */
        void onResponse(int apiType, T response, int... extras);
    }

    /**
     * 回调接口
     */
    public interface ErrorListener {
        /**
         * 请求失败的回调
         * 
         * @param apiType
         *            请求类型
         * @param error
         *            异常
         * @param extras
         *            附带参数
         */
        void onError(int apiType, VolleyError error, int... extras);
    }
}
