/*
 * Turns each ApiService2 call into one Volley request. A public method builds a name/value map
 * with params, picks an ApiType, and hands both to send. send adds the signed-in user's token for
 * USER types, chooses POST or GET from POST, encodes the URL through ApiClientFactory.buildUrl,
 * and queues the request on the one RequestQueue made in the constructor. Answers and failures go
 * back to the caller's listeners as a request id, optionally packed with a sub key, together with
 * the extras. Only uploadFile sends a body; every other parameter travels in the query string,
 * even for POST.
 */
package com.dorrevik.ng.api;

import static com.dorrevik.ng.api.ApiType.*;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dorrevik.ng.bo.ResUploadInfo;
import com.dorrevik.ng.bo.SimplePkg;
import com.dorrevik.ng.common.CookieStringRequest;
import com.dorrevik.ng.types.ActionType;
import com.dorrevik.ng.types.ChannelType;
import com.dorrevik.ng.types.ForumSort;
import com.dorrevik.ng.types.TaskType;
import com.dorrevik.ng.types.TimeRange;
import com.dorrevik.ng.types.TopicType;
import com.google.gson.Gson;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.HashMap;

/**
 * ApiService2的实现：每个方法向其接口发一个CookieStringRequest，参数放在查询串里（上传除外），
 * 结果以请求码交给监听器。
 */
final class ApiClient implements ApiService2 {

    /** User endpoints: they carry the signed-in user's access_token and mid. */
    private static final EnumSet<ApiType> USER = EnumSet.of(API_PASSCODE, API_BIND, API_ADDNG,
            API_DELNG, API_SIGNIN, API_SIGNINCNT, API_GETMONEY, API_MEMBERINFO, API_FAVLIST,
            API_TODAY, API_REWARD, API_ACCEPT, API_COMPLETION, API_INSTALLED, API_GRAB,
            API_GETNUMBOX, API_GRAPHIC, API_MSG, API_COMMENT, API_ADDSUBCOMMENT,
            API_GETACCOUNTDETAIL, API_FORUM_TOPIC_ADD, API_FORUM_REPLY_ADD, API_FORUM_UPLOADINFO);
    /** Sent as POST (with the parameters still in the query); the rest are GET. */
    private static final EnumSet<ApiType> POST = EnumSet.of(API_PASSCODE, API_BIND, API_ADDNG,
            API_DELNG, API_SIGNIN, API_ACCEPT, API_COMPLETION, API_INSTALLED, API_CHECKPKG,
            API_GRAB, API_FEEDBACK, API_COMMENT, API_ADDSUBCOMMENT, API_ADDSUPPORT, API_ERROR,
            API_FORUM_TOPIC_ADD, API_FORUM_REPLY_ADD, API_FORUM_UPLOAD, API_DOWNLOAD_STATISTICS);

    /**
     * Used only by checkUpgrade to look up this package; ApiClientFactory passes the application
     * context here.
     */
    private final Context context;
    private final RequestQueue queue;

    ApiClient(Context context) {
        this.context = context;
        // Volley.newRequestQueue builds and starts a queue with its own disk cache and dispatcher
        // threads, so every ApiClient has a separate one.
        this.queue = Volley.newRequestQueue(context);
    }

