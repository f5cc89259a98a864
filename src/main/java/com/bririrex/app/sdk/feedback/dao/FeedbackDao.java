/*
 * Stores feedback threads through the content provider at CONTENT_URI and rebuilds them as
 * Feedback objects. Writes flatten the model's user into userId and userLoginName and its date
 * into epoch milliseconds; reads reverse this, resolving the user through the SDK's user DAO when
 * a login name is stored. Every Feedback read also gets its messages from a nested FeedbackMsgDao
 * query on its feedbackId, so reading n threads issues n extra queries. getColumns lists the
 * column names that the insert, update and parse code use by string.
 */
package com.bririrex.app.sdk.feedback.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.feedback.model.Feedback;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.provider.BaseDao;
import com.bririrex.app.sdk.provider.ProviderContract;
import com.bririrex.app.sdk.provider.model.ColumnDef;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 反馈主题存储
 */
public class FeedbackDao extends BaseDao {

    public final static Uri CONTENT_URI = ProviderContract.BASE_URI.buildUpon().appendPath("feedback").build();

    /**
     * Created with the same context and used only by parseCursor to load each thread's messages.
     */
    private FeedbackMsgDao msgDao;
    public FeedbackDao(Context context) {
        super(context);
        msgDao = new FeedbackMsgDao(context);
    }

    public static List<ColumnDef> getColumns(){
        List<ColumnDef> columns = new ArrayList<ColumnDef>();
        columns.add(new ColumnDef("userId", "BIGINT", null));
        columns.add(new ColumnDef("feedbackId", "BIGINT", null));
        columns.add(new ColumnDef("type", "TINYINT", null));
        columns.add(new ColumnDef("feedbackDes", "VARCHAR", null));
        columns.add(new ColumnDef("msgCommitTime", "BIGINT", null));
        columns.add(new ColumnDef("status", "VARCHAR", null));
        columns.add(new ColumnDef("faqLink", "VARCHAR", null));
        columns.add(new ColumnDef("msgCount", "TINYINT", null));
        columns.add(new ColumnDef("userLoginName", "VARCHAR", null));
        return columns;
    }
    
    @Override
    public void insert(Object model) {
        insertFeedback((Feedback)model);
    }
    
    public void insertFeedback(Feedback model) {
        ContentValues values = new ContentValues();
        if (model.id == 0 ){
            // An id of zero means unassigned: it becomes one more than queryMaxRowid reports for
            // this table, and is written back into the model so the caller sees it.
            model.id = queryMaxRowid(CONTENT_URI) + 1;
        }
        // A null user stores userId 0 and a null login name, which parseCursor later turns into a
        // bare User with id 0.
        values.put("userId", model.user != null ? model.user.id : 0);
        values.put("userLoginName", model.user != null ? model.user.loginName : null);
        values.put("feedbackId", model.id);
        values.put("type", model.type);
        values.put("feedbackDes", model.feedbackDes);
        // feedbackDate and status must be non-null here, or these calls throw NullPointerException
        // before anything is inserted.
        values.put("msgCommitTime", model.feedbackDate.getTime());
        values.put("status", model.status.name());
        values.put("faqLink", model.faqLink);
        values.put("msgCount", model.msgCount);
        mContext.getContentResolver().insert(CONTENT_URI, values);
    }

    @Override
    public List<Feedback> queryAll() {
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null, null);
        return parseCursor(cursor);
    }
    
    public Feedback queryByFeedbackId(long feedbackId) {
        // Sorting by _id descending makes list.get(0) the most recently inserted row when several
        // share one feedbackId; no match gives null.
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, "feedbackId=?", new String[] {
                String.valueOf(feedbackId)}, "_id desc");
        List<Feedback> list = parseCursor(cursor);
        return list.size() > 0 ? list.get(0) : null;
    }
    
    private List<Feedback> parseCursor(Cursor cursor) {
        List<Feedback> data = new ArrayList<Feedback>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Feedback model = new Feedback();
                model.type = cursor.getInt(cursor.getColumnIndex("type"));
                long userId = cursor.getLong(cursor.getColumnIndex("userId"));
                String loginName = cursor.getString(cursor.getColumnIndex("userLoginName"));
                // A stored login name is resolved to the full User; the userId column is used only
                // when there is no name or the lookup returns null.
                if(loginName != null){
                    model.user = SdkCore.getInstance().userMgr.userDao.queryByLoginName(loginName);
                }
                if(model.user == null){
                    model.user = new User();
                    model.user.id = userId;
                }
                model.id = cursor.getLong(cursor.getColumnIndex("feedbackId"));
                model.feedbackDes = cursor.getString(cursor.getColumnIndex("feedbackDes"));
                model.feedbackDate = new Date(cursor.getLong(cursor.getColumnIndex("msgCommitTime")));
                // valueOf needs the exact enum name written by insertFeedback; any other text, or
                // null, throws.
                model.status = Feedback.FEEDBACK_STATUS.valueOf(cursor.getString(cursor.getColumnIndex("status")));
                model.faqLink = cursor.getString(cursor.getColumnIndex("faqLink"));
                model.msgCount = cursor.getInt(cursor.getColumnIndex("msgCount"));
                // Messages are attached newest first, in the order queryByThemeId returns them.
                model.add2MsgList(msgDao.queryByThemeId(model.id));
                data.add(model);
            }
            // A null cursor yields an empty list rather than null.
            cursor.close();
        }
        return data;
    }

    @Override
    public int update(Object model) {
        return updateFeedback((Feedback)model);
    }
    
    /**
     * Only status, faqLink and msgCount change, and other columns keep their inserted values.
     * Every row with this feedbackId is updated, and the count of changed rows is returned.
     */
    public int updateFeedback(Feedback model){
        ContentValues values = new ContentValues();
        values.put("status", model.status.name());
        values.put("faqLink", model.faqLink);
        values.put("msgCount", model.msgCount);
        return mContext.getContentResolver().update(CONTENT_URI, values, "feedbackId=?", new String[] {String.valueOf(model.id) });
    }
}
