/*
 * Puts the device on mobile data and checks that home warns with a dialog. Choosing "Do not remind
 * me" (the negative button) sends ApiService a cancel request. The warning must not show again
 * when another page starts.
 */
package com.dorrevik.ng.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dorrevik.ng.R;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.ui.fragact.FActAbout;
import com.dorrevik.ng.ui.fragact.FActHome;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class NetworkAlertTest extends AccountCase {

    /** On mobile data the app warns once; "Do not remind me" stops downloads' data use and the warning. */
    @Test
    public void mobileNetworkAlert() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        FActHome home = home(R.id.home_rb_2);
        dialog("You are on a mobile network. Downloads may cost data.").findViewById(R.id.negative_button)
                .performClick();
        // The service intent with that action must carry a true cancel extra.
        assertTrue(startedService(ApiService.class, "com.dorrevik.ng.top").getBooleanExtra("cancel", false));

        Dialog alert = ShadowDialog.getLatestDialog();
        assertFalse(alert.isShowing());
        start(FActAbout.class, new Intent(home, FActAbout.class));
        // The latest dialog is still the dismissed one, so starting About showed no new warning.
        assertTrue(ShadowDialog.getLatestDialog() == alert);
    }
}
