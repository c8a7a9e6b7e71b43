/*
 * Plays the package manager's side of installs and removals and checks how the app reacts.
 * system() installs the game's package with a launcher activity (or removes it) and, given an
 * action, hands the package broadcast straight to AppReceiver. The tests check three things: the
 * download row turns installed, My games opens the registered launcher activity, and uninstall
 * mode sends a delete intent whose removal empties the grid.
 */
package com.dorrevik.ng.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.common.AppReceiver;
import com.dorrevik.ng.ui.fragact.FActHome;
import com.dorrevik.ng.util.InstalledPackages;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.Callable;

/** What follows an install: the installed state, opening the game, and uninstalling it from My games. */
public class InstallTest extends DownloadCase {

    private static final String PKG = "com.example.kingdombuilder";

    @Test
    public void packageAddedMarksTheDownloadInstalled() throws Exception {
        FActHome home = home();
        startDownload(home);
        started(); // the system installer, which installs the package and tells the apps
        system(Intent.ACTION_PACKAGE_ADDED);
        waitFor(root(home), "Open");
        // INSTATLLED is the status the row must hold once the added-package broadcast is handled.
        assertEquals(DownloadInfo.DownloadStatus.INSTATLLED.getData(),
                (int) downloadRow("Kingdom Builder").getAsInteger("state"));
        // the receiver has the service reload the installed packages
        runService("API_ACTION_GETINSTALL");
        assertTrue(InstalledPackages.packages.containsKey(PKG));
    }

    @Test
    public void installedGameOpensFromMyGames() throws Exception {
        // With no action the package is installed but nothing is broadcast, so the app can only
        // learn of it from the package manager.
        system(null);
        FActHome home = myGames();
        click(root(home), "Kingdom Builder");
        // The popup's item must start the launcher activity that system() registered.
        popup().findViewById(R.id.tv_speed_up).performClick();
        assertEquals(new ComponentName(PKG, PKG + ".Main"), started().getComponent());
    }

    @Test
    public void uninstallFromMyGamesAndTheRemovalClearsIt() throws Exception {
        system(null);
        FActHome home = myGames();
        View row = row(root(home), "Kingdom Builder");
        final AdapterView<?> grid = (AdapterView<?>) row.getParent();
        // Position and id 0: the game is the only row in the grid.
        grid.getOnItemLongClickListener().onItemLongClick(grid, row, 0, 0); // uninstall mode
        click(root(home), "Kingdom Builder");
        Intent uninstall = started();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + PKG, uninstall.getDataString());
        system(Intent.ACTION_PACKAGE_REMOVED);
        // The grid empties only after the removal broadcast has been handled, so the test idles
        // until it does.
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                return grid.getCount() == 0;
            }
        }));
    }

    /** The system installs (or removes) Kingdom Builder and, with an action, broadcasts it as it does. */
    private static void system(String action) {
        // Only the removal action drops the package; every other action, null included, installs
        // it.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            shadowOf(DLApp.instance.getPackageManager()).removePackage(PKG);
        } else {
            ShadowPackageManager pm = installPackage(PKG, 7);
            ComponentName main = new ComponentName(PKG, PKG + ".Main");
            // An activity with a MAIN/LAUNCHER filter is what the app must find to open the game.
            pm.addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, launcher);
        }
        if (action != null) {
            // to the manifest's receiver, as the system delivers it (Robolectric drops the <data> of manifest filters)
            new AppReceiver().onReceive(DLApp.instance, new Intent(action, Uri.parse("package:" + PKG)));
        }
    }

    /** FActHome on its My games tab, once the installed list shows Kingdom Builder. */
    private static FActHome myGames() throws Exception {
        FActHome home = home(R.id.home_rb_3);
        waitFor(root(home), "My games");
        return home;
    }
}
