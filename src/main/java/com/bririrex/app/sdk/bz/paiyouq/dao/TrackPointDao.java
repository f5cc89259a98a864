/*
 * Stores track points in a content provider table at contentUri, converting TrackPointData to and
 * from ContentValues and Cursor rows under the same column names. mergePoint is the main write
 * path. queryMatch looks for an existing row from the same device, with the match rule chosen by
 * point type, and mergePoint then inserts a new row or overwrites the matched one. Start-type
 * points reject later times and end-type points reject earlier ones. Range queries pair strict
 * comparisons with widened bounds, and the "////" location written by mergePoint is the value
 * queryUnlocatedPoints searches for.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.map.coord.CoordinateUtil;
import com.bririrex.app.sdk.provider.ProviderContract;
import com.bririrex.app.sdk.provider.BaseDao;
import com.bririrex.app.sdk.provider.model.ColumnDef;
import com.bririrex.app.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 轨迹点
 */
public class TrackPointDao extends BaseDao {
    /**
     * Every query, insert, update and delete in this class goes through the content resolver at
     * this URI.
     */
    public static final Uri contentUri = ProviderContract.BASE_URI.buildUpon().appendPath("trackpoint").build();

    /**
     * Returns a new, empty, mutable list on each call.
     */
    public static List<ColumnDef> createEmptyList() {
        return new ArrayList<ColumnDef>();
    }

    public TrackPointDao(Context pContext) {
        super(pContext);
    }

    /**
     * Columns are looked up by name, so this must stay in step with toContentValues. _id is read
     * here but never written there, because the provider assigns it.
     */
    private TrackPointData readFromCursor(Cursor cursor) {
        TrackPointData dbdata = new TrackPointData();
        dbdata.id = cursor.getLong(cursor.getColumnIndex("_id"));
        dbdata.type = cursor.getInt(cursor.getColumnIndex("point_type"));
        dbdata.gpsType = cursor.getInt(cursor.getColumnIndex("gps_type"));
        dbdata.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        dbdata.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        dbdata.time = cursor.getLong(cursor.getColumnIndex("time"));
        dbdata.speed = cursor.getInt(cursor.getColumnIndex("speed"));
        dbdata.elevation = cursor.getInt(cursor.getColumnIndex("elevation"));
        dbdata.location = cursor.getString(cursor.getColumnIndex("location"));
        dbdata.imgName = cursor.getString(cursor.getColumnIndex("img_loca_name"));
        dbdata.imgRemotePath = cursor.getString(cursor.getColumnIndex("img_remote_path"));
        dbdata.averageColor = cursor.getString(cursor.getColumnIndex("average_color"));
        dbdata.carPropertyData = cursor.getString(cursor.getColumnIndex("car_property_data"));
        dbdata.devBssid = cursor.getString(cursor.getColumnIndex("dev_bssid"));
        return dbdata;
    }

    /**
     * _id is left out, so inserts get a provider-assigned id and updates, which select rows by
     * _id, never change it.
     */
    private ContentValues toContentValues(TrackPointData dbdata) {
        ContentValues values = new ContentValues();
        values.put("point_type", dbdata.type);
        values.put("gps_type", dbdata.gpsType);
        values.put("latitude", dbdata.latitude);
        values.put("longitude", dbdata.longitude);
        values.put("time", dbdata.time);
        values.put("speed", dbdata.speed);
        values.put("elevation", dbdata.elevation);
        values.put("location", dbdata.location);
        values.put("img_loca_name", dbdata.imgName);
        values.put("img_remote_path", dbdata.imgRemotePath);
        values.put("average_color", dbdata.averageColor);
        values.put("car_property_data", dbdata.carPropertyData);
        values.put("dev_bssid", dbdata.devBssid);
        return values;
    }

    public void insertPoint(TrackPointData dbdata) {
        mContext.getContentResolver().insert(contentUri, toContentValues(dbdata));
        // The row id from queryLastInsertRowid is written back into dbdata, so a later updatePoint
        // on the same object targets this row.
        dbdata.id = queryLastInsertRowid(contentUri);
    }

    @Override
    public List<TrackPointData> queryAll() {
        // A null cursor gives an empty list rather than null.
        Cursor myCursor = mContext.getContentResolver().query(contentUri, null, null, null, null);
        List<TrackPointData> list = new ArrayList<>();
        if (myCursor != null) {
            while (myCursor.moveToNext()) {
                TrackPointData item = readFromCursor(myCursor);
                list.add(item);
            }
            myCursor.close();
        }
        return list;
    }

