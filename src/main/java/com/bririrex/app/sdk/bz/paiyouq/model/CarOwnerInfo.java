/*
 * Holds a vehicle owner's licence and registration record, four remote photo paths with their
 * local counterparts, and an attached OwnerCarPlate, and carries it through Parcel or Java
 * serialization. Each getLocal… method builds a local path from StoreManager.ownerDir and the
 * remote file name, then caches it in the matching field. getNewLocalPhotoPath names a fresh file
 * in the same directory for a new photo. writeToParcel and CREATOR must keep exactly the same
 * field order. equals treats two records as the same vehicle by licence card and bar-code file
 * number, and clone gives the copy its own plate.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Md5Utils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.io.Serializable;

/**
 * 车主信息
 */
public class CarOwnerInfo implements Parcelable, Serializable, Cloneable {
    private static final long             serialVersionUID             = -7171435417887184818L;

    /**
     * Prefixes used by getNewLocalPhotoPath to name new photo files in StoreManager.ownerDir, one
     * for each photo type from 1 to 4.
     */
    public static final String DRIVING_POSITIVE_HEAD = "driving_positive_";//驾驶证正面照前缀
    public static final String DRIVING_VERSO_HEAD = "driving_verso_";//驾驶证反面照前缀
    public static final String MAJOR_POSITIVE_HEAD = "major_positive_";//行驶证正面照前缀
    public static final String MAJOR_VERSO_HEAD = "major_verso_";//行驶证反面照前缀

    /**
     * Starts at -1 until a parcel or caller sets it, and it is the first value written to a
     * parcel.
     */
    public long id = -1;
    public String ownerName;//姓名
    public String ownerPhone;  //车主手机号
    public String driverLicenceCard;  //驾驶证档案编号
    public String ownerCard; //车主身份证号
    public String driverLicenceFileNum;  //驾驶证档案号
    public String filePhone;  //手机签发号

    public String carRegisterNum; //车辆登记证号

    public String driverBarCode;  //车籍条码证档案编号
    public String driveBarCodeFileNum;  //车籍条文件号

    /**
     * Remote photo paths; each getLocal… method derives its local counterpart from the file name
     * in one of these, and returns null while that path is empty.
     */
    public String drivingLicensePath;
    public String drivingSecondLicensePath;
    public String majorViolationPath;
    public String majorSecondViolationPath;

    public String verifyCodeLen;//车辆识别代码长度
    public String frameNum;//车辆识别码/车架号
    public String engineNum;//发动机号/发动机号后六位
    /**
     * Excluded from JSON but still written to the parcel; the getter overwrites it from
     * drivingLicensePath on every call with a non-empty remote path, so a value set directly does
     * not survive that call.
     */
    @JsonIgnore
    public String localDrivingLicensePath;
    @JsonIgnore
    public String localDrivingSecondLicensePath;
    @JsonIgnore
    public String localMajorViolationPath;
    @JsonIgnore
    public String localMajorSecondViolationPath;

    public OwnerCarPlate carInfo;

    public void setOwnerCarPlate(OwnerCarPlate info) {
        carInfo = info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.ownerName);
        dest.writeString(this.ownerPhone);
        dest.writeString(this.driverLicenceCard);
        dest.writeString(this.ownerCard);
        dest.writeString(this.driverLicenceFileNum);
        dest.writeString(this.filePhone);
        dest.writeString(this.carRegisterNum);
        dest.writeString(this.driverBarCode);
        dest.writeString(this.driveBarCodeFileNum);
        dest.writeString(this.drivingLicensePath);
        dest.writeString(this.drivingSecondLicensePath);
        dest.writeString(this.majorViolationPath);
        dest.writeString(this.majorSecondViolationPath);

        dest.writeString(this.verifyCodeLen);
        dest.writeString(this.frameNum);
        dest.writeString(this.engineNum);
        dest.writeString(this.localDrivingLicensePath);
        dest.writeString(this.localDrivingSecondLicensePath);
        dest.writeString(this.localMajorViolationPath);
        dest.writeString(this.localMajorSecondViolationPath);

