package com.dorrevik.ng.api;

/**
 * Api之间的操作类型
 */
public enum ApiType {

    /** 用户注册 */
    API_REGIST("/member/regist", ApiType.REGIST),
    /** 用户登录 */
    API_LOGIN("/member/login", ApiType.LOGIN),
    /** 用户退出 */
    API_LOGOUT("/member/logout", ApiType.LOGOUT),
    /** 验证码 **/
    API_PASSCODE("/member/passCode", ApiType.PASSCODE),
    /** 绑定 **/
    API_BIND("/member/bind", ApiType.BIND),
    /** 找回密码Url **/
    API_FINDPWD("/misc/findPwdUrl", ApiType.FINDPWD),
    /** 添加收藏 **/
    API_ADDNG("/fav/add_ng", ApiType.ADDNG),
    /** 删除收藏 **/
    API_DELNG("/fav/del_ng", ApiType.DELNG),
    /** 签到接口 **/
    API_SIGNIN("/misc/signin", ApiType.SIGNIN),

    /** 收藏列表接口 **/
    API_FAVLIST("/fav/list", ApiType.FAVLIST),
    /** 签到信息接口 **/
    API_SIGNINCNT("/misc/getSigninInfo", ApiType.SIGNINCNT),
    API_GETMONEY("/member/getMoney", ApiType.GETMONEY),

    /** 今日任务 **/
    API_TODAY("/mission/today", ApiType.TODAY),
    /** 领取奖励 **/
    API_REWARD("/mission/reward", ApiType.REWARD),
    /** 接受任务 **/
    API_ACCEPT("/mission/accept", ApiType.ACCEPT),
    /** 提交完成结果 **/
    API_COMPLETION("/mission/completion", ApiType.COMPLETION),

    /** 我安装的游戏 **/
    API_INSTALLED("/game/installed", ApiType.INSTALLED),
    /** 我的收藏列表 **/
    API_NGLIST("/my/ng_list", ApiType.NGLIST),
    API_GETINDEXGAME("/game/getIndexGame", ApiType.GETINDEXGAME),
    API_GETUSEMONEYGAMELIST("/game/getUseMoneyGameList", ApiType.GETUSEMONEYGAMELIST),
    API_GETSALESETTINGLIST("/mall/getSaleSettingList", ApiType.GETSALESETTINGLIST),
    /** 获取图文资讯列表数据 **/
    API_GETNEWS("/news/getNews", ApiType.GETNEWS),
    /** 获取图文资讯详情 **/
    API_GETNEWSDETAIL("/news/detail", ApiType.GETNEWSDETAIL),
    /** 专题 **/
    API_GETSPECIALS("/game/getSpecials", ApiType.GETSPECIALS),
    API_GETCHNANELSBYTAGID("/game/getChannelsByTagId", ApiType.GETCHNANELSBYTAGID),
    API_GETSPECIALCHANNELS("/game/getSpecialChannels", ApiType.GETSPECIALCHANNELS),
    /**
     * 获取游戏分类列表接口
     */
    API_GETCHANNELTAGS("/game/getChannelTags", ApiType.GETCHANNELTAGS),
    /**
     * 是否安装检测接口
     */
    API_CHECKPKG("/game/checkpkg", ApiType.CHECKPKG),
    /**
     * 获取游戏详情接口
     */
    API_DETAIL("/game/detail", ApiType.DETAIL),
    /**
     * 游戏搜索
     */
    API_SEARCH("/game/search", ApiType.SEARCH),

    /**
     * 抢购模块详情
     */
    API_GRABDETAIL("/mall/detail", ApiType.GRABDETAIL),
    /**
     * 抢购模块
     */
    API_GRAB("/mall/grab", ApiType.GRAB),

    API_GETNUMBOX("/mall/getMyItems", ApiType.GETNUMBOX),

    /**
     * 图文消息列表
     */
    API_GRAPHIC("/remind/getMsg?dataType=0,4", ApiType.GRAPHIC),

