/*
 * Reads and writes album rows through the content provider at CONTENT_URI, mapping the album_name,
 * device_name and create_date columns to AlbumRegistry fields. insertAlbum stores a new row, reads
 * its row id back into the same object and only then registers it, so callers get the id without a
 * separate lookup. The three query methods share the same cursor-to-object mapping and differ only
 * in selection and sort order. findById builds on queryById, and insert and update are the BaseDao
 * entry points that cast to AlbumRegistry.
 */
package com.bririrex.app.sdk.bz.album.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.bz.cache.model.AlbumRegistry;
import com.bririrex.app.sdk.provider.BaseDao;
import com.bririrex.app.sdk.provider.ProviderContract;
import com.bririrex.app.sdk.provider.model.ColumnDef;

import java.util.ArrayList;
import java.util.List;

/**
 * 在相册创建时调用insertAlbum，修改相册时调用updateAlbum。 作为【相册】表的dao
 */
public class AlbumDao extends BaseDao {
    /**
     * Child path "valbum" under the provider's base URI; every call in this class targets it.
     */
    public static final Uri CONTENT_URI = ProviderContract.BASE_URI.buildUpon()
            .appendPath("valbum").build();


    public AlbumDao(Context context) {
        super(context);
    }

    public static List<ColumnDef> getColumns() {

        // Returns null rather than a column list.
        return null;
    }

    /**
     * 向【相册】表插入相册并加入到注册表中.
     * 
     * @param albumRegistry
     */
    public void insertAlbum(AlbumRegistry albumRegistry) {
        ContentValues values = new ContentValues();
        values.put("album_name", albumRegistry.name);
        values.put("device_name", albumRegistry.devName);
        values.put("create_date", albumRegistry.createTime);
        mContext.getContentResolver().insert(CONTENT_URI, values);
        // Read back after the insert so the registry entry below carries the database id; the long
        // row id is narrowed to int.
        albumRegistry.id = (int)queryLastInsertRowid(CONTENT_URI);
        
        // Registration happens only after the id has been set.
        AlbumRegistry.register(albumRegistry);
    }

    @Override
    public List<AlbumRegistry> queryAll() {
        List<AlbumRegistry> albumList = new ArrayList<AlbumRegistry>();
        AlbumRegistry albumRegistry;
        // No selection and no sort order, so every row comes back in the provider's default order.
        Cursor cursor =
                mContext.getContentResolver().query(CONTENT_URI, null, null, null,
                        null);
        // A null cursor yields an empty list rather than null.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                albumRegistry = new AlbumRegistry();
                albumRegistry.id =
                        cursor.getInt(cursor
                                .getColumnIndex("_id"));
                albumRegistry.name =
                        cursor.getString(cursor
                                .getColumnIndex("album_name"));
                albumRegistry.devName =
                        cursor.getString(cursor
                                .getColumnIndex("device_name"));
                albumRegistry.createTime =
                        cursor.getLong(cursor
                                .getColumnIndex("create_date"));
                albumList.add(albumRegistry);
            }
            cursor.close();
        }
        return albumList;
    }

    /**
     * 对【相册】表更新相册.
     * 
     * @param albumRegistry
     * @return
     */
    public int updateAlbum(AlbumRegistry albumRegistry) {
        ContentValues values = new ContentValues();
        values.put("album_name", albumRegistry.name);
        values.put("device_name", albumRegistry.devName);
        values.put("create_date", albumRegistry.createTime);
        // Matches on _id only and overwrites all three columns, including create_date. Returns the
        // number of rows changed, which is 0 when no row has that id.
        return mContext.getContentResolver().update(CONTENT_URI, values,
                "_id=?", new String[] {""+ albumRegistry.id});
    }

    /**
     * 查询【相册】表中，某设备的相册列表
     * 
     * @param deviceName
     * @return
     */
    public List<AlbumRegistry> queryByDeviceName(String deviceName) {
        List<AlbumRegistry> albumList = new ArrayList<AlbumRegistry>();
        AlbumRegistry albumRegistry;
        // Sorted by _id descending, so the device's most recently inserted album comes first.
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, "device_name=?", new String[]{deviceName}, "_id desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                albumRegistry = new AlbumRegistry();
                albumRegistry.id =
                        cursor.getInt(cursor.getColumnIndex("_id"));
                albumRegistry.name =
                        cursor.getString(cursor
                                .getColumnIndex("album_name"));
                albumRegistry.devName =
                        cursor.getString(cursor
                                .getColumnIndex("device_name"));
                albumRegistry.createTime =
                        cursor.getLong(cursor
                                .getColumnIndex("create_date"));
                albumList.add(albumRegistry);
            }
            cursor.close();
        }
        return albumList;
    }
    
    public List<AlbumRegistry> queryById(int id) {
        List<AlbumRegistry> albumList = new ArrayList<AlbumRegistry>();
        AlbumRegistry albumRegistry;
        // The int id is bound as its string form, so 7 becomes "7".
        Cursor cursor =
                mContext.getContentResolver()
                        .query(CONTENT_URI, null, "_id=?", new String[] {""+id}, "_id desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                albumRegistry = new AlbumRegistry();
                albumRegistry.id =
                        cursor.getInt(cursor.getColumnIndex("_id"));
                albumRegistry.name =
                        cursor.getString(cursor
                                .getColumnIndex("album_name"));
                albumRegistry.devName =
                        cursor.getString(cursor
                                .getColumnIndex("device_name"));
                albumRegistry.createTime =
                        cursor.getLong(cursor
                                .getColumnIndex("create_date"));
                albumList.add(albumRegistry);
            }
            cursor.close();
        }
        return albumList;
    }

    public AlbumRegistry findById(int id) {
        List<AlbumRegistry> albumList = queryById(id);
        // An unknown id gives an empty list and therefore null here.
        if(albumList == null || albumList.isEmpty()){
            return null;
        }
        
        return albumList.get(0);
    }

    @Override
    public void insert(Object data) {
        // Any object that is not an AlbumRegistry throws ClassCastException.
        insertAlbum((AlbumRegistry) data);
    }

    @Override
    public int update(Object data) {
        return updateAlbum((AlbumRegistry) data);
    }

}
