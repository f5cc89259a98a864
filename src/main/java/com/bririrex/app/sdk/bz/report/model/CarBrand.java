/*
 * Holds a car brand that moves between Android components as a Parcelable, through Java
 * serialization and through Jackson JSON. Identity rests on id alone, since equals and hashCode
 * both use it, while compareTo orders brands by preName instead. getShowLogoPath resolves the
 * brand's cover image against the brand directory from StoreManager and returns a path only when
 * that file is present.
 */
package com.bririrex.app.sdk.bz.report.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.File;
import java.io.Serializable;

public class CarBrand implements Parcelable, Serializable, Comparable<CarBrand> {
    private static final long serialVersionUID = 4640588877109940613L;
    public long id;
    public String name;
    public String coverPath;
    public int hot;
    public String preName;

    @JsonIgnore
    public String getShowLogoPath() {
        String path = "";
        File file = new File(StoreManager.carBrandDir + "demo_car_brand_series/brand_pictures/large/" + coverPath);
        if (file.exists()) {
            path = StoreManager.carBrandDir + "demo_car_brand_series/brand_pictures/large/" + coverPath;
        }
        return path;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof CarBrand))
            return false;
        CarBrand other = (CarBrand) obj;
        if (id != other.id)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Folds the 64-bit id into an int and multiplies by 31, so id 5 gives 155. Equal ids give
        // equal hashes, matching equals.
        return (int) (id ^ (id >>> 32)) * prime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly: id,
        // name, coverPath, hot, preName.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(coverPath);
        dest.writeInt(hot);
        dest.writeString(preName);
    }
    public CarBrand() {

    }

    public CarBrand(Parcel in) {
        id = in.readLong();
        name = in.readString();
        coverPath = in.readString();
        hot = in.readInt();
        preName = in.readString();
    }

    public static final Parcelable.Creator<CarBrand> CREATOR = new Parcelable.Creator<CarBrand>() {
        @Override
        public CarBrand createFromParcel(Parcel source) {
            return new CarBrand(source);
        }

        @Override
        public CarBrand[] newArray(int size) {
            return new CarBrand[size];
        }
    };

    @Override
    public String toString() {
        return "CarBrand{" +
                "code=" +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", coverPath='" + coverPath + '\'' +
                ", hot=" + hot +
                ", preName='" + preName + '\'' +
                '}';
    }

    @Override
    public int compareTo(CarBrand another) {
        // Brands with a non-empty preName come before those without one. Two empty ones compare as
        // 0, and two non-empty ones use String order. For preName "A" against an empty preName the
        // result is -1, and a null argument also yields -1.
        int result = -1;
        if (another != null) {
            if(StringUtils.isEmpty(preName)) {
                if(StringUtils.isEmpty(another.preName)) {
                    result = 0;
                } else {
                    result = 1;
                }
            } else {
                if(StringUtils.isEmpty(another.preName)) {
                    result = -1;
                } else {
                    result = preName.compareTo(another.preName);
                }
            }
        }
        return result;
    }
}
