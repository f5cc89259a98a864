/*
 * Holds a user's accumulated points, weekly figures and weekly rank, with support for parcels and
 * Java serialization.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * 积分对象
 */

public class Points implements Parcelable,Serializable{
	
	private static final long serialVersionUID = 596602420109614791L;
	public long id;
    /**
     * Not written to the parcel; only Java serialization and JSON carry it.
     */
    public User user;

    //累计积分
    public int totalPoints = 0;
    //上次同步积分 本地参数 API未封装
    @JsonIgnore
    public int lastSyncPoints = 0;
    
    //上周积分
    public int lastWeekPoints = 0;
    
    //本周积分
    public int curWeekPoints = 0; 
    
    //本周排名
    public int curWeekSort = 0;
    
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A Points rebuilt from a parcel therefore has user null, and lastSyncPoints travels here
		// even though JSON skips it.
		dest.writeLong(this.id);
		dest.writeInt(this.totalPoints);
		dest.writeInt(this.lastSyncPoints);
		dest.writeInt(this.lastWeekPoints);
		dest.writeInt(this.curWeekPoints);
		dest.writeInt(this.curWeekSort);
	}
	
	public static final Creator<Points> CREATOR = new Creator<Points>() {
		@Override
		public Points createFromParcel(Parcel source) {
			// Builds through the no-argument constructor and assigns the fields in the exact order
			// writeToParcel wrote them.
			Points info = new Points();

			info.id = source.readLong();
			info.totalPoints = source.readInt();
			info.lastSyncPoints = source.readInt();
			info.lastWeekPoints = source.readInt();
			info.curWeekPoints = source.readInt();
			info.curWeekSort = source.readInt();
			return info;
		}

		@Override
		public Points[] newArray(int size) {
			return new Points[size];
		}
	};
}