        // carInfo goes last and is read back with this class's class loader, so a null plate is
        // written and restored as null.
        dest.writeParcelable(this.carInfo, 0);
    }

    public static final Creator<CarOwnerInfo> CREATOR = new Creator<CarOwnerInfo>() {
        @Override
        public CarOwnerInfo createFromParcel(Parcel source) {
            // Starts from a no-arg instance, so the parceled id replaces the default -1.
            CarOwnerInfo info = new CarOwnerInfo();
            info.id = source.readLong();
            info.ownerName = source.readString();
            info.ownerPhone = source.readString();
            info.driverLicenceCard = source.readString();
            info.ownerCard = source.readString();
            info.driverLicenceFileNum = source.readString();
            info.filePhone = source.readString();
            info.carRegisterNum = source.readString();
            info.driverBarCode = source.readString();
            info.driveBarCodeFileNum = source.readString();
            info.drivingLicensePath = source.readString();
            info.drivingSecondLicensePath = source.readString();
            info.majorViolationPath = source.readString();
            info.majorSecondViolationPath = source.readString();

            info.verifyCodeLen = source.readString();
            info.frameNum = source.readString();
            info.engineNum = source.readString();

            info.localDrivingLicensePath = source.readString();
            info.localDrivingSecondLicensePath = source.readString();
            info.localMajorViolationPath = source.readString();
            info.localMajorSecondViolationPath = source.readString();
            info.carInfo = source.readParcelable(getClass().getClassLoader());
            return info;
        }

        @Override
        public CarOwnerInfo[] newArray(int size) {
            return new CarOwnerInfo[size];
        }
    };

    /*
     * 驾驶证档案编号为空或相同，且车籍条文件号非空并相同时，判断是重复车辆
     */
    @Override
    public boolean equals(Object obj) {
        // This side's licence card may be empty, and then any card on the other side matches;
        // otherwise the cards must be equal. This side's bar-code file number must be non-empty
        // and equal to the other's. Example: card empty and file number "A1" against card "X" and
        // "A1" gives true, while an empty file number here gives false for every other instance.
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        CarOwnerInfo other = (CarOwnerInfo) obj;
        return ((StringUtils.isEmpty(driverLicenceCard) || driverLicenceCard.equals(other.driverLicenceCard))
                        && (!StringUtils.isEmpty(driveBarCodeFileNum) && driveBarCodeFileNum.equals(other.driveBarCodeFileNum)));
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields that equals compares, using the usual multiplier 31.
        int result = driverLicenceCard.hashCode();
        result = 31 * result + driveBarCodeFileNum.hashCode();
        return result;
    }

    /**
     * @return 本地驾驶证正面照路径
     */
    public String getLocalDrivingLicensePath(){
        // An empty remote path means there is no photo, so null is returned and the cached field
        // is left as it was.
        if(StringUtils.isEmpty(drivingLicensePath)){
            return null;
        }else{
            // The local path is ownerDir followed by whatever FileUtils.getFileName returns for
            // the remote path, so the local and remote copies share a file name; the result is
            // also cached in localDrivingLicensePath.
            localDrivingLicensePath = StoreManager.ownerDir + FileUtils.getFileName(drivingLicensePath);
            return localDrivingLicensePath;
        }
    }

    /**
     * @return 本地驾驶证反面照路径
     */
    public String getLocalDrivingSecondLicensePath(){
        if(StringUtils.isEmpty(drivingSecondLicensePath)){
            return null;
        }else{
            // Same derivation as the front photo, cached in localDrivingSecondLicensePath.
            localDrivingSecondLicensePath = StoreManager.ownerDir + FileUtils.getFileName(drivingSecondLicensePath);
            return localDrivingSecondLicensePath;
        }
    }

    /**
     * @return 本地行驶证正面照路径
     */
    public String getLocalMajorViolationPath(){
        if(StringUtils.isEmpty(majorViolationPath)){
            return null;
        }else{
            // Same derivation again, cached in localMajorViolationPath.
            localMajorViolationPath = StoreManager.ownerDir + FileUtils.getFileName(majorViolationPath);
            return localMajorViolationPath;
        }
    }

    /**
     * @return 本地行驶证反面照路径
     */
    public String getLocalMajorSecondViolationPath(){
        if(StringUtils.isEmpty(majorSecondViolationPath)){
            return null;
        }else{
            // Same derivation again, cached in localMajorSecondViolationPath.
            localMajorSecondViolationPath = StoreManager.ownerDir + FileUtils.getFileName(majorSecondViolationPath);
            return localMajorSecondViolationPath;
        }
    }

    /**
     * @return 获取新的本地图片路径
     */
    public String getNewLocalPhotoPath(int type) {
        // Each call embeds the current time in milliseconds: type 3 at time 1700 gives ownerDir +
        // "major_positive_1700.jpg". Any type outside 1 to 4 falls back to the driving-licence
        // front prefix, and two calls with the same type in the same millisecond yield the same
        // path.
        if(type == 1)return StoreManager.ownerDir + DRIVING_POSITIVE_HEAD + System.currentTimeMillis() + ".jpg";
        else if(type == 2)return StoreManager.ownerDir + DRIVING_VERSO_HEAD + System.currentTimeMillis() + ".jpg";
        else if(type == 3)return StoreManager.ownerDir + MAJOR_POSITIVE_HEAD + System.currentTimeMillis() + ".jpg";
        else if(type == 4)return StoreManager.ownerDir + MAJOR_VERSO_HEAD + System.currentTimeMillis() + ".jpg";
        else return StoreManager.ownerDir + DRIVING_POSITIVE_HEAD + System.currentTimeMillis() + ".jpg";
    }

    @JsonIgnore
    public String getFlag(){
        // Concatenating with "" turns a null ownerName into the text "null", so a digest is
        // produced even when no name is set, and equal names give equal flags.
        return Md5Utils.md5Utf8("" + ownerName);
    }

    @Override
    public CarOwnerInfo clone() {
        CarOwnerInfo ret = null;
        try {
            // super.clone copies every field shallowly; only carInfo is replaced by its own clone,
            // so the copy does not share the plate object.
            ret = (CarOwnerInfo) super.clone();
            if (ret != null) {
                if (carInfo != null) {
                    ret.carInfo = carInfo.clone();
                }
            }
        } catch (Exception e) {
            // If cloning throws, the error is logged and the method returns this instance itself,
            // so a caller may get back the original rather than a copy.
            Logger.error("CarOwnerInfo.clone()", e);
        }
        return ret != null ? ret : this;
    }

    @Override
    public String toString() {
        return "CarOwnerInfo{" +
                "id=" + id +
                ", ownerName='" + ownerName + '\'' +
                ", ownerPhone='" + ownerPhone + '\'' +
                ", driverLicenceCard='" + driverLicenceCard + '\'' +
                ", ownerCard='" + ownerCard + '\'' +
                ", driverLicenceFileNum='" + driverLicenceFileNum + '\'' +
                ", filePhone='" + filePhone + '\'' +
                ", carRegisterNum='" + carRegisterNum + '\'' +
                ", driverBarCode='" + driverBarCode + '\'' +
                ", driveBarCodeFileNum='" + driveBarCodeFileNum + '\'' +
                ", drivingLicensePath='" + drivingLicensePath + '\'' +
                ", drivingSecondLicensePath='" + drivingSecondLicensePath + '\'' +
                ", majorViolationPath='" + majorViolationPath + '\'' +
                ", majorSecondViolationPath='" + majorSecondViolationPath + '\'' +
                ", verifyCodeLen='" + verifyCodeLen + '\'' +
                ", frameNum='" + frameNum + '\'' +
                ", engineNum='" + engineNum + '\'' +
                ", localDrivingLicensePath='" + localDrivingLicensePath + '\'' +
                ", localDrivingSecondLicensePath='" + localDrivingSecondLicensePath + '\'' +
                ", localMajorViolationPath='" + localMajorViolationPath + '\'' +
                ", localMajorSecondViolationPath='" + localMajorSecondViolationPath + '\'' +
                ", carInfo=" + carInfo +
                '}';
    }
}
