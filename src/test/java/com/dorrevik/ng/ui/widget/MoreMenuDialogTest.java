/*
 * Follows unread messages from the service's message pull into the database table and then into
 * the "more" menu. The service is started with the message action, and the test polls the
 * message-count URI until it reads 2. It then opens the menu from the home screen's options, waits
 * for the count label to match, and clicks the message entry. The menu must close and the message
 * list screen must start.
 */
package com.dorrevik.ng.ui.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.dorrevik.ng.AppCase;
import com.dorrevik.ng.R;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.providers.DorrevikDatabase;
import com.dorrevik.ng.ui.fragact.FAcShortMsg;
import com.dorrevik.ng.ui.fragact.FActHome;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** The "more" menu shows the unread count of the message table and opens the message list. */
public class MoreMenuDialogTest extends AppCase {

    @Test
    public void moreMenuShowsUnreadMessagesAndOpensThem() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        FActHome home = start(FActHome.class, new Intent(app, FActHome.class));
        // the two-hourly message pull: ApiService broadcasts, DLReceiver asks the server, the answer fills the table
        Robolectric.buildService(ApiService.class, new Intent(app, ApiService.class).setAction("API_ACTION_MSG"))
                .create().startCommand(0, 1);
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                // The cursor's first column in its first row is read as the unread count, and the
                // cursor is closed on every poll so repeated queries leave nothing open.
                Cursor c = app.getContentResolver().query(DorrevikDatabase.MsgUris.msgCountUri, null, null, null, null);
                c.moveToFirst();
                int unread = c.getInt(0);
                c.close();
                // The menu label checked below must show this same count.
                return unread == 2;
            }
        }));

        shadowOf(home).clickMenuItem(R.id.menu_more);
        // The menu is a dialog, so the latest dialog is the one the click just opened.
        final MoreMenuDialog menu = (MoreMenuDialog) ShadowDialog.getLatestDialog();
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                // The label is filled in after the menu appears, so the test waits for it instead
                // of reading it once.
                return "2".equals(((TextView) menu.findViewById(R.id.more_menu_msg_count)).getText().toString());
            }
        }));
        menu.findViewById(R.id.more_menu_msg).performClick();
        // started checks that the message list screen was the one launched.
        started(FAcShortMsg.class);
        assertFalse(menu.isShowing());
    }
}
