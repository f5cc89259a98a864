/*
 * Holds one delivery address that travels as a Parcelable inside OrderInfo and through Java
 * serialization. Two addresses are equal when their ids match, which GoodsOrderManager relies on
 * when it looks up cached entries with contains. getLocation returns the location with every slash
 * removed, and isDefaultLoc turns the int flag into a boolean.
 */
package com.bririrex.app.sdk.bz.goodsmgr.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 地址信息
 *
 */
public class ReceiverAddr implements Parcelable, Serializable {

    /**id*/
    public long id;
    /**收件人*/
    public String recipient;
    /**地址*/
    public String location;
    /**手机号*/
    public String phoneNo;
    /**邮编*/
    public String postcode;
    /**是否默认 1代表默认  其他为非默认*/
    public int isDefaultLoc;

    public ReceiverAddr() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ReceiverAddr(long id, String recipient, String location, String phoneNo, String postcode, int isDefaultLoc) {
        this.id = id;
        this.recipient = recipient;
        this.location = location;
        this.phoneNo = phoneNo;
        this.postcode = postcode;
        this.isDefaultLoc = isDefaultLoc;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.recipient);
        dest.writeString(this.location);
        dest.writeString(this.phoneNo);
        dest.writeString(this.postcode);
        dest.writeInt(this.isDefaultLoc);
    }

    /**
     * Reads in the same order writeToParcel writes: id, recipient, location, phone number,
     * postcode, default flag.
     */
    protected ReceiverAddr(Parcel in) {
        this.id = in.readLong();
        this.recipient = in.readString();
        this.location = in.readString();
        this.phoneNo = in.readString();
        this.postcode = in.readString();
        this.isDefaultLoc = in.readInt();
    }

    public static final Creator<ReceiverAddr> CREATOR = new Creator<ReceiverAddr>() {
        public ReceiverAddr createFromParcel(Parcel source) {
            return new ReceiverAddr(source);
        }

        public ReceiverAddr[] newArray(int size) {
            return new ReceiverAddr[size];
        }
    };

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReceiverAddr that = (ReceiverAddr) o;

        // Only id is compared, so an edited address with the same id equals the cached one it
        // replaces.
        if (id != that.id) return false;

        return true;
    }

    public int hashCode() {
        // Uses id alone, like equals, so addresses equal by id hash the same.
        int result = (int) (id ^ (id >>> 32));

        return result;
    }

    /**
     * @return 替换所有的 "/"
     */
    public String getLocation() {
        // replaceAll takes a regular expression, but a slash has no special meaning there, so it
        // is removed literally; for example a/b/c becomes abc, and a location without a slash is
        // returned unchanged.
        return location.contains("/")?location.replaceAll("/",""):location;
    }

    public boolean isDefaultLoc() {
        return isDefaultLoc == 1;
    }
}
