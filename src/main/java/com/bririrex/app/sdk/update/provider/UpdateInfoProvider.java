/*
 * Maps UpdateInfo objects to and from rows of one table reached through the ContentResolver at
 * contentUri, using the Context held by BaseDao. The writing methods build a ContentValues with
 * one entry per column and pass it to insert or update. The reading methods walk a Cursor and copy
 * each column back into a fresh UpdateInfo. Rows are matched either by _id (updateInfo) or by
 * up_model (updateFileSize, updatePartFileSize, queryByModel, updateByModel), so the model-keyed
 * writers act on every row that shares that model. getColumns is static and never touches the
 * provider; it only builds a list of column definitions.
 */
package com.bririrex.app.sdk.update.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.download.info.UpdateInfo;
import com.bririrex.app.sdk.provider.BaseDao;
import com.bririrex.app.sdk.provider.ProviderContract;
import com.bririrex.app.sdk.provider.model.ColumnDef;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备升级信息表数据提供
 */
public class UpdateInfoProvider extends BaseDao {
    
    /**
     * Table address: the shared BASE_URI with one more path segment, "vupdateinfo". Every query,
     * insert and update in this class goes to this one URI, and rows are chosen only through the
     * selection arguments.
     */
    public static final Uri contentUri=ProviderContract.BASE_URI.buildUpon().appendPath("vupdateinfo").build();
    
    /**
     * The context is handed up to BaseDao, which supplies the mContext field that every method
     * here uses to reach the ContentResolver.
     */
    public UpdateInfoProvider(Context context) {
        super(context);
    }

    /**
     * Builds a new list on each call, so a caller may change it without affecting later calls. It
     * holds 21 definitions: the nine part_* columns, the two time columns, the nine localized
     * description columns and update_suggest.
     */
    public static List<ColumnDef> getColumns() {
        List<ColumnDef> columnDefs = new ArrayList<ColumnDef>();
        
        // The third argument differs between columns. It is an empty string for the part version,
        // local path, block id, block size and MD5 columns. It is null for the part URL, file
        // name, size and flag columns.
        columnDefs.add(new ColumnDef("part_up_version", "VARCHAR", ""));
        columnDefs.add(new ColumnDef("part_down_url", "VARCHAR", null));
        columnDefs.add(new ColumnDef("part_local_path", "VARCHAR", ""));
        columnDefs.add(new ColumnDef("part_file_name", "VARCHAR", null));
        columnDefs.add(new ColumnDef("part_file_size", "BIGINT", null));
        columnDefs.add(new ColumnDef("part_block_id", "VARCHAR", ""));
        columnDefs.add(new ColumnDef("part_block_down_size", "VARCHAR", ""));
        columnDefs.add(new ColumnDef("part_md5_code", "VARCHAR", ""));
        columnDefs.add(new ColumnDef("part_is_download", "TINYINT", null));
        
        columnDefs.add(new ColumnDef("big_update_time", "BIGINT", null));//大版本升级生成的时间
        columnDefs.add(new ColumnDef("small_udpate_time", "BIGINT", null));//小版本升级生成的时间
        
        columnDefs.add(new ColumnDef("up_des_en", "VARCHAR", null));
        columnDefs.add(new ColumnDef("up_des_fr", "VARCHAR", null));
        columnDefs.add(new ColumnDef("up_des_cn", "VARCHAR", null));
        columnDefs.add(new ColumnDef("up_des_cnt", "VARCHAR", null));
        columnDefs.add(new ColumnDef("up_des_it", "VARCHAR", null));
        columnDefs.add(new ColumnDef("up_des_pt", "VARCHAR", null));
        columnDefs.add(new ColumnDef("up_des_es", "VARCHAR", null));
        columnDefs.add(new ColumnDef("up_des_ru", "VARCHAR", null));
        columnDefs.add(new ColumnDef("up_des_de", "VARCHAR", null));
        columnDefs.add(new ColumnDef("update_suggest", "BIGINT", null));
        return columnDefs;
    }

