/*
 * Turns a raw push payload into a VPushMsg through a Jackson mapper created on first use. The
 * class-level lock makes callers share one mapper in turn. Text that fails to parse is kept whole
 * as the content.
 */
package com.bririrex.app.sdk.bz.push.parse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.Logger;

/**
 * 推送消息解析
 */
public class PushMsgParser {
    private static String TAG = "VPushMsgHandler";
    private static ObjectMapper mapper = null;

    public synchronized static VPushMsg parse(String msgContent) {
        if (mapper == null) {
            mapper = JsonUtils.createMapper();
        }
        // Null or empty input returns null before any parsing.
        if (msgContent == null || msgContent.length() == 0)
            return null;
        VPushMsg newPushMsg = new VPushMsg();
        try {
            newPushMsg = mapper.readValue(msgContent, VPushMsg.class);
        } catch (Exception e) {
            Logger.e(TAG, "fomat error :newPushMsg=" + msgContent);
            newPushMsg.msgContent = msgContent;
        }
        // Overwrites any parsed time with the local arrival time, and any parsed pushId with a
        // fixed value.
        newPushMsg.msgCreatTime = System.currentTimeMillis();
        newPushMsg.pushId = "defualt";
        Logger.verbose(TAG, newPushMsg.toString());
        return newPushMsg;
    }
}
