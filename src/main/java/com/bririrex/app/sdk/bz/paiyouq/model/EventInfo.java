/*
 * Holds an event's id, type, area, participant limit and count, end time, participants and a
 * Resfrag, and carries it through Parcel, Java serialization and JSON. The Parcel constructor and
 * writeToParcel share one field order. upDate refreshes an existing instance from a newer copy.
 * compareTo orders events by Resfrag status, then commit date, then end time. equals and hashCode
 * identify an event by its id together with its end time.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.List;

public class EventInfo implements Parcelable, Serializable, Comparable<EventInfo> {

    private static final long     serialVersionUID = 8720535488602063250L;
    public int                    type             = 1;
    public long                   id               = -1;
    /**
     * New events use SHENZHENG_CITYCODE until a parcel or JSON supplies another code.
     */
    public int                    areaCode         = CityCode.SHENZHENG_CITYCODE;
    /**
     * Mapped to the JSON property userNum rather than the field name.
     */
    @JsonProperty("userNum")
    public int                    userLimitNum     = 0;
    public int                    hasJoinUser      = 0;                             // 参与人数
    public long                   endTime;                                          // 结束时间
    public List<User>             participateUsers;
    public Resfrag                resfrag;
    public int                    apply;
    public String                 contactInfo;
    @JsonIgnore
    public boolean                isDelete;

    public EventInfo() {
        // The no-arg constructor always creates a Resfrag, which compareTo dereferences on both
        // sides.
        resfrag = new Resfrag();
    }

    /**
     * Reads values in the same order that writeToParcel writes them, and isDelete comes back true
     * only for the stored int 1.
     */
    protected EventInfo(Parcel in) {
        this.id = in.readLong();
        this.type = in.readInt();
        this.areaCode = in.readInt();
        this.userLimitNum = in.readInt();
        this.hasJoinUser = in.readInt();
        this.endTime = in.readLong();
        this.apply = in.readInt();
        resfrag = in.readParcelable(getClass().getClassLoader());
        this.participateUsers = in.readArrayList(User.class.getClassLoader());
        this.contactInfo = in.readString();
        this.isDelete = in.readInt() == 1;
    }

    public void upDate(EventInfo info) {
        // A null argument leaves this object unchanged. Otherwise every field except id,
        // participateUsers and isDelete is copied, and resfrag is shared by reference rather than
        // cloned, so later changes to it show in both events.
        if (info != null) {
            this.type = info.type;
            this.areaCode = info.areaCode;
            this.userLimitNum = info.userLimitNum;
            this.hasJoinUser = info.hasJoinUser;
            this.endTime = info.endTime;
            this.apply = info.apply;
            this.resfrag = info.resfrag;
            this.contactInfo = info.contactInfo;
        }
    }

    @JsonIgnore
    public String getWebLink() {
        // Inserts the event id as the state parameter of a fixed authorization URL. Passing it
        // through String.valueOf keeps MessageFormat from applying number grouping, so id 12345
        // stays "12345" rather than "12,345".
        return MessageFormat.format("https://open.weixin.qq.com/connect/oauth2/authorize?appid=YOUR_WECHAT_APP_ID&" +
                "redirect_uri=http%3A%2F%2Fwww.app.example/appweb/active/smAct.html&response_type=code&"+
                "scope=snsapi_userinfo&state={0}#wechat_redirect", String.valueOf(id));
    }

    @Override
    public int compareTo(EventInfo o) {
        // 状态 8、7、10、6 依次排在前面
        if (this.resfrag.status == 8 && o.resfrag.status != 8) {
            return -1;
        }
        else if (o.resfrag.status == 8 && this.resfrag.status != 8) {
            return 1;
        }
        if (this.resfrag.status == 7 && o.resfrag.status != 7) {
            return -1;
        }
        else if (o.resfrag.status == 7 && this.resfrag.status != 7) {
            return 1;
        }
        if (this.resfrag.status == 10 && o.resfrag.status != 10) {
            return -1;
        }
        else if (o.resfrag.status == 10 && this.resfrag.status != 10) {
            return 1;
        }
        if (this.resfrag.status == 6 && o.resfrag.status != 6) {
            return -1;
        }
        else if (o.resfrag.status == 6 && this.resfrag.status != 6) {
            return 1;
        }
        // At equal rank, differing commit dates are settled by Resfrag.compareTo; equal commit
        // dates fall through to end time, with the earlier event first.
        if (this.resfrag.commitDate != o.resfrag.commitDate) {
            return resfrag.compareTo(o.resfrag);
        }
        long diff = this.endTime - o.endTime;
        // Maps the sign of the difference to -1, 0 or 1, so end times 500 and 800 give a diff of
        // -300 and a result of -1.
        return diff > 0 ? 1 : (diff >= 0 ? 0 : -1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeInt(this.type);
        dest.writeInt(this.areaCode);
        dest.writeInt(this.userLimitNum);
        dest.writeInt(this.hasJoinUser);
        dest.writeLong(this.endTime);
        dest.writeInt(this.apply);
        dest.writeParcelable(this.resfrag, 0);
        // participateUsers is written as a generic list and read back by readArrayList using
        // User's class loader.
        dest.writeList(this.participateUsers);
        dest.writeString(this.contactInfo);
        dest.writeInt(this.isDelete ? 1 : 0);
    }

    public static final Parcelable.Creator<EventInfo> CREATOR = new Parcelable.Creator<EventInfo>() {
        @Override
        public EventInfo createFromParcel(Parcel source) {
            return new EventInfo(source);
        }

        @Override
        public EventInfo[] newArray(int size) {
            return new EventInfo[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof EventInfo)) return false;

        EventInfo other = (EventInfo) obj;
        // Identity is id plus endTime only, matching hashCode, so fields such as type or resfrag
        // do not affect equality.
        if (this.id != other.id) return false;
        if ((this.endTime != other.endTime)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Folds each long's upper 32 bits into its lower ones before combining the two with 31.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "EventInfo{" +
                "type=" + type +
                ", id=" + id +
                ", areaCode=" + areaCode +
                ", userLimitNum=" + userLimitNum +
                ", hasJoinUser=" + hasJoinUser +
                ", endTime=" + endTime +
                ", participateUsers=" + participateUsers +
                ", resfrag=" + resfrag +
                ", apply=" + apply +
                ", contactInfo='" + contactInfo + '\'' +
                ", isDelete=" + isDelete +
                '}';
    }
}
