/*
 * Receives reminder alarms, decides on a background thread whether each reminder should still be
 * shown, and passes survivors to a static listener. The reminder arrives under "EXTRA_DATA". If no
 * listener was registered, a default one that shows the reminder through RemindNotifier is
 * installed and kept for later intents.
 */
package com.dorrevik.ng.notifymsg;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorrevik.ng.bo.ResRemind;
import com.dorrevik.ng.providers.DorrevikDatabase;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.RemindNotifier;

public class NotifyService extends IntentService {

	private DorrevikDatabase remindStore;

	public NotifyService() {
		this(null);
	}

	public NotifyService(String name) {
		super(name);
		if (remindStore == null) {
			remindStore = DorrevikDatabase.getInstance(this);
		}
	}

	private static RemindListener callback;

	public static void setCallback(RemindListener callback) {
		NotifyService.callback = callback;
	}

	public static boolean hasCallback() {
		return callback != null;
	}

	/**
	 * 被PendingIntent调起之后在子线程上执行，所以，可以耗时操作
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		final ResRemind.RemindInfo info = intent.getParcelableExtra("EXTRA_DATA");
		if (callback == null) {
			// 闹钟重新启动了进程时ApiService尚未设置回调，此时直接显示提醒
			callback = new RemindListener() {
				@Override
				public void onRemind(ResRemind.RemindInfo info) {
					RemindNotifier.getInstance(getApplicationContext()).showRemind(info);
				}
			};
		}

		new AsyncTask() {

			protected final Object doInBackground(Object[] params) {
				return filterRemind((ResRemind.RemindInfo[]) params);
			}
			// Runs on the main thread; a null result means the reminder was filtered out and
			// nothing is shown.
			protected final void onPostExecute(Object result) {
				ResRemind.RemindInfo remind = (ResRemind.RemindInfo) result;
				if(remind != null) {
				    callback.onRemind(remind);
				}
			}

			// Only the first element is examined. Example: dataType 1, dataId "42", isMemorabilia
			// 1 reads the switch "PRE_KEY_PUSHMSG_OPEN#42"; a non-numeric dataId leaves objectId
			// at -1.
			private ResRemind.RemindInfo filterRemind(ResRemind.RemindInfo... infos) {
				ResRemind.RemindInfo head = infos[0];
				int objectId = -1;
				if (1 == head.dataType) {
				    try {
				        objectId = Integer.valueOf(head.dataId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
					// A value of 0 uses the stored per-message flag for head.id; any other value
					// uses the per-object preference, which counts as on when unset.
					if (head.isMemorabilia == 0) {
						if (!remindStore.isMsgNotify(head.id)) {
							return null;
						}
					} else {
						if (!CacheTimeUtil.getBoolean("PRE_KEY_PUSHMSG_OPEN" + "#" + objectId, true)) {
							return null;
						}
					}
				} else if (2 == head.dataType) {
                    objectId = head.id;
                    if(!CacheTimeUtil.getBoolean("PRE_KEY_PUSHMSG_GIFT" + "#" + objectId, true)){
                        return null;
                    }
				}
				
				// Every dataType reaches this check; for types other than 1 and 2 objectId is
				// still -1.
				if(!remindStore.isFavoriteOrInstalled(objectId)){
				    return null;
				}
				
				return head;
			}

		}.execute(new ResRemind.RemindInfo[] { info });

	}

}
