/*
 * Stores motion tracks as rows behind the content URI ending in "track", reading and writing them
 * through the resolver inherited from BaseDao, and joins each row it reads with recorded points
 * from a TrackPointDao. Every read goes through readTrackDetailed, which loads the points inside
 * the track's time window, drops points outside the GPS first and last points, counts event types,
 * fills missing start and end positions from points and computes a score when the stored one is 0.
 * Writes either rewrite the full row (saveTrack, updateTrack) or set one column keyed by _id. The
 * columns is_deleted, is_done, total_time, total_mileage and remote_svr_id combine into the valid,
 * pending-upload and remotely deleted query sets. keepLatest trims the valid set by marking older
 * tracks deleted with remote_svr_id -1.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.bz.gps.model.GpsTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackGradeInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.provider.BaseDao;
import com.bririrex.app.sdk.provider.ProviderContract;
import com.bririrex.app.sdk.provider.model.ColumnDef;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 运动轨迹数据
 */
public class MotionTrackProvider extends BaseDao<MotionTrack> {
    /**
     * Base provider URI with "track" appended; every query, insert, update and delete in this
     * class targets it.
     */
    public static final Uri  CONTENT_URI = ProviderContract.BASE_URI.buildUpon().appendPath("track")
                                                   .build();
    /**
     * Point store built from the same context; readTrackDetailed reads points and GPS bounds from
     * it, updateTrackTime merges an end point into it and deleteTrack removes points from it by
     * time window.
     */
    private TrackPointDao    trackStore;

    public MotionTrackProvider(Context context) {
        super(context);
        trackStore = new TrackPointDao(context);
    }

    /**
     * Delegates to saveTrack, so the passed object has its id set once the insert is done.
     */
    @Override
    public void insert(MotionTrack data) {
        saveTrack(data);
    }

    /**
     * Delegates to updateTrack, which rewrites every column it writes on the row matching data.id
     * and returns the updated row count.
     */
    @Override
    public int update(MotionTrack data) {
        return updateTrack(data);
    }

    /**
     * Lists columns as name, SQL type and a third value, e.g. "0/0" for total_elevation_str and -1
     * for remote_svr_id. The names must match the keys used by saveTrack, updateTrack and
     * readTrackDetailed. score_drive is listed here, but neither saveTrack nor updateTrack writes
     * it.
     */
    public static List<ColumnDef> getColumnDefs() {
        List<ColumnDef> columnDefs = new ArrayList<ColumnDef>();
        columnDefs.add(new ColumnDef("create_date", "BIGINT", null));
        columnDefs.add(new ColumnDef("is_deleted", "TINYINT", 0));
        columnDefs.add(new ColumnDef("is_done", "TINYINT", 0));
        columnDefs.add(new ColumnDef("score_drive", "TINYINT", 0));
        columnDefs.add(new ColumnDef("top_elevation", "DOUBLE", 0));
        columnDefs.add(new ColumnDef("average_elevation", "DOUBLE", 0));
        columnDefs.add(new ColumnDef("add_elevation", "DOUBLE", 0));
        columnDefs.add(new ColumnDef("total_elevation_str", "VARCHAR", "0/0"));
        columnDefs.add(new ColumnDef("resource_path", "VARCHAR", null));
        columnDefs.add(new ColumnDef("remote_gps_datas", "VARCHAR", null));
        columnDefs.add(new ColumnDef("remote_svr_id", "BIGINT", -1));
        columnDefs.add(new ColumnDef("IS_REMOTE_UPDATE_OK", "TINYINT", 0));
        columnDefs.add(new ColumnDef("sensor_status", "TINYINT", 1));

        return columnDefs;
    }

