/*
 * Tracks a connected camera's GPS trips: it builds a list of GpsTrack entries from the file names
 * the camera reports, keeps them in step with the MotionTrack database, downloads them and zips
 * finished ones through TrackDownMgr and packTrack, and relays live GPS and sensor data as
 * dispatched events. onStart must run first, because it creates every container the other methods
 * use. startTrackSync must run before the file-list methods, because it sets trackDir and reloads
 * tracks. The tracks list is guarded by its own monitor, pendingPoints by this service's monitor,
 * and packTrack by packLock. Live data flows from updateCurrentPoint into a StepTask whose doStep
 * dispatches sensor data, then the current point, then the queued track points.
 */
package com.bririrex.app.sdk.bz.track.service;

import android.content.Context;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device3.CommandCallback;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.devmgr.DeviceManager;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.bz.paiyouq.dao.MotionTrackProvider;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.bz.paiyouq.track.MotionTrackManager;
import com.bririrex.app.sdk.live.msg.file.PlaybackFileInfo;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.bz.gps.model.GpsCounter;
import com.bririrex.app.sdk.bz.gps.model.GpsLiveCache;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.gps.model.GpsTrack;
import com.bririrex.app.sdk.bz.gps.model.SensorData;
import com.bririrex.app.sdk.bz.gps.model.TrackFile;
import com.bririrex.app.sdk.command.CameraCommand;
import com.bririrex.app.sdk.command.RemoteOptor;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StepTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VersionUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 轨迹管理&相关服务
 */
public class TrackService extends AbsService implements CommandCallback {
    // 轨迹被分割的阈值(秒), 默认15分钟
    public static int trackSplitTime = 15 * 60;
    // 点保存到数据库的间隔
    public static int pointSaveInterval = 3;

    /**
     * Held around packTrack so that only one track at a time is appended to and zipped.
     */
    private Object packLock;
    /** 所有轨迹; */
    public ArrayList<GpsTrack> tracks;
    /** 轨迹计数器 */
    public GpsCounter trackIndex;
    /** 轨迹根目录 */
    private String trackDir;
    /**
     * Created in onStart with this service passed in; it loads cached tracks and downloads track
     * files.
     */
    public TrackDownMgr downloader;
    /**
     * Cleared at the start of startTrackSync and by onSuccess; set once startTrackSync has sent
     * its commands, or at once for skipped devices.
     */
    public boolean syncing = false;
    /**
     * True while the background read started by findPointByTime runs; until its onFinish,
     * findPointByTime returns null at once.
     */
    private boolean searching = false;
    // 定位相关
    private StepTask locationTask;
    /**
     * FIFO of track points filled by updateCurrentPoint and drained by flushPendingPoints, both
     * under this service's monitor.
     */
    private LinkedList<TrackPointData> pendingPoints;
    /**
     * The latest sensor sample and the last one dispatched, compared by reference so the same
     * object is never sent twice.
     */
    private SensorData curGps, lastGps;
    private GpsRmcInfo curPoint, lastPoint;
    // 缓存
    private GpsLiveCache stats;
    /**
     * Points keyed by timeMillis for the file span from rangeStart to rangeEnd; a range of 0 to 0
     * means nothing is loaded.
     */
    private HashMap<Long, GpsRmcInfo> pointCache;
    private long rangeStart, rangeEnd;
    /**
     * Set while a startTrackDownload batch runs, so a second batch is dropped rather than queued.
     */
    private boolean downloadRunning;

    public TrackService(Context context) {
        super(context);
    }

    @Override
    public void onStart() {
        // Reads the saved split time, falling back to the current static value (900 s unless
        // changed).
        trackSplitTime = (Integer) PreferenceHelper.getValue("track_split_time_tagint", Integer.valueOf(trackSplitTime));
        packLock = new Object();
        tracks = new ArrayList<>();
        trackIndex = new GpsCounter();
        pointCache = new HashMap<>();
        pendingPoints = new LinkedList<>();
        downloader = new TrackDownMgr(context, this);
        stats = new GpsLiveCache();
    }

    @Override
    public void onStop() {
        downloader.unregister();
        stats.release();
        // The start's second step: from here on it hears each camera that connects (as onFailure) and syncs its trips.
        SdkCore.getInstance().deviceMgr.addDeviceStateListener(this);
    }

    @Override
    public void onRelease() {
    }

    public void setSplitTime(int time) {
        trackSplitTime = time;
        PreferenceHelper.putValue("track_split_time_tagint", trackSplitTime);
    }