    public void mergePoint(TrackPointData dbdata, long starttime, long endtime) {
        // A null point is ignored. Otherwise the point is inserted when queryMatch finds no row,
        // and merged into the found row when it does.
        if (dbdata == null) return;
        TrackPointData item = queryMatch(dbdata, starttime, endtime);
        if (item == null) {
            insertPoint(dbdata);
        } else {
            // For start types the stored row keeps the earliest time: against a stored 1000, an
            // incoming 1200 is rejected and 900 is accepted.
            if (dbdata.type == TrackPointData.TYPE_START || dbdata.type == TrackPointData.TYPE_GPS_FIRST) {
                if (dbdata.time > item.time) {
                    Logger.debug("TrackPointDao", "update error [" + starttime + "," + endtime + "] dataTime:" + dbdata.time
                            + " dataType:" + dbdata.type);
                    return;
                }
            }
            // For end types the rule is reversed, so the stored row keeps the latest time.
            if (dbdata.type == TrackPointData.TYPE_END || dbdata.type == TrackPointData.TYPE_GPS_LAST) {
                if (dbdata.time < item.time) {
                    Logger.debug("TrackPointDao", "update error [" + starttime + "," + endtime + "] dataTime:" + dbdata.time
                            + " dataType:" + dbdata.type);
                    return;
                }
            }
            Logger.debug("TrackPointDao", "update ok [" + starttime + ", " + endtime + "] dataTime:" + dbdata.time
                    + " dataType:" + dbdata.type);
            // The distance must be computed before the copy below, because afterwards item already
            // holds the new coordinates. A move of more than 100, as measured by
            // CoordinateUtil.getDistance, resets the location to the "////" value that
            // queryUnlocatedPoints selects.
            double diffDistance = CoordinateUtil.getDistance(new VLatLng(dbdata.latitude, dbdata.longitude, dbdata.gpsType), new VLatLng(item.latitude, item.longitude, item.gpsType));
            if(diffDistance > 100d){
                item.location = "////";
            }
            item.latitude = dbdata.latitude;
            item.longitude = dbdata.longitude;
            item.elevation = dbdata.elevation;
            item.speed = dbdata.speed;
            item.time = dbdata.time;
            item.carPropertyData = dbdata.carPropertyData;
            // A new image name clears the remote path and average color that belonged to the old
            // image. A null or unchanged name keeps all three values.
            if (dbdata.imgName != null && !dbdata.imgName.equals(item.imgName)) {
                item.imgName = dbdata.imgName;
                item.imgRemotePath = null;
                item.averageColor = null;
            }
            // The row is updated in place by item's _id and keeps its stored point type, device
            // and gps type.
            updatePoint(item);
        }
    }

    private TrackPointData queryMatch(TrackPointData dbdata, long starttime, long endtime) {
        String selection = null;
        String[] selectionArgs = null;
        // The match rule depends on point type. Types 0, 1, 7 and 8 match by device, type and a
        // time window; type 2 matches by device and car_property_data; any other type matches by
        // device, type and exact time.
        switch (dbdata.type) {
            case 0:
            case 1:
            case 7:
            case 8:
                selection = "dev_bssid=? and point_type=? and time>? and time<?";
                // The lower bound starttime - 1, used with a strict >, includes starttime itself.
                selectionArgs = new String[]{dbdata.devBssid, String.valueOf(dbdata.type), String.valueOf(starttime - 1),
                        String.valueOf(starttime + endtime + 1)};
                break;
            case 2:
                selection = "dev_bssid=? and car_property_data=?";
                selectionArgs = new String[]{dbdata.devBssid, dbdata.carPropertyData};
                break;
            default:
                selection = "dev_bssid=? and point_type=? and time=?";
                selectionArgs = new String[]{dbdata.devBssid, String.valueOf(dbdata.type), String.valueOf(dbdata.time)};
                break;
        }
        TrackPointData trackPointData = null;
        Cursor myCursor = mContext.getContentResolver().query(contentUri, null, selection, selectionArgs, null);
        if (myCursor != null) {
            // Only the first matching row is used. No sort order is given, so with several matches
            // the provider decides which row comes first.
            if (myCursor.moveToNext()) {
                trackPointData = readFromCursor(myCursor);
            }
            myCursor.close();
        }
        return trackPointData;
    }

