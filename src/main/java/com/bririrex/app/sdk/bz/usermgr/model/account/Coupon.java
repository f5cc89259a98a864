/*
 * Models a coupon with a code, a validity window, a face value and a usage state. Two coupons are
 * equal when code, start, end and worth all match, and hashCode mixes the same four fields, so
 * hash-based sets stay consistent. Natural ordering puts the largest worth first. Instances can
 * also be parcelled or serialized.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Coupon implements Parcelable,Serializable,Comparable<Coupon> {

    private static final long serialVersionUID = 2413952136459397713L;

    public long id;

    public String code;
    /**
     * 生效时间
     */
    public long startTime;
    /**
     * 截至时间
     */
    public long endTime;
    /**
     * 优惠券面值
     */
    public int worth;

    /**
     * 使用状态
     */
    public int usedStatus;

    public String factor;

    public Coupon() {
    }

    /**
     * Leaves id and factor unset, at 0 and null.
     */
    public Coupon(String code, long startTime, long endTime, int worth, int usedStatus) {
        this.code = code;
        this.startTime = startTime;
        this.endTime = endTime;
        this.worth = worth;
        this.usedStatus = usedStatus;
    }

    /**
     * Compares code, times and worth only; id, usedStatus and factor are ignored. A null code
     * matches only another null code.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Coupon coupon = (Coupon) o;

        return startTime == coupon.startTime
                && endTime == coupon.endTime
                && worth == coupon.worth
                && (code == null ? coupon.code == null : code.equals(coupon.code));
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination, and each long is folded to an int by XORing
        // its upper and lower halves before mixing.
        int result = code != null ? code.hashCode() : 0;
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        result = 31 * result + worth;
        return result;
    }

    @Override
    public int compareTo(Coupon coupon) {
        //实现降序（从大到小）排列
        int b = coupon.worth;
        // Descending by worth: 50 against 20 returns -1, so the 50 coupon sorts first. Equal worth
        // returns 0 even when the codes differ.
        if (this.worth > b) {
            return -1;
        } else if (this.worth < b) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field is written, id and factor included, in an order the Parcel constructor
        // repeats exactly.
        dest.writeLong(this.id);
        dest.writeString(this.code);
        dest.writeLong(this.startTime);
        dest.writeLong(this.endTime);
        dest.writeInt(this.worth);
        dest.writeInt(this.usedStatus);
        dest.writeString(this.factor);
    }

    /**
     * Reads in write order; a mismatch would silently put, for example, startTime into endTime.
     */
    protected Coupon(Parcel in) {
        this.id = in.readLong();
        this.code = in.readString();
        this.startTime = in.readLong();
        this.endTime = in.readLong();
        this.worth = in.readInt();
        this.usedStatus = in.readInt();
        this.factor = in.readString();
    }

    public static final Creator<Coupon> CREATOR = new Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel source) {
            return new Coupon(source);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };
}
