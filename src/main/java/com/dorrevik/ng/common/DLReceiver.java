/*
 * Starts ApiService's message action after boot, a clock or time zone change, or the first unlock
 * seen by this process. A custom message action is handled by issuing a fetch directly.
 */
package com.dorrevik.ng.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorrevik.ng.api.ApiType;

public class DLReceiver extends BroadcastReceiver {

    /**
     * 第一次解锁广播，如果收到第一次的广播，则启动消息服务
     */
    private static boolean pendingUserPresent = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // This action calls the shared request manager in the receiver itself, without starting
        // the service.
        if ("com.dorrevik.ng.API_ACTION_GET_MSG".equals(action)) {
            ApiService.requestManager.fetchByApi(ApiType.API_GRAPHIC, ApiService.apiManager, ApiService.apiManager);
        } else if (Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action) || Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // 重启消息拉取服务
            pendingUserPresent = false;
            Intent serviceIntent = new Intent(context, ApiService.class);
            serviceIntent.setAction("API_ACTION_MSG");
            context.startService(serviceIntent);
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            // 首次解锁时启动消息服务
            if (pendingUserPresent) {
                // The flag is static, so only the first unlock per process starts the service; a
                // boot or time change clears it as well.
                pendingUserPresent = false;
                Intent serviceIntent = new Intent(context, ApiService.class);
                serviceIntent.setAction("API_ACTION_MSG");
                context.startService(serviceIntent);
            }
        }
    }

}
