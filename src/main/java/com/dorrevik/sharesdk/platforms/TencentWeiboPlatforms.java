/*
 * Shares a PlatformParams object to Tencent Weibo on a separate thread and passes the success flag
 * to one ShareStateListener. The separate thread posts its result to stateHandler, so the listener
 * fires on the thread that constructed this wrapper. Because islocked is raised for the duration
 * of a share, overlapping calls to shareApi do nothing until it is released.
 */
package com.dorrevik.sharesdk.platforms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.api.TencentWeiboShareSDKAPi;
import com.dorrevik.sharesdk.platform.datas.TencentDB;

public class TencentWeiboPlatforms {
	private Activity aty = null;

	private Thread shareThread = null;

	private static final String STATE = "STATE";

	private boolean islocked = false;

	private ShareStateListener stateListener = null;

	public TencentWeiboPlatforms(Activity aty) {
		this.aty = aty;
	}

	public boolean isAuthed() {
		return TencentDB.getInstance(aty).isSuccessful();
	}

	/**
	 * Takes the PlatformParams from the "share_object" entry; calls arriving while islocked is set
	 * are ignored and produce no callback.
	 */
	public void shareApi(Bundle shareDatas) {
		final PlatformParams params = (PlatformParams) shareDatas
				.getSerializable("share_object");
		if (islocked == false) {
			islocked = true;
			try {
				shareThread = new Thread(new Runnable() {
					@Override
					public void run() {
						boolean state = TencentWeiboShareSDKAPi.getInstance(aty)
								.share(params);
						Message msg = Message.obtain();
						if (msg == null)
							msg = new Message();
						Bundle loadedDatas = new Bundle();
						loadedDatas.putBoolean(STATE, state);
						msg.setData(loadedDatas);
						stateHandler.sendMessage(msg);
						islocked = false;
					}
				});
				shareThread.start();
			} catch (Exception e) {
				// A failure to create or start the thread still posts a message, but with no STATE
				// value attached, so the handler reports false.
				Message msg = Message.obtain();
				Bundle loadedDatas = new Bundle();
				loadedDatas.putBoolean(STATE, false);
				stateHandler.sendMessage(msg);
				islocked = false;
			} finally {
				if (shareThread != null) {
					// Nulling the field leaves the started thread running; it only stops this
					// object from keeping a reference.
					shareThread = null;
				}
			}
		}

	}

	public void setOnShareStateListener(ShareStateListener listener) {
		stateListener = listener;
	}

	@SuppressLint("HandlerLeak")
	private Handler stateHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Bundle loadDatas = msg.getData();
			stateListener.onShareState(loadDatas.getBoolean(STATE));
			super.handleMessage(msg);
		};
	};
}
