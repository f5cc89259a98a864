package com.bririrex.app.sdk;

/**
 * 全局消息ID（onMessage(what, obj)的what）。每个值必须唯一：SplashActivity启动时检查重复。
 */
public class GlobalMsgID {
    public static final int PHONE_INTERNET_CONNECTED = 131841;
    public static final int DEVICE_VIDEO_REGION_GET_STATUS = 262151;
    public static final int DEVICE_ADD_GET_ALL_INFO = 263172;
    public static final int PARKING_LOCAL_ALARM_SHOW_DLG = 917511;
    public static final int USER_UNAUTHOR_POLICY = 987142;
    public static final int VOD_CALL_REQUEST = 1114121;
}
