/*
 * Holds one traffic violation record: where and when it happened, fine and point amounts in
 * integer fields, payment and handling state, and message type. It can be moved between Android
 * components through Parcel, stored through Java serialization, or mapped by Jackson, with the
 * derived boolean getters marked @JsonIgnore so they are not written as properties. writeToParcel
 * and the Parcel constructor must read and write the same fields in the same order. compareTo
 * orders records for display: payable ones first, then newest violation time first.
 */
package com.bririrex.app.sdk.bz.report.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * @ClassName: ViolationInfo
 * @Description:违章信息实体类
 */
public class ViolationInfo implements Parcelable, Serializable, Comparable<ViolationInfo> {
    
    /**
     * Fixed serialization version, so data stored from an earlier build of this class still
     * deserializes as long as the field layout stays compatible.
     */
    private static final long serialVersionUID = 489535138280297781L;
    
    private static String TAG = "ViolationInfo";
    
    /**
     * 违章的状态--初始
     */
    public static final int HANDLE_STATUS_IDLE     = 0;
    
    /**
     * 违章的状态--未支付
     */
    public static final int HANDLE_STATUS_UN_PAY   = 1;
    
    /**
     * 违章的状态--已支付
     */
    public static final int HANDLE_STATUS_PAIED    = 2;
    
    /**
     * 违章的状态--处理中
     */
    public static final int HANDLE_STATUS_HANDLING = 3;
    
    /**
     * 违章的状态--已处理
     */
    public static final int HANDLE_STATUS_HANDLED  = 5;
    
    /**
     * 违章的状态--处理失败
     */
    public static final int HANDLE_STATUS_FAILD    = 6;
    
    /**
     * 车牌号无效错误码
     */
    public static final int ERROR_CODE_PLATE_INVAIL = 10014;
    
    /**
     * 违章 --消息类型 0
     */
    public static final int MSG_TYPE_STATUS_0 = 0;
    
    /**
     * 违章 --消息类型 1
     */
    public static final int MSG_TYPE_STATUS_1 = 1;
    
    /**
     * 违章 --消息类型 2
     */
    public static final int MSG_TYPE_STATUS_2 = 2;
    
    /**
     * 违章 --消息类型 3
     */
    public static final int MSG_TYPE_STATUS_3 = 3;
    
    /**
     * 可支付状态 1
     */
    public static final int PAYABLE_ENABLE    = 1;
    
    /**
     * 可支付状态 0
     */
    public static final int PAYABLE_DISABLE   = 0;
    
    /**
     * id
     */
    public int    id;
    
    /**
     * 车牌号
     */
    public String carId;
    
    /**
     * 第三方查询id
     */
    public String thirdId;
    
    /**
     * 违章时间(yyyy-MM-dd HH:mm:ss)
     */
    public String violationTime;
    
    /**
     * 违法地点
     */
    public String violationLocation;
    
    /**
     * 罚款
     */
    public int    fine;
    
    /**
     * 违法编码
     */
    public String violationCode;
    
    /**
     * 采集机关
     */
    public String collectionOrgan;
    
    /**
     * 扣分
     */
    public int    violationPoints;
    
    /**
     * 决定书编号
     */
    public String decisionNumber;
    
    /**
     * 违法行为
     */
    public String violationBehavior;
    
    /**
     * 是否已经处理
     */
    public String istreat;
    
    /**
     * 是否可支付 1--可支付 。 0--不可支付
     */
    public int    payable;
    
    /**
     * 滞纳金 单位（分）
     */
    public int    znj;
    
    /**
     * Written to and read from the Parcel between payable and znj, and included in toString, like
     * the other amount fields.
     */
    public int    dbf;
    
    /**
     * 合计罚款总金额 单位（分）
     */
    public int    jkze;
    
    /**
     * 用户查询的id
     */
    public String recordId;
    
    /**
     * 是否需要识别(0-不需要  1-需要)
     */
    public String needviNum;
    
    /**
     * 接入第三方的id
     */
    public String partnerSettingId;
    