    /**
     * Generic BaseDao entry point. The cast throws ClassCastException for anything that is not an
     * UpdateInfo. A null object passes the cast but then throws a NullPointerException in
     * insertInfo when its fields are read.
     */
    @Override
    public void insert(Object object) {
        insertInfo((UpdateInfo)object);
    }

    /**
     * Follows the same cast rule as insert and returns the row count from updateInfo, which
     * matches rows by _id.
     */
    @Override
    public int update(Object object) {
        return updateInfo((UpdateInfo)object);
    }
    
  
    /**
     * Writes one new row from every stored field of info. The provider assigns _id, so
     * info.updateId is neither used nor filled in, because the returned Uri is dropped. Two calls
     * with the same model leave two rows with that up_model; queryByModel then picks the one with
     * the larger _id.
     */
    public void insertInfo(UpdateInfo info) {
        ContentValues values=new ContentValues();
        values.put("up_model", info.model);
        values.put("up_version", info.version);
        values.put("up_des", info.des);
        values.put("up_des_en", info.desEn);
        values.put("up_des_fr", info.desFr);
        values.put("up_des_cn", info.desCn);
        values.put("up_des_cnt", info.desCnt);
        values.put("up_des_it", info.desIt);
        values.put("up_des_pt", info.desPt);
        values.put("up_des_es", info.desEs);
        values.put("up_des_ru", info.desRu);
        values.put("up_des_de", info.desDe);
        values.put("download_url", info.downloadUrl);
        values.put("local_path", info.localFilePath);
        values.put("file_name", info.fileName);
        values.put("file_size", info.fileSize);
        values.put("block_id", info.blockId);
        values.put("block_down_size", info.blockDownSize);
        values.put("md5_code", info.md5Code);
        // Booleans are stored as 1 or 0; the readers turn only 1 back into true.
        values.put("is_download", info.isDownload==true?1:0);
        values.put("big_update_time", info.bigUpdateTime);
        values.put("small_udpate_time", info.smallUpdateTime);
        
        values.put("part_up_version", info.partVersion);
        values.put("part_down_url", info.downPartUrl);
        values.put("part_local_path", info.localPartFilePath);
        values.put("part_file_name", info.filePartName);
        values.put("part_file_size", info.partFileSize);
        values.put("part_block_id", info.blockPartId);
        values.put("part_block_down_size", info.blockPartDownSize);
        values.put("part_md5_code", info.md5PartCode);
        values.put("part_is_download", info.isPartDownload==true?1:0);
        // updateType is stored under the column dev_type, and suggest under update_suggest.
        values.put("dev_type", info.updateType);
        values.put("update_suggest", info.suggest);
        mContext.getContentResolver().insert(contentUri, values);
    }
    
