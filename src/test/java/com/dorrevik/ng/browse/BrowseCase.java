/*
 * Shared helpers for the browsing screen tests: a clock-zone switch that is undone after each
 * test, list gestures (scroll to the load-more footer, pull down to refresh), a refresh that fails
 * and is then retried, and a recursive search for an added fragment. The gestures idle the app
 * after they move the list's selection, so the list is laid out before the tap or drag reaches it.
 */
package com.dorrevik.ng.browse;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import com.dorrevik.ng.AppCase;
import com.dorrevik.ng.util.CacheTimeUtil;

import org.junit.After;
import org.robolectric.annotation.Config;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;

/** The browsing screens' tests: started from the home screen, moving on by the intents the app builds. */
@Config(qualifiers = "w360dp-h800dp")
public abstract class BrowseCase extends AppCase {

    /**
     * The zone in force before atNoon; it stays null when atNoon wasn't called, and then
     * restoreZone changes nothing.
     */
    private TimeZone zone;

    /** Moves the clock's zone so that it reads between 12:00 and 12:59, the hour a 12-hour pattern reads as 0. */
    void atNoon() {
        zone = TimeZone.getDefault();
        // The offset is 12 minus the UTC hour, so the local hour is 12: at 15:20 UTC it picks
        // GMT-3 and reads 12:20, and at 00:05 UTC it picks GMT+12. Offsets run from -11 to +12.
        // Only the hour moves; the minutes stay the clock's own.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
    }

    @After
    public void restoreZone() {
        if (zone != null) {
            TimeZone.setDefault(zone);
        }
    }

    /** Scrolls the list to its end and taps its load-more footer. */
    static void loadMore(ListView list) throws Exception {
        // The footer is the list's last position, and it must be laid out before click can find it
        // by its text.
        list.setSelection(list.getCount() - 1);
        idle();
        click(list, "Load more");
    }

    /** Pulls the list down while the server can't be reached, then taps Retry once it can, until the text shows. */
    void refreshFailsThenRetry(View root, ListView list, String text) throws Exception {
        // Port 1 on the local host refuses connections, so the refresh from the pull-down fails.
        CacheTimeUtil.putString("SETTINGS_API_HOST", "http://127.0.0.1:1");
        pullDown(list);
        retryWithTheServerBack(root, text);
    }

    /** The added fragment of the type under the manager, nested ones included, or null. */
    static <T> T fragment(FragmentManager fm, Class<T> type) {
        List<Fragment> all = fm.getFragments();
        // The manager may return null instead of a list, so that is checked on every pass.
        for (int i = 0; all != null && i < all.size(); i++) {
            Fragment f = all.get(i);
            // Null slots and fragments that aren't added are skipped, so a removed fragment still
            // held in the list is never returned.
            if (f == null || !f.isAdded()) {
                continue;
            }
            // Searches depth first: a fragment of the type wins over its children; otherwise its
            // child manager is searched before the next sibling.
            T found = type.isInstance(f) ? type.cast(f) : fragment(f.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Pulls the list down from its top and lets go, as the user does to refresh it. */
    static void pullDown(ListView list) {
        // A refresh starts only from the top, so the list is moved there and laid out first.
        list.setSelection(0);
        idle();
        drag(list, 400);
    }
}
