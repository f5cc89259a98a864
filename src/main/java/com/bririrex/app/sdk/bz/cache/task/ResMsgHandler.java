/*
 * Routes camera commands and mailbox messages about events to ResMsgHelper, which does the parsing
 * and the cache updates. The constructor reads the media cache manager from the SdkCore singleton,
 * so SdkCore must be set up before a handler is built. Responses with a nonzero fault number are
 * logged and dropped before any parsing.
 */
package com.bririrex.app.sdk.bz.cache.task;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.MediaCacheManager;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.command.CameraCommand;
import com.bririrex.app.sdk.command.CommandProvider;
import com.bririrex.app.sdk.mail.message.MailMsgType;
import com.bririrex.app.sdk.transport.message.DelayedMessage;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.utils.Logger;

import org.json.JSONObject;

public class ResMsgHandler implements CommandProvider {
    private MediaCacheManager cacheManager;
    private ResMsgHelper helper;
    
    public ResMsgHandler() {
        cacheManager = SdkCore.getInstance().mediaCacheManager;
        helper = new ResMsgHelper(this, cacheManager);
    }
    
    @Override
    public String getUrl(CameraCommand cmd) {
        return cmd.apiName;
    }

    @Override
    public String getUrlWithParams(CameraCommand cmd, DelayedMessage dm) {
        // Commands other than RES_EVENT_DEL get an empty string as their parameters.
        String result = "";
        switch (cmd) {
            case RES_EVENT_DEL:
                result = helper.buildEventJson(dm);
                break;
            default:
                break;
        }

        return result;
    }

    @Override
    public void onResponse(CameraCommand cmd, Response rsp){
        if (rsp.faultNo != 0) {
            Logger.d("ResMsgHandler", "faultNo:"+rsp.faultNo);
            return;
        }
        // Front and rear event queries share one parser, which reads the device from the response
        // config.
        switch (cmd) {
            case RES_EVENT_QUERY:
            case RES_EVENT_QUERY_REAR:
                helper.parseEventList(rsp);
                break;
            default:
                break;
        }
    }

    @Override
    public void onMessage(Device dev, Object msgType, JSONObject json) {
        // The cast assumes the caller passes a MailMsgType; any other type throws
        // ClassCastException here.
        MailMsgType type = (MailMsgType) msgType;
        switch (type) {
            case MSG_EventOccured:
                helper.handleEventOccured(dev, json);
                break;
            case MSG_DeleteEvent:
                helper.handleEventDeleted(dev, json);
                break;
            default:
                break;
        }
    }

}
