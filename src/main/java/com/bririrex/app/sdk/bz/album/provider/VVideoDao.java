/*
 * Reads and writes video records through the content provider at CONTENT_URI, turning each row
 * into a VideoFile and back. Inserts and updates store the VideoFile's booleans as 1 or 0. Every
 * list query passes its cursor to readVideosFiltered, which rebuilds VideoFile objects, can skip
 * rows whose file is missing, and closes the cursor. Most queries filter on the is_deleted,
 * is_down_finish, fave, album_id and file_type flags and sort newest first by create_date, with
 * any limit appended to the sort string. Deleting by path also calls scanFiles, which notifies the
 * media scanner and removes the MediaStore video entry once no stored path contains that path.
 */
package com.bririrex.app.sdk.bz.album.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.provider.BaseDao;
import com.bririrex.app.sdk.provider.ProviderContract;
import com.bririrex.app.sdk.provider.model.ColumnDef;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every method reaches the provider through mContext, which the BaseDao constructor receives.
 */
public class VVideoDao extends BaseDao {

    /**
     * Every query, insert, update and delete in this class uses this URI, which is the provider's
     * base URI with vvideo appended.
     */
    public static final Uri CONTENT_URI = ProviderContract.BASE_URI.buildUpon().appendPath("vvideo")
            .build();

    @Override
    public void insert(Object object) {
        // The cast is unchecked, so any object that is not a VideoFile throws ClassCastException.
        // The one-argument insertVideo passes true, so the new row id is written back into fileId.
        insertVideo((VideoFile) object);
    }

    @Override
    public int update(Object object) {
        // Rows are matched by fileId, not by path, so a VideoFile whose fileId was never set
        // updates nothing.
        return updateById((VideoFile) object);
    }

    public VVideoDao(Context context) {
        super(context);
    }

    /**
     * These are the column definitions for this table. Only obtain_thumburl gets a non-null third
     * value, 0; the other columns pass null.
     */
    public static List<ColumnDef> getColumns() {
        List<ColumnDef> list = new ArrayList<>();
        list.add(new ColumnDef("duration", "BIGINT", null));
        list.add(new ColumnDef("story_id", "TINYINT", null));
        list.add(new ColumnDef("des", "VARCHAR", null));
        list.add(new ColumnDef("obtain_thumburl", "TINYINT", Integer.valueOf(0)));
        return list;
    }

    public void insertVideo(VideoFile videoFile) {
        // Writes the new row id back into videoFile.fileId by default.
        insertVideo(videoFile, true);
    }

    /**
     * Writes every column from the VideoFile, with booleans stored as 1 or 0. When needUplastid is
     * true, the new row id is written back to videoFile.fileId.
     */
    public void insertVideo(VideoFile videoFile, boolean needUplastid) {
        ContentValues cvalue = new ContentValues();
        cvalue.put("file_path", videoFile.localUrl);
        cvalue.put("file_size", videoFile.fileSize);
        cvalue.put("file_type", videoFile.type);
        cvalue.put("album_id", videoFile.albumsId);
        cvalue.put("story_id", videoFile.storyId);
        cvalue.put("new", videoFile.isNew ? 1 : 0);
        cvalue.put("fave", videoFile.isFave ? 1 : 0);
        cvalue.put("is_deleted", videoFile.isDeleted ? 1 : 0);
        // The isHidden flag is stored in is_down_finish, and readVideosFiltered reads it back from
        // the same column, so these two mappings must change together.
        cvalue.put("is_down_finish", videoFile.isHidden ? 1 : 0);
        cvalue.put("location", videoFile.location);
        cvalue.put("longitude", videoFile.longitude);
        cvalue.put("latitude", videoFile.latitude);
        cvalue.put("create_date", videoFile.createTime);
        cvalue.put("codeRate", videoFile.codeRate);
        cvalue.put("duration", videoFile.duration);
        cvalue.put("des", videoFile.des);
        cvalue.put("obtain_thumburl", videoFile.obtainThumbUrl);
        mContext.getContentResolver().insert(CONTENT_URI, cvalue);
        if (needUplastid) {
            // The id is fetched by a separate call after the insert returns, and the long result
            // is narrowed to int.
            videoFile.fileId = (int) queryLastInsertRowid(VVideoDao.CONTENT_URI);
        }
    }

