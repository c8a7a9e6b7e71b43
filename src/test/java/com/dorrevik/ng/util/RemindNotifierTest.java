/*
 * Checks that the reminder for a favourite game ends up as a notification that opens the game's
 * detail page. After sign-in, game 102 is added to favourites and its channel reminders are
 * fetched through the request manager. Once the reminder reply is in and the database marks the
 * game as a favourite, the first reminder goes into the NotifyService start intent as EXTRA_DATA.
 * The shadow of the notification manager must then hold one notification, carrying the reminder's
 * title and a content intent for FActAppDetail.
 */
package com.dorrevik.ng.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorrevik.ng.AppCase;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.ResRemind;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.notifymsg.NotifyService;
import com.dorrevik.ng.providers.DorrevikDatabase;
import com.dorrevik.ng.ui.fragact.FActAppDetail;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

/** A reminder of a favourite game, handed to NotifyService as its alarm hands it, reaches the notification bar. */
public class RemindNotifierTest extends AppCase {

    @Test
    public void favouriteGamesReminderIsNotified() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        signIn("reminded", "secret");
        // The same id, 102, is used for the favourite and for the reminder request.
        ApiService.requestManager.addFavorite(102, ApiService.apiManager, ApiService.apiManager);
        final ResRemind.RemindInfo[][] reminders = new ResRemind.RemindInfo[1][];
        ApiService.apiManager.addObserver(ApiType.API_REMINDINFO, new Observer() {
            public void update(Observable o, Object data) {
                reminders[0] = (ResRemind.RemindInfo[]) ((ApiDispatcher.ApiResponse) data).data;
            }
        });
        ApiService.requestManager.getChannelReminds(102, ApiService.apiManager, ApiService.apiManager);
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                // Waits for both replies, the reminder array and the favourite stored in the
                // database, before the service is started.
                return reminders[0] != null && DorrevikDatabase.getInstance(app).isFavorite(102);
            }
        }));

        Robolectric.buildService(NotifyService.class, new Intent(app, NotifyService.class)
                .putExtra("EXTRA_DATA", reminders[0][0])).create().startCommand(0, 1);
        // The shadow records the notifications that were posted, so size and getAllNotifications
        // show what reached the bar.
        final ShadowNotificationManager bar = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                return bar.size() == 1;
            }
        }));
        Notification shown = bar.getAllNotifications().get(0);
        // The title is read from the notification's extras under EXTRA_TITLE.
        assertEquals("Kingdom Builder open beta", shown.extras.getString(Notification.EXTRA_TITLE));
        // The shadow of the PendingIntent keeps the intent it wraps, and that intent's component
        // shows which screen a tap opens.
        assertEquals(FActAppDetail.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
