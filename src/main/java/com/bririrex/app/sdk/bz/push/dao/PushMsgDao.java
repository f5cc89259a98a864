/*
 * Persists VPushMsg push messages in a content-provider table and queries them by login name,
 * msgId or in full. savePush fills in a msgId when it is 0, using queryLatestMsgId and then
 * probing with queryByMsgId until it finds an unused id. Every query sends its cursor through
 * readCursor, which resolves the target user and turns flag columns into booleans. Query failures
 * are caught and produce empty results; updatePush changes only the flag and extension columns;
 * deletePush removes rows by msgId.
 */
package com.bririrex.app.sdk.bz.push.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.provider.BaseDao;
import com.bririrex.app.sdk.provider.ProviderContract;
import com.bririrex.app.sdk.provider.model.ColumnDef;

import java.util.ArrayList;
import java.util.List;

public class PushMsgDao extends BaseDao {
	/**
	 * 推送消息表的 URI
	 */
	public static final Uri PUSH_URI = ProviderContract.CONTENT_URI.buildUpon()
	.appendPath("push").build();
	
	public PushMsgDao(Context context) {
		super(context);
	}
	
	/**
	 * Column names and types for the push table; the names must match the keys in savePush,
	 * updatePush and readCursor.
	 */
	public static List<ColumnDef> getColumns() {
		List<ColumnDef> defs = new ArrayList<ColumnDef>();
		defs.add(new ColumnDef("targetUserId", "BIGINT", null));
		defs.add(new ColumnDef("pushId", "VARCHAR", null));
		defs.add(new ColumnDef("msgId", "BIGINT", null));
		defs.add(new ColumnDef("msgType", "TINYINT", null));
		defs.add(new ColumnDef("msgContent", "VARCHAR", null));
		defs.add(new ColumnDef("msgTheme", "VARCHAR", null));
		defs.add(new ColumnDef("msgLink", "VARCHAR", null));
		defs.add(new ColumnDef("msgCreatTime", "BIGINT", null));
		defs.add(new ColumnDef("isPrivate", "TINYINT", null));
		defs.add(new ColumnDef("msgIsViewed", "TINYINT", null));
		defs.add(new ColumnDef("msgIsNew", "TINYINT", null));
		defs.add(new ColumnDef("userLoginName", "VARCHAR", null));
		defs.add(new ColumnDef("extentContent", "VARCHAR", null));
		defs.add(new ColumnDef("msgIsShowTop", "TINYINT", null));
		defs.add(new ColumnDef("iccid", "VARCHAR", null));
		defs.add(new ColumnDef("eventType", "TINYINT", null));
		return defs;
	}

	public void savePush(VPushMsg msg){
		ContentValues values = new ContentValues();
		// A msgId of 0 means unassigned: the next id is the first unused id above the largest
		// matching id, so an empty table gives -1 + 1 = 0.
		if(msg.msgId == 0){
			long nextId = queryLatestMsgId(PUSH_URI)+1;
			// The candidate id can still be taken, for example by a type-1 message, which
			// queryLatestMsgId skips. If the largest counted id is 41 and 42 exists, the probe
			// moves on to 43.
			while(queryByMsgId(nextId) != null){
				nextId++;
			}
			// The assigned id is written back into the caller's message object.
			msg.msgId=nextId;
		}
		values.put("targetUserId", msg.targetUser!=null?msg.targetUser.id:0);
		// With no target user, the row gets id 0 and the placeholder login name that
		// queryDefaultUserMsgs selects.
		values.put("userLoginName", msg.targetUser!=null?msg.targetUser.loginName: "vyoudefualtuser");
		values.put("pushId", msg.pushId);
		values.put("msgId", msg.msgId);
		values.put("msgType",  msg.msgType);
		values.put("msgContent", msg.msgContent);
		values.put("msgTheme", msg.msgTheme);
		values.put("msgCreatTime", msg.msgCreatTime);
		// Booleans are stored as 1 or 0, and readCursor treats only 1 as true.
		values.put("isPrivate", msg.isPrivate?1:0);
		values.put("msgIsViewed", msg.isViewed?1:0);
		values.put("msgIsNew",msg.msgIsNew?1:0);
		values.put("msgLink",msg.msgLink);
		values.put("extentContent",msg.extend);
		values.put("msgIsShowTop",msg.msgIsShowTop?1:0);
		values.put("iccid",msg.iccid);
		values.put("eventType",msg.eventType);
		mContext.getContentResolver().insert(PUSH_URI, values);
	}
	
	@Override
	public List<VPushMsg> queryAll() {
		Cursor cursor = null;
		// Any exception from the provider is swallowed. The cursor stays null and the caller gets
		// an empty list.
		try {
			cursor = mContext.getContentResolver().query(PUSH_URI, null,
					null, null, null);
		} catch (Exception e) {
		}
		return readCursor(cursor);
	}

	public List<VPushMsg> queryDefaultUserMsgs() {
		Cursor cursor = null;
		try {
			// Matches rows saved with the placeholder login name or an empty one, most recently
			// inserted (highest _id) first.
			cursor = mContext.getContentResolver().query(PUSH_URI, null,
					"userLoginName=? OR userLoginName=?",
					new String[] { "vyoudefualtuser",""}, "_id desc");
		} catch (Exception e) {
		}

		return readCursor(cursor);
	}

