/*
 * Stores the messages exchanged within a feedback thread, linked to it by themeId, through the
 * content provider at CONTENT_URI. Inserts flatten the author and reply target into ids, plus the
 * author's login name and a 0/1 new flag. parseCursor rebuilds FeedbackMsg objects and looks the
 * author up by login name. FeedbackDao calls queryByThemeId for every thread it reads, and
 * updateMsg changes only the new flag.
 */
package com.bririrex.app.sdk.feedback.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.feedback.model.FeedbackMsg;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.provider.BaseDao;
import com.bririrex.app.sdk.provider.ProviderContract;
import com.bririrex.app.sdk.provider.model.ColumnDef;
import com.bririrex.app.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 反馈交互消息存储
 */
public class FeedbackMsgDao extends BaseDao {

	public final static Uri CONTENT_URI = ProviderContract.BASE_URI.buildUpon().appendPath("feedbackmsg").build();

	public FeedbackMsgDao(Context context) {
		super(context);
	}

	public static List<ColumnDef> getColumns() {
		List<ColumnDef> columns = new ArrayList<ColumnDef>();
		columns.add(new ColumnDef("msgId", "BIGINT", null));
		columns.add(new ColumnDef("themeId", "BIGINT", null));
		columns.add(new ColumnDef("interactContent", "VARCHAR", null));
		columns.add(new ColumnDef("msgCreatTime", "BIGINT", null));
		columns.add(new ColumnDef("authorId", "BIGINT", null));
		columns.add(new ColumnDef("targetUserId", "BIGINT", null));
		columns.add(new ColumnDef("msgIsNew", "TINYINT", null));
		columns.add(new ColumnDef("authLoginName", "VARCHAR", null));
		return columns;
	}

	@Override
	public void insert(Object model) {
		insertMsg((FeedbackMsg) model);
	}

	public void insertMsg(FeedbackMsg model) {
		ContentValues values = new ContentValues();
		if (model.id == 0) {
			// Zero means unassigned: the id becomes one more than queryMaxRowid reports and is
			// written back into the model before the row is built.
			model.id = queryMaxRowid(CONTENT_URI) + 1;
		}
		Logger.debug("FeedBackMsgDao", "insert=" + model.toString());
		values.put("msgId", model.id);
		values.put("themeId", model.feedbackId);
		values.put("interactContent", model.msg);
		// commitDate is stored as-is, whereas FeedbackDao converts its Date to milliseconds.
		values.put("msgCreatTime", model.commitDate);
		values.put("authorId", model.user != null ? model.user.id : 0);
		values.put("authLoginName", model.user != null ? model.user.loginName : null);
		// A missing author or reply target is stored as id 0, with a null login name for the
		// author.
		values.put("targetUserId", model.replyToUser != null ? model.replyToUser.id : 0);
		values.put("msgIsNew", model.isNew ? 1 : 0);
		mContext.getContentResolver().insert(CONTENT_URI, values);
	}

	@Override
	public List<FeedbackMsg> queryAll() {
		Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null, null);
		return parseCursor(cursor);
	}

	public List<FeedbackMsg> queryByThemeId(long themeId) {
		Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, "themeId=?",
		        new String[] { String.valueOf(themeId) }, "_id desc");
		// Rows come newest _id first, and an unknown themeId gives an empty list.
		return parseCursor(cursor);
	}
	
	public FeedbackMsg queryByThemeAndMsgId(long themeId, long msgId){
	    Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, "themeId=? AND msgId=?",
                new String[] { String.valueOf(themeId),String.valueOf(msgId) }, "_id desc");
	    // list.get(0) is the newest matching row, and no match returns null.
	    List<FeedbackMsg> list = parseCursor(cursor);
        return list.size() > 0 ? list.get(0) : null;
	}
	
	/**
	 * Matches msgId across all threads, unlike queryByThemeAndMsgId, and returns the newest row or
	 * null.
	 */
	public FeedbackMsg queryByMsgId( long msgId){
	    Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, "msgId=?",
                new String[] { String.valueOf(msgId) }, "_id desc");
	    List<FeedbackMsg> list = parseCursor(cursor);
        return list.size() > 0 ? list.get(0) : null;
	}

	private List<FeedbackMsg> parseCursor(Cursor cursor) {
		List<FeedbackMsg> data = new ArrayList<FeedbackMsg>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				FeedbackMsg model = new FeedbackMsg();
				model.id = cursor.getLong(cursor.getColumnIndex("msgId"));
				model.feedbackId = cursor.getLong(cursor.getColumnIndex("themeId"));
				model.msg = cursor.getString(cursor.getColumnIndex("interactContent"));
				model.commitDate = cursor.getLong(cursor.getColumnIndex("msgCreatTime"));
				// getLong reads the full BIGINT range of the column.
				long userId = cursor.getLong(cursor.getColumnIndex("authorId"));
				String loginName = cursor.getString(cursor.getColumnIndex("authLoginName"));
				if(loginName != null){
				    model.user = SdkCore.getInstance().userMgr.userDao.queryByLoginName(loginName);
				}
				if(model.user == null){
				    model.user = new User();
				}
				// The stored authorId overwrites the id of whichever User was found or created, so
				// the returned author always carries the row's id.
				model.user.id = userId;
				long targetUserId = cursor.getLong(cursor.getColumnIndex("targetUserId"));
				// replyToUser is always a new User holding only the stored id, which is 0 when no
				// target was saved.
				model.replyToUser = new User();
				model.replyToUser.id = targetUserId;
				// Only the value 1 counts as new, and any other stored number reads as false.
				model.isNew = cursor.getInt(cursor.getColumnIndex("msgIsNew")) == 1 ? true : false;
				data.add(model);
			}
			cursor.close();
		}
		return data;
	}

	@Override
	public int update(Object model) {
		return updateMsg((FeedbackMsg) model);
	}

	/**
	 * Only msgIsNew is written, on every row with this msgId in any thread; the return value is
	 * the number of rows changed.
	 */
	public int updateMsg(FeedbackMsg model) {
		ContentValues values = new ContentValues();
		values.put("msgIsNew", model.isNew ? 1 : 0);
		return mContext.getContentResolver().update(CONTENT_URI, values, "msgId=?",
		        new String[] { model.id + "" });
	}
}
