/*
 * Models one recorded track as a folder under rootPath, named from the start time and the duration
 * in seconds. The folder holds GPS_ text files plus .gpx and .gsx files, and the class keeps
 * in-memory lists of TrackFile entries still to fetch. scanFiles reads the folder, deletes names
 * it does not recognise, takes the GPS_ file with the furthest progress counters as the current
 * file and rebuilds gpsFileNames. addTrackFile grows the lists and the duration as remote files
 * are announced, and nextPendingFile walks the lists to drive downloading. Code that replaces or
 * searches gpsFileNames locks on that list, as scanFiles and getFilesAt do.
 */
package com.bririrex.app.sdk.bz.gps.model;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.track.service.TrackService;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.bz.paiyouq.track.MotionTrackManager;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 一条GPS轨迹的信息
 */
public class GpsTrack {
    /**
     * 轨迹时间名文件夹
     */
    public String           folderName;
    /**
     * 轨迹时间名文件夹里面的轨迹点文件名
     */
    public String           fileName;
    /**
     * 此轨迹目录的根路径
     */
    public String           rootPath;
    /**
     * gps轨迹tar文件名集合
     */
    public ArrayList<TrackFile> gpsTarNames = new ArrayList<>();
    /**
     * gps轨迹txt名集合
     */
    public ArrayList<TrackFile> gpsFileNames      = new ArrayList<>();
    /**
     * gsensor轨迹tar文件名集合
     */
    public ArrayList<TrackFile> sensorTarNames = new ArrayList<>();
    /**
     * gsensor轨迹txt名集合
     */
    public ArrayList<TrackFile> sensorFileNames        = new ArrayList<>();

    public boolean                 needInsertDb          = false;
    public GpsRmcInfo              gpsTarInfo;
    public GpsRmcInfo              sensorTarInfo;
    /** 重力感应器信息 */
    public int                     sensorStatus          = 1;
    public int                     avgSpeed              = 0;
    public int                     peakSpeed             = 0;
    public int                     totalMileage          = 0;
    public boolean                 containElevation      = false;

    /**
     * Start of the track in epoch milliseconds. Folder and file names, the addTrackFile window,
     * the point query and sortTracks all use it as their base.
     */
    public long                    start                 = 0;
    /** 毫秒 */
    public long                    duration              = 0;
    /** 个人中心同步已经处理到的时间 ms */
    public long                    alreadyTime           = 0;
    /** 个人中心同步已经处理到的事件编号 */
    public int                     alreadyEvt            = 0;
    /** 个人中心同步已经处理到的拍照ID */
    public int                     alreadyTake           = 0;
    public String totalName;

    /**
     * Leaves start and duration at 0, and folderName and fileName stay null until createTrack or
     * scanFiles sets them.
     */
    public GpsTrack(String rootPath) {
        this.rootPath = rootPath;
    }

    public GpsTrack(String rootPath, long start, long duration) {
        this.rootPath = rootPath;
        this.start = start;
        this.duration = duration;
    }

    /**
     * rootPath is joined without a separator, so it must already end with one.
     */
    public String getFilePath() {
        return rootPath + folderName + "/" + fileName;
    }

    public String getFolderPath() {
        return rootPath + folderName + "/";
    }

    /**
     * 创建轨迹文件夹和轨迹文件
     */
    public void createTrack() {
        try {
            // The duration is cut to whole seconds, so 65400 ms gives the suffix "_65".
            folderName = MapUtils.formatTime(start, false) + "_" + (duration / 1000);
            FileUtils.createDir(getFolderPath());

            // The counters are reset before buildFileName, so a new track's first file always ends
            // in "_0_0_0.txt".
            alreadyTime = 0;
            alreadyEvt = 0;
            alreadyTake = 0;
            fileName = buildFileName();
            new File(getFilePath()).createNewFile();
            Logger.info("GpsTrack", "createTrack() " + toString());
        } catch (IOException e) {
            Logger.error("GpsTrack.createTrack()", e);
        }
    }

    /**
     * Encodes sync progress in the name, with alreadyTime cut to seconds: start formatted as T,
     * alreadyTime 90500, alreadyEvt 2 and alreadyTake 1 give "GPS_T_90_2_1.txt". scanFiles parses
     * these fields back, so both formats must change together.
     */
    public String buildFileName() {
        StringBuilder sb = new StringBuilder();
        sb.append("GPS_");
        sb.append(MapUtils.formatTime(start, false)).append("_");
        sb.append(alreadyTime / 1000).append("_");
        sb.append(alreadyEvt).append("_");
        sb.append(alreadyTake).append(".txt");

        return sb.toString();
    }

