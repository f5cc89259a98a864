/*
 * Command provider for the service process. It maps a command to its apiName as the URL, returns
 * an empty URL whenever parameters are involved, and passes login-session and event-query
 * responses to BgMsgHandlerHelper.
 */
package com.bririrex.app.sdk.sync.msghandler;

import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.command.CameraCommand;
import com.bririrex.app.sdk.command.CommandProvider;
import com.bririrex.app.sdk.transport.message.DelayedMessage;
import com.bririrex.app.sdk.transport.message.Response;

import org.json.JSONObject;

/**
 * service process msg handle
 *
 */
public class BgMsgHandler implements CommandProvider {
    private BgMsgHandlerHelper helper = new BgMsgHandlerHelper();

    @Override
    public String getUrl(CameraCommand command) {
        return command.apiName;
    }

    @Override
    public String getUrlWithParams(CameraCommand command, DelayedMessage message) {
        String result = "";
        // No case is listed, so every command returns the empty string.
        switch (command) {
            default:
                break;
        }
        return result;
    }

    @Override
    public void onResponse(CameraCommand command, Response response) {
        // Only these two commands are handled; responses to any other command are ignored.
        switch (command) {
            case DEV_LOGIN_SESSION_REQ:
                helper.applySessionId(response);
                break;
            case RES_EVENT_QUERY:
                helper.handleEventList(response);
                break;
        }
    }

    @Override
    public void onMessage(Device device, Object config, JSONObject message) {

    }
}
