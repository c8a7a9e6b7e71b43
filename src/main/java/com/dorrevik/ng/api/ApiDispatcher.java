/*
 * Receives the outcome of each network request by integer request code, turns successful JSON
 * bodies into typed objects with Gson, and passes them to java.util.Observable instances that
 * callers subscribe to per ApiType or per ApiType plus a 16-bit sub-key. onResponse splits a
 * composite id into request code and sub-key, parses the body in a switch on the code, updates
 * shared static caches such as userInfo, signInfo, tasksByType and the reward lists, sometimes
 * sends follow-up requests or starts background saves, then notifies the code's observers followed
 * by the sub-key's. Any exception there is rerouted to onError, which records ids in the pending
 * list read by isPending and notifies observers with an ApiError.
 */
package com.dorrevik.ng.api;

import android.content.Context;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.android.volley.VolleyError;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.bo.BaseBo;
import com.dorrevik.ng.bo.BaseForumBo;
import com.dorrevik.ng.bo.ResAccount;
import com.dorrevik.ng.bo.ResAccountList;
import com.dorrevik.ng.bo.ResAdv;
import com.dorrevik.ng.bo.ResApp;
import com.dorrevik.ng.bo.ResApps;
import com.dorrevik.ng.bo.ResComment;
import com.dorrevik.ng.bo.ResCommentResult;
import com.dorrevik.ng.bo.ResCost;
import com.dorrevik.ng.bo.ResForumDetail;
import com.dorrevik.ng.bo.ResForumMBInfo;
import com.dorrevik.ng.bo.ResForumTopicAdd;
import com.dorrevik.ng.bo.ResForumTopicDetail;
import com.dorrevik.ng.bo.ResForumUpload;
import com.dorrevik.ng.bo.ResLocalApp;
import com.dorrevik.ng.bo.ResLocalApp.LocalAppInfo;
import com.dorrevik.ng.bo.ResMemorabilia;
import com.dorrevik.ng.bo.ResMoney;
import com.dorrevik.ng.bo.ResNewsDetail;
import com.dorrevik.ng.bo.ResNewsList;
import com.dorrevik.ng.bo.ResPwd;
import com.dorrevik.ng.bo.ResRecharge;
import com.dorrevik.ng.bo.ResRemind;
import com.dorrevik.ng.bo.ResRemind.RemindInfo;
import com.dorrevik.ng.bo.ResSaleSetting;
import com.dorrevik.ng.bo.ResSaleSettingList;
import com.dorrevik.ng.bo.ResSign;
import com.dorrevik.ng.bo.ResSubCommentResult;
import com.dorrevik.ng.bo.ResSummary;
import com.dorrevik.ng.bo.ResTask;
import com.dorrevik.ng.bo.ResTaskApp;
import com.dorrevik.ng.bo.ResTaskApp.TaskAppInfo;
import com.dorrevik.ng.bo.ResUpgrade;
import com.dorrevik.ng.bo.ResUploadInfo;
import com.dorrevik.ng.bo.ResUser;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.oauth.OAuthTokens;
import com.dorrevik.ng.providers.DorrevikDatabase;
import com.dorrevik.ng.types.ActionType;
import com.dorrevik.ng.types.TopicType;
import com.dorrevik.ng.util.CacheTimeUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <pre>
 * action机智类,负责回调响应信息
 *
 * 订阅回调：addObserver(ApiType, Observer)
 * </pre>
 */
public final class ApiDispatcher implements Callbacks.ErrorListener, Callbacks.ResponseListener {

    /**
     * Ids whose failures have not yet been matched by a success. onError appends one entry per
     * failure for both the composite id and its request code, and onResponse removes one matching
     * entry per id, so two failures of code 5 leave [5, 5] and after one later success
     * isPending(5) is still true.
     */
    private static List<Integer> pendingRequests = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Maps a request code, or a composite key built as (code & 0xFFFF) << 16 | (subKey & 0xFFFF),
     * to its Observable. Entries only leave through clearObservers or removeSubObserver.
     */
    private static SparseArray<Observable> observers = new SparseArray<Observable>();

