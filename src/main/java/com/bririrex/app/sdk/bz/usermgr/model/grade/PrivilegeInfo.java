/*
 * Describes one privilege, with a type, title, description, condition and image path, carried as a
 * Parcelable or Serializable. Equality and hashing use only id and type.
 */
package com.bririrex.app.sdk.bz.usermgr.model.grade;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class PrivilegeInfo implements Parcelable, Serializable {
    private static final long serialVersionUID = 4652423278647294891L;
    @JsonIgnore
    public long id;
    /** 经验值类型（1：查看详情，2：‘停止广告’，3：专属徽章，4：vip） 积分类型（1：弹弹币，2：积分兑换）*/
    public int type;
    /** 特权名称 */
    public String title;
    /**特权描述 */
    public String des;
    /**兑换条件 */
    public String condition;
    /**（图片为可用状态的图片路径） */
    public String path;
    
    /**
     * Hidden from Jackson like id, but both are still written to the Parcel.
     */
    @JsonIgnore
    public int use;
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof PrivilegeInfo == false) return false;
        PrivilegeInfo gradeInfo2 = (PrivilegeInfo) obj;
        if (this.id != gradeInfo2.id) return false;
        if (this.type != gradeInfo2.type) return false;
        return true; 
    }
    
    @Override
    public int hashCode() {
        // Uses the same id folding as Long.hashCode, times 31, plus type; id 2 and type 4 give
        // 2*31+4 = 66.
        return ((int) (id ^ (id >>> 32))) * 31 + type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the order id, type, title, des, condition, path, use; the Parcel constructor reads
     * in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeInt(this.type);
        dest.writeString(this.title);
        dest.writeString(this.des);
        dest.writeString(this.condition);
        dest.writeString(this.path);
        dest.writeInt(this.use);
    }

    public PrivilegeInfo() {
        super();
    }

    protected PrivilegeInfo(Parcel in) {
        this.id = in.readLong();
        this.type = in.readInt();
        this.title = in.readString();
        this.des = in.readString();
        this.condition = in.readString();
        this.path = in.readString();
        this.use = in.readInt();
    }

    /**
     * Android looks up this public static CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<PrivilegeInfo> CREATOR = new Parcelable.Creator<PrivilegeInfo>() {
        public PrivilegeInfo createFromParcel(Parcel source) {
            return new PrivilegeInfo(source);
        }

        public PrivilegeInfo[] newArray(int size) {
            return new PrivilegeInfo[size];
        }
    };
}