    /**
     * 重新生成文件夹名
     */
    public boolean updateFolderName() {
        boolean updated = false;
        try {
            // The folder must cover at least the time sync has reached: duration 60000 and
            // alreadyTime 75000 give a name ending "_75".
            duration = alreadyTime > duration ? alreadyTime : duration;
            String newfolderName = MapUtils.formatTime(start, false) + "_" + (duration / 1000);
            // A null folderName throws here; the exception is caught and false is returned.
            // Otherwise the result is true whenever the computed name differs from the current
            // one.
            if (!folderName.equals(newfolderName)) {
                // folderName is only updated when the rename on disk succeeds.
                if (new File(rootPath + folderName + "/").renameTo(new File(rootPath + newfolderName + "/"))) {
                    folderName = newfolderName;
                }
                updated = true;
            }
        } catch (Exception e) {
            Logger.error("GpsTrack.updateTrackFolderName", e);
        }
        return updated;
    }

    public void scanFiles() {
        File[] files = new File(getFolderPath()).listFiles();
        if (files == null || files.length == 0) {
            Logger.info("GpsTrack.scan", getFolderPath() + " list files is null");
            return;
        }

        // Starting from the current entries keeps those added by addTrackFile, and the set merges
        // duplicates through TrackFile equality on type, start and duration.
        HashSet<TrackFile> fset = new HashSet<>();
        synchronized (gpsFileNames) {
            fset.addAll(gpsFileNames);
        }
        // GPS_20150704171929_7200_40_50.txt
        Pattern gpsPtn = Pattern.compile("GPS_([0-9]{14})_([0-9]{1,8})" + "(_([0-9]{1,8})_([0-9]{1,8}))?" + ".txt");
        Pattern tarPtn = Pattern.compile("([0-9]{14})_([0-9]{1,3}).gpx");
        Pattern sensorPtn = Pattern.compile("([0-9]{14})_([0-9]{1,3}).gsx");
        for (File txt : files) {
            String fname = txt.getName();
            Matcher matcher = tarPtn.matcher(fname);
            if (matcher.matches()) {
                // isValidTrackName fails for names starting with "1970", and such files are
                // deleted and never listed.
                if (!isValidTrackName(fname)) {
                    txt.delete();
                    continue;
                }

                fname = txt.getName();
                // Group 1 is the 14-digit time and group 2 the duration in seconds, stored in
                // milliseconds. The entry is marked downloaded because the file is already on
                // disk.
                long ft = MapUtils.parseTime(matcher.group(1), true);
                int dur = Integer.parseInt(matcher.group(2)) * 1000;
                TrackFile tarFile = new TrackFile(1, fname, ft, dur);
                tarFile.downloaded = true;
                fset.add(tarFile);
                continue;
            } else {
                matcher = gpsPtn.matcher(txt.getName());
                if (matcher.matches()) {
                    // Group 2 is the synced time in seconds, scaled to milliseconds to compare
                    // with alreadyTime. Groups 4 and 5 are optional and read as 0, so
                    // "GPS_<time>_120.txt" gives 120000, 0, 0.
                    long dur = Integer.parseInt(matcher.group(2)) * 1000;
                    int evt = matcher.group(4) == null ? 0 : Integer.parseInt(matcher.group(4));
                    int take = matcher.group(5) == null ? 0 : Integer.parseInt(matcher.group(5));
                    // 选择时间最大的gps轨迹文件作为当前轨迹文件
                    if (fileName == null || dur > alreadyTime || (dur == alreadyTime && (evt > alreadyEvt || (evt == alreadyEvt && take >= alreadyTake)))) {
                        fileName = txt.getName();
                        alreadyTime = dur;
                        alreadyEvt = evt;
                        alreadyTake = take;
                    }
                } else if (sensorPtn.matcher(txt.getName()).matches()) {
                } else {
                    // Names matching no pattern are deleted; .gsx files fall into the empty branch
                    // above and are kept.
                    txt.delete();
                }
            }
        }

        // No GPS_ file was found, so the folder and an empty file are made from start, duration
        // and the current counters.
        if (fileName == null) {
            folderName = MapUtils.formatTime(start, false) + "_" + (duration / 1000);
            FileUtils.createDir(getFolderPath());
            fileName = buildFileName();
            try {
                if (!new File(getFilePath()).exists())
                    new File(getFilePath()).createNewFile();
            } catch (IOException e) {
                Logger.warn("GpsTrack", "GpsTrack.scan().createFile", e);
            }
        }

        // The list is replaced and sorted by start under its lock. nextPendingFile then flags
        // entries whose files already exist as downloaded.
        synchronized (gpsFileNames) {
            gpsFileNames.clear();
            gpsFileNames.addAll(fset);
            TrackFile.sortFiles(gpsFileNames);
            nextPendingFile();
        }
    }