    // 一些公共数据
    // 按类型索引的今日任务
    public static HashMap<ActionType, ResTask.TaskInfo> tasksByType = new HashMap<ActionType, ResTask.TaskInfo>();
    /**
     * Set from each MEMBERINFO response; the REWARD case only marks completed gifts while this and
     * oauthTokens are both non-null.
     */
    public static ResUser.UserInfo userInfo;
    /**
     * Replaced by the data of each GETMONEY response, which Gson leaves null if the body has no
     * data field.
     */
    public static ResMoney.MoneyInfo moneyInfo;
    /**
     * Filled from the first GETGAMELIST_HOST response whose data is non-null and not replaced
     * afterwards; later responses still reach observers but leave this array as it was.
     */
    public static AppInfo[] hostGames;
    // 可被用来充游戏币的游戏缓存
    public static AppInfo[] useMoneyGames;
    // 所有礼包信息
    public static ResTaskApp.TaskAppInfo[] taskAppList;
    /**
     * Gifts from the last REWARD response that are not completed and have a channel; null when
     * that response carried no gifts, but a zero-length array when every gift was filtered out.
     */
    public static ResTaskApp.TaskAppInfo[] rewardAppList;
    /**
     * REWARD reads its mid to build per-user cache keys, and onResponse sets it to null on some
     * status codes.
     */
    public static OAuthTokens oauthTokens;
    /**
     * Shared by SIGNIN and SIGNINCNT, so whichever of the two responses arrives last overwrites
     * it.
     */
    public static ResSign.SignInfo signInfo;
    /**
     * One flag for two lists: an INSTALLED or FAVLIST error sets it and a success of either type
     * clears it, so a FAVLIST failure followed by an INSTALLED success reads false.
     */
    public static boolean hasListFailure = false;

    /**
     * Success payload handed to observers. The type of data depends on the case in onResponse:
     * some cases store the whole parsed wrapper, others only its data field, and a few leave it
     * null.
     */
    public static final class ApiResponse {
        public ApiType requestType;
        public Object data;
    }

    /**
     * Failure payload handed to observers. When a parse or observer exception caused it, error
     * carries the raw response body as its message.
     */
    public static final class ApiError {
        public ApiType requestType;
        public VolleyError error;

        public ApiError() {

        }

        public ApiError(ApiType requestType, VolleyError error) {
            this.requestType = requestType;
            this.error = error;
        }
    }

