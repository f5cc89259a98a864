/*
 * Keeps a local table of device UUIDs behind the content provider at CONTENT_URI, each with a
 * bound MAC address and an integer status. Rows are written from UuidInfo and read back with their
 * _id so updateUuid can target them. They are also counted per status for UuidManager's
 * statistics.
 */
package com.bririrex.app.sdk.uuid.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.uuid.model.UuidInfo;
import com.bririrex.app.sdk.provider.BaseDao;
import com.bririrex.app.sdk.provider.ProviderContract;
import com.bririrex.app.sdk.provider.model.ColumnDef;

import java.util.ArrayList;
import java.util.List;

public class DevUuidDao extends BaseDao {
    public final static Uri CONTENT_URI = ProviderContract.BASE_URI.buildUpon()
            .appendPath("devuuid").build();

    public DevUuidDao(Context context) {
        super(context);
    }

    public static List<ColumnDef> getColumns() {
        return null;
    }

    @Override
    public void insert(Object model) {
        insertUuid((UuidInfo) model);
    }

    /**
     * Only uuid, bindmac and status are written, and the model's id is not part of the inserted
     * values.
     */
    public void insertUuid(UuidInfo model) {
        ContentValues values = new ContentValues();
        values.put("uuid", model.uuid);
        values.put("bindmac", model.bindMac);
        values.put("status", model.status);

        mContext.getContentResolver().insert(CONTENT_URI, values);
    }

    @Override
    public List<UuidInfo> queryAll() {
        List<UuidInfo> uuids = new ArrayList<>();
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null,
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                UuidInfo uuidInfo = new UuidInfo();
                // _id is read so that a later updateUuid can match this exact row.
                uuidInfo.id = cursor.getInt(cursor.getColumnIndex("_id"));
                uuidInfo.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                uuidInfo.bindMac = cursor.getString(cursor.getColumnIndex("bindmac"));
                uuidInfo.status = cursor.getInt(cursor.getColumnIndex("status"));
                uuids.add(uuidInfo);
            }
            cursor.close();
        }
        return uuids;
    }

    @Override
    public int update(Object model) {
        return updateUuid((UuidInfo) model);
    }


    /**
     * model.id must be an _id read by queryAll, and the method returns how many rows matched it.
     */
    public int updateUuid(UuidInfo model) {
        ContentValues values = new ContentValues();
        values.put("uuid", model.uuid);
        values.put("bindmac", model.bindMac);
        values.put("status", model.status);

        return mContext.getContentResolver()
                .update(CONTENT_URI, values, "_id=?",
                        new String[]{model.id + ""});
    }

    public int countByStatus(int status) {
        Cursor cursor = null;
        int totalCount = 0;
        String[] selectionArgs = {String.valueOf(status)};
        // The projection asks the provider for a single computed count column, aliased uuid_count
        // so it can be read by name below.
        String[] columns = {"count(*) as " + "uuid_count"};
        // status 为 5 时统计全部 uuid
        if (status == 5) {
            // With no selection, every row is counted whatever its status.
            cursor = mContext.getContentResolver().query(CONTENT_URI, columns,
                    null, null, null);
        } else {
            cursor = mContext.getContentResolver().query(CONTENT_URI, columns,
                    "status=?", selectionArgs, null);
        }
        if (cursor != null) {
            // A count query yields one row; if the cursor is null or empty the result stays 0.
            while (cursor.moveToNext()) {
                totalCount = cursor.getInt(cursor.getColumnIndex("uuid_count"));
            }
            cursor.close();
        }
        return totalCount;
    }
}