    /**
     * 获取广告
     */
    API_GETADV("/adv/getAdv", ApiType.GETADV),
    /**
     * 用户基本信息
     */
    API_MEMBERINFO("/member/info", ApiType.MEMBERINFO),
    /**
     * 游戏，推荐
     */
    API_GETGAMELIST_HOST("/game/getGameList?type=1", ApiType.GETGAMELIST_HOST),
    /**
     * 游戏，最新
     */
    API_GETGAMELIST_NEWEST("/game/getGameList?type=2", ApiType.GETGAMELIST_NEWEST),
    /**
     * 反馈
     */
    API_FEEDBACK("/misc/feedback", ApiType.FEEDBACK),

    /**
     * 提交评论
     */
    API_COMMENT("/comment/add", ApiType.COMMENT),
    /**
     * 评论列表
     */
    API_GETCOMMENT("/comment/list", ApiType.GETCOMMENT),
    /**
     * 子评论列表
     */
    API_GETSUBCOMMENT("/comment/sublist", ApiType.GETSUBCOMMENT),
    /**
     * 添加子评论
     */
    API_ADDSUBCOMMENT("/comment/addSubComment", ApiType.ADDSUBCOMMENT),
    /**
     * 添加评论点赞
     */
    API_ADDSUPPORT("/comment/gore", ApiType.ADDSUPPORT),

    API_GETSALESETTINGBYCHANNELID("/mall/getSaleSettingByChannelId",
            ApiType.GETSALESETTINGBYCHANNELID),
    /**
     * 游戏大事记
     */
    API_GETGAMEMEMORABILIA_OS_TODAY("/game/getGameMemorabilia?type=2&time=1",
            ApiType.GETGAMEMEMORABILIA_OS_TODAY),
    /**
     * 游戏大事记
     */
    API_GETGAMEMEMORABILIA_OS_FUTURE("/game/getGameMemorabilia?type=2&time=2",
            ApiType.GETGAMEMEMORABILIA_OS_FUTURE),
    /**
     * 游戏大事记
     */
    API_GETGAMEMEMORABILIA_OS_PASS("/game/getGameMemorabilia?type=2&time=3",
            ApiType.GETGAMEMEMORABILIA_OS_PASS),
    /**
     * 游戏大事记
     */
    API_GETGAMEMEMORABILIA_OA_TODAY("/game/getGameMemorabilia?type=1&time=1",
            ApiType.GETGAMEMEMORABILIA_OA_TODAY),
    /**
     * 游戏大事记
     */
    API_GETGAMEMEMORABILIA_OA_FUTURE("/game/getGameMemorabilia?type=1&time=2",
            ApiType.GETGAMEMEMORABILIA_OA_FUTURE),
    /**
     * 游戏大事记
     */
    API_GETGAMEMEMORABILIA_OA_PASS("/game/getGameMemorabilia?type=1&time=3",
            ApiType.GETGAMEMEMORABILIA_OA_PASS),
    /**
     * 获取账户详情接口
     */
        API_GETACCOUNTDETAIL("/mall/accountDetail", ApiType.GETACCOUNTDETAIL),
    /**
     * 更新
     */
    API_UPGRADE("/upgrade", ApiType.UPGRADE),
    /**
     * 错误日志提交
     */
    API_ERROR("/misc/error", ApiType.ERROR),
    /**
     * 消息列表
     */
    API_MSG("/remind/getMsg?dataType=1,2", ApiType.MSG),
    /**
     * 论坛版块详情
     */
    API_FORUM_DETAIL("/forum/detail", ApiType.FORUM_DETAIL),
    /**
     * 论坛帖子列表
     */
    API_FORUM_LIST("/topic/list", ApiType.FORUM_LIST),
    /**
     * 论坛帖子详情
     */
    API_FORUM_TOPIC_DETAIL("/topic/detail", ApiType.FORUM_TOPIC_DETAIL),
    /**
     * 论坛回帖列表
     */
    API_FORUM_REPLY_LIST("/reply/list", ApiType.FORUM_REPLY_LIST),

    /**
     * 论坛发帖
     */
    API_FORUM_TOPIC_ADD("/topic/add", ApiType.FORUM_TOPIC_ADD),
    /**
     * 论坛提交回复
     */
    API_FORUM_REPLY_ADD("/reply/add", ApiType.FORUM_REPLY_ADD),
    /**
     * 论坛中上传信息
     */
    API_FORUM_UPLOADINFO("/misc/uploadinfo", ApiType.FORUM_UPLOADINFO),
    /**
     * 论坛中上传
     */
    API_FORUM_UPLOAD("/upload", ApiType.FORUM_UPLOAD),
    /**
     * 下载打点接口
     */
    API_DOWNLOAD_STATISTICS("/game/statistics", ApiType.DOWNLOAD_STATISTICS),

