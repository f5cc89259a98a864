/*
 * Keeps a local log of user operations on devices (user server id, device UUID, operation type,
 * sync flag and time) through a content provider at the LocalSaveUserOptBean path. insertBean
 * flattens a bean into columns, queryAll rebuilds every row together with its _id, and deleteById
 * removes rows by that _id. getColumns lists one ColumnDef, the BIGINT opt_time column.
 */
package com.bririrex.app.sdk.bz.vod.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.bz.vod.model.LocalSaveUserOptBean;
import com.bririrex.app.sdk.provider.BaseDao;
import com.bririrex.app.sdk.provider.ProviderContract;
import com.bririrex.app.sdk.provider.model.ColumnDef;

import java.util.ArrayList;
import java.util.List;

public class LocalSaveUserOptDao extends BaseDao {

	public static final Uri CONTENT_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath("LocalSaveUserOptBean").build();

	public LocalSaveUserOptDao(Context ctx) {
		super(ctx);
	}

	public static List<ColumnDef> getColumns() {
		List<ColumnDef> columns = new ArrayList<ColumnDef>();
		columns.add(new ColumnDef("opt_time", "BIGINT", null));
		return columns;
	}

	public void insertBean(LocalSaveUserOptBean bean) {
		ContentValues values = new ContentValues();

		values.put("user_server_id", bean.userServerId);
		values.put("dev_uuid", bean.devUuid);
		values.put("operate_type", bean.operateType);
		// The boolean is stored as 1 or 0; queryAll turns it back by testing for 1, so any other
		// stored value reads as false.
		values.put("is_sync_server", bean.isSyncServer ? 1 : 0);
		values.put("opt_time", bean.optTime);
		mContext.getContentResolver().insert(CONTENT_URI, values);
	}

	@Override
	public List<LocalSaveUserOptBean> queryAll() {
		List<LocalSaveUserOptBean> list = new ArrayList<LocalSaveUserOptBean>();
		// Reads every row, with no filter and no sort order.
		Cursor myCursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null, null);
		if (myCursor != null) {
			while (myCursor.moveToNext()) {
				LocalSaveUserOptBean beans = new LocalSaveUserOptBean();
				beans.id = myCursor.getInt(myCursor.getColumnIndex("_id"));
				beans.userServerId = myCursor.getLong(myCursor.getColumnIndex("user_server_id"));
				beans.devUuid = myCursor.getString(myCursor.getColumnIndex("dev_uuid"));
				beans.operateType = myCursor.getInt(myCursor.getColumnIndex("operate_type"));
				beans.isSyncServer = myCursor.getInt(myCursor.getColumnIndex("is_sync_server")) == 1;
				// opt_time is a BIGINT column and is read with getLong to keep the full value.
				beans.optTime = myCursor.getLong(myCursor.getColumnIndex("opt_time"));
				list.add(beans);
			}
			myCursor.close();
		}
		return list;
	}

	public int deleteById(int id) {
		// Returns the number of rows removed, which is 0 when no row has that id.
		return mContext.getContentResolver().delete(CONTENT_URI, "_id=?", new String[]{id+""});
	}


	public int updateBean(LocalSaveUserOptBean bean) {
		// No-op; reports no updated rows.
		return 0;
	}

	@Override
	public void insert(Object obj) {
		// Casts to LocalSaveUserOptBean, so an argument of any other type throws
		// ClassCastException.
		insertBean((LocalSaveUserOptBean)obj);
	}

	@Override
	public int update(Object obj) {
		return updateBean((LocalSaveUserOptBean) obj);
	}

}
