/*
 * Describes a car series tied to a CarBrand, carried by parcel, Java serialization and JSON. When
 * its brand has no cover path, getShowLogoPath fills in the full brand from the traffic manager in
 * SdkCore, then resolves the logo file the same way CarBrand does. Equality and hashing use only
 * the series id.
 */
package com.bririrex.app.sdk.bz.report.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.File;
import java.io.Serializable;

public class CarSeries implements Parcelable,Serializable {
    public long id;

    public CarBrand carBrand;
    public String name;

    /**
     * The default constructor gives carBrand an empty brand, so getShowLogoPath can read its
     * fields on a fresh series.
     */
    public CarSeries() {
        carBrand = new CarBrand();
    }

    @JsonIgnore
    public String getShowLogoPath() {
        // When coverPath is empty, the brand found by id replaces the carBrand field itself, so
        // later calls and parceling see the looked-up brand. If the lookup returns null, the stub
        // stays.
        if(StringUtils.isEmpty(carBrand.coverPath)) {
            CarBrand brand = SdkCore.getInstance().trafficMgr.findBrandById(carBrand.id);
            if(brand != null) {
                carBrand = brand;
            }
        }
        String path = "";
        File file = new File(StoreManager.carBrandDir + "demo_car_brand_series/brand_pictures/large/" + carBrand.coverPath);
        if (file.exists()) {
            path = StoreManager.carBrandDir + "demo_car_brand_series/brand_pictures/large/" + carBrand.coverPath;
        }
        return path;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof CarSeries))
            return false;
        CarSeries other = (CarSeries) obj;
        if (id != other.id)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // For id 2^32 + 1 the high and low words are both 1, so the XOR leaves 2^32 and the int
        // cast gives 0.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        // The brand is nested as a parcelable and read back with CarBrand's class loader in the
        // Parcel constructor. The order id, brand, name must match there.
        dest.writeParcelable(carBrand, flags);
        dest.writeString(name);
    }

    public CarSeries(Parcel in){
        id = in.readLong();
        carBrand = in.readParcelable(CarBrand.class.getClassLoader());
        name = in.readString();
    }

    public static final Parcelable.Creator<CarSeries> CREATOR = new Parcelable.Creator<CarSeries>(){
        @Override
        public CarSeries createFromParcel(Parcel source) {
            return new CarSeries(source);
        }

        @Override
        public CarSeries[] newArray(int size) {
            return new CarSeries[size];
        }
    };

    @Override
    public String toString() {
        return "CarSeries{" +
                "brand=" + carBrand +
                ", id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