    /** Pairs of name and value; a null value is sent empty. */
    private static HashMap<String, String> params(Object... pairs) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Names sit at even indices and values at odd ones. An odd-length array throws
        // ArrayIndexOutOfBoundsException. A repeated name keeps only its last value:
        // params("page", 1, "page", 2) sends page=2.
        for (int i = 0; i < pairs.length; i += 2) {
            // String.valueOf writes numbers as decimal text, so a long mid of 42 becomes "42"; a
            // name that is not a String throws ClassCastException.
            map.put((String) pairs[i], pairs[i + 1] == null ? "" : String.valueOf(pairs[i + 1]));
        }
        return map;
    }

    /**
     * Joins the values with commas and no spaces: {3, 7, 9} gives "3,7,9". An empty array gives
     * "", and a null array throws NullPointerException.
     */
    private static String csv(int[] values) {
        StringBuilder s = new StringBuilder();
        for (int value : values) {
            // The comma depends on the builder's length. This works because every appended int is
            // at least one character long, so only the first value goes in without a comma.
            s.append(s.length() > 0 ? "," : "").append(value);
        }
        return s.toString();
    }

    /**
     * Sends one request, tagged with its URL. The listeners get the request code, or
     * (code << 16) | (extras[0] & 0xFFFF) when a sub key is passed, as ApiDispatcher unpacks it.
     * refresh (pull-to-refresh) bypasses the cache; otherwise a cached answer may serve.
     */
    private void send(ApiType type, boolean refresh, HashMap<String, String> params,
            final HttpEntity body, final Callbacks.ResponseListener<String> listener,
            final Callbacks.ErrorListener errorListener, final int... extras) {
        // Token and mid are put after the caller's parameters, so they replace any entry of the
        // same name. When oauthTokens is null, a USER request goes out without them.
        if (USER.contains(type) && ApiDispatcher.oauthTokens != null) {
            params.put("access_token", ApiDispatcher.oauthTokens.access_token);
            params.put("mid", String.valueOf(ApiDispatcher.oauthTokens.mid));
        }
        // Example: request code 5 with extras {3} gives (5 << 16) | 3 = 327683. A sub key outside
        // 0..65535 keeps only its low 16 bits, so -1 becomes 65535. Only extras[0] is packed, but
        // the whole extras array still reaches the listeners. Request codes above 32767 shift into
        // the sign bit and give a negative id.
        final int id = extras.length > 0 ? type.getRequestCode() << 16 | (extras[0] & 0xFFFF)
                : type.getRequestCode();
        String url;
        try {
            // UTF-8 is a charset every Java platform must support, so this catch is not reached in
            // practice. If it were, the request would be dropped and neither listener would be
            // called.
            url = ApiClientFactory.buildUrl(ApiClientFactory.host(), type.getValue(), params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        // Volley delivers both listeners on the main thread, so the caller's listeners may touch
        // views directly.
        Response.Listener<String> ok = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // listener is called without a null check, so every caller must pass one.
                listener.onResponse(id, response, extras);
            }
        };
        Response.ErrorListener fail = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // errorListener may be null, as getSubComments and getForumMemberInfo pass it; a
                // failure is then dropped.
                if (errorListener != null) {
                    errorListener.onError(id, error, extras);
                }
            }
        };
        // POST membership changes only the HTTP method. For requests without an entity the body
        // stays empty and the parameters stay in the URL.
        int method = POST.contains(type) ? Request.Method.POST : Request.Method.GET;
        // Only a non-null body, which here means uploadFile's multipart entity, needs the
        // anonymous subclass that overrides the body and its content type.
        CookieStringRequest request = body == null ? new CookieStringRequest(method, url, ok, fail)
                : new CookieStringRequest(method, url, ok, fail) {
                    @Override
                    public String getBodyContentType() {
                        // The entity's content type carries the multipart boundary, so the header
                        // must come from the same entity that writes the body.
                        return body.getContentType().getValue();
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        // The whole entity, file included, is written into memory on each call, so
                        // an upload costs its full size in heap.
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        try {
                            body.writeTo(out);
                        } catch (IOException e) {
                            // getBody is declared to throw only AuthFailureError, so the
                            // IOException is wrapped in one to leave the method.
                            throw new AuthFailureError(e.getMessage(), e);
                        }
                        return out.toByteArray();
                    }
                };
        // buildUrl sorts the parameters, so identical calls produce the same URL and share a tag.
        // They can be cancelled together through RequestQueue.cancelAll(url).
        request.setTag(url);
        // With shouldCache false, Volley neither answers from its cache nor stores the response.
        request.setShouldCache(!refresh);
        queue.add(request);
    }

    private void send(ApiType type, boolean refresh, HashMap<String, String> params,
            Callbacks.ResponseListener<String> listener, Callbacks.ErrorListener errorListener,
            int... extras) {
        // The overload for every request without a body; only uploadFile calls send with an
        // entity.
        send(type, refresh, params, null, listener, errorListener, extras);
    }

    @Override
    public RequestQueue getRequestQueue() {
        // Gives callers the shared queue, for example to cancel requests by their URL tag.
        return queue;
    }

    /** The recharge page's URL, opened in the web view; nothing is sent. */
    @Override
    public String getRechargeUrl(String game, long mid, String accessToken, String sign,
            String os, String version, String deviceCode, String deviceToken) {
        // Uses the same buildUrl but takes the credentials as arguments, since it does not go
        // through send. Returns null only if encoding fails.
        try {
            return ApiClientFactory.buildUrl(ApiClientFactory.host(), API_RECHARGE.getValue(), params("game", game,
                    "mid", mid, "access_token", accessToken, "sign", sign, "os", os,
                    "version", version, "deviceCode", deviceCode, "deviceToken", deviceToken));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void getComments(int page, int pageSize, int channelId,
            Callbacks.ResponseListener<String> listener, Callbacks.ErrorListener errorListener,
            int... extras) {
        // API_GETCOMMENT is neither in USER nor in POST, so comments are fetched by GET without
        // the user's token.
        send(API_GETCOMMENT, false, params("page", page, "pageSize", pageSize,
                "channelId", channelId), listener, errorListener, extras);
    }

    @Override
    public void getSpecialChannels(int specialId, int page, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener) {
        send(API_GETSPECIALCHANNELS, false, params("specialId", specialId, "page", page),
                listener, errorListener);
    }

    @Override
    public void getForumReplies(int forumId, int topicId, int authorId, int page, int orderType,
            Callbacks.ResponseListener<String> listener, Callbacks.ErrorListener errorListener,
            int... extras) {
        send(API_FORUM_REPLY_LIST, false, params("forumId", forumId, "topicId", topicId,
                "authorId", authorId, "page", page, "orderType", orderType),
                listener, errorListener, extras);
    }

    @Override
    public void getForumTopicDetail(int forumId, int topicId,
            Callbacks.ResponseListener<String> listener, Callbacks.ErrorListener errorListener,
            int... extras) {
        send(API_FORUM_TOPIC_DETAIL, false, params("forumId", forumId, "topicId", topicId),
                listener, errorListener, extras);
    }

    @Override
    public void addForumReply(int forumId, int topicId, int quoteId, String content,
            Callbacks.ResponseListener<String> listener, Callbacks.ErrorListener errorListener,
            int... extras) {
        // API_FORUM_REPLY_ADD is in both USER and POST. The reply carries token and mid and is
        // sent as POST, yet content still goes URL-encoded in the query string.
        send(API_FORUM_REPLY_ADD, false, params("forumId", forumId, "topicId", topicId,
                "quoteId", quoteId, "content", content), listener, errorListener, extras);
    }

    @Override
    public void getSubComments(int channelId, long commentId,
            Callbacks.ResponseListener<String> listener, int... extras) {
        // No error listener is passed, so a failed sub-comment fetch reaches nobody.
        send(API_GETSUBCOMMENT, false, params("channelId", channelId, "commentId", commentId),
                listener, null, extras);
    }

    @Override
    public void getForumMemberInfo(int mid, Callbacks.ResponseListener<String> listener) {
        // The mid here is the argument, not the signed-in user's, because API_FORUM_MBINFO is not
        // in USER; failures are dropped as in getSubComments.
        send(API_FORUM_MBINFO, false, params("mid", mid), listener, null);
    }

    @Override
    public void acceptTask(int taskType, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener) {
        send(API_ACCEPT, false, params("taskType", taskType), listener, errorListener);
    }

    @Override
    public void getIndexGames(int page, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean refresh) {
        // refresh is passed straight through, so only a pull-to-refresh skips Volley's cache for
        // the game index.
        send(API_GETINDEXGAME, refresh, params("page", page), listener, errorListener);
    }

    @Override
    public void getMyItems(int pageSize, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean refresh, int... extras) {
        send(API_GETNUMBOX, refresh, params("pageSize", pageSize), listener, errorListener, extras);
    }

    @Override
    public void grabGift(int id, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras) {
        // API_GRAB is in USER and POST; the extras come back unchanged to the listeners with the
        // packed id.
        send(API_GRAB, false, params("id", id), listener, errorListener, extras);
    }

    @Override
    public void getForumTopics(int forumId, String stage, int cid, int page, int orderby,
            Callbacks.ResponseListener<String> listener, Callbacks.ErrorListener errorListener,
            int... extras) {
        send(API_FORUM_LIST, false, params("forumId", forumId, "stage", stage, "cid", cid,
                "page", page, "orderby", orderby), listener, errorListener, extras);
    }

    /** The last String (passed "" by its callers) has no parameter in the contract and is not sent. */
    @Override
    public void addForumTopic(int forumId, String title, int categoryId, String content,
            int loginVisible, String files, String unused,
            Callbacks.ResponseListener<String> listener, Callbacks.ErrorListener errorListener,
            int... extras) {
        send(API_FORUM_TOPIC_ADD, false, params("forumId", forumId, "title", title,
                "categoryId", categoryId, "content", content, "loginVisible", loginVisible,
                "files", files), listener, errorListener, extras);
    }

    @Override
    public void addCommentSupport(long commentId, long channelId,
            Callbacks.ResponseListener<String> listener, Callbacks.ErrorListener errorListener) {
        // API_ADDSUPPORT is in POST but not in USER, so the support is sent without token or mid.
        send(API_ADDSUPPORT, false, params("commentId", commentId, "channelId", channelId),
                listener, errorListener);
    }

    @Override
    public void fetchByApi(ApiType type, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener) {
        // Sends no parameters of its own; USER and POST still apply by the given type. With no
        // extras, the id is the plain request code.
        send(type, false, params(), listener, errorListener);
    }

    @Override
    public void signIn(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener) {
        send(API_SIGNIN, false, params(), listener, errorListener);
    }

    @Override
    public void getSaleSettings(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean refresh) {
        send(API_GETSALESETTINGLIST, refresh, params(), listener, errorListener);
    }

    @Override
    public void getMemberInfo(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras) {
        send(API_MEMBERINFO, false, params(), listener, errorListener, extras);
    }

    @Override
    public void getAdverts(ChannelType position, TopicType type,
            Callbacks.ResponseListener<String> listener, Callbacks.ErrorListener errorListener,
            boolean refresh) {
        // position.getValue() and type.getValue() are read before send, so a null enum throws
        // NullPointerException here.
        send(API_GETADV, refresh, params("position", position.getValue(), "type", type.getValue()),
                listener, errorListener);
    }

    @Override
    public void getGameList(ForumSort sort, int page,
            Callbacks.ResponseListener<String> listener, Callbacks.ErrorListener errorListener,
            boolean refresh) {
        // Any sort other than HOST, including null, selects the newest-games endpoint.
        send(sort == ForumSort.HOST ? API_GETGAMELIST_HOST : API_GETGAMELIST_NEWEST, refresh,
                params("page", page), listener, errorListener);
    }

    @Override
    public void addSubComment(String comment, int channelId, long parentId,
            Callbacks.ResponseListener<String> listener, Callbacks.ErrorListener errorListener,
            int... extras) {
        send(API_ADDSUBCOMMENT, false, params("comment", comment, "channelId", channelId,
                "parentId", parentId), listener, errorListener, extras);
    }

    @Override
    public void addComment(String comment, int channelId,
            Callbacks.ResponseListener<String> listener, Callbacks.ErrorListener errorListener,
            int... extras) {
        send(API_COMMENT, false, params("comment", comment, "channelId", channelId),
                listener, errorListener, extras);
    }

    /** Multipart: the file as part "file" and each ResUploadInfo field as a text part. */
    @Override
    public void uploadFile(String type, int forumId, File file, ResUploadInfo info,
            Callbacks.ResponseListener<String> listener, Callbacks.ErrorListener errorListener,
            int... extras) {
        // addBinaryBody takes the File itself, so the file is read when getBody writes the entity
        // and not here.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create().addBinaryBody("file", file);
        try {
            // getFields lists public fields, inherited ones included. Each non-null value becomes
            // a text part named after its field; a null info leaves only the file part.
            for (Field field : ResUploadInfo.class.getFields()) {
                if (info != null && field.get(info) != null) {
                    builder.addTextBody(field.getName(), String.valueOf(field.get(info)));
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // API_FORUM_UPLOAD is in POST but not in USER, so no access_token or mid is added here.
        // getForumUploadInfo, whose type is in USER, does get them.
        send(API_FORUM_UPLOAD, false, params("type", type, "forumId", forumId), builder.build(),
                listener, errorListener, extras);
    }

    @Override
    public void getRechargeHistory(String imei, long mid, String accessToken, String sign, String os,
            String version, String packageName, String nsv, int offset,
            Callbacks.ResponseListener<String> listener, Callbacks.ErrorListener errorListener,
            int... extras) {
        // The credentials come as arguments because API_HIS_RECHARGE is not in USER; the fixed
        // type "recharge" sits beside them in the query.
        send(API_HIS_RECHARGE, false, params("type", "recharge", "imei", imei, "mid", mid,
                "access_token", accessToken, "sign", sign, "os", os, "version", version,
                "packageName", packageName, "nsv", nsv, "offset", offset),
                listener, errorListener, extras);
    }

    @Override
    public void getGrabDetail(String id, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener) {
        send(API_GRABDETAIL, false, params("id", id), listener, errorListener);
    }

    @Override
    public void getGameDetail(String channelId, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras) {
        send(API_DETAIL, false, params("channelId", channelId), listener, errorListener, extras);
    }

    @Override
    public void sendDownloadStatistics(String packageName, String url,
            Callbacks.ResponseListener<String> listener, Callbacks.ErrorListener errorListener) {
        send(API_DOWNLOAD_STATISTICS, false, params("packageName", packageName, "url", url),
                listener, errorListener);
    }

    /** openTest picks the OA (open-test) lists, otherwise OS (open-server); the path holds both. */
    @Override
    public void getGameMemorabilia(boolean openTest, TimeRange range, boolean isPass, int page,
            Callbacks.ResponseListener<String> listener, Callbacks.ErrorListener errorListener,
            boolean refresh) {
        ApiType type;
        // Six endpoints are chosen from range and openTest; any range other than TODAY or FUTURE,
        // null included, falls to PASS. Example: openTest false with FUTURE picks
        // API_GETGAMEMEMORABILIA_OS_FUTURE.
        if (range == TimeRange.TODAY) {
            type = openTest ? API_GETGAMEMEMORABILIA_OA_TODAY : API_GETGAMEMEMORABILIA_OS_TODAY;
        } else if (range == TimeRange.FUTURE) {
            type = openTest ? API_GETGAMEMEMORABILIA_OA_FUTURE : API_GETGAMEMEMORABILIA_OS_FUTURE;
        } else {
            type = openTest ? API_GETGAMEMEMORABILIA_OA_PASS : API_GETGAMEMEMORABILIA_OS_PASS;
        }
        send(type, refresh, params("page", page), listener, errorListener);
    }

    @Override
    public void getNews(int[] categories, int channelId, int page, int pageSize,
            Callbacks.ResponseListener<String> listener, Callbacks.ErrorListener errorListener,
            boolean refresh, int... extras) {
        // Categories are joined by csv, so {1, 2} is sent as category=1%2C2 once URLEncoder has
        // encoded the comma.
        send(API_GETNEWS, refresh, params("category", csv(categories), "channelId", channelId,
                "page", page, "pageSize", pageSize), listener, errorListener, extras);
    }

    @Override
    public void submitPackages(SimplePkg[] pkgs, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean refresh) {
        // Gson writes the array as JSON text, which then sits URL-encoded in the query of a POST.
        // API_INSTALLED is in USER, so token and mid go along.
        send(API_INSTALLED, refresh, params("pkgs", new Gson().toJson(pkgs)), listener,
                errorListener);
    }

    @Override
    public void getRewards(TaskType[] types, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras) {
        // Each TaskType is mapped to its getValue before joining, so types with values 1 and 4
        // send types=1,4.
        int[] values = new int[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = types[i].getValue();
        }
        send(API_REWARD, false, params("types", csv(values)), listener, errorListener, extras);
    }

    @Override
    public void getTodayTasks(ActionType[] types, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras) {
        // Same mapping as getRewards, with each ActionType's getValue joined into the types
        // parameter.
        int[] values = new int[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = types[i].getValue();
        }
        send(API_TODAY, false, params("types", csv(values)), listener, errorListener, extras);
    }

    @Override
    public void getChannelsByTagId(int tagId, int page, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener) {
        send(API_GETCHNANELSBYTAGID, false, params("tagId", tagId, "page", page), listener,
                errorListener);
    }

    @Override
    public void getUseMoneyGames(int page, int pageSize, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras) {
        send(API_GETUSEMONEYGAMELIST, false, params("page", page, "pageSize", pageSize),
                listener, errorListener, extras);
    }

    @Override
    public void getNewsDetail(int id, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener) {
        send(API_GETNEWSDETAIL, false, params("id", id), listener, errorListener);
    }

    @Override
    public void getSpecials(int page, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean refresh) {
        send(API_GETSPECIALS, refresh, params("page", page), listener, errorListener);
    }

    @Override
    public void addFavorite(int channelId, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras) {
        send(API_ADDNG, false, params("channelId", channelId), listener, errorListener, extras);
    }

    /** Asks for an upgrade of this package at its installed version code. */
    @Override
    public void checkUpgrade(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener) {
        // versionCode stays 0 when the package lookup fails, so the server is then asked about
        // version 0.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The package name is this app's own, taken from the same context used for the lookup.
        send(API_UPGRADE, false, params("versionCode", versionCode,
                "packageName", context.getPackageName()), listener, errorListener);
    }

    @Override
    public void getChannelTags(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, boolean refresh) {
        send(API_GETCHANNELTAGS, refresh, params(), listener, errorListener);
    }

    @Override
    public void getFavorites(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras) {
        send(API_FAVLIST, false, params(), listener, errorListener, extras);
    }

    @Override
    public void getForumUploadInfo(String type, int forumId, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras) {
        send(API_FORUM_UPLOADINFO, false, params("type", type, "forumId", forumId), listener,
                errorListener, extras);
    }

    @Override
    public void getCostHistory(String imei, long mid, String accessToken, String sign, String os,
            String version, String packageName, String nsv, int offset,
            Callbacks.ResponseListener<String> listener, Callbacks.ErrorListener errorListener,
            int... extras) {
        // Builds the same query as getRechargeHistory, but with type "cost" and the API_HIS_COST
        // endpoint.
        send(API_HIS_COST, false, params("type", "cost", "imei", imei, "mid", mid,
                "access_token", accessToken, "sign", sign, "os", os, "version", version,
                "packageName", packageName, "nsv", nsv, "offset", offset),
                listener, errorListener, extras);
    }

    @Override
    public void getAccountDetail(String id, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener) {
        send(API_GETACCOUNTDETAIL, false, params("id", id), listener, errorListener);
    }

    @Override
    public void getSaleSettingsByChannelId(String channelId, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras) {
        send(API_GETSALESETTINGBYCHANNELID, false, params("channelId", channelId), listener,
                errorListener, extras);
    }

    @Override
    public void sendFeedback(String content, String contact,
            Callbacks.ResponseListener<String> listener, Callbacks.ErrorListener errorListener) {
        // API_FEEDBACK is in POST but not in USER, so feedback and contact are sent without the
        // user's token.
        send(API_FEEDBACK, false, params("content", content, "contact", contact), listener,
                errorListener);
    }

    @Override
    public void getChannelReminds(int channelId, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener) {
        send(API_REMINDINFO, false, params("channelId", channelId), listener, errorListener);
    }

    @Override
    public void completeTask(int id, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras) {
        send(API_COMPLETION, false, params("id", id), listener, errorListener, extras);
    }

    @Override
    public void getMessages(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener) {
        send(API_MSG, false, params(), listener, errorListener);
    }

    @Override
    public void getSigninInfo(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras) {
        send(API_SIGNINCNT, false, params(), listener, errorListener, extras);
    }

    @Override
    public void search(String keyword, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener) {
        send(API_SEARCH, false, params("keyword", keyword), listener, errorListener);
    }

    @Override
    public void bindPhone(String phone, String passCode,
            Callbacks.ResponseListener<String> listener, Callbacks.ErrorListener errorListener) {
        // API_BIND is in USER and POST. The pass code obtained through getPassCode travels in the
        // query beside the phone.
        send(API_BIND, false, params("phone", phone, "passCode", passCode), listener,
                errorListener);
    }

    @Override
    public void deleteFavorite(int channelId, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras) {
        // Mirrors addFavorite on API_DELNG: a USER POST with only channelId, and the extras echoed
        // to the listeners.
        send(API_DELNG, false, params("channelId", channelId), listener, errorListener, extras);
    }

    @Override
    public void checkPackages(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener) {
        // A POST with no parameters and, since API_CHECKPKG is not in USER, no token.
        send(API_CHECKPKG, false, params(), listener, errorListener);
    }

    @Override
    public void getMoney(Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras) {
        send(API_GETMONEY, false, params(), listener, errorListener, extras);
    }

    @Override
    public void getPassCode(String phone, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener) {
        send(API_PASSCODE, false, params("phone", phone), listener, errorListener);
    }

    @Override
    public void getForumClassTypes(int forumId, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras) {
        send(API_FORUM_CLASSTYPE, false, params("forumId", forumId), listener, errorListener,
                extras);
    }

    @Override
    public void sendErrorLog(String content, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener) {
        // The whole log text goes into the URL, so the log's length sets the URL's length.
        send(API_ERROR, false, params("content", content), listener, errorListener);
    }

    @Override
    public void getForumDetail(int forumId, Callbacks.ResponseListener<String> listener,
            Callbacks.ErrorListener errorListener, int... extras) {
        send(API_FORUM_DETAIL, false, params("forumId", forumId), listener, errorListener, extras);
    }
}