    public String init() {
        return trackDir;
    }

    /** 统计信息 */
    public GpsLiveCache getStats() {
        return stats;
    }

    /** 当前gps模块状态 */
    public boolean isGpsReady(Device dev) {
        // Any faultNo other than 0 counts as not ready; startTrackSync sends the query but ignores
        // the result.
        return RemoteOptor.execute(dev, CameraCommand.GPS_STATE_QUERY, null).faultNo == 0;
    }

    /** 同步分割时间 */
    public boolean syncSplitTime() {
        Device dev = SdkCore.getInstance().deviceMgr.getCurConnectDev();
        // Sends the split time in seconds, e.g. 900 for the default of 15 minutes.
        return RemoteOptor.execute(dev, CameraCommand.GPS_SET_TrackDivideTime, Integer.valueOf(trackSplitTime)).faultNo == 0;
    }

    /** 请求轨迹文件列表 */
    public void queryTrackFiles() {
        Device dev = SdkCore.getInstance().deviceMgr.getCurConnectDev();
        // Only sends the three queries; their replies are not read here.
        RemoteOptor.execute(dev, CameraCommand.TRACK_FILES_QUERY, null);
        RemoteOptor.execute(dev, CameraCommand.GPS_FILE_TAR_QUERY, null);
        RemoteOptor.execute(dev, CameraCommand.GSENSOR_FILE_TAR_QUERY, null);
    }

    // -----------------------------------------------------------------
    // 当前轨迹点处理
    // -----------------------------------------------------------------
    @Override
    public void onSuccess(Device dev) {
        // Resets the live statistics and stops the location task, then swaps in an empty queue
        // under the lock flushPendingPoints uses, so points still queued are dropped, not
        // dispatched.
        stats.clear();
        syncing = false;
        if (locationTask != null) locationTask.stop();
        synchronized (this) {
            pendingPoints = new LinkedList<>();
        }
    }

    // -----------------------------------------------------------------
    // 轨迹文件同步
    // -----------------------------------------------------------------
    @Override
    public void onFailure(final Device dev) { // 发起同步
        Logger.i("TrackService", "TrackService_connected_connected start");
        // Runs on a background task because startTrackSync waits on several remote commands in a
        // row.
        new NamedTask("TrackService_connected_" + dev.deviceName) {
            @Override
            public void execute() {
                startTrackSync(dev);
            }
        }.submit();
    }

    /** 启动轨迹数据同步 */
    public void startTrackSync(Device dev) {
        syncing = false;
        // One folder per device, named from its UUID made safe for use as a file name.
        trackDir = StoreManager.appTrackDir + FileUtils.toFileName(dev.devUuid) + "/";
        FileUtils.createDir(trackDir);
        // 加载缓存
        tracks = downloader.loadTracks(dev, trackDir);
        trackIndex = new GpsCounter();
        // For skipped devices only the local cache is loaded and no command is sent to the camera.
        if (!DeviceUtils.isTrackSkipped(dev)) {
            isGpsReady(dev);
            syncSplitTime();
            MotionTrackManager.init().trackSync.restoreNativeTracks(dev);
            queryTrackFiles();
        }
        syncing = true;
    }

    /** 清空各轨迹的文件名列表 */
    public void clearTrackLists() {
        synchronized (tracks) {
            for (GpsTrack track : tracks) {
                track.gpsTarNames = new ArrayList<>();
                track.gpsFileNames = new ArrayList<>();
                track.sensorTarNames = new ArrayList<>();
                track.sensorFileNames = new ArrayList<>();
            }
        }
    }

