/*
 * Holds a user's grade: level, experience, gold and weekly totals, plus a free-form extend string.
 * It is a Parcelable whose write and read order (id, level, experience, gold, totalGold, weekGold,
 * weekUseGold, weekGetExp, extend) differs from declaration order, and both sides must stay
 * matched. Equality uses only id and level. getExtraGradeInfo parses extend as JSON and returns
 * two numbers from it.
 */
package com.bririrex.app.sdk.bz.usermgr.model.grade;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: GradeInfo 
 * @Description: 用户等级信息 
 */
public class GradeInfo implements Parcelable, Serializable{
    private static final long serialVersionUID = -4865247954678676398L;
	
	/**
	 * JSON key read from extend for the first list value.
	 */
	private static final String GRADE_UPDATETIME = "time";
	
	/**
	 * JSON key read from extend for the second list value.
	 */
	private static final String APP_FLAG = "21";
	
	@JsonIgnore
	public long id;
    /**用户当前级别*/
	public int level = 1;
    /**级别当前经验值 */
	public double experience; 
    /**金币值 */
	public int gold;
    /**用户总金币值*/
	public int totalGold;
    /**每周获得金币值 */
	public int weekGold;
    /**每周获得经验值 */
	public double weekGetExp;
    /**每周使用金币值 */
	public int weekUseGold;
    /**扩展预备字段 */
	public String extend;

	public GradeInfo(){
		super();
	}

    protected GradeInfo(Parcel in) {
        this.id = in.readLong();
        this.level = in.readInt();
        this.experience = in.readDouble();
        this.gold = in.readInt();
        this.totalGold = in.readInt();
        this.weekGold = in.readInt();
        // weekUseGold is read before weekGetExp, mirroring writeToParcel.
        this.weekUseGold = in.readInt();
        this.weekGetExp = in.readDouble();
        this.extend = in.readString();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof GradeInfo == false) return false;
        GradeInfo gradeInfo2 = (GradeInfo) obj;
        if (this.id != gradeInfo2.id) return false;
        if (this.level != gradeInfo2.level) return false;
        
        return true; 
    }
    
    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its halves, as Long.hashCode does, then
        // combines it with level; id 5 and level 3 give 5*31+3 = 158.
        return ((int) (id ^ (id >>> 32))) * 31 + level;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeInt(this.level);
        dest.writeDouble(this.experience);
        dest.writeInt(this.gold);
        dest.writeInt(this.totalGold);
        dest.writeInt(this.weekGold);
        dest.writeInt(this.weekUseGold);
        dest.writeDouble(this.weekGetExp);
        dest.writeString(this.extend);
    }

    public static final Parcelable.Creator<GradeInfo> CREATOR = new Parcelable.Creator<GradeInfo>() {
        public GradeInfo createFromParcel(Parcel source) {
            return new GradeInfo(source);
        }

        public GradeInfo[] newArray(int size) {
            return new GradeInfo[size];
        }
    };

    /**
     * Returns [time, app value] from extend; either value is NaN when its key is missing or not
     * numeric. A null extend yields an immutable empty list. Malformed JSON is printed and yields
     * an empty mutable list, because the list is created before parsing.
     */
    public List<Double> getExtraGradeInfo() {
        List<Double> list = null;
        try {
            if (extend != null) {
                list = new ArrayList<>();
                JSONObject json = new JSONObject(extend);
                double time = json.optDouble(GRADE_UPDATETIME);
                double appTime = json.optDouble(APP_FLAG);
                list.add(time);
                list.add(appTime);
            } else {
                list = Collections.emptyList();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
