/*
 * Exercises the selection mode of the gift storage box, from data through to the UI. Two gifts are
 * grabbed through the request manager so the box has two rows. The home screen is then opened, its
 * gift tab and storage-box page are chosen, and the box's view is found by walking the nested
 * fragments. Ticking one row shows the selection button with a count. The popup's select-all entry
 * selects both rows and changes to "Deselect all", and a second press clears the ticks and hides
 * the button. The row count stays 2 throughout, so selecting never removes rows.
 */
package com.dorrevik.ng.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.dorrevik.ng.AppCase;
import com.dorrevik.ng.R;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.ui.fragact.FActHome;
import com.dorrevik.ng.ui.fragment.FrgGiftManage;
import com.dorrevik.ng.ui.fragment.FrgGiftStorageBox;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

/** The gift box's action mode: a ticked row starts it, select-all selects every row, and again deselects and ends it. */
public class SelectionMenuTest extends AppCase {

    @Test
    public void giftBoxSelectAllTogglesTheWholeSelection() throws Exception {
        signIn("giftbox", "secret");
        // A one-slot counter that the observer can raise; each API_GRAB reply adds one.
        final int[] grabbed = {0};
        ApiService.apiManager.addObserver(ApiType.API_GRAB, new Observer() {
            public void update(Observable o, Object data) {
                grabbed[0]++;
            }
        });
        // The wait below needs both replies before the screen opens, or the box could load with
        // fewer rows.
        ApiService.requestManager.grabGift(401, ApiService.apiManager, ApiService.apiManager);
        ApiService.requestManager.grabGift(403, ApiService.apiManager, ApiService.apiManager);
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                return grabbed[0] == 2;
            }
        }));

        final FActHome home = start(FActHome.class, new Intent(RuntimeEnvironment.getApplication(), FActHome.class));
        // The second home tab, then the storage-box page inside the gift manager.
        home.findViewById(R.id.home_rb_2).performClick();
        home.findViewById(R.id.rb_storage_box).performClick();
        final View[] box = new View[1];
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                // The box is a child fragment of FrgGiftManage, which adds its children later, so
                // the search repeats until the page has a view.
                for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                    // getFragments can return null before any child is added, and this check skips
                    // that case.
                    if (f instanceof FrgGiftManage && f.getChildFragmentManager().getFragments() != null) {
                        for (Fragment page : f.getChildFragmentManager().getFragments()) {
                            if (page instanceof FrgGiftStorageBox) {
                                box[0] = page.getView();
                            }
                        }
                    }
                }
                return box[0] != null;
            }
        }));
        final ListView list = (ListView) box[0].findViewById(android.R.id.list);
        waitForText(list, "Kingdom Builder beta pack");
        // The list has header or footer views, so its adapter is a HeaderViewListAdapter; the
        // wrapped adapter counts only the gift rows.
        final ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(2, rows.getCount());

        // findViewById returns the first matching view, which is the checkbox of the first row.
        list.findViewById(R.id.storage_box_select).performClick();
        // The search starts from root(home) because the selection button lies outside the box
        // fragment's view.
        final Button selection = (Button) root(home).findViewById(R.id.selection_menu);
        assertEquals("1 selected", selection.getText().toString());
        selection.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is driven through its click listener, the same way a tap on the entry would
        // reach it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_select_all));
        assertEquals("2 selected", selection.getText().toString());
        // The entry's title changes once every row is selected.
        assertEquals("Deselect all", popup.getMenu().findItem(R.id.action_select_all).getTitle().toString());

        // with everything selected the same entry clears the selection and ends the action mode
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_select_all));
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                // The hidden button shows that the action mode ended, and the unticked first
                // checkbox shows that the selection was cleared.
                return !selection.isShown() && !((CheckBox) list.findViewById(R.id.storage_box_select)).isChecked();
            }
        }));
        assertEquals(2, rows.getCount());
    }
}
