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
 * ApiType.findByAbbr. A Var suffix marks a method that matches another method's fixed parameters
 * and adds trailing int extras.
 */
public interface ApiService2 {

    /**
     * 获取请求队列
     */
    RequestQueue getRequestQueue();

    /**
     * Every argument except the timestamp is a String, so passing them in a different order still
     * compiles. Keep the declared order, or the inputs are combined differently.
     */
    String computeSignature(String appKey, long timestamp, String imei,
            String sdkCode, String channelId, String system, String version,
            String gameId);

    /**
     * The keys are positional ints of one type, and the compiler cannot catch swapped keys. The
     * same holds for fetchByFiveIds and fetchByNameAndIds.
     */
    void fetchByThreeIds(int key1, int key2, int key3,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void fetchByTwoIds(int key1, int key2,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    void fetchByFiveIds(int key1, int key2, int key3, int key4, int key5,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void fetchByTwoIdsVar(int key1, int key2,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void fetchByIdAndName(int key, int page, int pageSize, String keyword,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    /**
     * This method and fetchById take no ErrorListener, so a failed call reaches no error callback
     * supplied by the caller.
     */
    void fetchByIdAndTime(int id, long time,
            Callbacks.ResponseListener<String> listener, int... extras);

    void fetchById(int id, Callbacks.ResponseListener<String> listener);

    void fetchByIdWithError(int id, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    /**
     * The boolean comes before any extras because Java varargs must be the last parameter.
     * fetchByIdFlaggedVar and fetchByIdArray keep the same rule.
     */
    void fetchByIdFlagged(int id, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean async);

    void fetchByIdFlaggedVar(int id,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean async, int... extras);

    void fetchByIdVar(int id, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void fetchByNameAndIds(int key, String keyword, int id1, int id2, int id3,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    /**
     * Three Strings and two ints interleave here. key1, key2 and key3 can be swapped without a
     * compile error, so match each argument to its position.
     */
    void fetchComplexQuery(int page, String keyword, int id1, String key1,
            int id2, String key2, String key3,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void fetchByTimeRange(long key, long version,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    void fetchByApi(ApiType type, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    void fetchList(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    void fetchListFlagged(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean async);

    void fetchListVar(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void fetchByTypeAndMode(ChannelType type, TopicType mode,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean async);

    void fetchByTypeAndId(ForumSort type, int id,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean async);

    void fetchByNameTime(String keyword, int page, long timestamp,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void fetchByNameId(String keyword, int id1,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void uploadFile(String method, int appId, File content, ResUploadInfo info,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    /**
     * submitReport and postReport have identical parameter lists and differ only by name. Unlike
     * most methods here, apiType is an explicit argument, and the seven leading Strings can be
     * swapped without a compile error.
     */
    void submitReport(String reportUrl, long timestamp, String sdkVersion,
            String model, String deviceId, String osVersion, String content,
            String systemCode, int apiType,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void fetchByName(String content, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    void fetchByNameVar(String type, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void fetchByTwoNames(String keyword, String random,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    void fetchWithOptions(boolean isDetail, TimeRange range,
            boolean isUpdate, int gameId,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean async);

    /**
     * params is a whole int array and is distinct from the trailing extras. An int[] passed after
     * the boolean binds to extras, not to params.
     */
    void fetchByIdArray(int[] params, int gameId, int id1, int id2,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean value, int... extras);

    /**
     * This method and the two after it take plain arrays rather than varargs, so callers must
     * build the array themselves.
     */
    void submitPackages(SimplePkg[] infos,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean async);

    void submitFileInfos(TaskType[] infos,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void submitItemInfos(ActionType[] params,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void postTwoIds(int key1, int key2,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    void postTwoIdsVar(int key, int key1,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void postById(int id, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    void postByIdFlagged(int id, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean async);

    void postByIdVar(int id, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras);

    void postAll(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener);

    void postAllFlagged(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean async);

    void postAllVar(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorLisstener, int... extras);

    void postByNameId(String key, int id,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorLisstener, int... extras);

    void postReport(String reportUrl, long timestamp, String sdkVersion,
            String model, String deviceId, String osVersion, String content,
            String systemCode, int apiType,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorLisstener, int... extras);

    void postByName(String content,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorLisstener);

    void postByNameVar(String keyword,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorLisstener, int... extras);

    void postByTwoNames(String key, String keyword,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorLisstener);

    void cancelById(int id, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorLisstener);

    void cancelByIdVar(int id, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorLisstener, int... extras);

    void cancelAll(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorLisstener);

    void cancelAllVar(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorLisstener, int... extras);

    void cancelByName(String keyword,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorLisstener);

    void cancelByTwoNames(String key, String type,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorLisstener);

    void deleteById(int id, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorLisstener, int... extras);

    void deleteAll(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorLisstener);

    void deleteAllVar(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorLisstener, int... extras);

    void deleteByName(String keyword,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorLisstener);

    void checkById(int id, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorLisstener, int... extras);

    void checkByName(String content,
            Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorLisstener);

    void refreshById(int id, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorLisstener, int... extras);

}