    /**
     * 论坛中用户基本信息接口
     */
    API_FORUM_MBINFO("/member/baseInfo", ApiType.FORUM_MBINFO),
    /**
     * 游戏渠道对应的消息提示
     */
    API_REMINDINFO("/remind/getAllMsgByChannelId",ApiType.REMINDINFO),
    /**
     * 获取论坛分类接口
     */
    API_FORUM_CLASSTYPE("/forum/classType",ApiType.FORUM_CLASSTYPE),
    /**
     * 充值历史记录
     */
    API_HIS_RECHARGE("/open/pay-async/", ApiType.HIS_RECHARGE),
    /**
     * 消费历史记录
     */
    API_HIS_COST("/open/pay-async/", ApiType.HIS_COST),
    /**
     * 我要充值
     */
    API_RECHARGE("/open/payment/go_recharge.html", ApiType.RECHARGE);

    /** Api的请求地址 */
    private String value;
    /** 请求类型 */
    private int requestCode;
    /**
     * These codes must stay compile-time constants (static final int with a literal). The enum
     * constants above read them during class initialisation, before ordinary static fields are
     * assigned. Only constant inlining lets the real value, not 0, reach the constructor. Each
     * code must also stay unique, because findByRequestCode returns the first constant whose
     * code matches.
     */
    public static final int REGIST = 1;
    public static final int LOGIN = 2;
    public static final int LOGOUT = 3;
    public static final int PASSCODE = 4;
    public static final int BIND = 5;
    public static final int FINDPWD = 6;
    public static final int ADDNG = 7;
    public static final int DELNG = 8;
    public static final int SIGNIN = 9;
    public static final int FAVLIST = 10;
    public static final int SIGNINCNT = 11;
    public static final int GETMONEY = 12;
    public static final int TODAY = 13;
    public static final int REWARD = 14;
    public static final int ACCEPT = 15;
    public static final int COMPLETION = 16;
    public static final int INSTALLED = 17;
    public static final int NGLIST = 18;
    public static final int GETINDEXGAME = 19;
    /**
     * Codes are not contiguous. 20 is skipped here and 42 to 44 further down.
     * GETGAMEMEMORABILIA_OS_TODAY takes 22 while its sibling variants take 51 to 55. RECHARGE is
     * 72 though declared after 73 and 74. No constant holds a skipped code, so findByRequestCode
     * returns null for it.
     */
    public static final int GETUSEMONEYGAMELIST = 21;
    /**
     * 游戏大事记
     */
    public static final int GETGAMEMEMORABILIA_OS_TODAY = 22;
    public static final int GETSALESETTINGLIST = 23;
    // 获取图文资讯列表数据
    public static final int GETNEWS = 24;
    // 获取图文资讯详情
    public static final int GETNEWSDETAIL = 25;
    public static final int GETSPECIALS = 26;
    public static final int GETCHNANELSBYTAGID = 27;
    public static final int GETSPECIALCHANNELS = 28;
    public static final int GETCHANNELTAGS = 29;
    /**
     * 是否安装接口
     */
    public static final int CHECKPKG = 30;
    /**
     * 游戏详情
     */
    public static final int DETAIL = 31;
    /**
     * 游戏搜索接口
     */
    public static final int SEARCH = 32;
    /**
     * 抢拍详情
     */
    public static final int GRABDETAIL = 33;
    /**
     * 抢拍
     */
    public static final int GRAB = 34;
    public static final int GETNUMBOX = 35;
    /**
     * 图文消息列表
     */
    public static final int GRAPHIC = 36;
    /**
     * 获取广告
     */
    public static final int GETADV = 37;
    /**
     * 用户基本信息
     */
    public static final int MEMBERINFO = 38;
    /**
     * 游戏，推荐
     */
    public static final int GETGAMELIST_HOST = 39;
    /**
     * 游戏，最新
     */
    public static final int GETGAMELIST_NEWEST = 40;
    /**
     * 反馈
     */
    public static final int FEEDBACK = 41;
    /**
     * 提交评论
     */
    public static final int COMMENT = 45;
    /**
     * 评论列表
     */
    public static final int GETCOMMENT = 46;
    /**
     * 子评论列表
     */
    public static final int GETSUBCOMMENT = 47;
    /**
     * 添加子评论
     */
    public static final int ADDSUBCOMMENT = 48;
    /**
     * 添加评论点赞
     */
    public static final int ADDSUPPORT = 49;
    public static final int GETSALESETTINGBYCHANNELID = 50;
    /**
     * 游戏大事记
     */
    public static final int GETGAMEMEMORABILIA_OS_PASS = 51;
    /**
     * 游戏大事记
     */
    public static final int GETGAMEMEMORABILIA_OA_TODAY = 52;
    /**
     * 游戏大事记
     */
    public static final int GETGAMEMEMORABILIA_OA_FUTURE = 53;
    /**
     * 游戏大事记
     */
    public static final int GETGAMEMEMORABILIA_OA_PASS = 54;
    /**
     * 游戏大事记
     */
    public static final int GETGAMEMEMORABILIA_OS_FUTURE = 55;
    /**
     * 获取账户详情接口
     */
    public static final int GETACCOUNTDETAIL = 56;
    /**
     * 更新
     */
    public static final int UPGRADE = 57;
    /**
     * 错误日志提交
     */
    public static final int ERROR = 58;
    /**
     * 通知消息
     */
    public static final int MSG = 59;
    /**
     * 论坛分类接口
     */
    public static final int FORUM_CLASSTYPE = 60;
    /**
     * 论坛版块详情
     */
    public static final int FORUM_DETAIL = 61;
    /**
     * 论坛帖子列表
     */
    public static final int FORUM_LIST = 62;
    /**
     * 论坛中帖子详情
     */
    public static final int FORUM_TOPIC_DETAIL = 63;
    /**
     * 论坛中回帖列表
     */
    public static final int FORUM_REPLY_LIST = 64;
    /**
     * 论坛发帖
     */
    public static final int FORUM_TOPIC_ADD = 65;
    /**
     * 论坛中发帖回复
     */
    public static final int FORUM_REPLY_ADD = 66;
    /**
     * 论坛中上传信息
     */
    public static final int FORUM_UPLOADINFO = 67;
    /**
     * 论坛中上传
     */
    public static final int FORUM_UPLOAD = 68;
    /**
     * 下载打点
     */
    public static final int DOWNLOAD_STATISTICS = 69;
    /**
     * 论坛基本用户信息查询
     */
    public static final int FORUM_MBINFO = 70;
    /**
     * 消息提示
     */
    public static final int REMINDINFO = 71;
    /**
     * 充值记录
     */
    public static final int HIS_RECHARGE = 73;
    /**
     * 消费记录
     */
    public static final int HIS_COST = 74;
    /**
     * 我要充值
     */
    public static final int RECHARGE = 72;
    /**
     * 构造函数
     */
    ApiType(String value, int requestCode) {
        // value is a path with a leading slash and no scheme or host, sometimes with a query
        // string already attached. API_GRAPHIC, API_GETGAMELIST_HOST and the memorabilia entries
        // carry one, so further parameters cannot start a new query with "?". Paths are not
        // unique: API_HIS_RECHARGE and API_HIS_COST share one path, and API_GRAPHIC and API_MSG
        // differ only in dataType. Only requestCode tells such constants apart.
        this.value = value;
        this.requestCode = requestCode;
    }

    /**
     * Returns the value of the this.
     *
     * @return The value associated with the enum
     */
    public final String getValue() {
        return value;
    }

    /**
     * Returns the request code of the this.
     * 
     * @return The request code associated with the enum
     */
    public final int getRequestCode() {
        return requestCode;
    }

    /**
     * Returns the enum constant with the specified request code, or null.
     * 
     * @param requestCode
     *            The request code of the enum desired.
     */
    public static ApiType findByRequestCode(int requestCode) {
        // values() returns a fresh array on every call and the scan is linear. Codes that no
        // constant holds, such as 20 or 42, yield null, so callers must check the result before
        // use.
        ApiType[] values = values();
        for (final ApiType info : values) {
            if (info.getRequestCode() == requestCode) {
                return info;
            }
        }
        return null;
    }
}
