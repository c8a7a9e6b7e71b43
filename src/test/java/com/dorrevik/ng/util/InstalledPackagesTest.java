/*
 * Checks that the button on each game row of FActMoreUse follows the installed packages: Download
 * when the game is not installed, Open when it is installed and current, and Update when an older
 * version is installed. Two packages are installed with version codes before the page opens, and
 * the rows are then read into a map from title to button text.
 */
package com.dorrevik.ng.util;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevik.ng.AppCase;
import com.dorrevik.ng.R;
import com.dorrevik.ng.ui.fragact.FActMoreUse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The installed packages decide each game's button: download, open, or update to a newer version. */
public class InstalledPackagesTest extends AppCase {

    @Test
    public void gameButtonsFollowTheInstalledVersions() throws Exception {
        // Version code 12 is expected to lead to Open and 3 to Update, as the assertions below
        // show.
        install("com.example.dragonlegend", 12);
        install("com.example.kingdombuilder", 3);

        FActMoreUse page = start(FActMoreUse.class, new Intent(RuntimeEnvironment.getApplication(), FActMoreUse.class));
        ViewGroup list = (ViewGroup) page.findViewById(android.R.id.list);
        // Waits for the title of the third game, so the rows read below are present.
        waitForText(list, "Street Racer");
        Map<String, String> buttons = new HashMap<String, String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows without a download button are skipped.
            if (row.findViewById(R.id.bt_download) != null) {
                buttons.put(((TextView) row.findViewById(R.id.tv_dyn_item_title)).getText().toString(),
                        ((TextView) row.findViewById(R.id.bt_download)).getText().toString());
            }
        }
        assertEquals("Open", buttons.get("Dragon Legend"));
        assertEquals("Update", buttons.get("Kingdom Builder"));
        assertEquals("Download", buttons.get("Street Racer"));
    }
}
