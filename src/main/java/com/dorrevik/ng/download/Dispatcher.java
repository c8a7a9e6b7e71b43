/*
 * Decides whether each download task starts, waits or pauses, and stores the chosen state in the
 * download table. enqueue runs dispatch on the caller's thread under the handler's lock, while
 * remove and messages 0, 1 and 4 are handled on a dedicated HandlerThread. A message 1 saves a
 * task's final state, installs and reports a finished archive or deletes the file of a deleted
 * task, then dispatches whatever queue.dequeue returns for that url. scheduleNotify throttles
 * change notifications on the download content URI to one per interval.
 */
package com.dorrevik.ng.download;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.download.DownloadInfo.DownloadStatus;
import com.dorrevik.ng.providers.DataProvider;
import com.dorrevik.ng.util.CacheTimeUtil;

import java.io.File;

public final class Dispatcher {

     /**
      * Bound to the looper of the thread started in the constructor, so every message posted here
      * is handled on that one thread, in order.
      */
     private DispatchHandler handler;

    protected Dispatcher() {
        HandlerThread handlerThread = new HandlerThread("DownLoadDispatcher");
        // The thread must be started before getLooper, which waits until the thread's looper
        // exists.
        handlerThread.start();
        handler = new DispatchHandler(handlerThread.getLooper());
    }

    protected final void enqueue(DownloadInfo info) {
        if (info!=null) {
			// Calls dispatch directly instead of posting message 0; dispatch is synchronized, so
			// this call cannot overlap a dispatch made from the handler thread.
			handler.dispatch(info);
		}
    }
    
    protected final void remove(DownloadInfo info) {
        if (info!=null) {
			// Message 3 goes through the handler thread, so the stop and any file deletion happen
			// after messages already queued.
			handler.obtainMessage(3, info).sendToTarget();
		}
    }
    
    static final class DispatchHandler extends Handler {

        /**
         * Shared with every DownloadThread started by dispatch; it tracks which urls are running
         * or waiting.
         */
        private DownloadQueue queue = new DownloadQueue();
        private ContentResolver resolver = DLApp.instance.getApplicationContext().getContentResolver();

        public DispatchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    dispatch((DownloadInfo)msg.obj);
                    break;
                
                case 1:
                    DownloadInfo info = (DownloadInfo)msg.obj;
                    // A DELETE task skips the database write and only has its file removed.
                    if (info.status!=DownloadStatus.DELETE) {
                        DownloadDb.update(info);
                        if (info.status == DownloadStatus.LOADED) {
                            // The archive's package name is used for the report below, and is
                            // written to the row so the install broadcast can match it.
                            String packageName = DownloadManager.getApkPackageName(info.savePath);
                            if (!TextUtils.isEmpty(packageName) && !packageName.equals(info.packageName)) {
                                info.packageName = packageName;
                                // Second write: the first update already saved the status, and
                                // this one stores the package name read from the archive when it
                                // differs.
                                DownloadDb.update(info);
                            }
                            // Defaults to true when the setting was never saved, so finished
                            // archives are installed unless the user turned this off.
                            boolean installOnTime = CacheTimeUtil.getBoolean("SETTINGS_INSTALL_ON_TIME", true);
                            if (installOnTime) {
                                InstallManager.getInstance().install(info.url, info.savePath);
                            }
                            ApiService.requestManager.sendDownloadStatistics(info.packageName, info.url,
                                    ApiService.apiManager, ApiService.apiManager);
                        }
                    }else {
                        File file = new File(info.savePath);
                        if (file.exists()) {
							file.delete();
						}
                    }
                    // A null result from dequeue makes dispatch return at once, so nothing starts
                    // when nothing is waiting.
                    dispatch(queue.dequeue(info.url));
                    break;

                case 3:
                    DownloadInfo removed = (DownloadInfo)msg.obj;
                    String url = removed.url;
                    DownloadStatus downloadStatus = removed.status;
                    queue.stopTask(url,true);
                   // Files are deleted only when the status at removal time is not LOADING.
                   if (downloadStatus!=DownloadStatus.LOADING) {
					 File file = new File(removed.savePath);
                     if (file.exists()) {
						file.delete();
					}
				}
                    break;