    public void addFileTracks(Device dev, ArrayList<String> fileNames) {
        if (fileNames == null) return;
        // For example, "20160201080004_12.txt" matches; group 1 is the 14-digit start time and the
        // number after the underscore is not used.
        Pattern p = Pattern.compile("([0-9]{14})_([0-9]{1,8}).txt");
        for (String fileName : fileNames) {
            Matcher m = p.matcher(fileName);
            if (!m.matches()) continue;
            long trackStart = MapUtils.parseTime(m.group(1), true);
            synchronized (tracks) {
                boolean exist = false;
                for (GpsTrack track : tracks) {
                    // Tracks are matched by exact start time, so two names with the same start
                    // time yield one track.
                    if (track.start == trackStart) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    // Starts with duration 0 and needInsertDb set, so the next updateTrackList
                    // inserts it into the database.
                    GpsTrack track = new GpsTrack(trackDir, trackStart, 0L);
                    track.createTrack();
                    track.totalName = fileName;
                    track.needInsertDb = true;
                    tracks.add(track);
                }
            }
        }
        // Works on a copy taken under the lock so that downloads run without holding it.
        ArrayList<GpsTrack> allTracks = new ArrayList<>();
        synchronized (tracks) {
            GpsTrack.sortTracks(tracks, false);
            allTracks.addAll(tracks);
        }
        for (GpsTrack track : allTracks) {
            if (StringUtils.isEmpty(track.totalName)) continue;
            // 近期轨迹或本地文件不存在时重新下载
            if (track.isRecent() || !new File(track.getFolderPath() + track.totalName).exists()) downloader.downloadAndParseTrack(track, dev);
        }
    }

    private void addTrackFiles(ArrayList<String> fileNames, int type, String regex) {
        if (fileNames == null || regex == null) return;
        Pattern p = Pattern.compile(regex);
        List<MotionTrack> dbTracks = MotionTrackManager.init().trackDb.queryAll();
        for (String fileName : fileNames) {
            Matcher m = p.matcher(fileName);
            if (!m.matches()) continue;
            long trackStart = MapUtils.parseTime(m.group(1), true);
            // Seconds to milliseconds, e.g. "_600" gives 600000 ms.
            long duration = Integer.parseInt(m.group(2)) * 1000;
            TrackFile trackFile = new TrackFile(type, fileName, trackStart, duration);
            boolean exist = false;
            synchronized (tracks) {
                for (GpsTrack track : tracks) {
                    // The first track whose addTrackFile returns true takes the file; if none
                    // does, a new track is made below.
                    if (track.addTrackFile(trackFile)) {
                        exist = true;
                        break;
                    }
                }
            }
            if (!exist) {
                boolean needInsertDb = true;
                // The window runs from createTime up to createTime plus totalTime plus the split
                // time; e.g. totalTime 1200 s and a split of 900 s cover 2,100,000 ms after
                // createTime.
                for (MotionTrack dbTrack : dbTracks) {
                    // 文件时间落在本地已记录轨迹的时间段内时, 沿用该轨迹的起始时间和时长, 不再插入数据库
                    if (dbTrack.createTime <= trackFile.startTime && trackFile.startTime < (dbTrack.createTime + dbTrack.totalTime * 1000L + trackSplitTime * 1000)) {
                        needInsertDb = false;
                        trackStart = dbTrack.createTime;
                        duration = dbTrack.totalTime * 1000L;
                        break;
                    }
                }
                GpsTrack track = new GpsTrack(trackDir, trackStart, duration);
                track.createTrack();
                track.addTrackFile(trackFile);
                track.needInsertDb = needInsertDb;
                // This add happens under the tracks lock, like the lookup above it.
                synchronized (tracks) {
                    tracks.add(track);
                }
            }
        }
    }

