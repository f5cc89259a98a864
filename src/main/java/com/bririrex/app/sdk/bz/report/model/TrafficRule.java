/*
 * Holds one traffic violation rule for a city: its type, code, description and two reward values.
 * It moves as a Parcelable or through Java serialization.
 */
package com.bririrex.app.sdk.bz.report.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class TrafficRule implements Parcelable, Serializable {

    private static final long serialVersionUID = -6571167806954228233L;
    /* 违章类型(0:普通违章   1:高速) */
    public int type;
    /* 城市代码 */
    public int cityCode;
    /* 违章代码 */
    public String wzCode;
    /*违章描述*/
    public String wzDes;
    /*操作分 0 未开*/
    public int rewardValue;
    /*扣分*/
    public int rewardNum;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order type, cityCode, wzCode, wzDes, rewardValue, rewardNum must match the
        // protected Parcel constructor.
        dest.writeInt(this.type);
        dest.writeInt(this.cityCode);
        dest.writeString(this.wzCode);
        dest.writeString(this.wzDes);
        dest.writeInt(this.rewardValue);
        dest.writeInt(this.rewardNum);
    }

    public TrafficRule() {
    }

    /**
     * Used by CREATOR. It reads the fields in the order writeToParcel wrote them, so both must
     * change together.
     */
    protected TrafficRule(Parcel in) {
        this.type = in.readInt();
        this.cityCode = in.readInt();
        this.wzCode = in.readString();
        this.wzDes = in.readString();
        this.rewardValue = in.readInt();
        this.rewardNum = in.readInt();
    }

    public static final Parcelable.Creator<TrafficRule> CREATOR = new Parcelable.Creator<TrafficRule>() {
        @Override
        public TrafficRule createFromParcel(Parcel source) {
            return new TrafficRule(source);
        }

        @Override
        public TrafficRule[] newArray(int size) {
            return new TrafficRule[size];
        }
    };
}
