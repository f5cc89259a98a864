/*
 * Keeps per-device caches of playback segments and device-side video files, plus one
 * ThumbCacheManager per device, and sends camera commands through RemoteOptor.execute for stream
 * settings, list queries, live/playback switching, capture and recording. onStart allocates every
 * map and list and registers this for messages 198401 and 265220, so the other methods expect it
 * to have run first, because the fields stay null until then. The two list updaters copy the
 * cached list, edit the copy and store it back with a setter. They then report to the keyed
 * PlayerEventListener set through notifyPlaybackListChanged, with event 0 carrying a list (or
 * null) and event 2 carrying a play mode. Incoming messages feed back into the same caches: child
 * connection changes clear or reset them, and deleted video files are removed from the playback
 * segments.
 */
package com.bririrex.app.sdk.live.msg.event;

import android.content.Context;
import android.util.SparseArray;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.device3.CommandCallback;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.device.StreamConfig;
import com.bririrex.app.sdk.live.msg.PlaybackListener;
import com.bririrex.app.sdk.live.msg.file.DevFileInfo;
import com.bririrex.app.sdk.live.msg.file.PlaybackFileInfo;
import com.bririrex.app.sdk.callback.Converter;
import com.bririrex.app.sdk.command.CameraCommand;
import com.bririrex.app.sdk.command.RemoteOptor;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.transport.message.XmlResponse;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * 直播、回放相关服务
 */
public class LiveVideoService extends AbsService implements CommandCallback, MsgListener{
    private static final String TAG = "LiveVideoService";

    /**
     * Playback segments per device, kept sorted by updatePlaybackList; entries are created lazily
     * by getPlaybackList and replaced wholesale by setPlaybackList.
     */
    private HashMap<Device, List<PlaybackFileInfo>>  playbackFileMap;
    /**
     * Device-side file entries per device, kept in ascending position order by updateDevFileList.
     */
    private HashMap<Device, List<DevFileInfo>>  devVideoFilesMap;
    
    //设备缓存控制器
    private HashMap<Device, ThumbCacheManager> deviceControllers;

    public List<VideoFile> playbackList;

    //回放列表播放事件监听
    List<PlaybackListener> fileListeners;
    
    //播放器事件监听器
    SparseArray<PlayerEventListener> listeners;

    public LiveVideoService(Context context){
        super(context);
    }

    public boolean init(){
        return false;
    }

    @Override
    public void onStart(){
        // All containers are built before the two registrations below, so a message arriving in
        // onMessage right after registering finds non-null maps.
        listeners = new SparseArray<PlayerEventListener>();
        fileListeners = new ArrayList<PlaybackListener>();
        playbackFileMap = new HashMap<Device, List<PlaybackFileInfo>>();
        devVideoFilesMap = new HashMap<>();
        playbackList = new ArrayList<VideoFile>();
        deviceControllers = new HashMap<Device, ThumbCacheManager>();
        // Messages 198401 (media cache manager, registered with priority 1000) and 265220 (device
        // manager) are both handled in onMessage.
        SdkCore.getInstance().mediaCacheManager.registerWithPriority(198401, 1000, this);
        SdkCore.getInstance().deviceMgr.register(265220, this);
    }

    @Override
    public void onStop(){
        SdkCore.getInstance().deviceMgr.addDeviceStateListener(this);
    }

    @Override
    public void onRelease(){
        // Passes the device manager's current device list to ThumbCacheManager's static
        // clearInexistentFolders.
        ThumbCacheManager.clearInexistentFolders(SdkCore.getInstance().deviceMgr.getDevList());
    }

    /**
     * 请求流配置
     */
    public Response applyStreamConfig(Device device, final StreamConfig streamConfig) {
        // Only the frame rate and stream type are copied into the device's local stream config,
        // and only when faultNo is 0, so the local copy follows what the camera accepted.
        Response ret = RemoteOptor.execute(device, CameraCommand.LIVE_VIDEO_CAP_SET, streamConfig);
        if (ret.faultNo== 0) {
            device.streamConfig.curFrameRate = streamConfig.curFrameRate;
            device.streamConfig.curStreamType = streamConfig.curStreamType;
        }
        return ret;
    }

