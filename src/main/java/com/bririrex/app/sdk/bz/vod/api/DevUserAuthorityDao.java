/*
 * Stores pairings of a device UUID with a user id and nickname through a content provider at the
 * DevUserAuthorityModel path. Insert and update write the same three columns. queryAll reads every
 * row, including the _id the provider assigned. updateModel relies on that _id to find its row, so
 * a bean should come from queryAll before it is updated. The BaseDao insert and update overrides
 * cast their argument and pass it to the typed methods.
 */
package com.bririrex.app.sdk.bz.vod.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.bz.vod.model.DevUserAuthorityModel;
import com.bririrex.app.sdk.provider.BaseDao;
import com.bririrex.app.sdk.provider.ProviderContract;
import com.bririrex.app.sdk.provider.model.ColumnDef;

import java.util.ArrayList;
import java.util.List;

public class DevUserAuthorityDao extends BaseDao {

	public static final Uri CONTENT_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath("DevUserAuthorityModel").build();

	public DevUserAuthorityDao(Context ctx) {
		super(ctx);
	}

	public static List<ColumnDef> getColumns() {
		return null;
	}

	public void insertModel(DevUserAuthorityModel bean) {
		ContentValues values = new ContentValues();

		values.put("dev_uuid", bean.devUuid);
		values.put("user_id", bean.userId);
		values.put("user_nickname", bean.nickName);

		mContext.getContentResolver().insert(CONTENT_URI, values);
	}

	@Override
	public List<DevUserAuthorityModel> queryAll() {
		List<DevUserAuthorityModel> list = new ArrayList<DevUserAuthorityModel>();
		// No selection and no sort order are given, so every row is returned in whatever order the
		// provider supplies.
		Cursor myCursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null, null);
		if (myCursor != null) {
			while (myCursor.moveToNext()) {
				DevUserAuthorityModel beans = new DevUserAuthorityModel();
				beans.id = myCursor.getInt(myCursor.getColumnIndex("_id"));
				beans.devUuid = myCursor.getString(myCursor.getColumnIndex("dev_uuid"));
				beans.userId = myCursor.getLong(myCursor.getColumnIndex("user_id"));
				beans.nickName = myCursor.getString(myCursor.getColumnIndex("user_nickname"));
				list.add(beans);
			}
			myCursor.close();
		}
		return list;
	}

	public int updateModel(DevUserAuthorityModel bean) {
		ContentValues values = new ContentValues();
		values.put("dev_uuid", bean.devUuid);
		values.put("user_id", bean.userId);
		values.put("user_nickname", bean.nickName);

		// Matches on _id passed as a string, so id 7 becomes "7"; a bean whose id matches no row
		// updates nothing and returns 0.
		return mContext.getContentResolver().update(CONTENT_URI, values, "_id=?", new String[]{bean.id+""});
	}

	@Override
	public void insert(Object obj) {
		insertModel((DevUserAuthorityModel) obj);
	}

	@Override
	public int update(Object obj) {
		return updateModel((DevUserAuthorityModel) obj);
	}

	public int deleteByDevUuid(String uuid) {
		return mContext.getContentResolver().delete(CONTENT_URI, "dev_uuid=?", new String[]{uuid});
	}
}
