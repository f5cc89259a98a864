/*
 * Maps AdEntry boot-screen records to and from rows of a content provider table reached through
 * CONTENT_URI. Inserts and updates write the same seven columns from the entry's fields, storing
 * status in is_use. Updates target the row whose _id equals the entry's dbId. queryAll reads every
 * row back into new AdEntry objects and fills dbId from _id, which is the value later updates must
 * carry. The BaseDao overrides delegate to insertScreen and updateScreen.
 */
package com.bririrex.app.sdk.bz.bootscreen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.bz.bootscreen.model.AdEntry;
import com.bririrex.app.sdk.provider.BaseDao;
import com.bririrex.app.sdk.provider.ProviderContract;
import com.bririrex.app.sdk.provider.model.ColumnDef;

import java.util.ArrayList;
import java.util.List;

public class AppBootScreenDao extends BaseDao<AdEntry> {
    /**
     * Table URI under the provider's base URI; every insert, query and update in this class goes
     * through the ContentResolver with it.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(ProviderContract.BASE_URI,
            "appbootscreen");

    public AppBootScreenDao(Context context) {
        super(context);
    }

    /**
     * The row's _id is not set here, so the entry's dbId is only known after reading it back
     * through queryAll.
     */
    public void insertScreen(AdEntry entry) {
        ContentValues contentValues = new ContentValues();
         contentValues.put("show_time", entry.showTime);
         contentValues.put("start_time", entry.startTime);
         contentValues.put("end_time", entry.endTime);
         contentValues.put("ad_link", entry.adLink);
         contentValues.put("ad_image", entry.adImage);
         contentValues.put("is_use",entry.status);
         contentValues.put("res_type", entry.resType);
         mContext.getContentResolver().insert(CONTENT_URI, contentValues);
    }

    /**
     * Column definitions for the table; only ad_link, a VARCHAR with an empty default, is listed.
     */
    public static List<ColumnDef> getColumns() {
        List<ColumnDef> columns = new ArrayList<>();
        columns.add(new ColumnDef("ad_link", "VARCHAR", ""));
        return columns;
    }

    @Override
    public void insert(AdEntry info) {
        insertScreen(info);
    }

    @Override
    public int update(AdEntry info) {
        return updateScreen(info);
    }
    
    @Override
    public List<AdEntry> queryAll() {
        List<AdEntry> screens = new ArrayList<>();
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null,
        		null + " desc");
        // A null cursor gives back an empty list instead of failing.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                AdEntry entry = new AdEntry();
                // getColumnIndex returns -1 for a column the cursor lacks, so each of these
                // columns must exist in the table for the reads to work.
                entry.dbId = cursor.getInt(cursor.getColumnIndex("_id"));
                entry.showTime = cursor.getInt(cursor.getColumnIndex("show_time"));
                entry.startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
                entry.endTime = cursor.getLong(cursor.getColumnIndex("end_time"));
                entry.adLink = cursor.getString(cursor.getColumnIndex("ad_link"));
                entry.adImage = cursor.getString(cursor.getColumnIndex("ad_image"));
                // is_use is read back into status, mirroring how insertScreen and updateScreen
                // store it.
                entry.status = cursor.getInt(cursor.getColumnIndex("is_use"));
                entry.resType = cursor.getInt(cursor.getColumnIndex("res_type"));
                screens.add(entry);
            }
            cursor.close();
        }
        return screens;
    }

    public int updateScreen(AdEntry entry) {
        ContentValues contentValues = new ContentValues();
         contentValues.put("show_time", entry.showTime);
         contentValues.put("start_time", entry.startTime);
         contentValues.put("end_time", entry.endTime);
         contentValues.put("ad_link", entry.adLink);
         contentValues.put("ad_image", entry.adImage);
         contentValues.put("is_use", entry.status);
         contentValues.put("res_type", entry.resType);
        // Returns the number of rows changed; 0 means no row had this dbId.
        int updateNum = mContext.getContentResolver().update(CONTENT_URI, contentValues,
                "_id=?", new String[] {""+entry.dbId});
        return updateNum;
    }

}