    /** fileNames的格式 20160201080004_01.git; 时间_序号.git; */
    public void updateTrackList(Device dev, ArrayList<String> gitFiles, ArrayList<String> gpxFiles, ArrayList<String> gstFiles, ArrayList<String> gsxFiles) {
        // Takes the four file kinds as types 0 to 3, merges them into tracks, prunes and inserts
        // database rows, then starts file downloads.
        MotionTrackProvider trackDb = MotionTrackManager.init().trackDb;
        addTrackFiles(gitFiles, 0, "([0-9]{14})_([0-9]{1,8}).git");
        addTrackFiles(gpxFiles, 1, "([0-9]{14})_([0-9]{1,3}).gpx");
        addTrackFiles(gstFiles, 2, "([0-9]{14})_([0-9]{1,8}).gst");
        addTrackFiles(gsxFiles, 3, "([0-9]{14})_([0-9]{1,3}).gsx");
        synchronized (tracks) {
            GpsTrack.sortTracks(tracks, false);
        }
        // && binds before ||, so this runs when there are more than two git files or more than two
        // gst files.
        if (gitFiles != null && gitFiles.size() > 2 || gstFiles != null && gstFiles.size() > 2) {
            List<PlaybackFileInfo> playbackFiles = SdkCore.getInstance().liveMgr.getPlaybackList(dev);
            // Pruning runs only with more than 20 known tracks and more than two playback files on
            // the camera.
            if (tracks.size() > 20 && playbackFiles.size() > 2) {
                // 删除设备上已不存在的本地轨迹
                ArrayList<MotionTrack> dbTracks = trackDb.queryPendingUploadByDevice(dev.bssid);
                synchronized (tracks) {
                    for (MotionTrack dtrack : dbTracks) {
                        boolean needDelete = true;
                        for (GpsTrack track : tracks) {
                            // A pending database track survives only if some track has exactly its
                            // start time.
                            if (dtrack.createTime == track.start) {
                                needDelete = false;
                                break;
                            }
                        }

                        if (needDelete) {
                            Logger.i("TrackService", "deleteTrack updateTrackList");
                            trackDb.deleteTrack(dtrack);
                            Logger.i("TrackService", "updateTrackList() delete old track: " + dtrack);
                        }
                    }
                    // Only tracks whose files are all done go to startTrackDownload, which does
                    // nothing if a batch is already running.
                    ArrayList<GpsTrack> readyTracks = new ArrayList<>();
                    for (GpsTrack track : tracks) {
                        if (track.isAllFilesDone()) readyTracks.add(track);
                    }
                    startTrackDownload(dev, readyTracks);
                }
            }
        }

        synchronized (tracks) {
            for (GpsTrack track : tracks) {
                // Each new track is inserted once, because the flag is cleared first; tracks
                // already in the database get their stats applied instead.
                if (track.needInsertDb) {
                    track.needInsertDb = false;
                    if (!DeviceUtils.isModelExcluded(dev.model)) MotionTrackManager.init().trackSync.getOrCreateTrack(track, dev);
                } else {
                    MotionTrackManager.init().trackSync.applyTrackStats(dev, track, null);
                }
                // When the folder name changes, the stored track time is updated to match.
                if (track.updateFolderName()) trackDb.updateTrackTime(dev.bssid, track);
            }

        }
        // 启动轨迹文件同步
        downloader.cleanAndDownloadTracks(dev);
    }

    private void startTrackDownload(final Device dev, final List<GpsTrack> nextSync) {
        if (downloadRunning || nextSync == null || nextSync.isEmpty()) {
            return; // 已经在处理, 则不再继续
        }
        // Set before submitting and cleared in onFinish, so one batch runs at a time.
        downloadRunning = true;
        new NamedTask("doSometingOnTrackDownloadFinish") {
            @Override
            public void execute() {
                for (GpsTrack t : nextSync) {
                    downloadTrack(t, dev);
                }
            }

            @Override
            protected void onFinish() {
                downloadRunning = false;
            }
        }.submit();
    }

    public void downloadTrack(GpsTrack track, Device dev) {
        // Recent tracks and tracks with unfinished files are left for a later pass.
        if (track.isRecent() || !track.isAllFilesDone()) return;
        MotionTrackManager trackMgr = MotionTrackManager.init();
        MotionTrack dbTrack = trackMgr.trackDb.queryByDeviceAndDate(dev.bssid, track.start);
        if (dbTrack != null) {
            // The first time a stored track is found finished it is marked done, and short ones
            // are removed instead of packed.
            if (!dbTrack.isDone) {
                trackMgr.trackDb.setDone(dbTrack.id, true);
                // 时长不超过30秒的轨迹直接删除
                if (dbTrack.totalTime <= 30) {
                    Logger.i("TrackService", "deleteTrack DownloadFinish");
                    trackMgr.trackDb.deleteTrack(dbTrack);
                    return;
                }
            }
            // Packs a track only once, while no resource path is stored, and only when track
            // collection is allowed.
            if (StringUtils.isEmpty(dbTrack.resourcePath) && SdkCore.getInstance().dataMgr.isTrackCollectAllowed()) {
                synchronized (packLock) {
                    String resourcePath = packTrack(dev, track, dbTrack);
                    if (resourcePath != null) {
                        trackMgr.trackDb.setResourcePath(dbTrack.id, resourcePath);
                    }
                }
            }
        }
    }

