/*
 * Singleton service for driving tracks: reads local track rows, groups each with the images taken
 * during its time span, deletes tracks locally and on the server, and uploads track rows, GPS data
 * files and thumbnails in the background. onStart builds the DAOs and registers for the
 * internet-connected, logon (655361) and language (65537) messages; onStop picks up the image DAO
 * and joins the device listeners; onRelease prunes thumbnails. onMessage drives the background
 * work: a connection retries pending remote deletes and runs one upload pass, a logon syncs
 * flagged deletions and reloads statistics. Delete outcomes go out as message 1052673 with a
 * TrackOptResult, and a refreshed remote list as 1052674.
 */
package com.bririrex.app.sdk.bz.paiyouq.track;

import android.content.Context;

import com.bririrex.app.sdk.GlobalMsgID;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.album.provider.VImageDao;
import com.bririrex.app.sdk.bz.cache.model.AlbumRegistry;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.device3.CommandCallback;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.map.coord.CoordinateUtil;
import com.bririrex.app.sdk.bz.paiyouq.dao.MotionTrackProvider;
import com.bririrex.app.sdk.bz.paiyouq.dao.TrackDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.TrackPointDao;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackMonthInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackOptResult;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackTotalInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.UploadInfo;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.bz.usermgr.callback.ResultCallback;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.service.locale.LanguageMgr;
import com.bririrex.app.sdk.utils.GeocodeUtils;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 运动轨迹管理
 * 
 */
public class MotionTrackManager extends AbsService implements CommandCallback, MsgListener {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile MotionTrackManager instance;

    public TraceManager trackSync;
    public MotionTrackProvider trackDb;
    public TrackDao cloudTrackApi;
    public TrackPointDao trackPointDb;
    public VImageDao mediaDb;
    // 总里程信息
    public TrackTotalInfo totalInfo;
    //一个月的行车信息
    public TrackMonthInfo monthInfo;
    /**
     * Remote tracks shown when the local database has none; replaced wholesale by
     * refreshRecentResfrags and left null when that load throws.
     */
    public List<Resfrag> recentResfrags;
    //待删除的远端轨迹，稍后再发起删除请求
    public List<Resfrag> pendingResfrags;
    //分享时选中的轨迹
    public MotionTrack selectedTrack;
    /**
     * Lets only one upload pass run at a time; set on the calling thread, cleared in the task's
     * finally block.
     */
    private boolean uploading = false;

    private MotionTrackManager(Context context){
        super(context);
    }

    public void setSelectedTrack(MotionTrack track) {
        selectedTrack = track;
    }

    public static MotionTrackManager init() {
        return getInstance(SdkCore.getInstance().context);
    }

    /**
     * The context matters only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static MotionTrackManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MotionTrackManager.class) {
                if (instance == null) {
                    instance = new MotionTrackManager(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onStart() {
        // trackDb, cloudTrackApi and the other helpers exist only after this runs, so every data
        // method depends on onStart having been called.
        totalInfo = new TrackTotalInfo();
        monthInfo = TrackMonthInfo.bulid();
        recentResfrags = new ArrayList<>();
        trackDb = new MotionTrackProvider(context);
        trackPointDb = new TrackPointDao(context);
        cloudTrackApi = new TrackDao();
        trackSync = new TraceManager(this,trackDb,trackPointDb);
        // These three registrations are the message ids that onMessage handles.
        SdkCore.getInstance().phoneMgr.register(GlobalMsgID.PHONE_INTERNET_CONNECTED, this);
        SdkCore.getInstance().userMgr.register(655361, this);
        LanguageMgr.init().register(65537, this);
    }

    @Override
    public void onStop() {
        // The image DAO is taken here rather than in onStart; toResfrag reads mediaDb, so building
        // Resfrags needs this to have run.
        mediaDb = SdkCore.getInstance().mediaCacheManager.imageDao;
        SdkCore.getInstance().deviceMgr.addDeviceStateListener((CommandCallback) this);
    }

    @Override
    public void onRelease() {
        trackDb.clearMissingThumbs();
        cleanOrphanThumbs();
    }

    /**
     * 删除数据库中没有对应记录的缩略图
     */
    private void cleanOrphanThumbs() {
        // A thumb "abc/123_thumb.JPG" maps to "abc/123", the form compared against the thumb_url
        // column; files whose mapped path contains ".nomedia" are always kept.
        List<File> files = StoreManager.listThumbFiles(true);
        for (File file : files) {
            String fileUrl = file.getParentFile().getName() + "/"
                    + file.getName().replace("_thumb.JPG", "");
            if (fileUrl.contains(".nomedia")) {
                continue;
            }
            if (!trackDb.containsInColumn(fileUrl, "thumb_url")) {
                file.delete();
            }
        }
    }


