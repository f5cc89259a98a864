/*
 * Represents a city in the reporting area list, identified by the pair of province id and city id,
 * with the engine-number and frame-number lengths that city expects. It travels as a Parcelable,
 * through Java serialization and through JSON. provinceName is a JSON-ignored extra that is not
 * parceled.
 */
package com.bririrex.app.sdk.bz.report.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class ReportCity implements Parcelable,Serializable {
    private static final long serialVersionUID = -3526356975673266052L;
    public int provinceid;
    public int id;
    public String cityname;
    /* 车检号长度，0不限*/
    public int enginenumlen;
    /* 车架号长度，0不限*/
    public int framenumlen;

    @JsonIgnore
    public String provinceName;

    public ReportCity() {

    }

    /**
     * Leaves enginenumlen and framenumlen at 0 and provinceName null.
     */
    public ReportCity(int provinceid, int cityid, String cityname) {
        this.provinceid = provinceid;
        this.id = cityid;
        this.cityname = cityname;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ReportCity))
            return false;
        ReportCity other = (ReportCity) obj;

        // Two cities are equal only when both provinceid and id match, so the same city id under
        // another province is a different city.
        if (provinceid != other.provinceid)
            return false;
        if (id != other.id)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Combines both key parts: provinceid 2 and id 5 give 2 * 31 + 5 = 67.
        return provinceid * prime + id;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order provinceid, id, cityname, enginenumlen, framenumlen must match the Parcel
        // constructor. provinceName is not written and comes back null.
        dest.writeInt(provinceid);
        dest.writeInt(id);
        dest.writeString(cityname);
        dest.writeInt(enginenumlen);
        dest.writeInt(framenumlen);

    }

    public ReportCity(Parcel in){
        provinceid = in.readInt();
        id = in.readInt();
        cityname = in.readString();
        enginenumlen = in.readInt();
        framenumlen = in.readInt();
    }

    public static final Parcelable.Creator<ReportCity> CREATOR = new Parcelable.Creator<ReportCity>(){
        @Override
        public ReportCity createFromParcel(Parcel source) {
            return new ReportCity(source);
        }

        @Override
        public ReportCity[] newArray(int size) {
            return new ReportCity[size];
        }
    };

    @Override
    public String toString() {
        return "ReportCity{" +
                "id=" + provinceid +
                ", id=" + id +
                ", cityname='" + cityname + '\'' +
                ", enginenumlen=" + enginenumlen +
                ", framenumlen=" + framenumlen +
                '}';
    }

}
