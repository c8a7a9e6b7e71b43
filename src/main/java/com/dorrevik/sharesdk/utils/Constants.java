package com.dorrevik.sharesdk.utils;

/**
 * sdk中的常量
 * 
 */
public class Constants {

    /**
     * 调试开关
     */
    public static final boolean DEBUG = true;

    /**
     * 配置开放平台信息的文件名称
     */
    public static final String CONFIGFILE = "ShareSDK.xml";
    
    /**
     * 新浪平台标志
     */
    public static final String SINAPLATNODE = "SinaWeibo";
    
    /**
     * 腾讯平台标志
     */
    public static final String TENCENTPLATNODE = "TencentWeibo";
    
    /**
     * renren net platform key
     */
    public static final String RENRENNPLATNODE = "RenRenNet";

    /**
     * 传递当前需要授权或已授权平台的位置信息
     */
    public static final String POSITON = "position";

    /**
     * 标题信息
     */
    public static final String KEY_TITLE = "key_title";

    /**
     * 图片信息
     */
    public static final String KEY_IMAGE = "key_image";

    /**
     * bitmap键
     */
    public static final String SHARE_BITMAP = "share_bitmap";

    /**
     * 分享内容键
     */
    public static final String SHARE_CONTENT = "share_content";

    /**
     * 分享的对象
     */
    public static final String SHARE_OBJECT = "share_object";

    /**
     * 新浪授权默认重定向url
     */
    public static final String SINA_DEFALUT_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";

    /**
     * base64代码
     */
    public static final String BASE64_CODE = "base64";

    /**
     * 标识是否仅请求授权
     */
    public static final String JUST_ASK_AUTHORITY = "just_ask_authority";

    /**
     * 用于在其他界面请求授权时位置信息值的接收
     */
    public static final String AUTH_POSITION = "auth_position";

    /**
     * 是否获得授权信息
     */
    public static final String JUST_RET_AUTHORITY_RESULT = "just_ret_autority_result";

    /**
     * 新浪授权的有效期
     */
    public static final String SINA_KEY_LIFE_CYCLE = "sina_life_cycle";
    
    /**
     * 新浪返回授权重定向的地址中的 token
     */
    public static final String SINA_KEY_ACCESS_TOKEN = "sina_access_token";
    
    /**
     * 新浪返回授权重定向的地址中的到期时间
     */
    public static final String SINA_KEY_EXPIRES_IN = "sina_expires_in";
    
    /**
     * 新浪返回授权重定向的地址中的uid
     */
    public static final String SINA_KEY_UID = "sina_uid";
    
    /**
     * 新浪返回授权重定向的地址中的remind_in
     */
    public static final String SINA_KEY_REMIND_IN = "sina_remind_in";
    
    /**
     * 腾讯返回授权重定向的地址中的access token
     */
    public static final String TENCENT_KEY_ACCESS_TOKEN = "tencent_access_token";
    
    /**
     * 腾讯返回授权重定向的地址中的过期时间
     */
    public static final String TENCENT_KEY_EXPIRES_IN = "tencent_expires_in";
    
    /**
     * 腾讯返回授权重定向的地址中的openid
     */
    public static final String TENCENT_KEY_OPENID = "tencent_openid";
    

    /**
     * 腾讯返回授权重定向的地址中的refresh token
     */
    public static final String TENCENT_KEY_REFRESH_TOKEN = "tencent_refresh_token";
    
    /**
     * renren token user
     */
    public static final String RENREN_KEY_USER = "reren_user";
    
    /**
     * renren token scope
     */
    public static final String RENREN_KEY_SCOPE = "reren__scope";
    
    /**
     * renren token type
     */
    public static final String RENREN_KEY_TOKEN_TYPE = "reren_token_type";
    
    /**
     * renren .include access token expirs in refresh token
     */
    public static final String RENREN_KEY_EXPIRES_IN = "reren_expirs_in";
    
    /**
     * renren get effective authority time
     */
    public static final String RENREN_KEY_AUTHORITY_TIME = "renren_authority_time";
    
    /**
     * renren access token
     */
    public static final String RENREN_KEY_ACCESS_TOKEN = "reren_access_token";
    
    /**
     * renren refresh token
     */
    public static final String RENREN_KEY_REFRESH_TOKEN = "reren_refresh_token";

    /**
     * share use
     */
    public static final String PREFERENCE_NAME = "donwjoy_share_sdk";
    
    /**
     * sina authority token in sharePre
     */
    public static final String SINA_PREFERENCE_NAME = "sina_sdk_autho_token";
    
    /**
     * tencent authority token in sharePre
     */
    public static final String TENCENT_PREFERRENCE_NAME = "tencent_sdk_autho_token";
    
    /**
     * renren authority token in sharePre
     */
    public static final String RENREN_PREFERRENCE_NAME = "renren_sdk_autho_token";

}
