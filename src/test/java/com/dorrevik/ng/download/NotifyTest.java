/*
 * Covers two notification paths. The first holds a download, makes another app the top task and
 * stops the home activity. It then runs the notification service from the intent the app sent and
 * checks the summary, which must clear, with the service stopping itself, once the download is
 * released. The second adds a game to favourites and picks one of its messages in the reminder
 * settings. The message fetch must then schedule an alarm for NotifyService about half an hour
 * ahead. Firing that alarm must post the message's notification.
 */
package com.dorrevik.ng.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.common.DownLoadNotificationService;
import com.dorrevik.ng.notifymsg.NotifyService;
import com.dorrevik.ng.providers.DataProvider;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.ui.fragact.FActHome;
import com.dorrevik.ng.ui.fragact.GameNotifiSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.concurrent.Callable;

/** The notifications: the download summary while another app is in front, and a favourite game's reminder. */
public class NotifyTest extends DownloadCase {

    /**
     * Shared by both tests. Notifications are looked up by id (the title string's resource id) or
     * by their title.
     */
    private final NotificationManager notifications =
            (NotificationManager) DLApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void downloadNotificationShowsWhileAnotherAppIsInFront() throws Exception {
        holdDownload();
        ActivityController<FActHome> controller = Robolectric.buildActivity(FActHome.class, new Intent()).setup();
        FActHome home = controller.get();
        startDownload(home);
        awaitHeld();
        // the user turns to another app
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
        // The running task list now reports only the other app's activity as top.
        shadowOf((ActivityManager) DLApp.instance.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(other));
        // The test builds the service itself from the returned start intent and runs one start
        // command.
        controller.pause().stop();
        Intent intent = startedService(DownLoadNotificationService.class, "com.dorrevik.ng.top");
        final ServiceController<DownLoadNotificationService> service =
                Robolectric.buildService(DownLoadNotificationService.class, intent).create().startCommand(0, 1);
        Notification shown = shadowOf(notifications).getNotification(R.string.down_notify_title);
        // One download held half-way: both the unfinished and the downloading counts are 1.
        assertEquals("1 downloads unfinished", shadowOf(shown).getContentTitle());
        assertEquals("1 downloading now", shadowOf(shown).getContentText());

        release(); // once nothing is left to download, the notification goes and the service stops
        // Both must hold at once: the notification cancelled, and the service stopped through its
        // own stopSelf.
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(notifications).getNotification(R.string.down_notify_title) == null
                        && shadowOf(service.get()).isStoppedBySelf();
            }
        }));
    }

    @Test
    public void reminderOfAFavouriteGameShowsAtItsTime() throws Exception {
        FActHome home = home();
        signIn("reminded", "secret1");
        click(root(home), "Dragon Legend");
        FActAppDetail detail = next(FActAppDetail.class);
        waitFor(root(detail), "Version: 1.2.0");
        detail.findViewById(R.id.cb_detail_fav).performClick();
        home.findViewById(R.id.home_rb_3).performClick();
        home.findViewById(R.id.rb_my_fav_list).performClick();
        click(root(home), "Dragon Legend"); // the favourites kept in the app's database
        popup().findViewById(R.id.tv_secretary).performClick();
        GameNotifiSettings settings = next(GameNotifiSettings.class);
        click(root(settings), "Dragon Legend daily boss"); // the game's message titles, kept likewise

        // the message fetch, which DLReceiver starts when the phone has booted
        DLApp.instance.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The returned controller is kept so the service can be destroyed later and its observers
        // checked.
        ServiceController<ApiService> api = runService("API_ACTION_MSG");
        final ShadowAlarmManager alarms =
                shadowOf((AlarmManager) DLApp.instance.getSystemService(Context.ALARM_SERVICE));
        final ShadowAlarmManager.ScheduledAlarm[] remind = new ShadowAlarmManager.ScheduledAlarm[1];
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                // Scans every scheduled alarm for one whose PendingIntent targets NotifyService.
                // The one-slot array lets the anonymous Callable hand the match back.
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    if (NotifyService.class.getName().equals(
                            shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                        remind[0] = alarm;
                    }
                }
                return remind[0] != null;
            }
        }));
        // Integer division floors, so a trigger 29 min 59 s away gives 29. Hence the range 29 to
        // 30, which allows for the time passed since scheduling.
        long minutes = (remind[0].getTriggerAtMs() - System.currentTimeMillis()) / 60000;
        assertTrue(minutes >= 29 && minutes <= 30); // the reminder starts in half an hour
        api.destroy();
        // the destroyed service no longer hears the favourites change
        for (ContentObserver o : shadowOf(api.get().getContentResolver()).getContentObservers(DataProvider.favUri)) {
            // Compares by enclosing class, so this also catches anonymous or inner observers
            // declared in ApiService.
            assertNotEquals(ApiService.class, o.getClass().getEnclosingClass());
        }

        // The test then builds NotifyService from the recorded start intent and runs one command.
        remind[0].operation.send(); // the alarm goes off
        Robolectric.buildService(NotifyService.class, startedService(NotifyService.class, null)).create()
                .startCommand(0, 1);
        // Matched by title, since the notification's id is not known here.
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                for (Notification n : shadowOf(notifications).getAllNotifications()) {
                    if ("Dragon Legend daily boss".equals(shadowOf(n).getContentTitle())) {
                        return true;
                    }
                }
                return false;
            }
        }));
    }
}
