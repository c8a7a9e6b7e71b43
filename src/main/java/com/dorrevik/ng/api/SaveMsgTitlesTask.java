/*
 * Runnable started on a new thread after a REMINDINFO response; it passes the parsed reminders to
 * saveMsgTitles, opening the database with the context last given to getInstance.
 */
package com.dorrevik.ng.api;

import com.dorrevik.ng.bo.ResRemind;
import com.dorrevik.ng.providers.DorrevikDatabase;

final class SaveMsgTitlesTask implements Runnable {
    final ApiDispatcher dispatcher;
    private final ResRemind.RemindInfo[] infos;

    SaveMsgTitlesTask(ApiDispatcher dispatcher, ResRemind.RemindInfo[] infos) {
        this.dispatcher = dispatcher;
        this.infos = infos;
    }

    @Override
    public void run() {
        DorrevikDatabase.getInstance(ApiDispatcher.appContext).saveMsgTitles(infos);
    }
}
