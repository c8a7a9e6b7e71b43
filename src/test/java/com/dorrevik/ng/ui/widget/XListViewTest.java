/*
 * Checks the paging list on the recharge history page. The test server gets twenty-five payments,
 * and the first page shows 20 rows. A short drag must not refresh, while a long one does and
 * brings the newest payment to the top. Clicking the footer then loads the rest. isRefreshing and
 * isLoadingMore turn true on the gesture and false when the page arrives, and each wait polls for
 * that change.
 */
package com.dorrevik.ng.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.dorrevik.ng.AppCase;
import com.dorrevik.ng.R;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.bo.ResRecharge;
import com.dorrevik.ng.ui.fragact.FActHistory;
import com.dorrevik.ng.ui.fragment.FrgHisRecharge;
import com.dorrevik.ng.ui.widget.xlistview.XListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Pull-to-refresh and load-more of a list reach its LoadListener, and each stops when its page arrives. */
public class XListViewTest extends AppCase {

    @Test
    public void rechargeHistoryRefreshesAndLoadsMore() throws Exception {
        signIn("history", "secret");
        long mid = ApiDispatcher.oauthTokens.mid;
        // Amounts 1 to 25, which is more than one page of 20, so load-more has rows to fetch.
        for (int i = 1; i <= 25; i++) {
            server.addPayment(mid, "recharge", i, "Card");
        }
        FActHistory page = start(FActHistory.class, new Intent(RuntimeEnvironment.getApplication(), FActHistory.class));
        View history = null;
        // The recharge list is taken from whichever of the history page's fragments is a
        // FrgHisRecharge.
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof FrgHisRecharge) {
                history = f.getView();
            }
        }
        final XListView list = (XListView) history.findViewById(android.R.id.list);
        final ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                return rows.getCount() == 20;
            }
        }));

        // Added after the first page loads, so only a refresh can show it, and its "Bank" channel
        // tells it apart from the others.
        server.addPayment(mid, "recharge", 99, "Bank");
        drag(list, 60); // not past the header's height: no refresh
        assertFalse(list.isRefreshing());
        drag(list, 400);
        assertTrue(list.isRefreshing());
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                return !list.isRefreshing();
            }
        }));
        assertEquals("Bank", ((ResRecharge.RechargeInfo) rows.getItem(0)).payChannelName);
        // The refresh replaced the first page instead of adding to it, so the count stays 20
        // although 26 payments now exist.
        assertEquals(20, rows.getCount());

        // Scrolling to the last item brings the footer on screen, and the next wait needs it there
        // before it can be clicked.
        list.setSelection(list.getCount() - 1);
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                return list.findViewById(R.id.xlistview_footer_content) != null;
            }
        }));
        ((View) list.findViewById(R.id.xlistview_footer_content).getParent().getParent()).performClick();
        // Clicking the grandparent of the footer content starts load-more, and isLoadingMore shows
        // that it began.
        assertTrue(list.isLoadingMore());
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                return !list.isLoadingMore();
            }
        }));
        // The first 20 rows plus the remaining 6 of the 26 payments.
        assertEquals(26, rows.getCount());
    }
}
