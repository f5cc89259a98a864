package com.bririrex.app.sdk.bz.track.service;

import android.content.Context;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.hardware.CapabilityListener;
import com.bririrex.app.sdk.bz.device2.VNetworkInfo;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.bz.paiyouq.track.MotionTrackManager;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.gps.model.GpsTrack;
import com.bririrex.app.sdk.bz.gps.model.TrackFile;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.transport.error.TransportError;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VersionUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackDownMgr implements CapabilityListener, MsgListener {
    public static final String LINE_SEPARATOR = System.getProperty("line.seperator", "\n");
    private static final String TAG = "TrackDownMgr";

    private Context context;
    private TrackService store;

    private volatile boolean tracksCleaning = false;
    private volatile boolean liveCleaning = false;
    private boolean downloading = false;

    private Object lock = new Object();
    private int pendingCount = 0;
    private boolean currentGpxDownloading = false;

    public TrackDownMgr(final Context context, TrackService store) {
        this.context = context;
        this.store = store;

        SdkCore.getInstance().deviceMgr.register(263169, this);
        SdkCore.getInstance().deviceMgr.register(263170, this);
        SdkCore.getInstance().deviceMgr.register(263171, this);
    }

    public void unregister() {
        SdkCore.getInstance().phoneMgr.networkManager.removeListener(this);
    }

    public ArrayList<GpsTrack> loadTracks(Device device, String trackFolderPath) {
        downloadCurrentGpx(device);

        File[] folders = new File(trackFolderPath).listFiles();
        ArrayList<GpsTrack> trackList = new ArrayList<GpsTrack>();
        if (folders != null && folders.length > 0) {
            // Folder names are a 14-digit start time, then "_" and a duration in seconds. Example:
            // "20200101120000_90" gives a 90000 ms duration. Other entries are ignored.
            Pattern p = Pattern.compile("([0-9]{14})_([0-9]{1,8})");
            for (File folder : folders) {
                Matcher m = p.matcher(folder.getName());
                if (folder.isDirectory() && m.matches()) {
                    GpsTrack track = new GpsTrack(trackFolderPath);
                    track.folderName = folder.getName();
                    track.start = MapUtils.parseTime(m.group(1), true);
                    track.duration = Integer.parseInt(m.group(2)) * 1000;

                    trackList.add(track);
                }
            }
        }

        GpsTrack.sortTracks(trackList, false);
        return trackList;
    }

    public void cleanAndDownloadTracks(final Device device) {
        final ArrayList<GpsTrack> pending = new ArrayList<GpsTrack>();
        GpsTrack live = null;
        synchronized (store.tracks) {
            for (GpsTrack track : store.tracks) {
                // Only the first recent track in store.tracks is treated as live. Every later
                // track goes to pending, even if it is also recent.
                if (live != null || !track.isRecent()) {
                    pending.add(track);
                } else {
                    live = track;
                }
            }
        }

        // The live track is started on its own task before the tracksCleaning check. A run already
        // in progress for older tracks therefore does not hold back the live track.
        cleanAndDownloadLive(live, device);

        // The flag is checked and set under the same monitor, so only one cleaning task can be
        // queued at a time. onFinish clears it again.
        synchronized (this) {
            if (tracksCleaning) {
                return;
            }
            tracksCleaning = true;
        }

        NamedTask task = new NamedTask("do_clean_and_download_tracks") {
            @Override
            public void execute() {
                // Setting downloading to true here undoes an earlier stop request, so a new run
                // can go ahead after a 263169 message.
                downloading = true;
                for (GpsTrack track : pending) {
                    if (!device.isActive || !downloading) {
                        break;
                    }

                    if (track.isAllFilesDone()) {
                        continue;
                    }

                    try {
                        downloadTrackFiles(track, device);

                        store.downloadTrack(track, device);
                    } catch (Exception e) {
                        Logger.exception(TAG, e);
                    }

                }
            }

            @Override
            protected void onFinish() {
                tracksCleaning = false;
            }
        };
        task.submit();
    }


    private void cleanAndDownloadLive(GpsTrack live, final Device device) {
        synchronized (this) {
            if (liveCleaning) {
                return;
            }
            liveCleaning = true;
        }

        final GpsTrack gpsTrack = live;
        NamedTask task = new NamedTask("do_clean_and_download_live") {
            @Override
            public void execute() {
                downloading = true;
                if (!device.isActive || gpsTrack == null) {
                    return;
                }

                if (gpsTrack.isAllFilesDone()) {
                    return;
                }

                try {
                    downloadTrackFiles(gpsTrack, device);
                } catch (Exception e) {
                    Logger.exception(TAG, e);
                }
            }

            @Override
            protected void onFinish() {
                liveCleaning = false;
            }
        };
        task.submit();
    }

    abstract class FileDownloadCallback implements TransferListener {
        TrackFile segment;

        public void setSegment(TrackFile segment) {
            this.segment = segment;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void onTotal(long total) {
        }

        @Override
        public void onProgress(long progress) {
        }

        @Override
        public void onFailure(String error) {
        }
    }

    private void downloadTrackFiles(final GpsTrack gpsTrack, final Device device) {
        FileDownloadCallback downProgress = new FileDownloadCallback() {
            @Override
            public void onSuccess(String path) {
                segment.downloaded = true;
                switch (segment.type) {
                    case 0:
                    case 2:
                        path = resolveTrackPath(path);
                        File file = new File(path);
                        // Files under 100 bytes are taken as broken and deleted. The segment stays
                        // marked downloaded, so it is not fetched again.
                        if (file.length() < 100) {
                            file.delete();
                            Logger.error(TAG, path + " file length exception.");
                            break;
                        }

                        // Type 0 files from special models are gzip-compressed tar archives. All
                        // others are plain tar. The file is renamed first because the unpack
                        // helpers are given the archive path with its matching extension.
                        if (DeviceUtils.isSpecialModel(device.model) && segment.type == 0) {
                            //解压
                            String tarGzPath = FileUtils.removeExtension(path) + ".tar.gz";
                            file.renameTo(new File(tarGzPath));
                            //解压文件到指定文件夹
                            boolean isSuccess = VersionUtil.unTarGz(tarGzPath, gpsTrack.getFolderPath(), true);
                            if (!isSuccess) {
                                FileUtils.deleteFile(tarGzPath);//删除无法解压的文件
                                Logger.error(TAG, path + " doUnTarGz fail. delete it.");
                                break;
                            }
                        } else {
                            //解压
                            String tarPath = FileUtils.removeExtension(path) + ".tar";
                            file.renameTo(new File(tarPath));
                            //解压文件到指定文件夹
                            boolean isSuccess = VersionUtil.unTar(tarPath, gpsTrack.getFolderPath(), true);
                            if (!isSuccess) {
                                FileUtils.deleteFile(tarPath);//删除无法解压的文件
                                Logger.error(TAG, path + " unTar fail. delete it.");
                                break;
                            }
                        }

                        if (segment.type == 0) {
                        }
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onError(TransportError error) {
                segment.downNum++;
                Logger.warn(TAG, segment.name + " file download error num:" + segment.downNum, error);
            }
        };

        TrackFile segment = gpsTrack.nextPendingFile();
        // downloading is cleared by the 263169 message and by onUploadStateChanged, and
        // device.isActive can drop at any time. Either one stops the loop after the current file.
        while (segment != null && downloading && device.isActive) {
            File dst = new File(gpsTrack.getFolderPath() + segment.name);
            // Segment names come from the device. A name that would land outside the track folder
            // is marked downloaded, so nextPendingFile moves past it instead of returning it again
            // forever.
            if (!isWithinFolder(gpsTrack.getFolderPath(), dst)) {
                Logger.error(TAG, "track file name out of track folder: " + segment.name);
                segment.downloaded = true;
                segment = gpsTrack.nextPendingFile();
                continue;
            }
            try {
                downProgress.setSegment(segment);
                device.getTransport(Device.defaultChannel).upload(segment.name, dst, downProgress, device.isSupportedModel());
            } catch (TransportException e) {
                Logger.info(TAG, "download file transport error:" + dst.getAbsolutePath());
                return;
            }
            // downloaded is set only by onSuccess, so it is still false here when the transfer
            // reported an error or unpacking never marked it. The partial file is removed, and the
            // same segment is fetched again after a 2 second pause.
            if (!segment.downloaded) {
                dst.delete();
                Logger.info(TAG, segment.downNum + " num downlown failed. " + dst.getName());
                // downNum is raised by onError. On the third failure the segment is marked
                // downloaded so it is never retried. The method then returns without calling
                // finishTrack, so files already fetched for this track are not merged on this
                // pass.
                if (segment.downNum >= 3) {
                    segment.downloaded = true;
                    return;
                }
                TimeUtils.sleep(2000);
            }
            segment = gpsTrack.nextPendingFile();
        }

        finishTrack(gpsTrack, device);
    }

    public void downloadAndParseTrack(GpsTrack gpsTrack, Device device) {
        try {
            File dst = new File(gpsTrack.getFolderPath() + gpsTrack.totalName);
            if (!isWithinFolder(gpsTrack.getFolderPath(), dst)) {
                Logger.error(TAG, "track file name out of track folder: " + gpsTrack.totalName);
                return;
            }
            device.getTransport(Device.defaultChannel).upload(gpsTrack.totalName, dst, null, device.isSupportedModel());

            List<TrackPointData> trackPoints = new ArrayList<TrackPointData>();
            MapUtils.loadTrackPointsInto(device, dst, trackPoints);
            for (TrackPointData track : trackPoints) {
                MotionTrackManager.init().trackPointDb.mergePoint(track, gpsTrack.start, gpsTrack.duration);
            }
        } catch (TransportException e) {
            Logger.warn(TAG, "download total track transport error:" + gpsTrack.totalName, e);
        }
    }

    public void downloadCurrentGpx(final Device device) {
        // This plain flag keeps a second current.gpx download from being queued while one is still
        // running. onFinish clears it.
        if (device == null || !device.isActive || currentGpxDownloading) {
            return;
        }
        currentGpxDownloading = true;

        NamedTask task = new NamedTask("do_download_live_cachecurrent.gpx") {
            @Override
            public void execute() {
                // Any old copy is removed first, so a failed transfer cannot leave stale points to
                // be parsed.
                File dst = new File(store.init() + "current.gpx");
                if (dst.exists()) {
                    dst.delete();
                }

                try {
                    device.getTransport(Device.defaultChannel).upload("current.gpx", dst, null, device.isSupportedModel());

                    ArrayList<TrackPointData> trackPoints = new ArrayList<TrackPointData>();
                    store.getStats().addPoints(MapUtils.loadTrackPointsInto(device, dst, trackPoints), trackPoints);

                    // 2147483647000L is Integer.MAX_VALUE seconds in milliseconds. It is a time
                    // later than any track.
                    store.findTrackByTime(2147483647000L);
                    store.dispatch(721155, store.getStats());
                } catch (TransportException e) {
                    Logger.info(TAG, "download file transport error:" + dst.getAbsolutePath());
                }
            }

            @Override
            protected void onFinish() {
                super.onFinish();
                currentGpxDownloading = false;
            }
        };
        task.submit();
    }

    private void finishTrack(GpsTrack gpsTrack, Device device) {
        gpsTrack.scanFiles();

        ArrayList<TrackPointData> trackPointDatas = new ArrayList<TrackPointData>();
        MotionTrack track = filterNewDownloadFiles(device, gpsTrack, trackPointDatas);
        // Nothing is synced while no time has been added. That covers an empty merge and a failed
        // rename.
        if (track == null || gpsTrack.alreadyTime <= 0) {
            return;
        }

        //过滤txt文件中多余数据点
        compressTrackFile(device, gpsTrack, null, 9999, 1);

        MotionTrackManager.init().trackSync.updateTrack(track, gpsTrack, device, trackPointDatas);
        store.dispatch(721153, gpsTrack);

        if (gpsTrack.isRecent()) {
            store.getStats().addPoint(gpsTrack.gpsTarInfo, gpsTrack.start + gpsTrack.alreadyTime);

            store.findTrackByTime(2147483647000L);
            store.dispatch(721155, store.getStats());
        }
    }

    /**
     * 对gps数据点再次过滤,以便减少数据点
     */
    private void compressTrackFile(Device device, GpsTrack gpsTrack, List<GpsRmcInfo> allTracks, int limitCount, int level) {
        //不简化的情况
        if (limitCount < 2 || limitCount > 9999) {
            return;
        }

        FileWriter writer = null;
        try {
            Pattern p = Pattern.compile("GPS_([0-9]{14})_([0-9]{1,8})(_([0-9]{1,8})_([0-9]{1,8}))?.txt");
            Matcher matcher = p.matcher(gpsTrack.fileName);
            if (!matcher.matches()) {
                Logger.info(TAG, "can not filter compres, because gps track file name no matches. " + gpsTrack);
                return;
            }
            // Group 5 is the point count stored in the file name. A name without it, or with a
            // count under the limit, is left as it is.
            String gpsTotal = matcher.group(5); //记录gps行数
            if (StringUtils.isEmpty(gpsTotal) || Integer.parseInt(gpsTotal) < limitCount) {
                Logger.info(TAG, "not need filter compres, gps line num tag condition down. " + gpsTrack);
                return;
            }

            if (allTracks == null) {
                File file = new File(gpsTrack.getFilePath());
                allTracks = MapUtils.loadTrackPoints(device, file);
            }
            // Once the list fits, the file is rewritten under a name carrying the new point count.
            // The old file is deleted after the new one is written.
            if (allTracks.size() <= limitCount) {
                gpsTrack.alreadyTake = allTracks.size();//修改GPS_xxxxxxxx.txt的name
                String newPath = gpsTrack.getFolderPath() + "GPS_" + matcher.group(1) + "_" + matcher.group(2) + "_" + matcher.group(4) + "_" + allTracks.size() + ".txt";
                File oldFile = new File(gpsTrack.getFilePath());
                File file = new File(newPath);
                writer = new FileWriter(file, !file.equals(oldFile));
                for (GpsRmcInfo track : allTracks) {
                    if (track.trackPoints != null) {
                        for (TrackPointData trackPointData : track.trackPoints) {
                            writer.append(trackPointData.originalFlag + LINE_SEPARATOR);
                        }
                    }
                    writer.append(track.getGpsrmc() + LINE_SEPARATOR);
                    if (track.getGpgga() != null) {
                        writer.append(track.getGpgga() + LINE_SEPARATOR);
                    }
                    if (track.extraInfo != null && track.extraInfo.rawLine != null) {
                        writer.append(track.extraInfo.rawLine + LINE_SEPARATOR);
                    }
                }
                writer.append("$GPSENDTIME" + LINE_SEPARATOR);
                writer.close();
                if (!file.equals(oldFile)) {
                    oldFile.delete();
                }
                gpsTrack.fileName = file.getName();

                Logger.debug(TAG, "result ok end with compres level:" + level + " size:" + allTracks.size() + " " + gpsTrack);
                return;
            } else {
                level++;
            }

            List<GpsRmcInfo> result = new ArrayList<GpsRmcInfo>();
            GpsRmcInfo last = null;
            for (GpsRmcInfo current : allTracks) {
                if (last == null) {
                    result.add(current);
                    last = current;
                    continue;
                }
                if (current.trackPoints != null || MapUtils.isMoveAboveThreshold(last, current, level)) {
                    result.add(current);
                    last = current;
                }
            }
            // The last point is always kept, so thinning never shortens the track's end.
            GpsRmcInfo lastElement = allTracks.get(allTracks.size() - 1);
            if (last != lastElement) {
                result.add(lastElement);
            }

            Logger.debug(TAG, "compres level:" + level + " result:" + result.size() + " " + gpsTrack);
            // The recursion ends once the size fits within limitCount. The first and last points
            // are always kept, so the list can keep shrinking as level rises.
            compressTrackFile(device, gpsTrack, result, limitCount, level);
        } catch (Exception e) {
            Logger.warn(TAG, "compres level:" + level + "　" + gpsTrack, e);
        } finally {
            IoUtils.close(writer);
        }
    }

    public MotionTrack filterNewDownloadFiles(Device device, GpsTrack gpsTrack, ArrayList<TrackPointData> trackPointDatas) {
        ArrayList<TrackFile> needFilterFiles = gpsTrack.getLoadedFiles();
        Logger.info(TAG, "filterNewDownloadFiles() " + gpsTrack.folderName + " needFilterFiles " + needFilterFiles.size());

        if (needFilterFiles.isEmpty()) {
            return null;
        }

        int alreadyTake = gpsTrack.alreadyTake;
        int alreadyEvt = gpsTrack.alreadyEvt;
        String oldFilePath = gpsTrack.getFilePath();
        File file2 = new File(oldFilePath);
        float maxSpeed = 0.0F;
        double totalMileage = 0.0d, maxElevation = 0.0d, elevationSum = 0.0d,
                addElevation = 0.0d;
        int elevationCount = 0;
        boolean recorded = false;
        GpsRmcInfo first = null, last = null, limit = null;
        //把原来的文件拷贝出来, 追加到新文件中
        String cacheFileName = gpsTrack.getFolderPath() + "GPS_" + MapUtils.formatTime(gpsTrack.start, false) + "_temp.txt";
        if (file2.exists()) {
            if (!FileUtils.copyFile(oldFilePath, cacheFileName)) {
                Logger.error(TAG, "filterNewDownloadFiles() cache old track failed.");
                return null;
            }
        }
        File tmpFile = new File(cacheFileName);

        FileWriter writer = null;
        try {
            writer = new FileWriter(tmpFile, true);
            for (TrackFile newFile : needFilterFiles) {
                List<GpsRmcInfo> newTtracks = MapUtils.loadTrackPoints(device, new File(gpsTrack.getFolderPath() + newFile.name));
                if (newTtracks.isEmpty()) {
                    continue;
                }
                // The first point of the first non-empty file is always written. It becomes the
                // start point and the reference for isSignificantMove.
                if (limit == null) {
                    last = newTtracks.get(0);
                    alreadyTake++;
                    writer.append(last.getGpsrmc() + LINE_SEPARATOR);
                    if (last.getGpgga() != null) {
                        writer.append(last.getGpgga() + LINE_SEPARATOR);
                    }
                    if (last.extraInfo != null && last.extraInfo.rawLine != null) {
                        writer.append(last.extraInfo.rawLine + LINE_SEPARATOR);
                    }
                    first = last;
                    limit = last;
                }

                for (GpsRmcInfo current : newTtracks) {
                    // Only points inside the file's own time window are counted. This drops points
                    // that overlap with the next or previous file.
                    if (!(current.timeMillis >= newFile.startTime && current.timeMillis <= (newFile.startTime + newFile.duration))) {
                        continue;
                    }

                    // Points that carry track points are always kept. Other points are kept only
                    // when isSignificantMove says they moved far enough from the last kept point.
                    if (current.trackPoints != null) {
                        trackPointDatas.addAll(current.trackPoints);
                        for (TrackPointData trackPointData : current.trackPoints) {
                            alreadyEvt++;
                            writer.append(trackPointData.originalFlag + LINE_SEPARATOR);
                        }
                        alreadyTake++;
                        writer.append(current.getGpsrmc() + LINE_SEPARATOR);
                        if (current.getGpgga() != null) {
                            writer.append(current.getGpgga() + LINE_SEPARATOR);
                        }
                        if (current.extraInfo != null && current.extraInfo.rawLine != null) {
                            writer.append(current.extraInfo.rawLine + LINE_SEPARATOR);
                        }
                        limit = current;
                    } else if (MapUtils.isSignificantMove(limit, current)) {
                        alreadyTake++;
                        writer.append(current.getGpsrmc() + LINE_SEPARATOR);
                        if (current.getGpgga() != null) {
                            writer.append(current.getGpgga() + LINE_SEPARATOR);
                        }
                        if (current.extraInfo != null && current.extraInfo.rawLine != null) {
                            writer.append(current.extraInfo.rawLine + LINE_SEPARATOR);
                        }
                        limit = current;
                    }
                    maxSpeed = Math.max(maxSpeed, current.speed);
                    // Mileage, speed and elevation use every point in the window, not only the
                    // kept ones. The stats therefore do not depend on the thinning.
                    totalMileage += MapUtils.distanceMeters(last, current);
                    if (gpsTrack.sensorStatus != 1 && current.extraInfo != null && current.extraInfo.valid) {
                        gpsTrack.sensorStatus = 1;
                    }
                    if (current.getGpgga() != null) {
                        gpsTrack.containElevation = true;
                        maxElevation = Math.max(maxElevation, current.altitude);
                        elevationSum += current.altitude;
                        elevationCount++;
                        if (current.getGpgga() != null && current.altitude > last.altitude) {
                            addElevation += current.altitude - last.altitude;
                        }
                    }

                    last = current;
                }
                recorded = true;
            }
            // The final point is written if thinning skipped it, so the merged file always ends at
            // the last real position.
            if (last != null && !last.equals(limit)) {
                if (last.trackPoints != null) {
                    for (TrackPointData trackPointData : last.trackPoints) {
                        alreadyEvt++;
                        writer.append(trackPointData.originalFlag + LINE_SEPARATOR);
                    }
                }
                alreadyTake++;
                writer.append(last.getGpsrmc() + LINE_SEPARATOR);
                if (last.getGpgga() != null) {
                    writer.append(last.getGpgga() + LINE_SEPARATOR);
                }
                if (last.extraInfo != null && last.extraInfo.rawLine != null) {
                    writer.append(last.extraInfo.rawLine + LINE_SEPARATOR);
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "Write new track file falied.", e);
            IoUtils.close(writer);
            tmpFile.delete();
            return null;
        } finally {
            IoUtils.close(writer);
        }

        gpsTrack.peakSpeed = Math.max(gpsTrack.peakSpeed, GpsRmcInfo.knotsToMeters(maxSpeed));
        TrackFile lastFile = needFilterFiles.get(needFilterFiles.size() - 1);
        long oAlreadyTime = gpsTrack.alreadyTime;
        int oAlreadyTake = gpsTrack.alreadyTake;
        int oAlreadyEvt = gpsTrack.alreadyEvt;

        // Example: start 1000, last file startTime 5000 and duration 3000 give alreadyTime 7000.
        // The value runs up to the end of the newest loaded file, whether or not points were found
        // in it.
        gpsTrack.alreadyTime = lastFile.startTime + lastFile.duration - gpsTrack.start;
        gpsTrack.alreadyTake = alreadyTake;
        gpsTrack.alreadyEvt = alreadyEvt;

        File dst = new File(gpsTrack.getFolderPath() + gpsTrack.buildFileName());
        // The counters were raised before the rename so that buildFileName can use them. If the
        // rename fails they are restored, and the old file is kept, because file2 is deleted only
        // after a successful rename.
        if (!tmpFile.renameTo(dst)) {
            gpsTrack.alreadyTime = oAlreadyTime;
            gpsTrack.alreadyTake = oAlreadyTake;
            gpsTrack.alreadyEvt = oAlreadyEvt;
            Logger.error(TAG, "filterNewDownloadFiles rename failed. " + dst);
            return null;
        }
        gpsTrack.fileName = dst.getName();
        file2.delete();
        // The merged file is still renamed when no file gave points, but null is returned.
        // finishTrack then skips sync and dispatch.
        if (!recorded) {
            Logger.debug(TAG, "filterNewDownloadFiles new download not find valid GPRMC data." + gpsTrack);
            return null;
        }
        // sensorTarInfo is set only while it is still null. A value already set is kept.
        if (gpsTrack.sensorTarInfo == null) {
            gpsTrack.sensorTarInfo = first;
        }
        gpsTrack.gpsTarInfo = last;

        MotionTrack ret = new MotionTrack();
        ret.createTime = gpsTrack.start;
        ret.startPos = first.formatCoordinates("////");
        ret.endPos = last.formatCoordinates("////");
        ret.sensorStatus = gpsTrack.sensorStatus;
        ret.peakSpeed = gpsTrack.peakSpeed;
        ret.totalTime = gpsTrack.duration / 1000;
        ret.totalMileage = (int) totalMileage;
        ret.totalElevationStr = elevationSum + "/" + elevationCount;
        ret.topElevation = maxElevation;
        ret.addElevation = addElevation;

        TrackPointData startData = new TrackPointData();
        startData.type = TrackPointData.TYPE_GPS_FIRST;
        startData.time = first.timeMillis;
        startData.devBssid = device.bssid;
        startData.latitude = first.getLatitude();
        startData.longitude = first.getLongitude();
        startData.speed = first.getSpeedMeters();
        startData.elevation = first.altitude;
        trackPointDatas.add(startData);

        TrackPointData endData = new TrackPointData();
        endData.type = TrackPointData.TYPE_GPS_LAST;
        endData.time = last.timeMillis;
        endData.devBssid = device.bssid;
        endData.latitude = last.getLatitude();
        endData.longitude = last.getLongitude();
        endData.speed = last.getSpeedMeters();
        endData.elevation = last.altitude;
        trackPointDatas.add(endData);

        return ret;
    }

    @Override
    public boolean onMessage(int what, Object obj) {
        switch (what) {
            case 263169:
                downloading = false;
                store.clearTrackLists();
                break;
            case 263170:
            case 263171:
                store.queryTrackFiles();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onDeviceSelected(Device bind) {
        downloadCurrentGpx(bind);
        cleanAndDownloadTracks(bind);
    }

    @Override
    public void onDecodeResult(VNetworkInfo networkInfo) {
    }

    @Override
    public void onUploadStateChanged(boolean stopped) {
        downloading = false;
    }

    /**
     * Resolves both paths canonically so "..", symbolic links and similar segments cannot make a
     * name from the device escape the track folder. Appending the separator keeps a sibling such
     * as "/a/track2" from passing as inside "/a/track". Any IOException counts as outside.
     */
    private static boolean isWithinFolder(String folderPath, File file) {
        try {
            String base = new File(folderPath).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 找到对应的文件夹
     *
     * @return -- 返回的是数组 arrays[0]=不含文件夹的路径，arrays[1]=时间; 找不到时返回null
     */
    private String[] findTimeFolder(String filePath) {
        // Path parts of 14 or more characters whose text before "_" is all digits count as the
        // time folder. The last such part wins. All other parts are joined into results[0].
        String[] arrays = filePath.split("/");
        String[] results = new String[]{"", ""};
        int timeIndex = -1;
        for (int i = 0; i < arrays.length; i++) {
            if (arrays[i].length() < 14) {
                results[0] = results[0] + arrays[i] + "/";
                continue;
            }
            String s = arrays[i].split("_")[0];
            if (!StringUtils.isDigits(s)) {
                results[0] = results[0] + arrays[i] + "/";
            } else {
                results[1] = s;
                timeIndex = i;
            }
        }
        Logger.info(TAG, "findTimeIndex:" + timeIndex);
        // Returns null when no time folder was found, or when the base path is 10 characters or
        // shorter.
        if (timeIndex == -1 || results[0].length() <= 10) {
            return null;
        }
        return results;
    }

    /**
     * 根据日期格式的文件夹名，找到对应的文件
     *
     * @param filePath 原文件路径
     */
    private String resolveTrackPath(String filePath) {
        // Paths that are already valid or that exist are returned unchanged. Only otherwise is a
        // sibling folder containing the same time searched for.
        if (FileUtils.isValidPath(filePath)) {
            return filePath;
        }
        //找到上级文件夹
        String parentPath = FileUtils.getParentPath(filePath);
        File file = new File(filePath);
        if (file.exists()) {
            return filePath;
        }
        //找到对应的文件夹
        String[] results = findTimeFolder(parentPath);
        if (results != null) {
            Logger.info(TAG, results[0] + " ---- " + results[1]);
            //在上级文件夹中寻找此类格式文件夹
            file = new File(results[0]);
            if (file.exists() && file.isDirectory()) {
                File[] files = file.listFiles();
                boolean isFind = false;
                String innerFolfer = "";
                // The first entry whose name contains the time is used. With no match, the
                // original path is returned.
                for (int i = 0; i < files.length; i++) {
                    innerFolfer = files[i].getName();
                    if (innerFolfer.contains(results[1])) {
                        //拼装出全路径
                        isFind = true;
                        break;
                    } else {
                        isFind = false;
                        continue;
                    }
                }
                if (isFind) {
                    results[0] = results[0] + innerFolfer + "/" + FileUtils.getFileName(filePath);
                    Logger.info(TAG, "isFind:" + filePath + " ---- " + results[0]);
                    return results[0];
                }
            } else {
                Logger.info(TAG, "find folde unexists");
            }
        }
        return filePath;
    }
}