    public TrackPointData findLatestStartPoint(String devBssid, long starttime, long endtime) {
        String selection = "dev_bssid=? and time>? and time<? and point_type=?";
        // Bounds widened by 1 make the strict comparisons include starttime and endtime. Only rows
        // with point_type 7 are considered.
        String[] selectionArgs = new String[]{devBssid, String.valueOf(starttime - 1), String.valueOf(endtime + 1),
                String.valueOf(7)};
        TrackPointData latestdata = null;
        Cursor myCursor = mContext.getContentResolver().query(contentUri, null, selection, selectionArgs, null);
        if (myCursor != null) {
            // The query has no sort order, so every matching row is read and compared in memory.
            while (myCursor.moveToNext()) {
                TrackPointData data = readFromCursor(myCursor);
                // keeps the point with the smallest time
                if (latestdata == null || latestdata.time > data.time) {
                    latestdata = data;
                }
            }
            myCursor.close();
        }
        return latestdata;
    }

    public TrackPointData findLatestEndPoint(String devBssid, long starttime, long endtime) {
        String selection = "dev_bssid=? and time>? and time<? and point_type=?";
        // Uses the same window as findLatestStartPoint, but considers only rows with point_type 8.
        String[] selectionArgs = new String[]{devBssid, String.valueOf(starttime - 1), String.valueOf(endtime + 1),
                String.valueOf(8)};
        TrackPointData latestdata = null;
        Cursor myCursor = mContext.getContentResolver().query(contentUri, null, selection, selectionArgs, null);
        if (myCursor != null) {
            while (myCursor.moveToNext()) {
                TrackPointData data = readFromCursor(myCursor);
                // keeps the point with the largest time
                if (latestdata == null || latestdata.time < data.time) {
                    latestdata = data;
                }
            }
            myCursor.close();
        }
        return latestdata;
    }

    public List<TrackPointData> queryPointsInRange(String devBssid, long starttime, long endtime) {
        String selection = "dev_bssid=? and time>? and time<?";
        // For whole-number times, time > starttime - 1 and time < endtime + 1 select the closed
        // range from starttime to endtime.
        String[] selectionArgs = new String[]{devBssid, String.valueOf(starttime - 1), String.valueOf(endtime + 1)};
        Cursor myCursor = mContext.getContentResolver().query(contentUri, null, selection, selectionArgs, null);
        List<TrackPointData> list = new ArrayList<>();
        if (myCursor != null) {
            while (myCursor.moveToNext()) {
                TrackPointData data = readFromCursor(myCursor);
                list.add(data);
            }
            myCursor.close();
        }
        return list;
    }

    public List<TrackPointData> queryUnlocatedPoints() {
        String selection = "location=? and latitude<>?";
        // Selects rows that still carry the "////" location and whose latitude is not 0, newest
        // first.
        String[] selectionArgs = new String[]{"////", "0"};
        Cursor myCursor = mContext.getContentResolver().query(contentUri, null, selection, selectionArgs,
                "time desc");
        List<TrackPointData> list = new ArrayList<>();
        if (myCursor != null) {
            while (myCursor.moveToNext()) {
                TrackPointData data = readFromCursor(myCursor);
                list.add(data);
            }
            myCursor.close();
        }
        return list;
    }

    public int updatePoint(TrackPointData dbdata) {
        // Returns the number of updated rows, which is 0 when no row has this id, for example an
        // object never passed to insertPoint.
        return mContext.getContentResolver().update(contentUri, toContentValues(dbdata), "_id=?",
                new String[]{"" + dbdata.id});
    }

    /**
     * Only the location column is written; the rest of the row is left as it is.
     */
    public int updateLocation(long id, String locadesc){
        ContentValues values = new ContentValues();
        values.put("location", locadesc);
        return mContext.getContentResolver().update(contentUri, values, "_id=?",
                new String[]{""+id});
    }

    public int deleteByTimeRange(long start, long end) {
        String selection = "time>? and time<?";
        // The range is widened by 1000 on each side. Start 5000 and end 9000 give time > 4000 and
        // time < 10000, which removes rows from 4001 to 9999 for every device.
        String[] selectionArgs = new String[]{String.valueOf(start - 1000), String.valueOf(end + 1000)};
        return mContext.getContentResolver().delete(contentUri, selection, selectionArgs);
    }

    @Override
    public void insert(Object obj) {
        // Any object that is not a TrackPointData throws ClassCastException here, as in update
        // below.
        insertPoint((TrackPointData) obj);
    }

    @Override
    public int update(Object obj) {
        return updatePoint((TrackPointData) obj);
    }
}
