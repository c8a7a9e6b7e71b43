/*
 * Follows an uncaught exception from a worker thread into the cache file "exception" and then to
 * the server. The crash handler is installed as the default, a thread throws, and after join the
 * file must exist. Creating ApiService must then send the file and delete it, and the first error
 * report must contain the exception's text.
 */
package com.dorrevik.ng.util;

import static org.junit.Assert.assertTrue;

import com.dorrevik.ng.AppCase;
import com.dorrevik.ng.common.ApiService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

/** A crash's text is kept in the cache file "exception", sent by ApiService on its next start, then deleted. */
public class CrashHandlerTest extends AppCase {

    @Test
    public void crashTextReachesTheServerOnNextStart() throws Exception {
        // a new process has a handler for its own Application, as DLApp.onCreate makes it
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance(RuntimeEnvironment.getApplication()));
        Thread worker = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("worker broke");
            }
        });
        worker.start();
        // The uncaught-exception handler runs on the worker before it ends, so after join the file
        // check does not race the write.
        worker.join();
        final File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "exception");
        assertTrue(saved.exists());

        Robolectric.buildService(ApiService.class).create();
        // The file is deleted only after it is sent, so its absence marks the end of the upload.
        assertTrue(idleUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                return !saved.exists();
            }
        }));
        assertTrue(server.getErrorReports().get(0).contains("IllegalStateException: worker broke"));
    }
}