    /**
     * Inserts a full row from the track's fields, with booleans stored as 1 or 0. It then reads
     * the new row id back through queryLastInsertRowid and stores it in track.id, which the
     * id-keyed setters and updateTrack later need.
     */
    public void saveTrack(MotionTrack track) {
        ContentValues values = new ContentValues();
        values.put("thumb_url", track.thumbUrl);
        values.put("start_pos", track.startPos);
        values.put("end_pos", track.endPos);
        values.put("gps_path", track.gpsDataPath);
        values.put("device_bssid", track.devBssid);
        values.put("total_time", track.totalTime);
        values.put("avg_speed", track.avgSpeed);
        values.put("peak_speed", track.peakSpeed);
        values.put("total_mileage", track.totalMileage);
        values.put("create_date", track.createTime);
        values.put("is_deleted", track.isDeleted ? 1 : 0);
        values.put("is_done", track.isDone ? 1 : 0);
        values.put("top_elevation", track.topElevation);
        values.put("average_elevation", track.averageElevation);
        values.put("add_elevation", track.addElevation);
        values.put("total_elevation_str", track.totalElevationStr);
        values.put("resource_path", track.resourcePath);
        values.put("remote_gps_datas", track.remoteGpsDatas);
        values.put("remote_svr_id", track.remoteSvrId);
        values.put("IS_REMOTE_UPDATE_OK", track.isRemoteUpdateOk);
        values.put("sensor_status", track.sensorStatus);

        getResolver().insert(CONTENT_URI, values);
        // The id comes from a separate query after the insert, so it reflects whichever row
        // queryLastInsertRowid reports as last inserted.
        track.id = queryLastInsertRowid(CONTENT_URI);
    }

