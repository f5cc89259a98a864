/*
 * Represents a role or group with an id, a name and a description, and can be transferred by
 * parcel or Java serialization.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 角色，群组
 */

public class Role implements Parcelable,Serializable {

    private static final long serialVersionUID = 7436689528449182122L;

    public long id;

    public String role;

    public String roleDes;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.role);
        dest.writeString(this.roleDes);
    }

    public static final Creator<Role> CREATOR = new Creator<Role>() {
        @Override
        public Role createFromParcel(Parcel source) {
            // Fields are set on a fresh instance in the order writeToParcel writes them: id, role,
            // roleDes. Changing either side alone misreads the parcel.
            Role info = new Role();

            info.id = source.readLong();
            info.role = source.readString();
            info.roleDes = source.readString();
            return info;
        }

        @Override
        public Role[] newArray(int size) {
            return new Role[size];
        }
    };
}
