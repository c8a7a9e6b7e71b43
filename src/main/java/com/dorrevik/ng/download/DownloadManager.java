/*
 * Process-wide entry point that checks storage, free space and the Wi-Fi-only setting before
 * handing a task to Dispatcher. startTask branches on the task status: a finished archive goes to
 * InstallManager, an installed app is launched, an INSTALLING task is refused, and any other task
 * is enqueued, possibly after a first-download dialog or a mobile-data confirmation. deleteTasks
 * removes comma-separated urls from both the dispatcher and the table, and launchApp removes rows
 * whose app can no longer be launched.
 */
package com.dorrevik.ng.download;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.download.DownloadInfo.DownloadStatus;
import com.dorrevik.ng.ui.widget.CustomAlertDialog;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.InstalledPackages;
import com.dorrevik.ng.util.NetworkUtil;
import com.dorrevik.ng.util.StorageUtil;

public final class DownloadManager {

    private static DownloadManager instance;
    Dispatcher dispatcher;
    private TaskFactory taskFactory;

    private DownloadManager() {
        taskFactory = new TaskFactory();
        dispatcher = new Dispatcher();
    }

    /**
     * Synchronized lazy creation, so only one Dispatcher and one dispatch thread exist per
     * process.
     */
    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }
   
    public final boolean addTask(String url, String... details) {
        if (!StorageUtil.isExternalStorageMounted()) {
            DLApp.showToastRes(R.string.tips_no_card);
            return false;
        }
        if (!StorageUtil.hasEnoughSpace()) {
            DLApp.showToastRes(R.string.tips_lack_space);
            return false;
        }
        // Blocks only when Wi-Fi is off and the Wi-Fi-only setting is true; the setting defaults
        // to false.
        if (!NetworkUtil.isWifiConnected(DLApp.instance.getApplicationContext())
                && CacheTimeUtil.getBoolean("SETTINGS_DOWNLOAD_GAME_IN_WIFI", false)) {
        	DLApp.showToastRes(R.string.alert_network_title);
        	return false;
        }
        return startTask(TaskFactory.createTaskFromUrl(url, details));
    }
    

    public final boolean addTask(DownloadInfo2 downloadGame) {
    	if (downloadGame==null) {
			return false;
		}
    	//能更新就更新，不能更新就启动
    	PackageInfo packageInfo = null;
        if (InstalledPackages.packages.containsKey(downloadGame.packageName)) {
        	packageInfo = InstalledPackages.packages.get(downloadGame.packageName);
        }
		// An installed version at least as new launches the app instead; for example, installed 12
		// against offered 10 launches, while installed 9 goes on to download.
		if (null != packageInfo
				&& packageInfo.versionCode >= downloadGame.versionCode) {
			launchApp(downloadGame.packageName);
			return false;
		}
		
        if (!StorageUtil.isExternalStorageMounted()) {
            DLApp.showToastRes(R.string.tips_no_card);
            return false;
        }
        if (!StorageUtil.hasEnoughSpace()) {
            DLApp.showToastRes(R.string.tips_lack_space);
            return false;
        }
        if (!NetworkUtil.isWifiConnected(DLApp.instance.getApplicationContext())
                && CacheTimeUtil.getBoolean("SETTINGS_DOWNLOAD_GAME_IN_WIFI", false)) {
        	DLApp.showToastRes(R.string.alert_network_title);
        	return false;
        }

        return startTask(TaskFactory.createTaskFromInfo(downloadGame));
    }
    
    /**
     * Returns true when the first-download dialog is shown or when a task not read from the table
     * was enqueued; every other path, including the mobile-data prompt, returns false.
     */
    private boolean startTask(DownloadInfo info) {
        if (info.status == DownloadStatus.LOADED) {
            InstallManager.getInstance().install(info.url, info.savePath);
        } else if (info.status == DownloadStatus.INSTATLLED) {
        	launchApp(info.packageName);
        } else {
            if (info.status == DownloadStatus.INSTALLING) {
                return false;
             }
            // Defaults to true, so the prompt appears on the first download; both buttons enqueue
            // the task, while touching outside dismisses without enqueueing, and any dismissal
            // clears the flag.
            boolean isFirstDown = CacheTimeUtil.getBoolean("SETTINGS_FIRST_DOWN", true);
            if (isFirstDown) {
                CustomAlertDialog builder = new CustomAlertDialog(DLApp.instance);
                builder.setTitle(R.string.install_uninstall_no_prompt);
                builder.setMessage(R.string.confirm_message);
                builder.setCanceledOnTouchOutside(true);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button runs RootAccess.checkRoot before enqueueing.
						RootAccess.checkRoot();
                		dispatcher.enqueue(info);
					}
				});
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dispatcher.enqueue(info);
					}
				});
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						CacheTimeUtil.putBoolean("SETTINGS_FIRST_DOWN", false);
					}
				});
                Window window = builder.getWindow();
                // The dialog is built on the application context rather than an activity, so its
                // window is given the system alert type.
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                builder.show();
                return true;            
            }
            // Asks only when resuming a PAUSE task over mobile data; cancel leaves the task
            // paused.
            if (info.status == DownloadStatus.PAUSE
                    && NetworkUtil.isMobileConnected(DLApp.instance.getApplicationContext())) {
            	CustomAlertDialog builder = new CustomAlertDialog(DLApp.instance);
            	builder.setTitle(R.string.tips_gprs_title);
            	builder.setMessage(R.string.tips_gprs_content);
            	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dispatcher.enqueue(info);
						
					}
				});
            	builder.setNegativeButton(R.string.cancel, null);
            	Window window = builder.getWindow();
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                builder.show();
            	return false;
            }
            // Read before enqueue so the return value reflects whether the task came from the
            // table.
            boolean isloaded = info.loaded;
            dispatcher.enqueue(info);
            if (!isloaded) {
				return true;
			}
        }
        return false;
	}
    
    public final void deleteTasks(String urlArray) {
    	if (!TextUtils.isEmpty(urlArray)) {
    		// Split on commas with no trimming; urls with no stored row are skipped.
    		String[] urlList = urlArray.split(",");
    		for (int i = 0, size = urlList.length; i < size ; i++) {
    			DownloadInfo info = DownloadDb.queryByUrl(urlList[i]);
    			if (info != null) {
    				if (info.status != DownloadStatus.INSTALLING) {
    					// Removal is posted to the dispatch thread, while the row below is deleted
    					// at once on the calling thread.
    					dispatcher.remove(info);
    					// remove the record of this url
    					DownloadDb.delete("url in (?)", new String[] { urlList[i] });
    				} else {
    					// INSTALLING tasks are kept and the user is told by name.
    					String tips = DLApp.instance.getString(R.string.tips_cannot_delete, info.name);
    					DLApp.showToast(tips);
    				}    
    			}
    		}
    	}
    }


    public static String getApkPackageName(String pathFile) 
    {
        PackageManager pm = DLApp.instance.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(pathFile, PackageManager.GET_ACTIVITIES);
        // getPackageArchiveInfo gives null for a file it cannot parse, and this returns null in
        // that case.
        if (archiveInfo != null) {
            return archiveInfo.packageName;    
        }
        return null;
    }

    public static void launchApp(final String packageName)
    {
    	if (!TextUtils.isEmpty(packageName)) {
	        Intent appIntent = DLApp.instance.getPackageManager().getLaunchIntentForPackage(packageName);
	        // No launch intent is treated as the app being gone: the user is told and every row
	        // with that package name is deleted.
	        if (appIntent == null) {
	            DLApp.showToastRes(R.string.game_deleted);
	            DownloadDb.delete("packageName=?", new String[]{ packageName });
	        }  else {
	            appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	            DLApp.instance.startActivity(appIntent);
	        }
    	}
    }
    
}