    /**
     * 请求回放列表
     */
    public void queryPlaybackList(Device device){
        Response response;
        // For devType 1 the query is skipped while recording, and listeners get no notification.
        if (device.devType == 1 && device.recordState.recording) {
            return;
        }
        // Post cameras use their own query command.
        if (device.isPostCam()) {
            response = RemoteOptor.execute(device, CameraCommand.PLAYBACK_FILE_LIST_QUERY_POST_CAM, null);
        } else {
            response = RemoteOptor.execute(device, CameraCommand.PLAYBACK_FILE_LIST_QUERY, null);
        }

        // The response body is not read here. Listeners receive the list already cached for this
        // device, and only when the device is its own root.
        if (response.faultNo == 0 && device.equals(device.getRootDevice())) {
            notifyPlaybackListChanged(0, getPlaybackList(device));
        }
    }

    /**
     * The list is copied, edited and stored back, so a list previously handed out by
     * getDevVideoFiles is not modified. Entries are identified by the pair (position, duration).
     */
    public synchronized void updateDevFileList(Device device, final DevFileInfo devFileInfo, boolean delete){
        List<DevFileInfo> devVideoFiles = new ArrayList<>();
        devVideoFiles.addAll(getDevVideoFiles(device));
        if(delete) {
            for(DevFileInfo dfi : devVideoFiles) {
                if(dfi.position == devFileInfo.position && dfi.duration == devFileInfo.duration) {
                    // The break right after removal is required, because continuing the for-each
                    // over a list that was just modified would throw
                    // ConcurrentModificationException.
                    devVideoFiles.remove(dfi);
                    break;
                }
            }
        } else {
            // Adding an entry whose position and duration are already present returns early
            // without storing or notifying.
            for (DevFileInfo dfi : devVideoFiles) {
                if (dfi.position == devFileInfo.position && dfi.duration == devFileInfo.duration) {
                    Logger.debug(TAG, "devFileInfo exits, return. fileInfo = " + devFileInfo);
                    return;
                }
            }

            // Scans from the end and inserts after the last entry with a smaller position. For
            // positions [10,20,30] and a new 25, index 2 (30) is skipped and index 1 (20) matches,
            // giving [10,20,25,30]. A new entry with position equal to an existing one lands
            // before the existing one.
            int index = devVideoFiles.size();
            for(int i=index-1;i>=0;i--){
                DevFileInfo dfi = devVideoFiles.get(i);
                if(dfi.position<devFileInfo.position){
                    devVideoFiles.add(i+1, devFileInfo);
                    break;
                }
            }
            // An unchanged size means no smaller position was found, either because the list is
            // empty or the new entry is the smallest, so it goes to the front.
            if(index==devVideoFiles.size())devVideoFiles.add(0, devFileInfo);
        }

        //用新列表替换原列表
        setDevVideoFiles(device, devVideoFiles);

        //miniONE设备实时刷新回放列表
        if("BelteTix miniONE".equals(DeviceUtils.getModelName(device))&&device.equals(device.getRootDevice())) {
            // Listeners get the playback segment list, not the file list just edited, and only for
            // that model name on a root device.
            notifyPlaybackListChanged(0, getPlaybackList(device));
        }
    }

