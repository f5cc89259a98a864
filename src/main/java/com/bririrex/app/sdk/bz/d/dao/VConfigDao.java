/*
 * Maps VConfig objects to rows of a content-provider table at VCONFIG_URI. Booleans are written as
 * 1 or 0 and read back as true only when the stored value is 1. The BaseDao insert and update
 * overrides cast their argument to VConfig and delegate to insertConfig and updateConfig, which
 * write the same set of columns. queryAll turns every row into a VConfig, and for two app variants
 * it switches isAutoDownFileOnWifi off in the returned objects. getColumns supplies name, SQL type
 * and a third value for a few columns.
 */
package com.bririrex.app.sdk.bz.d.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.d.model.VConfig;
import com.bririrex.app.sdk.provider.BaseDao;
import com.bririrex.app.sdk.provider.ProviderContract;
import com.bririrex.app.sdk.provider.model.ColumnDef;

import java.util.ArrayList;
import java.util.List;

public class VConfigDao extends BaseDao {

    /**
     * The provider's content URI with the path segment "vconfig" appended.
     */
    public static final Uri VCONFIG_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath("vconfig").build();

    public VConfigDao(Context mContext) {
        super(mContext);
    }

    @Override
    public void insert(Object info) {
        // Any object that is not a VConfig makes this cast throw ClassCastException.
        insertConfig((VConfig) info);
    }

    @Override
    public int update(Object info) {
        return updateConfig((VConfig) info);
    }

    /**
     * The third ColumnDef argument is null for is_bg_down and 1 or 0 for the others.
     */
    public static List<ColumnDef> getColumns() {
        List<ColumnDef> colDef = new ArrayList<ColumnDef>();
        colDef.add(new ColumnDef("is_bg_down", "TINYINT", null));
        colDef.add(new ColumnDef("is_show_palyer_dial", "TINYINT", 1));
        colDef.add(new ColumnDef("autoWifiCtrl", "TINYINT", 1));
        colDef.add(new ColumnDef("allowCollectData", "TINYINT", 1));
        colDef.add(new ColumnDef("allowCollectData", "TINYINT", 0));
        return colDef;
    }

    /**
     * No id is written, so the provider assigns the row id; callers learn it only by reading the
     * row back through queryAll.
     */
    public void insertConfig(VConfig vconfig) {
        ContentValues values = new ContentValues();
        values.put("language_tag", vconfig.language);
        values.put("country_tag", vconfig.country);
        values.put("is_auto_down", vconfig.isAutoDownFileOnWifi ? 1 : 0);
        values.put("is_bg_down", vconfig.isAutoDownFileOnBgRun ? 1 : 0);
        values.put("isDownFull1080p", vconfig.isDownFull1080p ? 1 : 0);
        // Stored as the raw int, not converted to 1 or 0, so the default of -1 is kept as -1.
        values.put("isSupportNativePlay", vconfig.isSupportNativePlay);
        values.put("isSupportThumb", vconfig.isSupportThumb ? 1 : 0);
        values.put("is_show_palyer_dial", vconfig.isShowPlayerDial ? 1 : 0);
        values.put("appStorageSize", vconfig.appStorageSize);
        values.put("appStoragePath", vconfig.appStoragePath);
        values.put("appUseTimes", vconfig.appUseTimes);
        values.put("crashNum", vconfig.crashNum);
        values.put("autoWifiCtrl", vconfig.autoWifiCtrl ? 1 : 0);
        values.put("allowCollectData", vconfig.allowCollectData ? 1 : 0);
        values.put("allowCollectData", vconfig.allowCollectDataAlt ? 1 : 0);
        // The URI returned by insert is discarded.
        mContext.getContentResolver().insert(VCONFIG_URI, values);
    }

