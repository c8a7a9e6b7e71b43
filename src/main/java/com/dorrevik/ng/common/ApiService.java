/*
 * Background started service that keeps message fetching, reminder alarms and network-bound
 * requests in step with the device's state. On creation it builds the shared static request and
 * dispatch clients. It also registers a connectivity receiver and a content observer on favorites
 * and installs, and uploads any cached exception text. A self-addressed alarm re-delivers
 * API_ACTION_MSG every two hours, and each delivery fetches messages. The dispatcher's API_MSG
 * result comes back through update, which stores reminders on a background thread and then
 * reschedules reminder alarms from the installed and favorite ids. When connectivity drops, queued
 * cookie requests are copied aside and the queue is cancelled; on reconnect the OAuth tokens are
 * refreshed, and on Wi-Fi the copies are requeued.
 */
package com.dorrevik.ng.common;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseArray;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.api.ApiClientFactory;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiService2;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.ResRemind;
import com.dorrevik.ng.download.DownloadDb;
import com.dorrevik.ng.notifymsg.NotifyService;
import com.dorrevik.ng.notifymsg.RemindListener;
import com.dorrevik.ng.notifymsg.RemindScheduler;
import com.dorrevik.ng.oauth.OAuthMethod;
import com.dorrevik.ng.oauth.OAuthTokens;
import com.dorrevik.ng.oauth.OAuthUtil;
import com.dorrevik.ng.providers.DataProvider;
import com.dorrevik.ng.providers.DorrevikDatabase;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.InstalledPackages;
import com.dorrevik.ng.util.NetworkUtil;
import com.dorrevik.ng.util.RemindNotifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Registers itself with the dispatcher as an Observer for API_MSG, so fetch results and errors
 * arrive in update.
 */