    /**
     * 是否下载完所有进程
     */
    public boolean isAllFilesDone(){
        // nextPendingFile also flags files found on disk, so this check can change list state.
        return nextPendingFile()==null;
    }

    /**
     * 是否是最近时间的轨迹
     */
    public boolean isRecent() {
        // Uses the track's end, not its start. With a split time of 300, a track is recent while
        // its end lies within 300000 ms of now, before or after.
        return Math.abs((start + duration) - System.currentTimeMillis()) < (TrackService.trackSplitTime * 1000);
    }

    /**
     * 获取下一个需要下载的轨迹文件
     */
    public TrackFile nextPendingFile() {
        // Lists are searched in a fixed order: GPS tar, GPS text, sensor tar, sensor text. Tar
        // entries are judged only by their flag, while a text entry already in the folder is
        // flagged downloaded and skipped.
        for (TrackFile tf : gpsTarNames) {
            if(tf.downloaded) continue;
            return tf;
        }
        for (TrackFile tf : gpsFileNames) {
            if (tf.downloaded) {
                continue;
            }
            if (new File(getFolderPath() + tf.name).exists()) {
                tf.downloaded = true;
                continue;
            }
            return tf;
        }
        for (TrackFile tf : sensorTarNames) {
            if(tf.downloaded) continue;
            return tf;
        }
        for (TrackFile tf : sensorFileNames) {
            if (tf.downloaded) {
                continue;
            }
            if (new File(getFolderPath() + tf.name).exists()) {
                tf.downloaded = true;
                continue;
            }
            return tf;
        }
        return null;
    }

    /**
     * @param track
     * @return 此轨迹文件是否是本身的轨迹点  true:是 false:不是
     */
    public boolean addTrackFile(TrackFile track) {
        boolean addSuccess = false;
        // Accepts starts in [start, start + duration + trackSplitTime*1000]. For example, start
        // 1000000, duration 60000 and split time 300 allow starts up to 1360000; anything outside
        // returns false.
        if (track.startTime >= start && track.startTime <= (start + duration + TrackService.trackSplitTime * 1000)) {
        		// A file without duration is claimed but neither listed nor allowed to stretch the
        		// duration.
        		if (track.duration < 1) {
        			Logger.info("GpsTrack", "addTrackFile exception: "+track);
        			addSuccess = true;
				}else {
					boolean timeout = false;
	            switch (track.type) {
	                case 0:
	                    // contains uses TrackFile equality, so an entry with the same type, start
	                    // and duration but another name is not added again.
	                    if (!gpsTarNames.contains(track)) {
	                        gpsTarNames.add(track);
	                    }
	                    break;
	                case 1:
	                    if (!gpsFileNames.contains(track)) {
	                        gpsFileNames.add(track);
	                    }
	                    break;
	                case 2:
	                    if (!sensorTarNames.contains(track)) {
	                        sensorTarNames.add(track);
	                    }
	                    break;
	                case 3:
	                    if (!sensorFileNames.contains(track)) {
	                        sensorFileNames.add(track);
	                    }
	                    break;

	                // Unknown types are claimed without being stored or changing the duration.
	                default:
	                    addSuccess = true;
	                    timeout = true;
	                    break;
	            }
	            if (timeout) {
	                return addSuccess;
	            }
	            // Duration only grows, to reach the end of the file: start 1000000, duration 60000
	            // and a file at 1050000 lasting 30000 give d = 80000, the new duration.
	            long d = (track.startTime + track.duration) - start;
	            duration = d > duration ? d : duration;
	            addSuccess = true;
				}
        }
        return addSuccess;
    }
    
