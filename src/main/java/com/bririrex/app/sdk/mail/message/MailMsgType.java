/*
 * Maps mail message ids to a numeric category. MailMsgHandler uses that category, together with
 * the request's local port, to pick the service that receives the message. Each constant except
 * MSG_UNKNOW uses its own name as its msgId. fromMsgId resolves by constant name, so name and
 * msgId agree for every constant but that one. The categories used are 1, 2, 3, 5 and -1, and the
 * grouped comment marks 5 as the motion-tracking messages.
 */
package com.bririrex.app.sdk.mail.message;

import com.bririrex.app.sdk.utils.Logger;

/**
 * mail 消息类型
 */
public enum MailMsgType {
    MSG_PlaybackFileSwitched("MSG_PlaybackFileSwitched", 3),//文件切换
    /**
     * MailMsgHandler moves messages with this msgId to the front of its dispatch queue.
     */
    MSG_EventOccured("MSG_EventOccured", 2),//event事件
    MSG_DeleteEvent("MSG_DeleteEvent", 2),//删除event事件
    MSG_CameraCaptureDone("MSG_CameraCaptureDone",3), //相机拍照完成
    MSG_PlaybackListUpdate("MSG_PlaybackListUpdate",3),  //回放列表更新
    MSG_MMCWarning("MSG_MMCWarning",1),  //SD卡错误
    MSG_TopvdnStatus("MSG_TopvdnStatus", 1),//组视讯连接状态
    MSG_RecordSizeWarning("MSG_RecordSizeWarning", 1),  //SD卡满
    MSG_AssociateStart("MSG_AssociateStart", 1),//相机被组视讯关联
    MSG_PlaybackLiveSwitch("MSG_PlaybackLiveSwitch", 3),
    MSG_PowerDown("MSG_PowerDown", 1),
    MSG_ButtonMatch("MSG_ButtonMatch",1),
    MSG_ButtonBattery("MSG_ButtonBattery",1),
    MSG_CameraNeedUpdate("MSG_CameraNeedUpdate",1),
    MSG_PbResolutionChanged("MSG_PbResolutionChanged", 3),
    MSG_SetRouterAuth("MSG_SetRouterAuth", 1),
    MSG_UpdateFailed("MSG_UpdateFailed", 1),
    MSG_RecordStatusChanged("MSG_RecordStatusChanged", 1),
    MSG_TrackInfoChanged("MSG_TrackInfoChanged", 1),
    MSG_EDogStatusChanged("MSG_EDogStatusChanged", 1),
    MSG_BindWifiBegin("MSG_BindWifiBegin", 1),
    MSG_BindWifiResult("MSG_BindWifiResult", 1),
    MSG_OtherWifiStateChanged("MSG_OtherWifiStateChanged", 1),
    MSG_ModuleState("MSG_ModuleState", 1),
    MSG_CallTopVdnMedia("MSG_CallTopVdnMedia", 1),
    MSG_RearCamStateChanged("MSG_RearCamStateChanged", 1),
    MSG_WiFi_To_Sta("MSG_WiFi_To_Sta", 1),
    MSG_4GStatusChange("MSG_4GStatusChange",1),
    MSG_4GPlugStatus("MSG_4GPlugStatus",1),
    // 运动追踪相关消息
    MSG_GpsState("MSG_GpsState", 5),
    MSG_GpsData("MSG_GpsData",5),
    MSG_GsensorData("MSG_GsensorData",5),
    MSG_SportPointData("MSG_SportPointData",5),
    MSG_GpsDataReady("MSG_GpsDataReady",5),
    MSG_AddGpxFile("MSG_AddGpxFile",5),
    MSG_AddGitFile("MSG_AddGitFile",5),
    MSG_AddGsxFile("MSG_AddGsxFile",5),
    MSG_AddGstFile("MSG_AddGstFile",5),
    MSG_GyroData("MSG_GyroData",5),

    /**
     * Its msgId "msg_unknow" differs from its name, so fromMsgId("msg_unknow") returns null while
     * fromMsgId("MSG_UNKNOW") returns this constant.
     */
    MSG_UNKNOW("msg_unknow", -1);
    /**
     * Public and not final, so an assignment anywhere changes the value for every use of the
     * constant.
     */
    public String msgId;
    public int category;

    MailMsgType(String msgId, int category) {
        this.msgId = msgId;
        this.category = category;
    }

    public static MailMsgType fromMsgId(String msgId) {
        MailMsgType type = null;
        try {
            // valueOf needs the exact, case-sensitive constant name. An unknown name throws
            // IllegalArgumentException and null throws NullPointerException, and both are caught
            // below.
            type = MailMsgType.valueOf(msgId);
        } catch (Exception e) {
            Logger.e("MailMsg", "unknow msg:" + msgId);
        }
        // Null for any unmatched id; MSG_UNKNOW comes back only for that exact name.
        return type;
    }
}
