/*
 * Turns device responses into state for the background process. applySessionId stores the session
 * id from a login reply on the device carried in response.config. handleEventList converts an
 * event-query reply into image and video items and passes them to the download manager. Both rely
 * on response.config being a Device.
 */
package com.bririrex.app.sdk.sync.msghandler;

import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.sync.BgProcessService;
import com.bririrex.app.sdk.transport.message.JsonResponse;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * service process msg handle
 *
 */
public class BgMsgHandlerHelper {

    protected Device applySessionId(Response response) {
        // The cast throws if config is not a Device; a non-JSON response returns the device with
        // its session id unchanged.
        Device device = (Device) response.config;
        if (response instanceof JsonResponse) {
            JsonResponse jsonResponse = (JsonResponse) response;
            // The session id, which the transport sends with each command; a missing key gives an empty string.
            device.sessionId = jsonResponse.json.optString("acSessionId");
        }
        return device;
    }

    public void handleEventList(Response response) {
        List<FileItem> fileItems;
        if (!(response instanceof JsonResponse)) {
            Logger.info("BgMsgHandlerHelper", "query remote res list is error. "+response);
            return;
        }

        JSONArray eventsJsons = ((JsonResponse) response).json.optJSONArray("event");
        // A missing or empty event array sets the device's status to 0 by bssid and adds no files.
        if(eventsJsons==null||eventsJsons.length()<=0){
            Logger.info("BgMsgHandlerHelper", "remote res list is empty.");
            BgProcessService.getInstance().deviceStatusMgr.updateDeviceStatus(
                ((Device) response.config).bssid, 0);
            return;
        }

        fileItems = new ArrayList<>();
        // Each event can give up to three items, an image, a short video and a long video, each
        // only when its name field is non-empty. Null entries are skipped, and if no entry gives
        // an item, the empty list is still passed to addFiles.
        for(int i=0; i<eventsJsons.length(); i++){
            JSONObject fileJs = eventsJsons.optJSONObject(i);
            if(fileJs == null)
                continue;
            String fileName = fileJs.optString("imgname");
            ImageFile imageFile = null;
            if(!StringUtils.isEmpty(fileName)){
                imageFile= new ImageFile(fileName, (Device) response.config);
                imageFile.fileSize = fileJs.optLong("imgsize");
                fileItems.add(imageFile);
            }
            //短录像
            fileName = fileJs.optString("svideoname");
            if(!StringUtils.isEmpty(fileName)){
                VideoFile video = new VideoFile(fileName, (Device) response.config);
                video.startTime = fileJs.optLong("sstarttime");
                video.endTime = fileJs.optLong("sendtime");
                // Duration is the time difference times 1000: start 100 and end 130 give 30000. A
                // zero or negative difference leaves duration as the constructor set it.
                long tm = video.endTime  - video.startTime;
                if(tm > 0) {
                    video.duration = tm * 1000;
                }
                video.fileSize = fileJs.optLong("svideosize");
                video.codeRate = 2;
                fileItems.add(video);
                // The image points at the short video; a long video in the same event replaces
                // this link.
                if(imageFile != null){
                    imageFile.attachVideoUrl=video.localUrl;
                }
            }
            //长录像
            fileName = fileJs.optString("bvideoname");
            if(!StringUtils.isEmpty(fileName)){
                VideoFile video = new VideoFile(fileName, (Device) response.config);
                video.startTime = fileJs.optLong("bstarttime");
                video.endTime = fileJs.optLong("bendtime");
                long tm = video.endTime  - video.startTime;
                if(tm > 0) {
                    video.duration = tm * 1000;
                }
                video.fileSize = fileJs.optLong("bvideosize");
                video.codeRate = 0;
                fileItems.add(video);
                if(imageFile != null){
                    imageFile.attachVideoUrl=video.localUrl;
                }
            }
        }
        BgProcessService.getInstance().downloadMgr.addFiles(fileItems, true, false);
    }
}