    @Override
    public List<VConfig> queryAll() {
        List<VConfig> confingList = new ArrayList<VConfig>();
        // A null projection asks for all columns; if the query returns a null cursor, the method
        // returns an empty list.
        Cursor cursor = mContext.getContentResolver().query(VCONFIG_URI, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                VConfig vconfig = new VConfig();
                vconfig.id = cursor.getInt(cursor.getColumnIndex("_id"));
                vconfig.language = cursor.getString(cursor.getColumnIndex("language_tag"));
                vconfig.country = cursor.getString(cursor.getColumnIndex("country_tag"));
                // Only a stored 1 gives true; 0 and any other number give false.
                vconfig.isAutoDownFileOnWifi =
                        cursor.getInt(cursor.getColumnIndex("is_auto_down")) == 1 ? true : false;
                vconfig.isAutoDownFileOnBgRun =
                        cursor.getInt(cursor.getColumnIndex("is_bg_down")) == 1 ? true : false;
                vconfig.isDownFull1080p = cursor.getInt(cursor.getColumnIndex("isDownFull1080p")) == 1 ? true : false;
                vconfig.isSupportNativePlay = cursor.getInt(cursor.getColumnIndex("isSupportNativePlay"));
                vconfig.isSupportThumb = cursor.getInt(cursor.getColumnIndex("isSupportThumb")) == 1 ? true : false;
                vconfig.isShowPlayerDial =
                        cursor.getInt(cursor.getColumnIndex("is_show_palyer_dial")) == 1 ? true : false;
                vconfig.appStorageSize = cursor.getLong(cursor.getColumnIndex("appStorageSize"));
                vconfig.appStoragePath = cursor.getString(cursor.getColumnIndex("appStoragePath"));
                vconfig.appUseTimes = cursor.getInt(cursor.getColumnIndex("appUseTimes"));
                vconfig.crashNum = cursor.getInt(cursor.getColumnIndex("crashNum"));
                vconfig.autoWifiCtrl = cursor.getInt(cursor.getColumnIndex("autoWifiCtrl")) == 1 ? true : false;
                vconfig.allowCollectData = cursor.getInt(cursor.getColumnIndex("allowCollectData")) == 1 ? true : false;
                vconfig.allowCollectDataAlt = cursor.getInt(cursor.getColumnIndex("allowCollectData")) == 1 ? true : false;
                // The override changes only the returned object, but if that object is later
                // passed to updateConfig, the false is written to the row.
                if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_DOD
                        || GlobalConfig.variant == GlobalConfig.AppVariant.Custom_NE) {
                    vconfig.isAutoDownFileOnWifi = false;
                }
                confingList.add(vconfig);
            }
            cursor.close();
        }
        return confingList;
    }

    /**
     * Matches the row by _id and returns the number of rows changed; a config still holding the
     * default id of -1 matches no row and returns 0.
     */
    public int updateConfig(VConfig vconfig) {
        ContentValues values = new ContentValues();
        values.put("language_tag", vconfig.language);
        values.put("country_tag", vconfig.country);
        values.put("is_auto_down", vconfig.isAutoDownFileOnWifi ? 1 : 0);
        values.put("is_bg_down", vconfig.isAutoDownFileOnBgRun ? 1 : 0);
        values.put("isDownFull1080p", vconfig.isDownFull1080p ? 1 : 0);
        values.put("isSupportNativePlay", vconfig.isSupportNativePlay);
        values.put("isSupportThumb", vconfig.isSupportThumb ? 1 : 0);
        values.put("is_show_palyer_dial", vconfig.isShowPlayerDial ? 1 : 0);
        values.put("appStorageSize", vconfig.appStorageSize);
        values.put("appStoragePath", vconfig.appStoragePath);
        values.put("appUseTimes", vconfig.appUseTimes);
        values.put("crashNum", vconfig.crashNum);
        values.put("autoWifiCtrl", vconfig.autoWifiCtrl ? 1 : 0);
        values.put("allowCollectData", vconfig.allowCollectData ? 1 : 0);
        values.put("allowCollectData", vconfig.allowCollectDataAlt ? 1 : 0);
        // The int id is turned into a String by concatenation so it can serve as the selection
        // argument.
        return mContext.getContentResolver().update(VCONFIG_URI, values, BaseColumns._ID + "=?",
                new String[] { (vconfig.id + "") });
    }

}
