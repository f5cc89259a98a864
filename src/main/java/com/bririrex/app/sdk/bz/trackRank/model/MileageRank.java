/*
 * One user's entry in the mileage ranking, holding the user, the mileage and the rank. It can be
 * passed through Parcel and Java serialization.
 */
package com.bririrex.app.sdk.bz.trackRank.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.io.Serializable;

public class MileageRank implements Parcelable, Serializable {
    private static final long serialVersionUID = -4778676097594174694L;
    /*用户信息*/
    public User user;
    /*用户当前里程*/
    public int mileage;
    /*用户名次*/
    public int rank;

    public MileageRank(){

    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel layout is user, mileage, rank, and the Parcel constructor reads in the same
        // order; reordering only one side would mix up the values.
        dest.writeParcelable(this.user, flags);
        dest.writeInt(this.mileage);
        dest.writeInt(this.rank);
    }

    protected MileageRank(Parcel in) {
        // User's own class loader is needed to rebuild the nested Parcelable user.
        this.user = in.readParcelable(User.class.getClassLoader());
        this.mileage = in.readInt();
        this.rank = in.readInt();
    }

    public static final Creator<MileageRank> CREATOR = new Creator<MileageRank>() {
        @Override
        public MileageRank createFromParcel(Parcel source) {
            return new MileageRank(source);
        }

        @Override
        public MileageRank[] newArray(int size) {
            return new MileageRank[size];
        }
    };
}
