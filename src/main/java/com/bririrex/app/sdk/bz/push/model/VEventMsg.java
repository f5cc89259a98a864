/*
 * Carries an activity event notice: the activity's id, theme and status, a message type, and a
 * JSON extension string whose keys are the two static constants. toString prints every field for
 * logging.
 */
package com.bririrex.app.sdk.bz.push.model;

/**
 * 位置：VEventMsg
 */

public class VEventMsg {
	public static String EVENT_USER_NICK_NAME_KEY = "userNickName";
	public static String EVENT_REASON_KEY = "reason";
	/**
	 * 活动id
	 */
	public long activityId;

	/**
	 * 活动标题
	 */
	public String activityTheme;

	/**
	 * 活动当前状态
	 */
	public int activityStatus;

	/**
	 * 消息类型
	 */
	public int msgType;

	/**
	 * 消息扩展字段,json{"userNickName":"...","reason":"..."}
	 */
	public String msgInfo;

	@Override
	public String toString() {
        return "VEventMsg{" +
				"activityId=" + activityId +
				", activityTheme='" + activityTheme + '\'' +
				", activityStatus=" + activityStatus +
				", msgType=" + msgType +
				", msgInfo='" + msgInfo + '\'' +
				'}';
	}


}