    /**
     * 0-违章初始 1-违章未支付 2-违章已支付  3-处理中  5 已处理  6-处理失败
     */
    public int    handleStatus    = HANDLE_STATUS_IDLE;
    
    /**
     * 违法省份
     */
    public String violationProvince;
    
    /**
     * 违法城市
     */
    public String violationCity;
    
    /**
     * 消息类型（0--查询失败 1--未处理违章 2--进入我的车牌 3--删除我的车牌）
     * <br>ViolationInfo.MSG_TYPE_STATUS_0 查询失败
     * <br>ViolationInfo.MSG_TYPE_STATUS_1 未处理违章
     * <br>ViolationInfo.MSG_TYPE_STATUS_2 进入我的车牌
     * <br>ViolationInfo.MSG_TYPE_STATUS_3 删除我的车牌
     */
    public int msgType;
    
    /**
     * 优惠类型 0为无优惠，1为有优惠
     */
    public int favourable;
    
    /**
     * Leaves every field at its default: null strings, zero numbers, and handleStatus at
     * HANDLE_STATUS_IDLE.
     */
    public ViolationInfo() {
        
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them; Parcel values have no names, so
     * adding, removing or reordering a field on only one side shifts every later value into the
     * wrong field.
     */
    public ViolationInfo(Parcel in) {
        id = in.readInt();
        thirdId = in.readString();
        violationTime = in.readString();
        violationLocation = in.readString();
        fine = in.readInt();
        violationCode = in.readString();
        collectionOrgan = in.readString();
        violationPoints = in.readInt();
        decisionNumber = in.readString();
        violationBehavior = in.readString();
        istreat = in.readString();
        payable = in.readInt();
        dbf = in.readInt();
        znj = in.readInt();
        jkze = in.readInt();
        handleStatus = in.readInt();
        recordId = in.readString();
        needviNum = in.readString();
        partnerSettingId = in.readString();
        carId = in.readString();
        violationProvince = in.readString();
        violationCity = in.readString();
        msgType = in.readInt();
        favourable = in.readInt();
    }

    @JsonIgnore
    public boolean isHandled() {
        // True only for status 5; paid (2), handling (3) and failed (6) all count as not handled.
        return handleStatus == HANDLE_STATUS_HANDLED;
    }
    
    @JsonIgnore
    public boolean hasOrder() {
    	// Requires both payable == 1 and a positive id, so a payable record whose id is still the
    	// default 0 has no order.
    	return payable == PAYABLE_ENABLE && id > 0;
    }
    
    @JsonIgnore
    public boolean isException() {
        // Returns false for every instance, whatever the field values.
        return false;
    }
    
    @Override
    public boolean equals(Object obj) {
        // The same reference short-circuits to true before any field is checked.
        if(this == obj)
            return true;
        boolean result = false;
        if(obj instanceof ViolationInfo) {
            ViolationInfo o = (ViolationInfo)obj;
            // Two records are equal only when thirdId (null equals null), id and decisionNumber
            // all match; any non-ViolationInfo argument, including null, leaves result false.
            result = (thirdId != null ? thirdId.equals(o.thirdId) : o.thirdId == null) && id == o.id;
            if(result) {
                // decisionNumber is compared with the same null rule, so two records that both
                // lack a decision number can still be equal.
                result = decisionNumber != null ? decisionNumber.equals(o.decisionNumber)
                        : o.decisionNumber == null;
            }
        }
        return result;
    }
    
    @Override
    public int hashCode() {
        // Hashes on decisionNumber alone; equals always requires matching decisionNumber, so equal
        // records always get the same hash.
        return decisionNumber != null ? decisionNumber.hashCode() : 0;
    }
    
    @Override
    public String toString() {
        // Covers most fields for logging; id and favourable are not part of the text.
        return "ViolationInfo{" + "carId='" + carId + '\'' + ", thirdId='" + thirdId + '\''
                + ", violationTime='" + violationTime + '\'' + ", violationLocation='"
                + violationLocation + '\'' + ", fine=" + fine + ", violationCode='"
                + violationCode + '\'' + ", collectionOrgan='" + collectionOrgan + '\''
                + ", violationPoints=" + violationPoints + ", decisionNumber='"
                + decisionNumber + '\'' + ", violationBehavior='" + violationBehavior + '\''
                + ", istreat='" + istreat + '\'' + ", payable=" + payable + ", dbf=" + dbf
                + ", znj=" + znj + ", jkze=" + jkze + ", handleStatus=" + handleStatus
                + ", recordId='" + recordId + '\'' + ", needviNum='" + needviNum + '\''
                + ", partnerSettingId='" + partnerSettingId + '\'' 
                + ", violationProvince='" + violationProvince + '\''
                + ", violationCity='" + violationCity + '\''
                + ", msgType=" + msgType + '}';
    }
    
    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every int and String field is written here, and the order is the contract that the
        // Parcel constructor relies on.
        dest.writeInt(id);
        dest.writeString(thirdId);
        dest.writeString(violationTime);
        dest.writeString(violationLocation);
        dest.writeInt(fine);
        dest.writeString(violationCode);
        dest.writeString(collectionOrgan);
        dest.writeInt(violationPoints);
        dest.writeString(decisionNumber);
        dest.writeString(violationBehavior);
        dest.writeString(istreat);
        dest.writeInt(payable);
        dest.writeInt(dbf);
        dest.writeInt(znj);
        dest.writeInt(jkze);
        dest.writeInt(handleStatus);
        dest.writeString(recordId);
        dest.writeString(needviNum);
        dest.writeString(partnerSettingId);
        dest.writeString(carId);
        dest.writeString(violationProvince);
        dest.writeString(violationCity);
        dest.writeInt(msgType);
        dest.writeInt(favourable);
    }