    /**
     * Sorts newest first by create_date. When needFileExists is true, rows whose file_path is not
     * on disk are dropped, so the list can be shorter than the table.
     */
    public List<VideoFile> queryVideos(boolean needFileExists) {
        String sql = "create_date desc";
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null, sql);
        return readVideosFiltered(cursor, needFileExists);
    }

    /**
     * create_date desc
     */
    @Override
    public List<VideoFile> queryAll() {
        String sql = "create_date desc";
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null, sql);
        // readVideos always checks that each file exists, so rows whose file is gone do not appear
        // here.
        return readVideos(cursor);
    }

    public List<VideoFile> queryFinishedNotDeleted() {
        // Keeps rows not marked deleted whose is_down_finish flag is 1; several methods below
        // reuse this pair of conditions.
        String sel = "is_deleted=? and is_down_finish=?";
        String arr[] = new String[] { "0", "1" };
        String sql = "create_date desc";
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, sel, arr, sql);
        return readVideos(cursor);
    }

    public List<VideoFile> queryFinishedLimit(int count) {
        String sel = "is_deleted=? and is_down_finish=?";
        String arr[] = new String[] { "0", "1" };
        String sql = "create_date desc";
        // A zero or negative count is raised to 1. For example, count 0 gives the sort string
        // create_date desc limit 0, 1.
        if (count <= 0) {
            count = 1;
        }
        // The limit is added to the sort order string because this query call takes no separate
        // limit argument.
        sql = sql + " limit 0, " + count;
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, sel, arr, sql);
        return readVideos(cursor);
    }

    /**
     * 查询最近的下载完成的未删除的文件；
     */
    public VideoFile queryLatestFinished() {
        String sel = "is_deleted=? and is_down_finish=?";
        String arr[] = new String[] { "0", "1" };
        // This uses the same filter as queryFinishedNotDeleted, limited to one row. If the newest
        // row's file is missing, readVideos drops it and the method returns null, even when older
        // matching rows exist.
        String sql = "create_date desc limit 0, 1";
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, sel, arr, sql);
        List<VideoFile> list = readVideos(cursor);
        if (!list.isEmpty()) {
            return list.get(0);
        } else {
            return null;
        }
    }

    public int countFinished() {
        String sel = "is_deleted=? and is_down_finish=?";
        String arr[] = new String[] { "0", "1" };
        // Selects a single aggregate named my_number so it can be read by name. count(*) returns
        // one row, and a null cursor leaves the result at 0.
        String sql = "count(*) as my_number";
        String[] cols = new String[] { sql };
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, cols, sel, arr, null);
        int number = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                number = cursor.getInt(cursor.getColumnIndex("my_number"));
            }
            cursor.close();
        }
        return number;
    }

    public ArrayList<String> queryFilePathsByAlbumExcluding(int albumid, String exceptdir) {
        ArrayList<String> paths = new ArrayList<String>();
        String selection = "album_id=? and file_path NOT LIKE ?";
        // exceptdir is wrapped in % wildcards, so any path that contains it anywhere is excluded,
        // and % or _ inside exceptdir also act as wildcards. For example, albumid 3 and exceptdir
        // /cache give the args 3 and %/cache%.
        String selectionArgs[] = new String[] { albumid + "", "%" + exceptdir + "%" };
        String returnColumns[] = new String[] { "file_path" };
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, returnColumns, selection,
                selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String filepath = cursor.getString(cursor.getColumnIndex("file_path"));
                paths.add(filepath);
            }
            cursor.close();
        }
        return paths;
    }

    public List<VideoFile> queryByAlbum(long albumid) {
        // There is no is_down_finish filter and no existence check, so rows still downloading and
        // rows whose file is gone are both returned.
        String sel = "is_deleted=? and album_id=?";
        String arr[] = new String[] { "0", String.valueOf(albumid) };
        String sql = "create_date desc";
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, sel, arr, sql);
        return readVideosFiltered(cursor, false);
    }

    /**
     * 查询指定目录中未收藏且已标记删除的文件
     * 
     * @param albumid
     */
    public List<VideoFile> queryFavedByAlbum(long albumid) {
        // Selects rows in the given album with fave 0 and is_deleted 1, newest first, without
        // checking that the files exist.
        String sel = "fave=? and is_deleted=? and album_id=?";
        String arr[] = new String[] { "0", "1", String.valueOf(albumid) };
        String sql = "create_date desc";
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, sel, arr, sql);
        return readVideosFiltered(cursor, false);
    }

    /**
     * 查询指定目录中未下载文件
     * 
     * @param albumid
     */
    public List<VideoFile> queryNotDownloadedByAlbum(int albumid) {
        // Rows marked deleted are included here; queryPendingByAlbum adds is_deleted=0 to exclude
        // them.
        String sel = "is_down_finish=? and album_id=?";
        String arr[] = new String[] { "0", String.valueOf(albumid) };
        String sql = "create_date desc";
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, sel, arr, sql);
        return readVideosFiltered(cursor, false);
    }

    /**
     * 查询指定设备本地未下载不含删除
     * 
     * @param albumid
     */
    public List<VideoFile> queryPendingByAlbum(int albumid) {
        String sel = "is_down_finish=? and is_deleted=? and album_id=?";
        String arr[] = new String[] { "0", "0", String.valueOf(albumid) };
        String sql = "create_date desc";
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, sel, arr, sql);
        return readVideosFiltered(cursor, false);
    }

    public List<VideoFile> queryPendingByAlbumLimit(int albumid, int count) {
        String sel = "is_down_finish=? and is_deleted=? and album_id=?";
        String arr[] = new String[] { "0", "0", String.valueOf(albumid) };
        String sql = "create_date desc";
        // Same clamp as queryFinishedLimit: a count of 0 or less becomes 1.
        if (count <= 0) {
            count = 1;
        }
        sql = sql + " limit 0, " + count;
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, sel, arr, sql);
        return readVideosFiltered(cursor, false);
    }

    public int countPendingByAlbum(int albumid) {
        // Counts rows that are not finished and not deleted in the album. It applies the same
        // filter as queryPendingByAlbum but skips the existence check, which count(*) cannot do.
        String sql = "count(*) as my_number";
        String[] cols = new String[] { sql };
        String sel = "is_down_finish=? and is_deleted=? and album_id=?";
        String arr[] = new String[] { "0", "0", String.valueOf(albumid) };
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, cols, sel, arr, null);
        int number = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                number = cursor.getInt(cursor.getColumnIndex("my_number"));
            }
            cursor.close();
        }
        return number;
    }

    public List<VideoFile> queryActiveByAlbumLimit(int albumid, int count) {
        String sel = "is_deleted=? and album_id=?";
        String arr[] = new String[] { "0", String.valueOf(albumid) };
        String sql = "create_date desc";
        // Values of count below 1 are raised to 1. The download flag is not filtered, so both
        // finished and unfinished undeleted rows are returned.
        if (count <= 0) {
            count = 1;
        }
        sql = sql + " limit 0, " + count;
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, sel, arr, sql);
        return readVideosFiltered(cursor, false);
    }

    public VideoFile queryLatestActiveByAlbum(int albumid) {
        String sel = "is_deleted=? and album_id=?";
        String arr[] = new String[] { "0", String.valueOf(albumid) };
        String sql = "create_date desc";
        sql = sql + " limit 0, " + 1;
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, sel, arr, sql);
        List<VideoFile> list = readVideosFiltered(cursor, false);
        // Returns null when the album has no undeleted row.
        return !list.isEmpty() ? list.get(0) : null;
    }

    public int countActiveByAlbum(int albumid) {
        String sel = "is_deleted=? and album_id=?";
        String arr[] = new String[] { "0", String.valueOf(albumid) };
        String sql = "count(*) as my_number";
        String[] cols = new String[] { sql };
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, cols, sel, arr, null);
        int number = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // With count(*) there is a single row, so the loop assigns the result once.
                number = cursor.getInt(cursor.getColumnIndex("my_number"));
            }
            cursor.close();
        }
        return number;
    }

    public List<VideoFile> queryFavedDownloaded(boolean faved) {
        String sel = "is_down_finish=? and fave=?";
        // faved becomes the string 1 or 0. Both cases require is_down_finish 1 and ignore
        // is_deleted, so deleted rows can appear. readVideos then drops rows whose file is
        // missing.
        String arr[] = new String[] { "1", String.valueOf(faved ? 1 : 0) };
        String sql = "create_date desc";
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, sel, arr, sql);
        return readVideos(cursor);
    }

    public List<VideoFile> queryFavedDownloadedLimit(boolean faved, int count) {
        String sel = "is_down_finish=? and fave=?";
        String arr[] = new String[] { "1", String.valueOf(faved ? 1 : 0) };
        String sql = "create_date desc";
        if (count <= 0) {
            count = 1;
        }
        sql = sql + " limit 0, " + count;
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, sel, arr, sql);
        return readVideos(cursor);
    }

    public List<VideoFile> queryActiveByFileType(int filetype) {
        // Combines the finished-and-not-deleted filter with an exact match on file_type.
        String sel = "is_deleted=? and is_down_finish=? and file_type=?";
        String arr[] = new String[] { "0", "1", String.valueOf(filetype) };
        String sql = "create_date desc";
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, sel, arr, sql);
        return readVideos(cursor);
    }

    public List<VideoFile> queryActiveByFileTypeLimit(int filetype, int count) {
        String sel = "is_deleted=? and is_down_finish=? and file_type=?";
        String arr[] = new String[] { "0", "1", String.valueOf(filetype) };
        String sql = "create_date desc";
        if (count <= 0) {
            count = 1;
        }
        sql = sql + " limit 0, " + count;
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, sel, arr, sql);
        return readVideos(cursor);
    }

    public VideoFile queryLatestByFileType(int filetype) {
        String sel = "is_deleted=? and is_down_finish=? and file_type=?";
        String arr[] = new String[] { "0", "1", String.valueOf(filetype) };
        // Limited to the newest row. If that row's file is missing, the method returns null rather
        // than looking at older rows.
        String sql = "create_date desc limit 0, 1";
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, sel, arr, sql);
        List<VideoFile> list = readVideos(cursor);
        return !list.isEmpty() ? list.get(0) : null;
    }

    public int countActiveByFileType(int filetype) {
        String sel = "is_deleted=? and is_down_finish=? and file_type=?";
        String arr[] = new String[] { "0", "1", String.valueOf(filetype) };
        String sql = "count(*) as my_number";
        String[] cols = new String[] { sql };
        // This count does not check existence, so it can be larger than the size of
        // queryActiveByFileType's list.
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, cols, sel, arr, null);
        int number = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                number = cursor.getInt(cursor.getColumnIndex("my_number"));
            }
            cursor.close();
        }
        return number;
    }

    /**
     * 根据路径查找记录
     * 
     * @param filepath 文件路径
     */
    public VideoFile findByPath(String filepath) {
        // Does not check that the file exists, so the record of a file removed from disk is still
        // returned.
        return findByPathChecked(filepath, false);
    }

    /**
     * 根据路径查找记录
     * 
     * @param filepath 文件路径
     * @param needFileExists 文件是否需要真实存在
     */
    public VideoFile findByPathChecked(String filepath, boolean needFileExists) {
        VideoFile videoFile = null;
        // A null path returns null without running a query.
        if (filepath != null) {
            String selection = "file_path=?";
            String selectionArgs[] = new String[] { filepath };
            Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, selection,
                    selectionArgs, "create_date desc limit 0, 1");
            List<VideoFile> list = readVideosFiltered(cursor, needFileExists);
            if (!list.isEmpty()) {
                videoFile = list.get(0);
            }
        }
        return videoFile;
    }

    private List<VideoFile> readVideos(Cursor cursor) {
        // Drops rows whose file is missing on disk by default.
        return readVideosFiltered(cursor, true);
    }

    private List<VideoFile> readVideosFiltered(Cursor cursor, boolean needFileExists) {
        List<VideoFile> list = new ArrayList<VideoFile>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex("file_path"));
                    int filetype = cursor.getInt(cursor.getColumnIndex("file_type"));

                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    // 文件不存在，跳过
                    if (needFileExists && !new File(path).exists()) {
                        continue;
                    }
                    VideoFile vfile = new VideoFile();
                    vfile.fileId = id;
                    vfile.localUrl = path;
                    vfile.type = filetype;
                    vfile.fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
                    vfile.albumsId = cursor.getInt(cursor.getColumnIndex("album_id"));
                    vfile.storyId = cursor.getInt(cursor.getColumnIndex("story_id"));
                    // A flag is true only when its stored value is exactly 1; any other value
                    // reads as false.
                    vfile.isNew = cursor.getInt(cursor.getColumnIndex("new")) == 1;
                    vfile.isFave = cursor.getInt(cursor.getColumnIndex("fave")) == 1;
                    vfile.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) == 1;
                    vfile.isHidden = cursor.getInt(cursor.getColumnIndex("is_down_finish")) == 1;
                    vfile.location = cursor.getString(cursor.getColumnIndex("location"));
                    vfile.longitude = cursor.getString(cursor.getColumnIndex("longitude"));
                    vfile.latitude = cursor.getString(cursor.getColumnIndex("latitude"));
                    vfile.createTime = cursor.getLong(cursor.getColumnIndex("create_date"));
                    vfile.codeRate = cursor.getInt(cursor.getColumnIndex("codeRate"));
                    vfile.duration = cursor.getLong(cursor.getColumnIndex("duration"));
                    vfile.des = cursor.getString(cursor.getColumnIndex("des"));
                    vfile.obtainThumbUrl = cursor.getInt(cursor.getColumnIndex("obtain_thumburl"));
                    // name is not a stored column; it is derived from the path.
                    vfile.name = FileUtils.getFileName(vfile.localUrl);
                    // prepare runs only for finished rows that are either not deleted or faved.
                    // For example, is_deleted 1 with fave 1 and is_down_finish 1 qualifies, but
                    // is_deleted 1 with fave 0 does not.
                    if ((!vfile.isDeleted || vfile.isFave) && vfile.isHidden) {
                        vfile.prepare();
                    }
                    // updateThumbVideoPath runs for every row kept, whatever its flags.
                    vfile.updateThumbVideoPath();
                    list.add(vfile);
                }
            } catch (Exception e) {
                // 读取失败时返回已读取的部分
            } finally {
                // The cursor is closed in finally, so it is released even when a column read
                // throws partway through.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return list;
    }

    /**
     * Overwrites every column, including file_path, of the row whose _id equals vfile.fileId. It
     * returns the number of rows changed, which is 0 if the id is not stored.
     */
    public int updateById(VideoFile vfile) {
        ContentValues cvalue = new ContentValues();
        cvalue.put("file_path", vfile.localUrl);
        cvalue.put("file_size", vfile.fileSize);
        cvalue.put("file_type", vfile.type);
        cvalue.put("album_id", vfile.albumsId);
        cvalue.put("story_id", vfile.storyId);
        cvalue.put("new", vfile.isNew ? 1 : 0);
        cvalue.put("fave", vfile.isFave ? 1 : 0);
        cvalue.put("is_deleted", vfile.isDeleted ? 1 : 0);
        cvalue.put("is_down_finish", vfile.isHidden ? 1 : 0);
        cvalue.put("location", vfile.location);
        cvalue.put("longitude", vfile.longitude);
        cvalue.put("latitude", vfile.latitude);
        cvalue.put("create_date", vfile.createTime);
        cvalue.put("codeRate", vfile.codeRate);
        cvalue.put("duration", vfile.duration);
        cvalue.put("des", vfile.des);
        cvalue.put("obtain_thumburl", vfile.obtainThumbUrl);
        // fileId is turned into a string and matched against _id.
        int count = mContext.getContentResolver().update(CONTENT_URI, cvalue, "_id=?",
                new String[] { vfile.fileId + "" });
        return count;
    }

    /**
     * 更新指定文件的缩略图获取状态
     * 
     * @param fpath 文件路径
     * @param statu 缩略图获取状态
     * @return 更新了多少条数据
     */
    public int updateObtainThumbUrl(String fpath, int statu) {
        ContentValues cvalue = new ContentValues();
        cvalue.put("obtain_thumburl", statu);
        // Every row with exactly this path gets the new status, so the returned count can be above
        // 1 when paths repeat.
        int count = mContext.getContentResolver().update(CONTENT_URI, cvalue, "file_path=?",
                new String[] { fpath });
        return count;
    }

    /**
     * 获取本地文件的缩略图状态
     * 
     * @param fpath
     */
    public int getObtainThumbUrl(String fpath) {
        // Returns 0 when the cursor is null or no row matches. With several rows for the path, the
        // first row returned wins, since no sort order is given.
        int number = 0;
        String[] cols = new String[] { "obtain_thumburl" };
        String selection = "file_path=?";
        String selection_args[] = new String[] { fpath };
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, cols, selection,
                selection_args, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                number = cursor.getInt(cursor.getColumnIndex("obtain_thumburl"));
            }
            cursor.close();
        }
        return number;
    }

    /**
     * Rows are matched on vfile.localUrl, so file_path itself never changes here; updatePath
     * changes it. Every other column is overwritten, and the result is the number of rows changed,
     * 0 when no row has that path.
     */
    public int updateFileByPath(VideoFile vfile) {
        ContentValues cvalue = new ContentValues();
        cvalue.put("file_size", vfile.fileSize);
        cvalue.put("file_type", vfile.type);
        cvalue.put("album_id", vfile.albumsId);
        cvalue.put("story_id", vfile.storyId);
        cvalue.put("new", vfile.isNew ? 1 : 0);
        cvalue.put("fave", vfile.isFave ? 1 : 0);
        cvalue.put("is_deleted", vfile.isDeleted ? 1 : 0);
        cvalue.put("is_down_finish", vfile.isHidden ? 1 : 0);
        cvalue.put("location", vfile.location);
        cvalue.put("longitude", vfile.longitude);
        cvalue.put("latitude", vfile.latitude);
        cvalue.put("create_date", vfile.createTime);
        cvalue.put("codeRate", vfile.codeRate);
        cvalue.put("duration", vfile.duration);
        cvalue.put("des", vfile.des);
        cvalue.put("obtain_thumburl", vfile.obtainThumbUrl);
        int count = mContext.getContentResolver().update(CONTENT_URI, cvalue, "file_path=?",
                new String[] { vfile.localUrl });
        return count;
    }

    /**
     * 删除数据库的数据,物理文件还在
     */
    public int deleteByPath(String path) {
        // The row is deleted before scanFiles runs, so existsByPath no longer finds it and the
        // MediaStore entry can be removed. The file on disk is left in place.
        int count = mContext.getContentResolver().delete(CONTENT_URI, "file_path=?",
                new String[] { path });
        scanFiles(new String[] { path });
        return count;
    }

    public void scanFiles(String[] paths) {
        // GlobalConfig controls all scanning; when this flag is off, nothing is scanned, broadcast
        // or removed.
        if (!GlobalConfig.isAlbumScanEnabled2()) {
            return;
        }
        if (paths != null && paths.length > 0) {
            try {
                // Asks the media scanner to scan all paths in one call, with no MIME types and no
                // completion callback. A scan broadcast is also sent for each path below.
                MediaScannerConnection.scanFile(mContext, paths, null, null);
                int length = paths.length;
                for (int i = 0; i < length; i++) {
                    String path = paths[i];
                    Uri uri = Uri.fromFile(new File(path));
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    // The broadcast is sent through SdkCore's context, not mContext.
                    SdkCore.getInstance().context.sendBroadcast(intent);

                    // existsByPath matches by substring, so the MediaStore row is kept while any
                    // stored path contains this one. Only when none does is the video entry whose
                    // _data equals the path deleted.
                    if (!existsByPath(path)) {
                        mContext.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                "_data=?", new String[] { path });
                    }
                }
            } catch (Exception e) {
                // Any exception stops the loop over the remaining paths and is only logged, so the
                // caller gets no error.
                Logger.error("VVideoDao.scanFileByPath", e);
            }
        }
    }

    public int deleteFinishedByAlbum(int albumid) {
        String selection = "is_down_finish=? and album_id=?";
        // Deletes rows in the album whose is_down_finish is 0 and returns how many were removed.
        String selectionArgs[] = new String[] { "0", albumid + "" };
        int count = mContext.getContentResolver().delete(CONTENT_URI, selection, selectionArgs);
        // With a null array, scanFiles returns as soon as it checks paths, so nothing is scanned
        // here.
        scanFiles((String[]) null);
        return count;
    }

    public String queryFirstPathByKeywordAndTime(long startTime, long endTime, String keyword) {
        String selection = "file_path LIKE ? and create_date>=? and create_date<=?";
        // Both time bounds are inclusive, and the keyword may appear anywhere in file_path. For
        // example, startTime 100, endTime 200 and keyword clip match a row created at 200 whose
        // path contains clip; only the newest matching path is returned, or null if none.
        String selectionArgs[] = new String[] { "%" + keyword + "%", String.valueOf(startTime),
                String.valueOf(endTime) };
        String returnColumns[] = new String[] { "file_path" };
        final String sql = "create_date desc limit 0, 1";
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, returnColumns, selection,
                selectionArgs, sql);
        String filepath = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                filepath = cursor.getString(cursor.getColumnIndex("file_path"));
            }
            cursor.close();
        }
        return filepath;
    }

    public boolean existsByPath(String path) {
        String selection = "file_path LIKE ?";
        // Matches by substring, not equality: asking for /a/b.mp4 also finds /x/a/b.mp4.bak. The
        // limit keeps the cursor to at most one row, and getCount only tests whether any row
        // matched.
        String selectionArgs[] = new String[] { "%" + path + "%" };
        String returnColumns[] = new String[] { "file_path" };
        final String sql = "create_date desc limit 0, 1";
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, returnColumns, selection,
                selectionArgs, sql);
        boolean exists = false;
        if (cursor != null) {
            exists = cursor.getCount() > 0;
            cursor.close();
        }
        return exists;
    }

    public int updatePath(String oldPath, String newPath) {
        ContentValues cv = new ContentValues();
        // Changes only file_path, on every row whose path equals oldPath exactly, and returns the
        // number of rows changed.
        cv.put("file_path", newPath);
        return mContext.getContentResolver().update(CONTENT_URI, cv, "file_path=?",
                new String[] { oldPath });
    }

    public int updateLocation(String filePath, String newLocation) {
        ContentValues cv = new ContentValues();
        // Only location is written; every other column of the matching rows stays as it was.
        cv.put("location", newLocation);
        return mContext.getContentResolver().update(CONTENT_URI, cv, "file_path=?",
                new String[] { filePath });
    }
}
