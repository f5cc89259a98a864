/*
 * Maps ImageFile objects to rows of a content-provider table and back, so every read and write
 * goes through the app's ContentResolver at CONTENT_URI rather than a direct database handle.
 * Writes copy each ImageFile field into ContentValues under fixed column names. Reads pass the
 * Cursor to readImagesFiltered, which builds ImageFile objects, can drop rows whose file is absent
 * on disk, and closes the cursor. Most queries filter on the is_deleted, is_down_finish, fave,
 * album_id and file_type columns, and page by appending a limit clause to the sort string.
 * Deleting by path also hands the path to the platform media scanner through scanFiles.
 */
package com.bririrex.app.sdk.bz.album.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.provider.BaseDao;
import com.bririrex.app.sdk.provider.ProviderContract;
import com.bririrex.app.sdk.provider.model.ColumnDef;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Inherits mContext and queryLastInsertRowid from BaseDao. insert and update take Object and cast
 * it to ImageFile, so passing any other type throws ClassCastException.
 */
public class VImageDao extends BaseDao {

    /**
     * Every query, insert, update and delete in this class targets this one URI: the provider base
     * URI with the segment "vimage" appended.
     */
    public static final Uri CONTENT_URI = ProviderContract.BASE_URI.buildUpon().appendPath("vimage").build();
    /**
     * Column names are kept as constants because getColumns, the two writers and
     * readImagesFiltered must all agree on them.
     */
    private static final String FIELD_STORY_ID = "story_id";
    private static final String FIELD_DES = "des";
    private static final String FIELD_ATTACHIMG_NAME = "attachImgName";

    /**
     * Lists definitions for the three columns named by the constants above, each with its SQL type
     * and a null third argument. The other columns used in this class do not appear in this list.
     */
    public static List<ColumnDef> getColumns() {
        List<ColumnDef> lists = new ArrayList<ColumnDef>();
        lists.add(new ColumnDef(FIELD_STORY_ID, "TINYINT", null));
        lists.add(new ColumnDef(FIELD_DES, "VARCHAR", null));
        lists.add(new ColumnDef(FIELD_ATTACHIMG_NAME, "VARCHAR", null));
        return lists;
    }

    public VImageDao(Context context) {
        super(context);
    }

    /**
     * Casts and delegates to insertImage, so the new row id is not written back to the object.
     */
    @Override
    public void insert(Object obj) {
        ImageFile item = (ImageFile) obj;
        insertImage(item);
    }

    /**
     * Casts and delegates to updateById, returning the number of rows that update changed.
     */
    @Override
    public int update(Object obj) {
        ImageFile item = (ImageFile) obj;
        return updateById(item);
    }

    /**
     * Inserts without fetching the new id, so item.fileId keeps whatever value it already had.
     */
    public void insertImage(ImageFile item) {
        insertImageReturnId(item, false);
    }

    /**
     * When returnId is true, item.fileId is filled from the provider's last insert row id. The long is
     * cast to int, so ids above Integer.MAX_VALUE would wrap.
     */
    public void insertImageReturnId(ImageFile item, boolean returnId) {
        // Boolean flags are stored as 1 or 0, which matches the == 1 tests in readImagesFiltered.
        // The isHidden flag is stored in the is_down_finish column.
        ContentValues values = new ContentValues();
        values.put("file_path", item.localUrl);
        values.put("file_size", item.fileSize);
        values.put("file_type", item.type);
        values.put("album_id", item.albumsId);
        values.put(FIELD_STORY_ID, item.storyId);
        values.put("is_new", item.isNew ? 1 : 0);
        values.put("fave", item.isFave ? 1 : 0);
        values.put("is_deleted", item.isDeleted ? 1 : 0);
        values.put("is_down_finish", item.isHidden ? 1 : 0);
        values.put("location", item.location);
        values.put("longitude", item.longitude);
        values.put("latitude", item.latitude);
        values.put("create_date", item.createTime);
        values.put(FIELD_DES, item.des);
        values.put("attachVideoName", item.attachVideoUrl);

        values.put(FIELD_ATTACHIMG_NAME, item.extraInfo);


        mContext.getContentResolver().insert(CONTENT_URI, values);
        if (returnId) {
            // The id is read only after the insert call returns, because it asks the provider for
            // the latest insert row id.
            item.fileId = (int) queryLastInsertRowid(CONTENT_URI);
        }
    }

