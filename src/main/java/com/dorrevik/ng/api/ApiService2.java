/*
 * Declares the client's network calls, where each method names one server operation and takes its
 * arguments, a ResponseListener<String> for success and usually an ErrorListener for failure. Only
 * getRequestQueue and getRechargeUrl return a value directly, and every other method is void, so
 * results reach the caller only through the listeners. Many methods end with int... extras,
 * matching the extras parameter of both listener callbacks. Some also take a boolean refresh,
 * which has to come before extras because varargs must sit last.
 */
package com.dorrevik.ng.api;

import com.android.volley.RequestQueue;
import com.dorrevik.ng.bo.ResUploadInfo;
import com.dorrevik.ng.bo.SimplePkg;
import com.dorrevik.ng.types.ActionType;
import com.dorrevik.ng.types.ChannelType;
import com.dorrevik.ng.types.ForumSort;
import com.dorrevik.ng.types.TaskType;
import com.dorrevik.ng.types.TimeRange;
import com.dorrevik.ng.types.TopicType;

import java.io.File;

/**
 * Every success result arrives as a raw String through ResponseListener<String>, and any parsing
 * is left to the listener. The apiType int a listener receives can be mapped back with
 * ApiType.findByRequestCode.
 */
public interface ApiService2 {

    /**
     * 获取请求队列
     */
    RequestQueue getRequestQueue();

    /**
     * Unlike the request methods, this returns a String directly and takes no listener. Its
     * trailing parameters are all Strings, so swapping game, os, version, deviceCode or
     * deviceToken still compiles.
     */
    String getRechargeUrl(String game, long mid, String accessToken,
            String sign, String os, String version, String deviceCode,
            String deviceToken);

    /**
     * Omitting extras gives an empty array at the call site, while passing null explicitly gives a
     * null array. page and pageSize are adjacent ints that compile in either order.
     */
    void getComments(int page, int pageSize, int channelId,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void getSpecialChannels(int specialId, int page,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    /**
     * forumId, topicId, authorId, page and orderType are five adjacent ints, so an argument in the
     * wrong slot compiles and goes unnoticed.
     */
    void getForumReplies(int forumId, int topicId, int authorId, int page, int orderType,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void getForumTopicDetail(int forumId, int topicId,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void addForumReply(int forumId, int topicId, int quoteId, String content,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    /**
     * This method and getForumMemberInfo take no ErrorListener, so a failed call reaches no error
     * callback supplied by the caller.
     */
    void getSubComments(int channelId, long commentId,
            Callbacks.ResponseListener<String> listener, int... extras);

    /**
     * mid is an int here but a long in getRechargeUrl, getRechargeHistory and getCostHistory.
     */
    void getForumMemberInfo(int mid, Callbacks.ResponseListener<String> listener);

    void acceptTask(int taskType, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    /**
     * getIndexGames takes a page but no page size, while getMyItems below takes a page size but no
     * page.
     */
    void getIndexGames(int page, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean refresh);

    void getMyItems(int pageSize,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean refresh, int... extras);

    void grabGift(int id, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void getForumTopics(int forumId, String stage, int cid, int page, int orderby,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    /**
     * The parameter named unused is still part of the signature, so every caller must pass a
     * String for it between files and the listener.
     */
    void addForumTopic(int forumId, String title, int categoryId, String content,
            int loginVisible, String files, String unused,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    /**
     * commentId and channelId are both long here, while addComment, addSubComment and
     * getSubComments take channelId as an int, and an int argument widens to long silently.
     */
    void addCommentSupport(long commentId, long channelId,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    void fetchByApi(ApiType type, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    void signIn(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    void getSaleSettings(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean refresh);

    void getMemberInfo(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void getAdverts(ChannelType position, TopicType type,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean refresh);

    void getGameList(ForumSort sort, int page,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean refresh);

    /**
     * channelId is an int while parentId is a long, as with the channelId and commentId pair of
     * getSubComments.
     */
    void addSubComment(String comment, int channelId, long parentId,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void addComment(String comment, int channelId,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    /**
     * uploadFile takes the same type and forumId pair as getForumUploadInfo, plus the File to send
     * and a ResUploadInfo.
     */
    void uploadFile(String type, int forumId, File file, ResUploadInfo info,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    /**
     * getRechargeHistory and getCostHistory have identical parameter lists and differ only by
     * name. Unlike most methods here, offset is an explicit argument, and the leading Strings can
     * be swapped without a compile error.
     */
    void getRechargeHistory(String imei, long mid, String accessToken,
            String sign, String os, String version, String packageName,
            String nsv, int offset,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void getGrabDetail(String id, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    /**
     * channelId is a String here and in getSaleSettingsByChannelId, while most other methods take
     * it as an int, so a numeric id must be converted before the call.
     */
    void getGameDetail(String channelId, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void sendDownloadStatistics(String packageName, String url,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    /**
     * openTest, isPass and refresh are three separate booleans, and ApiType declares six
     * memorabilia constants that combine type 1 or 2 with time 1, 2 or 3.
     */
    void getGameMemorabilia(boolean openTest, TimeRange range,
            boolean isPass, int page,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean refresh);

    /**
     * categories is a whole int array and is distinct from the trailing extras. An int[] passed
     * after the boolean binds to extras, not to categories.
     */
    void getNews(int[] categories, int channelId, int page, int pageSize,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean refresh, int... extras);

    /**
     * pkgs here, like types and categories in the nearby methods, is a whole array, so each call
     * carries its full set of items at once.
     */
    void submitPackages(SimplePkg[] pkgs,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean refresh);

    void getRewards(TaskType[] types,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void getTodayTasks(ActionType[] types,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void getChannelsByTagId(int tagId, int page,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    void getUseMoneyGames(int page, int pageSize,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void getNewsDetail(int id, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    void getSpecials(int page, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean refresh);

    void addFavorite(int channelId, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void checkUpgrade(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    void getChannelTags(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean refresh);

    void getFavorites(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void getForumUploadInfo(String type, int forumId,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    /**
     * ApiType gives API_HIS_RECHARGE and API_HIS_COST the same path with request codes 73 and 74,
     * so only that code tells the two apart when mapped back with findByRequestCode.
     */
    void getCostHistory(String imei, long mid, String accessToken,
            String sign, String os, String version, String packageName,
            String nsv, int offset,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorLisstener, int... extras);

    /**
     * id is a String here and in getGrabDetail, while grabGift takes its id as an int.
     */
    void getAccountDetail(String id,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    void getSaleSettingsByChannelId(String channelId,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void sendFeedback(String content, String contact,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    void getChannelReminds(int channelId, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    void completeTask(int id, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void getMessages(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    void getSigninInfo(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void search(String keyword,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    /**
     * phone and passCode are both Strings, so the compiler does not catch them passed in the wrong
     * order.
     */
    void bindPhone(String phone, String passCode,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    /**
     * deleteFavorite mirrors addFavorite, with the same int channelId and trailing extras.
     */
    void deleteFavorite(int channelId, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void checkPackages(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    void getMoney(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void getPassCode(String phone,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    void getForumClassTypes(int forumId, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    /**
     * Like sendFeedback, this takes free text as content and has no extras parameter.
     */
    void sendErrorLog(String content,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    /**
     * forumId here has the same int type as in getForumTopics, getForumClassTypes and the other
     * forum methods.
     */
    void getForumDetail(int forumId, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

}
