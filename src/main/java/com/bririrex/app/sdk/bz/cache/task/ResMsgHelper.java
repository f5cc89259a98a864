/*
 * Turns event data from a camera into cache and download-list changes. buildEventJson writes the
 * names of the files to delete as a JSON file array. parseEventList turns an event query reply
 * into image and video items for the download manager; on an empty reply it instead wipes that
 * device's downloaded album and reloads the event cache. handleEventOccured does the same for one
 * pushed event, sending rear-camera files to the first child device. handleEventDeleted removes
 * the download tasks for the named files and dispatches a notice.
 */
package com.bririrex.app.sdk.bz.cache.task;

import com.bririrex.app.sdk.bz.cache.model.AlbumRegistry;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.cache.MediaCacheManager;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.transport.message.DelayedMessage;
import com.bririrex.app.sdk.transport.message.JsonResponse;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResMsgHelper {
    private MediaCacheManager cacheManager;

    public ResMsgHelper(ResMsgHandler msgHandler, MediaCacheManager manager) {
        this.cacheManager = manager;
    }
    
    public String buildEventJson(DelayedMessage dm){
        JSONObject json = new JSONObject();
        try {
            // Precondition: dm.extra holds a non-null List of FileItem; anything else throws, and
            // only JSONException is caught here.
            List<FileItem> files = (List<FileItem>)dm.extra;
            JSONArray array = new JSONArray();
            // The array is attached before it is filled; JSONObject keeps the reference, so names
            // added afterwards still appear, giving output such as {"file":["a.JPG"]}.
            json.put("file", array);
            for(FileItem file:files){
                array.put(file.name);
            }
        } catch (JSONException e) {
            Logger.d("ResMsgHandlerHelper", "", e);
        }
        return json.toString();
    }
    
    public void parseEventList(Response rsp) {
        // Non-JSON responses are ignored without touching the cache.
        if (!(rsp instanceof JsonResponse))
            return;

        JsonResponse jsonRsp = (JsonResponse) rsp;
        JSONArray array = jsonRsp.json.optJSONArray("event");
        // A missing or empty event array means the camera has no events. The device's downloaded
        // images and finished videos are deleted, the event cache reloads, remoteFileNum drops to
        // 0, and 197892 is dispatched with the device.
        if (array == null || array.length() <= 0) {
            // 没有event时清除该设备的记录
            int id = AlbumRegistry.getIdByFile((Device) rsp.config);
            cacheManager.imageDao.deleteDownloadedByAlbum(id);
            cacheManager.videoDao.deleteFinishedByAlbum(id);
            cacheManager.recordIndex.reloadEvents();
            ((Device) rsp.config).remoteFileNum = 0;
            cacheManager.dispatch(197892, rsp.config);
            return;
        }

        List<FileItem> files = new ArrayList<FileItem>();
        // Non-object entries are skipped. Each event may yield one image, one slow video with
        // codeRate 2 and one normal video with codeRate 0, added in that order.
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null)
                continue;
            
            // 照片
            ImageFile image = null;
            String imgName = json.optString("imgname");
            if(!StringUtils.isEmpty(imgName)) {
	            image = new ImageFile(imgName, (Device)rsp.config);
	    		// optLong gives 0 when imgsize is absent.
	    		image.fileSize = json.optLong("imgsize");
	    		files.add(image);
            }
            
            // 慢速视频
            String videoName = json.optString("svideoname");
            if (!StringUtils.isEmpty(videoName)) {
                VideoFile video = new VideoFile(videoName, (Device)rsp.config);
                video.startTime = json.optLong("sstarttime");
                video.endTime = json.optLong("sendtime");
                // Times are read as seconds: start 100 and end 160 give a duration of 60000 ms,
                // while a zero or negative span leaves duration unset.
                long duration = video.endTime - video.startTime;
                if (duration > 0)
                    video.duration = duration * 1000; // second转millis秒
                long fileSize = json.optLong("svideosize");
                video.fileSize = fileSize;
                video.codeRate = 2;
                files.add(video);
                // The image links to the slow video's local URL here; a normal video below
                // overwrites this link.
                if (image != null) {
    				image.attachVideoUrl = video.localUrl;
    			}
            }

            // 普通视频
            videoName = json.optString("bvideoname");
            if (!StringUtils.isEmpty(videoName)) {
                VideoFile video = new VideoFile(videoName, (Device)rsp.config);
                video.startTime = json.optLong("bstarttime");
                video.endTime = json.optLong("bendtime");
                long duration = video.endTime - video.startTime;
                if (duration > 0)
                    video.duration = duration * 1000; // second转millis秒
                long fileSize = json.optLong("bvideosize");
                video.fileSize = fileSize;
                video.codeRate = 0;
                files.add(video);
                if (image != null) {
    				image.attachVideoUrl = video.localUrl;
    			}
            }

        }

        // All items from the reply go to the download manager in one call for the queried device;
        // the pushed-event path passes true for the last flag instead of false.
        cacheManager.downloadManager.updateTaskList((Device)rsp.config, files, true, false);
    }

    /**
     * A pushed event carries at most one image and two videos. On a root device with children,
     * rear-camera files go to the first child.
     */
    public void handleEventOccured(Device device, JSONObject json) {
        List<FileItem> files = new ArrayList<FileItem>();
        
        Device rearCamDev = null;
	    if (device.isRootWithChildren()) {
	        rearCamDev = device.children.get(0);
	    }

        // 照片
        Device dev = device;
        String videoName = json.optString("bvideoname");
        String imgName = json.optString("imgname");
        if(FileItem.isRearCamFile(imgName) && rearCamDev!=null) {
            dev = rearCamDev;
        }
        ImageFile imgFile = null;
        // The image is used only when the event has no normal video; if bvideoname is set, the
        // image is dropped and only videos are queued.
        if(StringUtils.isEmpty(videoName) && !StringUtils.isEmpty(imgName)) {
            imgFile = new ImageFile(imgName, dev);
            imgFile.fileSize = json.optLong("imgsize");
            files.add(imgFile);
        }

        // 慢速视频
        videoName = json.optString("svideoname");
        // Each video goes to its own camera's device; an absent video leaves dev as it is.
        if(FileItem.isRearCamFile(videoName) && rearCamDev!=null) {
            dev = rearCamDev;
        } else if (!StringUtils.isEmpty(videoName)) {
            dev = device;
        }
        if (!StringUtils.isEmpty(videoName)) {
            VideoFile video = new VideoFile(videoName, dev);
            video.startTime = json.optLong("sstarttime");
            video.endTime = json.optLong("sendtime");
            long duration = video.endTime - video.startTime;
            if (duration > 0)
                video.duration = duration * 1000; // second转millis秒
            long fileSize = json.optLong("svideosize");
            video.fileSize = fileSize;
            video.codeRate = 2;
            files.add(video);
            // If a normal video follows, its URL replaces this link.
            if (imgFile != null) {
			    imgFile.attachVideoUrl = video.localUrl;
			}
        }

        // 普通视频
        videoName = json.optString("bvideoname");
        if(FileItem.isRearCamFile(videoName) && rearCamDev!=null) {
            dev = rearCamDev;
        } else if (!StringUtils.isEmpty(videoName)) {
            dev = device;
        }
        if (!StringUtils.isEmpty(videoName)) {
            VideoFile video = new VideoFile(videoName, dev);
            video.startTime = json.optLong("bstarttime");
            video.endTime = json.optLong("bendtime");
            long duration = video.endTime - video.startTime;
            if (duration > 0)
                video.duration = duration * 1000; // second转millis秒
            long fileSize = json.optLong("bvideosize");
            video.fileSize = fileSize;
            video.codeRate = 0;
            files.add(video);
            if (imgFile != null) {
			    imgFile.attachVideoUrl = video.localUrl;
			}
        }
        // The device argument is the one chosen for the last non-empty name. For example, a front
        // image plus a rear slow video, with no normal video, passes the rear child, even though
        // the image item was built for the front device.
        cacheManager.downloadManager.updateTaskList(dev, files, true, true);
    }
    
    public void handleEventDeleted(Device device, JSONObject json) {
        try {
            Device rearCamDev = null;
    	    // The first child is taken as the rear camera.
    	    if (device.isRootWithChildren()) {
    	        rearCamDev = device.children.get(0);
    	    }
            ArrayList<FileItem> files = new ArrayList<FileItem>();
            Device dev = null;
            // Precondition: the message carries a file array of names.
            JSONArray array = json.optJSONArray("file");
            for(int i=0;i<array.length();i++) {
                String fileName = array.getString(i);
                // dev is reset for each name, so a rear file does not carry over to the next front
                // file.
                dev = device;
                if(FileItem.isRearCamFile(fileName) && rearCamDev != null) {
                    dev = rearCamDev;
                }
                // Names ending in .JPG, in any letter case, become images; every other name is
                // treated as a video.
                if(fileName.toUpperCase().endsWith(".JPG")) {
            	    files.add(new ImageFile(fileName, dev));
                }else{
                    files.add(new VideoFile(fileName, dev));
                }
            }
            cacheManager.downloadManager.removeTasks(files);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error("ResMsgHandlerHelper", "mailHandleEventOverdue exception: " + json.toString(), e);
        }
        // 197893 is dispatched with null after each call, including when a JSONException stopped
        // parsing and no tasks were removed.
        cacheManager.dispatch(197893, null);
    }
    
}