    public synchronized void addPlaybackFile(Device device, PlaybackFileInfo playFileInfo){
        List<PlaybackFileInfo> pfList = new ArrayList<PlaybackFileInfo>();
        pfList.add(playFileInfo);
        updatePlaybackList(device,pfList);
    }
    /**
     * A null or empty input returns early with no store and no notification.
     */
    private synchronized void updatePlaybackList(Device device, List<PlaybackFileInfo> pfList) {
        Logger.debug(TAG,"updatePlaybackList pfList = "+pfList);
        if (pfList == null || pfList.isEmpty()) return;

        // Each segment is cloned so that merge and split below work on copies, and the list
        // currently stored (and possibly held by listeners) stays untouched until setPlaybackList
        // swaps it.
        List<PlaybackFileInfo> newpfileList = new ArrayList<PlaybackFileInfo>(getPlaybackList(device).size());
        for(PlaybackFileInfo playbackFileInfo: getPlaybackList(device)){
            newpfileList.add((PlaybackFileInfo) playbackFileInfo.clone());
        }
        //首先追加新文件,与历史文件合并
        for (PlaybackFileInfo fileInfo : pfList) {
            long startTime = fileInfo.startTime;
            long endTime = fileInfo.endTime;

            // A deletion acts on the first segment that fully contains its range. A range crossing
            // two segments is contained in neither, so it changes nothing.
            if (fileInfo.deleted) {
                //这里删除回放文件，允许只删除其中的部分分段的文件
                for (PlaybackFileInfo pf : newpfileList) {
                    if (startTime < pf.startTime || endTime > pf.endTime) continue;

                    if (startTime == pf.startTime && endTime == pf.endTime) {
                        // An exact match is removed whole. Otherwise pf.split is called, and any
                        // non-empty segment it returns is appended, to be placed by the sort
                        // below.
                        newpfileList.remove(pf);
                    } else {
                        PlaybackFileInfo splitFile = pf.split(fileInfo);
                        if (splitFile != null && splitFile.startTime < splitFile.endTime) newpfileList.add(splitFile);
                    }

                    // Stops after the first containing segment, which also keeps the loop from
                    // continuing over a list that was just modified.
                    break;
                }
            } else {
                int index = newpfileList.size();
                if(index>0){
                    // Only the last element is checked for joining. After the previous call's
                    // sort, that is the greatest segment in PlaybackFileInfo's natural order. If
                    // it ends at 200 and the new one starts at 200, they are merged instead of
                    // adding a new entry.
                    PlaybackFileInfo pf = newpfileList.get(index-1);
                    if(pf.endTime==startTime){
                        pf.merge(fileInfo);
                    }else{
                        Logger.debug(TAG,"newpfileList.indexOf(fileInfo) 111 = "+newpfileList.indexOf(fileInfo)+", fileInfo = "+fileInfo);
                        // Appended only when no equal element (per PlaybackFileInfo.equals) is
                        // already present.
                        if(newpfileList.indexOf(fileInfo)==-1) newpfileList.add(fileInfo);
                    }
                }else{
                    Logger.debug(TAG,"newpfileList.indexOf(fileInfo) 222 = "+newpfileList.indexOf(fileInfo)+", fileInfo = "+fileInfo);
                    if(newpfileList.indexOf(fileInfo)==-1) newpfileList.add(fileInfo);
                }
            }
        }

        // Sorting after all edits places appended and split segments in order.
        Collections.sort(newpfileList);
        //用新列表替换原列表
        setPlaybackList(device, newpfileList);

        // Child devices get their list stored but trigger no notification.
        if (!device.equals(device.getRootDevice())) return;
        this.notifyPlaybackListChanged(0, newpfileList);
    }

    //通知回放状态变化
    public void notifyStatusChanged(PlayerEventListener.PlayMode mode) {
        // The play mode goes out as event 2; unknown modes are dropped.
        if (mode != PlayerEventListener.PlayMode.unknown)
            this.notifyPlaybackListChanged(2, mode);
    }

    public void dispatchEvent(int type) {
        // Goes to the PlaybackListener list in insertion order, which is separate from the keyed
        // PlayerEventListener set.
        for (int i = 0; i < fileListeners.size(); i++) {
            fileListeners.get(i).onPlaybackEvent(type);
        }
    }

    public void notifyPlaybackListChanged(int event, Object arg) {
        Logger.debug(TAG, "notifyPlaybackListChanged,eventType:" + event + ",eventValue:" + arg);
        // SparseArray index order follows ascending key, so listeners are called in key order.
        for (int i = 0; i < listeners.size(); i++) {
            PlayerEventListener fl = listeners.valueAt(i);
            fl.onEvent(event, arg);
        }
    }

    /**
     * 清理指定设备的回放缓存,device为null表示清理所有设备的缓存
     */
    public void clearPlaybackCache(Device device){
        // Each list is cleared in place before the map is emptied, so lists already passed to
        // listeners (the stored object is the one sent in notifications) become empty too. Null is
        // then sent as the event 0 argument.
        if(device==null){
            for(Map.Entry<Device, List<DevFileInfo>> entry:devVideoFilesMap.entrySet()){
                entry.getValue().clear();
            }
            devVideoFilesMap.clear();
            for(Map.Entry<Device, List<PlaybackFileInfo>> entry:playbackFileMap.entrySet()){
                entry.getValue().clear();
            }
            playbackFileMap.clear();
            notifyPlaybackListChanged(0, null);
        }else {
            // getPlaybackList and getDevVideoFiles create empty entries if none exist, so clearing
            // a device with no cache only adds empty lists.
            getPlaybackList(device).clear();
            getDevVideoFiles(device).clear();
            if(device.getRootDevice().equals(device)) notifyPlaybackListChanged(0, null);
        }
    }

