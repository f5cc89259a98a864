/*
 * Same shape as ResEnshrine: an id, a User and a fragId, serializable and parcelable. Fields are
 * written and read in the fixed order id, user, fragId, so both methods must change together.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.io.Serializable;

/**
 * 点赞pojo
 */
public class ResFav implements Parcelable, Serializable {

	private static final long serialVersionUID = 6860486457512372947L;
	/**
	 * Defaults to -1 until set or restored from a parcel.
	 */
	public long id = -1;
	public User user;
	public long fragId;

	public static final Parcelable.Creator<ResFav> CREATOR = new Parcelable.Creator<ResFav>() {

		@Override
		public ResFav createFromParcel(Parcel source) {
			ResFav model = new ResFav();
			model.id = source.readLong();
			model.user = source.readParcelable(getClass().getClassLoader());
			model.fragId = source.readLong();
			return model;
		}

		@Override
		public ResFav[] newArray(int size) {
			return new ResFav[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		// Flags of 0 are passed for the nested user rather than the incoming flags.
		dest.writeParcelable(user, 0);
		dest.writeLong(fragId);
	}
}