    public void onResfragChange(Resfrag resfrag, boolean isDelete) {

    }
    
    /**
     *  删除资源聚集区，及服务器上对应的资源
     *   
     *  返回：-1 已提交后台删除且无本地记录，1 服务器删除失败且无本地记录，0 其他
     */
    public int deleteResfrag(final Resfrag resfrag) {
        // Null input returns 0. Example: a remote-only resfrag (id -1, remoteSvrId 42) called on
        // the main thread submits a task and returns -1; called off it with a failed server delete
        // it returns 1.
        if (resfrag != null) {
            // 标记更新为删除
            if (resfrag.track.id > -1) {
                // The local row is flagged deleted first, so it leaves the valid-track queries
                // even when the server delete fails.
                trackDb.setDeleted(resfrag.track.id, true);
            }
            // 删除服务器资源
            if (resfrag.track.remoteSvrId > -1) {
                // Off the main thread the network call runs inline and its outcome shows in the
                // return value; on the main thread it moves to a task and the outcome arrives only
                // through message 1052673.
                if (!TaskExecutor.isMainThread()) {
                    if (cloudTrackApi.deleteTrack(resfrag.track.remoteSvrId)) {
                        // Clearing the remote id marks the row as no longer on the server, so
                        // logon sync will not try to delete it again.
                        trackDb.setRemoteSvrId(resfrag.track.id, -1L);
                    } else if (resfrag.track.id <= -1) {
                        return 1;
                    }
                } else {
                    new NamedTask("do_delete_svr_motionTrack") {
                        @Override
                        public void execute() {
                            TrackOptResult rs = new TrackOptResult();
                            // Result codes set here: 0 deleted, 1 server refused, 4 offline; the
                            // track rides along so listeners know which one.
                            if (SdkCore.getInstance().phoneMgr.networkManager.isInternetConnected()) {
                                if (cloudTrackApi.deleteTrack(resfrag.track.remoteSvrId)) {
                                    rs.result = 0;
                                    rs.track = resfrag.track;
                                    dispatch(1052673, rs);
                                } else {
                                    rs.result = 1;
                                    rs.track = resfrag.track;
                                    dispatch(1052673, rs);
                                }
                            } else {
                                rs.result = 4;
                                rs.track = resfrag.track;
                                dispatch(1052673, rs);
                            }
                        }
                    }.submit();
                    if (resfrag.track.id > -1) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            }
        }

        return 0;
    }

    /**
     *  删除轨迹列表
     */
    public void deleteTracks(final List<MotionTrack> tracks) {
        // Null dispatches nothing; an empty list takes the no-remote branch and reports success
        // with that empty list.
        if(tracks == null){
            return;
        }
        final TrackOptResult rs = new TrackOptResult();
        final List<Long> remoteIds = new ArrayList<>();
        for(MotionTrack track : tracks){
            if(track.remoteSvrId > -1){
                remoteIds.add(track.remoteSvrId);
            }
        }
        //没有服务端的
        if(remoteIds.size() < 1){
            rs.result = 0;
            rs.trackList = tracks;
            //标记更新为删除
            for (MotionTrack track : tracks) {
                if (track.id > -1) {
                    trackDb.setDeleted(track.id, true);
                }
            }
            dispatch(1052673, rs);
            return;
        }

        if(!TaskExecutor.isMainThread()){
            // Unlike deleteResfrag, local rows are flagged deleted only after the server accepts
            // the whole batch; on failure nothing local changes and result 1 is sent.
            if(cloudTrackApi.deleteTracks(remoteIds)){
                for(MotionTrack track : tracks){
                    if(track.remoteSvrId > -1){
                        trackDb.setRemoteSvrId(track.id, -1L);
                    }
                }
                rs.result = 0;
                rs.trackList = tracks;
                //标记更新为删除
                for (MotionTrack track : tracks) {
                    if (track.id > -1) {
                        trackDb.setDeleted(track.id, true);
                    }
                }
                dispatch(1052673, rs);
            }else{
                rs.result = 1;
                rs.trackList = tracks;
                dispatch(1052673, rs);
            }
        }else{
            new NamedTask("do_delete_svr_motionTrack") {
                @Override
                public void execute() {
                    if (SdkCore.getInstance().phoneMgr.networkManager.isInternetConnected()) {
                        if (cloudTrackApi.deleteTracks(remoteIds)) {
                            for(MotionTrack track : tracks){
                                if(track.remoteSvrId > -1){
                                    trackDb.setRemoteSvrId(track.id, -1L);
                                }
                            }
                            rs.result = 0;
                            rs.trackList = tracks;
                            //标记更新为删除
                            for (MotionTrack track : tracks) {
                                if (track.id > -1) {
                                    trackDb.setDeleted(track.id, true);
                                }
                            }
                            dispatch(1052673, rs);
                        } else {
                            rs.result = 1;
                            rs.trackList = tracks;
                            dispatch(1052673, rs);
                        }
                    } else {
                        // Being offline reports 1 here, not the 4 that deleteResfrag uses.
                        rs.result = 1;
                        rs.trackList = tracks;
                        dispatch(1052673, rs);
                    }
                }
            }.submit();
        }
    }

    /**
     *  本地有效轨迹数量
     */
    public int countTracks() {
        return trackDb.countValidTracks();
    }

    public List<Resfrag> emptyResfrags() {
        return new ArrayList<>();
    }
    
    
    
    public List<Resfrag> getLocalResfrags(){
        List<MotionTrack> tracks = trackDb.queryValidByDate();
        return toResfrags(tracks);
    }
    
    public List<Resfrag> getCachedResfrags(){
        List<MotionTrack> tracks = trackDb.queryValidWithMileage();
        return toResfrags(tracks);
    }
    
    /**
     * Example: no local tracks while logged on gives a copy of recentResfrags, so callers can
     * change the list without touching the cache; logged off it gives an empty list.
     */
    public List<Resfrag> getResfragsWithFallback(){
        List<Resfrag> rs = getLocalResfrags();
        if(rs == null || rs.size() == 0){
            if (SdkCore.getInstance().userMgr.isLogon() && recentResfrags != null) {
                rs = new ArrayList<>(recentResfrags);
            } else {
                rs = new ArrayList<>();
            }
        }
        return rs;
    }
    
    public Resfrag getLatestResfrag(){
        MotionTrack track = trackDb.queryLatestValid();
        return toResfrag(track);
    }
    
    /**
     * Falls back to the first remote entry only while logged on and the local database has no
     * valid track.
     */
    public Resfrag getLatestResfragOrRecent(){
        Resfrag rs = getLatestResfrag();
        if(rs == null && recentResfrags != null && recentResfrags.size() > 0 && SdkCore.getInstance().userMgr.isLogon()){
            rs = recentResfrags.get(0);
        }
        return rs;
    }

    /**
     * 下载远程资源列表
     */
    public List<Resfrag> loadRemoteResfrags(long queryTime, int limit) {
        // Returns an empty list when the server gives null and null when anything throws, so
        // callers must tell "none" from "failed".
        List<Resfrag> rs;
        try {
            rs = new ArrayList<>();
            List<MotionTrack> tracks = cloudTrackApi.listTracks(queryTime, limit);
            if (tracks == null) {
                return rs;
            }
            for (MotionTrack track : tracks) {
                Resfrag tmp = new Resfrag();
                tmp.track = track;
                // The server id moves into remoteSvrId and the local id becomes -1, so these
                // tracks look like remote-only entries with no local row, the case deleteResfrag
                // answers with -1 or 1.
                track.remoteSvrId = track.id;
                track.id = -1;
                tmp.commitDate = track.createTime;
                tmp.user = SdkCore.getInstance().userMgr.getUser();
                rs.add(tmp);
            }
        } catch (Exception e) {
            return null;
        }
        return rs;
    }
    
    /**
     * The track list must not be null; each entry goes through toResfrag.
     */
    private List<Resfrag> toResfrags(List<MotionTrack> tracks){
        List<Resfrag> rsList = new ArrayList<>();
        for (MotionTrack track : tracks) {
            rsList.add(toResfrag(track));
        }
        return rsList;
    }
    
    private Resfrag toResfrag(MotionTrack track){
        if(track == null)
            return null;
        Resfrag rs = new Resfrag();
        List<ImageFile> imgs;
        rs.commitDate = track.createTime;
        rs.resobjs = new ArrayList<>();
        rs.user = SdkCore.getInstance().userMgr.getUser();
        rs.track = track;
        // Window example: createTime 1,000,000 ms, totalTime 600 and no GPS points gives 1,000,000
        // to 1,600,000; totalTime is multiplied by 1000, so it is taken in seconds.
        long startTime = track.gpsFirst == null ? track.createTime : track.gpsFirst.time;
        long stopTime = track.gpsLast == null ? track.createTime + track.totalTime * 1000L : track.gpsLast.time;
        // Images from the album registered for the track's device within that window become the
        // Resfrag's resource objects.
        imgs = mediaDb.queryByAlbumAndDateRange(AlbumRegistry.getIdByDevName(track.devBssid), startTime, stopTime);
        if (!imgs.isEmpty()) {
             for (FileItem gf : imgs) {
                rs.resobjs.add(ResObj.copyFromBaseFile(gf));
            }
        }
        
        return rs;
    }

    @Override
    public void onSuccess(Device dev) {
    }

    @Override
    public void onFailure(Device dev) {
    }

    /**
     * Each pending remote delete is retried; successful ones are removed and failures stay for the
     * next connection.
     */
    public void pruneDeletedPending(){
        if(pendingResfrags != null && pendingResfrags.size() > 0){
            new NamedTask("do_delete_svr_motionTrack") {
                @Override
                public void execute() {
                    // The list is locked while the iterator removes entries, so other code locking
                    // the same list does not see it half changed.
                    synchronized (pendingResfrags) {
                        Iterator<Resfrag> iterator = pendingResfrags.iterator();
                        // 逐个删除远端轨迹，删除成功的从列表中移除
                        while (iterator.hasNext()) {
                            Resfrag qry = iterator.next();
                            if (cloudTrackApi.deleteTrack(qry.track.remoteSvrId)) {
                                iterator.remove();
                            }
                        }
                    }
                }
            }.submit();
        }
    }

    /**
     * 遍历待同步行车轨迹记录列表
     */
    public void uploadPendingTracks() {
        // A pass already running makes this call a no-op rather than queueing a second pass.
        if (uploading){
            return;
        }
        uploading = true;
        new NamedTask("upload_track_point_location") {

            @Override
            public void execute() {
                try {
                    // Stays -1 when logged off; the sync and file upload steps then return at
                    // once, but geocoding still runs.
                    long userId = -1;
                    if (SdkCore.getInstance().userMgr.isLogon()) {
                        User currentUser = SdkCore.getInstance().userMgr.getUser();
                        userId = currentUser.serverUserId;
                    }
                    // Order matters: track rows are synced first so they gain server ids,
                    // geocoding follows, then files are uploaded for tracks already on the server.
                    refreshIfEmpty(userId);
                    syncTracksToServer(userId);
                    updatePointLocations();
                    uploadTrackFiles(userId);
                } catch (Exception e) {
                    Logger.logError(serviceName, e);
                } finally {
                    // Cleared even after an exception, so the next connection event can start a
                    // new pass.
                    uploading = false;
                }
            }

            // Geocodes points without an address and stores it; for first and last GPS points it
            // also swaps the coordinate text in track positions for that address. It stops as soon
            // as the device goes offline.
            void updatePointLocations() {
                List<TrackPointData> unFilledPoints = trackPointDb.queryUnlocatedPoints();
                for (TrackPointData point : unFilledPoints) {
                    VLatLng latLng = new VLatLng(point.latitude, point.longitude, point.gpsType);
                    if (!latLng.isValid())
                        continue;
                    VLocationInfo location = GeocodeUtils.geocode(latLng);
                    if (location != null && location.hasDetailedAddress()) {
                        point.location = location.formatTemplate();
                        trackPointDb.updateLocation(point.id, point.location);

                        // 将轨迹中以经纬度表示的位置替换为地址
                        if (point.type == TrackPointData.TYPE_GPS_FIRST || point.type == TrackPointData.TYPE_GPS_LAST) {
                            String[] coord = new String[2];
                            CoordinateUtil.formatDms(new double[] {point.latitude, point.longitude}, coord);
                            // Builds the DMS latitude and longitude joined by "////", the same
                            // form track start and end positions hold, so replacePosition can find
                            // and replace that text.
                            String latLngAddr = coord[0] + "////"
                                    + coord[1];
                            trackDb.replacePosition(latLngAddr, point.location);
                        }
                    }

                    // 当前不在线
                    if (!SdkCore.getInstance().phoneMgr.networkManager.isInternetConnected())
                        return;
                }

                // Second pass: track positions still in coordinate form are geocoded directly.
                List<MotionTrack> unGeocodedTracks = trackDb.queryValidWithMileage();
                for (MotionTrack track : unGeocodedTracks) {
                    // 只有经纬度形式的地址才自动更新，手动地址不需要自动更新
                    if (track.startPos.contains("////")
                            && !track.startPos.equals("0000.00000////00000.00000")) {
                        // Only a value splitting into exactly two parts is treated as latitude and
                        // longitude; anything else is left as written.
                        String[] strs = track.startPos.split("////");
                        if (strs.length == 2) {
                            VLatLng latLng = new VLatLng(strs[0], strs[1], track.gpsType);
                            if (latLng.isValid()) {
                                VLocationInfo location = GeocodeUtils.geocode(latLng);
                                if (location != null) {
                                    track.startPos = location.formatTemplate();
                                    trackDb.setPosition(true, track.id, track.startPos);
                                }
                            }
                        }
                    }
                    if (track.endPos.contains("////")
                            && !track.endPos.equals("0000.00000////00000.00000")) {
                        String[] strs = track.endPos.split("////");
                        if (strs.length == 2) {
                            VLatLng latLng = new VLatLng(strs[0], strs[1], track.gpsType);
                            if (latLng.isValid()) {
                                VLocationInfo location = GeocodeUtils.geocode(latLng);
                                if (location != null) {
                                    track.endPos = location.formatTemplate();
                                    trackDb.setPosition(false, track.id, track.endPos);
                                }
                            }
                        }
                    }

                    // 当前不在线
                    if (!SdkCore.getInstance().phoneMgr.networkManager.isInternetConnected())
                        return;
                }
            }

            void refreshIfEmpty(long userId) {
                // Loads remote tracks only when logged on, the local database has no valid track
                // and nothing remote is cached yet.
                if (userId >= 0 && trackDb.countValidTracks() <= 0) {
                    if (recentResfrags == null || recentResfrags.isEmpty()) {
                        refreshRecentResfrags();
                    }
                }
            }

            /**
             * 上传尚未同步到服务器的轨迹记录。
             */
            void syncTracksToServer(long userId) {
                if (userId < 0) {
                    return;
                }
                List<MotionTrack> trackListNeedsUpload = trackDb.queryPendingUpload();
                for (MotionTrack track : trackListNeedsUpload) {
                    // The local id is saved and restored around the upload so setRemoteSvrId
                    // writes to the local row whatever the call leaves in the object.
                    long id = track.id;
                    track.cleanGpsInfo();
                    track.userId = userId;
                    long remoteSvrId = cloudTrackApi.uploadTrack(track);
                    track.remoteSvrId = remoteSvrId;
                    track.id = id;
                    trackDb.setRemoteSvrId(id, remoteSvrId);
                }
            }

            /**
             * 上传待同步行车轨迹记录中的文件数据到服务器。
             */
            void uploadTrackFiles(long userId) {
                if (userId < 0) {
                    return;
                }
                // Each track needs three steps in order: GPS file, thumbnail, then updateTrack.
                // Only when all succeed is the row marked updated; otherwise it comes back on the
                // next pass.
                List<MotionTrack> unsyncedTracks = trackDb.queryUnsyncedUploaded();
                for (MotionTrack un : unsyncedTracks) {
                    // 先上传轨迹GPS数据
                    if (uploadGpsData(un)) {
                        // Only the in-memory object points at the remote GPS path; the database
                        // keeps the remote path in its own column, written by uploadGpsData.
                        un.gpsDataPath = un.remoteGpsDatas;
                        // 再上传封面图片
                        UploadInfo info = uploadThumb(un);
                        if (info != null) {
                            un.thumbUrl = info.remotePath;
                            un.averageColor = info.imageAve;
                            if (cloudTrackApi.updateTrack(un)) {
                                trackDb.setRemoteUpdateOk(un.id, true);
                            }
                        }
                    }
                }
            }

        }.submit();
    }

    /**
     * 用户登录成功后执行：同步已标记的删除，并查询服务器上的轨迹统计数据。
     */
    private void queryBaseTrackData() {
        // Runs after logon: pushes locally flagged deletions to the server, then replaces
        // totalInfo and monthInfo with whatever the server returns.
        new NamedTask("user_logon_query_base_track_data") {
            @Override
            public void execute() {
                cloudTrackApi.syncGradeInfos();
                // 上传已标记的删除
                List<MotionTrack> queryTemp = trackDb.queryRemoteDeleted();
                List<Long> delTracks = new ArrayList<>();
                for (MotionTrack track : queryTemp) {
                    delTracks.add(track.remoteSvrId);
                }
                // On success the remote ids are cleared; on failure the rows keep them and the
                // next logon retries.
                if (cloudTrackApi.deleteTracks(delTracks)) {
                    for (MotionTrack track : queryTemp) {
                        trackDb.setRemoteSvrId(track.id, -1L);
                    }
                }
                //查询累计行驶里程
                cloudTrackApi.fetchTotalInfo(-1, -1);
                totalInfo = cloudTrackApi.fetchRecentTotalInfo();
                monthInfo = cloudTrackApi.fetchMonthInfo();
                //本地无轨迹时，再去查询服务端
                if(trackDb.countValidTracks() <= 0){
                    refreshRecentResfrags();
                }
            }
        }.submit();
    }

    public void refreshRecentResfrags() {
        // Loads up to 10 remote tracks from now backwards; listeners get 1052674 only when at
        // least one arrives.
        recentResfrags = loadRemoteResfrags(System.currentTimeMillis(), 10);
        if (recentResfrags != null && recentResfrags.size() > 0) {
            dispatch(1052674, null);
        }
    }

    @Override
    public boolean onMessage(int what, Object obj) {
        // Every case returns false.
        switch (what) {
            //同步轨迹
            case GlobalMsgID.PHONE_INTERNET_CONNECTED:
                pruneDeletedPending();
                uploadPendingTracks();
                break;
            //用户登录成功
            case 655361:
                queryBaseTrackData();
                break;
            //语言更改完成
            case 65537:
                // Only while logged on and online; totalInfo is replaced only when the new drive
                // comment is non-empty and differs from the current one.
                if(SdkCore.getInstance().userMgr.isLogon() && SdkCore.getInstance().phoneMgr.networkManager.isInternetConnected()){
                    new NamedTask("_location") {
                        @Override
                        public void execute() {
                            TrackTotalInfo tmp = cloudTrackApi.fetchRecentTotalInfo();
                            if(!StringUtils.isEmpty(tmp.driveComment)){
                                if(!tmp.driveComment.equals(totalInfo.driveComment)){
                                    totalInfo = tmp;
                                }
                            }
                        }
                    }.submit();
                }
                return false;
            default:
                break;
        }
        return false;
    }

    /**
     * 上传Track的缩略图到服务器，并等待上传完成。
     */
    UploadInfo uploadThumb(MotionTrack obj) {
        // 没有图片立即返回
        if (StringUtils.isEmpty(obj.thumbUrl)) {
            // No thumb path gives null, as do a missing file and a failed upload; uploadTrackFiles
            // treats null as "retry later".
            return null;
        }

        File thumb = new File(obj.thumbUrl);
        if (!thumb.exists()) {
            return null;
        }

        UploadInfo upLoadInfo = new UploadInfo();
        upLoadInfo.resType = UploadInfo.RES_TYPE_GPSIMG;
        upLoadInfo.localPath = obj.thumbUrl;
        upLoadInfo.createTime = obj.createTime;
        // Duration in milliseconds, from totalTime in seconds.
        upLoadInfo.duration = obj.totalTime * 1000L;
        // Thumbnails may be compressed; GPS data files are uploaded uncompressed.
        upLoadInfo.isAllowCompress = true;
        BlockingUploadListener listener = new BlockingUploadListener();
        // 阻塞等待上传完成
        SdkCore.getInstance().userMgr.uploadMgr.upload(upLoadInfo, listener);
        // Blocks the calling thread, polling every 100 ms with no time limit, until the listener
        // sees onFinish or onError.
        while(!listener.isDone()) {
            TimeUtils.sleep(100);
        }
        
        return listener.getInfo();
    }
    
    private boolean uploadGpsData(MotionTrack obj) {
        // A track whose GPS file is already uploaded returns true without uploading again.
        if (StringUtils.isEmpty(obj.remoteGpsDatas)) {
            // 没有远程地址且本地文件不存在
            if (!new File(obj.gpsDataPath).exists())
                return false;

            UploadInfo upLoadInfo = new UploadInfo();
            upLoadInfo.resType = UploadInfo.RES_TYPE_GPS;
            upLoadInfo.localPath = obj.gpsDataPath;
            upLoadInfo.createTime = obj.createTime;
            upLoadInfo.duration = obj.totalTime * 1000L;
            upLoadInfo.isAllowCompress = false;

            BlockingUploadListener listener = new BlockingUploadListener();
            // 阻塞等待上传完成
            SdkCore.getInstance().userMgr.uploadMgr.upload(upLoadInfo, listener);
            while(!listener.isDone()) {
                TimeUtils.sleep(100);
            }
            UploadInfo upInfo = listener.getInfo();
            // 上传成功后记录远程路径，避免重复上传
            if (upInfo != null) {
                obj.remoteGpsDatas = upInfo.remotePath;
                trackDb.setRemoteGpsDatas(obj.id, obj.remoteGpsDatas);
            } else {
                return false;
            }
        }
        
        return true;
    }
    
    //阻塞同步获取上传的远程路径
    private static class BlockingUploadListener implements ResultCallback {

        /**
         * Volatile because the upload callback sets it on another thread while the uploader polls
         * it; info is written before done, so a poller that sees done also sees info.
         */
        volatile boolean done = false;
        UploadInfo info;
        
        @Override
        public void onSuccess(Object data) {
        }
        
        @Override
        public void onStart(Object data) {
        }

        @Override
        public void onError(Object data, Exception error) {
            // Leaves info null, so getInfo reports the failure as null.
            done = true;
        }

        @Override
        public void onFinish(Object data) {
            info = (UploadInfo) data;
            done = true;
        }
        
        UploadInfo getInfo() {
            return info;
        }
        
        boolean isDone(){
            return done;
        }

    }


}
