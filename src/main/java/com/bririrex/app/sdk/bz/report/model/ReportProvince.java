/*
 * Represents a province with its short name prepro and a list of child cities. Equality and
 * hashing use id, while sorting uses prepro. The child cities are neither parceled nor written to
 * JSON.
 */
package com.bririrex.app.sdk.bz.report.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReportProvince  implements Parcelable, Serializable, Comparable<ReportProvince> {
    private static final long serialVersionUID = -4144861318711127746L;
    public int id;
    public String province;
    public String prepro;
    public String probreif;


    @JsonIgnore
    public List<ReportCity> childCitys = new ArrayList<>();

    public ReportProvince() {
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ReportProvince))
            return false;
        ReportProvince other = (ReportProvince) obj;
        if (id != other.id)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The int id itself serves as the hash, consistent with equals.
        return id;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(province);
        dest.writeString(prepro);
        dest.writeString(probreif);
    }

    public ReportProvince(Parcel in){
        id = in.readInt();
        province = in.readString();
        prepro = in.readString();
        probreif = in.readString();
    }

    public static final Parcelable.Creator<ReportProvince> CREATOR = new Parcelable.Creator<ReportProvince>(){
        @Override
        public ReportProvince createFromParcel(Parcel source) {
            return new ReportProvince(source);
        }

        @Override
        public ReportProvince[] newArray(int size) {
            return new ReportProvince[size];
        }
    };

    @Override
    public int compareTo(ReportProvince another) {
        // Orders by prepro with plain String comparison, so both this prepro and another.prepro
        // must be non-null.
        return prepro.compareTo(another.prepro);
    }
}
