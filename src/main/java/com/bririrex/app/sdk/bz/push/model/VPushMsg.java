/*
 * Models a push message that can cross processes as a Parcelable and be stored through Java
 * serialization, with extentObj left out as transient. Equality uses id, type and content, and the
 * ordering puts the newest creation time first. getMsgLinkStoryId matches msgLink against the
 * ResUrlPattern regex and reads the digits after /res/ as a story id, which isStoryType tests. The
 * Creator and writeToParcel must handle the same fields in the same order. pushType, msgIsShowTop
 * and extentObj are not parcelled and come back as their defaults.
 */
package com.bririrex.app.sdk.bz.push.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 位置：VPushMsg
 */

public class VPushMsg implements Parcelable, Serializable,Comparable<VPushMsg> {

	/**
	 * Values for pushType; in this class pushType is read only by toString.
	 */
	public final static int PUSH_TYPE_ONLY_TRANSMISSION = 0; // 只有透传消息
	public final static int PUSH_TYPE_NOTIFICATION_AND_TRANSMISSION = 1; // 有系统通知和透传消息
	private static final long serialVersionUID = 7442601019241774332L;
	private static String TAG = "VPushMsg";
	/**
	 * Compared against eventType, not msgType, by isSimActivite; eventType defaults to -1, so a
	 * new message matches neither value.
	 */
	public static int MSG_TYPE_SIM_ACTIVATE = 1; //接收到sim卡
	public static int MSG_TYPE_SIM_CHANGE = 2; //收到服务器通知sim卡有改动

	public int pushType;
	// 接受消息的目标用户
	public User targetUser;
	// 接受消息的目标用户设备id
	public String pushId;
	// 消息id
	public long msgId;
	// 消息类型
	public int msgType;
	// 消息主题
	public String msgTheme;
	// 消息内容
	public String msgContent;
	// 消息生成时间
	public long msgCreatTime = 0l;
	// 是否在消息列表显示new
	public boolean msgIsNew = true;
	// 在消息列表列表是否置顶，优先于时间的显示
	public boolean msgIsShowTop = false;
	// 是否是私有信息
	public boolean isPrivate = true;
	// 该消息是否已经被查看
	public boolean isViewed;
	// 消息连接地址 例如视频连接
	public String msgLink;
	// 扩展预留参数，暂时放json数据
	public String extend;
	// 扩展对象
	public transient Object extentObj;
	// 对应iccid,与type控制当拨号成功 时回调刷新
	public int eventType = -1;
	public String iccid;

	public void setMsgTheme(String msgTheme) {
		this.msgTheme = msgTheme;
	}

	public VPushMsg() {

	}

	/**
	 * Sets only id and content; other fields keep their declared defaults, such as eventType -1
	 * and msgIsNew true.
	 */
	public VPushMsg(long msgId, String msgContent) {
		super();
		this.msgId = msgId;
		this.msgContent = msgContent;
	}

	/**
	 * 此消息是否为sim卡激活
     */
	public boolean isSimActivite(){
		return eventType == MSG_TYPE_SIM_ACTIVATE;
	}
	/**
	 * 设置目标用户身份
	 * 
	 * @param targetUser
	 */
	public void setTargetUser(User targetUser) {
		this.targetUser = targetUser;
	}

	/**
	 * 设置目标用户登录设备id
	 * 
	 * @param pushId
	 */
	public void setPushId(String pushId) {
		this.pushId = pushId;
	}

	/**
	 * 该消息的id
	 * 
	 * @param msgId
	 */
	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	/**
	 * 消息内容
	 * 
	 * @param msgContent
	 */
	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	/**
	 * 消息的创建（接收）时间
	 * 
	 * @param msgCreatTime
	 */
	public void setMsgCreatTime(long msgCreatTime) {
		this.msgCreatTime = msgCreatTime;
	}

	/**
	 * 剧集消息
	 */
	public boolean isStoryType() {
		// True only when the link yields a positive id, so the -1 from a failed match, or a link
		// ending in /res/0, is not a story.
		return getMsgLinkStoryId() > 0;
	}

	public long getMsgLinkStoryId() {
		Logger.verbose(TAG, "msgLink=" + msgLink);
		if (!StringUtils.isEmpty(msgLink)) {
			Logger.verbose(TAG, "RES_URL_PATTERN=" + ResUrlPattern.resUrlRegex);
			Pattern pattern = Pattern.compile(ResUrlPattern.resUrlRegex);
			Matcher matcher = pattern.matcher(msgLink);
			if (matcher.matches()) {
				String resIdStr = matcher.group(9);
				if (!StringUtils.isEmpty(resIdStr)) {
					// A digit run beyond the long range makes Long.valueOf here throw
					// NumberFormatException before parseLong runs.
					Logger.verbose(TAG, "ID="+resIdStr+":"+Long.valueOf(resIdStr));
					return Long.parseLong(resIdStr);
				}
			}
		}
		return -1;
	}

