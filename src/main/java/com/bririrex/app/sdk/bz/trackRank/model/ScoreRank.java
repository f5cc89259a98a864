/*
 * One user's entry in the score ranking, holding the user, the total score and the rank. It can be
 * passed through Parcel and Java serialization.
 */
package com.bririrex.app.sdk.bz.trackRank.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.io.Serializable;

public class ScoreRank implements Parcelable, Serializable {
    private static final long serialVersionUID = 3300831739738241514L;
    /*用户信息*/
    public User user;
    /**总分*/
    public int score;
    /*用户名次*/
    public int rank;

    public ScoreRank(){

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as user, score, rank. The Parcel constructor must read them in exactly this
        // order, since a Parcel stores no field names.
        dest.writeParcelable(this.user, flags);
        dest.writeInt(this.score);
        dest.writeInt(this.rank);
    }

    protected ScoreRank(Parcel in) {
        // User.class's class loader lets the nested Parcelable user be found when it is rebuilt.
        this.user = in.readParcelable(User.class.getClassLoader());
        this.score = in.readInt();
        this.rank = in.readInt();
    }

    public static final Creator<ScoreRank> CREATOR = new Creator<ScoreRank>() {
        @Override
        public ScoreRank createFromParcel(Parcel source) {
            return new ScoreRank(source);
        }

        @Override
        public ScoreRank[] newArray(int size) {
            return new ScoreRank[size];
        }
    };
}
