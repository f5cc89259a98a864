/*
 * Turns device GPS traffic into updates on the shared TrackService. It builds JSON request bodies
 * for outgoing commands, parses query replies into sorted file-name lists, and turns live NMEA
 * sentences, g-sensor data and sport data into current-point updates. File names always go through
 * updateTrackList, whose four list slots hold .git, .gpx, .gst and .gsx names in that order, with
 * null for any slot a call leaves alone. Single-file notifications are applied only while the
 * service reports that it is syncing.
 */
package com.bririrex.app.sdk.bz.gps.handler;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.gps.model.GpsGgaInfo;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.gps.model.GpsTrack;
import com.bririrex.app.sdk.bz.gps.model.SensorData;
import com.bririrex.app.sdk.bz.gps.model.TimeSpanInfo;
import com.bririrex.app.sdk.bz.track.service.TrackService;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.transport.message.DelayedMessage;
import com.bririrex.app.sdk.transport.message.JsonResponse;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * sdk底层回调相关帮助类
 *
 */
public class GpsMsgHelper {

    /**
     * Read once from the SdkCore singleton when the helper is created, so SdkCore must already
     * hold its track service then, and a later replacement is not seen here.
     */
    private TrackService trackService = SdkCore.getInstance().trackService;


    /**
     * 生成回传目标文件json
     * @param msg
     */
    public String buildTrackListJson(DelayedMessage msg) {
        // Produces a body such as {"data":[{"start_time":s,"end_time":e}]}, with one object per
        // TimeSpanInfo in list order; msg.extra must be a non-null ArrayList of TimeSpanInfo. Only
        // JSONException is caught, and in that case whatever was already put is returned, for
        // example "{}".
        JSONObject jsonObj = new JSONObject();
        try {
            JSONArray jsArray = new JSONArray();
            ArrayList<TimeSpanInfo> list = (ArrayList<TimeSpanInfo>) msg.extra;
            for (TimeSpanInfo timeSpanInfo : list) {
                JSONObject obj = new JSONObject();
                obj.put("start_time", timeSpanInfo.getStartStr());
                obj.put("end_time", timeSpanInfo.getEndStr());
                jsArray.put(obj);
            }
            jsonObj.put("data", jsArray);
        } catch (JSONException e) {
            Logger.d("MapMsgHandlerHelper", "", e);
        }
        return jsonObj.toString();
    }
    
    public String buildDivideTimeJson(DelayedMessage msg) {
        // Produces {"divide_time":n} from the Integer held in msg.extra.
        JSONObject jsonObj = new JSONObject();
        try {
            Integer divideTime = (Integer) msg.extra;
            jsonObj.put("divide_time", divideTime);
        } catch (JSONException e) {
            Logger.d("MapMsgHandlerHelper", "", e);
        }
        return jsonObj.toString();
    }

    /**
     * 处理设备gps状态信息
     * @param response
     */
    public void handleGpsStateResponse(Response response) {
        if (response instanceof JsonResponse) {
            JsonResponse resp = (JsonResponse) response;
            updateGpsState(resp.json);
        }
    }

    /**
     * 在线轨迹文件查询响应
     * @param response
     */
    public void handleGpsFileTarQuery(Response response) {
        if (response instanceof JsonResponse) {
            JsonResponse resp = (JsonResponse) response;
            // Each entry is an object whose "name" holds a file name. A missing or empty array
            // returns early, so the existing track list is left unchanged rather than cleared.
            JSONArray jsArray = resp.json.optJSONArray("file");
            if (jsArray == null || jsArray.length() == 0)
                return;
            ArrayList<String> gitList = new ArrayList<String>();
            ArrayList<String> gpxList = new ArrayList<String>();
            for (int i = 0; i < jsArray.length(); i++) {
                String key = jsArray.optJSONObject(i).optString("name");
                // Names that are empty or fail GpsTrack's name check are skipped. Valid names with
                // any extension other than .git or .gpx are dropped by the branches below.
                if(StringUtils.isEmpty(key) || !GpsTrack.isValidTrackName(key)) {
                    continue;
                }
                if (key.endsWith(".git")) {
                    gitList.add(key);
                } else if (key.endsWith(".gpx")) {
                    gpxList.add(key);
                }
            }
            // Both lists are sorted before they reach the track service; what the true flag means
            // is defined by StringUtils.
            StringUtils.sortStrings(gitList, true);
            StringUtils.sortStrings(gpxList, true);
            // resp.config must be the Device the query was sent to; the .gst and .gsx slots are
            // left null.
            trackService.updateTrackList((Device) resp.config, gitList, gpxList, null, null);
        }
    }

