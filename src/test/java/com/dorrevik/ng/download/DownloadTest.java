package com.dorrevik.ng.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;

import com.dorrevik.ng.R;
import com.dorrevik.ng.ui.fragact.FActHome;

import org.junit.Test;

import java.io.FileInputStream;
import java.net.URL;

/** Downloading a game from the home screen's list, pausing and resuming it. */
public class DownloadTest extends DownloadCase {

    @Test
    public void downloadFromHomeListEndsInSystemInstaller() throws Exception {
        FActHome home = home();
        startDownload(home);
        waitFor(root(home), "Install");

        ContentValues row = downloadRow("Kingdom Builder");
        assertEquals(DownloadInfo.DownloadStatus.LOADED.getData(), (int) row.getAsInteger("state"));
        assertEquals("com.example.kingdombuilder", row.getAsString("packageName"));
        // installing at the end is on by default: the system installer gets the file the server served
        Intent install = started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(bytes(new URL(row.getAsString("url")).openStream()),
                bytes(new FileInputStream(install.getData().getPath())));
    }

    @Test
    public void pauseAndResumeGoOnFromThePartialFile() throws Exception {
        holdDownload();
        FActHome home = home();
        startDownload(home);
        awaitHeld();
        waitFor(root(home), "Pause").performClick();
        release();
        waitFor(root(home), "Resume");
        ContentValues row = downloadRow("Kingdom Builder");
        byte[] whole = bytes(new URL(row.getAsString("url")).openStream());
        int part = bytes(new FileInputStream(row.getAsString("savepath"))).length;
        assertTrue(part > 0 && part < whole.length);

        waitFor(root(home), "Resume").performClick();
        dialogButton(R.id.positive_button); // resume on the mobile network
        waitFor(root(home), "Install");
        assertArrayEquals(whole, bytes(new FileInputStream(row.getAsString("savepath"))));
    }
}
