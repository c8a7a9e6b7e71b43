/*
 * Runnable queued on the dispatcher's single-thread executor after a FAVLIST response; it hands
 * the parsed array to replaceFavorites, using the context last given to getInstance.
 */
package com.dorrevik.ng.api;

import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.providers.DorrevikDatabase;

final class SaveFavoritesTask implements Runnable {
    private final AppInfo[] infos;
    final ApiDispatcher dispatcher;


    SaveFavoritesTask(ApiDispatcher dispatcher, AppInfo[] infos) {
        this.dispatcher = dispatcher;
        this.infos = infos;
    }

    @Override
    public void run() {
        DorrevikDatabase.getInstance(ApiDispatcher.appContext).replaceFavorites(infos);
    }
}