    /**
     * 在线轨迹文件查询响应（Gst、Gsx文件）
     * @param response
     */
    public void handleGsensorFileTarQuery(Response response) {
        if (response instanceof JsonResponse) {
            JsonResponse resp = (JsonResponse) response;
            // Same reply shape as the .git/.gpx query, but only .gst and .gsx names are kept, and
            // they are passed in the last two slots.
            JSONArray jsArray = resp.json.optJSONArray("file");
            if (jsArray == null || jsArray.length() == 0)
                return;
            ArrayList<String> gstList = new ArrayList<String>();
            ArrayList<String> gsxList = new ArrayList<String>();
            for (int i = 0; i < jsArray.length(); i++) {
                String key = jsArray.optJSONObject(i).optString("name");
                if(StringUtils.isEmpty(key) || !GpsTrack.isValidTrackName(key)) {
                    continue;
                }
                if (key.endsWith(".gst")) {
                    gstList.add(key);
                } else if (key.endsWith(".gsx")) {
                    gsxList.add(key);
                }
            }
            StringUtils.sortStrings(gstList, true);
            StringUtils.sortStrings(gsxList, true);
            trackService.updateTrackList((Device) resp.config, null, null, gstList, gsxList);
        }
    }

    /**
     * 从设备文件中添加轨迹文件响应处理
     * @param response
     */
    public void handleTrackFilesQuery(Response response) {
        if (response instanceof JsonResponse) {
            JsonResponse resp = (JsonResponse) response;
            // Here the key is "files" and each element is a plain string, not an object; the names
            // go to addFileTracks without a name check or sorting.
            JSONArray files = resp.json.optJSONArray("files");
            if (files == null || files.length() == 0)
                return;
            ArrayList<String> alist = new ArrayList<String>();
            for (int i = 0; i < files.length(); i++) {
                String file = files.optString(i);
                alist.add(file);
            }
            trackService.addFileTracks((Device)resp.config, alist);
        }
    }

    /**
     * 更新gps计数信息
     * @param json
     */
    public void updateGpsState(JSONObject json) {
        // A missing "gpsstate" gives a count of 0.
        trackService.trackIndex.count = json.optInt("gpsstate");
        // A positive count marks the connected device as GPS-capable: the device flag, the global
        // flag and the stored device record are written only when the device was not yet enabled,
        // so repeated positive counts do no further writes. The count event below is dispatched on
        // every call, even when the count is 0 or no device is connected.
        if(trackService.trackIndex.count > 0) {
            Device device = SdkCore.getInstance().deviceMgr.getCurConnectDev();
            if(device != null && !device.gpsEnabled) {
                device.gpsEnabled = true;
                GlobalConfig.enabled = true;
                SdkCore.getInstance().deviceMgr.devProvider.updateIsSupportGps(device.bssid, true);
            }
        }
        // gps计数事件
        trackService.dispatch(720897, trackService.trackIndex);
    }

    /**
     * 处理gps数据
     * @param json
     */
    public void handleGpsData(JSONObject json) {
        // The RMC sentence comes from "gpsdata" and the GGA sentence from "ggadata". An unparsable
        // GGA yields an invalid GpsGgaInfo, which applyGga ignores, so the altitude keeps its
        // default.
        GpsRmcInfo gpsInfo = new GpsRmcInfo(json.optString("gpsdata"));
        GpsGgaInfo ggaInfo = GpsGgaInfo.parse(json.optString("ggadata"));
        gpsInfo.applyGga(ggaInfo);
        // The point is passed on even when the RMC sentence was invalid; only the GPS slot is
        // filled, and the sensor and track slots are null.
        trackService.updateCurrentPoint(null, gpsInfo, null);
    }

