/*
 * Rebuilds and maintains motion-track records from a device's GPS data files. restoreNativeTracks
 * scans the device's cache directory, relinks or restores tracks for GPS files not yet recorded,
 * and deletes files it cannot use; restoreTrack turns one file into track statistics plus start,
 * end and first/last fix points. During recording, getOrCreateTrack makes the placeholder record
 * for a start time, updateTrack folds a new segment's statistics and file into that record, and
 * applyTrackStats copies the stored totals back onto the GpsTrack. Tracks are looked up in
 * trackStore by device bssid and start time, and points are merged into pointStore against a start
 * time and a duration in milliseconds.
 */
package com.bririrex.app.sdk.bz.paiyouq.track;

import com.baidu.mapapi.utils.CoordinateConverter;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.gps.model.GpsTrack;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.bz.paiyouq.dao.MotionTrackProvider;
import com.bririrex.app.sdk.bz.paiyouq.dao.TrackPointDao;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TraceManager {
    private MotionTrackManager source;
    private MotionTrackProvider trackStore;
    private TrackPointDao pointStore;
    
    private String dirPath;
    /**
     * Group 1 is a 14-digit start time passed to MapUtils.parseTime, and group 2 is a duration in
     * seconds, so a name ending in _90.txt gives a duration of 90000 ms. The last two number
     * groups are optional.
     */
    private Pattern gpsFilePattern = Pattern.compile("GPS_([0-9]{14})_([0-9]{1,8})(_([0-9]{1,8})_([0-9]{1,8}))?.txt");

    public TraceManager(MotionTrackManager source, MotionTrackProvider trackStore, TrackPointDao pointStore) {
        this.source = source;
        this.trackStore = trackStore;
        this.pointStore = pointStore;
    }

    /**
     * Returns false on any exception, and restoreNativeTracks then deletes the file. start and end
     * are in milliseconds, while totalTime is stored in seconds.
     */
    private boolean restoreTrack(Device dev, File file, long start, long end, String devBssid) {
        try {
            List<TrackPointData> trackPoints = new ArrayList<>();
            TrackPointData trackPoint = new TrackPointData();
            trackPoint.type = TrackPointData.TYPE_START;
            trackPoint.time = start;
            trackPoint.devBssid = devBssid;
            trackPoints.add(trackPoint);

            trackPoint = new TrackPointData();
            trackPoint.type = TrackPointData.TYPE_END;
            trackPoint.time = end;
            trackPoint.devBssid = devBssid;
            trackPoints.add(trackPoint);
            

            // trackPoints is handed to the loader together with the file, and the returned fixes
            // drive all the statistics below.
            List<GpsRmcInfo> rmcs = MapUtils.loadTrackPointsInto(dev, file, trackPoints);
            MotionTrack track = new MotionTrack();
            // With fewer than two fixes, the track keeps the zero placeholder positions, which
            // updateTrack checks for, and isDone stays unset.
            if (rmcs.size() < 2) {
                Logger.verbose("TraceManager", "file is invalid"+file.getName()+" size: "+file.length());
                track.createTime = start;
                track.startPos = "0000.00000////00000.00000";
                track.endPos = "0000.00000////00000.00000";
                track.totalTime = (end - start)/1000;
                track.gpsDataPath = file.getAbsolutePath();
                track.devBssid = devBssid;
            } else {
                GpsRmcInfo first = rmcs.get(0), last = first;
                float maxSpeed = first.speed;
                double distanceMeter = 0d;
                new CoordinateConverter().from(CoordinateConverter.CoordType.GPS);
                
                double maxElevation = first.altitude,totalElevation=0,addElevation=0;
                // The first pass uses first as both ends, so it adds no distance and no climb.
                // Climb counts only rises between consecutive fixes that both have an altitude.
                for (GpsRmcInfo rmc : rmcs) {
                    maxSpeed = Math.max(maxSpeed, rmc.speed);
                    distanceMeter += MapUtils.distanceMeters(last, rmc);
                    // 10000.0 marks a missing altitude
                    if (rmc.altitude != 10000.0) {
                        maxElevation = Math.max(maxElevation, rmc.altitude);
                        totalElevation +=rmc.altitude;    
                        if (last!=null) {
                            if (last.altitude!=10000.0&&rmc.altitude>last.altitude) {
                                addElevation += rmc.altitude - last.altitude;
                            }
                        }
                    }
                    last = rmc;
                }

                track.createTime = start;
                track.startPos = first.formatCoordinates("////");
                track.endPos = last.formatCoordinates("////");
                // Treats speed as knots, as NMEA RMC reports it, and stores metres per hour: 10
                // knots gives 18520.
                track.peakSpeed = (int) (maxSpeed * 1.852f * 1000);
                track.totalTime = (end - start)/1000;
                track.totalMileage = (int)distanceMeter;
                // Metres times 3600 divided by seconds gives metres per hour; the product is
                // computed as a long so it cannot overflow an int. For example, 5000 m over 600 s
                // gives 30000.
                track.avgSpeed = (int)((long)track.totalMileage*3600/track.totalTime);
                track.gpsDataPath = file.getAbsolutePath();
                track.devBssid = devBssid;
                track.topElevation = maxElevation;
                track.averageElevation = totalElevation/rmcs.size();
                track.addElevation =addElevation;
                // Stored as "sum/count" so later merges in updateTrack can recompute the average
                // exactly across segments.
                track.totalElevationStr = totalElevation+"/"+rmcs.size();
                track.isDone = true;

                trackPoint = new TrackPointData();
                trackPoint.type = TrackPointData.TYPE_GPS_FIRST;
                trackPoint.time = first.timeMillis;
                trackPoint.devBssid = devBssid;
                trackPoint.latitude = first.getLatitude();
                trackPoint.longitude = first.getLongitude();
                trackPoint.speed = first.getSpeedMeters();
                trackPoint.elevation = first.altitude;
                trackPoints.add(trackPoint);
                
                trackPoint = new TrackPointData();
                trackPoint.type = TrackPointData.TYPE_GPS_LAST;
                trackPoint.time = last.timeMillis;
                trackPoint.devBssid = devBssid;
                trackPoint.latitude = last.getLatitude();
                trackPoint.longitude = last.getLongitude();
                trackPoint.speed = last.getSpeedMeters();
                trackPoint.elevation = last.altitude;

                trackPoints.add(trackPoint);
                Logger.verbose("TraceManager", "restoreAndCreateTrack "+track.gpsDataPath);
            }
            
            // Each point is merged against the track's time window, with totalTime converted back
            // to milliseconds.
            for (TrackPointData tp : trackPoints) {
                pointStore.mergePoint(tp, track.createTime, track.totalTime * 1000);
            }

            // For special models the points are still merged; only the track record is left
            // unsaved.
            if(!DeviceUtils.isSpecialModel(dev.model))
                trackStore.saveTrack(track);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Overwrites dirPath with this device's cache directory on every call.
     */
    public void restoreNativeTracks(Device dev) {
        Logger.verbose("TraceManager", "restoreNativeTrack " + dev.bssid + " " + dev.ssid);
        // directory of the device's GPS data files
        dirPath = StoreManager.getCacheDir(dev, 2);
        FileUtils.createDir(dirPath);
        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory() && dir.listFiles()!=null) {
            boolean needRefresh = false;
            for (File file : dir.listFiles()) {
                Matcher m = gpsFilePattern.matcher(file.getName());
                if (m.matches()) {
                    // A file already recorded under its absolute path is left alone. A file
                    // recorded under its bare name is repointed to the full path instead of being
                    // rebuilt.
                    if (!trackStore.hasGpsPath(file.getAbsolutePath())) {
                        MotionTrack oldTrack = trackStore.queryByDeviceAndGpsPath(dev.bssid, file.getName());
                        if (oldTrack != null) {
                            trackStore.setGpsPath(oldTrack.gpsDataPath, file.getAbsolutePath());
                            continue;
                        }

                        long start = MapUtils.parseTime(m.group(1), true);
                        int duration = Integer.parseInt(m.group(2)) * 1000;
                        // If a track is already stored for this start time, it is kept and the
                        // unrecorded file stays in place.
                        MotionTrack old = trackStore.queryByDeviceAndDate(dev.bssid, start);
                        if (old == null) {
                            if (restoreTrack(dev, file, start, start + duration, dev.bssid)) {
                                needRefresh = true;
                            } else {
                                file.delete();
                            }
                        }
                    }
                } else {
                    // A file not named like GPS data is kept only if parseTrackFileType accepts
                    // it.
                    int type = PaiyouqManager.parseTrackFileType(file);
                    if (type < 0) {
                        file.delete();
                    }
                }
            }
            // ddsportMgr is reinitialised and then sent an event once per scan, not once per
            // restored file.
            if (needRefresh) {
                SdkCore.getInstance().ddsportMgr.init();
                SdkCore.getInstance().ddsportMgr.dispatch(18874386, null);
            }
        }
    }

    /**
     * Merges a newly finished segment, described by track and currentTrack, into the record stored
     * for currentTrack.start. It does nothing if no such record exists or if the segment has only
     * placeholder positions.
     */
    public void updateTrack(MotionTrack track, GpsTrack currentTrack,Device dev,ArrayList<TrackPointData> addPoints) {
        MotionTrack old = trackStore.queryByDeviceAndDate(dev.bssid, currentTrack.start);
        if (old == null) {
            Logger.info("TraceManager", "updateTrack() can find scuh track exist. " + currentTrack);
            return;
        }

        if (track == null || "0000.00000////00000.00000".equals(track.endPos)) {
            Logger.verbose("TraceManager", "updateTrack() current track not gpspoint need update. " + track);
            return;
        }

        String targetGpspath = StoreManager.getCacheDir(dev, 2) + currentTrack.fileName;
        Logger.verbose("TraceManager", "updateTrack() start copy gpsData to trunk folder."+currentTrack.fileName+" -> "+targetGpspath);
        // If the copy fails, the stored record is left unchanged, but currentTrack still receives
        // the record's current totals.
        if (!FileUtils.copyFile(currentTrack.getFilePath(), targetGpspath)) {
			Logger.error("TraceManager", "updateTrack() copy gpsData to trunk folder failed."+currentTrack.fileName+" -> "+targetGpspath);
            applyTrackStats(dev, currentTrack, old);
            return;
        }
        
        for (TrackPointData point : addPoints) {
            pointStore.mergePoint(point, currentTrack.start, currentTrack.duration);
        }

        // thumbUrl is cleared every time the record is extended.
        old.thumbUrl = null;
        // startPos keeps its first real value and is filled in only while it is empty or still the
        // placeholder; endPos always takes the newest segment's value.
        if (StringUtils.isEmpty(old.startPos)
                || old.startPos.equals("0000.00000////00000.00000")) {
            old.startPos = track.startPos;
        }
        old.endPos = track.endPos;
        // Once sensorStatus is 1 it stays 1.
        if (old.sensorStatus != 1 && currentTrack.sensorStatus == 1) {
            old.sensorStatus = 1;
        }
        old.peakSpeed = Math.max(old.peakSpeed, track.peakSpeed);
        // The total time is replaced rather than added, rounding the duration up to whole seconds:
        // 1500 ms gives 2.
        old.totalTime = (currentTrack.duration + 999)/1000;
        old.totalMileage += track.totalMileage;
        old.topElevation = Math.max(old.topElevation ,track.topElevation);
        old.addElevation +=track.addElevation;
        // Elevation totals merge as sum/count pairs: "300.0/3" and "200.0/2" become "500.0/5" with
        // an average of 100.0. If either string does not split into two parts, both the average
        // and the string stay unchanged.
        String[] oldEla = old.totalElevationStr.split("/");
        String[] para = track.totalElevationStr.split("/");
        if (oldEla.length == para.length && para.length==2) {
            double  oldTotal = Double.parseDouble(oldEla[0]);
            int oldSize = Integer.parseInt(oldEla[1]);
            double  totalTemp= Double.parseDouble(para[0]);
            int total = Integer.parseInt(para[1]);
            
            old.totalElevationStr = oldTotal+totalTemp+"/"+(oldSize+total);
            old.averageElevation = (oldTotal+totalTemp)/(oldSize+total);
        }
        // Recomputed in metres per hour from the merged mileage and time, as in restoreTrack.
        old.avgSpeed = (int)((long)old.totalMileage*3600/old.totalTime);

        // The previous file is deleted only after the record points at the copy and its stats have
        // been applied.
        String gpspPath = old.gpsDataPath;
        old.gpsDataPath = targetGpspath;

        trackStore.updateTrack(old);
        applyTrackStats(dev, currentTrack, old);

        FileUtils.deleteFile(gpspPath);
    }

    /**
     * Looks the record up when old is null, and leaves gpsTrack untouched if no record is found.
     */
    public void applyTrackStats(Device dev, GpsTrack gpsTrack, MotionTrack old) {
        if (old == null)
            old = trackStore.queryByDeviceAndDate(dev.bssid, gpsTrack.start);
        if (old != null) {
            gpsTrack.sensorStatus = old.sensorStatus;
            gpsTrack.avgSpeed = old.avgSpeed;
            gpsTrack.peakSpeed = old.peakSpeed;
            gpsTrack.totalMileage = old.totalMileage;
            gpsTrack.containElevation = old.isElevationInvidlid();
        }
    }

    /**
     * Returns the existing record for this device and start time unchanged. Otherwise it saves a
     * placeholder with an empty GPS path, trims the store with keepLatest(20), and merges START
     * and END points spanning start to start plus duration.
     */
    public MotionTrack getOrCreateTrack(GpsTrack currentTrack, Device dev) {
        MotionTrack old = trackStore.queryByDeviceAndDate(dev.bssid, currentTrack.start);

        if (old == null) {
            old = new MotionTrack();
            old.createTime = currentTrack.start;
            old.totalTime = (currentTrack.duration + 999)/1000;
            old.gpsDataPath = "";
            old.devBssid = dev.bssid;
            trackStore.saveTrack(old);
            trackStore.keepLatest(20);
            {
                TrackPointData tp = new TrackPointData();
                tp.type = TrackPointData.TYPE_START;
                tp.time = currentTrack.start;
                tp.devBssid = dev.bssid;
                pointStore.mergePoint(tp, currentTrack.start, currentTrack.duration);
            }
            {
                TrackPointData tp = new TrackPointData();
                tp.type = TrackPointData.TYPE_END;
                tp.time = currentTrack.start + currentTrack.duration;
                tp.devBssid = dev.bssid;
                pointStore.mergePoint(tp, currentTrack.start, currentTrack.duration);
            }
        }

        return old;
    }
}