    /**
     * 停止指定设备的流，包括回放数据,device为null表示清理所有设备的流
     * @param closedMjpeg 是否马上断开mjpeg数据请求
     */
    public void stopStream(Device device ,boolean closedMjpeg){
        if(device==null) {
            // An exception from one controller is logged and the loop moves on. The map is then
            // emptied, so controllers are recreated lazily by getDeviceController.
            Iterator<Map.Entry<Device, ThumbCacheManager>>  it = deviceControllers.entrySet().iterator();
            while(it.hasNext()){
                try{
                    Map.Entry<Device, ThumbCacheManager> entry = it.next();
                    entry.getValue().clearAll(closedMjpeg);
                    entry.getValue().stopDownload();

                }catch (Exception e){
                    Logger.debug(TAG,e.toString());
                }
            }
            deviceControllers.clear();
        }else{
            // getDeviceController creates a controller if none exists, so stopping an unknown
            // device leaves a fresh, stopped controller in the map.
            getDeviceController(device).clearAll(closedMjpeg);
            getDeviceController(device).stopDownload();
        }
    }



    /**
     * 暂停设备缓存下载,dev为null表示所有设备
     */
    public void pausePlayer(Device dev){
        if(dev==null){
            // The null case covers only controllers already in the map. The device case also
            // covers every child, creating controllers as needed.
            for(Map.Entry<Device, ThumbCacheManager> entry:deviceControllers.entrySet()){
                entry.getValue().stopDownload();
            }
        }else {
            getDeviceController(dev).stopDownload();
            for (Device one : dev.children) {
                getDeviceController(one).stopDownload();
            }
        }
    }


    /**
     * 恢复设备缩略图下载,dev为null表示所有设备
     */
    public void startPlayer(Device dev){
        if(dev==null){
            // The null case restarts every existing controller whatever its connection state. The
            // device case starts children only when they are connected.
            for(Map.Entry<Device, ThumbCacheManager> entry:deviceControllers.entrySet()){
                entry.getValue().startDownloadThumbs(entry.getKey());
            }
        }else{
            getDeviceController(dev).startDownloadThumbs(dev);
            for(Device one: dev.children){
                if(one.isConnected) getDeviceController(one).startDownloadThumbs(one);
            }
        }
    }

    /**
     * 切换直播/回放
     * @param type：1-live,2-playback
     * @param timestamp：type=2时，为回放时间
     */
    public boolean switchPlayType(Device device, int type, String timestamp) {
        boolean ret = false;
        JSONObject jo = new JSONObject();
        Response response = null ;

        if(type == 1) {
            try {
                // Live mode sets the controller time to Long.MAX_VALUE and sends playtime as the
                // given timestamp, or as an empty string when it is null.
                getDeviceController(device).setCurrentTime(Long.MAX_VALUE);
                jo.put("switch", "live");
                if (timestamp != null)
                    jo.put("playtime", timestamp);
                else
                    jo.put("playtime", "");
            } catch (JSONException e) {
                Logger.error(TAG, e);
            }
        } else if(type == 2){
            try {
                try {
                    // A timestamp that is null or not a whole number falls back to Long.MAX_VALUE,
                    // while the raw string is still sent as playtime.
                    getDeviceController(device).setCurrentTime(Long.parseLong(timestamp));
                } catch (Exception e) {
                    getDeviceController(device).setCurrentTime(Long.MAX_VALUE);
                }
                jo.put("switch", "playback");
                jo.put("playtime", timestamp);
            } catch (JSONException e) {
                Logger.error(TAG, e);
            }
        }

        // Cloud-online playback uses DEV_SUPER_DOWNLOAD with true instead of the JSON, so the
        // timestamp is not sent on that path.
        if(device.isCloudOnline() && type == 2){
            response = RemoteOptor.execute(device, CameraCommand.DEV_SUPER_DOWNLOAD, true);
        }else{
            response = RemoteOptor.execute(device, CameraCommand.PLAYBACK_LIVE_SWITCH, jo);
        }
        if (response.faultNo== 0) {
            device.streamConfig.curLiveMode = type;
            // The result is true only if the command succeeded and the provider reports at least
            // one updated row. A successful switch with a failed persist returns false.
            ret =SdkCore.getInstance().deviceMgr.devProvider.updateDevice(device) > 0;
        } else {
            // Under that GlobalConfig variant check, this one fault code also dispatches message
            // 265478 with no body.
            if (GlobalConfig.isVolvo()&&response.faultNo==1996488797) {
                dispatch(265478, null);
            }
            Logger.e(TAG, "swith to type:" + type + " failed.");
        }
        return ret;
    }

    public void registerListener(int key, PlayerEventListener listener){
        // Registering again under an existing key replaces the earlier listener.
        listeners.put(key, listener);
    }