    public void handleGsensorData(JSONObject json) {
        SensorData gsensorData = SensorData.parse(json.optString("gsensordata"));
        // Only the sensor slot is filled here.
        trackService.updateCurrentPoint(gsensorData, null, null);
    }

    public void handleSportPointData(Device device, JSONObject json) {
        TrackPointData trackData = TrackPointData.build(json.optString("sportdata"), device);
        // When TrackPointData cannot build a point from the sport data, the message is dropped and
        // the GPS array is never read.
        if (trackData == null)
            return;
        //提取GPS信息
        JSONArray array = json.optJSONArray("gpsarr");
        GpsRmcInfo gpscData = null, rawData = null;
        GpsGgaInfo ggaData = null;
        String gpsString;
        // 仅保留最后一份有效的GpsData及GgaData数据
        for (int i = 0; array != null && i < array.length(); i++) {
            gpsString = array.optString(i);
            if (gpsString.startsWith("$GPRMC")) {
                rawData = new GpsRmcInfo(gpsString);
                if (rawData.valid)
                    gpscData = rawData;
            } else if (gpsString.startsWith("$GPGGA")) {
                GpsGgaInfo parsedGga = GpsGgaInfo.parse(gpsString);
                if (parsedGga.valid)
                    ggaData = parsedGga;
            }
        }
        // Altitude is copied only when both a valid RMC and a valid GGA were found; with no valid
        // RMC, the track point gets a null GPS value.
        if (gpscData != null && ggaData != null)
            gpscData.applyGga(ggaData);
        trackData.setGps(gpscData);
        trackService.updateCurrentPoint(null, null, trackData);
    }

    public void handleGpsDataReady(JSONObject json) {
        //不处理
    }

    /**
     * 实况连接中有新的实况通知文件 
     * 此时如果是同步状态，则添加到轨迹列表中
     * @param device
     * @param json
     */
    public void handleAddGpxFile(Device device, JSONObject json) {
        String name = json.optString("file");
        // The syncing check comes first, so outside a sync even a valid file name is dropped.
        if (!trackService.syncing) {
            return;
        }
        if (!GpsTrack.isValidTrackName(name)) {
            return;
        }
        // Passes the single file through the same updateTrackList path as a full query reply, in
        // the .gpx slot.
        ArrayList<String> alist = new ArrayList<String>();
        alist.add(name);
        //更新到全局轨迹列表
        trackService.updateTrackList(device, null, alist, null, null);
    }

    public void handleAddGitFile(Device device, JSONObject json) {
        String name = json.optString("file");
        if (!trackService.syncing) {
            return;
        }
        if (!GpsTrack.isValidTrackName(name)) {
            return;
        }
        // Same single-file path, in the first (.git) slot.
        ArrayList<String> alist = new ArrayList<String>();
        alist.add(name);
        //更新到全局轨迹列表
        trackService.updateTrackList(device, alist, null, null, null);
    }

    public void handleAddGsxFile(Device device, JSONObject json) {
        String name = json.optString("file");
        if (!trackService.syncing) {
            return;
        }
        if (!GpsTrack.isValidTrackName(name)) {
            return;
        }
        // Same single-file path, in the fourth (.gsx) slot.
        ArrayList<String> alist = new ArrayList<String>();
        alist.add(name);
        //更新到全局轨迹列表
        trackService.updateTrackList(device, null, null, null, alist);
    }

    public void handleAddGstFile(Device device, JSONObject json) {
        String name = json.optString("file");
        if (!trackService.syncing) {
            return;
        }
        if (!GpsTrack.isValidTrackName(name)) {
            return;
        }
        // Same single-file path, in the third (.gst) slot.
        ArrayList<String> alist = new ArrayList<String>();
        alist.add(name);
        //更新到全局轨迹列表
        trackService.updateTrackList(device, null, null, alist, null);
    }
}
