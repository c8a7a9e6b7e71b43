/*
 * Runs whole downloads against test servers and checks the stored row and the saved file. A normal
 * download ends in the system installer with exactly the served bytes. A response without a
 * Content-Length must still end loaded and complete. A paused download keeps a partial file that
 * resuming completes byte for byte. The pause test uses DownloadCase's hold so that Pause is
 * tapped while the file is only part-written.
 */
package com.dorrevik.ng.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;

import com.dorrevik.ng.R;
import com.dorrevik.ng.ui.fragact.FActHome;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.Callable;

/** Downloading a game from the home screen's list, pausing and resuming it. */
public class DownloadTest extends DownloadCase {

    @Test
    public void downloadFromHomeListEndsInSystemInstaller() throws Exception {
        FActHome home = home();
        startDownload(home);
        waitFor(root(home), "Install");

        ContentValues row = downloadRow("Kingdom Builder");
        // state holds the DownloadStatus code, so it is compared through getData().
        assertEquals(DownloadInfo.DownloadStatus.LOADED.getData(), (int) row.getAsInteger("state"));
        assertEquals("com.example.kingdombuilder", row.getAsString("packageName"));
        // installing at the end is on by default: the system installer gets the file the server served
        Intent install = started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Fetches the url a second time to compare the installer's file with what the server
        // serves.
        assertArrayEquals(bytes(new URL(row.getAsString("url")).openStream()),
                bytes(new FileInputStream(install.getData().getPath())));
    }

    @Test
    public void downloadWithoutAContentLengthEndsLoaded() throws Exception {
        // A fixed seed gives the same 5000 bytes on every run.
        final byte[] file = new byte[5000];
        new Random(7).nextBytes(file);
        // Port 0 lets the system pick a free port, read back below to build the task's url.
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        host.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                ex.sendResponseHeaders(200, 0); // chunked transfer: no Content-Length
                ex.getResponseBody().write(file);
                ex.close();
            }
        });
        host.start();
        try {
            DownloadManager.getInstance().addTask("http://127.0.0.1:" + host.getAddress().getPort() + "/chunked.apk",
                    null, "Chunked Game", "com.example.chunked");
            dialogButton(R.id.negative_button);
            // Waits for either end state, so a failed download shows up as a wrong state in the
            // assertion below rather than as a timeout.
            waitFor("the download never ended", new Callable<Boolean>() {
                public Boolean call() {
                    int state = downloadRow("Chunked Game").getAsInteger("state");
                    return state == DownloadInfo.DownloadStatus.LOADED.getData()
                            || state == DownloadInfo.DownloadStatus.ERROR.getData();
                }
            });
            ContentValues row = downloadRow("Chunked Game");
            assertEquals(DownloadInfo.DownloadStatus.LOADED.getData(), (int) row.getAsInteger("state"));
            assertArrayEquals(file, bytes(new FileInputStream(row.getAsString("savepath"))));
        } finally {
            // Stops the server even when an assertion failed, freeing its port.
            host.stop(0);
        }
    }

    @Test
    public void pauseAndResumeGoOnFromThePartialFile() throws Exception {
        holdDownload();
        FActHome home = home();
        startDownload(home);
        // The thread is now parked after its first bytes, so Pause is tapped in the middle of the
        // download.
        awaitHeld();
        waitFor(root(home), "Pause").performClick();
        // Released only after the pause was requested.
        release();
        waitFor(root(home), "Resume");
        ContentValues row = downloadRow("Kingdom Builder");
        byte[] whole = bytes(new URL(row.getAsString("url")).openStream());
        int part = bytes(new FileInputStream(row.getAsString("savepath"))).length;
        // Strictly between zero and the full size: the pause kept a partial file.
        assertTrue(part > 0 && part < whole.length);

        waitFor(root(home), "Resume").performClick();
        dialogButton(R.id.positive_button); // resume on the mobile network
        waitFor(root(home), "Install");
        // The file at the save path read before resuming now holds every served byte.
        assertArrayEquals(whole, bytes(new FileInputStream(row.getAsString("savepath"))));
    }
}
