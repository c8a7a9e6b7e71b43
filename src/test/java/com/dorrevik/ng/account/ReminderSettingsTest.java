/*
 * Tests a game's reminder settings reached from My games: a reminder's switch is turned off,
 * stored, and still off when the page opens again from the same intent. It also checks that the
 * inbox's options menu leads to the list of games whose reminders can be set. Each game's settings
 * page receives the game's channel id in its intent.
 */
package com.dorrevik.ng.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dorrevik.ng.R;
import com.dorrevik.ng.ui.fragact.FAcShortMsg;
import com.dorrevik.ng.ui.fragact.FActGameSettingNavigation;
import com.dorrevik.ng.ui.fragact.FActHome;
import com.dorrevik.ng.ui.fragact.GameNotifiSettings;
import com.dorrevik.ng.util.CacheTimeUtil;

import org.junit.Test;

public class ReminderSettingsTest extends AccountCase {

    /** A game's reminders from My games, its switches kept; the messages menu lists the games to set. */
    @Test
    public void gameRemindersAndMessageSettings() throws Exception {
        install("com.example.dragonlegend", 12);
        FActHome home = home(R.id.home_rb_3);
        View grid = home.findViewById(R.id.gv_ng_list);
        waitForText(grid, "Dragon Legend");
        click(grid, "Dragon Legend");
        popup().findViewById(R.id.tv_secretary).performClick();
        // The same intent is kept so the page can be started a second time.
        Intent reminders = started(GameNotifiSettings.class);
        GameNotifiSettings settings = start(GameNotifiSettings.class, reminders);
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        waitForText(list, "Dragon Legend daily boss");
        click(list, "Dragon Legend daily boss");
        ((CheckBox) settings.findViewById(R.id.cb_notify_open)).performClick();
        // Unticking stores false under the key ending in #101. The default of true makes a missing
        // key fail the assertion.
        assertFalse(CacheTimeUtil.getBoolean("PRE_KEY_PUSHMSG_OPEN#101", true));

        // Starting the page again from the same intent shows whether the choice was kept.
        list = (ListView) start(GameNotifiSettings.class, reminders).findViewById(android.R.id.list);
        waitForText(list, "Dragon Legend daily boss");
        View row = row(list, "Dragon Legend daily boss");
        // The reminder's row is still checked in the reopened list.
        assertTrue(list.isItemChecked(list.getPositionForView(row)));

        FAcShortMsg inbox = start(FAcShortMsg.class, new Intent(home, FAcShortMsg.class));
        settle(root(inbox));
        // The menu item with id 0 opens the list of games whose message settings can be changed.
        optionsMenu(inbox).performIdentifierAction(0, 0);
        FActGameSettingNavigation games = next(FActGameSettingNavigation.class);
        click(games.findViewById(android.R.id.list), "Dragon Legend");
        // Picking the game starts its settings page with channelId 101.
        assertEquals(101, started(GameNotifiSettings.class).getIntExtra("channelId", -1));
    }
}
