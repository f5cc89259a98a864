/*
 * Bundles an owner record, data, with its rule object, rule; both start as new non-null instances
 * and are parcelled in that fixed order.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class CarOwner implements Parcelable, Serializable {
	private static final long serialVersionUID = 6353232034824007990L;

	public CarOwnerInfo data = new CarOwnerInfo();
	public OwnerNeed rule = new OwnerNeed();

	public CarOwner() {
	}

	/**
	 * data is written before rule, matching the read order in CREATOR. A field that was null when
	 * written is read back as null, not as a default instance.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeParcelable(data, flags);
        dest.writeParcelable(rule, flags);
	}

	public static final Parcelable.Creator<CarOwner> CREATOR = new Parcelable.Creator<CarOwner>() {
		public CarOwner createFromParcel(Parcel in) {
			CarOwner carOwner = new CarOwner();
			carOwner.data = in.readParcelable(CarOwnerInfo.class.getClassLoader());
			carOwner.rule = in.readParcelable(OwnerNeed.class.getClassLoader());
			return carOwner;
		}

		public CarOwner[] newArray(int size) {
			return new CarOwner[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
    public String toString() {
        return "CarOwner{" +
                "data=" + data +
                ", rule=" + rule +
                '}';
    }
}
