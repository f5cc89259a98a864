/*
 * Describes one title a user holds, identified by id and ranked by type, which is the value
 * Attention compares when it picks the highest title. Instances can be parcelled or serialized.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * 身份实体
 */

public class Designation implements Parcelable,Serializable {

   @JsonIgnore
   public static final int DESIGNATION_TYPE_EXPERIENCE = 5;//体验官

   public int id;

   public String des;

   public int type;

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // The write order is id, type, des, which differs from the field declarations; the Parcel
      // constructor follows this order.
      dest.writeInt(this.id);
      dest.writeInt(this.type);
      dest.writeString(this.des);
   }

   public Designation() {
   }

   protected Designation(Parcel in) {
      this.id = in.readInt();
      this.type = in.readInt();
      this.des = in.readString();
   }

   public static final Creator<Designation> CREATOR = new Creator<Designation>() {
      @Override
      public Designation createFromParcel(Parcel source) {
         return new Designation(source);
      }

      @Override
      public Designation[] newArray(int size) {
         return new Designation[size];
      }
   };
}
