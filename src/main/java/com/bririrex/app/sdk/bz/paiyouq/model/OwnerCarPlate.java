/*
 * Pairs a plate string with a numeric id and carries both between components as a Parcelable, as a
 * Java-serializable object or as a shallow clone. writeToParcel writes id then plate, and CREATOR
 * reads them back in the same order.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bririrex.app.sdk.utils.Logger;

import java.io.Serializable;

public class OwnerCarPlate implements Parcelable, Serializable,Cloneable {

    private static final long serialVersionUID = 643507382616417425L;
    public long id;
    /**
     * 车牌号
     */
    public String plate;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(plate);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public OwnerCarPlate clone() {
        OwnerCarPlate po = null;
        try {
            po = (OwnerCarPlate) super.clone();
        } catch (Exception e) {
            Logger.error("CarOwnerInfo.clone()", e);
        }
        // If cloning fails, the error is logged and this same instance is returned, so callers
        // never get null but may get a shared object.
        return po != null ? po : this;
    }

    public static final Parcelable.Creator<OwnerCarPlate> CREATOR = new Parcelable.Creator<OwnerCarPlate>() {

        public OwnerCarPlate createFromParcel(Parcel in) {
            OwnerCarPlate info = new OwnerCarPlate();
            info.id = in.readLong();
            info.plate = in.readString();
            return info;
        }

        public OwnerCarPlate[] newArray(int size) {
            return new OwnerCarPlate[size];
        }

    };

}
