/*
 * Tests the My games tab. An installed game older than the server's version offers an update that
 * downloads, and its details open the detail page. With nothing installed, the tab recommends
 * games that open their detail pages. The favourites list asks a signed-out user to log in; after
 * that it lists a game that can be downloaded, and removed after a long press. Detail pages are
 * checked by the id extra they are started with.
 */
package com.dorrevik.ng.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.dorrevik.ng.R;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.ui.fragact.FActHome;
import com.dorrevik.ng.ui.fragact.FActLogin;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class MyGamesTest extends AccountCase {

    /** Installed: an older Dragon Legend offers its update, which downloads; details open the game. */
    @Test
    public void installedGameUpdates() throws Exception {
        // The package is installed at version code 10, which makes the tab offer its update.
        install("com.example.dragonlegend", 10);
        FActHome home = home(R.id.home_rb_3);
        View root = home.findViewById(R.id.gv_ng_list);
        waitForText(root, "Dragon Legend");
        // The operate button shows only for a game that has something to offer, here the update.
        assertEquals(View.VISIBLE, row(root, "Dragon Legend").findViewById(R.id.ib_operate).getVisibility());
        click(root, "Dragon Legend");
        popup().findViewById(R.id.tv_update).performClick();
        // downloadRow reads the download's stored row, and a url there shows the download was
        // recorded.
        assertNotNull(downloadRow("Dragon Legend").get("url"));
        click(root, "Dragon Legend");
        popup().findViewById(R.id.tv_details).performClick();
        // The details entry starts the detail page with 101 in its ID extra.
        assertEquals(101, started(FActAppDetail.class).getIntExtra(FActAppDetail.ID, -1));
    }

    /** Nothing installed: the host games are recommended, and one opens its detail page. */
    @Test
    public void recommendsGamesWhenNoneInstalled() throws Exception {
        FActHome home = home(R.id.home_rb_3);
        View root = root(home);
        waitForText(root, "No games installed yet. Try these:");
        waitForText(root, "Street Racer");
        click(root, "Street Racer");
        assertEquals(104, started(FActAppDetail.class).getIntExtra(FActAppDetail.ID, -1));
    }

    /** Favourites: signed out they ask to log in; after it they list, download and delete a game. */
    @Test
    public void favourites() throws Exception {
        String user = register("faver", "secret");
        // Adds channel 102 to the user's favourites on the server before the app signs in.
        call("/fav/add_ng?channelId=102&" + user);
        FActHome home = home(R.id.home_rb_3);
        View root = root(home);
        clickAndSettle(home, R.id.rb_my_fav_list);
        waitForText(root, "Log in to see your favourites");
        click(root, "Log in");
        ShadowActivity.IntentForResult login = forResult(home, FActLogin.class);
        logIn(login.intent, "faver", "secret");
        // The log-in result is handed back by hand, so home reloads the favourites as it would
        // after a real log-in.
        shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, null);
        root = home.findViewById(R.id.gv_fav_list);
        waitForText(root, "Kingdom Builder");

        click(root, "Kingdom Builder");
        popup().findViewById(R.id.tv_speed_up).performClick();
        assertNotNull(downloadRow("Kingdom Builder").get("url"));

        View row = row(root, "Kingdom Builder");
        AdapterView<?> grid = (AdapterView<?>) row.getParent();
        // The grid's long-click listener is called directly, as a long press would. After it, a
        // click on the game asks whether to remove it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, row, 0, 0);
        click(root, "Kingdom Builder");
        dialog("Remove this game from your favourites?").findViewById(R.id.positive_button).performClick();
        waitForText(root(home), "No favourite games yet");
    }
}
