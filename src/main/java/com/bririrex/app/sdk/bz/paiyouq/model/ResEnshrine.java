/*
 * Holds an id, a User and a fragId, and moves between components either by Java serialization or
 * through an Android Parcel. writeToParcel and CREATOR.createFromParcel must handle the fields in
 * the same order (id, user, fragId), or values read back land in the wrong fields.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.io.Serializable;

public class ResEnshrine implements Parcelable, Serializable{
	
	private static final long serialVersionUID = -7394118285054802582L;
	/**
	 * Starts at -1 until it is assigned or read from a parcel.
	 */
	public long id = -1;
	public User user;
	public long fragId;
	
	public static final Parcelable.Creator<ResEnshrine> CREATOR = new Parcelable.Creator<ResEnshrine>() {

		@Override
        public ResEnshrine createFromParcel(Parcel source) {
        	ResEnshrine model = new ResEnshrine();
            model.id = source.readLong();
            // Reads the user with the class loader of the anonymous Creator class, matching the
            // writeParcelable call in writeToParcel.
            model.user = source.readParcelable(getClass().getClassLoader());
            model.fragId = source.readLong();
            return model;
        }

        @Override
        public ResEnshrine[] newArray(int size) {
            return new ResEnshrine[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeParcelable(user, 0);
		dest.writeLong(fragId);
	}
}
