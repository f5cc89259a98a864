/*
 * Holds sixteen int settings, one for each item the owner may be asked to supply, and moves them
 * between components by parceling or Java serialization. writeToParcel and CREATOR handle all
 * sixteen in the same fixed order, so a new field has to be added at the same position in both.
 * The four page-photo fields start at 1 and the rest at 0, and a parcel round trip keeps whatever
 * values were set.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 车主认证时需要用户填写的信息
 */
public class OwnerNeed implements Parcelable, Serializable {

    /**
     * Kept fixed so that Java-serialized instances stay readable as long as the fields stay the
     * same.
     */
    private static final long serialVersionUID = 8324373598096512520L;


    /**
     * 是否需要车主姓名
     */
    public int ownerName;

    /**
     * 是否需要车主手机号
     */
    public int ownerPhone;

    /**
     * 是否需要行驶证编号
     */
    public int driverLicenceCard;
    /**
     * 是否车主身份证号
     */
    public int ownerCard;

    /**
     * 是否需要行驶证照片
     */
    public int driverLicenceFileNum;

    /**
     * 是否需要预留手机号
     */
    public int filePhone;

    /**
     * 是否需要汽车登记证书
     */
    public int carRegisterNum;


    /**
     * 是否需要汽车vin码
     */
    public int driverBarCode;


    /**
     * 是否需要汽车vin码照
     */
    public int driveBarCodeFileNum;


    /**
     * 是否行使证正页照
     */
    public int drivingLicensePath = 1;


    /**
     * 是否行使证副页照
     */
    public int drivingSecondLicensePath = 1;

    /**
     * 是否需要主页违章页照
     */
    public int majorViolationPath = 1;

    /**
     * 是否需要副页违章页照
     */
    public int majorSecondViolationPath = 1;

    /**
     * 是否需要短信验证码
     */
    public int verifyCodeLen;
    /**
     * 是否需要车架号
     */
    public int frameNum;
    /**
     * 是否需要发动机号
     */
    public int engineNum;

    /**
     * The order below is the parcel layout. A Parcel holds no field names, so CREATOR must read
     * the ints in exactly this sequence; a mismatch silently shifts every value after it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ownerName);
        dest.writeInt(ownerPhone);
        dest.writeInt(driverLicenceCard);
        dest.writeInt(ownerCard);
        dest.writeInt(driverLicenceFileNum);
        dest.writeInt(filePhone);
        dest.writeInt(carRegisterNum);
        dest.writeInt(driverBarCode);
        dest.writeInt(driveBarCodeFileNum);
        dest.writeInt(drivingLicensePath);
        dest.writeInt(drivingSecondLicensePath);
        dest.writeInt(majorViolationPath);
        dest.writeInt(majorSecondViolationPath);
        dest.writeInt(verifyCodeLen);
        dest.writeInt(frameNum);
        dest.writeInt(engineNum);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds an OwnerNeed from a Parcel written by writeToParcel; newArray only allocates an
     * empty array of the requested size.
     */
    public static final Parcelable.Creator<OwnerNeed> CREATOR = new Parcelable.Creator<OwnerNeed>() {

        // Starts from a new instance, so the defaults of 1 are overwritten by the parceled values
        // rather than kept.
        public OwnerNeed createFromParcel(Parcel in) {
            OwnerNeed need = new OwnerNeed();
            need.ownerName = in.readInt();
            need.ownerPhone = in.readInt();
            need.driverLicenceCard = in.readInt();
            need.ownerCard= in.readInt();
            need.driverLicenceFileNum = in.readInt();
            need.filePhone = in.readInt();
            need.carRegisterNum = in.readInt();
            need.driverBarCode = in.readInt();
            need.driveBarCodeFileNum = in.readInt();
            need.drivingLicensePath = in.readInt();
            need.drivingSecondLicensePath = in.readInt();
            need.majorViolationPath = in.readInt();
            need.majorSecondViolationPath = in.readInt();
            need.verifyCodeLen = in.readInt();
            need.frameNum = in.readInt();
            need.engineNum = in.readInt();
            return need;
        }

        public OwnerNeed[] newArray(int size) {
            return new OwnerNeed[size];
        }

    };

    /**
     * Prints all sixteen values in the same order in which they are parceled.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("OwnerNeed{");
        sb.append("ownerName=").append(ownerName);
        sb.append(", ownerPhone=").append(ownerPhone);
        sb.append(", driverLicenceCard=").append(driverLicenceCard);
        sb.append(", ownerCard=").append(ownerCard);
        sb.append(", driverLicenceFileNum=").append(driverLicenceFileNum);
        sb.append(", filePhone=").append(filePhone);
        sb.append(", carRegisterNum=").append(carRegisterNum);
        sb.append(", driverBarCode=").append(driverBarCode);
        sb.append(", driveBarCodeFileNum=").append(driveBarCodeFileNum);
        sb.append(", drivingLicensePath=").append(drivingLicensePath);
        sb.append(", drivingSecondLicensePath=").append(drivingSecondLicensePath);
        sb.append(", majorViolationPath=").append(majorViolationPath);
        sb.append(", majorSecondViolationPath=").append(majorSecondViolationPath);
        sb.append(", verifyCodeLen=").append(verifyCodeLen);
        sb.append(", frameNum=").append(frameNum);
        sb.append(", engineNum=").append(engineNum);
        sb.append('}');
        return sb.toString();
    }
}
