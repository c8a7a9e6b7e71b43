/*
 * Builds and posts notifications through one NotificationManager held by the shared instance.
 * showRemind turns a reminder into an auto-cancelling notification with sound that opens a game
 * detail page or the message list. show posts the single ongoing download notification, and cancel
 * removes any of them by id. A reminder's id is both its notification id and its PendingIntent
 * request code; the download notification uses R.string.down_notify_title for both.
 */
package com.dorrevik.ng.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.dorrevik.ng.R;
import com.dorrevik.ng.bo.ResRemind;
import com.dorrevik.ng.ui.fragact.FAcShortMsg;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.ui.fragact.FActDownLoad;

/**
 * Puts reminders and the download summary into the notification bar.
 */
public final class RemindNotifier {

    private static RemindNotifier instance;

    private Context context;
    private NotificationManager notificationManager;

    private RemindNotifier(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized RemindNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new RemindNotifier(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * One notification per reminder (id = the reminder's id). A game reminder (dataType 1) opens
     * the game's detail page, any other the message list; both know by "isNotify" that they were
     * opened from the notification bar.
     */
    public void showRemind(ResRemind.RemindInfo info) {
        Intent intent;
        if (info.dataType == 1) {
            // dataId is a String holding the game id; a non-numeric value throws
            // NumberFormatException here.
            intent = FActAppDetail.getIntent(Integer.parseInt(info.dataId));
        } else {
            intent = new Intent(context, FAcShortMsg.class);
        }
        intent.putExtra("isNotify", true);
        // NEW_TASK lets the activity be started from the notification without an existing task to
        // join.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using the reminder id as request code keeps each reminder's PendingIntent separate.
        // FLAG_UPDATE_CURRENT refreshes its extras when the same id is shown again.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, info.id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setTicker(info.title)
                .setContentTitle(info.title)
                .setContentText(info.content)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .build();
        // Posting again with the same id replaces that reminder's earlier notification.
        notificationManager.notify(info.id, notification);
    }

    /**
     * Shows or updates the ongoing download summary. Its id is R.string.down_notify_title, the id
     * to cancel it with; a tap opens the download manager.
     */
    public void show(String title, String content) {
        Intent intent = new Intent(context, FActDownLoad.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same request code every time, so FLAG_UPDATE_CURRENT keeps reusing one PendingIntent
        // for the summary.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, R.string.down_notify_title,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // setOngoing stops the user from swiping it away, so cancel is the only way it leaves the
        // bar.
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
        // Reposting with the same id updates the text in place instead of adding another
        // notification.
        notificationManager.notify(R.string.down_notify_title, notification);
    }

    /**
     * Takes either a reminder id or R.string.down_notify_title.
     */
    public void cancel(int id) {
        notificationManager.cancel(id);
    }
}
