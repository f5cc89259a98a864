/*
 * Routes GPS commands and device mail messages to a GpsMsgHelper, which does the parsing and
 * updates the track service. For outgoing commands, getUrlWithParams builds a JSON body from the
 * message's extra payload. Replies to those commands come back through onResponse, keyed by the
 * same command. Unsolicited device notifications arrive through onMessage, keyed by a MailMsgType.
 * The handler keeps no state of its own beyond the one helper it creates.
 */
package com.bririrex.app.sdk.bz.gps.handler;

import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.command.CameraCommand;
import com.bririrex.app.sdk.command.CommandProvider;
import com.bririrex.app.sdk.mail.message.MailMsgType;
import com.bririrex.app.sdk.transport.message.DelayedMessage;
import com.bririrex.app.sdk.transport.message.Response;

import org.json.JSONObject;

/**
 * 处理gps相关消息
 */
public class GpsMsgHandler implements CommandProvider {

    /**
     * Built together with the handler, so the helper reads its track service at that same moment.
     */
    private GpsMsgHelper helper = new GpsMsgHelper();

    @Override
    public String getUrl(CameraCommand command) {
        // The endpoint is the command's apiName with nothing appended.
        return command.apiName;
    }

    @Override
    public String getUrlWithParams(CameraCommand command, DelayedMessage message) {
        // Commands other than the two below get an empty string, so no parameters are sent for
        // them.
        String queryParam = "";
        switch (command) {
        case GPS_SET_PACKBACK_FILE:
            queryParam = helper.buildTrackListJson(message);
            break;
        case GPS_SET_TrackDivideTime:
            queryParam = helper.buildDivideTimeJson(message);
            break;
        default:
            break;
        }
        return queryParam;
    }

    @Override
    public void onResponse(CameraCommand command, Response response) {
        // Commands not listed here are ignored, so a new query command needs its own case before
        // its reply is processed.
        switch (command) {
        // gps信息更新
        case GPS_STATE_QUERY:
            helper.handleGpsStateResponse(response);
            break;
        case GPS_FILE_TAR_QUERY:
            helper.handleGpsFileTarQuery(response);
            break;
        // 轨迹文件列表查询
        case TRACK_FILES_QUERY:
            helper.handleTrackFilesQuery(response);
            break;
        case GSENSOR_FILE_TAR_QUERY:
            helper.handleGsensorFileTarQuery(response);
            break;
        default:
            break;
        }
    }

    @Override
    public void onMessage(Device device, Object msgKey, JSONObject json) {
        // msgKey must be a MailMsgType; a key of any other type makes this cast throw.
        MailMsgType type = (MailMsgType) msgKey;
        switch (type) {
        // 更新GPS相关状态
        case MSG_GpsState:
            helper.updateGpsState(json);
            break;

        // 有效的GPS数据
        case MSG_GpsData:
            helper.handleGpsData(json);
            break;

        case MSG_GsensorData:
            helper.handleGsensorData(json);
            break;

        case MSG_SportPointData:
            helper.handleSportPointData(device, json);
            break;

        // Routed to a helper method with an empty body, so this message is accepted and dropped.
        case MSG_GpsDataReady:
            helper.handleGpsDataReady(json);
            break;

        // 添加Gpx文件，同步状态下添加到轨迹列表
        case MSG_AddGpxFile:
            helper.handleAddGpxFile(device, json);
            break;

        // 添加Git文件
        case MSG_AddGitFile:
            helper.handleAddGitFile(device, json);
            break;

        // 添加Gsx文件
        case MSG_AddGsxFile:
            helper.handleAddGsxFile(device, json);
            break;

        // 添加Gst文件
        case MSG_AddGstFile:
            helper.handleAddGstFile(device, json);
            break;

        default:
            break;
        }
    }
}
