/*
 * Stores Resfrag records in a content provider table under the story URI, mapping fields to
 * columns by name in both directions. Writes go through insertResfrag and updateResfrag, which the
 * generic insert and update overrides reach by casting. Reads build objects through readResfrag.
 * That method also loads a linked track through a MotionTrackProvider and may write the track's
 * creation time back into the row.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.provider.BaseDao;
import com.bririrex.app.sdk.provider.ProviderContract;
import com.bririrex.app.sdk.provider.model.ColumnDef;

import java.util.ArrayList;
import java.util.List;

public class ResfragDao extends BaseDao {
	/**
	 * Built from BASE_URI plus the path segment "story"; every query, insert and update in this
	 * class targets it.
	 */
	public static final Uri CONTENT_URI = ProviderContract.BASE_URI.buildUpon().appendPath("story").build();
	/** readResfrag reads a row's linked track through it. */
	private MotionTrackProvider trackDao;
	
	/**
	 * Passes a null context and leaves trackDao unset. Methods here use mContext, and readResfrag
	 * needs trackDao whenever a row has a track_id above 0.
	 */
	protected ResfragDao(){
		super(null);
	}

	public ResfragDao(Context context){
		super(context);
		trackDao = new MotionTrackProvider(context);
	}

	/** The story with this id, or null when there is none. */
	public Resfrag findById(long id){
		Resfrag resfrag = null;
		// The id is bound as a string selection argument, and only the first matching row is read.
		Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, BaseColumns._ID+"=?", new String[] {""+id}, null);
		if(cursor != null){
			if(cursor.moveToFirst()){
				resfrag = readResfrag(cursor);
			}
			cursor.close();
		}
		return resfrag;
	}
	
	@Override
	public void insert(Object object) {
		// A non-Resfrag argument fails the cast with a ClassCastException.
		Resfrag resfrag = (Resfrag) object;
		insertResfrag(resfrag);
	}

	@Override
	public int update(Object object) {
		Resfrag resfrag = (Resfrag) object;
		return updateResfrag(resfrag);
	}
	
	/**
	 * Declares is_deleted (TINYINT) and track_file_size (BIGINT), the two columns that
	 * insertResfrag, updateResfrag and readResfrag rely on.
	 */
	public static List<ColumnDef> getExtraColumns(){
		List<ColumnDef> extCols = new ArrayList<ColumnDef>();
		
		ColumnDef col = new ColumnDef("is_deleted","TINYINT", 0);
		extCols.add(col);
		col = new ColumnDef("track_file_size","BIGINT", 0);
		extCols.add(col);
		return extCols;
	}
	
	public void insertResfrag(Resfrag resfrag){
		ContentValues values = new ContentValues();
		values.put("title", resfrag.title);
		values.put("des", resfrag.des);
		values.put("enshrineCount", resfrag.enshrineCount);
		values.put("create_time", resfrag.commitDate);
		values.put("location", resfrag.location);
		values.put("is_deleted", resfrag.isDeleted?1:0);
		values.put("track_file_size", resfrag.trackFileSize);
		// track_id is written only for a linked track with a positive id; otherwise the column is
		// left out of the insert.
		if(resfrag.track != null && resfrag.track.id > 0){
			values.put("track_id", resfrag.track.id);
		}
		
		mContext.getContentResolver().insert(CONTENT_URI, values);
		// The new row id is fetched afterwards through queryLastInsertRowid and stored on the
		// object, so the caller's instance gains its id.
		resfrag.id = queryLastInsertRowid(CONTENT_URI);
	}
	
	@Override
	public List<Resfrag> queryAll(){
		List<Resfrag> resfrags = new ArrayList<Resfrag>();
		Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null, null);
		if(cursor != null){
			// Each row goes through readResfrag, so listing all rows can also trigger track
			// lookups and create_time write-backs.
			while(cursor.moveToNext()){
				Resfrag frag = readResfrag(cursor);
				resfrags.add(frag);
			}
			cursor.close();
		}
		return resfrags;
	}
	
	private Resfrag readResfrag(Cursor cursor){
		Resfrag resfrag = new Resfrag();
		
		resfrag.id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		resfrag.title = cursor.getString(cursor.getColumnIndex("title"));
		resfrag.des =  cursor.getString(cursor.getColumnIndex("des"));
		resfrag.enshrineCount =  cursor.getLong(cursor.getColumnIndex("enshrineCount"));
		resfrag.commitDate =  cursor.getLong(cursor.getColumnIndex("create_time"));
		resfrag.location =  cursor.getString(cursor.getColumnIndex("location"));
		// Only a stored 1 reads as deleted, matching the 1/0 that the write methods store.
		resfrag.isDeleted =  (cursor.getInt(cursor.getColumnIndex("is_deleted")) == 1)?true:false;
		resfrag.trackFileSize =  cursor.getLong(cursor.getColumnIndex("track_file_size"));
		long trackId = cursor.getLong(cursor.getColumnIndex("track_id"));
		// Rows with a track_id of 0 or below skip the track lookup and keep track unset.
		if(trackId > 0){
			resfrag.track = trackDao.queryById(trackId);
			// keep the stored date in line with the linked track's creation time
			if(resfrag.track != null && resfrag.track.createTime != resfrag.commitDate){
				resfrag.commitDate = resfrag.track.createTime;
				ContentValues values = new ContentValues();
				values.put("create_time", resfrag.commitDate);
				// Example: commitDate 1000 and track createTime 1200 set both the object and the
				// row to 1200. A read can therefore issue an update.
				mContext.getContentResolver().update(CONTENT_URI, values, BaseColumns._ID+"=?", new String[] {""+resfrag.id});
			}
		}
		return resfrag;
	}
	
	/**
	 * Writes every column except track_id, so an existing track link is left as it is. Returns the
	 * row count that the resolver reports.
	 */
	public int updateResfrag(Resfrag resfrag){
		ContentValues values = new ContentValues();
		values.put("title", resfrag.title);
		values.put("des", resfrag.des);
		values.put("enshrineCount", resfrag.enshrineCount);
		values.put("create_time", resfrag.commitDate);
		values.put("location", resfrag.location);
		values.put("is_deleted", resfrag.isDeleted?1:0);
		values.put("track_file_size", resfrag.trackFileSize);
		return mContext.getContentResolver().update(CONTENT_URI, values, BaseColumns._ID+"=?", new String[] {""+resfrag.id});
	}
}
