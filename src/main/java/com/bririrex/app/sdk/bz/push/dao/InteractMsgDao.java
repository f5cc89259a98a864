/*
 * Stores SortableMsg interaction messages as rows of a content-provider table and reads them back.
 * getColumns declares the columns, saveInteract and updateInteract map message fields onto them,
 * and readCursor maps rows back into messages. On read, the three stored user ids are resolved to
 * user objects through the SDK's user DAO. The generic insert and update overrides cast their
 * argument and delegate to the typed methods.
 */
package com.bririrex.app.sdk.bz.push.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.push.model.SortableMsg;
import com.bririrex.app.sdk.provider.BaseDao;
import com.bririrex.app.sdk.provider.ProviderContract;
import com.bririrex.app.sdk.provider.model.ColumnDef;

import java.util.ArrayList;
import java.util.List;

public class InteractMsgDao extends BaseDao {

	/**
	 * The provider's content URI with the interact path appended; every read and write in this
	 * class goes through it.
	 */
	public static final Uri INTERACT_URI = ProviderContract.CONTENT_URI.buildUpon()
			.appendPath("interact").build();

	public InteractMsgDao(Context context) {
		super(context);
	}

	/**
	 * Column names and SQL types for the table. The names must stay identical to the keys used in
	 * saveInteract, updateInteract and readCursor.
	 */
	public static List<ColumnDef> getColumns() {
		List<ColumnDef> defs = new ArrayList<ColumnDef>();
		defs.add(new ColumnDef("msgId", "BIGINT", null));
		defs.add(new ColumnDef("themeId", "BIGINT", null));
		defs.add(new ColumnDef("interactContent", "VARCHAR", null));
		defs.add(new ColumnDef("msgCreatTime", "BIGINT", null));
		defs.add(new ColumnDef("authorId", "BIGINT", null));
		defs.add(new ColumnDef("targetUserId", "BIGINT", null));
		defs.add(new ColumnDef("ownerUserId", "BIGINT", null));
		defs.add(new ColumnDef("msgIsNew", "TINYINT", null));
		return defs;
	}

	public void saveInteract(SortableMsg msg){
		ContentValues values = new ContentValues();
		values.put("msgId", msg.msgId);
		// The themeId column carries expireTime, and readCursor puts it back into expireTime.
		values.put("themeId", msg.expireTime);
		values.put("interactContent",msg.title);
		values.put("msgCreatTime",  msg.createTime);
		// A missing sender, receiver or target user is stored as id 0.
		values.put("authorId",  msg.sender!=null?msg.sender.id:0);
		values.put("targetUserId", msg.receiver!=null?msg.receiver.id:0);
		values.put("ownerUserId", msg.targetUser!=null?msg.targetUser.id:0);
		values.put("msgIsNew",msg.isNew);
		mContext.getContentResolver().insert(INTERACT_URI, values);
	}
	
	@Override
	public List<SortableMsg> queryAll() {
		// With no projection, selection or sort, this returns every column of every row in the
		// provider's default order.
		Cursor cursor = mContext.getContentResolver().query(INTERACT_URI, null, null,null, null);
		return readCursor(cursor);
	}
	
	private List<SortableMsg> readCursor(Cursor cursor){
		List<SortableMsg> rets = new ArrayList<SortableMsg>();
		// A null cursor yields an empty list. Otherwise the cursor is closed after its last row.
		if (null != cursor) {
			while (cursor.moveToNext()) {
				SortableMsg vm = new SortableMsg();

				vm.msgId = cursor.getLong(cursor.getColumnIndex("msgId"));
				vm.expireTime = cursor.getLong(cursor.getColumnIndex("themeId"));
				vm.title = cursor.getString(cursor.getColumnIndex("interactContent"));
				vm.createTime = cursor.getLong(cursor.getColumnIndex("msgCreatTime"));
				// The user id columns are read with getLong, so the full stored BIGINT survives.
				long authorId = cursor.getLong(cursor.getColumnIndex("authorId"));
				// Each row triggers three user lookups by id. A stored id of 0 is looked up like
				// any other id.
				vm.sender = SdkCore.getInstance().userMgr.userDao.queryByUserId(authorId);

				long targetUserId = cursor.getLong(cursor.getColumnIndex("targetUserId"));
				vm.receiver = SdkCore.getInstance().userMgr.userDao.queryByUserId(targetUserId);

				long ownerUserId = cursor.getLong(cursor.getColumnIndex("ownerUserId"));
				vm.targetUser = SdkCore.getInstance().userMgr.userDao.queryByUserId(ownerUserId);
				// True only when the stored value is exactly 1.
				vm.isNew = cursor.getInt(cursor.getColumnIndex("msgIsNew"))==1;

				rets.add(vm);
			}
			cursor.close();
		}
		return rets;
	}

	public int updateInteract(SortableMsg msg) {
		ContentValues values = new ContentValues();
		values.put("msgId", msg.msgId);
		values.put("themeId", msg.expireTime);
		values.put("interactContent",msg.title);
		values.put("msgCreatTime",  msg.createTime);
		values.put("authorId",  msg.sender!=null?msg.sender.id:0);
		values.put("targetUserId", msg.receiver!=null?msg.receiver.id:0);
		values.put("ownerUserId", msg.targetUser!=null?msg.targetUser.id:0);
		values.put("msgIsNew",msg.isNew?1:0);
		// Rewrites every column of rows whose msgId matches the given one, bound as a string.
		// Returns the number of rows changed, which is 0 when no row has that msgId.
		return mContext.getContentResolver().update(INTERACT_URI, values, "msgId=?",
				new String[] {String.valueOf(msg.msgId)});
	}

	@Override
	public void insert(Object obj) {
		// Any argument that is not a SortableMsg throws ClassCastException here.
		SortableMsg msg = (SortableMsg) obj;
		saveInteract(msg);
	}

	@Override
	public int update(Object obj) {
		SortableMsg msg = (SortableMsg) obj;
		return updateInteract(msg);
	}
}