    //合并下载的轨迹文件
    private String packTrack(Device dev, GpsTrack track, MotionTrack dbTrack) {
        String zipPath = null;
        FileWriter fileWriter = null;
        try {
            File trackFile = new File(track.getFolderPath() + track.totalName);
            if (trackFile.exists()) {
                // Appends a "$END" line and then the database record as JSON to the end of the
                // track's total file before zipping.
                String dbTrackStr = MotionTrackManager.init().cloudTrackApi.omapper.writeValueAsString(dbTrack);
                fileWriter = new FileWriter(trackFile, true);
                fileWriter.append("$END" + TrackDownMgr.LINE_SEPARATOR);
                fileWriter.append(dbTrackStr);
            }
        } catch (Exception e) {
            Logger.e("TrackService", e);
        } finally {
            IoUtils.closeQuietly(fileWriter);
        }
        // 将轨迹目录打包为zip
        {
            File[] fs = new File(track.getFolderPath()).listFiles();
            // Returns null when the folder is empty or cannot be listed.
            if (fs == null || fs.length == 0) return zipPath;
            List<File> trackFiles = new ArrayList<>();
            fs = new File(track.getFolderPath()).listFiles();
            if (fs != null) {
                for (File file : fs) {
                    trackFiles.add(file);
                }
            }
            String cacheDir = StoreManager.getCacheDir(dev, 2);
            FileUtils.createDir(cacheDir);
            // The zip goes to cache directory 2 as "<folderName>@<device serial>.zip", with
            // entries placed under folderName.
            String zipFilename = track.folderName + "@" + dev.devSn + ".zip";
            File zipFile = new File(cacheDir + zipFilename);
            VersionUtil.zipFiles(trackFiles, zipFile, track.folderName);
            Logger.i("TrackService", "doPackData " + zipFile.exists() + " " + zipFile.getAbsolutePath());
            // A path is returned only if the zip file exists, so a failed zip leaves resourcePath
            // empty and the track is tried again later.
            if (zipFile.exists()) {
                zipPath = zipFile.getAbsolutePath();
            }
        }
        return zipPath;
    }

    // -----------------------------------------------------------------
    // 当前轨迹点处理
    // -----------------------------------------------------------------
    public void updateCurrentPoint(SensorData sensor, GpsRmcInfo point, TrackPointData trackPoint) {
        // Counts the inputs that arrived; any of them starts the location task.
        int step = 0;
        if (sensor != null) {
            step++;
            curGps = sensor;
        }
        if (point != null) {
            curPoint = point;
            // Invalid fixes still become curPoint but are neither counted in the stats nor counted
            // as a step.
            if (curPoint.valid) {
                step++;
                stats.appendPoint(curPoint);
            }

        }
        if (trackPoint != null) {
            step++;
            synchronized (this) {
                pendingPoints.add(trackPoint);
            }
            stats.addTrackPoint(trackPoint);
        }
        if (step > 0) updateCurLocation();
    }

    public void updateCurLocation() {
        // The task is built once; later calls only start it again.
        if (locationTask == null) {
            locationTask = new StepTask("TrackService.updateCurLocation") {
                DeviceManager deviceManager = SdkCore.getInstance().deviceMgr;
                // Captured when the task is built and looked up again in doStep whenever it is
                // null or disconnected.
                Device device = deviceManager.getCurConnectDev();

                @Override
                public void doStep() {
                    if (device == null || !device.isConnected) {
                        device = deviceManager.getCurConnectDev();
                    }
                    if (device == null) return;
                    // Each step dispatches the sensor sample, then the current point, then every
                    // queued track point.
                    sendGpsUpdate();
                    updateCurrentPoint(deviceManager, device);
                    flushPendingPoints();
                }
            };
            locationTask.setExecutor(ThreadPoolManager.getInstance().getExecutor());
        }
        locationTask.start();
    }

    private void sendGpsUpdate() {
        if (curGps == null || !curGps.valid || curGps == lastGps) return;
        lastGps = curGps;
        dispatch(721156, lastGps);
    }

    private void updateCurrentPoint(DeviceManager deviceManager, Device device) {
        if (curPoint == null) return;
        if (!curPoint.valid || lastPoint == curPoint) return;
        lastPoint = curPoint;
        // The device keeps the GPRMC string of the latest point in filePath, and that string is
        // what gets stored as its last location.
        device.filePath = curPoint.getGpsrmc();
        device.currentRate = curPoint.getSpeedMeters();
        dispatch(720898, curPoint);
        // With an interval of 3, the statistics are dispatched and the location saved when the
        // point count is 3, 6, 9 and so on.
        if (stats.size() % pointSaveInterval == 0) {
            dispatch(721154, stats);
            deviceManager.devProvider.updateLastLocationGpsrmc(device.bssid, device.filePath);
        }
    }