    /**
     * There is no where clause, so rows marked deleted are included too. The scan flag decides
     * whether rows whose file is missing on disk are dropped.
     */
    public List<ImageFile> queryImages(boolean scan) {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(CONTENT_URI, null, null, null, "create_date desc");
        return readImagesFiltered(cursor, scan);
    }

    @Override
    public List<ImageFile> queryAll() {
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null, "create_date desc");
        return readImages(cursor);
    }

    /**
     * The bounds are shifted by one so the strict comparisons include both ends. With beginDate
     * 100 and endDate 200, the arguments become 99 and 201, which matches create_date 100 through
     * 200. Only rows with is_deleted 0 are returned, and files missing on disk are skipped.
     */
    public List<ImageFile> queryByAlbumAndDateRange(long albumId, long beginDate, long endDate) {
        String whereClasus = "album_id=? and is_deleted=? and create_date>? and create_date<?";
        String[] argus = { String.valueOf(albumId), "0", String.valueOf(beginDate - 1), String.valueOf(endDate + 1) };
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, whereClasus, argus, "create_date desc");
        return readImages(cursor);
    }

    /*************  下载部分 *********************************************************/
    public List<ImageFile> queryDownloaded() {
        String whereClasus = "is_deleted=? and is_down_finish=?";
        String[] argus = { "0", "1" };
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, whereClasus, argus, "create_date desc");
        return readImages(cursor);
    }

    public List<ImageFile> queryLatestDownloaded(int rows) {
        String whereClasus = "is_deleted=? and is_down_finish=?";
        String[] argus = { "0", "1" };
        if (rows <= 0)
            rows = 1;
        // A rows value of 0 or less was raised to 1 above, so rows 0 or -5 yields at most one
        // item. The limit rides on the sort string, so it depends on the provider placing that
        // string after ORDER BY unchanged.
        String sort = "create_date desc limit 0, " + rows;
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, whereClasus, argus, sort);
        return readImages(cursor);
    }

    /**
     * Reads only file_path for the album, leaving out any path that contains excludePattern
     * anywhere. For pattern "thumb", "/a/thumb_1.jpg" is skipped and "/a/1.jpg" is kept. Files are
     * not checked on disk, and an empty list comes back when the provider gives no cursor.
     */
    public ArrayList<String> queryFilePathsByAlbumExcluding(int albumId, String excludePattern) {
        ArrayList<String> paths = new ArrayList<String>();
        String whereClasus = "album_id=? and file_path NOT LIKE ?";
        String[] argus = { "" + albumId, "%" + excludePattern + "%" };
        String[] columns = { "file_path" };
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, columns, whereClasus, argus, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(cursor.getColumnIndex("file_path")));
            }
            cursor.close();
        }
        return paths;
    }

    public List<ImageFile> queryDeletedByAlbum(int albumId) {
        String whereClasus = "is_deleted=? and album_id=?";
        String[] argus = { "0", String.valueOf(albumId) };
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, whereClasus, argus, "create_date desc");
        return readImagesFiltered(cursor, false);
    }

    public List<ImageFile> queryFavedByAlbum(int albumId) {
        String whereClasus = "fave=? and is_deleted=? and album_id=?";
        String[] argus = { "0", "1", String.valueOf(albumId) };
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, whereClasus, argus, "create_date desc");
        return readImagesFiltered(cursor, false);
    }

    public List<ImageFile> queryDownloadedByAlbum(int albumId) {
        String whereClasus = "is_down_finish=? and album_id=?";
        String[] argus = { "0", String.valueOf(albumId) };
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, whereClasus, argus, "create_date desc");
        return readImagesFiltered(cursor, false);
    }

    /**
     * Returns the album's rows with both is_down_finish and is_deleted at 0, newest first. The
     * disk check is off, so rows are kept even when the file is absent.
     */
    public List<ImageFile> queryUndownloadedByAlbum(int albumId) {
        String whereClasus = "is_down_finish=? and is_deleted=? and album_id=?";
        String[] argus = { "0", "0", String.valueOf(albumId) };
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, whereClasus, argus, "create_date desc");
        return readImagesFiltered(cursor, false);
    }

    /**
     * Uses the same filter as queryUndownloadedByAlbum but returns at most rows results; a rows
     * value of 0 or less becomes 1.
     */
    public List<ImageFile> queryUndownloadedByAlbumLimit(int albumId, int rows) {
        String whereClasus = "is_down_finish=? and is_deleted=? and album_id=?";
        String[] argus = { "0", "0", String.valueOf(albumId) };
        if (rows <= 0)
            rows = 1;
        String sort = "create_date desc limit 0, " + rows;
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, whereClasus, argus, sort);
        return readImagesFiltered(cursor, false);
    }

    /**
     * count(*) yields a single row, read under the alias my_number. The loop keeps the last value
     * read, and 0 is returned when the provider gives no cursor.
     */
    public int countUndownloadedByAlbum(int albumId) {
        int count = 0;
        String number = "count(*) as my_number";
        String whereClasus = "is_down_finish=? and is_deleted=? and album_id=?";
        String[] argus = { "0", "0", String.valueOf(albumId) };
        String[] columns = { number };
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, columns, whereClasus, argus, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                count = cursor.getInt(cursor.getColumnIndex("my_number"));
            }
            cursor.close();
        }
        return count;
    }


    // 按故事查询
    public List<ImageFile> queryByStory(long storyId) {
        String whereClasus = "is_deleted=? and " + FIELD_STORY_ID + "=?";
        String[] argus = { "0", String.valueOf(storyId) };
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, whereClasus, argus, "create_date asc");
        return readImagesFiltered(cursor, false);
    }

    public List<ImageFile> queryDeletedByAlbumLimit(int albumId, int rows) {
        String whereClasus = "is_deleted=? and album_id=?";
        String[] argus = { "0", String.valueOf(albumId) };
        if (rows <= 0)
            rows = 1;
        String sort = "create_date desc limit 0, " + rows;
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, whereClasus, argus, sort);
        return readImagesFiltered(cursor, false);
    }

    /**
     * 查询指定相册中最新的一个未被删除的图片
     */
    public ImageFile getLatestByAlbum(int albumId) {
        String whereClasus = "is_deleted=? and album_id=?";
        String[] argus = { "0", String.valueOf(albumId) };
        String sort = "create_date desc limit 0, 1";
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, whereClasus, argus, sort);
        List<ImageFile> images = readImagesFiltered(cursor, false);
        return images.isEmpty() ? null : images.get(0);
    }

    /**
     * Counts the album's rows with is_deleted 0, read the same way as in countUndownloadedByAlbum.
     */
    public int countByAlbum(int albumId) {
        int count = 0;
        String number = "count(*) as my_number";
        String whereClasus = "is_deleted=? and album_id=?";
        String[] argus = { "0", String.valueOf(albumId) };
        String[] columns = { number };
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, columns, whereClasus, argus, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                count = cursor.getInt(cursor.getColumnIndex("my_number"));
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Does not filter on is_deleted, so downloaded rows marked deleted are included. An isFaved
     * value of false selects fave 0. Files missing on disk are dropped.
     */
    public List<ImageFile> queryFavedDownloaded(boolean isFaved) {
        String whereClasus = "is_down_finish=? and fave=?";
        String[] argus = { "1", String.valueOf(isFaved ? 1 : 0) };
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, whereClasus, argus, "create_date desc");
        return readImages(cursor);
    }

    /**
     * Limited form of queryFavedDownloaded; a rows value below 1 is treated as 1.
     */
    public List<ImageFile> queryFavedDownloadedLimit(boolean isFaved, int rows) {
        String whereClasus = "is_down_finish=? and fave=?";
        String[] argus = { "1", String.valueOf(isFaved ? 1 : 0) };
        if (rows <= 0)
            rows = 1;
        String sort = "create_date desc limit 0, " + rows;
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, whereClasus, argus, sort);
        return readImages(cursor);
    }

    /**
     * Returns non-deleted, downloaded rows of one file_type, newest first, with the disk check
     * applied.
     */
    public List<ImageFile> queryDownloadedByFileType(int fileType) {
        String whereClasus = "is_deleted=? and is_down_finish=? and file_type=?";
        String[] argus = { "0", "1", String.valueOf(fileType) };
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, whereClasus, argus, "create_date desc");
        return readImages(cursor);
    }

    public List<ImageFile> queryDownloadedByFileTypeLimit(int fileType, int rows) {
        String whereClasus = "is_deleted=? and is_down_finish=? and file_type=?";
        String[] argus = { "0", "1", String.valueOf(fileType) };
        if (rows <= 0)
            rows = 1;
        String sort = "create_date desc limit 0, " + rows;
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, whereClasus, argus, sort);
        return readImages(cursor);
    }

    // 查询文件类型符合条件的最新图片
    public ImageFile getLatestByFileType(int fileType) {
        String whereClasus = "is_deleted=? and is_down_finish=? and file_type=?";
        String[] argus = { "0", "1", String.valueOf(fileType) };
        String sort = "create_date desc limit 0, 1";
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, whereClasus, argus, sort);
        List<ImageFile> images = readImages(cursor);
        return images.isEmpty() ? null : images.get(0);
    }

    /**
     * Looks at up to ten non-deleted, downloaded rows whose create_date equals date exactly. It
     * returns the first whose file name, cut at its first underscore, equals prefix: for
     * "IMG_0042.jpg" the compared part is "IMG". A name without an underscore is compared whole.
     * Returns null when nothing matches.
     */
    public ImageFile findByDateAndPrefix(long date, String prefix) {
        ImageFile image = null;
        String whereClasus = "is_deleted=? and is_down_finish=? and create_date=?";
        String[] argus = { "0", "1", String.valueOf(date) };
        String sort = "create_date desc limit 0, 10";
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, whereClasus, argus, sort);
        List<ImageFile> files = readImages(cursor);
        if (!files.isEmpty()) {
            for (ImageFile imageFile : files) {
                String name = FileUtils.getFileName(imageFile.localUrl);
                String[] strs = name.split("_");
                if (strs[0].equals(prefix)) {
                    image = imageFile;
                    break;
                }
            }
        }
        return image;
    }

    /**
     * Same count pattern as countUndownloadedByAlbum, here for non-deleted, downloaded rows of one
     * file_type.
     */
    public int countDownloadedByFileType(int fileType) {
        int count = 0;
        String number = "count(*) as my_number";
        String whereClasus = "is_deleted=? and is_down_finish=? and file_type=?";
        String[] argus = { "0", "1", String.valueOf(fileType) };
        String[] columns = { number };
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, columns, whereClasus, argus, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                count = cursor.getInt(cursor.getColumnIndex("my_number"));
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Looks up an exact path without the disk check.
     */
    public ImageFile findByFilePath(String filePath) {
        return findImageByPath(filePath, false);
    }

    /**
     * A null path returns null without a query. Otherwise the newest row with exactly this path is
     * read; with scan true, a missing file makes the result null even though the row exists.
     */
    public ImageFile findImageByPath(String filePath, boolean scan) {
        ImageFile image = null;
        if (filePath != null) {
            String whereClasus = "file_path=?";
            String[] argus = { filePath };
            String sort = "create_date desc limit 0, 1";
            Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, whereClasus, argus, sort);
            List<ImageFile> files = readImagesFiltered(cursor, scan);
            if (!files.isEmpty())
                image = files.get(0);
        }
        return image;
    }

    /**
     * 根据绑定的视频查找附属图片
     * */
    public ImageFile findByAttachVideoName(String videoFile, boolean scan) {
        ImageFile image = null;
        if (videoFile != null && !videoFile.isEmpty()) {
            String whereClasus = "attachVideoName=? and latitude!=?";
            String[] argus = { videoFile, "null" };
            String sort = "create_date desc limit 0, 1";
            Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, whereClasus, argus, sort);
            List<ImageFile> files = readImagesFiltered(cursor, scan);
            if (!files.isEmpty())
                image = files.get(0);
        }
        return image;
    }

    /**
     * 读取所有含有有效经纬度的图片资源。
     * 
     * @param hasLocation 是否含有经纬度，true 含有，false 不含有
     * @param rows 读取行数，大于0才有效
     */
    public List<ImageFile> queryWithCoordinates(boolean hasLocation, int rows) {
        String whereClasus = "latitude!=? AND longitude!=?";
        if (!hasLocation){
        	whereClasus = "latitude=? OR longitude=?";
        }
        String[] argus = { "0000.00000", "00000.00000" };
        String sort = null;
        if (rows > 0)
        	sort = "create_date desc limit 0, " + rows;
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, whereClasus, argus, sort);
        return readImagesFiltered(cursor, true);
    }

    /**
     * Shorthand for readImagesFiltered with the disk check on, used by the queries that should
     * return only files present on disk.
     */
    private List<ImageFile> readImages(Cursor cursor) {
        return readImagesFiltered(cursor, true);
    }

    /**
     * Turns each cursor row into an ImageFile, reading columns by name; every caller here passes a
     * null projection, so all columns are requested. The cursor is closed here, so callers must
     * not use it afterwards. A null cursor yields an empty list.
     */
    private List<ImageFile> readImagesFiltered(Cursor cursor, boolean scan) {
        List<ImageFile> list = new ArrayList<ImageFile>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex("file_path"));
                int fileType = cursor.getInt(cursor.getColumnIndex("file_type"));
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                // With scan on, a row whose file is absent is skipped before any object is built,
                // so it is missing from the result rather than returned with a flag.
                if (scan) {
                    File f = new File(path);
                    if (!f.exists())
                        continue;
                }
                ImageFile item = new ImageFile();
                item.localUrl = path;

                item.type = fileType;
                item.fileId = id;

                item.fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
                item.albumsId = cursor.getInt(cursor.getColumnIndex("album_id"));
                item.storyId = cursor.getInt(cursor.getColumnIndex(FIELD_STORY_ID));
                item.isNew = cursor.getInt(cursor.getColumnIndex("is_new")) == 1;
                item.isFave = cursor.getInt(cursor.getColumnIndex("fave")) == 1;
                item.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) == 1;
                item.isHidden = cursor.getInt(cursor.getColumnIndex("is_down_finish")) == 1;
                item.location = cursor.getString(cursor.getColumnIndex("location"));
                item.longitude = cursor.getString(cursor.getColumnIndex("longitude"));
                item.latitude = cursor.getString(cursor.getColumnIndex("latitude"));
                item.createTime = cursor.getLong(cursor.getColumnIndex("create_date"));
                item.attachVideoUrl = cursor.getString(cursor.getColumnIndex("attachVideoName"));
                item.extraInfo = cursor.getString(cursor.getColumnIndex(FIELD_ATTACHIMG_NAME));
                item.des = cursor.getString(cursor.getColumnIndex(FIELD_DES));

                item.name = FileUtils.getFileName(path);

                // Metadata is loaded only for rows with the hidden flag set that are either not
                // deleted or faved. For example, a deleted, faved, hidden row is loaded, while a
                // deleted, unfaved one is not.
                if (!item.isDeleted || item.isFave) {
                    if (item.isHidden) {
                        item.loadMetadata();
                    }
                }
                list.add(item);
            }
            cursor.close();
        }

        return list;
    }

    /**
     * Writes every column, file_path included, to the row whose _id equals item.fileId. Returns the
     * number of rows changed, which is 0 when the id is unknown.
     */
    public int updateById(ImageFile item) {
        // Unlike updateByFilePath, this also rewrites file_path, so it can move an existing row to
        // a new path.
        ContentValues values = new ContentValues();
        values.put("file_path", item.localUrl);
        values.put("file_size", item.fileSize);
        values.put("file_type", item.type);
        values.put("album_id", item.albumsId);
        values.put(FIELD_STORY_ID, item.storyId);
        values.put("is_new", item.isNew ? 1 : 0);
        values.put("fave", item.isFave ? 1 : 0);
        values.put("is_deleted", item.isDeleted ? 1 : 0);
        values.put("is_down_finish", item.isHidden ? 1 : 0);
        values.put("location", item.location);
        values.put("longitude", item.longitude);
        values.put("latitude", item.latitude);
        values.put("create_date", item.createTime);
        values.put("attachVideoName", item.attachVideoUrl);
        values.put(FIELD_ATTACHIMG_NAME, item.extraInfo);
        values.put(FIELD_DES, item.des);

        return mContext.getContentResolver().update(CONTENT_URI, values, "_id=?", new String[] { "" + item.fileId });
    }

    /**
     * Matches rows by file_path and rewrites every other column except the id; file_path itself
     * stays unchanged. If several rows share the path, all are updated and the returned count
     * reflects that.
     */
    public int updateByFilePath(ImageFile item) {
        ContentValues values = new ContentValues();
        values.put("file_size", item.fileSize);
        values.put("file_type", item.type);
        values.put("album_id", item.albumsId);
        values.put(FIELD_STORY_ID, item.storyId);
        values.put("is_new", item.isNew ? 1 : 0);
        values.put("fave", item.isFave ? 1 : 0);
        values.put("is_deleted", item.isDeleted ? 1 : 0);
        values.put("is_down_finish", item.isHidden ? 1 : 0);
        values.put("location", item.location);
        values.put("longitude", item.longitude);
        values.put("latitude", item.latitude);
        values.put("create_date", item.createTime);
        values.put(FIELD_DES, item.des);
        values.put("attachVideoName", item.attachVideoUrl);
        values.put(FIELD_ATTACHIMG_NAME, item.extraInfo);

        return mContext.getContentResolver().update(CONTENT_URI, values, "file_path=?", new String[] { item.localUrl });
    }

    /**
     * Deletes every row with this exact path, then passes the path to scanFiles. Since the row is
     * gone, scanFiles also removes the MediaStore image entry for the path, unless another row's
     * path still contains it. Returns the number of table rows deleted.
     */
    public int deleteByFilePath(String path) {
        int count = mContext.getContentResolver().delete(CONTENT_URI, "file_path=?", new String[] { path });
        scanFiles(new String[] { path });
        return count;
    }

    /**
     * 通知媒体库扫描文件，并从媒体库删除本表中已不存在的文件记录
     */
    public void scanFiles(String[] paths) {
        if (!GlobalConfig.isAlbumScanEnabled() || paths == null || paths.length <= 0) {
            return;
        }
        try {
            MediaScannerConnection.scanFile(mContext, paths, null, null);
            for (String p : paths) {
                Uri uri = Uri.fromFile(new File(p));
                Intent it = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                SdkCore.getInstance().context.sendBroadcast(it);

                boolean has = existsByPathFragment(p);
                if (!has) {
                    mContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[] { p });
                }
            }
        } catch (Exception e) {
            Logger.error("VImageDao.scanFileByPath", e);
        }
    }

    public int deleteDownloadedByAlbum(int albumId) {
        int count = mContext.getContentResolver().delete(CONTENT_URI, "is_down_finish=? and album_id=?", new String[] { "0", "" + albumId });
        scanFiles(null);
        return count;
    }

    /**
     * 检查 是否存在某个关键字
     */
    public boolean existsByPathFragment(String fragment) {
        try {
            String whereClasus = "file_path LIKE ?";
            Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, new String[] { "file_path" }, whereClasus,
                    new String[] { "%" + fragment + "%" }, "create_date desc limit 0, 1");
            if (cursor != null) {
                boolean exists = cursor.moveToNext();
                cursor.close();
                return exists;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * 根据旧路径更新文件路径
     */
    public int updateFilePath(String oldPath, String newPath) {
        ContentValues values = new ContentValues();
        values.put("file_path", newPath);
        return mContext.getContentResolver().update(CONTENT_URI, values, "file_path=?", new String[] { oldPath });
    }

    /**
     * 根据文件路径更新位置信息
     */
    public int updateLocation(String path, String location) {
        ContentValues values = new ContentValues();
        values.put("location", location);
        return mContext.getContentResolver().update(CONTENT_URI, values, "file_path=?", new String[] { path });
    }

    /**
     * Counts non-deleted, downloaded rows across all albums with the same filter as
     * queryDownloaded. That list can be shorter than this count, because it skips missing files
     * and the count does not.
     */
    public int countDownloaded() {
        String number = "count(*) as my_number";
        String whereClasus = "is_deleted=? and is_down_finish=?";
        String[] argus = { "0", "1" };
        String[] columns = { number };
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, columns, whereClasus, argus, null);
        int count = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                count = cursor.getInt(cursor.getColumnIndex("my_number"));
            }
            cursor.close();
        }
        return count;
    }

    /**
     * As in getLatestByFileType, the limit of 1 comes before the disk check, so a newest row whose
     * file is missing gives null.
     */
    public ImageFile getLatestDownloaded() {
        String whereClasus = "is_deleted=? and is_down_finish=?";
        String[] argus = { "0", "1" };
        String sort = "create_date desc limit 0, 1";
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, whereClasus, argus, sort);
        List<ImageFile> images = readImagesFiltered(cursor, true);
        return images.isEmpty() ? null : images.get(0);
    }

}