    /**
     * Static, but assigned in the private constructor; since instance is built when the class
     * loads, it is set before any callback can run.
     */
    private static Gson converter = null;
    /**
     * Overwritten on each getInstance call and read by the save tasks only when they run, so they
     * use whichever context was passed last.
     */
    static Context appContext;
    private static ApiDispatcher instance = new ApiDispatcher();
    /**
     * A single worker thread, so favorites saves run one at a time in the order the FAVLIST
     * responses arrived; the other saves start their own threads.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ApiDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new ApiDispatcher();
        }
        appContext = context;
        return instance;
    }

    /**
     * Registers custom deserializers so that TopicType and ActionType fields in response JSON,
     * such as the task type that keys tasksByType, are built by those adapters instead of Gson's
     * default handling.
     */
    private ApiDispatcher() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(TopicType.class, new TopicType.TopicTypeDeserializer());
        builder.registerTypeAdapter(ActionType.class, new ActionType.ActionTypeDeserializer());
        converter = builder.create();
    }

    // ============================= 订阅响应数据函数
    // ==================================
    public final void addObserver(ApiType apiType, Observer observer) {
        // Several observers may share one request code; the put is needed because getObservable
        // does not store a new Observable itself.
        int id = apiType.getRequestCode();
        Observable observable = getObservable(id);
        observable.addObserver(observer);
        observers.put(id, observable);
    }

    /**
     * Clears every subscription only when passed an explicit null; a call with no arguments gets
     * an empty varargs array and clears nothing. Named types lose their observers and map entry,
     * but sub-key entries built from those types stay.
     */
    public static void clearObservers(ApiType... apiTypes) {
        if (apiTypes == null) {
            for (int i = 0; i < observers.size(); i++) {
                observers.valueAt(i).deleteObservers();
            }
            observers.clear();
        } else {
            for (int i = 0; i < apiTypes.length; i++) {
                int id = apiTypes[i].getRequestCode();
                Observable observable = observers.get(id);
                if (observable != null) {
                    observable.deleteObservers();
                }
                observers.remove(id);
            }
        }
    }

    public final void addSubObserver(ApiType apiType, int subKey,
                                     Observer observer) {
        // Packs the request code into the upper 16 bits and the sub-key into the lower 16: code 5
        // with sub-key 3 gives 0x00050003 (327683). onResponse and onError only split ids whose
        // upper half is nonzero, so the request code must be nonzero, and both halves are cut to
        // 16 bits.
        subKey = (apiType.getRequestCode() & 0xFFFF) << 16 | (subKey & 0xFFFF);
        Observable observable = getObservable(subKey);
        observable.addObserver(observer);
        observers.put(subKey, observable);
    }

    public static void removeSubObserver(ApiType apiType, int subKey) {
        // Builds the same key as addSubObserver, so the same code and sub-key must be passed to
        // remove that subscription.
        subKey = (apiType.getRequestCode() & 0xFFFF) << 16 | (subKey & 0xFFFF);
        Observable observable = observers.get(subKey);
        if (observable != null) {
            observable.deleteObservers();
        }
        observers.remove(subKey);
    }

    /**
     * Returns the stored Observable for id, or a new unstored one that the caller must put into
     * observers.
     */
    private Observable getObservable(int id) {
        Observable observable = observers.get(id);
        if (observable == null) {
            observable = new Observable() {

                @Override
                public boolean hasChanged() {
                    // Reading the flag also raises it, so this observable always reports itself as
                    // changed.
                    setChanged();
                    return super.hasChanged();
                }

                // java.util.Observable reads its changed flag directly, not through hasChanged.
                @Override
                public void notifyObservers(Object data) {
                    // setChanged is protected, so the dispatcher cannot raise the flag itself;
                    // raising it here makes every notifyObservers call reach the observers.
                    setChanged();
                    super.notifyObservers(data);
                }

            };
        }
        return observable;
    }

    @Override
    public final void onError(int id, VolleyError error, int... ids) {
        // Unwraps a composite id: for 0x00050003 the first pass records 0x00050003 as pending,
        // sets ids to {0x00050003} and id to 5; the second pass records 5 and stops because 5 >>>
        // 16 is 0. A plain id is recorded once and ids keeps what the caller passed.
        int sid;
        do {
            pendingRequests.add(id);
            sid = id >>> 16;
            if (sid > 0) {
                ids = new int[]{id};
                id = sid;
            } else {
                break;
            }
        } while (true);
        Observable observable = observers.get(id);
        // Delivery needs a known ApiType: for an unknown code nothing is notified, though the ids
        // were already recorded as pending.
        ApiType t = ApiType.findByRequestCode(id);
        if (t == null) {
            return;
        }

        if (t == ApiType.API_INSTALLED || t == ApiType.API_FAVLIST) {
            hasListFailure = true;
        }
        if (observable != null) {
            ApiError ae = new ApiError(t, error);
            observable.notifyObservers(ae);
        }
        // Sub-key observers are looked up by ids[0] itself, which after unwrapping is the full
        // composite key; a caller passing a plain code with one id reaches the observers at that
        // exact key. Each group gets its own ApiError instance.
        if (ids != null && ids.length == 1) {
            observable = observers.get(ids[0]);
            if (observable != null) {
                observable.notifyObservers(new ApiError(t, error));
            }
        }
    }

    @Override
    public final void onResponse(int id, Object rlt, int... ids) {
        // The cast and the status-code check below sit outside the try, so a null or non-String
        // body throws to the caller instead of reaching onError.
        String result = (String) rlt;
        do {
            // Removes one matching entry per id whether or not the request had failed before.
            // index is an int, so List.remove takes it as a position, not as the value to remove.
            int index = pendingRequests.indexOf(id);
            if (-1 != index) {
                pendingRequests.remove(index);
            }
            // Same unwrapping as onError: after the loop id is the bare request code and, for a
            // composite id, ids holds just that composite.
            int sid = id >>> 16;
            if (sid > 0) {
                ids = new int[]{id};
                id = sid;
            } else {
                break;
            }
        } while (true);

        // 返回405或203时清除本地的token
        if (result.contains("\"statusCode\":405") || result.contains("\"statusCode\":203")) {
            // The check is a plain text match on the raw body before parsing, so it applies to
            // every request code and matches only that exact spacing.
            oauthTokens = null;
        }
        try {
            ApiResponse apiResponse = new ApiResponse();
            // Switches on the unwrapped request code. Observers must cast data per case: PASSCODE,
            // BIND and COMPLETION deliver the whole ResMoney, while GETMONEY delivers only its
            // data field.
            switch (id) {
                case ApiType.PASSCODE:
                    apiResponse.requestType = ApiType.API_PASSCODE;
                    apiResponse.data = converter.fromJson(result, ResMoney.class);
                    break;

                case ApiType.BIND:
                    apiResponse.requestType = ApiType.API_BIND;
                    apiResponse.data = converter.fromJson(result, ResMoney.class);
                    break;

                case ApiType.FINDPWD:
                    apiResponse.requestType = ApiType.API_FINDPWD;
                    apiResponse.data = converter.fromJson(result, ResPwd.class);
                    break;

                case ApiType.ADDNG:
                    apiResponse.requestType = ApiType.API_ADDNG;
                    // Success here only triggers getFavorites, and data stays null.
                    ApiService.requestManager.getFavorites(ApiService.apiManager, ApiService.apiManager);
                    break;

                case ApiType.DELNG:
                    apiResponse.requestType = ApiType.API_DELNG;
                    // As with ADDNG the body is not parsed, so only the status-code check above
                    // looks at it.
                    ApiService.requestManager.getFavorites(ApiService.apiManager, ApiService.apiManager);
                    break;

                case ApiType.SIGNIN:
                    apiResponse.requestType = ApiType.API_SIGNIN;
                    signInfo = converter.fromJson(result, ResSign.class).data;
                    apiResponse.data = signInfo;
                    break;

                case ApiType.FAVLIST:
                    hasListFailure = false;
                    apiResponse.requestType = ApiType.API_FAVLIST;
                    AppInfo[] appInfos = converter.fromJson(result, ResApps.class).data;
                    // The save is queued on the single-thread executor, so observers may be
                    // notified before the favorites have been written.
                    executor.execute(new SaveFavoritesTask(this, appInfos));
                    apiResponse.data = appInfos;
                    break;

                case ApiType.SIGNINCNT:
                    apiResponse.requestType = ApiType.API_SIGNINCNT;
                    signInfo = converter.fromJson(result, ResSign.class).data;
                    apiResponse.data = signInfo;
                    break;

                case ApiType.GETMONEY:
                    apiResponse.requestType = ApiType.API_GETMONEY;
                    moneyInfo = converter.fromJson(result, ResMoney.class).data;
                    apiResponse.data = moneyInfo;
                    break;

                case ApiType.TODAY: {
                    apiResponse.requestType = ApiType.API_TODAY;
                    apiResponse.data = converter.fromJson(result, ResTask.class).data;

                    ResTask.TaskInfo[] task = (ResTask.TaskInfo[]) apiResponse.data;
                    HashMap<ActionType, ResTask.TaskInfo> map;
                    // A null or empty task array yields an empty map rather than keeping the old
                    // one, so tasksByType is not null after a TODAY response.
                    if (task == null || task.length == 0) {
                        map = new HashMap<ActionType, ResTask.TaskInfo>();
                    } else {
                        map = new HashMap<ActionType, ResTask.TaskInfo>(task.length);
                        for (ResTask.TaskInfo taskInfo : task) {
                            // Tasks sharing an ActionType collapse to the last one in the array,
                            // and a null type becomes the HashMap's null key.
                            map.put(taskInfo.type, taskInfo);
                        }
                    }
                    // A fresh map is assigned instead of mutating the old one, so code still
                    // holding the previous reference keeps a complete earlier snapshot.
                    tasksByType = map;
                    break;
                }

                case ApiType.REWARD:
                    apiResponse.requestType = ApiType.API_REWARD;
                    TaskAppInfo[] needs = converter.fromJson(result, ResTaskApp.class).data;
                    // taskAppList keeps the raw server array, completed gifts included, while
                    // rewardAppList below keeps only the ones to display.
                    taskAppList = needs;
                    if (needs != null && needs.length > 0) {
                        ArrayList<TaskAppInfo> taskForDisplays = new ArrayList<TaskAppInfo>();
                        // For example [A open with channel, B open without channel, C completed]
                        // gives rewardAppList [A] and, when userInfo and oauthTokens are set,
                        // writes 1 under REWARD#mid#C's id if that key holds no value yet.
                        for (TaskAppInfo taskAppInfo : needs) {
                            // 过滤掉完成的礼包
                            if (!taskAppInfo.isCompletion) {
                                // 过滤掉没有channel的礼包
                                if (taskAppInfo.channel != null) {
                                    taskForDisplays.add(taskAppInfo);
                                }
                            } else {
                                // --检查已完成礼包
                                if (userInfo != null && oauthTokens != null) {
                                    String key = "REWARD#"
                                            + oauthTokens.mid + "#"
                                            + taskAppInfo.id;
                                    int val = CacheTimeUtil.getInt(key, -1);
                                    if (-1 == val) {
                                        // 尚无记录时标记为1
                                        CacheTimeUtil.putInt(key, 1);
                                    }
                                }
                            }
                        }
                        rewardAppList = new TaskAppInfo[taskForDisplays.size()];
                        taskForDisplays.toArray(rewardAppList);
                    } else {
                        rewardAppList = null;
                    }
                    apiResponse.data = rewardAppList;
                    break;

                // Same action types as API_MEMBERINFO below, in a different order. getTodayTasks
                // runs before getMoney.
                case ApiType.COMPLETION: {
                    ApiService.requestManager.getTodayTasks(new ActionType[]{
                            ActionType.FIRST_LOGIN,
                            ActionType.SHARE_CLIENT_APP,
                            ActionType.SHARE_GAME,
                            ActionType.DOWN_GAME,
                            ActionType.PUBLISH_OR_REPLY_COMMENT,
                            ActionType.BIND_PHONE_NUM,
                            ActionType.FIRST_CHARGE,
                            ActionType.BBS_PUBLISCH_OR_COMMENT},
                            ApiService.apiManager, ApiService.apiManager);
                    ApiService.requestManager.getMoney(ApiService.apiManager, ApiService.apiManager);
                    apiResponse.requestType = ApiType.API_COMPLETION;
                    // Parsing comes after both follow-up requests are sent, so a malformed
                    // COMPLETION body still triggers them before onError reports the failure.
                    apiResponse.data = converter.fromJson(result, ResMoney.class);
                    break;
                }

                case ApiType.INSTALLED: {
                    apiResponse.requestType = ApiType.API_INSTALLED;
                    hasListFailure = false;

                    // The installs are saved on a new thread per response, so two close INSTALLED
                    // responses may be written in either order, unlike favorites on the
                    // single-thread executor.
                    LocalAppInfo[] installedInfos = converter.fromJson(result, ResLocalApp.class).data;
                    // 先存本地游戏安装记录
                    new Thread(new SaveInstallsTask(this, installedInfos)).start();
                    apiResponse.data = installedInfos;
                    break;
                }

                case ApiType.GETINDEXGAME:
                    apiResponse.requestType = ApiType.API_GETINDEXGAME;
                    apiResponse.data = converter.fromJson(result, ResApps.class).data;
                    break;

                case ApiType.GETUSEMONEYGAMELIST: {
                    apiResponse.requestType = ApiType.API_GETUSEMONEYGAMELIST;
                    // Only the first non-null list is cached in useMoneyGames; observers always
                    // get the freshly parsed list.
                    if (useMoneyGames == null) {
                        apiResponse.data = useMoneyGames = converter.fromJson(result, ResApps.class).data;
                    } else {
                        apiResponse.data = converter.fromJson(result, ResApps.class).data;
                    }
                    break;
                }

                case ApiType.GETGAMEMEMORABILIA_OS_TODAY:
                    apiResponse.requestType = ApiType.API_GETGAMEMEMORABILIA_OS_TODAY;
                    apiResponse.data = converter.fromJson(result, ResMemorabilia.class).data;
                    break;

                case ApiType.GETSALESETTINGLIST:
                    apiResponse.requestType = ApiType.API_GETSALESETTINGLIST;
                    apiResponse.data = converter.fromJson(result, ResSaleSettingList.class).data;
                    break;

                case ApiType.GETNEWS:
                    apiResponse.requestType = ApiType.API_GETNEWS;
                    apiResponse.data = converter.fromJson(result, ResNewsList.class).data;
                    break;

                case ApiType.GETNEWSDETAIL:
                    apiResponse.requestType = ApiType.API_GETNEWSDETAIL;
                    apiResponse.data = converter.fromJson(result, ResNewsDetail.class).data;
                    break;

                case ApiType.GETSPECIALS:
                    apiResponse.requestType = ApiType.API_GETSPECIALS;
                    apiResponse.data = converter.fromJson(result, ResSummary.class).data;
                    break;

                case ApiType.GETCHNANELSBYTAGID:
                    apiResponse.requestType = ApiType.API_GETCHNANELSBYTAGID;
                    apiResponse.data = converter.fromJson(result, ResApps.class).data;
                    break;

                case ApiType.GETSPECIALCHANNELS:
                    apiResponse.requestType = ApiType.API_GETSPECIALCHANNELS;
                    apiResponse.data = converter.fromJson(result, ResApps.class).data;
                    break;

                case ApiType.GETCHANNELTAGS:
                    apiResponse.requestType = ApiType.API_GETCHANNELTAGS;
                    apiResponse.data = converter.fromJson(result, ResSummary.class).data;
                    break;

                case ApiType.DETAIL:
                    apiResponse.requestType = ApiType.API_DETAIL;
                    apiResponse.data = converter.fromJson(result, ResApp.class).data;
                    break;

                case ApiType.SEARCH:
                    apiResponse.requestType = ApiType.API_SEARCH;
                    apiResponse.data = converter.fromJson(result, ResApps.class).data;
                    break;

                case ApiType.GRABDETAIL:
                    apiResponse.requestType = ApiType.API_GRABDETAIL;
                    apiResponse.data = converter.fromJson(result, ResSaleSetting.class).data;
                    break;

                case ApiType.GRAB:
                    apiResponse.requestType = ApiType.API_GRAB;
                    apiResponse.data = converter.fromJson(result, ResAccount.class);
                    break;

                case ApiType.GETNUMBOX:
                    apiResponse.requestType = ApiType.API_GETNUMBOX;
                    apiResponse.data = converter.fromJson(result, ResAccountList.class).data;
                    break;

                case ApiType.GRAPHIC: {
                    // Reminders are written to the message table on the calling thread: each one
                    // is inserted when any arrive, while an empty or null list instead issues a
                    // delete with no selection on that URI.
                    ResRemind.RemindInfo[] tips = converter.fromJson(result, ResRemind.class).data;
                    apiResponse.data = tips;
                    if (tips != null && tips.length > 0) {
                        for (RemindInfo info : tips) {
                            DLApp.instance.getApplicationContext().getContentResolver().insert(DorrevikDatabase.MsgUris.msgUri, info.convertValues());
                        }
                    } else {
                        DLApp.instance.getApplicationContext().getContentResolver().delete(DorrevikDatabase.MsgUris.msgUri, null, null);
                    }
                    break;
                }

                case ApiType.GETADV:
                    apiResponse.requestType = ApiType.API_GETADV;
                    apiResponse.data = converter.fromJson(result, ResAdv.class).data;
                    break;

                case ApiType.MEMBERINFO: {
                    apiResponse.requestType = ApiType.API_MEMBERINFO;
                    // userInfo is replaced before the task request is sent; if parsing throws, no
                    // task request goes out and userInfo keeps its old value.
                    apiResponse.data = userInfo = converter.fromJson(result, ResUser.class).data;
                    ApiService.requestManager.getTodayTasks(new ActionType[]{
                            ActionType.FIRST_LOGIN,
                            ActionType.SHARE_CLIENT_APP,
                            ActionType.SHARE_GAME,
                            ActionType.DOWN_GAME,
                            ActionType.PUBLISH_OR_REPLY_COMMENT,
                            ActionType.BIND_PHONE_NUM,
                            ActionType.BBS_PUBLISCH_OR_COMMENT,
                            ActionType.FIRST_CHARGE},
                            ApiService.apiManager, ApiService.apiManager);
                    break;
                }

                case ApiType.GETGAMELIST_HOST:
                    apiResponse.requestType = ApiType.API_GETGAMELIST_HOST;
                    if (hostGames == null) {
                        apiResponse.data = hostGames = converter.fromJson(result, ResApps.class).data;
                    } else {
                        apiResponse.data = converter.fromJson(result, ResApps.class).data;
                    }
                    break;

                case ApiType.GETGAMELIST_NEWEST:
                    apiResponse.requestType = ApiType.API_GETGAMELIST_NEWEST;
                    apiResponse.data = converter.fromJson(result, ResApps.class).data;
                    break;

                case ApiType.FEEDBACK:
                    apiResponse.requestType = ApiType.API_FEEDBACK;
                    apiResponse.data = converter.fromJson(result, BaseBo.class);
                    break;

                case ApiType.COMMENT:
                    apiResponse.requestType = ApiType.API_COMMENT;
                    apiResponse.data = converter.fromJson(result, ResCommentResult.class);
                    break;

                case ApiType.GETCOMMENT:
                    apiResponse.requestType = ApiType.API_GETCOMMENT;
                    apiResponse.data = converter.fromJson(result, ResComment.class);
                    break;

                case ApiType.GETSUBCOMMENT:
                    apiResponse.requestType = ApiType.API_GETSUBCOMMENT;
                    apiResponse.data = converter.fromJson(result, ResComment.class);
                    break;

                case ApiType.ADDSUBCOMMENT:
                    apiResponse.requestType = ApiType.API_ADDSUBCOMMENT;
                    apiResponse.data = converter.fromJson(result, ResSubCommentResult.class);
                    break;

                case ApiType.GETSALESETTINGBYCHANNELID:
                    apiResponse.requestType = ApiType.API_GETSALESETTINGBYCHANNELID;
                    apiResponse.data = converter.fromJson(result, ResSaleSettingList.class).data;
                    break;

                case ApiType.GETGAMEMEMORABILIA_OS_PASS:
                    apiResponse.requestType = ApiType.API_GETGAMEMEMORABILIA_OS_PASS;
                    apiResponse.data = converter.fromJson(result, ResMemorabilia.class).data;
                    break;

                case ApiType.GETGAMEMEMORABILIA_OA_TODAY:
                    apiResponse.requestType = ApiType.API_GETGAMEMEMORABILIA_OA_TODAY;
                    apiResponse.data = converter.fromJson(result, ResMemorabilia.class).data;
                    break;

                case ApiType.GETGAMEMEMORABILIA_OA_FUTURE:
                    apiResponse.requestType = ApiType.API_GETGAMEMEMORABILIA_OA_FUTURE;
                    apiResponse.data = converter.fromJson(result, ResMemorabilia.class).data;
                    break;

                case ApiType.GETGAMEMEMORABILIA_OA_PASS:
                    apiResponse.requestType = ApiType.API_GETGAMEMEMORABILIA_OA_PASS;
                    apiResponse.data = converter.fromJson(result, ResMemorabilia.class).data;
                    break;

                case ApiType.GETGAMEMEMORABILIA_OS_FUTURE:
                    apiResponse.requestType = ApiType.API_GETGAMEMEMORABILIA_OS_FUTURE;
                    apiResponse.data = converter.fromJson(result, ResMemorabilia.class).data;
                    break;

                case ApiType.GETACCOUNTDETAIL:
                    apiResponse.requestType = ApiType.API_GETACCOUNTDETAIL;
                    apiResponse.data = converter.fromJson(result, ResAccount.class).data;
                    break;

                case ApiType.UPGRADE:
                    apiResponse.requestType = ApiType.API_UPGRADE;
                    apiResponse.data = converter.fromJson(result, ResUpgrade.class);
                    break;

                case ApiType.ERROR:
                    // Only the file cleanup runs; requestType and data stay null, and observers of
                    // this code still receive that empty ApiResponse.
                    new Thread(new DeleteExceptionFileTask(this)).start();
                    break;

                case ApiType.MSG: {
                    apiResponse.requestType = ApiType.API_MSG;
                    apiResponse.data = converter.fromJson(result, ResRemind.class).data;
                    break;
                }

                // ================ 以下为论坛接口
                // ======================================
                case ApiType.FORUM_CLASSTYPE:
                    apiResponse.requestType = ApiType.API_FORUM_CLASSTYPE;
                    // The TypeToken subclass keeps the generic type at runtime, so Gson builds a
                    // ResForumCate array from a top-level JSON array instead of a wrapper object.
                    Type forumCateArrayType = new ForumCateArrayType(this).getType();
                    apiResponse.data = converter.fromJson(result, forumCateArrayType);
                    break;

                case ApiType.FORUM_DETAIL:
                    apiResponse.requestType = ApiType.API_FORUM_DETAIL;
                    apiResponse.data = converter.fromJson(result, ResForumDetail.class);
                    break;

                case ApiType.FORUM_LIST:
                    apiResponse.requestType = ApiType.API_FORUM_LIST;
                    Type forumInfoListType = new ForumInfoListType(this).getType();
                    // The list and reply cases use the same TypeToken approach to get an ArrayList
                    // and a LinkedList respectively.
                    apiResponse.data = converter.fromJson(result, forumInfoListType);
                    break;

                case ApiType.FORUM_TOPIC_DETAIL:
                    apiResponse.requestType = ApiType.API_FORUM_TOPIC_DETAIL;
                    apiResponse.data = converter.fromJson(result, ResForumTopicDetail.class);
                    break;
                case ApiType.FORUM_REPLY_LIST:
                    apiResponse.requestType = ApiType.API_FORUM_REPLY_LIST;
                    Type forumReplyListType = new ForumReplyListType(this).getType();
                    apiResponse.data = converter.fromJson(result, forumReplyListType);
                    break;
                case ApiType.FORUM_TOPIC_ADD:
                    apiResponse.requestType = ApiType.API_FORUM_TOPIC_ADD;
                    apiResponse.data = converter.fromJson(result, ResForumTopicAdd.class);
                    break;
                case ApiType.FORUM_REPLY_ADD:
                    apiResponse.requestType = ApiType.API_FORUM_REPLY_ADD;
                    apiResponse.data = converter.fromJson(result, BaseForumBo.class);
                    break;
                case ApiType.FORUM_UPLOADINFO:
                    apiResponse.requestType = ApiType.API_FORUM_UPLOADINFO;
                    apiResponse.data = converter.fromJson(result, ResUploadInfo.class);
                    break;
                case ApiType.FORUM_UPLOAD:
                    apiResponse.requestType = ApiType.API_FORUM_UPLOAD;
                    apiResponse.data = converter.fromJson(result, ResForumUpload.class);
                    break;

                case ApiType.FORUM_MBINFO:
                    apiResponse.requestType = ApiType.API_FORUM_MBINFO;
                    apiResponse.data = converter.fromJson(result, ResForumMBInfo.class);
                    break;
                case ApiType.REMINDINFO:
                    ResRemind.RemindInfo[] msgInfos = converter.fromJson(result, ResRemind.class).data;
                    apiResponse.data = msgInfos;
                    apiResponse.requestType = ApiType.API_REMINDINFO;
                    // Titles are saved on a new thread, unordered with other saves, so observers
                    // may see the data before it is stored.
                    new Thread(new SaveMsgTitlesTask(this, msgInfos)).start();
                    break;
                case ApiType.HIS_RECHARGE:
                    apiResponse.requestType = ApiType.API_HIS_RECHARGE;
                    apiResponse.data = converter.fromJson(result, ResRecharge.class);
                    break;
                case ApiType.HIS_COST:
                    apiResponse.requestType = ApiType.API_HIS_COST;
                    apiResponse.data = converter.fromJson(result, ResCost.class);
                    break;

                // ===============================================
                default:
                    // An unlisted code still reaches its observers, with requestType and data both
                    // null.
                    break;
            }

            // The parent code's observers come first, then the sub-key's, and both receive the
            // same ApiResponse object, so a change one observer makes to it is seen by the rest.
            Observable observable = observers.get(id);
            if (observable != null) {

                observable.notifyObservers(apiResponse);
            }

            if (ids != null && ids.length == 1) {
                // Rebuilds the composite from the code and the low 16 bits of ids[0], so a raw
                // sub-key and a full composite both find the entry: id 5 with ids {3} or
                // {0x00050003} both look up 0x00050003.
                int subId = (id & 0xFFFF) << 16 | (ids[0] & 0xFFFF);
                observable = observers.get(subId);
                if (observable != null) {
                    observable.notifyObservers(apiResponse);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in the try, including one thrown by an observer, becomes an error for
            // the bare code with an empty ids array, so sub-key observers get no ApiError and the
            // code is put back into the pending list. Observers notified before the throw have
            // already seen a success.
            onError(id, new VolleyError(result), new int[0]);
        }
    }

    // 出错后尚未成功响应的请求
    public static boolean isPending(int id) {
        // Pass the bare request code or the composite id: onError records both for a composite
        // failure, so either returns true.
        return pendingRequests.contains(id);
    }

}