public class ApiService extends Service implements Observer {
    /**
     * Shared by every instance and by the receiver; onCreate assigns it only while it is null, so
     * it is built once per process and reused across service restarts.
     */
    public static ApiService2 requestManager;
    public static ApiDispatcher apiManager;
    /**
     * Outer key maps to an inner set of alarm PendingIntents; onDestroy cancels each non-null
     * inner entry with the AlarmManager and empties the outer map, leaving alarmIntentsBackup as
     * it is.
     */
    public static SparseArray<SparseArray<PendingIntent>> alarmIntents = new SparseArray();
    public static SparseArray<SparseArray<PendingIntent>> alarmIntentsBackup = new SparseArray();
    private AlarmManager alarmManager;
    /**
     * Self-addressed with action API_ACTION_MSG; since the same request code and intent are
     * reused, each alarmManager.set with it replaces the previous pending alarm instead of adding
     * one.
     */
    private PendingIntent alarmIntent;
    private DorrevikDatabase remindStore;
    private boolean initialized = false;
    /**
     * Rebuilt copies of cookie requests taken at cancellation time; replayed into the Volley queue
     * on a Wi-Fi reconnect and otherwise kept until the next cancellation replaces them.
     */
    private Set<Request> pendingRequests = new HashSet<>();
    private ContentObserver contentObserver;
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Registered in onCreate and unregistered in onDestroy, so it reacts only while the
            // service exists.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (noConnectivity) {
                    // The offline toast is suppressed when another app's activity is in front, but
                    // cancellation below runs either way.
                    if (!ApiService.this.isOtherAppOnTop(context)) {
                        DLApp.showToastRes(R.string.tips_network_offline);
                    }
                    ApiService.this.cancelPendingRequests();
                    return;
                }

                // Every reconnect starts a message fetch; its outcome reaches update through the
                // dispatcher.
                requestManager.getMessages(apiManager, apiManager);

                final OAuthUtil oauthUtil = OAuthUtil.getInstance(context);
                Resources res = context.getResources();
                final String appId = res.getString(R.string.app_id);
                final String reqSignate = res.getString(R.string.req_signate);
                // The cached login response is parsed back into tokens, and a refresh is attempted
                // below only when that yields a non-null object with a non-empty refresh_token.
                OAuthTokens oldTokens = oauthUtil.createAuthTokens(CacheTimeUtil.getString("LOGIN_RESPONSE_KEY", ""));

                OAuthUtil.OAuthListener listener = new OAuthUtil.OAuthListener() {
                    @Override
                    public final void onOAuthResponse(int requestCode, String response) {
                        // Only REFRESH_TOKEN updates tokens; a response without an access_token
                        // clears them and leaves the cached login response unchanged, so the next
                        // reconnect refreshes from the older refresh_token.
                        if (OAuthMethod.REFRESH_TOKEN == requestCode) {
                            if (ApiDispatcher.oauthTokens != null) {
                                ApiDispatcher.oauthTokens = null;
                            }

                            ApiDispatcher.oauthTokens = oauthUtil.createAuthTokens(response);

                            if (ApiDispatcher.oauthTokens == null || TextUtils.isEmpty(ApiDispatcher.oauthTokens.access_token)) {
                                ApiDispatcher.oauthTokens = null;
                            } else {
                                CacheTimeUtil.putString("LOGIN_RESPONSE_KEY", response);
                            }
                        }
                    }
                };

                OAuthUtil.OAuthErrorListener errorListener = new OAuthUtil.OAuthErrorListener() {
                    @Override
                    public final void onOAuthErrorResponse(VolleyError error) {
                        // A failed refresh drops the in-memory tokens but leaves the cached login
                        // response, so the next reconnect retries with the same refresh_token.
                        ApiDispatcher.oauthTokens = null;
                    }
                };

                if (oldTokens != null && !TextUtils.isEmpty(oldTokens.refresh_token)) {
                    oauthUtil.refreshToken(OAuthMethod.METHOD_REFRESH_TOKEN, appId, reqSignate, oldTokens.refresh_token, listener, errorListener);
                }

                // Wi-Fi state is read first; mobile state is read only when Wi-Fi is not
                // connected.
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo.State state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                // onMobileData is reset first, so it ends true only when Wi-Fi is down and mobile is
                // connected; a Wi-Fi connection leaves it false.
                DLApp.onMobileData = false;
                if (NetworkInfo.State.CONNECTED == state) { // WIFI
                    RequestQueue queue = requestManager.getRequestQueue();
                    // Replay happens only on Wi-Fi; after a mobile-only reconnect the copies stay
                    // stored and are not sent.
                    if (!pendingRequests.isEmpty()) {
                        for (Request request : pendingRequests) {
                            queue.add(request);
                        }
                        pendingRequests.clear();
                    }
                } else { // GPRS
                    state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
                    if (NetworkInfo.State.CONNECTED == state) {// G/3G等
                        DLApp.onMobileData = true;
                    }
                }
            }
        }
    };

    public void onCreate() {
        super.onCreate();
        alarmManager = (AlarmManager) ApiService.this.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, ApiService.class);
        intent.setAction("API_ACTION_MSG");
        alarmIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        remindStore = DorrevikDatabase.getInstance(this);
        // Later onCreate calls within the same process keep the existing clients.
        if (requestManager == null) {
            requestManager = ApiClientFactory.create(getApplicationContext());
        }

        if (null == apiManager) {
            apiManager = ApiDispatcher.getInstance(this);
        }

        if (!this.initialized) {
            DownloadDb.pauseAll();
            this.initialized = true;
        }
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.dorrevik.ng.top");
        registerReceiver(this.connectivityReceiver, filter);

        // Cached exception text is read as one joined string and uploaded only when it is
        // non-empty and a network is available.
        File exceptionFile = new File(getCacheDir(), "exception");
        StringBuffer sbExceptionBody = new StringBuffer();
        readFileInto(exceptionFile, sbExceptionBody);
        String excepInfo = sbExceptionBody.toString();
        if (!TextUtils.isEmpty(excepInfo) && NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            requestManager.sendErrorLog(excepInfo, apiManager, apiManager);
        }

        //注册观察者
        contentObserver = new ContentObserver(null) {
            @Override
            public final void onChange(boolean selfChange) {
                requestManager.getMessages(apiManager, apiManager);
            }
        };
        this.getContentResolver().registerContentObserver(DataProvider.favUri, true, contentObserver);
        this.getContentResolver().registerContentObserver(DataProvider.installUri, true, contentObserver);
    }

    /**
     * Appends every line without separators, so a two-line file with the lines a and b yields ab;
     * a missing file leaves output unchanged, and a read error stops appending at that point.
     */
    private static void readFileInto(File target, StringBuffer output) {
        try {
            if (target.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(target));
                String content = null;
                while (null != (content = reader.readLine())) {
                    output.append(content);
                }
                reader.close();
            }
        } catch (IOException e) {
            e.getStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the system delivers when it recreates the sticky service, so the
        // fetch and the alarm 2*60*60*1000 = 7,200,000 ms ahead are re-armed as for
        // API_ACTION_MSG, without the broadcast.
        if (null == intent) {
            apiManager.addObserver(ApiType.API_MSG, this);
            requestManager.getMessages(apiManager, apiManager);
            alarmManager.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + 2 * 60 * 60 * 1000), alarmIntent);
        } else {
            String action = intent.getAction();
            if ("API_ACTION_GETINSTALL".equals(action) || "API_ACTION_GETUNINSTALL".equals(action)) {
                InstalledPackages.refresh();
            } else if ("com.dorrevik.ng.top".equals(action)) {
                // A missing cancel extra counts as true, so only an explicit false keeps the queue
                // running.
                if (intent.getBooleanExtra("cancel", true)) {
                    cancelPendingRequests();
                }
            } else if ("API_ACTION_MSG".equals(action)) {
                apiManager.addObserver(ApiType.API_MSG, this);
                requestManager.getMessages(apiManager, apiManager);
                alarmManager.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + 2 * 60 * 60 * 1000), alarmIntent);
                sendBroadcast(new Intent("com.dorrevik.ng.API_ACTION_GET_MSG"));
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which delivers
        // the null intent handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.connectivityReceiver);
        getContentResolver().unregisterContentObserver(contentObserver);
        ApiDispatcher.clearObservers(new ApiType[]{ApiType.API_MSG});
        // Both levels are walked by index with valueAt, so the keys themselves play no part.
        for (int i = 0; i < alarmIntents.size(); i++) {
            final SparseArray<PendingIntent> array = alarmIntents.valueAt(i);
            if (null != array) {
                for (int j = 0; j < array.size(); j++) {
                    alarmManager.cancel(array.valueAt(j));
                }
            }
        }
        alarmIntents.clear();
    }

    /**
     * Each CookieStringRequest is rebuilt from its method, URL and listeners before the whole
     * queue is cancelled, so fresh copies rather than the cancelled originals are stored for
     * replay; other request types are not kept.
     */
    private void cancelPendingRequests() {
        if (null != requestManager) {
            // Clearing first means only requests queued now are saved, not copies from an earlier
            // cancellation.
            pendingRequests.clear();
            RequestQueue queue = requestManager.getRequestQueue();
            for (Request request : getCurrentRequests(queue)) {
                if (request instanceof CookieStringRequest) {
                    final CookieStringRequest queued = (CookieStringRequest) request;
                    final CookieStringRequest copy = new CookieStringRequest(queued.getMethod(),
                            queued.getUrl(), queued.getListener(), queued.getErrorListener());
                    pendingRequests.add(copy);
                }
            }
            // The filter accepts everything, so every request is cancelled, including those that
            // were not copied.
            queue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public final boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    /**
     * The requests the queue holds (Volley 1.2.1 has no getCurrentRequests): a filter that
     * cancels nothing is shown each of them.
     */
    private static Set<Request> getCurrentRequests(RequestQueue queue) {
        final Set<Request> requests = new HashSet<>();
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public final boolean apply(Request<?> request) {
                requests.add(request);
                return false;
            }
        });
        return requests;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Responses and errors for request types other than API_MSG are ignored.
        if (data instanceof ApiDispatcher.ApiResponse) {
            ApiDispatcher.ApiResponse rr = (ApiDispatcher.ApiResponse) data;
            if (null != rr.requestType) {
                switch (rr.requestType) {
                    case API_MSG:
                        new RemindTask().execute(new ApiDispatcher.ApiResponse[]{rr});
                        break;

                    default:
                        break;
                }
            }
        } else if (data instanceof ApiDispatcher.ApiError) {
            ApiDispatcher.ApiError err = (ApiDispatcher.ApiError) data;
            if (err.requestType == ApiType.API_MSG) {
                // On an API_MSG error the task runs with no response, so stored reminders are kept
                // and alarms are still rescheduled from them.
                new RemindTask().execute(new ApiDispatcher.ApiResponse[0]);
            }
        }
    }

    /**
     * Writes fetched reminders to the database off the main thread, then on the main thread makes
     * sure a notify callback exists and reschedules alarms.
     */
    final class RemindTask extends AsyncTask<ApiDispatcher.ApiResponse, Void, Void> {
        @Override
        protected final Void doInBackground(ApiDispatcher.ApiResponse... resps) {
            if (null != resps && resps.length > 0) {
                ApiDispatcher.ApiResponse resp = resps[0];
                // data is cast straight to RemindInfo[], so an API_MSG response must carry that
                // array type or the task fails here.
                remindStore.replacePushMessages((ResRemind.RemindInfo[]) resp.data);
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Void ret) {
            final RemindScheduler scheduler = RemindScheduler.getInstance(getApplicationContext());
            // The callback is installed only when none is set; an existing one is left in place.
            if (!NotifyService.hasCallback()) {
                NotifyService.setCallback(new RemindListener() {
                    @Override
                    public final void onRemind(ResRemind.RemindInfo info) {
                        RemindNotifier notify = RemindNotifier.getInstance(getApplicationContext());
                        notify.showRemind(info);
                    }
                });
            }
            queryRemindCounts(scheduler);
        }
    }

    /**
     * Database reads run on a background thread, and the combined ids go to the scheduler in
     * onPostExecute on the main thread.
     */
    public final void queryRemindCounts(final RemindScheduler scheduler) {
        new AsyncTask<Void, Void, int[]>() {
            @Override
            protected final int[] doInBackground(Void... params) {
                DorrevikDatabase dataStore = DorrevikDatabase.getInstance(getApplicationContext());
                int[] favIds = dataStore.getFavoriteIds();
                int[] upIds = dataStore.getInstallIds();
                int total = favIds.length + upIds.length;
                int[] ids = new int[total];
                // Install ids come first, then favorite ids: upIds {7, 9} and favIds {3} give {7,
                // 9, 3}, and an id present in both lists appears twice.
                System.arraycopy(upIds, 0, ids, 0, upIds.length);
                System.arraycopy(favIds, 0, ids, upIds.length, favIds.length);

                return ids;
            }

            @Override
            protected final void onPostExecute(int[] ids) {
                // The ids are set before scheduling, so scheduleAlarms works from the full
                // combined list.
                scheduler.setIds(ids);
                scheduler.scheduleAlarms();
            }
        }.execute(new Void[0]);
    }

    /**
     * Reports whether the front task's top activity belongs to another package, using a
     * single-entry running-task list.
     */
    public static boolean isOtherAppOnTop(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(1);
        // An empty task list returns false, as does a top activity from this app's own package.
        if (!taskInfoList.isEmpty()) {
            ActivityManager.RunningTaskInfo topInfo = taskInfoList.get(0);
            if (!topInfo.topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
