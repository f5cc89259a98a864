/*
 * Carries one message about a fragment: the user who caused it, its text, the fragment's id and
 * title, the owner's id and the commit time. It passes between components as a Parcelable, and
 * sorting a list of messages puts the newest commitDate first.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

public class ResfragMsg implements Parcelable, Comparable<ResfragMsg> {
	public long id = -1;
	public User occurUser;
	/**
	 * 内容
	 */
	public String msg;
	public long fragId;
	public String fragTitle;

	public long ownerUserId;
	public long commitDate;
	
	public static final Parcelable.Creator<ResfragMsg> CREATOR = new Parcelable.Creator<ResfragMsg>(){

		@Override
		public ResfragMsg createFromParcel(Parcel in) {
			ClassLoader loader = getClass().getClassLoader();
			ResfragMsg info = new ResfragMsg();
			// Reads fields in the same order writeToParcel writes them, and any new field must
			// follow that order on both sides.
			info.id = in.readLong();
			info.occurUser = in.readParcelable(loader);
			info.msg = in.readString();
			info.fragId = in.readLong();
			info.fragTitle = in.readString();
			info.ownerUserId = in.readLong();
			info.commitDate = in.readLong();
			return info;
		}

		@Override
		public ResfragMsg[] newArray(int size) {
			return new ResfragMsg[size];
		}
		
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeParcelable(occurUser, 0);
		dest.writeString(msg);
		dest.writeLong(fragId);
		dest.writeString(fragTitle);
		dest.writeLong(ownerUserId);
		dest.writeLong(commitDate);
	}

	@Override
	public int compareTo(ResfragMsg another) {
		// Reduces the long difference to -1, 0 or 1, so the int cast can't overflow.
		long result = this.commitDate - another.commitDate;
		if(result > 0){
			result = -1;
		}else if(result < 0){
			result = 1;
		}else{
			result = 0;
		}
		return (int) result;
	}
}