    /**
     * Returns a new list with one UpdateInfo per row, in whatever order the provider gives, since
     * no sort order is passed. A null cursor yields an empty list, not null.
     */
    @Override
    public List<UpdateInfo> queryAll() {
        List<UpdateInfo> dts=new ArrayList<>();
        // Null projection, selection and sort order ask the provider for all columns of all rows.
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, null, null, null);
        if(cursor!=null){
            while (cursor.moveToNext()) {
                UpdateInfo updateInfo=new UpdateInfo();
                // The _id read here lands in updateId, which updateInfo later uses as its row key.
                updateInfo.updateId=cursor.getInt(cursor.getColumnIndex("_id"));
                updateInfo.model=cursor.getString(cursor.getColumnIndex("up_model"));
                updateInfo.version=cursor.getString(cursor.getColumnIndex("up_version"));
                updateInfo.des=cursor.getString(cursor.getColumnIndex("up_des"));
                updateInfo.desEn=cursor.getString(cursor.getColumnIndex("up_des_en"));
                updateInfo.desFr=cursor.getString(cursor.getColumnIndex("up_des_fr"));
                updateInfo.desCn=cursor.getString(cursor.getColumnIndex("up_des_cn"));
                updateInfo.desCnt=cursor.getString(cursor.getColumnIndex("up_des_cnt"));
                updateInfo.desIt=cursor.getString(cursor.getColumnIndex("up_des_it"));
                updateInfo.desPt=cursor.getString(cursor.getColumnIndex("up_des_pt"));
                updateInfo.desEs=cursor.getString(cursor.getColumnIndex("up_des_es"));
                updateInfo.desRu=cursor.getString(cursor.getColumnIndex("up_des_ru"));
                updateInfo.desDe=cursor.getString(cursor.getColumnIndex("up_des_de"));
                updateInfo.downloadUrl=cursor.getString(cursor.getColumnIndex("download_url"));
                updateInfo.localFilePath=cursor.getString(cursor.getColumnIndex("local_path"));
                updateInfo.fileName=cursor.getString(cursor.getColumnIndex("file_name"));
                updateInfo.fileSize=cursor.getLong(cursor.getColumnIndex("file_size"));
                updateInfo.blockId=cursor.getString(cursor.getColumnIndex("block_id"));
                updateInfo.blockDownSize=cursor.getString(cursor.getColumnIndex("block_down_size"));
                updateInfo.md5Code=cursor.getString(cursor.getColumnIndex("md5_code"));
                // Any stored value other than 1, including 0, gives false.
                updateInfo.isDownload=cursor.getInt(cursor.getColumnIndex("is_download"))==1? true: false;
                
                updateInfo.partVersion=cursor.getString(cursor.getColumnIndex("part_up_version"));
                updateInfo.downPartUrl=cursor.getString(cursor.getColumnIndex("part_down_url"));
                updateInfo.localPartFilePath=cursor.getString(cursor.getColumnIndex("part_local_path"));
                updateInfo.filePartName=cursor.getString(cursor.getColumnIndex("part_file_name"));
                updateInfo.partFileSize=cursor.getLong(cursor.getColumnIndex("part_file_size"));
                updateInfo.blockPartId=cursor.getString(cursor.getColumnIndex("part_block_id"));
                updateInfo.blockPartDownSize=cursor.getString(cursor.getColumnIndex("part_block_down_size"));
                updateInfo.md5PartCode=cursor.getString(cursor.getColumnIndex("part_md5_code"));
                updateInfo.isPartDownload=cursor.getInt(cursor.getColumnIndex("part_is_download"))==1? true: false;
                // The time column is read under the name small_udpate_time, the same spelling
                // every writer uses, so a rename must change all the readers and writers together.
                updateInfo.bigUpdateTime=cursor.getLong(cursor.getColumnIndex("big_update_time"));
                updateInfo.smallUpdateTime=cursor.getLong(cursor.getColumnIndex("small_udpate_time"));
                updateInfo.updateType = cursor.getInt(cursor.getColumnIndex("dev_type"));
                updateInfo.suggest= cursor.getInt(cursor.getColumnIndex("update_suggest"));
                
                dts.add(updateInfo);
            }
            // Closed only after every row is copied; the returned objects keep no reference to the
            // cursor.
            cursor.close();
        }
        return dts;
    }
    
    /**
     * Overwrites every stored column of the row whose _id equals info.updateId and returns the
     * number of rows changed, which is 0 when no row has that id. The id becomes the single
     * selection argument by string concatenation; for example, updateId 5 becomes "5" for "_id=?".
     * info should therefore come from queryAll or queryByModel, which fill updateId.
     */
    public int updateInfo(UpdateInfo info) {
        ContentValues values=new ContentValues();
        values.put("up_model", info.model);
        values.put("up_version", info.version);
        values.put("up_des", info.des);
        values.put("up_des_en", info.desEn);
        values.put("up_des_fr", info.desFr);
        values.put("up_des_cn", info.desCn);
        values.put("up_des_cnt", info.desCnt);
        values.put("up_des_it", info.desIt);
        values.put("up_des_pt", info.desPt);
        values.put("up_des_es", info.desEs);
        values.put("up_des_ru", info.desRu);
        values.put("up_des_de", info.desDe);
        values.put("download_url", info.downloadUrl);
        values.put("local_path", info.localFilePath);
        values.put("file_name", info.fileName);
        values.put("file_size", info.fileSize);
        values.put("block_id", info.blockId);
        values.put("block_down_size", info.blockDownSize);
        values.put("md5_code", info.md5Code);
        // The same columns as insertInfo are written, and _id is never among them, so a row's id
        // stays fixed.
        values.put("is_download", info.isDownload==true?1:0);
        values.put("part_up_version", info.partVersion);
        values.put("part_down_url", info.downPartUrl);
        values.put("part_local_path", info.localPartFilePath);
        values.put("part_file_name", info.filePartName);
        values.put("part_file_size", info.partFileSize);
        values.put("part_block_id", info.blockPartId);
        values.put("part_block_down_size", info.blockPartDownSize);
        values.put("part_md5_code", info.md5PartCode);
        values.put("part_is_download", info.isPartDownload==true?1:0);
        values.put("big_update_time", info.bigUpdateTime);
        values.put("small_udpate_time", info.smallUpdateTime);
        values.put("dev_type", info.updateType);
        values.put("update_suggest", info.suggest);
        
        return mContext.getContentResolver().update(contentUri, values, "_id=?", new String[]{info.updateId+""});
    }
    
    /**
     * Changes only file_size and leaves all other columns as they are, on every row whose up_model
     * equals devModel. It returns how many rows changed, which is 0 if the model has no row.
     */
    public int updateFileSize(String devModel,long fileSize) {
        ContentValues values=new ContentValues();
        values.put("file_size", fileSize);
        
        return mContext.getContentResolver().update(contentUri, values, "up_model=?", new String[]{devModel});
    }
    
    /**
     * Works like updateFileSize but sets part_file_size, so the full and part sizes for a model
     * can be set independently.
     */
    public int updatePartFileSize(String devModel,long partFileSize) {
        ContentValues values=new ContentValues();
        values.put("part_file_size", partFileSize);
        
        return mContext.getContentResolver().update(contentUri, values, "up_model=?", new String[]{devModel});
    }
    
    /**
     * Returns the row for devModel with the largest _id, or null if no row matches or the cursor
     * is null. The query sorts by _id descending and the loop stops after the first row. For
     * example, with rows _id 3 and 7 for one model, row 7 is returned and row 3 is ignored.
     */
    public UpdateInfo queryByModel(String devModel) {
        UpdateInfo updateInfo=null;
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, "up_model=?", new String[]{devModel}, "_id desc");
        if(cursor!=null){
            while (cursor.moveToNext()) {
                updateInfo=new UpdateInfo();
                updateInfo.updateId=cursor.getInt(cursor.getColumnIndex("_id"));
                updateInfo.model=cursor.getString(cursor.getColumnIndex("up_model"));
                updateInfo.version=cursor.getString(cursor.getColumnIndex("up_version"));
                updateInfo.des=cursor.getString(cursor.getColumnIndex("up_des"));
                updateInfo.desEn=cursor.getString(cursor.getColumnIndex("up_des_en"));
                updateInfo.desFr=cursor.getString(cursor.getColumnIndex("up_des_fr"));
                updateInfo.desCn=cursor.getString(cursor.getColumnIndex("up_des_cn"));
                updateInfo.desCnt=cursor.getString(cursor.getColumnIndex("up_des_cnt"));
                updateInfo.desIt=cursor.getString(cursor.getColumnIndex("up_des_it"));
                updateInfo.desPt=cursor.getString(cursor.getColumnIndex("up_des_pt"));
                updateInfo.desEs=cursor.getString(cursor.getColumnIndex("up_des_es"));
                updateInfo.desRu=cursor.getString(cursor.getColumnIndex("up_des_ru"));
                updateInfo.desDe=cursor.getString(cursor.getColumnIndex("up_des_de"));
                updateInfo.downloadUrl=cursor.getString(cursor.getColumnIndex("download_url"));
                updateInfo.localFilePath=cursor.getString(cursor.getColumnIndex("local_path"));
                updateInfo.fileName=cursor.getString(cursor.getColumnIndex("file_name"));
                updateInfo.fileSize=cursor.getLong(cursor.getColumnIndex("file_size"));
                updateInfo.blockId=cursor.getString(cursor.getColumnIndex("block_id"));
                updateInfo.blockDownSize=cursor.getString(cursor.getColumnIndex("block_down_size"));
                updateInfo.md5Code=cursor.getString(cursor.getColumnIndex("md5_code"));
                updateInfo.isDownload=cursor.getInt(cursor.getColumnIndex("is_download"))==1? true: false;
                
                updateInfo.partVersion=cursor.getString(cursor.getColumnIndex("part_up_version"));
                updateInfo.downPartUrl=cursor.getString(cursor.getColumnIndex("part_down_url"));
                updateInfo.localPartFilePath=cursor.getString(cursor.getColumnIndex("part_local_path"));
                updateInfo.filePartName=cursor.getString(cursor.getColumnIndex("part_file_name"));
                updateInfo.partFileSize=cursor.getLong(cursor.getColumnIndex("part_file_size"));
                updateInfo.blockPartId=cursor.getString(cursor.getColumnIndex("part_block_id"));
                updateInfo.blockPartDownSize=cursor.getString(cursor.getColumnIndex("part_block_down_size"));
                updateInfo.md5PartCode=cursor.getString(cursor.getColumnIndex("part_md5_code"));
                updateInfo.isPartDownload=cursor.getInt(cursor.getColumnIndex("part_is_download"))==1? true: false;
                
                updateInfo.bigUpdateTime=cursor.getLong(cursor.getColumnIndex("big_update_time"));
                updateInfo.smallUpdateTime=cursor.getLong(cursor.getColumnIndex("small_udpate_time"));
                updateInfo.updateType = cursor.getInt(cursor.getColumnIndex("dev_type"));
                updateInfo.suggest= cursor.getInt(cursor.getColumnIndex("update_suggest"));
                // Stops after the first row, which has the highest _id, so the loop runs at most
                // once.
                break;
            }
            cursor.close();
        }
        return updateInfo;
    }
    
    /**
     * Overwrites every stored column on all rows whose up_model equals info.model and returns how
     * many changed. Unlike updateInfo it ignores updateId, so when a model has several rows they
     * all get the same values and afterwards differ only in _id. up_model is written with the same
     * value it is matched on, so the matched rows keep their model.
     */
    public int updateByModel(UpdateInfo info) {
        ContentValues values=new ContentValues();
        values.put("up_model", info.model);
        values.put("up_version", info.version);
        values.put("up_des", info.des);
        values.put("up_des_en", info.desEn);
        values.put("up_des_fr", info.desFr);
        values.put("up_des_cn", info.desCn);
        values.put("up_des_cnt", info.desCnt);
        values.put("up_des_it", info.desIt);
        values.put("up_des_pt", info.desPt);
        values.put("up_des_es", info.desEs);
        values.put("up_des_ru", info.desRu);
        values.put("up_des_de", info.desDe);
        values.put("download_url", info.downloadUrl);
        values.put("local_path", info.localFilePath);
        values.put("file_name", info.fileName);
        values.put("file_size", info.fileSize);
        values.put("block_id", info.blockId);
        values.put("block_down_size", info.blockDownSize);
        values.put("md5_code", info.md5Code);
        values.put("is_download", info.isDownload==true?1:0);
        values.put("part_up_version", info.partVersion);
        values.put("part_down_url", info.downPartUrl);
        values.put("part_local_path", info.localPartFilePath);
        values.put("part_file_name", info.filePartName);
        values.put("part_file_size", info.partFileSize);
        values.put("part_block_id", info.blockPartId);
        values.put("part_block_down_size", info.blockPartDownSize);
        values.put("part_md5_code", info.md5PartCode);
        values.put("part_is_download", info.isPartDownload==true?1:0);
        values.put("dev_type", info.updateType);
        values.put("big_update_time", info.bigUpdateTime);
        values.put("small_udpate_time", info.smallUpdateTime);
        values.put("update_suggest", info.suggest);
        
        return mContext.getContentResolver().update(contentUri, values, "up_model=?", new String[]{info.model});
    }
}
