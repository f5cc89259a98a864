package com.bririrex.app.sdk.messages;

import com.bririrex.app.sdk.mail.message.MailMsgType;

/**
 * NVT 设备经 3333 端口主动通知的状态码，对应到同义的 mail 消息；flag 为处理它的服务类别
 */
public enum WifiMsgCode {
    RECORD_STARTED(1, MailMsgType.MSG_RecordStatusChanged, "record_status", "on"),
    RECORD_STOPPED(2, MailMsgType.MSG_RecordStatusChanged, "record_status", "off"),
    POWER_OFF(6, MailMsgType.MSG_PowerDown, null, null),
    MOVIE_FULL(-7, MailMsgType.MSG_RecordSizeWarning, null, null),
    MOVIE_WR_ERROR(-8, MailMsgType.MSG_MMCWarning, "error_code", "-8"),
    MOVIE_SLOW(-9, MailMsgType.MSG_MMCWarning, "error_code", "-9"),
    STORAGE_FULL(-11, MailMsgType.MSG_RecordSizeWarning, null, null);

    public final int code;
    public final MailMsgType msgType;
    public final int flag;
    /** 转成 mail 消息时带的键值，无则为 null */
    public final String key;
    public final String value;

    WifiMsgCode(int code, MailMsgType msgType, String key, String value) {
        this.code = code;
        this.msgType = msgType;
        this.flag = msgType.category;
        this.key = key;
        this.value = value;
    }

    /** 未知的码为 null */
    public static WifiMsgCode fromCode(int code) {
        for (WifiMsgCode c : values()) {
            if (c.code == code) {
                return c;
            }
        }
        return null;
    }
}
