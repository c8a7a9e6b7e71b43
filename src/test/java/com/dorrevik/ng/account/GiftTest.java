/*
 * Tests the gifts tab. A signed-in user who grabs a gift that needs a phone is first asked to bind
 * one. After binding, the same grab shows the gift's code in a dialog, the code appears in the
 * storage box, and the gift's detail page opens from the list. A signed-out grab instead asks the
 * user to log in and starts the sign-in page.
 */
package com.dorrevik.ng.account;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.dorrevik.ng.R;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.ui.fragact.FActGiftAccountDetails;
import com.dorrevik.ng.ui.fragact.FActHome;
import com.dorrevik.ng.ui.fragact.FActLogin;

import org.junit.Test;

import java.util.concurrent.Callable;

public class GiftTest extends AccountCase {

    /** Gifts tab: a gift that needs a phone is grabbed after binding one; its code lands in the box. */
    @Test
    public void grabAfterBindingPhone() throws Exception {
        FActHome home = home(R.id.home_rb_2);
        signIn("gifter", "secret");
        View root = root(home);
        waitForText(root, "Dragon Legend season pack");
        // Waits until the user's info has loaded, so the grab sees the signed-in user rather than
        // running before it arrives.
        idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                return ApiDispatcher.userInfo != null;
            }
        });
        row(root, "Dragon Legend season pack").findViewById(R.id.grab_gift_icon).performClick();
        dialog("Bind your phone number first.").findViewById(R.id.positive_button).performClick();
        // Accepting the dialog starts the bind page for a result from home. bindPhone fills it in
        // and hands its result back.
        bindPhone(home, "5550123");

        row(root, "Dragon Legend season pack").findViewById(R.id.grab_gift_icon).performClick();
        // The second grab succeeds, and the code dialog confirms it.
        dialog("DLS-A1B2-C3D4");
        clickAndSettle(home, R.id.rb_storage_box);
        waitForText(root, "DLS-A1B2-C3D4");

        clickAndSettle(home, R.id.rb_gift_list);
        click(root, "Dragon Legend season pack");
        FActGiftAccountDetails detail = next(FActGiftAccountDetails.class);
        waitForText(root(detail), "A season mount and 500 gold.");
    }

    /** The mistake the code checks for: grabbing while signed out asks to log in, whose button opens the sign-in page. */
    @Test
    public void grabSignedOutAsksToLogIn() throws Exception {
        FActHome home = home(R.id.home_rb_2);
        View root = root(home);
        waitForText(root, "Dragon Legend starter pack");
        row(root, "Dragon Legend starter pack").findViewById(R.id.grab_gift_icon).performClick();
        dialog("Please log in first").findViewById(R.id.positive_button).performClick();
        // The log-in button starts the sign-in page for a result with request code 1.
        assertEquals(1, forResult(home, FActLogin.class).requestCode);
    }
}
