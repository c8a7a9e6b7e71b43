/*
 * Exercises the home screen's list tabs: hot, new, specials and categories. Each test clicks a
 * tab's radio button and waits for a known game. It then checks order by position in the joined
 * screen text, follows a row into its detail screen, or edits the adapter's data in place to cover
 * a missing file size and an empty refresh. The retry tests repoint the stored API host setting so
 * the first load fails, then rely on shared helpers to bring the server back and retry.
 */
package com.dorrevik.ng.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.AppInfoAdapter;
import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.ui.fragact.FActCategoryItem;
import com.dorrevik.ng.ui.fragact.FActHome;
import com.dorrevik.ng.ui.fragact.FActTopicItem;
import com.dorrevik.ng.util.CacheTimeUtil;

import org.junit.Test;

public class ListsTest extends BrowseCase {

    /** The hot list puts the most played game first and opens a game's detail. */
    @Test
    public void hotGames() throws Exception {
        FActHome home = home();
        clickAndSettle(home, R.id.rb_hot);
        View root = root(home);
        waitForText(root, "Bubble Pop");
        // The lower index in the joined text means the row comes first on screen.
        assertTrue(texts(root).indexOf("Bubble Pop") < texts(root).indexOf("Dragon Legend"));
        click(root, "Bubble Pop");
        Intent detail = started(FActAppDetail.class);
        // The detail intent carries the clicked game's id in its "id" extra. The -1 default makes
        // a missing extra fail the check.
        assertEquals(103, detail.getIntExtra("id", -1));
    }

    /** A game whose package comes without a file size shows in the hot list, its size unknown. */
    @Test
    public void hotGameWithoutAFileSize() throws Exception {
        FActHome home = home();
        clickAndSettle(home, R.id.rb_hot);
        View row = row(root(home), "Bubble Pop");
        // The row's parent is the list, and the row's position in it gives the AppInfo that is
        // shown.
        ListView list = (ListView) row.getParent();
        ((AppInfo) list.getItemAtPosition(list.getPositionForView(row))).pkgs[0].fileSize = "";
        // Notifying makes the row rebind from the edited object.
        adapter(list).notifyDataSetChanged();
        settle(root(home));
        // The row is looked up again after settling, since the list may have rebound or replaced
        // its views.
        TextView extra = (TextView) row(root(home), "Bubble Pop").findViewById(R.id.tv_app_extra);
        assertTrue(extra.getText().toString().contains(home.getString(R.string.label_unknown)));
    }

    /** A refresh that finds no games empties the hot list. */
    @Test
    public void hotGamesEmptiedByAnEmptyRefresh() throws Exception {
        FActHome home = home();
        clickAndSettle(home, R.id.rb_hot);
        ListView list = (ListView) row(root(home), "Bubble Pop").getParent();
        ((AppInfoAdapter) adapter(list)).add(new AppInfo[0]);
        settle(root(home));
        assertFalse(texts(root(home)).contains("Bubble Pop"));
    }

    /** After a failed first load, retry loads the hot list from its first page. */
    @Test
    public void hotGamesRetryAfterAFailure() throws Exception {
        // Repointing the host setting before home starts makes the list's first load fail.
        CacheTimeUtil.putString("SETTINGS_API_HOST", "http://127.0.0.1:1");
        FActHome home = home(R.id.home_rb_1);
        clickAndSettle(home, R.id.rb_hot);
        View root = root(home);
        // The helper restores the server, presses Retry and waits for Bubble Pop.
        retryWithTheServerBack(root, "Bubble Pop");
        // after a failed refresh, Retry shows the first page in place of the rows, not after them
        ListView list = (ListView) row(root, "Bubble Pop").getParent();
        // The row count is taken after a full load. An equal count after the failed refresh and
        // retry means the first page replaced the rows instead of being added after them.
        int rows = list.getAdapter().getCount();
        refreshFailsThenRetry(root, list, "Bubble Pop");
        assertEquals(rows, list.getAdapter().getCount());
    }

    /** The new list puts the latest updated game first. */
    @Test
    public void newGames() throws Exception {
        FActHome home = home();
        clickAndSettle(home, R.id.rb_new);
        View root = root(home);
        waitForText(root, "Street Racer");
        // The lower index means Street Racer is listed above Dragon Legend.
        assertTrue(texts(root).indexOf("Street Racer") < texts(root).indexOf("Dragon Legend"));
    }

    /** After a failed first load, retry loads the new list from its first page. */
    @Test
    public void newGamesRetryAfterAFailure() throws Exception {
        CacheTimeUtil.putString("SETTINGS_API_HOST", "http://127.0.0.1:1");
        FActHome home = home(R.id.home_rb_1);
        clickAndSettle(home, R.id.rb_new);
        View root = root(home);
        retryWithTheServerBack(root, "Street Racer");
    }

    /** A special from the specials page lists its description and its games. */
    @Test
    public void special() throws Exception {
        FActHome home = home();
        clickAndSettle(home, R.id.rb_special);
        waitForText(root(home), "Quick fun");
        // Clicks the first special icon the page finds by id.
        home.findViewById(R.id.im_topic_icon).performClick();
        FActTopicItem special = next(FActTopicItem.class);
        View root = root(special);
        waitForText(root, "Star Tactics");
        // The trailing newline shows "Epic adventures" ends its own text, not just begins a longer
        // one.
        assertTrue(texts(root).contains("Epic adventures\n"));
        assertTrue(texts(root).contains("Worlds worth getting lost in"));
        assertTrue(texts(root).contains("Dragon Legend"));
    }

    /** A category from the categories page lists its games. */
    @Test
    public void category() throws Exception {
        FActHome home = home();
        clickAndSettle(home, R.id.rb_category);
        waitForText(root(home), "Strategy");
        click(root(home), "Strategy");
        FActCategoryItem category = next(FActCategoryItem.class);
        View root = root(category);
        waitForText(root, "Kingdom Builder");
        assertTrue(texts(root).contains("Star Tactics"));
        // Dragon Legend must be left out of the Strategy games.
        assertTrue(!texts(root).contains("Dragon Legend"));
    }
}
