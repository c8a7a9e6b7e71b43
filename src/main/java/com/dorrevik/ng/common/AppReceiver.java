/*
 * Keeps the download records in step with package installs and removals reported by the system. On
 * an install it may delete the stored package file and marks the matching download row as
 * installed. It then pushes the installed-package list and related queries through ApiService's
 * shared request manager, and starts ApiService with an install action. On a removal that is not
 * part of an update it may delete the package file, and drops the package's download rows and
 * install record. Every removal starts ApiService with an uninstall action.
 */
package com.dorrevik.ng.common;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dorrevik.ng.download.DownloadInfo;
import com.dorrevik.ng.providers.DataProvider;
import com.dorrevik.ng.providers.DorrevikDatabase;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.InstalledPackages;

import java.io.File;

public class AppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            // The package name is the scheme-specific part of the package: data URI.
            String pkg = intent.getData().getSchemeSpecificPart();
            // 应用安装完成后更新下载应用数据库
            if (!TextUtils.isEmpty(pkg)) {
                // 应用安装完成后是否删除安装包
                deleteApkAfterInstall(context, pkg);

                // 将下载状态置为已安装
                int pkgState = DownloadInfo.DownloadStatus.INSTATLLED.getData();
                deleteApkAfterInstall(context, pkg);
                ContentValues values = new ContentValues(1);
                values.put("state", pkgState);

                // The package name goes as a query parameter on the download URI rather than as a
                // selection, and only the state column is written.
                Uri.Builder ub = DataProvider.downloadUri.buildUpon();
                ub.appendQueryParameter("packageName", pkg);

                Uri uri = ub.build();
                context.getContentResolver().update(uri, values, null, null);
            }
            // These calls run for every install broadcast, even when the package name was empty.
            ApiService.requestManager.submitPackages(InstalledPackages.getAll(), ApiService.apiManager,
                    ApiService.apiManager, true);
            ApiService.requestManager.checkPackages(ApiService.apiManager, ApiService.apiManager);
            ApiService.requestManager.getMyItems(Integer.MAX_VALUE, ApiService.apiManager,
                    ApiService.apiManager, false);

            Intent serviceIntent = new Intent(context, ApiService.class);
            serviceIntent.setAction("API_ACTION_GETINSTALL");
            context.startService(serviceIntent);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // EXTRA_REPLACING is true while an app is being updated, so its download rows and
            // install record are kept for the install broadcast that follows.
            if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                String pkg = intent.getData().getSchemeSpecificPart();
                if (!TextUtils.isEmpty(pkg)) {

                    // 应用卸载完成后是否删除安装包
                    deleteApkAfterInstall(context, pkg);

                    context.getContentResolver().delete(DataProvider.downloadUri,
                            "packageName=?", new String[] { pkg });

                    DorrevikDatabase.getInstance(context).deleteInstallByPkg(pkg);
                }
            }

            // The uninstall action is sent for replacements too.
            Intent serviceIntent = new Intent(context, ApiService.class);
            serviceIntent.setAction("API_ACTION_GETUNINSTALL");
            context.startService(serviceIntent);
        }
    }

    /**
     * 应用安装完成后删除安装包
     *
     * @param context
     * @param pkg     应用包名
     */
    private static void deleteApkAfterInstall(final Context context, final String pkg) {
        // Does nothing unless the setting is on; it is false when unset.
        if (CacheTimeUtil.getBoolean("SETTINGS_DELETE_APK_AFTER_INSTALLED", false)) {
            Cursor cursor = context.getContentResolver().query(DataProvider.downloadUri,
                    new String[] { "savepath" },
                    "packageName=?", new String[] { pkg }, null);
            // Only the savepath of the first matching row is used; a missing or empty path or an
            // absent file is skipped silently.
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
