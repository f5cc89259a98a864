/*
 * Stores daily statistic counts through the ContentResolver at the statisticcount URI, one row for
 * each name, code and date. insertCount creates a row, and updateCount finds the row with
 * queryByKey and adds the new count to the stored one, so a row has to be inserted before it can
 * be updated. queryAll returns every row, queryPending only rows whose upload flag is 1, and
 * deleteByKey removes rows by the same three-part key. The insert and update overrides cast the
 * Object they get from BaseDao callers and pass it on.
 */
package com.bririrex.app.sdk.bz.statistic.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.provider.BaseDao;
import com.bririrex.app.sdk.provider.ProviderContract;
import com.bririrex.app.sdk.provider.model.ColumnDef;
import com.bririrex.app.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 统计数量
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class StatisticCountDao extends BaseDao {

    public final static Uri contentUri = ProviderContract.BASE_URI.buildUpon().appendPath("statisticcount").build();

    public StatisticCountDao(Context context) {
        super(context);
    }

    // Returns null, so no column list is supplied through this method.
    public static List<ColumnDef> getEmptyList() {
        return null;
    }

    public void insertCount(StatisticCountInfo countInfo) {
        ContentValues cv = new ContentValues();
        cv.put("name", countInfo.name);
        cv.put("code", countInfo.code);
        cv.put("config_type", countInfo.configType);
        cv.put("count", countInfo.count);
        cv.put("date", countInfo.date);
        // The boolean flag is put into ContentValues as a Boolean, which SQLite stores as 1 or 0,
        // and the read paths below test for == 1.
        cv.put("is_need_update", countInfo.isNeedUpload);
        mContext.getContentResolver().insert(contentUri, cv);
    }

    @Override
    public List<StatisticCountInfo> queryAll() {
        List<StatisticCountInfo> countInfos = new ArrayList<StatisticCountInfo>();
        // A null projection returns all columns, and a null cursor gives an empty list.
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                StatisticCountInfo countInfo = new StatisticCountInfo();
                countInfo.id = cursor.getInt(cursor.getColumnIndex("_id"));
                countInfo.name = cursor.getString(cursor.getColumnIndex("name"));
                countInfo.code = cursor.getInt(cursor.getColumnIndex("code"));
                countInfo.isNeedUpload = (cursor.getInt(cursor
                        .getColumnIndex("is_need_update")) == 1) ? true : false;
                countInfo.configType = cursor
                        .getInt(cursor.getColumnIndex("config_type"));
                countInfo.count = cursor.getInt(cursor.getColumnIndex("count"));
                countInfo.date = cursor.getLong(cursor.getColumnIndex("date"));
                countInfos.add(countInfo);
            }
            cursor.close();
        }
        return countInfos;
    }

    public List<StatisticCountInfo> queryPending() {
        List<StatisticCountInfo> countInfos = new ArrayList<StatisticCountInfo>();
        String where = "is_need_update" + "=?";
        // Only rows whose flag was written as true match "1".
        String[] whereArgs = { "1" };
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where, whereArgs,
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                StatisticCountInfo countInfo = new StatisticCountInfo();
                countInfo.id = cursor.getInt(cursor.getColumnIndex("_id"));
                countInfo.name = cursor.getString(cursor.getColumnIndex("name"));
                countInfo.code = cursor.getInt(cursor.getColumnIndex("code"));
                countInfo.isNeedUpload = (cursor.getInt(cursor
                        .getColumnIndex("is_need_update")) == 1) ? true : false;
                countInfo.configType = cursor
                        .getInt(cursor.getColumnIndex("config_type"));
                countInfo.count = cursor.getInt(cursor.getColumnIndex("count"));
                countInfo.date = cursor.getLong(cursor.getColumnIndex("date"));
                countInfos.add(countInfo);
            }
            cursor.close();
        }
        return countInfos;
    }

    public StatisticCountInfo queryByKey(String key, int code, long date) {
        StatisticCountInfo countInfo = null;
        String where = "name" + "=? and " + "code" + "=? and "
                + "date" + "=?";
        // code and date are bound as strings, in the same order as the placeholders.
        String[] whereArgs = { key, "" + code, "" + date };
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where, whereArgs,
                null);
        if (cursor != null) {
            // The loop stops after the first row, so only one match is returned, and null if there
            // is none.
            while (cursor.moveToNext()) {
                countInfo = new StatisticCountInfo();
                countInfo.id = cursor.getInt(cursor.getColumnIndex("_id"));
                countInfo.name = cursor.getString(cursor.getColumnIndex("name"));
                countInfo.code = cursor.getInt(cursor.getColumnIndex("code"));
                countInfo.isNeedUpload = (cursor.getInt(cursor
                        .getColumnIndex("is_need_update")) == 1) ? true : false;
                countInfo.configType = cursor
                        .getInt(cursor.getColumnIndex("config_type"));
                countInfo.count = cursor.getInt(cursor.getColumnIndex("count"));
                countInfo.date = cursor.getLong(cursor.getColumnIndex("date"));
                break;
            }
            cursor.close();
        }
        return countInfo;
    }

    // Returns the number of rows the resolver deleted.
    public int deleteByKey(String key, int code, long date) {
        String where = "name" + "=? and " + "code" + "=? and "
                + "date" + "=?";
        String[] whereArgs = { key, code + "", date + "" };
        return mContext.getContentResolver().delete(contentUri, where, whereArgs);
    }

    // Merges a new count into the existing row: stored 3 with countInfo.count 2 writes 5. The date
    // and upload flag are replaced with the values passed in. It returns the updated row count, or
    // -1 when no row has this name, code and date.
    public int updateCount(StatisticCountInfo countInfo) {
        int effect;
        ContentValues cv = new ContentValues();
        cv.put("name", countInfo.name);
        cv.put("code", countInfo.code);
        cv.put("config_type", countInfo.configType);
        StatisticCountInfo dbInfo = queryByKey(countInfo.name, countInfo.code, countInfo.date);
        if (dbInfo != null) {
            // add the new count to the stored one
            cv.put("count", dbInfo.count + countInfo.count);
            cv.put("date", countInfo.date);
            cv.put("is_need_update", countInfo.isNeedUpload);
            // The update targets the found row's _id, so the name, code and date match is not
            // applied a second time.
            effect = mContext.getContentResolver().update(contentUri, cv, "_id=?",
                    new String[] { dbInfo.id + "" });
        } else {
            Logger.warn("StatisticCountDao", "dbInfo == null, can not update.");
            effect = -1;
        }
        return effect;
    }

    @Override
    public void insert(Object info) {
        insertCount((StatisticCountInfo) info);
    }

    @Override
    public int update(Object statistic) {
        return updateCount((StatisticCountInfo) statistic);
    }
}
