/*
 * Shows a notification with unfinished and active download counts, read from the provider, while
 * downloads run and another app is in front. When created, it registers an observer on the app's
 * shared query handler. A state update of 0 cancels the notification and stops the service; any
 * other update refreshes it. A start with the top action refreshes it too. Destroying the service
 * cancels the notification and unregisters the observer.
 */
package com.dorrevik.ng.common;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.download.DownloadInfo;
import com.dorrevik.ng.providers.DataProvider;
import com.dorrevik.ng.util.RemindNotifier;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DownLoadNotificationService extends Service {

    RemindNotifier notifier;

    private int downloadingCount = 0;
    private int unfinishedCount = 0;
    private Observer observer = new Observer() {
        @Override
        public final void update(Observable observable, Object data) {
            // The update data must be an Integer or null; a null counts as busy and refreshes, and
            // only 0 stops the service.
            Integer status = (Integer) data;
            // 下载队列只有两种状态：有任务在执行或者没有
            if (status != null && status.intValue() == 0) {
                notifier.cancel(R.string.down_notify_title);
                stopSelf();
            } else {
                // Updates that arrive while this app is in front leave the current notification as
                // it is.
                if (isOtherAppOnTop(DownLoadNotificationService.this)) {
                    updateNotification();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notifier = RemindNotifier.getInstance(DownLoadNotificationService.this);
        // Paired with removeStateObserver in onDestroy so the observer does not outlive the
        // service.
        DLApp.queryHandler.addStateObserver(observer);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Only the com.dorrevik.ng.top action triggers a refresh; a null intent from a service
        // restart is ignored.
        if (intent != null && "com.dorrevik.ng.top".equals(intent.getAction())) {

            if (isOtherAppOnTop(this)) {
                updateNotification();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        notifier.cancel(R.string.down_notify_title);
        DLApp.queryHandler.removeStateObserver(observer);
    }

    public static boolean isOtherAppOnTop(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is asked for; an empty list counts as this app being in front.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

        return !taskInfo.isEmpty()
                && !taskInfo.get(0).topActivity.getPackageName()
                .equals(context.getPackageName());
    }

    private void updateNotification() {
        // Both counters are fields that are added to with +=, so they must be reset before each
        // recount.
        unfinishedCount = 0;
        downloadingCount = 0;
        Cursor cursor = getContentResolver().query(
                DataProvider.downloadCountUri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // Column 0 is a status, column 1 a row count; rows below LOADED count as
                        // unfinished.
                        int status = cursor.getInt(0);
                        if (status < DownloadInfo.DownloadStatus.LOADED.getData()) {
                            int count = cursor.getInt(1);
                            this.unfinishedCount += count;
                            // A LOADING row of 300 plus another unfinished row of 200 gives
                            // unfinishedCount 500 and downloadingCount 300.
                            if (status == DownloadInfo.DownloadStatus.CONNECTING.getData()
                                    || status == DownloadInfo.DownloadStatus.LOADING.getData()) {
                                this.downloadingCount += count;
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // The notification needs at least one connecting or loading row; unfinished rows with none
        // connecting or loading cancel it instead.
        if (downloadingCount != 0 && unfinishedCount != 0) {
            // unfinishedCount 全部未完成的下载
            // downloadingCount 正在下载的部分
            String title = getString(R.string.down_notify_title, unfinishedCount);
            String content = getString(R.string.down_notify_content, downloadingCount);
            notifier.show(title, content);
        } else {
            notifier.cancel(R.string.down_notify_title);
        }
    }

}