	@Override
	public boolean equals(Object other) {
		// Two messages are equal when id, type and content all match; a null content equals only
		// another null content.
		if (other != null && other instanceof VPushMsg) {
			VPushMsg otherMsg = (VPushMsg) other;
			if (msgId == otherMsg.msgId && msgType == otherMsg.msgType) {

				return (msgContent != null) ? msgContent.equals(otherMsg.msgContent) : otherMsg.msgContent == null;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal messages hash alike. The cast truncates
		// msgId to int before multiplying, so msgId 3, type 2 and null content give 3002.
		if (msgContent == null) {
			// With null content, msgId 0 and type 0 hash to 0, so such messages that compare
			// equal by equals also hash the same.
			return (int) msgId * 1000 + msgType * 1;
		}
		return (int) msgId * 1000 + msgType * 1 + msgContent.hashCode();
	}

	@Override
	public String toString() {
		return "VPushMsg{" +
                "pushType=" + pushType +
                ", targetUser=" + targetUser +
                ", pushId='" + pushId + '\'' +
                ", msgId=" + msgId +
                ", msgType=" + msgType +
                ", msgTheme='" + msgTheme + '\'' +
                ", msgContent='" + msgContent + '\'' +
                ", msgCreatTime=" + msgCreatTime +
                ", msgIsNew=" + msgIsNew +
                ", msgIsShowTop=" + msgIsShowTop +
                ", isPrivate=" + isPrivate +
                ", isViewed=" + isViewed +
                ", msgLink='" + msgLink + '\'' +
                ", extend='" + extend + '\'' +
                ", extentObj=" + extentObj +
				", eventType=" + eventType +
				", iccid='" + iccid + '\'' +
                '}';
	}

	// 按消息生成时间倒序排列
	@Override
	public int compareTo(VPushMsg other) {
		// An older message returns 1 and sorts after: times 100 against 200 give 1, equal times
		// give 0, and a null other gives -1.
		if (other != null && (msgCreatTime - other.msgCreatTime) <= 0) {
			if ((msgCreatTime - other.msgCreatTime) == 0)
				return 0;
			else
				return 1;
		}
		return -1;
	}

	// Parcelable BEGIN
	public static final Parcelable.Creator<VPushMsg> CREATOR = new Parcelable.Creator<VPushMsg>() {

		@Override
		public VPushMsg createFromParcel(Parcel parcel) {
			return createMsg(parcel);
		}

		public VPushMsg createMsg(Parcel parcel) {
			// Class loader used to find the Creator of the parcelled User.
			ClassLoader cl = getClass().getClassLoader();
			VPushMsg msg = new VPushMsg();
			msg.msgId = parcel.readLong();
			msg.targetUser = (User) parcel.readParcelable(cl);
			msg.pushId = parcel.readString();
			msg.msgTheme = parcel.readString();
			msg.msgCreatTime = parcel.readLong();
			msg.msgType = parcel.readInt();
			// Booleans travel as ints, 1 meaning true and any other value false.
			msg.msgIsNew = ((parcel.readInt() == 1) ? true : false);
			msg.isPrivate = ((parcel.readInt() == 1) ? true : false);
			msg.isViewed = ((parcel.readInt() == 1) ? true : false);
			msg.msgContent = parcel.readString();
			msg.msgLink = parcel.readString();
			msg.extend = parcel.readString();
			msg.eventType = parcel.readInt();
			msg.iccid = parcel.readString();
			return msg;
		}

		@Override
		public VPushMsg[] newArray(int size) {
			return createArray(size);
		}

		public VPushMsg[] createArray(int size) {
			return new VPushMsg[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		parcel.writeLong(msgId);
		// Nested flags are always 0, whatever flag value the caller passed.
		parcel.writeParcelable(targetUser, 0);
		parcel.writeString(pushId);
		parcel.writeString(msgTheme);
		parcel.writeLong(msgCreatTime);
		parcel.writeInt(msgType);
		parcel.writeInt(msgIsNew ? 1 : 0);
		parcel.writeInt(isPrivate ? 1 : 0);
		parcel.writeInt((isViewed) ? 1 : 0);
		parcel.writeString(msgContent);
		parcel.writeString(msgLink);
		parcel.writeString(extend);
		parcel.writeInt(eventType);
		parcel.writeString(iccid);
	}
	// Parcelable END

}
