/*
 * Runnable started on its own thread after an INSTALLED response; it passes the parsed install
 * records to replaceInstalls, opening the database with the context last given to getInstance.
 */
package com.dorrevik.ng.api;

import com.dorrevik.ng.bo.ResLocalApp;
import com.dorrevik.ng.providers.DorrevikDatabase;

final class SaveInstallsTask implements Runnable {
    final ApiDispatcher dispatcher;
    private final ResLocalApp.LocalAppInfo[] infos;


    SaveInstallsTask(ApiDispatcher dispatcher, ResLocalApp.LocalAppInfo[] infos) {
        this.dispatcher = dispatcher;
        this.infos = infos;
    }

    @Override
    public void run() {
        DorrevikDatabase.getInstance(ApiDispatcher.appContext).replaceInstalls(infos);
    }
}
