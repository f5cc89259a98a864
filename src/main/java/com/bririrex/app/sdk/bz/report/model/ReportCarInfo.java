/*
 * Carries a vehicle entered for a report: plate, plate color, brand, engine and frame numbers,
 * violation cities and traffic violations, plus owner and user links. getCarInfo converts it into
 * the CarInfo model. Parceling keeps only the plain fields, the violation list and the car series,
 * so owner data and users drop out after a parcel round trip.
 */
package com.bririrex.app.sdk.bz.report.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.bz.paiyouq.model.CarInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.CarOwner;
import com.bririrex.app.sdk.bz.paiyouq.model.CarOwnerInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class ReportCarInfo implements Parcelable, Serializable {
    private static final long serialVersionUID = -8112631811281846637L;

    /**
     * Starts at -1 until an id is assigned, and the value is copied unchanged into CarInfo and the
     * parcel.
     */
    public long id = -1;
    public String plate;    //车牌号
    //0：蓝牌；1：黄牌
    public int type = 0;
    public int brandCode;
    public String brandDes;
    public String engineNum;
    public String frameNum;
    public String violationCitys;
    /**
     * Written with writeList and read back with readArrayList, so after unparceling it is an
     * ArrayList whose elements are resolved through ViolationInfo's class loader.
     */
    public List<ViolationInfo> trafficInfo;

    public CarOwnerInfo carOwnerInfo;
    public CarOwner carOwner;

    //车类型
    public CarSeries carSeries;
    public int status;
    /**
     * 车主拒绝理由
     */
    public String msg;
    @JsonIgnore
    public User user;
    @JsonIgnore
    public Set<User> userSet;

    /**
     * Values for type: YELLOW_PLATE is 1, and BLUE_PLATE is 0, the default.
     */
    public static final int YELLOW_PLATE = 1; // 黄牌
    public static final int BLUE_PLATE = 0; // 蓝牌

    @Override
    public int describeContents() {
        return 0;
    }

    public void setCarOwnerInfo(CarOwnerInfo carOwnerInfo) {
        this.carOwnerInfo = carOwnerInfo;
    }

    public void setCarOwner(CarOwner carOwner) {
        this.carOwner = carOwner;
    }

    /**
     * Builds a fresh CarInfo by field assignment, so user, userSet, the violation list and
     * carSeries are shared references rather than copies. trafficInfo lands in violationInfoList,
     * and carOwnerInfo and carOwner are not carried over.
     */
    public CarInfo getCarInfo() {
        CarInfo carInfo = new CarInfo();
        carInfo.id = this.id;
        carInfo.plate = this.plate;
        //0：蓝牌；1：黄牌
        carInfo.type = this.type;
        carInfo.brandCode = this.brandCode;
        carInfo.brandDes = this.brandDes;
        carInfo.engineNum = this.engineNum;
        carInfo.frameNum = this.frameNum;
        carInfo.violationCitys = this.violationCitys;

        carInfo.user = user;
        carInfo.userSet = userSet;
        carInfo.violationInfoList = trafficInfo;
        carInfo.carSeries = this.carSeries;
        carInfo.status = this.status;
        carInfo.msg = this.msg;
        return carInfo;
    }

    @Override
    public String toString() {
        return "ReportCarInfo{" +
                "brandCode=" + brandCode +
                ", id=" + id +
                ", plate='" + plate + '\'' +
                ", type=" + type +
                ", brandDes='" + brandDes + '\'' +
                ", engineNum='" + engineNum + '\'' +
                ", frameNum='" + frameNum + '\'' +
                ", violationCitys='" + violationCitys + '\'' +
                ", trafficInfo=" + trafficInfo +
                ", carSeries=" + carSeries +
                ", status=" + status +
                ", msg='" + msg + '\'' +
                ", user=" + user +
                ", userSet=" + userSet +
                ", violationInfoList=" + trafficInfo +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror createFromParcel field for field. carOwnerInfo, carOwner, user
        // and userSet are left out.
        dest.writeLong(id);
        dest.writeString(plate);
        dest.writeInt(type);
        dest.writeInt(brandCode);
        dest.writeString(brandDes);
        dest.writeString(engineNum);
        dest.writeString(frameNum);
        dest.writeString(violationCitys);
        dest.writeList(trafficInfo);

        dest.writeParcelable(carSeries, flags);
        dest.writeInt(status);
        dest.writeString(msg);
    }

    public static final Creator<ReportCarInfo> CREATOR = new Creator<ReportCarInfo>() {
        @Override
        public ReportCarInfo createFromParcel(Parcel source) {
            // Fills a default-constructed instance in the same order writeToParcel used, so fields
            // that were never written keep their defaults, such as null for the owner and user
            // fields.
            ReportCarInfo result = new ReportCarInfo();
            result.id = source.readLong();
            result.plate = source.readString();
            result.type = source.readInt();
            result.brandCode = source.readInt();
            result.brandDes = source.readString();
            result.engineNum = source.readString();
            result.frameNum = source.readString();
            result.violationCitys = source.readString();
            result.trafficInfo = source.readArrayList(ViolationInfo.class.getClassLoader());
            result.carSeries = source.readParcelable(CarSeries.class.getClassLoader());
            result.status = source.readInt();
            result.msg = source.readString();
            return result;
        }

        @Override
        public ReportCarInfo[] newArray(int size) {
            return new ReportCarInfo[size];
        }
    };

}
