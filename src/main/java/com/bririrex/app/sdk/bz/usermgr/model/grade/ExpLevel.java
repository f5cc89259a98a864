/*
 * Models one experience level with its maximum experience, carried as a Parcelable or
 * Serializable. The Parcel holds id, level and then maxExp, and the Parcel constructor reads them
 * back in that order.
 */
package com.bririrex.app.sdk.bz.usermgr.model.grade;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * @ClassName: ExpLevel
 * @Description: 用户经验值等级规则
 */
public class ExpLevel implements Parcelable, Serializable {
    private static final long serialVersionUID = 8430237123760291052L;
    @JsonIgnore
    public long id;
    /**
     * 等级
     */
    public int level;
    /**
     * 在此等级所需最大经验值
     */
    public double maxExp;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeInt(this.level);
        dest.writeDouble(this.maxExp);
    }

    public ExpLevel() {
        super();
    }

    /**
     * Equality and hashCode use only level, so two levels with the same level and different ids
     * are equal and hash the same.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // A null or non-ExpLevel argument gives false; subclasses pass this instanceof test.
        if (obj instanceof ExpLevel == false) return false;
        ExpLevel level2 = (ExpLevel) obj;
        if (this.level != level2.level) return false;
        
        return true; 
    }
    
    @Override
    public int hashCode() {
        // Returning level keeps the hash consistent with equals; maxExp and id never affect it.
        return level;
    }

    /**
     * Reads in write order; reordering either side shifts every later value.
     */
    protected ExpLevel(Parcel in) {
        this.id = in.readLong();
        this.level = in.readInt();
        this.maxExp = in.readDouble();
    }

    public static final Parcelable.Creator<ExpLevel> CREATOR = new Parcelable.Creator<ExpLevel>() {
        @Override
        public ExpLevel createFromParcel(Parcel source) {
            return new ExpLevel(source);
        }

        @Override
        public ExpLevel[] newArray(int size) {
            return new ExpLevel[size];
        }
    };
}