    public void unregisterListener(int key){
        listeners.remove(key);
    }

    @Override
    public void onSuccess(Device device) {
        // The device argument is ignored. All playback caches are cleared and every stream is
        // stopped without closing MJPEG at once.
        clearPlaybackCache(null);
        stopStream(null, false);
    }

    @Override
    public void onFailure(Device device) {
        // Resets this device's controller time to Long.MAX_VALUE, the same value used for live
        // mode.
        getDeviceController(device).setCurrentTime(Long.MAX_VALUE);
    }

    /** 设备接受的当前画质（image_quality 的序号：0 高，1 中，2 低） */
    public int videoQuality;

    /** 拍照设置（拍照尺寸菜单的序号） */
    public int captureFlag;

    public void setFlag(int flag) {
        captureFlag = flag;
    }

    /** 设备接受新的画质后由播放界面告知 */
    public void setVideoQuality(int quality) {
        videoQuality = quality;
    }

    /**
     * 设置拍照的分辨率
     */
    public Response setCaptureSize(Device device, String res) {
        return com.bririrex.app.sdk.command.RemoteOptor.execute(device, com.bririrex.app.sdk.command.CameraCommand.SET_CAPTURE_SIZE, res);
    }

    /**
     * 设置播放模式
     */
    public boolean setPlayMode(Device device, int mode) {
        // The mode is sent as a decimal string, and the result is true only for faultNo 0.
        Response response = com.bririrex.app.sdk.command.RemoteOptor.execute(device,
                com.bririrex.app.sdk.command.CameraCommand.PLAY_MODE_SWITCH, String.valueOf(mode));
        return (response.faultNo == 0);
    }

    public Response takePhoto(Device device,Converter converter) {
        Response response = null;
        // For devType 1, capture runs between switching to mode 0 and back to mode 1. If the
        // switch to 0 fails, no capture is sent and null is returned.
        if (device.devType == 1){
            // 拍照前先切换到模式0
            if (setPlayMode(device, 0)){
                response = RemoteOptor.execute(device, CameraCommand.LIVE_CAMERACAPTURE, null);
                if (response.faultNo == 0) {
                    if (response instanceof XmlResponse) {
                        Document doc = ((XmlResponse) response).document;
                        NodeList code = doc.getElementsByTagName("Status");
                        if (code.getLength() > 0) {
                            // The XML Status overrides faultNo. A non-numeric Status makes
                            // Integer.parseInt throw NumberFormatException.
                            response.faultNo = Integer.parseInt(code.item(0).getTextContent());
                        }

                        // 从执行结果提取文件在设备上的路径
                        if (response.faultNo == 0) {
                            NodeList fpath = doc.getElementsByTagName("FPATH");
                            if (fpath.getLength() > 0) {
                                String uri = fpath.item(0).getTextContent();
                                uri = "http://" + device.host + FileUtils.toUrlPath(uri.replace("\\", "/"));
                                response.data = uri;
                                response.config = device;
                                converter.convert(response);
                            } else {
                                response.faultNo = -1;
                            }
                        }
                    }
                }
                //拍照后切换回模式1
                setPlayMode(device, 1);
            }
        }else{
            // Other device types send no command. The URL is built from the current time in
            // yyyyMMddHHmmss form, prefixed /B_ for post cameras and /A_ otherwise, on the
            // device's own host, while config is the parent for post cameras.
            response = new Response();
            SimpleDateFormat df= new SimpleDateFormat("yyyyMMddHHmmss");
            Device rootDev = device.isPostCam()?device.getParentDevice():device;
            String name = device.isPostCam()?"/B_":"/A_";
            String time = df.format(new Date());
            response.data = "http://" + device.host + name + time + ".jpg";
            response.config = rootDev;
            converter.convert(response);
        }

        return response;
    }

    /**
     * 开关录像
     */
    public Response controlRecording(Device device, final int type) {
        Response response =  com.bririrex.app.sdk.command.RemoteOptor.execute(device,
                com.bririrex.app.sdk.command.CameraCommand.VIDEO_RECORD_OPT,
                String.valueOf(type));
        // The local record state changes only on success: type 0 marks it stopped, and any other
        // value marks it recording.
        if (response.faultNo == 0) {
            if (type == 0) {
                device.recordState.setStopped();
            }else{
                device.recordState.setRecording();
            }
        }
        return response;
    }