	public List<VPushMsg> queryByLoginName(String loginName) {
		Cursor cursor = null;
		try {
			// Matches the exact login name, highest _id first.
			cursor = mContext.getContentResolver().query(PUSH_URI, null,
					"userLoginName=?",
					new String[] { loginName }, "_id desc");
		} catch (Exception e) {
		}

		return readCursor(cursor);
	}

	public VPushMsg queryByMsgId(long msgId) {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(PUSH_URI,
                    null, "msgId=?",
                    new String[]{String.valueOf(msgId)}, "_id desc");
		} catch (Exception e) {
		}

		// When several rows share a msgId, the one with the highest _id is returned; null is
		// returned when none match.
		List<VPushMsg>tmp = readCursor(cursor);
		return tmp.size()>0?tmp.get(0):null;
	}

	private List<VPushMsg> readCursor(Cursor cursor){
		List<VPushMsg> rets = new ArrayList<VPushMsg>();
		if (null != cursor) {
			while (cursor.moveToNext()) {
				VPushMsg vm = new VPushMsg();
				
				vm.msgType = cursor.getInt(cursor.getColumnIndex("msgType"));
				String userLoginName = cursor.getString(cursor.getColumnIndex("userLoginName"));
				long userId = cursor.getLong(cursor.getColumnIndex("targetUserId"));
				// The user is looked up by stored login name when one exists.
				if(null!=userLoginName){
					vm.targetUser = SdkCore.getInstance().userMgr.userDao.queryByLoginName(userLoginName);
				}
				// When no user is found, a bare User holding only the stored id is used, so
				// targetUser is never null in the returned messages.
				if(null== vm.targetUser){
					vm.targetUser = new User();
					vm.targetUser.id = userId;
				}
				vm.pushId = cursor.getString(cursor.getColumnIndex("pushId"));
				vm.msgId = cursor.getLong(cursor.getColumnIndex("msgId"));
				vm.msgContent = cursor.getString(cursor.getColumnIndex("msgContent"));
				vm.msgTheme = cursor.getString(cursor.getColumnIndex("msgTheme"));
				vm.msgCreatTime = cursor.getLong(cursor.getColumnIndex("msgCreatTime"));
				vm.isPrivate = cursor.getInt(cursor.getColumnIndex("isPrivate"))==1;
				vm.isViewed = cursor.getInt(cursor.getColumnIndex("msgIsViewed"))==1;
				vm.msgIsNew = cursor.getInt(cursor.getColumnIndex("msgIsNew"))==1;
				vm.msgLink = cursor.getString(cursor.getColumnIndex("msgLink"));
				vm.extend = cursor.getString(cursor.getColumnIndex("extentContent"));
				vm.msgIsShowTop = cursor.getInt(cursor.getColumnIndex("msgIsShowTop"))==1;
				vm.iccid = cursor.getString(cursor.getColumnIndex("iccid"));
				vm.eventType = cursor.getInt(cursor.getColumnIndex("eventType"));
				rets.add(vm);
			}
			cursor.close();
		}
		return rets;
	}
	
	public int updatePush(VPushMsg msg){
		ContentValues values = new ContentValues();
		// Writes only these six columns; content, theme, link and user columns keep their stored
		// values. Returns the number of rows changed.
		values.put("msgIsViewed", msg.isViewed ? 1
				: 0);
		values.put("msgIsNew", msg.msgIsNew ? 1
				: 0);
		values.put("msgIsShowTop", msg.msgIsShowTop ? 1
				: 0);
		values.put("extentContent", msg.extend);
		values.put("iccid", msg.iccid);
		values.put("eventType", msg.eventType);
		return mContext.getContentResolver().update(PUSH_URI, values,
				"msgId=?",
				new String[]{String.valueOf(msg.msgId)});
	}
	
	public int deletePush(VPushMsg msg){
		// Deletes every row with this msgId and returns how many were removed.
		return mContext.getContentResolver().delete(PUSH_URI, "msgId =?" ,
                new String[]{String.valueOf(msg.msgId)});
	}
	
	// Largest msgId below 10000 among messages whose type is not 1; -1 if none
	public long queryLatestMsgId(Uri uri){
		// Stays -1 when nothing matches, so savePush starts numbering at 0.
		long tmp = -1;
		Cursor cursor = null;
		String columns[] = new String[2];
		columns[0] = "msgId";
		columns[1] = "msgType";

		try {
			// The limit clause is appended to the sort string, so at most one row, the largest
			// msgId, comes back.
			cursor = mContext.getContentResolver().query(
					PushMsgDao.PUSH_URI,
					columns, "msgId<? AND msgType<>?",
					new String[]{String.valueOf(10000), String.valueOf(1)},
					"msgId desc limit 0, " + 1);

		} catch (Exception e) {
		}
		if (null != cursor) {
			// An empty result or a failed query leaves tmp at -1.
			if(cursor.moveToFirst()){
				tmp = cursor.getLong(cursor.getColumnIndex("msgId"));
			}
			cursor.close();
		}
		return tmp;
	}
	
	@Override
	public void insert(Object obj) {
		// Any argument that is not a VPushMsg throws ClassCastException here.
		VPushMsg msg = (VPushMsg) obj;
		savePush(msg);
	}
	
	@Override
	public int update(Object obj) {
		VPushMsg msg = (VPushMsg) obj;
		return updatePush(msg);
	}
}
