/*
 * Keeps a live session's GPS points and track points in memory for map display and speed
 * statistics. GPS points sit in one list guarded by lock, and track points in a second list
 * guarded by that list's own monitor. Points arrive singly or in batches: addPoint trims old
 * points and inserts at the head, appendPoint adds at the tail, and addPoints merges a batch.
 * Readers get copies through getPoints and getTrackPoints. recalcSpeed must be called to refresh
 * distance and average speed after the points change.
 */
package com.bririrex.app.sdk.bz.gps.model;

import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GpsLiveCache {
    /**
     * In meters per hour, as returned by getSpeedMeters; only clear resets it.
     */
    public float maxSpeed;
    /**
     * avgSpeed (kilometers per hour) and totalDistance (meters) are recomputed from the whole list
     * by recalcSpeed.
     */
    public float avgSpeed;
    public float totalDistance;
    /**
     * GPS信息
     */
    private ArrayList<GpsRmcInfo> points = new ArrayList<GpsRmcInfo>();
    /**
     * 上一个点
     */
    private GpsRmcInfo lastPoint = null;
    /**
     * 轨迹点信息
     */
    private ArrayList<TrackPointData> trackPoints = new ArrayList<TrackPointData>();
    private Object lock = new Object();

    public void clear() {
        // clear replaces both lists without taking the locks and leaves lastPoint as it was, so
        // getLastLocation can still report the previous position afterwards.
        maxSpeed = 0;
        avgSpeed = 0;
        totalDistance = 0;
        points = new ArrayList<GpsRmcInfo>();
        trackPoints = new ArrayList<TrackPointData>();
    }
    
    public void release() {
        
    }

    public int size() {
        return points.size();
    }
    
    /**
     * 删除队列开头早于curTime 1000ms的点，再把新点插入队列头部
     * @param point
     * @param curTime
     */
    public void addPoint(GpsRmcInfo point, long curTime) {
        synchronized (lock) {
            // Example: curTime 5000 gives a cutoff of 4000. With head times 3500, 3900 and 4200,
            // the first two are removed and the scan stops at 4200, since only the run of old
            // points at the head is trimmed.
            long lastTime = curTime - 1000;
            Iterator<GpsRmcInfo> iterator = points.iterator();
            while (iterator.hasNext()) {
                GpsRmcInfo info = iterator.next();
                if(info.timeMillis < lastTime) {
                    iterator.remove();
                } else {
                    break;
                }
            }
            // The new point goes to index 0, so this path keeps the newest point first; lastPoint
            // is not updated here.
            points.add(0, point);
        }
    }
    
    public void recalcSpeed() {
        GpsRmcInfo beginPoint = null;
        GpsRmcInfo endPoint = null;
        synchronized (lock) {
            // maxSpeed is not reset here, so it only grows across recalculations.
            avgSpeed = 0;
            totalDistance = 0;
            for (GpsRmcInfo point : points) {
                maxSpeed = Math.max(point.getSpeedMeters(), maxSpeed);
                if (endPoint != null) {
                    // Distance is summed between neighbouring points in list order.
                    totalDistance += MapUtils.distanceMeters(endPoint, point);
                }
                if (beginPoint == null) {
                    beginPoint = point;
                }
                endPoint = point;
            }

            if (endPoint != null && endPoint != beginPoint) {
                // Meters times 3600 over elapsed milliseconds gives kilometers per hour; for
                // example, 1000 m over 60000 ms yields 60. With zero or one point, avgSpeed stays
                // 0.
                avgSpeed = (totalDistance * 3600 / (endPoint.timeMillis - beginPoint.timeMillis));
            }
        }
    }

    /**
     * 将toList中早于已有队列首点的点添加到队列头部，已有队列为空则全部添加；
     * 再把trackPointList中尚未存在的轨迹点添加到轨迹点队列
     * @param toList 新的定位点
     * @param trackPointList 新的轨迹点
     */
    public synchronized void addPoints(List<GpsRmcInfo> toList, List<TrackPointData> trackPointList) {
        // An empty batch returns before either list is touched, so its track points are ignored as
        // well.
        if(toList.isEmpty()) {
            return;
        }
        synchronized (lock) {
            if(!points.isEmpty()) {
                GpsRmcInfo lastPoint = points.get(0);
                // The points before the first one that reaches the head time are added; if none
                // reaches it, all points are added.
                int i = 0;
                // Example: with the head at time 100 and a batch at 40, 70, 100 and 130, i stops
                // at 2, so 40 and 70 go in front and the other two are not added.
                while (i < toList.size() && toList.get(i).timeMillis < lastPoint.timeMillis) {
                    i++;
                }
                //把旧开始时间段之前的点加入到队列中
                points.addAll(0, toList.subList(0, i));
            } else {
                points.addAll(toList);
            }
            // lastPoint becomes the tail of the list after the merge.
            this.lastPoint = points.get(points.size()-1);
        }
        synchronized (trackPoints) {
            for (TrackPointData newTrackData : trackPointList) {
                Iterator<TrackPointData> iterator = trackPoints.iterator();
                boolean hasBeanAdded = false;
                TrackPointData trackData;
                while (iterator.hasNext()) {
                    trackData = iterator.next();
                    // A new track point is skipped when one of the same type is already present
                    // and either both originalFlag values are null or the two flags are equal; a
                    // null flag never matches a non-null one.
                    if (newTrackData.type != trackData.type)
                        continue;
                    if (newTrackData.originalFlag == null && trackData.originalFlag == null) {
                        hasBeanAdded = true;
                        break;
                    }
                    if (newTrackData.originalFlag == null || trackData.originalFlag == null)
                        continue;
                    if (newTrackData.originalFlag.equals(trackData.originalFlag)) {
                        hasBeanAdded = true;
                        break;
                    }
                }
                if (!hasBeanAdded) {
                    trackPoints.add(newTrackData);
                }
            }
        }
    }

    public void appendPoint(GpsRmcInfo rmcInfo) {
        // Updates lastPoint and maxSpeed before adding at the tail; unlike addPoint, this path
        // trims no old points.
        lastPoint = rmcInfo;
        maxSpeed = Math.max(rmcInfo.getSpeedMeters(), maxSpeed);
        synchronized (lock) {
            points.add(rmcInfo);
        }
    }

    /**
     * 添加轨迹点
     * @param trackData
     */
    public void addTrackPoint(TrackPointData trackData) {
        synchronized (trackPoints) {
            trackPoints.add(trackData);
        }
    }

    /**
     * 返回一个压缩的点列表
     * @return 压缩后的点队列
     */
    public List<GpsRmcInfo> getPoints() {
        ArrayList<GpsRmcInfo> clonePoints;
        // Copied under the lock, then reduced with a parameter of 2000 so callers never hold the
        // live list.
        synchronized (lock) {
            clonePoints = new ArrayList<GpsRmcInfo>(points);
        }
        return MapUtils.reduceTrackPoints(clonePoints, 2000);
    }

    public VLatLng getLastLocation() {
        // lastPoint is filled lazily from the tail of the list when nothing has set it yet.
        if (lastPoint == null) {
            synchronized (lock) {
                if (!points.isEmpty())
                    lastPoint = points.get(points.size() - 1);
            }
        }

        return lastPoint == null ? null : lastPoint.toLocation();
    }

    public List<TrackPointData> getTrackPoints() {
        List<TrackPointData> temp = new ArrayList<TrackPointData>();
        // Callers get a copy, so later additions do not change a list that was already returned.
        synchronized (trackPoints) {
            temp.addAll(trackPoints);
        }
        return temp;
    }

    
    @Override
    public String toString() {
        String info;
        // size and the two reads below are taken without the lock.
        int size = size();
        if(size == 0) {
            info = "GpsLiveCacheTrackcache is empty.";
        } else {
            info = "cache.size:"+size+" "+points.get(0).time+" "+points.get(size-1).time;
        }
        return info;
    }
}
