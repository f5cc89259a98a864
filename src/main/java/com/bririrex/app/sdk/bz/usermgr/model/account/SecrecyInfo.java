/*
 * Holds a user's real-name and bank verification details: card number, real name, ID card number
 * and issuing bank. isValid reports whether any of the four is filled and isStrictValid whether
 * all are, both using StringUtils.isEmpty. Instances can be parcelled and serialized, and the two
 * checks are kept out of JSON by @JsonIgnore.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.Serializable;

public class SecrecyInfo implements Parcelable,Serializable{

    private static final long serialVersionUID = 7820779711547980005L;

    public String bankCardNo;//银行卡号
    public String realName;//真是姓名
    public String idCardNo;//身份证号
    public String bankInfo;//开户银行

    public SecrecyInfo() {
    }


    /**
     * Reads realName, idCardNo, bankCardNo, bankInfo, which matches the write order but not the
     * field declaration order; keep both sides in step.
     */
    public SecrecyInfo(Parcel in) {
        this.realName = in.readString();
        this.idCardNo = in.readString();
        this.bankCardNo = in.readString();
        this.bankInfo = in.readString();
    }
    @JsonIgnore
    public boolean isValid() {
        // True when at least one field is non-empty; an instance with all four fields null or
        // empty returns false.
        return !StringUtils.isEmpty(realName) || !StringUtils.isEmpty(idCardNo)
                || !StringUtils.isEmpty(bankCardNo) || !StringUtils.isEmpty(bankInfo);
    }
    @JsonIgnore
    public boolean isStrictValid() {
        // True only when all four fields are non-empty, so a true result here implies isValid is
        // true as well.
        return !StringUtils.isEmpty(realName) && !StringUtils.isEmpty(idCardNo)
                && !StringUtils.isEmpty(bankCardNo) && !StringUtils.isEmpty(bankInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.realName);
        dest.writeString(this.idCardNo);
        dest.writeString(this.bankCardNo);
        dest.writeString(this.bankInfo);
    }

    public static final Creator<SecrecyInfo> CREATOR = new Creator<SecrecyInfo>() {
        @Override
        public SecrecyInfo createFromParcel(Parcel source) {
            return new SecrecyInfo(source);
        }

        @Override
        public SecrecyInfo[] newArray(int size) {
            return new SecrecyInfo[size];
        }
    };

    @Override
    public String toString() {
        return "SecrecyInfo{" +
                "bankCardNo='" + bankCardNo + '\'' +
                ", realName='" + realName + '\'' +
                ", idCardNo='" + idCardNo + '\'' +
                ", bankInfo='" + bankInfo + '\'' +
                '}';
    }
}