    /**
     * 设置录像分辨率
     */
    public Response setRecordSize(Device device, String res) {
        return  com.bririrex.app.sdk.command.RemoteOptor.execute(device,
                com.bririrex.app.sdk.command.CameraCommand.SET_RECORD_SIZE, res);
    }

    /**
     * 设置直播分辨率
     */
    public Response setLiveSize(Device device, String res) {
        return  com.bririrex.app.sdk.command.RemoteOptor.execute(device,com.bririrex.app.sdk.command.CameraCommand.SET_LIVE_SIZE, res);
    }

    /**
     * 发送直播控制命令
     */
    public Response sendLiveControl(Device device, String control) {
        return  RemoteOptor.execute(device,CameraCommand.LIVE_LIVE_CTRL,control);
    }

    @Override
    public boolean onMessage(int msgCode, Object body) {
        // Always returns false after handling.
        switch(msgCode){
            case 265220:
                // The body is the parent device. Disconnected children have their caches and
                // streams cleared, and connected ones have their controller time reset. A null
                // body is ignored.
                Device from = (Device) body;
                if(from!=null){
                    for(Device dev: from.children){
                        if(!dev.isConnected){
                            //子设备不在线时，清理缓存并停止流
                            clearPlaybackCache(dev);
                            stopStream(dev, false);
                        }else{
                            getDeviceController(dev).setCurrentTime(Long.MAX_VALUE);
                        }
                    }
                }
                break;
            case 198401:
                // Only the Custom_NE variant handles this message. On JSONException, the empty
                // list and null device prepared above are kept.
                if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_NE){
                    JSONObject jo = (JSONObject) body;
                    List<FileItem> jsonFiles = new ArrayList<FileItem>();
                    Device device = null;
                    try {
                        jsonFiles = (List<FileItem>) jo.get("list");
                        device = (Device) jo.get("dev");
                    } catch (JSONException e) {
                        Logger.error(TAG, e);
                    }

                    List<PlaybackFileInfo> deletedVideos = new ArrayList<>();
                    for (FileItem fileItem : jsonFiles) {
                        if (fileItem instanceof VideoFile) {
                            VideoFile fi = (VideoFile) fileItem;
                            // Only VideoFile items with start before end become deleted segments,
                            // with duration end minus start and 1.0f as the last argument. If none
                            // qualify, updatePlaybackList returns early.
                            if(fi.startTime<fi.endTime){
                                PlaybackFileInfo pfInfo = new PlaybackFileInfo(fi.name, fi.startTime, fi.endTime, fi.endTime - fi.startTime, 1.0f);
                                pfInfo.deleted = true;
                                deletedVideos.add(pfInfo);
                            }
                        }
                    }
                    updatePlaybackList(device, deletedVideos);
                }
                break;
        }
        return false;
    }

    /**
     * 获取回放列表
     */
    public List<PlaybackFileInfo>  getPlaybackList(Device device){
        // Never returns null: a missing entry is created and stored, so the caller can hold and
        // edit the cached list directly.
        List<PlaybackFileInfo> list= playbackFileMap.get(device);
        if(list==null){
            list = new ArrayList<PlaybackFileInfo>();
            playbackFileMap.put(device, list);
        }
        return list;
    }

    /**
     * 设置回放列表
     */
    public void setPlaybackList(Device device, List<PlaybackFileInfo> playbackList){
        // Replaces the stored reference; a list obtained earlier keeps its old contents.
        playbackFileMap.put(device, playbackList);
    }

    /**
     * 获取设备端视频列表
     */
    public List<DevFileInfo> getDevVideoFiles(Device device) {
        // Same lazy creation as getPlaybackList, so callers always get the stored list itself.
        List<DevFileInfo> list = devVideoFilesMap.get(device);
        if (list == null) {
            list = new ArrayList<>();
            devVideoFilesMap.put(device, list);
        }
        Logger.debug(TAG, "getDevVideoFiles dev = " + device + ", devVideoFiles = " + list);
        return list;
    }

    public void setDevVideoFiles(Device device, List<DevFileInfo> devVideoFiles) {
        Logger.debug(TAG, "setDevVideoFiles dev = " + device + ", devVideoFiles = " + devVideoFiles);
        devVideoFilesMap.put(device, devVideoFiles);
    }

    public ThumbCacheManager getDeviceController(Device device){
        // Controllers are created on first access and kept until stopStream(null, ...) empties the
        // map.
        ThumbCacheManager tcm = deviceControllers.get(device);
        if(tcm==null){
            tcm = new ThumbCacheManager();
            deviceControllers.put(device, tcm);
        }
        return tcm;
    }
}