    public ArrayList<TrackFile> getLoadedFiles() {
        ArrayList<TrackFile> files = new ArrayList<>();
        // Returns downloaded GPS text entries at or after the point sync has reached.
        long trackTime = this.start + this.alreadyTime;
        for (TrackFile track : gpsFileNames) {
            if (track.downloaded && track.startTime >= trackTime) {
                files.add(track);
            }
        }
        return files;
    }

    /**
     * 获取某个时间范围的轨迹文件
     */
    public ArrayList<TrackFile> getFilesAt(long time, int moreCount) {
        // Relies on gpsFileNames sorted by start. The loop stops at the first entry ending at or
        // after time. If that entry starts at or before time, it holds time; otherwise the earlier
        // kept entry fails the end check, so a time in a gap gives an empty list. With files 0–10
        // s, 10–20 s and 20–30 s, time 15 s and moreCount 2 return the last two.
        TrackFile minus = null;
        ArrayList<TrackFile> selected = new ArrayList<>();
        synchronized (gpsFileNames) {
            if (gpsFileNames.isEmpty()) {
                // The lock is reentrant, so scanFiles can take it again here.
                scanFiles();
            }
            for (TrackFile track : gpsFileNames) {
                long end = track.startTime + track.duration;
                if (end < time) {
                    minus = track;
                    continue;
                }
                if (track.startTime <= time) {
                    minus = track;
                    break;
                }
                break;
            }
            if (minus != null) {
                if ((minus.startTime + minus.duration) >= time) {
                    selected.add(minus);
                    // moreCount caps the result size, including the matched file, and a value of 1
                    // or less returns that file alone.
                    if (moreCount != 1) {
                        int idx = gpsFileNames.indexOf(minus);
                        idx = idx + 1;
                        while (idx < gpsFileNames.size() && selected.size() < moreCount) {
                            selected.add(gpsFileNames.get(idx));
                            idx++;
                        }
                    }
                }
            }
            return selected;
        }
    }

    /**
     * 根据设备id查询某条轨迹的所有轨迹点
     */
    public List<TrackPointData> getTrackPoints(Device device) {
        // With neither a given nor a connected device, null is returned rather than an empty list.
        if (device == null) {
            device = SdkCore.getInstance().deviceMgr.getCurConnectDev();
            if (device == null) {
                return null;
            }
        }
        List<TrackPointData> pointList = MotionTrackManager.init().trackPointDb.queryPointsInRange(device.bssid, start,
                start + duration);

        // 最近的轨迹去掉类型为8的轨迹点
        if (isRecent()) {
            Iterator<TrackPointData> it = pointList.iterator();
            while (it.hasNext()) {
                TrackPointData tmp = it.next();
                if (tmp.type == TrackPointData.TYPE_GPS_LAST) {
                    it.remove();
                }
            }
        }

        return pointList;
    }

    /**
     * 对轨迹进行排序
     */
    public static void sortTracks(List<GpsTrack> tracks, final boolean isAsc) {
        // Ties compare as 0 and Collections.sort is stable, so tracks with equal start keep their
        // input order.
        Collections.sort(tracks, new Comparator<GpsTrack>() {
            @Override
            public int compare(GpsTrack e1, GpsTrack e2) {
                int flag = 0;
                if (e1.start > e2.start) {
                    flag = isAsc ? 1 : -1;
                } else if (e1.start < e2.start) {
                    flag = isAsc ? -1 : 1;
                }
                return flag;
            }
        });
    }

    public static boolean isValidTrackName(String nm) {
        return !nm.startsWith("1970");
    }

    @Override
    public String toString() {
        return "GpsTrack{" + "trackFolderName='" + folderName + '\'' + ", trackFileName='" + fileName + '\''
                + ", rootPath='" + rootPath + '\'' + ", trackTotalName='" + totalName + '\'' + ", gpsTarNames="
                + gpsTarNames + ", gpsFileNames=" + gpsFileNames + ", sensorTarNames=" + sensorTarNames
                + ", sensorFileNames=" + sensorFileNames + ", isNeedInsertDb=" + needInsertDb + ", sensorStatus="
                + sensorStatus + ", avgSpeed=" + avgSpeed + ", peakSpeed=" + peakSpeed + ", totalMileage="
                + totalMileage + ", isContainElevation=" + containElevation + ", start=" + start + ", duration="
                + duration + ", alreadyTime=" + alreadyTime + ", alreadyEvt=" + alreadyEvt + ", alreadyTake="
                + alreadyTake + '}';
    }
}
