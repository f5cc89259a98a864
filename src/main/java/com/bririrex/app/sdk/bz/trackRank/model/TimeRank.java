/*
 * One user's entry in the time ranking, holding the user, the recorded duration and the rank. It
 * can be passed through Parcel and Java serialization.
 */
package com.bririrex.app.sdk.bz.trackRank.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.io.Serializable;

public class TimeRank implements Parcelable, Serializable {
    private static final long serialVersionUID = 6567093482998298455L;
    /*用户信息*/
    public User user;
    /*用户名次*/
    public int rank;
    /*用户录制时长*/
    public int time;

    public TimeRank(){

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel order is user, time, rank, which differs from the order the fields are declared
        // in. The Parcel constructor reads time before rank to match, so both sides must change
        // together.
        dest.writeParcelable(this.user, flags);
        dest.writeInt(this.time);
        dest.writeInt(this.rank);
    }

    protected TimeRank(Parcel in) {
        // Rebuilds the nested user with User's class loader.
        this.user = in.readParcelable(User.class.getClassLoader());
        this.time = in.readInt();
        this.rank = in.readInt();
    }

    public static final Creator<TimeRank> CREATOR = new Creator<TimeRank>() {
        @Override
        public TimeRank createFromParcel(Parcel source) {
            return new TimeRank(source);
        }

        @Override
        public TimeRank[] newArray(int size) {
            return new TimeRank[size];
        }
    };
}
