/*
 * Checks the time shown in the header of a paging list. A stored time three hours old, under the
 * today key of the open calendar, shows as "3 hours ago". After a pull-to-refresh finishes, the
 * next drag shows "just now", which means the refresh saved a new time under the same key.
 */
package com.dorrevik.ng.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.dorrevik.ng.AppCase;
import com.dorrevik.ng.R;
import com.dorrevik.ng.types.TimeRange;
import com.dorrevik.ng.ui.fragact.FActOpen;
import com.dorrevik.ng.ui.widget.xlistview.XListView;

import org.junit.Test;

import java.util.concurrent.Callable;

/** A list's refresh time, saved when a pull-to-refresh ends and shown back in the list's header. */
public class RefreshTimeTest extends AppCase {

    @Test
    public void pullToRefreshSavesTheTimeTheHeaderShowsNext() throws Exception {
        // the open-test calendar's today page was last refreshed three hours ago
        CacheTimeUtil.saveTime("_openTest_" + TimeRange.TODAY.getValue(), System.currentTimeMillis() - 3 * 3600000L);
        // The key is "_openTest_" followed by TimeRange.TODAY's value, and the today page's list
        // must read its stored time from this key.
        FActOpen page = start(FActOpen.class, FActOpen.getIntent(false));
        View today = null;
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            // The today page is the fragment whose TIME argument is TimeRange.TODAY.
            if (f.getArguments().get(FActOpen.TIME) == TimeRange.TODAY) {
                today = f.getView();
            }
        }
        final XListView list = (XListView) today.findViewById(android.R.id.list);
        TextView time = (TextView) list.findViewById(R.id.xlistview_header_time);
        // 3 * 3600000 ms is three hours, which the header shows in whole hours.
        assertEquals("Last update: 3 hours ago", time.getText().toString());

        drag(list, 400);
        assertTrue(list.isRefreshing());
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                return !list.isRefreshing();
            }
        }));
        // The header shows its time during a drag, so a second drag is needed to see the time
        // saved by the refresh.
        drag(list, 400);
        assertEquals("Last update: just now", time.getText().toString());
    }
}