    private void flushPendingPoints() {
        while (true) {
            TrackPointData point;
            synchronized (this) {
                // The lock is held only to remove a point; dispatch happens outside it.
                if (pendingPoints.isEmpty()) break;
                point = pendingPoints.removeFirst();
            }
            dispatch(721157, point);
        }
    }

    public GpsRmcInfo getCurrentPoint() {
        if (curPoint != null && curPoint.valid) return curPoint;
        return lastPoint; // may be null
    }

    // -----------------------------------------------------------------
    //
    // -----------------------------------------------------------------

    public GpsTrack findTrackByTime(long time) {
        // Any time at or above 2147483647000 ms (Integer.MAX_VALUE seconds) asks for the recent
        // track, e.g. Long.MAX_VALUE.
        boolean isRecent = (time >= (long) Integer.MAX_VALUE * 1000L);
        synchronized (tracks) {
            for (GpsTrack track : tracks) {
                if (isRecent) {
                    if (!track.isRecent()) continue;
                    // The recent track has no file data yet, so its flags and speeds are filled
                    // from the live data.
                    if (track.sensorStatus != 1) {
                        if (lastGps != null && lastGps.valid) {
                            track.sensorStatus = 1;
                        }
                    }
                    if (!track.containElevation && lastPoint != null) {
                        if (lastPoint.altitude != 10000.0) {
                            track.containElevation = true;
                        }
                    }
                    // Speeds and distance are copied from the recalculated live stats only while
                    // peakSpeed is still 0.
                    if (track.peakSpeed == 0 && stats != null) {
                        stats.recalcSpeed();
                        track.peakSpeed = (int) stats.maxSpeed;
                        track.avgSpeed = (int) stats.avgSpeed;
                        track.totalMileage = (int) stats.totalDistance;
                    }
                    return track;
                } else {
                    // Both ends are inclusive, so a time equal to start plus duration still
                    // matches.
                    if (track.start <= time && time <= track.start + track.duration) return track;
                }
            }
        }
        return null;
    }

    /** 异步读取轨迹文件, 查找时间点 */
    public GpsRmcInfo findPointByTime(final long time) {
        GpsRmcInfo ret = null;
        if (searching) return null;
        // A hit inside the loaded range returns only a point with exactly that timeMillis; any
        // other time gives null.
        if (time >= rangeStart && time <= rangeEnd) {
            return pointCache.get(time);
        }
        // On a miss the call returns null and loads the file in the background; callers retry once
        // the read finishes.
        searching = true;
        new NamedTask("findPointByTime_read_gpxfile") {
            @Override
            public void execute() {
                // Clears the old range first; the searching flag keeps callers from reading the
                // cache while it is rebuilt.
                rangeStart = rangeEnd = 0;
                pointCache = new HashMap<>();
                GpsTrack track = findTrackByTime(time);
                if (track != null) {
                    List<TrackFile> trackFiles = track.getFilesAt(time, 1);
                    for (TrackFile trackFile : trackFiles) {
                        String path = track.getFolderPath() + trackFile.name;
                        List<GpsRmcInfo> pointList = MapUtils.loadTrackPointsInto(null, new File(path), null);
                        // A rangeStart of 0 marks the first file loaded; later files widen the
                        // range with min and max.
                        if (rangeStart == 0) {
                            rangeStart = trackFile.startTime;
                            rangeEnd = trackFile.startTime + trackFile.duration;
                        } else {
                            rangeStart = Math.min(rangeStart, trackFile.startTime);
                            rangeEnd = Math.max(rangeEnd, trackFile.startTime + trackFile.duration);
                        }
                        for (GpsRmcInfo point : pointList) {
                            pointCache.put(point.timeMillis, point);
                        }
                    }
                }
                // When nothing is loaded, the task waits 5 s before onFinish clears searching, so
                // callers get null for at least that long.
                if (pointCache.isEmpty()) TimeUtils.sleep(5000L);
            }

            @Override
            protected void onFinish() {
                super.onFinish();
                searching = false;
            }
        }.submit();
        return ret;
    }

    // -----------------------------------------------------------------
    // others
    // -----------------------------------------------------------------
    public static String getGpsInfo(final Device dev) {
        String info;
        if (dev != null && dev.isConnected) {
            info = "gps: -1";
            try {
                // Reads the counter through the SdkCore service instance; any exception leaves
                // "gps: -1".
                info = "gps: " + SdkCore.getInstance().trackService.trackIndex.count;
            } catch (Exception ignored) {
            }
        } else {
            info = "gps: -1";
        }
        return info;
    }
}