    @Override
    public int compareTo(ViolationInfo another) {
    	// Both times default to 0 so that an empty, null or unparseable time sorts as the oldest
    	// possible value.
    	long violationTime = 0L;
    	long anotherViolationTime = 0L;
		// A new formatter on each call uses the default locale and time zone and matches the
		// violationTime pattern documented on the field.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {
			// A null other record skips parsing, and its time stays 0.
			if(another != null && !StringUtils.isEmpty(another.violationTime)) 
				anotherViolationTime = formatter.parse(another.violationTime).getTime();
		} catch (ParseException e) {
			// A parse failure is only logged; the comparison continues with 0 for that side.
			Logger.logException(TAG, e);
		}
		try {
	        if(!StringUtils.isEmpty(this.violationTime)) 
	        	violationTime = formatter.parse(this.violationTime).getTime();
		} catch (ParseException e) {
			Logger.logException(TAG, e);
		}
		// Payable state decides first, in descending order: with this.payable = 1 and
		// another.payable = 0, the result is -1, so this record comes first whatever the times.
		if(another != null) {
			if(another.payable > payable)
				return 1;
			else if(another.payable < payable)
				return -1;
		}
		// Newer first: for times of 2000 ms and 1000 ms, diff = 1000 > 0 returns -1, putting the
		// later violation earlier in a sort.
		long diff = violationTime - anotherViolationTime;
		if(diff > 0) 
			return -1;
		else if(diff < 0) 
			return 1;
		return 0;
    }

    /**
     * Android finds this public static field by the name CREATOR to rebuild instances from a
     * Parcel; it delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<ViolationInfo> CREATOR = new Parcelable.Creator<ViolationInfo>() {
                                                                      public ViolationInfo createFromParcel(
                                                                              Parcel in) {
                                                                          return new ViolationInfo(
                                                                                  in);
                                                                      }
                                                                      
                                                                      public ViolationInfo[] newArray(
                                                                              int size) {
                                                                          // Returns an array of nulls of the requested size,
                                                                          // as Parcel expects when it fills arrays.
                                                                          return new ViolationInfo[size];
                                                                      }
                                                                  };
    
}
