/*
 * Mutable record for one download, passed between the manager, the dispatcher and the database
 * helpers, plus the status enum whose integer codes are what the state column stores. Equality is
 * decided by url alone, and the enum also maps a stored code to button text and a background
 * drawable.
 */
package com.dorrevik.ng.download;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.dorrevik.ng.R;

import java.io.OutputStream;

public final class DownloadInfo {
	
    public String url;
    public String name;
    public String icon;
    
 	public String packageName;
 	public int versionCode = 0;
 	
    public long speed;
    /**
     * toString labels length as the current length and size as the file size.
     */
    public long length;
    public long size;

    public String savePath;
    public boolean resumable;

    public OutputStream output;

    public DownloadStatus status = DownloadStatus.IDEL;
    public int priority = -1;
    public boolean cancelled = false;

    /**
     * Set to true by DownloadDb.queryByUrl for tasks read back from the table.
     */
    boolean loaded;

    public long startTime;
	
	@Override
	public final boolean equals(Object object) {
		if (object instanceof DownloadInfo) {
			DownloadInfo info = (DownloadInfo) object;
			// Returns false when the other object's url is empty, even if this url is empty too.
			return (!TextUtils.isEmpty(info.url) && info.url.equals(this.url));
		}
		return false;
	}
	
	@Override
	public final String toString() {
		return "DownLoadInfo[" + "name " + name + ", currentLenght" + length
				+ ", fileSize" + size + ", status " + status + "]";
	}
	
	public enum DownloadStatus {

		/**
		 * These codes are what the state column holds, so changing a number makes stored rows
		 * decode to a different status.
		 */
		IDEL(0), ERROR(1), CONNECTING(2), LOADING(3), WAITING(4), PAUSE(5), LOADED(
				6), INSTALLING(7), INSTATLLED(8), DELETE(9);
		
		         
		private int data;

		private DownloadStatus(int data) {
			this.data = data;
		}

		public final int getData() {
			return data;
		}

		/**
		 * Returns null for any code outside 0 to 9.
		 */
		public static DownloadStatus valueof(int data) {
			for (DownloadStatus downloadStatus : values()) {
				if (downloadStatus.getData() == data) {
					return downloadStatus;
				}
			}
			return null;
		}
		
		/**
		 * 游戏管理文本
		 */
		public static Spanned getDownState(Context context, int status) {
			// ERROR, DELETE and codes with no case keep this error text; for example code 1 gives
			// game_detail_error. An unknown code makes valueof return null, and switching on null
			// throws NullPointerException.
			int downStateResId = R.string.game_detail_error;
			switch (valueof(status)) {
			case IDEL:
			case CONNECTING:
			case LOADING:
			case WAITING:
				downStateResId = R.string.game_detail_pause;
				break;
			case PAUSE:
				downStateResId = R.string.game_detail_continue;
				break;
			case LOADED:
				downStateResId = R.string.game_detail_install;
				break;
			case INSTALLING:
				downStateResId = R.string.game_detail_installing;
				break;
			case INSTATLLED:
				downStateResId = R.string.game_detail_start;
				break;
			default:
				break;
			}
			return Html.fromHtml(context.getString(downStateResId));
		}
		
		/**
        * 游戏管理文本状态
        */
       public static String getDownStateText(Context context, int status) {
           // Same mapping as getDownState, returning plain strings from the gamemng set.
           int downStateResId = R.string.gamemng_netwrok_error;
           switch (valueof(status)) {
           case IDEL:
           case CONNECTING:
           case LOADING:
           case WAITING:
               downStateResId = R.string.gamemng_pause;
               break;
           case PAUSE:
               downStateResId = R.string.gamemng_continue;
               break;
           case LOADED:
               downStateResId = R.string.gamemng_install;
               break;
           case INSTALLING:
               downStateResId = R.string.gamemng_installing;
               break;
           case INSTATLLED:
               downStateResId = R.string.gamemng_start;
               break;
           default:
               break;
           }
           return context.getString(downStateResId);

       }
		
		public static int getBackgroundResId(int status){
			// Only LOADED, INSTALLING and INSTATLLED switch to the second drawable; every other
			// status keeps this one.
			int resId = R.drawable.dcn_download_02;
			switch(valueof(status)){
			case INSTATLLED:
			case INSTALLING:
			case LOADED:
				resId = R.drawable.dcn_download_03;
				break;
			default:
				break;
			}
			return resId;
		}
	}
    
}
