/*
 * Tests the download manager reached from the action bar's button. The badge must count a download
 * held half-way. For a finished download, the manager's Install row must open the installer on the
 * saved file, and a long press with confirmation must remove both the row and the file.
 * downloaded() consumes the installer intent that ends the download, so each test's started() sees
 * only the manager's own intent.
 */
package com.dorrevik.ng.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dorrevik.ng.R;
import com.dorrevik.ng.ui.fragact.FActDownLoad;
import com.dorrevik.ng.ui.fragact.FActHome;

import org.junit.Test;

import java.io.File;
import java.util.concurrent.Callable;

/** The action bar's download badge and the download manager it opens: install and delete from there. */
public class ManagerTest extends DownloadCase {

    @Test
    public void badgeCountsUnfinishedDownloadsAndOpensTheManager() throws Exception {
        holdDownload();
        FActHome home = home();
        startDownload(home);
        awaitHeld();
        final TextView badge = (TextView) home.findViewById(R.id.num);
        // The result is ignored here; the assertion below then reports a wrong badge text instead
        // of a bare timeout.
        idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                return "1".equals(badge.getText().toString()) && badge.isShown();
            }
        });
        assertEquals("1", badge.getText().toString());

        ((View) badge.getParent()).findViewById(R.id.button).performClick();
        FActDownLoad manager = next(FActDownLoad.class);
        waitFor(root(manager), "Kingdom Builder");
        waitFor(root(manager), "Pause"); // tapping the row would pause it
        // Released only now, so the manager first shows the row still running.
        release();
        waitFor(root(manager), "Install");
    }

    @Test
    public void finishedDownloadInstallsFromTheManager() throws Exception {
        FActHome home = downloaded();
        home.findViewById(R.id.button).performClick();
        FActDownLoad manager = next(FActDownLoad.class);
        click(root(manager), "Install");
        Intent install = started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(downloadRow("Kingdom Builder").getAsString("savepath"), install.getData().getPath());
    }

    @Test
    public void deleteInTheManagerRemovesRowAndFile() throws Exception {
        FActHome home = downloaded();
        // The save path is read before deleting, since the row is gone afterwards.
        File apk = new File(downloadRow("Kingdom Builder").getAsString("savepath"));
        home.findViewById(R.id.button).performClick();
        FActDownLoad manager = next(FActDownLoad.class);
        View row = row(root(manager), "Kingdom Builder");
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        // A long press on the row's own position opens the delete confirmation.
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
        dialogButton(R.id.positive_button);
        waitFor(root(manager), manager.getString(R.string.dmanager_empty));
        assertNull(downloadRow("Kingdom Builder"));
        assertFalse(apk.exists());
    }

    /** FActHome once Kingdom Builder is downloaded and the installer it opened is dismissed. */
    private static FActHome downloaded() throws Exception {
        FActHome home = home();
        startDownload(home);
        waitFor(root(home), "Install");
        // Consumes the installer started at the end of the download.
        started();
        return home;
    }
}
