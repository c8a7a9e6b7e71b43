/*
 * Tests the pages opened from the action bar's "more" menu: the recharge and spending history, its
 * retry after failed loads, the messages inbox with its unread count, and About.
 * signedInWithPayments signs a user in and adds one payment of each kind on the test server, so
 * both history tabs have a row to show. Each page is reached by tapping its entry in the menu
 * dialog, then taken from the activities home started.
 */
package com.dorrevik.ng.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.CostAdapter;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.bo.ResCost;
import com.dorrevik.ng.providers.DorrevikDatabase.MsgUris;
import com.dorrevik.ng.ui.fragact.FAcMsgDetails;
import com.dorrevik.ng.ui.fragact.FAcShortMsg;
import com.dorrevik.ng.ui.fragact.FActAbout;
import com.dorrevik.ng.ui.fragact.FActHistory;
import com.dorrevik.ng.ui.fragact.FActHome;
import com.dorrevik.ng.util.CacheTimeUtil;

import org.junit.Test;

import java.util.concurrent.Callable;

/** The pages of the action bar's "more" menu. */
public class MoreMenuTest extends AccountCase {

    /** The home screen of a user signed in with a recharge by bank card and a spending on Dragon Legend. */
    private FActHome signedInWithPayments(String user) throws Exception {
        FActHome home = home(R.id.home_rb_2);
        signIn(user, "secret");
        // mid is read from the app's tokens after signIn, so the payments belong to the user the
        // app is signed in as.
        long mid = ApiDispatcher.oauthTokens.mid;
        // A recharge of 100 and a cost of 30, which the history lists as "100.0 coins" and "30.0
        // coins".
        server.addPayment(mid, "recharge", 100, "Bank card");
        server.addPayment(mid, "cost", 30, "Dragon Legend");
        return home;
    }

    /** Recharge and spending history of the signed-in user; a refresh that finds no spending empties its list. */
    @Test
    public void history() throws Exception {
        FActHome home = signedInWithPayments("historian");
        moreMenu(home).findViewById(R.id.more_menu_history).performClick();
        FActHistory history = next(FActHistory.class);
        View root = root(history);
        waitForText(root, "Bank card");
        assertTrue(texts(root).contains("100.0 coins"));
        clickAndSettle(history, R.id.rb_storage_box);
        waitForText(root, "Dragon Legend");
        assertTrue(texts(root).contains("30.0 coins"));
        ((CostAdapter) adapter((ListView) row(root, "Dragon Legend").getParent())).replace(new ResCost.CostInfo[0]);
        // The list redraws only when the looper runs, so the row disappears after settle.
        settle(root);
        assertFalse(texts(root).contains("Dragon Legend"));
    }

    /** After a failed first load, Retry loads each history from its first page. */
    @Test
    public void historyRetryAfterAFailure() throws Exception {
        FActHome home = signedInWithPayments("retrier");
        // Nothing listens on port 1 of loopback, so every load fails until the host setting points
        // at the server again.
        CacheTimeUtil.putString("SETTINGS_API_HOST", "http://127.0.0.1:1");
        moreMenu(home).findViewById(R.id.more_menu_history).performClick();
        FActHistory history = next(FActHistory.class);
        View root = root(history);
        // The recharge tab recovers through the helper. The spending tab had failed too, and is
        // then loaded again by its own Retry.
        retryWithTheServerBack(root, "Bank card");
        clickAndSettle(history, R.id.rb_storage_box);
        click(root, "Retry");
        waitForText(root, "Dragon Legend");
    }

    /** Messages: the unread count in the menu, the list, one message read (the count drops) and deleted. */
    @Test
    public void messages() throws Exception {
        FActHome home = home(R.id.home_rb_2);
        // Runs the service action that fetches messages. The wait that follows polls the unread
        // count in the content provider until it reaches 2.
        runService("API_ACTION_MSG");
        idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                Cursor c = DLApp.instance.getContentResolver().query(MsgUris.msgCountUri, null, null, null, null);
                // The cursor starts before its first row, so it must be moved before getInt.
                c.moveToFirst();
                return c.getInt(0) == 2;
            }
        });
        View menu = moreMenu(home);
        waitForText(menu, "2");
        menu.findViewById(R.id.more_menu_msg).performClick();
        FAcShortMsg inbox = next(FAcShortMsg.class);
        final View list = inbox.findViewById(android.R.id.list);
        waitForText(list, "Mobile games this week");
        click(list, "Dragon Legend new season");
        FAcMsgDetails detail = next(FAcMsgDetails.class);
        waitForText(root(detail), "Dragon Legend new season"); // the message loads after the page shows
        assertTrue(texts(root(detail)).contains("Delete message"));
        // Opening the message marks it read, so the menu's count drops from 2 to 1.
        waitForText(moreMenu(home), "1");
        detail.findViewById(R.id.deletmsgBtn).performClick();
        // Delete finishes the detail page at once. The inbox drops the row only after the looper
        // runs, hence the wait below.
        assertTrue(detail.isFinishing());
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                return !texts(list).contains("Dragon Legend new season");
            }
        }));
    }

    /** About: the app's version. */
    @Test
    public void about() throws Exception {
        FActHome home = home(R.id.home_rb_2);
        moreMenu(home).findViewById(R.id.more_menu_about).performClick();
        FActAbout about = next(FActAbout.class);
        waitForText(root(about), "Version 2.0");
    }
}
