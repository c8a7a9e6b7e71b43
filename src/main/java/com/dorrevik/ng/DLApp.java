/*
 * Sets up process-wide static state when the app starts: a crash handler, the API service
 * singletons, the image cache and Volley loader, and id-to-label maps for app status and task. It
 * then starts ApiService and builds DownloadStateHandler, which mirrors download rows from the
 * content provider into the static downloadStates map. The handler watches the download URI and
 * re-queries the url and state columns on every change. Each finished query rebuilds the map and
 * pendingCount, and Observers are notified only when something differed. The statics are set only
 * once onCreate has run.
 */
package com.dorrevik.ng;

import android.app.Application;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.util.SparseArray;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.dorrevik.ng.api.ApiClientFactory;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.common.BitmapCache;
import com.dorrevik.ng.download.DownloadInfo.DownloadStatus;
import com.dorrevik.ng.providers.DataProvider;
import com.dorrevik.ng.ui.fragact.FActBase;
import com.dorrevik.ng.ui.widget.DLSlidingPlayView;
import com.dorrevik.ng.util.CrashHandler;
import com.dorrevik.ng.util.InstalledPackages;
import com.dorrevik.ng.util.StorageUtil;
import com.dorrevik.ng.util.ToastHelper;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

public class DLApp extends Application {

    /**
     * Assigned in onCreate before initStatusLabels and initTaskLabels, which both read it.
     */
    private Resources resources;

    public static com.android.volley.toolbox.ImageLoader imageLoader;
    public static BitmapCache imageCache;
    /**
     * A fixed default; nothing in this class changes it.
     */
    public static int statusBarHeight = 25;
    public static Intent serviceIntent;
    // ///////// Download Controls
    public static HashMap<String, Integer> downloadStates = new HashMap<String, Integer>();
    public static DownloadStateHandler queryHandler;
    public static DLApp instance;

    public static SparseArray<String> appStatusLabels;
    public static SparseArray<String> appTaskLabels;
    public static boolean onMobileData = false;
    // ///////// Page Management
    public static int checkedTabId = -1;
    public static Queue<FActBase> activityStack = new LinkedList<FActBase>();