                case 4:
                    // HTTP status code of a failed request
                    int statusCode = (Integer)msg.obj;
                    // The four redirect codes show nothing; other 3xx codes such as 304 show
                    // connect_exception, 404 shows resource_not_found, 403 falls to
                    // local_file_error, 503 shows connect_exception, and codes below 300 show
                    // nothing.
                    if (statusCode == 301 || statusCode == 302 || statusCode == 303 || statusCode ==307) {
                        // redirects are not reported
                    } else if (statusCode >= 300 && statusCode < 400) {
                        DLApp.showToastRes(R.string.connect_exception);
                    } else if (statusCode == 404) {
                        DLApp.showToastRes(R.string.resource_not_found);
                    } else if (statusCode >= 400 && statusCode < 500) {
                        DLApp.showToastRes(R.string.local_file_error);
                    } else if (statusCode >= 500) {
                        DLApp.showToastRes(R.string.connect_exception);
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Acts as a toggle keyed by url: a running task is paused; a startable one gets a new
         * DownloadThread; a WAITING one is paused and taken out of the queue; anything else is
         * queued as WAITING unless already waiting.
         */
        private synchronized void dispatch(DownloadInfo info) {
            if (info == null) {
				return;
			}
            if (queue.isRunning(info.url)) {
                info.status = DownloadStatus.PAUSE;
                DownloadDb.setState(info.url, info.status.getData());
            } else if (queue.canStart(info.url)) {
                if (info.status == DownloadStatus.PAUSE || info.status == DownloadStatus.ERROR) {
                    info.status = DownloadStatus.CONNECTING;   
                    DownloadDb.setState(info.url, info.status.getData());
                } else if (info.status == DownloadStatus.LOADING) {
                    // A LOADING task that is not running is marked PAUSE and not started, so the
                    // next enqueue sees PAUSE and moves it to CONNECTING.
                    info.status = DownloadStatus.PAUSE;    
                    DownloadDb.setState(info.url, info.status.getData());    
                    return;
                }
                // The thread receives this handler and the shared queue.
                new DownloadThread(info, this, queue).start();
            } else if (info.status == DownloadStatus.WAITING) {
                info.status = DownloadStatus.PAUSE;
                DownloadDb.setState(info.url, info.status.getData());
                queue.stopTask(info.url,false);
            } else if (!queue.isWaiting(info.url)) {
                info.status = DownloadStatus.WAITING;
                DownloadDb.setState(info.url, info.status.getData());
                queue.enqueue(info);
            }
        }

        /**
         * Uptime in milliseconds of the last boundary posted; starting at 0 puts the first
         * boundary on the next whole interval of uptime.
         */
        private long lastNotifyTime;
        /**
         * Guards against posting a second NotifyTask while one is pending.
         */
        private boolean notifyScheduled;
        private long notifyInterval = 1000L;
        private NotifyTask notifyTask = new NotifyTask();

        final void scheduleNotify() {
            if (!notifyScheduled) {
                notifyScheduled = true;
                long now = SystemClock.uptimeMillis();
                long nextTime;
                // next interval boundary after now
                for (nextTime = lastNotifyTime + notifyInterval; now >= nextTime; nextTime += notifyInterval) {
				}
                postAtTime(notifyTask, nextTime);
                lastNotifyTime = nextTime;
                // The change is announced at once when scheduling; the NotifyTask then calls
                // scheduleNotify again, so once started this notifies again at every interval.
                resolver.notifyChange(DataProvider.downloadUri, null);
            }
        }

        private final class NotifyTask implements Runnable {

            @Override
            public final void run() {
                // Cleared first so that scheduleNotify passes its guard and posts the next
                // boundary.
                notifyScheduled = false;
                scheduleNotify();
            }

        }
        
    }
    
}
