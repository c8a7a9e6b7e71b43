/*
 * Static helpers that read and write download rows through the app's ContentResolver, with each
 * row keyed by url. A single-row read goes to downloadUri with a "url" path and query parameter,
 * per-url updates go to downloadUrlUri with a "url=?" selection, and inserts and deletes go to
 * downloadUri. toContentValues is shared by the insert and full-update paths and omits optional
 * columns that are empty, so an update does not blank values already stored.
 */
package com.dorrevik.ng.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.download.DownloadInfo.DownloadStatus;
import com.dorrevik.ng.providers.DataProvider;

public final class DownloadDb {

    /**
     * queryByUrl reads columns by index in this exact order, so reordering or inserting names here
     * shifts every read; index 0 is never read because the url comes from the argument.
     */
    public static final String[] PROJECTION = new String[] {
            "url",
            "name",
            "icon",
            "speed",
            "length",
            "size",
            "state",
            "savepath",
            "packageName",
            "versionCode"
    };

    static DownloadInfo queryByUrl(String url) {
		DownloadInfo info = null;
		Uri uri = null;
		// A null or empty url builds no URI, and the method returns null without querying.
		if (!TextUtils.isEmpty(url)) {
			Uri.Builder builder = DataProvider.downloadUri.buildUpon();
			builder.appendPath("url");
			builder.appendQueryParameter("url", url);
			uri = builder.build();
		}
		if (uri != null) {
			ContentResolver resolver = DLApp.instance.getApplicationContext().getContentResolver();
			Cursor cursor = null;
			try {
				cursor = resolver.query(uri, PROJECTION, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					info = new DownloadInfo();
					info.url = url;
					// Marks the object as read back from the table; DownloadManager.startTask uses
					// it to choose its return value.
					info.loaded = true;
					info.name = cursor.getString(1);
					info.icon = cursor.getString(2);
					info.speed = cursor.getLong(3);
					info.length = cursor.getLong(4);
					info.size = cursor.getLong(5);
					// valueof returns null for a stored code it does not know, so status can end
					// up null.
					info.status = DownloadStatus.valueof(cursor.getInt(6));
					info.savePath = cursor.getString(7);
					info.packageName = cursor.getString(8);
					info.versionCode = cursor.getInt(9);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while reading returns null rather than a half-filled object.
				info = null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return info;
	}
    
    /**
     * url, length, speed, startTime and state are always written, so status must be non-null;
     * versionCode is never written here.
     */
    private static ContentValues toContentValues(DownloadInfo info) {
		ContentValues values = new ContentValues();
		values.put("url", info.url);
		values.put("length", info.length);
		values.put("speed", info.speed);
		values.put("startTime", info.startTime);
		values.put("state", info.status.getData());
		if (!TextUtils.isEmpty(info.icon)) {
			values.put("icon", info.icon);
		}
		if (!TextUtils.isEmpty(info.name)) {
			values.put("name", info.name);
		}
		// A size of 0 or less is left out so an update does not replace a stored total size.
		if (info.size > 0) {
			values.put("size", info.size);
		}
		if (!TextUtils.isEmpty(info.savePath)) {
			values.put("savepath", info.savePath);
		}
		if (!TextUtils.isEmpty(info.packageName)) {
			values.put("packageName", info.packageName);
		}
    	return values;
    }
    
    static void insert(DownloadInfo info) {
    	ContentValues values = toContentValues(info);
    	DLApp.instance.getApplicationContext().getContentResolver().insert(DataProvider.downloadUri, values);
    }
    
    static void insertWithVersion(DownloadInfo info,int versionCode,String versionName) {
    	ContentValues values = toContentValues(info);
		// versionCode is always written by this path; versionName only when non-empty.
		values.put("versionCode", versionCode);
		if (!TextUtils.isEmpty(versionName)) {
			values.put("versionName", versionName);
		}
        DLApp.instance.getApplicationContext().getContentResolver().insert(DataProvider.downloadUri, values);
    }
    
    /**
     * Only rows whose url matches are changed; with no match nothing is written and no row is
     * inserted.
     */
    static void update(DownloadInfo info) {
		ContentValues values = toContentValues(info);
		DLApp.instance.getApplicationContext().getContentResolver().update(DataProvider.downloadUrlUri, values,
				"url=?", new String[] { info.url });
	}
    
    /**
     * Touches only length and speed, so the stored state and other columns keep their values
     * during progress updates.
     */
    public static void updateProgress(String url, long length,long speed) {
		ContentValues values = new ContentValues();
		values.put("length", length);
		values.put("speed", speed);
		DLApp.instance.getApplicationContext().getContentResolver().update(DataProvider.downloadUrlUri, values,
				"url=?", new String[] { url });
	}
    
    /**
     * Rows that are WAITING, LOADING or CONNECTING become PAUSE; rows in any other state keep it.
     */
    public static void pauseAll() {
		ContentValues values = new ContentValues(1);
		values.put("state", DownloadStatus.PAUSE.getData());

		Uri.Builder builder = DataProvider.downloadUri.buildUpon();
		builder.appendQueryParameter("exit", "0");
		Uri uri = builder.build();

		DLApp.instance.getApplicationContext().getContentResolver().update(uri, values,
				"state=? or state=? or state=?",
				new String[] {
                        String.valueOf(DownloadStatus.WAITING.getData()),
			            String.valueOf(DownloadStatus.LOADING.getData()),
			            String.valueOf(DownloadStatus.CONNECTING.getData()) });
	}
    
    static void setState(String url, int state) {
		ContentValues values = new ContentValues(1);
		values.put("state", state);
		DLApp.instance.getApplicationContext().getContentResolver().update(DataProvider.downloadUrlUri, values,
				"url=?", new String[] { url });
	}
    
    /**
     * Unlike setState, the url goes in as a query parameter on downloadUri with no selection, so
     * matching is left to the provider.
     */
    static void setStateByUrl(String url, int state) {
		ContentValues values = new ContentValues(1);
		values.put("state", state);
		Uri.Builder builder = DataProvider.downloadUri.buildUpon();
		builder.appendQueryParameter("url", url);
		Uri uri = builder.build();
		DLApp.instance.getApplicationContext().getContentResolver().update(uri, values, null, null);
	}
    
    /**
     * Where and args are passed unchanged; callers use forms such as "url in (?)" and
     * "packageName=?".
     */
    static void delete(String where, String[] args) {
    	DLApp.instance.getApplicationContext().getContentResolver().delete(DataProvider.downloadUri, where, args);
	}
    
    static void deleteByWhere(String where) {
    	DLApp.instance.getApplicationContext().getContentResolver().delete(DataProvider.downloadUri, where, null);
	}
    
}
