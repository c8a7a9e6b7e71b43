/*
 * Forum category that Android can parcel: writeToParcel writes ID, type, CLZ and DESC, and the
 * Parcel constructor reads them back in that exact order.
 */
package com.dorrevik.ng.bo;

import android.os.Parcel;
import android.os.Parcelable;

public class ResForumCate implements Parcelable {
	public int ID;
	public int type;
	public String CLZ;
	public String DESC;

	public ResForumCate() {

	}

	/**
	 * Reads fields in the order writeToParcel wrote them; reordering either side would shift
	 * values into the wrong fields.
	 */
	public ResForumCate(Parcel source) {
		ID = source.readInt();
		type = source.readInt();
		CLZ = source.readString();
		DESC = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ID);
		dest.writeInt(type);
		dest.writeString(CLZ);
		dest.writeString(DESC);
	}

	/**
	 * Creator required by Parcelable; builds instances through the Parcel constructor and
	 * allocates typed arrays.
	 */
	public static final Parcelable.Creator<ResForumCate> CREATOR = new Creator<ResForumCate>() {

		@Override
		public ResForumCate createFromParcel(Parcel source) {
			return new ResForumCate(source);
		}

		@Override
		public ResForumCate[] newArray(int size) {
			return new ResForumCate[size];
		}
	};
}