    @Override
    public void onCreate() {
        // app unhandled exception catcher
        CrashHandler crashHandler = CrashHandler
                .getInstance(getApplicationContext());
        // Installed first so that exceptions thrown in the rest of onCreate also reach the crash
        // handler.
        Thread
                .setDefaultUncaughtExceptionHandler(crashHandler);

        serviceIntent = new Intent(getApplicationContext(), ApiService.class);
        instance = this;
        resources = this.getResources();

        // Must follow the resources assignment above, or the label loaders would dereference null.
        initStatusLabels();
        initTaskLabels();

        // An existing manager is kept, so only the first creation in the process builds one.
        if (ApiService.requestManager == null) {
            ApiService.requestManager = ApiClientFactory
                    .create(getApplicationContext());
        }
        if (ApiService.apiManager == null) {
            ApiService.apiManager = ApiDispatcher.getInstance(this);
        }

        File cacheDir = StorageUtil.getCacheSubdir(getApplicationContext(),
                "cache");
        imageCache = new BitmapCache(cacheDir);
        imageLoader = new ImageLoader(Volley.newRequestQueue(getApplicationContext()), imageCache);

        Intent intent = new Intent(getApplicationContext(), ApiService.class);
        intent.setAction("API_ACTION_TESTANDOPEN");
        startService(intent);
        // AsyncQueryHandler binds to the looper of the thread that creates it, so query callbacks
        // run on the main thread here.
        queryHandler = new DownloadStateHandler(getContentResolver());
        // Initial load, so downloadStates is filled before any change notification arrives.
        queryHandler.queryAppStates();

        // 30秒后尝试查询升级
        queryHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                sendBroadcast(new Intent("com.dorrevik.ng.API_ACTION_UPGRADE"));
            }
        }, 30000);
    }

    /**
     * Pairs ids[i] with labels[i], so both arrays must hold entries at the same indices. For
     * example ids {0, 1} and labels {"A", "B"} give 0→"A" and 1→"B". It also loads
     * InstalledPackages as a side step.
     */
    private void initStatusLabels() {
        appStatusLabels = new SparseArray<String>();
        String[] labels = resources.getStringArray(R.array.app_status_label);
        int[] ids = resources.getIntArray(R.array.app_status_id);
        for (int index = 0; index < ids.length; index++) {
            appStatusLabels.put(ids[index], labels[index]);
        }
        InstalledPackages.load();
    }

    private void initTaskLabels() {
        appTaskLabels = new SparseArray<String>();
        String[] labels = resources.getStringArray(R.array.app_task_label);
        int[] ids = resources.getIntArray(R.array.app_task_id);
        for (int index = 0; index < ids.length; index++) {
            appTaskLabels.put(ids[index], labels[index]);
        }
    }

    public static void showToastRes(final int resId) {
        ToastHelper.getInstance().showToastRes(resId);
    }
    
    public static void showToast(final String message) {
        ToastHelper.getInstance().showToast(message);
    }

    /**
     * Records the last ad state forwarded by handleAdPositionIntent.
     */
    public boolean adVisible = false;

    /**
     * Forwards the intent only on a state change, so repeated requests are dropped. For example
     * ON, ON, OFF sends two broadcasts, and an OFF while already hidden sends none.
     */
    public final void handleAdPositionIntent(final Intent intent) {
        String action = intent.getAction();
        if (action
                .equals(DLSlidingPlayView.AdPosition.ADPOSITIONIDOFF.toString())) {
            if (adVisible) {
                this.getBaseContext().sendBroadcast(intent);
                adVisible = false;
            }
        } else if (action
                .equals(DLSlidingPlayView.AdPosition.ADPOSITIONIDON.toString())) {
            if (!adVisible) {
                this.getBaseContext().sendBroadcast(intent);
                adVisible = true;
            }
        }
    }

    public static final class DownloadStateHandler extends AsyncQueryHandler {

        /**
         * notifyObservers marks the state changed first, so every call reaches observers without a
         * separate setChanged (java.util.Observable reads its flag directly, not through hasChanged).
         */
        Observable stateObservable = new Observable() {

            // Always reports changed, because it sets the flag before asking the superclass.
            public boolean hasChanged() {
                setChanged();
                return super.hasChanged();
            }

            public void notifyObservers(Object data) {
                setChanged();
                super.notifyObservers(data);
            }

        };

        /**
         * The order matters: onQueryComplete reads url at index 0 and state at index 1.
         */
        private String[] queryColumns = new String[] { "url", "state" };
        /**
         * True while a change-triggered query is outstanding; onQueryComplete clears it.
         */
        private boolean dirty = false;
        /**
         * Number of rows whose state lies in the IDEL..PAUSE range, counting both ends.
         */
        private int pendingCount = 0;

        public DownloadStateHandler(final ContentResolver resolver) {
            super(resolver);
            // Field initializers run before this constructor body, so contentObserver is already
            // built here. Passing true also reports changes to URIs below downloadUri.
            resolver.registerContentObserver(DataProvider.downloadUri, true,
                    contentObserver);
        }

        final void cancelPendingQuery() {
            // Token 0 is used only by the state query. The update in markRequested uses token 1,
            // so it is not cancelled.
            cancelOperation(0);
        }

        final void queryAppStates() {
            startQuery(0, null, DataProvider.downloadUri, queryColumns, null,
                    null, null);
        }

        /**
         * Built with this handler, so onChange runs on its looper. When a query is still pending
         * it is cancelled first, so a burst of changes results in a single fresh query.
         */
        ContentObserver contentObserver = new ContentObserver(
                this) {

            @Override
            public void onChange(final boolean selfChange) {
                if (dirty) {
                    cancelPendingQuery();
                }
                dirty = true;
                queryAppStates();
            }

        };

        /**
         * Sets request=1 on the rows matching this url through downloadUrlUri. No completion
         * callback is overridden, so the result is not checked.
         */
        public final void markRequested(final String url) {
            ContentValues values = new ContentValues(1);
            values.put("request", Integer.valueOf(1));
            startUpdate(1, null, DataProvider.downloadUrlUri, values, "url=?",
                    new String[] { url });
        }

        /**
         * Null is skipped. A newly added observer gets the current pendingCount at once. Re-adding
         * an observer that is already registered leaves the count unchanged, so no extra update
         * call is made.
         */
        public final void addStateObserver(final Observer observer) {
            if (observer != null) {
                int before = stateObservable.countObservers();
                stateObservable.addObserver(observer);
                if (before != stateObservable.countObservers()) {
                    observer.update(stateObservable, pendingCount);
                }
            }
        }

        public final void removeStateObserver(final Observer observer) {
            stateObservable.deleteObserver(observer);
        }

        /**
         * Example: the map holds {a:1} and the cursor returns (a,1) and (b,2). The counts differ
         * (2 vs 1), so the map is cleared, both rows are put, changed becomes true, and observers
         * receive the new pending total.
         */
        @Override
        protected final void onQueryComplete(final int token, final Object cookie,
                final Cursor cursor) {
            boolean changed = false;
            synchronized (downloadStates) {
                // A count mismatch clears the map so that rows removed from the provider do not
                // stay in it.
                if (cursor == null
                        || cursor.getCount() != downloadStates.size()) {
                    changed = true;
                    downloadStates.clear();
                }
                final int before = pendingCount;
                pendingCount = 0; // clear counter
                // A null or empty cursor takes the else branch and leaves the map empty.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        int newStatus = cursor.getInt(1);
                        if (!downloadStates.containsKey(cursor.getString(0))
                                || newStatus != downloadStates.get(cursor
                                        .getString(0))) {
                            changed = true;
                            downloadStates.put(cursor.getString(0),
                                    cursor.getInt(1));
                        }
                        // Only states from IDEL through PAUSE add to the pending count. States
                        // outside that range are stored but not counted.
                        if (newStatus >= DownloadStatus.IDEL.getData()
                                && newStatus <= DownloadStatus.PAUSE.getData()) {
                            pendingCount++;
                        }
                    } while (cursor.moveToNext());
                } else {
                    downloadStates.clear();
                    changed = true;
                }
                if (cursor != null) {
                    cursor.close();
                }
                dirty = false;
                // A change in the pending count alone is also enough to notify observers.
                if (before != pendingCount) {
                    changed = true;
                }
            }
            // Observers are called after the lock on downloadStates is released, with the new
            // pending count boxed as an Integer.
            if (changed) {
                stateObservable.notifyObservers(Integer.valueOf(pendingCount));
            }
        }

    }

}
