/*
 * Base for the download tests: every test runs on mobile data, and two latches let a test freeze a
 * download's worker thread after its first bytes are recorded. Call holdDownload before the
 * download starts so its observer sees the first write. awaitHeld then blocks until the thread is
 * parked, and release (or the After step at the latest) lets it go on.
 */
package com.dorrevik.ng.download;

import android.database.ContentObserver;
import android.net.ConnectivityManager;

import com.dorrevik.ng.AppCase;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.providers.DataProvider;
import com.dorrevik.ng.ui.fragact.FActHome;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Base of the download, install and reminder tests: a phone on mobile data (a paused download asks before it
 * resumes), helpers to start a download and answer its dialogs, and a gate that holds a download half-way.
 */
@Config(qualifiers = "w360dp-h800dp")
public abstract class DownloadCase extends AppCase {

    /**
     * Counted down once, by the download thread when it parks; awaitHeld polls it.
     */
    private final CountDownLatch held = new CountDownLatch(1);
    /**
     * Opened by release() to let the parked download thread continue.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void onMobileData() {
        network(ConnectivityManager.TYPE_MOBILE);
    }

    @After
    public void releaseDownload() {
        // Runs even when a test fails before release(), so a thread parked in the observer goes on
        // at once instead of after its 20-second wait.
        release.countDown();
    }

    /** Taps Kingdom Builder's download button on the home list and answers the first download's notice. */
    protected static void startDownload(FActHome home) throws Exception {
        row(root(home), "Kingdom Builder").findViewById(R.id.bt_download).performClick();
        dialogButton(R.id.negative_button);
    }

    /** Clicks a button of the dialog shown last. */
    protected static void dialogButton(int id) {
        // Idling first lets the dialog be created before getLatestDialog reads it; idling
        // afterwards lets the click's effects run.
        idle();
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    protected static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies chunk by chunk until read reports no more bytes; the stream is closed here, so
        // callers pass a fresh one each time.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Holds the next download's thread once it has written its first bytes, until release(): a ContentObserver
     * without a Handler is called on the thread that writes the download table.
     */
    protected final void holdDownload() {
        DLApp.instance.getContentResolver().registerContentObserver(DataProvider.downloadUrlUri, false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // Parks only the download's own thread, only once (later writes find the
                        // latch at zero), and only after the row records a positive length, so a
                        // partial file is never empty.
                        if (Thread.currentThread() instanceof DownloadThread && held.getCount() > 0
                                && downloadRow("Kingdom Builder").getAsLong("length") > 0) {
                            held.countDown();
                            try {
                                // The wait is bounded, so a test that never releases cannot hold
                                // the thread forever.
                                release.await(20, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag so the download thread can still see
                                // it.
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                });
    }

    /** Waits until the download is held, running the main looper meanwhile. */
    protected final void awaitHeld() throws Exception {
        waitFor("the download never started", new Callable<Boolean>() {
            public Boolean call() {
                return held.getCount() == 0;
            }
        });
    }

    protected final void release() {
        release.countDown();
    }
}
