package com.dorrevik.ng.api;

import com.dorrevik.ng.DLApp;

import java.io.File;

/**
 * Runs after an API_ERROR response and deletes the cache file named exception if it exists.
 */
final class DeleteExceptionFileTask implements Runnable {
    final ApiDispatcher dispatcher;

    DeleteExceptionFileTask(ApiDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        File file = new File(DLApp.instance.getCacheDir(), "exception");
        if (file.exists()) {
            file.delete();
        }
    }
}
