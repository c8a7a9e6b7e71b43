/*
 * Holds one ApiService2 for the process and builds the request URLs it sends. create always
 * replaces the held client with a new ApiClient, and with it a new RequestQueue, while getInstance
 * makes one only when none exists yet.
 */
package com.dorrevik.ng.api;

import android.content.Context;

import com.dorrevik.ng.util.CacheTimeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 创建Api请求客户端
 */
public final class ApiClientFactory {

    private static ApiService2 instance;

    private ApiClientFactory() {
    }

    /**
     * 创建新的请求客户端（一个RequestQueue），并作为getInstance返回的实例
     */
    public static ApiService2 create(Context context) {
        // Passing the application context keeps the client from holding on to the Activity that
        // created it.
        instance = new ApiClient(context.getApplicationContext());
        return instance;
    }

    /**
     * 返回最近创建的请求客户端，尚未创建时先创建
     */
    public static ApiService2 getInstance(Context context) {
        return instance != null ? instance : create(context);
    }

    /** 请求的主机地址：设置SETTINGS_API_HOST，默认http://api.example */
    public static String host() {
        return CacheTimeUtil.getString("SETTINGS_API_HOST", "http://api.example");
    }

    /**
     * 拼接请求地址：host + path + 查询参数。path已带'?'时用'&'续接；参数按名称排序，
     * 同样的参数总得到同样的地址（请求的tag）
     */
    public static String buildUrl(String host, String path, HashMap<String, String> params)
            throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder(host).append(path);
        char separator = path.contains("?") ? '&' : '?';
        // Example: path "/list?x=1" with {page=2, id=5} gives host + "/list?x=1&id=5&page=2".
        // URLEncoder writes a space as "+".
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            url.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            separator = '&';
        }
        return url.toString();
    }
}
