/*
 * Holds one follow or fan entry: the other user's id, profile fields, relationship type and the
 * time the entry was recorded. An entry can be built from a User, passed between components as a
 * Parcel, or serialized with Java serialization and Jackson. Identity is by id alone, while
 * natural ordering is by attentionTime with the newest first, so sorting a list puts recent
 * follows on top. showNickName and getShowDesignationType derive display values from the stored
 * fields without changing them.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.beltetix.common.utils.MaskUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

/**
 * 关注实体
 */

public class Attention implements Parcelable,Serializable,Comparable<Attention> {

    public static final int ATTENTION_TYPE_NULL = 0;//无
    public static final int ATTENTION_TYPE_FOLLOW_OR_FANS = 1;//粉丝或关注
    public static final int ATTENTION_TYPE_ALL = 2;//相互关注

    private static final long serialVersionUID = -4473658908102766552L;

    /**
     * ID
     */
    public long id;

    /**
     * 关注类型，取值见ATTENTION_TYPE_*
     */
    public int attentionType = ATTENTION_TYPE_NULL;

    /**
     * 个人描述
     */
    public String des;

    /**
     * 身份
     */
    @JsonProperty("designation")
    public List<Designation> designation;

    //用户头像路径
    public String coverPath;

    //用户昵称
    @JsonProperty("name")
    public String nickName;

    //关注时间
    public long attentionTime;

    public int sex = 0;

    public Attention() {
    }

    /**
     * Stamps attentionTime with the current wall-clock milliseconds, so the new entry sorts ahead
     * of older ones.
     */
    public Attention(long id) {
        this.id = id;
        this.attentionTime = System.currentTimeMillis();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * All fields are written. The read order in the
     * Parcel constructor must match this write order field by field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeInt(this.attentionType);
        dest.writeString(this.des);
        dest.writeList(this.designation);
        dest.writeString(this.coverPath);
        dest.writeLong(this.attentionTime);
        dest.writeString(this.nickName);
        dest.writeInt(this.sex);
    }

    /**
     * designation comes back as an ArrayList whose elements are loaded with Designation's class
     * loader.
     */
    protected Attention(Parcel in) {
        this.id = in.readLong();
        this.attentionType = in.readInt();
        this.des = in.readString();
        this.designation = in.readArrayList(Designation.class.getClassLoader());
        this.coverPath = in.readString();
        this.attentionTime = in.readLong();
        this.nickName = in.readString();
        this.sex = in.readInt();
    }

    public static final Creator<Attention> CREATOR = new Creator<Attention>() {
        @Override
        public Attention createFromParcel(Parcel source) {
            return new Attention(source);
        }

        @Override
        public Attention[] newArray(int size) {
            return new Attention[size];
        }
    };

    /**
     * 转换构造
     */
    public Attention(User user) {
        // A null user leaves every profile field at its default, and attentionTime is set to now
        // in both cases rather than taken from the user.
        if (user != null) {
            this.id = user.id;
            this.attentionType = user.attentionType;
            this.des = user.des;
            this.sex = user.sex;
            // The list is assigned by reference, so this entry and the user share the same List
            // object.
            this.designation = user.designation;
            this.coverPath = user.coverPath;
            this.nickName = user.nickName;
        }
        this.attentionTime = System.currentTimeMillis();
    }

    /**
     * Returns an empty string for a null nickname, a shortened form for phone numbers, the masked
     * text for emails, and the nickname itself otherwise.
     */
    public String showNickName() {
        if (nickName == null) {
            return "";
        } else if (StringUtils.isMobile(nickName)) {
            //1，未设置手机号昵称，默认手机号码
            //2，手机号码中间以......替换。例：186......20
            String noPhone = "";
            // Trace for an 11-digit value such as 18612345620: the last branch keeps characters 0
            // to 2 and the final two, giving 186......20. Values shorter than 6 become just the
            // dots, and lengths 6 and 7 keep the first three characters followed by everything
            // after them.
            if (nickName.length() < 6) {
                noPhone = "......";
            } else if (nickName.length() < 8) {
                noPhone = nickName.substring(0, 3) + "......" + nickName.substring(3, nickName.length());
            } else {
                noPhone = nickName.substring(0, (nickName.length() - 8)) + "......" + nickName.substring((nickName.length() - 2), nickName.length());
            }
            return noPhone;
        } else if (MaskUtils.isValidEmail(nickName)) {
            return MaskUtils.maskText(nickName);
        } else {
            MaskUtils.maskMiddle(nickName);
            return nickName;
        }
    }

    /**
     * 获取身份【获得最高的身份】
     * @return
     */
    @JsonIgnore
    public int getShowDesignationType() {
        // Starting at -1 means a null or empty list yields -1; otherwise the largest type wins, so
        // types 1, 5 and 3 give 5.
        int type = -1;
        if (designation != null) {
            for (Designation tmp : designation) {
                if (tmp.type > type) {
                    type = tmp.type;
                }
            }
        }
        return type;
    }

    /**
     * Equality and hashCode both use only id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Attention that = (Attention) o;

        return id == that.id;

    }

    @Override
    public int hashCode() {
        // XORs the upper and lower 32-bit halves of id into one int.
        int result = (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Attention{" +
                "id=" + id +
                ", attentionType=" + attentionType +
                ", des='" + des + '\'' +
                ", sex=" + sex +
                ", designation=" + designation +
                ", coverPath='" + coverPath + '\'' +
                ", nickName='" + nickName + '\'' +
                ", attentionTime=" + attentionTime +
                '}';
    }

    @Override
    public int compareTo(Attention attention) {
        //实现降序（从大到小）排列
        long b = attention.attentionTime;
        // Descending by time: with this entry at 2000 and the other at 1000, sub is 1000, so -1 is
        // returned and the newer entry sorts first.
        long sub = this.attentionTime - b;
        if (sub > 0) {
            return -1;
        } else if (sub < 0) {
            return 1;
        } else {
            return 0;
        }
    }
}
