/*
 * Describes one rule for gaining experience or points, passed between Android components as a
 * Parcelable and also Serializable. writeToParcel and the Parcel constructor must write and read
 * the same fields in the same order: id, des, maxNumber, type, rule, code, use, detailDes. Adding
 * a field means changing both. id is skipped by Jackson but still travels in the Parcel.
 */
package com.bririrex.app.sdk.bz.usermgr.model.grade;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * @ClassName: AddRule
 * @Description: 经验值和积分增加规则
 */
public class AddRule implements Parcelable, Serializable {
    /** ddppoint 规则 */
    public static final int TYPE_DDPPOINT_RULE = 1;
    /** 经验值规则 */
    public static final int TYPE_EXP_RULE = 0;

    public static final int SHARE_RESFRAG = 1028;
    public static final int SHARE_WECHAT_WEIBO = 1029;
    public static final int LOGIN_CONTINUOUS = 1035;
    public static final int COMMENT_RESFRAG = 1036;
    public static final int SHARE_IMG_RES = 1037;

    public static final int BIND_PHONE = 2024;
    public static final int UPLOAD_HEAD = 2025;
    public static final int UPDATE_LOCATION = 2026;
    public static final int FILL_SIGNER = 2027;

    /**
     * 启动app使用时长
     */
    public static final int CODE_APP_USED_TIME = 21;
    public static final int CODE_DEV_USED_TIME = 22;

    /**
     * Changing this makes previously serialized AddRule streams fail to deserialize.
     */
    private static final long serialVersionUID = 4271797359469682379L;
    /**
     * 描述
     */
    public String des;
    /**
     * 详细描述
     */
    public String detailDes;
    /**
     * 最大次数
     */
    public double maxNumber;
    /**
     * code值
     */
    public int code;
    /**
     * 规则分类（0：增加经验值规则 ；1：增加积分规则-DDPPoint）
     */
    public int type;
    /**
     * 规则值（代表规则可获得的积分数量或者经验值）
     */
    public double rule;
    @JsonIgnore
    public long id;
    /**
     * 目前所获取的次数
     */
    public int use;

    /**
     * Returns 0 because no file descriptors are written to the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.des);
        dest.writeDouble(this.maxNumber);
        dest.writeInt(this.type);
        dest.writeDouble(this.rule);
        dest.writeInt(this.code);
        dest.writeInt(this.use);
        dest.writeString(this.detailDes);
    }

    /**
     * Explicit no-argument constructor, needed because declaring the Parcel constructor removes
     * the implicit one.
     */
    public AddRule() {
        super();
    }

    protected AddRule(Parcel in) {
        this.id = in.readLong();
        this.des = in.readString();
        this.maxNumber = in.readDouble();
        this.type = in.readInt();
        this.rule = in.readDouble();
        this.code = in.readInt();
        this.use = in.readInt();
        this.detailDes = in.readString();
    }

    /**
     * Android finds this public static CREATOR by name to rebuild instances; createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<AddRule> CREATOR = new Parcelable.Creator<AddRule>() {
        @Override
        public AddRule createFromParcel(Parcel source) {
            return new AddRule(source);
        }

        @Override
        public AddRule[] newArray(int size) {
            return new AddRule[size];
        }
    };
}
