/*
 * Holds the three ranking lists sent by the server (score, mileage and time) plus a local fetch
 * timestamp. Moves them between components by Parcel, by Java serialization or by clone.
 */
package com.bririrex.app.sdk.bz.trackRank.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

public class AllTrackRank implements Parcelable, Serializable, Cloneable {
    /**
     * Never read from or written to JSON; AllTrackRankFetcher sets it after parsing, yet it still
     * travels through Parcel and Serializable.
     */
    @JsonIgnore
    public long createTime;

    /*分数排行*/
    public ArrayList<ScoreRank> scoreRank;
    /*里程排行*/
    public ArrayList<MileageRank> mileageRank;
    /*时间排行*/
    public ArrayList<TimeRank> timeRank;

    /**
     * Filled from the JSON property named code, not from one named isNoFriend.
     */
    @JsonProperty("code")
    public boolean isNoFriend;

    private static final long serialVersionUID = 6985698590187003343L;

    public AllTrackRank(){

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order written here must match the order the Parcel constructor below reads:
        // createTime, the flag as one byte, then the score, mileage and time lists.
        dest.writeLong(this.createTime);
        dest.writeByte(this.isNoFriend ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.scoreRank);
        dest.writeTypedList(this.mileageRank);
        dest.writeTypedList(this.timeRank);
    }

    protected AllTrackRank(Parcel in) {
        this.createTime = in.readLong();
        this.isNoFriend = in.readByte() != 0;
        this.scoreRank = in.createTypedArrayList(ScoreRank.CREATOR);
        this.mileageRank = in.createTypedArrayList(MileageRank.CREATOR);
        this.timeRank = in.createTypedArrayList(TimeRank.CREATOR);
    }

    public static final Creator<AllTrackRank> CREATOR = new Creator<AllTrackRank>() {
        @Override
        public AllTrackRank createFromParcel(Parcel source) {
            return new AllTrackRank(source);
        }

        @Override
        public AllTrackRank[] newArray(int size) {
            return new AllTrackRank[size];
        }
    };

    /**
     * Copies each non-null list into a new ArrayList, so adding or removing entries on the clone
     * leaves this object alone. The ScoreRank, MileageRank and TimeRank elements themselves are
     * still shared.
     */
    @Override
    public Object clone() {
        AllTrackRank clone = null;
        try {
            clone = (AllTrackRank)super.clone();
            if(this.mileageRank != null) {
                clone.mileageRank = (ArrayList<MileageRank>)mileageRank.clone();
            }
            if(this.timeRank != null) {
                clone.timeRank = (ArrayList<TimeRank>)timeRank.clone();
            }
            if(this.scoreRank != null) {
                clone.scoreRank = (ArrayList<ScoreRank>)scoreRank.clone();
            }
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
        return clone;
    }
}
