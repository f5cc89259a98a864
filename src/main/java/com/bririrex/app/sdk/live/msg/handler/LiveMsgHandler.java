/*
 * Routes camera commands and pushed device messages for live view and playback. getUrlWithParams
 * turns a queued message's extra into a request body for each command, onResponse parses
 * successful replies into device state or hands them to the live manager, and onMessage forwards
 * pushed events to the matching handler. All building and parsing is delegated to one helper
 * instance held in a field, and each response's config is expected to be the Device the command
 * targeted.
 */
package com.bririrex.app.sdk.live.msg.handler;

import com.bririrex.app.sdk.GlobalMsgID;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.live.msg.file.PlaybackFileInfo;
import com.bririrex.app.sdk.command.CameraCommand;
import com.bririrex.app.sdk.command.CommandProvider;
import com.bririrex.app.sdk.mail.message.MailMsgType;
import com.bririrex.app.sdk.transport.message.DelayedMessage;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.utils.Logger;

import java.util.List;

import org.json.JSONObject;

public class LiveMsgHandler implements CommandProvider {
    /**
     * The helper has no fields of its own, so this single instance serves every command and
     * message.
     */
    LiveMsgHandlerHelper helper = new LiveMsgHandlerHelper();

    @Override
    public String getUrl(CameraCommand command) {

        // The plain URL is only the command's API name; parameters are attached separately through
        // getUrlWithParams.
        return command.apiName;
    }

    @Override
    public String getUrlWithParams(CameraCommand command, DelayedMessage message) {
        // Commands not listed below return this empty string.
        String url = "";
        switch (command) {

            case LIVE_VIDEO_CAP_SET:
                url = helper.buildCapSetJson(message);
                break;
            case SET_VIDEO_LOCK:
                url = helper.buildLockJson(message);
                break;
            case PLAYBACK_LIVE_SWITCH:
                // PLAYBACK_LIVE_SWITCH needs a JSONObject in extra, while
                // VIDEO_RECORD_SETCLIPREGION sends whatever extra's toString gives.
                url = helper.toJsonString(message);
                break;
            case VIDEO_RECORD_SETCLIPREGION:
                url = helper.toStringValue(message);
                break;
            case VIDEO_RECORD_OPT:
                url = helper.buildRecordStatusJson(message);
                break;
            default:

                break;
        }
        return url;
    }

    @Override
    public void onResponse(CameraCommand command, Response response) {

        // Any nonzero fault number stops processing: device state is left as it was, nothing is
        // dispatched, and the fault is only logged.
        if (response.faultNo != 0) {
            Logger.d("LiveMsgHandler", "faultNo:" + response.faultNo);
            return;
        }
        // Every branch below relies on config being the Device the command was sent to.
        Device device = (Device) response.config;

        switch (command) {

            case LIVE_VIDEO_CAP_REQ:
                // prepareLiveInfo fills the existing streamConfig in place and returns that same
                // object, so the reference stays unchanged.
                device.streamConfig = helper.prepareLiveInfo(response);
                break;

            case PLAYBACK_FILE_LIST_QUERY:
            case PLAYBACK_FILE_LIST_QUERY_POST_CAM: {
                // A null list means a non-JSON reply or no file entries; then neither the stored
                // list nor listeners change.
                List<PlaybackFileInfo> fileInfoList = helper.parsePlaybackFiles(response);
                if (fileInfoList != null) {
                    SdkCore.getInstance().liveMgr.setPlaybackList(device, fileInfoList);
                    // Only the root device notifies listeners, with code 0; a child device just
                    // has its list stored.
                    if (device.getRootDevice().equals(device)) {
                        SdkCore.getInstance().liveMgr.notifyPlaybackListChanged(0, fileInfoList);
                    }

                }
            }
            break;

            case LIVE_MODE_QUERY:
                helper.updateLiveMode(response);
                break;
            case QUERY_VIDEO_LOCK_LIST:
                // Later readers of this response see the parsed VideoFile list instead of the raw
                // payload.
                response.payload = helper.parseLockList(response);
                break;

            case VIDEO_RECORD_GETCLIPREGION:
                // The clip region reply is passed on unparsed to live manager listeners.
                SdkCore.getInstance().liveMgr.dispatch(GlobalMsgID.DEVICE_VIDEO_REGION_GET_STATUS, response);
                break;
            default:
                break;
        }

    }

    @Override
    public void onMessage(Device device, Object type, JSONObject json) {
        // type is cast to MailMsgType; message types not listed are ignored.
        switch ((MailMsgType) type) {

            case MSG_PlaybackFileSwitched:
                helper.handleFileSwitched(device, json);
                break;

            case MSG_PlaybackListUpdate:
                helper.handlePlaybackListUpdate(device, json);
                break;
            case MSG_PlaybackLiveSwitch:
                helper.handlePlaybackLiveSwitch(device, json);
                break;
            case MSG_PbResolutionChanged:
                helper.handleResolutionChanged(device, json);
                break;
            case MSG_CameraCaptureDone:
                helper.handleCameraCaptureDone(device,json);
                break;
            default:
                break;
        }

    }
}