    /**
     * Returns every row, deleted or not, each fully loaded through readTrack. The list is empty
     * when the cursor is null or has no rows.
     */
    @Override
    public List<MotionTrack> queryAll() {
        List<MotionTrack> tracks = new ArrayList<>();
        // A null projection fetches all columns, which readTrackDetailed needs because it looks
        // every column up by name.
        Cursor cursor = getResolver().query(CONTENT_URI, null, null, null, null);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                MotionTrack track = readTrack(cursor);
                tracks.add(track);
            }
            cursor.close();
        }
        return tracks;
    }

    /**
     * Returns the row with the given _id, or null if there is none; the descending order has no
     * effect when only one id can match.
     */
    public MotionTrack queryById(long id) {
        MotionTrack motionTrack = null;
        String orderBy = "_id desc";
        Cursor cursor = getResolver().query(CONTENT_URI, null, "_id=?",
                new String[] { "" + id }, orderBy);
        if (null != cursor) {
            if (cursor.moveToNext()) {
                motionTrack = readTrack(cursor);
            }
            cursor.close();
        }
        return motionTrack;
    }

    /**
     * create_date is bound as the text of the millisecond value, so it must equal the value stored
     * at insert exactly. Only the first matching row is read; the result is null when no row
     * matches.
     */
    public MotionTrack queryByDeviceAndDate(String devBssid, long date) {
        MotionTrack motionTrack = null;
        String where = "device_bssid=? and create_date=?";
        String[] whereArgs = { devBssid, String.valueOf(date) };
        String orderBy = null;
        Cursor cursor = getResolver().query(CONTENT_URI, null, where, whereArgs, orderBy);
        if (null != cursor) {
            if (cursor.moveToNext()) {
                motionTrack = readTrack(cursor);
            }
            cursor.close();
        }
        return motionTrack;
    }

    /**
     * 查询还未产生缩略图的轨迹
     */
    public ArrayList<MotionTrack> queryWithoutThumb() {
        ArrayList<MotionTrack> retData = new ArrayList<>();
        // Selects rows with positive mileage whose thumb_url is NULL. A row holding an
        // empty-string thumb_url does not match.
        String where = "total_mileage>? and thumb_url IS NULL";
        String[] whereArgs = { "0" };
        String orderBy = null;
        Cursor cursor = getResolver().query(CONTENT_URI, null, where, whereArgs, orderBy);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                MotionTrack track = readTrackDetailed(cursor, false);
                retData.add(track);
            }
            cursor.close();
        }

        return retData;
    }

    /**
     * 查询出行里程>0的所有轨迹
     */
    public ArrayList<MotionTrack> queryWithMileage() {
        ArrayList<MotionTrack> retData = new ArrayList<>();
        // Same mileage filter as queryWithoutThumb without the thumbnail condition, so deleted and
        // unfinished tracks are included.
        String where = "total_mileage>?";
        String[] whereArgs = { "0" };
        String orderBy = null;
        Cursor cursor = getResolver().query(CONTENT_URI, null, where, whereArgs, orderBy);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                MotionTrack track = readTrackDetailed(cursor, false);
                retData.add(track);
            }
            cursor.close();
        }

        return retData;
    }

    /**
     * Exact match on resource_path; returns the first matching row or null.
     */
    public MotionTrack queryByResourcePath(String path) {
        MotionTrack motionTrack = null;
        String where = "resource_path=?";
        String[] whereArgs = { path };
        String orderBy = null;
        Cursor cursor = getResolver().query(CONTENT_URI, null, where, whereArgs, orderBy);
        if (null != cursor) {
            if (cursor.moveToNext()) {
                motionTrack = readTrack(cursor);
            }
            cursor.close();
        }
        return motionTrack;
    }

    public MotionTrack queryByDeviceAndGpsPath(String devBssid, String path) {
        MotionTrack motionTrack = null;
        String where = "device_bssid=? and gps_path LIKE ?";
        // The path is wrapped in %, so any gps_path containing it as a substring matches. A % or _
        // inside path also acts as a LIKE wildcard.
        String[] whereArgs = { devBssid, "%" + path + "%" };
        String orderBy = null;
        Cursor cursor = getResolver().query(CONTENT_URI, null, where, whereArgs, orderBy);
        if (null != cursor) {
            if (cursor.moveToNext()) {
                motionTrack = readTrack(cursor);
            }
            cursor.close();
        }
        return motionTrack;
    }

    /**
     * Substring test on gps_path through containsInColumn.
     */
    public boolean hasGpsPath(String path) {
        return containsInColumn(path, "gps_path");
    }

    /**
     * The column name is placed into the SQL text as is, while path is bound as an argument. Only
     * that one column is fetched.
     */
    public boolean containsInColumn(String path, String column) {
        boolean contains = false;
        String where = column + " LIKE ?";
        String[] whereArgs = { "%" + path + "%" };
        String[] columns = { column };
        // The limit clause rides in the order argument, so at most one row comes back and
        // moveToNext alone decides the result.
        String orderBy = "_id desc limit 0, 1";

        Cursor cursor = getResolver().query(CONTENT_URI, columns, where, whereArgs, orderBy);
        if (null != cursor) {
            contains = cursor.moveToNext();
            cursor.close();
        }
        return contains;
    }

    /**
     * Used by every lookup that returns tracks to callers, passing detailed as true.
     */
    private MotionTrack readTrack(Cursor cursor) {
        return readTrackDetailed(cursor, true);
    }

    /**
     * Builds a track from the current cursor row, then enriches it from the point store. Because
     * it can call setPosition, reading a track may also update that track's row.
     */
    private MotionTrack readTrackDetailed(Cursor cursor, boolean detailed) {
        MotionTrack track = new MotionTrack();
        // getColumnIndex resolves each column by name, so the cursor must include every column
        // read here.
        track.id = cursor.getLong(cursor.getColumnIndex("_id"));
        track.thumbUrl = cursor.getString(cursor.getColumnIndex("thumb_url"));
        track.startPos = cursor.getString(cursor.getColumnIndex("start_pos"));
        track.endPos = cursor.getString(cursor.getColumnIndex("end_pos"));
        track.gpsDataPath = cursor.getString(cursor.getColumnIndex("gps_path"));
        track.devBssid = cursor.getString(cursor.getColumnIndex("device_bssid"));
        track.totalTime = cursor.getLong(cursor.getColumnIndex("total_time"));
        track.avgSpeed = cursor.getInt(cursor.getColumnIndex("avg_speed"));
        track.peakSpeed = cursor.getInt(cursor.getColumnIndex("peak_speed"));
        track.totalMileage = cursor.getInt(cursor.getColumnIndex("total_mileage"));
        track.createTime = cursor.getLong(cursor.getColumnIndex("create_date"));
        // A flag reads back as true only when the stored value is exactly 1.
        track.isDeleted = 1 == cursor.getInt(cursor.getColumnIndex("is_deleted"));
        track.isDone = 1 == cursor.getInt(cursor.getColumnIndex("is_done"));
        track.score = cursor.getInt(cursor.getColumnIndex("score_drive"));
        track.topElevation = cursor.getDouble(cursor.getColumnIndex("top_elevation"));
        track.averageElevation = cursor.getDouble(cursor.getColumnIndex("average_elevation"));
        track.addElevation = cursor.getDouble(cursor.getColumnIndex("add_elevation"));
        track.totalElevationStr = cursor.getString(cursor.getColumnIndex("total_elevation_str"));
        track.resourcePath = cursor.getString(cursor.getColumnIndex("resource_path"));
        track.remoteGpsDatas = cursor.getString(cursor.getColumnIndex("remote_gps_datas"));
        track.remoteSvrId = cursor.getLong(cursor.getColumnIndex("remote_svr_id"));
        track.isRemoteUpdateOk = 1 == cursor.getInt(cursor.getColumnIndex("IS_REMOTE_UPDATE_OK"));
        track.sensorStatus = cursor.getInt(cursor.getColumnIndex("sensor_status"));

        // A null position gets a placeholder containing "////", which the type 7 and 8 handling
        // below treats as not yet filled.
        if (track.startPos == null) {
            track.startPos = "0000.00000////00000.00000";
        }
        if (track.endPos == null) {
            track.endPos = "0000.00000////00000.00000";
        }

        // createTime is in milliseconds and totalTime in seconds, since updateTrackTime stores
        // the duration rounded up to whole seconds. For example, createTime 1000000 with totalTime 60 gives the window
        // 1000000..1060000.
        track.trackPointDatas = trackStore.queryPointsInRange(track.devBssid, track.createTime,
                track.createTime + track.totalTime * 1000);
        // gpsFirst and gpsLast narrow the window further: below, points other than start and end
        // points are removed when they come before gpsFirst.time or after gpsLast.time.
        track.gpsFirst = trackStore.findLatestStartPoint(track.devBssid, track.createTime,
                track.createTime + track.totalTime * 1000);
        track.gpsLast = trackStore.findLatestEndPoint(track.devBssid, track.createTime,
                track.createTime + track.totalTime * 1000);
        // Iterator.remove lets the filter shrink the list while walking it; removed points skip
        // the switch and are not counted.
        Iterator<TrackPointData> it = track.trackPointDatas.iterator();
        while (it.hasNext()) {
            TrackPointData pointData = it.next();
            if (pointData.type == TrackPointData.TYPE_START || pointData.type == TrackPointData.TYPE_END) {
                // 类型 0 和 1 的点不按 GPS 时间范围过滤
            } else if (track.gpsFirst != null && track.gpsFirst.time > pointData.time) {
                it.remove();
                continue;
            } else if (track.gpsLast != null && track.gpsLast.time < pointData.time) {
                it.remove();
                continue;
            }
            // Tallies the kept points by type into photoNum, turnNum, accelerationNum and
            // brakesNum; the last three feed the score below.
            switch (pointData.type) {
            case 3:
                track.photoNum++;
                break;
            case 4:
                track.turnNum++;
                break;
            case 5:
                track.accelerationNum++;
                break;
            case 6:
                track.brakesNum++;
                break;
            // Replaces startPos only while it still contains "////" and the point has a location
            // other than "////". The new value is also written to the row with setPosition.
            case 7:
                if (pointData.location != null && !"////".equals(pointData.location)
                        && track.startPos.contains("////")) {
                    track.startPos = pointData.location;
                    setPosition(true, track.id, track.startPos);
                }
                break;
            case 8:
                // Same handling as type 7, applied to endPos and stored through setPosition(false,
                // ...).
                if (pointData.location != null && !"////".equals(pointData.location)
                        && track.endPos.contains("////")) {
                    track.endPos = pointData.location;
                    setPosition(false, track.id, track.endPos);
                }
                break;
            }
        }

        // A stored score of 0 triggers computing one: 100 plus the rounded sum of the turn,
        // acceleration and brake terms, clamped to 0..100. For example, terms summing to -12.4
        // round to -12 and give 88, while a sum of -130 gives -30, which is raised to 0. The
        // computed score is not written back to the row.
        if (track.score == 0) {
            track.score = Math.round(TrackGradeInfo.computeScore(4, track.turnNum)
                    + TrackGradeInfo.computeScore(5, track.accelerationNum)
                    + TrackGradeInfo.computeScore(6, track.brakesNum)) + 100;

            if (track.score < 0) {
                track.score = 0;
            } else if (track.score > 100) {
                track.score = 100;
            }
        }

        return track;
    }

    /**
     * 设置轨迹的起点或终点位置
     */
    public int setPosition(boolean start, long id, String position) {
        ContentValues values = new ContentValues();
        if (start) {
            values.put("start_pos", position);
        } else {
            values.put("end_pos", position);
        }
        // Returns the number of rows updated, which is 0 when no row has this id.
        return getResolver().update(CONTENT_URI, values, "_id=?", new String[] { id + "" });
    }

    /**
     * Sets total_time, in whole seconds, on the row matched by device and a create_date equal to
     * track.start. It also records an end point at start + duration through mergePoint.
     */
    public int updateTrackTime(String devBssid, GpsTrack track) {
        ContentValues values = new ContentValues();
        // Rounds the millisecond duration up to whole seconds: 60000 gives 60, and 60001 gives
        // (60001 + 999) / 1000 = 61.
        values.put("total_time", (track.duration + 999) / 1000);
        String where = "create_date=? and device_bssid=?";
        String[] whereArgs = { "" + track.start, devBssid };

        // 轨迹时长更新时为其插入行程结束点
        new TrackPointData();
        TrackPointData pointData = new TrackPointData();
        pointData.type = TrackPointData.TYPE_END;
        pointData.time = track.start + track.duration;
        pointData.devBssid = devBssid;
        // The point is merged before the row update and whether or not any row matches.
        trackStore.mergePoint(pointData, track.start, track.duration);

        return getResolver().update(CONTENT_URI, values, where, whereArgs);
    }

    /**
     * This and the single-column setters below all match by _id and return the count of updated
     * rows.
     */
    public int setRemoteGpsDatas(long id, String gpsDatas) {
        ContentValues values = new ContentValues();
        values.put("remote_gps_datas", gpsDatas);
        return getResolver().update(CONTENT_URI, values, "_id=?", new String[] { id + "" });
    }

    public int setResourcePath(long id, String resourcePath) {
        ContentValues values = new ContentValues();
        values.put("resource_path", resourcePath);
        return getResolver().update(CONTENT_URI, values, "_id=?", new String[] { id + "" });
    }

    public int setRemoteSvrId(long id, long svrId) {
        ContentValues values = new ContentValues();
        values.put("remote_svr_id", svrId);
        return getResolver().update(CONTENT_URI, values, "_id=?", new String[] { id + "" });
    }

    public int setRemoteUpdateOk(long id, boolean updateOk) {
        ContentValues values = new ContentValues();
        values.put("IS_REMOTE_UPDATE_OK", updateOk ? 1 : 0);
        return getResolver().update(CONTENT_URI, values, "_id=?", new String[] { id + "" });
    }

    /**
     * 替换所有出现在数据库里的某个位置
     */
    public void replacePosition(String oldPos, String newPos) {
        ContentValues values = new ContentValues();
        values.put("start_pos", newPos);
        // Only exact matches are replaced, and the start and end columns are updated in two
        // separate statements.
        getResolver().update(CONTENT_URI, values, "start_pos=?", new String[] { oldPos });

        ContentValues values1 = new ContentValues();
        values1.put("end_pos", newPos);
        getResolver().update(CONTENT_URI, values1, "end_pos=?", new String[] { oldPos });
    }

    /**
     * 全量更新轨迹
     */
    public int updateTrack(MotionTrack track) {
        // Writes the same columns as saveTrack onto the row whose _id is track.id, so track.id
        // must come from a stored row; score_drive is left untouched.
        ContentValues values = new ContentValues();
        values.put("thumb_url", track.thumbUrl);
        values.put("start_pos", track.startPos);
        values.put("end_pos", track.endPos);
        values.put("gps_path", track.gpsDataPath);
        values.put("device_bssid", track.devBssid);
        values.put("total_time", track.totalTime);
        values.put("avg_speed", track.avgSpeed);
        values.put("peak_speed", track.peakSpeed);
        values.put("total_mileage", track.totalMileage);
        values.put("create_date", track.createTime);
        values.put("is_deleted", track.isDeleted ? 1 : 0);
        values.put("is_done", track.isDone ? 1 : 0);
        values.put("top_elevation", track.topElevation);
        values.put("average_elevation", track.averageElevation);
        values.put("add_elevation", track.addElevation);
        values.put("total_elevation_str", track.totalElevationStr);
        values.put("resource_path", track.resourcePath);
        values.put("remote_gps_datas", track.remoteGpsDatas);
        values.put("remote_svr_id", track.remoteSvrId);
        values.put("IS_REMOTE_UPDATE_OK", track.isRemoteUpdateOk);
        values.put("sensor_status", track.sensorStatus);

        return getResolver().update(CONTENT_URI, values, "_id=?",
                new String[] { track.id + "" });
    }

    public int setThumbUrl(long id, String thumbUrl) {
        ContentValues values = new ContentValues();
        values.put("thumb_url", thumbUrl);
        return getResolver().update(CONTENT_URI, values, "_id=?",
                new String[] { id + "" });
    }

    /**
     * Matches gps_path exactly, so every row sharing the old path changes; returns that count.
     */
    public int setGpsPath(String oldGpsPath, String newGpsPath) {
        ContentValues values = new ContentValues();
        values.put("gps_path", newGpsPath);
        return getResolver().update(CONTENT_URI, values, "gps_path=?",
                new String[] { oldGpsPath });
    }

    /**
     * Removes the track's points in its time window, its resource file unless resourcePath is
     * recognized as a URL, its GPS file, and then its row. Returns the number of rows deleted, or
     * 0 for a null track.
     */
    public int deleteTrack(MotionTrack track) {
        int ret = 0;
        if(track != null) {
            trackStore.deleteByTimeRange(track.createTime, track.createTime + track.totalTime * 1000);
            if(track.resourcePath != null && !StringUtils.isUrl(track.resourcePath)) {
                FileUtils.deleteFile(track.resourcePath);
            }
            FileUtils.deleteFile(track.gpsDataPath);
            ret = getResolver().delete(MotionTrackProvider.CONTENT_URI, "_id=?", new String[]{track.id + ""});
        }
        return ret;
    }

    public int setDone(long id, boolean done) {
        ContentValues values = new ContentValues();
        values.put("is_done", done ? 1 : 0);
        return getResolver().update(CONTENT_URI, values, "_id=?",
                new String[] { id + "" });
    }

    /**
     * Marks the row rather than removing it; the valid-track queries exclude it through
     * is_deleted=0.
     */
    public int setDeleted(long id, boolean deleted) {
        ContentValues values = new ContentValues();
        values.put("is_deleted", deleted ? 1 : 0);
        return getResolver().update(CONTENT_URI, values, "_id=?",
                new String[] { id + "" });
    }

    /**
     * Deleted tracks that still carry a positive server id.
     */
    public ArrayList<MotionTrack> queryRemoteDeleted() {
        String where = "remote_svr_id>? and is_deleted=?";
        String[] whereArgs = { "0", "1" };
        ArrayList<MotionTrack> retData = new ArrayList<>();
        Cursor cursor = getResolver().query(CONTENT_URI, null, where, whereArgs, null);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                MotionTrack track = readTrack(cursor);
                retData.add(track);
            }
            cursor.close();
        }
        return retData;
    }

    /**
     * Counts tracks that are not deleted, are done, and have total_time over 30 seconds.
     * keepLatest compares this count with its limit.
     */
    public int countValidTracks() {
        String[] columns = { "count(*) as my_number" };
        String where = "is_deleted=? and total_time>? and is_done=?";
        String tailTime = String.valueOf(30);
        String[] whereArgs = { "0", tailTime, "1" };
        Cursor cursor = getResolver().query(CONTENT_URI, columns, where, whereArgs, null);
        int number = 0;
        if (null != cursor) {
            while (cursor.moveToNext()) {
                // count(*) yields a single row, so the loop reads one value.
                number = cursor.getInt(cursor.getColumnIndex("my_number"));
            }
            cursor.close();
        }

        return number;
    }

    /**
     * Same filter as countValidTracks, newest create_date first; keepLatest relies on this order
     * to keep the newest tracks.
     */
    public ArrayList<MotionTrack> queryValidByDate() {
        String where = "is_deleted=? and total_time>? and is_done=?";
        String tailTime = String.valueOf(30);
        String[] whereArgs = { "0", tailTime, "1" };
        String orderBy = "create_date desc";

        ArrayList<MotionTrack> retData = new ArrayList<>();
        Cursor cursor = getResolver().query(CONTENT_URI, null, where, whereArgs, orderBy);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                MotionTrack track = readTrack(cursor);
                retData.add(track);
            }
            cursor.close();
        }

        return retData;
    }

    /**
     * 按时间倒序查询出行里程>0的所有轨迹
     */
    public ArrayList<MotionTrack> queryValidWithMileage() {
        // Adds total_mileage>0 to the valid-track filter, newest first.
        String where = "is_deleted=? and total_time>? and "
                + "total_mileage>? and is_done=?";
        String tailTime = String.valueOf(30);
        String[] whereArgs = { "0", tailTime, "0", "1" };
        String orderBy = "create_date desc";

        ArrayList<MotionTrack> retData = new ArrayList<>();
        Cursor cursor = getResolver().query(CONTENT_URI, null, where, whereArgs, orderBy);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                MotionTrack track = readTrack(cursor);
                retData.add(track);
            }
            cursor.close();
        }

        return retData;
    }

    /**
     * Newest valid track, with the limit carried in the order argument, or null when none
     * qualifies.
     */
    public MotionTrack queryLatestValid() {
        MotionTrack track = null;
        String where = "is_deleted=? and total_time>? and is_done=?";
        String tailTime = String.valueOf(30);
        String[] whereArgs = { "0", tailTime, "1" };
        String orderBy = "create_date desc limit 0, 1";
        Cursor cursor = getResolver().query(CONTENT_URI, null, where, whereArgs, orderBy);
        if (null != cursor) {
            if (cursor.moveToNext()) {
                track = readTrack(cursor);
            }
            cursor.close();
        }

        return track;
    }

    /**
     * 查询该设备上已删除且未上传的轨迹
     */
    public ArrayList<MotionTrack> queryPendingUploadByDevice(String device) {
        // Deleted tracks of this device whose remote_svr_id is negative, which is the value
        // keepLatest sets.
        String where = "remote_svr_id<? and is_deleted=?" + " and " + "device_bssid=?";
        String[] whereArgs = { "0", "1", device};
        ArrayList<MotionTrack> retData = new ArrayList<>();
        Cursor cursor = getResolver().query(CONTENT_URI, null, where, whereArgs, null);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                MotionTrack track = readTrack(cursor);
                retData.add(track);
            }
            cursor.close();
        }
        return retData;
    }

    /**
     * 获取待上传的轨迹
     */
    public ArrayList<MotionTrack> queryPendingUpload() {
        // remote_svr_id<1 admits both 0 and the -1 column value. The result is therefore tracks
        // without a positive server id that are done and not deleted.
        String where = "remote_svr_id<? and is_done=?" + " and " + "is_deleted=?";
        String[] whereArgs = { "1", "1", "0"};
        ArrayList<MotionTrack> retData = new ArrayList<>();
        Cursor cursor = getResolver().query(CONTENT_URI, null, where, whereArgs, null);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                MotionTrack track = readTrack(cursor);
                retData.add(track);
            }
            cursor.close();
        }
        return retData;
    }
    
    /**
     * 获取有效的，未删除的并且还未同步到服务的轨迹
     */
    public ArrayList<MotionTrack> queryUnsyncedUploaded() {
        // Tracks with a positive server id and positive mileage that are not deleted and still
        // have IS_REMOTE_UPDATE_OK at 0.
        String where = "remote_svr_id>? and total_mileage>?" + " and "
                + "is_deleted=?" + " and " + "IS_REMOTE_UPDATE_OK=?";
        String[] whereArgs = { "0", "0", "0", "0"};
        ArrayList<MotionTrack> retData = new ArrayList<>();
        Cursor cursor = getResolver().query(CONTENT_URI, null, where, whereArgs, null);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                MotionTrack track = readTrack(cursor);
                // A track is kept only when resourcePath is not a URL and a thumbnail URL is
                // present.
                if(!StringUtils.isUrl(track.resourcePath) && !StringUtils.isEmpty(track.thumbUrl)) {
                    retData.add(track);
                }
            }
            cursor.close();
        }
        return retData;
    }

    /**
     * Marks as deleted every valid track beyond the newest number of them and sets its server id
     * to -1. With number 20 and 23 valid tracks, indexes 20 to 22, the three oldest, are marked.
     * The count check skips the full query when nothing is over the limit.
     */
    public void keepLatest(int number) {
        int trackCount = countValidTracks();
        if(trackCount > number) {
            ArrayList<MotionTrack> tracks = queryValidByDate();
            if(tracks.size() > number) {
                // Math.max raises a negative number to 0, which marks every valid track.
                for(int i = Math.max(number, 0); i < tracks.size(); i++) {
                    MotionTrack track = tracks.get(i);
                    setDeleted(track.id, true);
                    // -1 moves marked tracks into queryPendingUploadByDevice's remote_svr_id<0 set
                    // and out of queryRemoteDeleted's >0 set.
                    setRemoteSvrId(track.id, -1);
                }
            }
        }
    }

    /**
     * 清除缩略图丢失的轨迹的引用
     */
    public void clearMissingThumbs() {
        // Collects all rows first and closes the cursor before issuing any updates. Each thumb_url
        // is then checked as a local file path and set to null when the file does not exist.
        String where = "thumb_url IS NOT NULL";
        String[] whereArgs = null;
        Cursor cursor = getResolver().query(CONTENT_URI, null, where, whereArgs, null);
        ArrayList<MotionTrack> trackList = new ArrayList<MotionTrack>();
        if (null != cursor) {
            while (cursor.moveToNext()) {
                MotionTrack track = readTrackDetailed(cursor, false);
                trackList.add(track);
            }
            cursor.close();
        }

        for (MotionTrack track : trackList) {
            File thumbFile = new File(track.thumbUrl);
            if (!thumbFile.exists()) {
                setThumbUrl(track.id, null);
            }
        }
    }

}
