/*
 * Carries the user id, phone number and email of an account bound to the user, as a plain value
 * that can be parcelled or serialized.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 绑定账号的关系
 */

public class BindAccount implements Parcelable,Serializable{

    private static final long serialVersionUID = -4440627249719846045L;

    public String bindUserId;
    public String bindPhoneNo;
    public String email;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these three strings in the same order; changing one side
        // without the other swaps the field values.
        dest.writeString(this.bindUserId);
        dest.writeString(this.bindPhoneNo);
        dest.writeString(this.email);
    }

    public BindAccount() {
    }

    /**
     * Used by CREATOR to rebuild an instance from a parcel.
     */
    protected BindAccount(Parcel in) {
        this.bindUserId = in.readString();
        this.bindPhoneNo = in.readString();
        this.email = in.readString();
    }

    public static final Creator<BindAccount> CREATOR = new Creator<BindAccount>() {
        @Override
        public BindAccount createFromParcel(Parcel source) {
            return new BindAccount(source);
        }

        @Override
        public BindAccount[] newArray(int size) {
            return new BindAccount[size];
        }
    };
}
