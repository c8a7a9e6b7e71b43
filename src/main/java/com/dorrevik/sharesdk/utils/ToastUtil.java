/*
 * Keeps one instance holding the application Context and a Handler on the main looper, and posts
 * each toast through that Handler.
 */
package com.dorrevik.sharesdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts from string resources. Callers may be on any thread (the WebView bridge, for one), so
 * each toast is posted to the main thread.
 */
public class ToastUtil {

	private static ToastUtil instance;
	private Context mContext;
	private Handler mHandler;

	private ToastUtil(Context context) {
		// The application Context outlives any Activity, so the singleton keeps no Activity alive.
		mContext = context.getApplicationContext();
		mHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * The first caller's Context is the one kept; contexts passed later are ignored.
	 */
	public static synchronized ToastUtil getInstance(Context context) {
		if (instance == null) {
			instance = new ToastUtil(context);
		}
		return instance;
	}

	public void makeText(int resId) {
		makeText(resId, Toast.LENGTH_SHORT);
	}

	public void makeText(final int resId, final int duration) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, resId, duration).show();
			}
		});
	}
}
