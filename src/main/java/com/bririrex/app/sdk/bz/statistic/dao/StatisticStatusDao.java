/*
 * Stores statistic status records through the ContentResolver at the statisticstatus URI, one row
 * for each name, code and uuid, holding a type, a config value and an upload flag. insertStatus
 * creates a row. updateStatus rewrites every column of the rows matching the key and does not add
 * to stored values. queryByKey, queryAll and queryPending map cursor rows to StatisticStatusInfo
 * objects the same way, and queryPending keeps only rows whose flag is 1. markUploaded combines
 * queryByKey and updateStatus to clear the flag. The insert and update overrides cast the Object
 * they get from BaseDao callers and pass it on.
 */
package com.bririrex.app.sdk.bz.statistic.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.bz.statistic.model.StatisticStatusInfo;
import com.bririrex.app.sdk.provider.BaseDao;
import com.bririrex.app.sdk.provider.ProviderContract;
import com.bririrex.app.sdk.provider.model.ColumnDef;

import java.util.ArrayList;
import java.util.List;

/**
 * 统计记录
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class StatisticStatusDao extends BaseDao {

    public final static Uri contentUri = ProviderContract.BASE_URI.buildUpon().appendPath("statisticstatus")
            .build();

    public StatisticStatusDao(Context context) {
        super(context);
    }

    // Returns null, so no column list is supplied through this method.
    public static List<ColumnDef> getEmptyList() {
        return null;
    }

    public void insertStatus(StatisticStatusInfo statusInfo) {
        ContentValues values = new ContentValues();
        values.put("name", statusInfo.name);
        values.put("code", statusInfo.code);
        values.put("config_type", statusInfo.configType);
        values.put("uuid", statusInfo.uuid);
        values.put("type", statusInfo.type);
        values.put("config_value", statusInfo.configValue);
        // The Boolean is stored by SQLite as 1 or 0, which the queries read back with == 1.
        values.put("is_need_update", statusInfo.isNeedUpload);
        mContext.getContentResolver().insert(contentUri, values);
    }

    // Returns the first row matching name, code and uuid, or null when none matches or the cursor
    // is null.
    public StatisticStatusInfo queryByKey(String name,int code,String uuid) {
        String where = "name" + "=? and " + "code" + "=? and "
                + "uuid" + "=?";
        String[] whereArgs = { name, code + "", uuid };
        Cursor cursor = mContext.getContentResolver()
                .query(contentUri, null, where, whereArgs, null);
        StatisticStatusInfo statusInfo = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                statusInfo = new StatisticStatusInfo();
                statusInfo.id = cursor.getInt(cursor.getColumnIndex("_id"));
                statusInfo.name = cursor.getString(cursor.getColumnIndex("name"));
                statusInfo.code = cursor.getInt(cursor.getColumnIndex("code"));
                statusInfo.configType = cursor
                        .getInt(cursor.getColumnIndex("config_type"));
                statusInfo.isNeedUpload = cursor
                        .getInt(cursor.getColumnIndex("is_need_update")) == 1;
                statusInfo.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                statusInfo.type = cursor.getInt(cursor.getColumnIndex("type"));
                statusInfo.configValue = cursor.getString(cursor
                        .getColumnIndex("config_value"));
                break;
            }
            cursor.close();
        }
        return statusInfo;
    }

    @Override
    public List<StatisticStatusInfo> queryAll() {
        // A null projection returns all columns, and a null cursor gives an empty list.
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, null, null, null);
        List<StatisticStatusInfo> statusInfos = new ArrayList<StatisticStatusInfo>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                StatisticStatusInfo statusInfo = new StatisticStatusInfo();
                statusInfo.id = cursor.getInt(cursor.getColumnIndex("_id"));
                statusInfo.name = cursor.getString(cursor.getColumnIndex("name"));
                statusInfo.code = cursor.getInt(cursor.getColumnIndex("code"));
                statusInfo.isNeedUpload = cursor
                        .getInt(cursor.getColumnIndex("is_need_update")) == 1;
                statusInfo.configType = cursor
                        .getInt(cursor.getColumnIndex("config_type"));
                statusInfo.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                statusInfo.type = cursor.getInt(cursor.getColumnIndex("type"));
                statusInfo.configValue = cursor.getString(cursor
                        .getColumnIndex("config_value"));
                statusInfos.add(statusInfo);
            }
            cursor.close();
        }
        return statusInfos;
    }

    public List<StatisticStatusInfo> queryPending() {
        List<StatisticStatusInfo> statusInfos = new ArrayList<StatisticStatusInfo>();
        String where = "is_need_update" + "=?";
        // Only rows whose flag was written as true match "1".
        String[] whereArgs = { "1" };
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where, whereArgs,
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                StatisticStatusInfo status = new StatisticStatusInfo();
                status.id = cursor.getInt(cursor.getColumnIndex("_id"));
                status.name = cursor.getString(cursor.getColumnIndex("name"));
                status.code = cursor.getInt(cursor.getColumnIndex("code"));
                status.isNeedUpload = cursor
                        .getInt(cursor.getColumnIndex("is_need_update")) == 1;
                status.configType = cursor
                        .getInt(cursor.getColumnIndex("config_type"));
                status.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                status.type = cursor.getInt(cursor.getColumnIndex("type"));
                status.configValue = cursor.getString(cursor
                        .getColumnIndex("config_value"));
                statusInfos.add(status);
            }
            cursor.close();
        }
        return statusInfos;
    }

    // Overwrites every column, with the name, code and uuid rewritten to the same values they are
    // matched by. It returns the resolver's count of updated rows, which is 0 when no row matches,
    // since no -1 is returned here.
    public int updateStatus(StatisticStatusInfo status) {
        String where = "name" + "=? and " + "code" + "=? and "
                + "uuid" + "=?";
        String[] whereArgs = { status.name, status.code + "", status.uuid };
        ContentValues values = new ContentValues();
        values.put("name", status.name);
        values.put("code", status.code);
        values.put("config_type", status.configType);
        values.put("uuid", status.uuid);
        values.put("type", status.type);
        values.put("config_value", status.configValue);
        // The flag is written exactly as given, so passing true here marks a record pending again.
        values.put("is_need_update", status.isNeedUpload);
        return mContext.getContentResolver().update(contentUri, values, where, whereArgs);
    }

    /**
     * Clears the upload flag of a pending record.
     * @return the number of updated rows, or -1 if there is no pending record
     */
    public int markUploaded(String name, int code, String uuid) {
        StatisticStatusInfo statusInfo = queryByKey(name, code, uuid);
        // A record whose flag is already false also returns -1, so calling this twice for one key
        // gives the update count the first time and -1 the second time.
        if (statusInfo != null && statusInfo.isNeedUpload) {
            statusInfo.isNeedUpload = false;
            // The other columns are written back with the values just read, so only the flag
            // changes.
            return updateStatus(statusInfo);
        } else {
            return -1;
        }
    }

    @Override
    public void insert(Object info) {
        // A non-StatisticStatusInfo argument fails at this cast with a ClassCastException.
        insertStatus((StatisticStatusInfo) info);
    }

    @Override
    public int update(Object status) {
        return updateStatus((StatisticStatusInfo) status);
    }
}
