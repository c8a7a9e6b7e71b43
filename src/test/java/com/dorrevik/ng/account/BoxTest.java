/*
 * Covers the gift box tab end to end. A user is registered, bound to a phone and given three gifts
 * directly on the test server, then logs in through the box's own prompt. The test then copies one
 * code to the clipboard, opens another code's detail page, deletes a selected code, and finally
 * deletes the rest through the selection popup's select-all. Rows are found by the codes they
 * show, so every step waits for the list to show the expected text first.
 */
package com.dorrevik.ng.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

import com.dorrevik.ng.R;
import com.dorrevik.ng.ui.fragact.FActGiftAccountDetails;
import com.dorrevik.ng.ui.fragact.FActHome;
import com.dorrevik.ng.ui.fragact.FActLogin;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoxTest extends AccountCase {

    /** My gift box: the user's codes, one copied, one opened, one deleted, then the rest through select-all. */
    @Test
    public void copyOpenAndDelete() throws Exception {
        String user = register("boxer", "secret");
        // Binding needs the pass code the server issues. It is parsed from the passCode answer and
        // sent back with the bind call, as the bind page does.
        Matcher code = Pattern.compile("passcode (\\d+)").matcher(call("/member/passCode?phone=5550199&" + user));
        code.find();
        call("/member/bind?phone=5550199&passCode=" + code.group(1) + "&" + user);
        // Grabs gifts 401 to 403 for the user, so the box has three codes to list.
        for (int gift = 401; gift <= 403; gift++) {
            call("/mall/grab?id=" + gift + "&" + user);
        }
        FActHome home = home(R.id.home_rb_2);
        View root = root(home);
        clickAndSettle(home, R.id.rb_storage_box);
        waitForText(root, "Log in");
        click(root, "Log in");
        logIn(started(FActLogin.class), "boxer", "secret");
        // This code is waited for before any row is used, so the list has loaded after the log-in.
        waitForText(root, "KB-1111-2222");

        row(root, "DL-7Q2M-4KX9").findViewById(R.id.storage_box_copy).performClick();
        waitForToast("Gift code copied");
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button must put exactly the row's code into the primary clip.
        assertEquals("DL-7Q2M-4KX9", clip.getPrimaryClip().getItemAt(0).getText().toString());

        row(root, "DLS-A1B2-C3D4").performClick();
        FActGiftAccountDetails detail = next(FActGiftAccountDetails.class);
        waitForText(root(detail), "A season mount and 500 gold.");

        row(root, "DL-7Q2M-4KX9").findViewById(R.id.storage_box_select).performClick();
        clickAndSettle(home, R.id.menu_delete);
        // find returns null once no view shows the code, which proves the delete took effect once
        // the menu click settled.
        assertEquals(null, find(root, "DL-7Q2M-4KX9"));
        waitForText(root, "KB-1111-2222");

        row(root, "KB-1111-2222").findViewById(R.id.storage_box_select).performClick();
        root.findViewById(R.id.selection_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup menu's listener is called directly with the select-all item, as a tap on that
        // item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_select_all));
        root.findViewById(R.id.menu_delete).performClick();
        // Select-all then delete removes every remaining code, so the box shows its empty text.
        waitForText(root, "Your gift box is empty");
    }
}
