/*
 * Holds one item entry of a goods record, with an id, a creation time, a name and a remote path,
 * and carries it across Android Parcels and Java serialization.
 */
package com.bririrex.app.sdk.bz.goodsmgr.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ItemObj implements Parcelable, Serializable {

    private static final long serialVersionUID = -5746548546139719090L;

    public long id;

    public long createTime;

    public String name;

    public String remotePath;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads id, createTime, name and remotePath in this same order, so
        // the two must change together.
        dest.writeLong(this.id);
        dest.writeLong(this.createTime);
        dest.writeString(this.name);
        dest.writeString(this.remotePath);
    }

    public ItemObj() {
    }

    protected ItemObj(Parcel in) {
        this.id = in.readLong();
        this.createTime = in.readLong();
        this.name = in.readString();
        this.remotePath = in.readString();
    }

    /**
     * Used by GoodsInfo to rebuild its itemObj list from a Parcel.
     */
    public static final Parcelable.Creator<ItemObj> CREATOR = new Parcelable.Creator<ItemObj>() {
        public ItemObj createFromParcel(Parcel source) {
            return new ItemObj(source);
        }

        public ItemObj[] newArray(int size) {
            return new ItemObj[size];
        }
    };
}
