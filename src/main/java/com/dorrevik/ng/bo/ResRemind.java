/*
 * Reminder list response. Each RemindInfo can be turned into ContentValues for database storage,
 * and can be parceled so Android components can pass it along.
 */
package com.dorrevik.ng.bo;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 
 * <p>提醒列表类bo</p>
 */
public class ResRemind extends BaseBo {
	public RemindInfo[] data;
	
	
	/**
	 * isModified is kept only in memory: convertValues and writeToParcel both leave it out, so a
	 * copy built by CREATOR starts with false.
	 */
	public static class RemindInfo implements Parcelable{
		public int id;
		public String content;
		public String title;
		public String startDate;
		public String endDate;
		public int dataType;
		public String dataId;
		public int isLoop;
		public int isMemorabilia;
		public String interval;
		public boolean isModified;
		
		/**
		 * Always puts id, dataType, isLoop and isMemorabilia, and adds each string field only when
		 * it holds text; with SQLiteDatabase an absent key keeps a column's default on insert or
		 * its current value on update.
		 */
		public ContentValues convertValues() {
			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put("dataType", dataType);
			values.put("isLoop", isLoop);
			values.put("isMemorabilia", isMemorabilia);
			// TextUtils.isEmpty is true for null as well as "", so each check skips both; a title
			// of "" adds no title key.
			if(content!=null && !TextUtils.isEmpty(content)){
				values.put("content", content);
			}
			if(title!=null && !TextUtils.isEmpty(title)){
				values.put("title",title);
			}
			if(startDate!=null && !TextUtils.isEmpty(startDate)){
				values.put("startdate", startDate);
			}
			if(endDate!=null && !TextUtils.isEmpty(endDate)){
				values.put("endDate", endDate);
			}
			if(dataId!=null && !TextUtils.isEmpty(dataId)){
				values.put("dataId", dataId);
			}
			if(interval!=null && !TextUtils.isEmpty(interval)){
				values.put("interval",interval);
			}
			return values;
		}
		
		/**
		 * Debug summary of the fields; content and isModified are not included.
		 */
		@Override
		public String toString() {
			return "id="+id+
					",title="+title+
					",startDate="+startDate+
					",endDate="+endDate+
					",dateType="+dataType+
					",dateId="+dataId+
					",isLoop="+isLoop+
					",isMemorabilia="+isMemorabilia+
					",interval="+interval;
		}

	
		

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Writes ten values in a fixed order: id, content, title, startDate, endDate, dataType,
		 * dataId, isLoop, isMemorabilia, interval; createFromParcel must read the same sequence.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
			dest.writeString(content);
			dest.writeString(title);
			dest.writeString(startDate);
			dest.writeString(endDate);
			dest.writeInt(dataType);
			dest.writeString(dataId);
			dest.writeInt(isLoop);
			dest.writeInt(isMemorabilia);
			dest.writeString(interval);
		}
		
		/**
		 * Rebuilds a RemindInfo by reading the parcel in exactly the order writeToParcel wrote it;
		 * any mismatch would put ints and strings into the wrong fields.
		 */
		public static final Creator<RemindInfo> CREATOR=new Creator<ResRemind.RemindInfo>() {

			@Override
			public RemindInfo createFromParcel(Parcel source) {
				RemindInfo info=new RemindInfo();
				info.id=source.readInt();
				info.content=source.readString();
				info.title=source.readString();
				info.startDate=source.readString();
				info.endDate=source.readString();
				info.dataType=source.readInt();
				info.dataId=source.readString();
				info.isLoop=source.readInt();
				info.isMemorabilia=source.readInt();
				info.interval=source.readString();
				return info;
			}

			@Override
			public RemindInfo[] newArray(int size) {
				return new RemindInfo[size];
			}
		};
	}
}
