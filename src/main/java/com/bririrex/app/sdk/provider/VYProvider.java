package com.bririrex.app.sdk.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.bririrex.app.sdk.bz.album.provider.AlbumDao;
import com.bririrex.app.sdk.bz.album.provider.VImageDao;
import com.bririrex.app.sdk.bz.album.provider.VVideoDao;
import com.bririrex.app.sdk.bz.bootscreen.AppBootScreenDao;
import com.bririrex.app.sdk.bz.d.dao.VConfigDao;
import com.bririrex.app.sdk.bz.device.db.DeviceProvider;
import com.bririrex.app.sdk.feedback.dao.FeedbackDao;
import com.bririrex.app.sdk.feedback.dao.FeedbackMsgDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.MotionTrackProvider;
import com.bririrex.app.sdk.bz.paiyouq.dao.ResfragDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.TrackPointDao;
import com.bririrex.app.sdk.bz.push.dao.InteractMsgDao;
import com.bririrex.app.sdk.bz.push.dao.PushMsgDao;
import com.bririrex.app.sdk.bz.statistic.dao.StatisticCountDao;
import com.bririrex.app.sdk.bz.statistic.dao.StatisticStatusDao;
import com.bririrex.app.sdk.update.provider.UpdateInfoProvider;
import com.bririrex.app.sdk.bz.usermgr.model.db.UserDao;
import com.bririrex.app.sdk.uuid.dao.DevUuidDao;
import com.bririrex.app.sdk.bz.vod.api.BoughtRatePlanDao;
import com.bririrex.app.sdk.bz.vod.api.DevUserAuthorityDao;
import com.bririrex.app.sdk.bz.vod.api.LocalSaveUserOptDao;

import java.util.ArrayList;

public class VYProvider extends ContentProvider {
    
    /**
     * Created once in onCreate and shared by every query, insert, update, delete and batch call,
     * so all of them go through the same helper.
     */
    private DdpDatabaseHelper dbHelper;
    
    @Override
    public boolean onCreate() {
        // Only builds the helper; no table is read or written here, so a database failure surfaces
        // on the first call that asks the helper for a database, not at provider start-up.
        dbHelper = new DdpDatabaseHelper(getContext());
        // Returning true tells the framework the provider loaded; the return value does not depend
        // on the database.
        return true;
    }
    
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
            final String sortOrder) {
        // Reads need only the readable handle, because uriSelection covers both row and
        // whole-table URIs for every table without writing anything.
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        // A Uri under another authority, or an unknown path, yields UriMatcher.NO_MATCH (-1);
        // uriSelection then reaches its default branch and throws UnsupportedOperationException.
        final int match = uriMatcher.match(uri);
        final SelectionBuilder builder = uriSelection(uri, match);
        return builder.where(selection, selectionArgs).query(db, projection, sortOrder);
    }
    
    
    @Override
    public String getType(final Uri uri) {
        final int match = uriMatcher.match(uri);
        
        switch (match) {
            
            case INDEX_DEVELOP:
                // For example the "device" path gives "vnd.android.cursor.dir/vnd.vy.app.device";
                // the suffix is the URI path name, not the table name "vdev" that the other
                // methods use.
                return TYPE_DIR + "vnd.vy.app.device";
            case INDEX_DEVELOP_ID:
                return TYPE_ITEM + "vnd.vy.app.device";
            case INDEX_ALBUM:
                return TYPE_DIR + "vnd.vy.app.valbum";
            case INDEX_ALBUM_ID:
                return TYPE_ITEM + "vnd.vy.app.valbum";
            case INDEX_VIDEO:
                return TYPE_DIR + "vnd.vy.app.vvideo";
            case INDEX_VIDEO_ID:
                return TYPE_ITEM + "vnd.vy.app.vvideo";
            case INDEX_IMAGE:
                return TYPE_DIR + "vnd.vy.app.vimage";
            case INDEX_IMAGE_ID:
                return TYPE_ITEM + "vnd.vy.app.vimage";
            case INDEX_VUPDATE:
                return TYPE_DIR + "vnd.vy.app.vupdateinfo";
            case INDEX_VUPDATE_ID:
                return TYPE_ITEM + "vnd.vy.app.vupdateinfo";
            case INDEX_USER:
                return TYPE_DIR + "vnd.vy.app.user";
            case INDEX_USER_ID:
                return TYPE_ITEM + "vnd.vy.app.user";
            case INDEX_UUID:
                return TYPE_DIR + "vnd.vy.app.devuuid";
            case INDEX_UUID_ID:
                return TYPE_ITEM + "vnd.vy.app.devuuid";
            case INDEX_TRACKPOINT:
                return TYPE_DIR + "vnd.vy.app.trackpoint";
            case INDEX_TRACKPOINT_ID:
                return TYPE_ITEM + "vnd.vy.app.trackpoint";
            case INDEX_TRACK:
                return TYPE_DIR + "vnd.vy.app.track";
            case INDEX_TRACK_ID:
                return TYPE_ITEM + "vnd.vy.app.track";
            case INDEX_STORY:
                return TYPE_DIR + "vnd.vy.app.story";
            case INDEX_STORY_ID:
                return TYPE_ITEM + "vnd.vy.app.story";
            case INDEX_CONFIG:
                return TYPE_DIR + "vnd.vy.app.vconfig";
            case INDEX_CONFIG_ID:
                return TYPE_ITEM + "vnd.vy.app.vconfig";
            case INDEX_INTERACT:
                return TYPE_DIR + "vnd.vy.app.interact";
            case INDEX_INTERACT_ID:
                return TYPE_ITEM + "vnd.vy.app.interact";
            case INDEX_PUSH:
                return TYPE_DIR + "vnd.vy.app.push";
            case INDEX_PUSH_ID:
                return TYPE_ITEM + "vnd.vy.app.push";
            case INDEX_FEEDBACK:
                return TYPE_DIR + "vnd.vy.app.feedback";
            case INDEX_FEEDBACK_ID:
                return TYPE_ITEM + "vnd.vy.app.feedback";
            case INDEX_FEEDBACKMSG:
                return TYPE_DIR + "vnd.vy.app.feedbackmsg";
            case INDEX_FEEDBACKMSG_ID:
                return TYPE_ITEM + "vnd.vy.app.feedbackmsg";
            case INDEX_BOUGHTRATEPLAN:
                // This suffix keeps the mixed case of the URI path "BoughtRatePlan", while the
                // table it maps to is the lower-case "boughtrateplan".
                return TYPE_DIR + "vnd.vy.app.BoughtRatePlan";
            case INDEX_BOUGHTRATEPLAN_ID:
                return TYPE_ITEM + "vnd.vy.app.BoughtRatePlan";
                
            case INDEX_STATISTICCOUNT:
                return TYPE_DIR + "vnd.vy.app.statisticcount";
            case INDEX_STATISTICCOUNT_ID:
                return TYPE_ITEM + "vnd.vy.app.statisticcount";
                
            case INDEX_STATISTICSTATUS:
                return TYPE_DIR + "vnd.vy.app.statisticstatus";
            case INDEX_STATISTICSTATUS_ID:
                return TYPE_ITEM + "vnd.vy.app.statisticstatus";
                
            case INDEX_LSUO:
                return TYPE_DIR + "vnd.vy.app.LocalSaveUserOptBean";
            case INDEX_LSUO_ID:
                return TYPE_ITEM + "vnd.vy.app.LocalSaveUserOptBean";
            case INDEX_APP_BOOT_SCREEN:
                return TYPE_DIR + "vnd.vy.app.appbootscreen";
            case INDEX_APP_BOOT_SCREEN_ID:
                return TYPE_ITEM + "vnd.vy.app.appbootscreen";
            case INDEX_DEV_USER_Aut:
                return TYPE_DIR + "vnd.vy.app.DevUserAuthorityModel";
            case INDEX_DEV_USER_Aut_ID:
                return TYPE_ITEM + "vnd.vy.app.DevUserAuthorityModel";
                
            // Unknown paths and NO_MATCH both end here, so getType never returns null.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }
    
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // Inserts need the writable handle; the match code picks both the target table and the
        // base URI of the result.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);
        
        // Only whole-table codes are listed, so inserting through a row URI such as "valbum/42"
        // falls to the default branch and throws.
        switch (match) {
            case INDEX_DEVELOP:
                // insertOrThrow raises an SQLException when the row cannot be inserted, so
                // notifyChange and the return below run only after a successful insert; the row id
                // it returns is discarded.
                db.insertOrThrow("vdev", null, values);
                // Observers are notified on the Uri the caller passed, which here is always a
                // whole-table Uri, not on the row Uri built below.
                getContext().getContentResolver().notifyChange(uri, null);
                // The returned row Uri is built from the caller's own "_id" value in values, not
                // from the database row id, and its base comes from the other class's CONTENT_URI
                // constant rather than from the incoming uri. A value of "7" gives that base Uri
                // with "/7" appended.
                return DeviceProvider.CONTENT_URI.buildUpon().appendPath(values.getAsString("_id")).build();
                
                
            case INDEX_ALBUM:
                db.insertOrThrow("valbum", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return AlbumDao.CONTENT_URI.buildUpon().appendPath(values.getAsString("_id")).build();
                
            case INDEX_VIDEO:
                db.insertOrThrow("vvideo", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return VVideoDao.CONTENT_URI.buildUpon().appendPath(values.getAsString("_id")).build();
            case INDEX_IMAGE:
                db.insertOrThrow("vimage", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return VImageDao.CONTENT_URI.buildUpon().appendPath(values.getAsString("_id")).build();
            case INDEX_VUPDATE:
                db.insertOrThrow("vupdate", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                // Same pattern as the other branches; only the name of the base-URI constant
                // differs from one class to another.
                return UpdateInfoProvider.contentUri.buildUpon().appendPath(values.getAsString("_id")).build();
                
            case INDEX_USER:
                db.insertOrThrow("user", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return UserDao.CONTENT_URI.buildUpon().appendPath(values.getAsString("_id")).build();
            case INDEX_STORY:
                db.insertOrThrow("story", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return ResfragDao.CONTENT_URI.buildUpon().appendPath(values.getAsString("_id")).build();
            case INDEX_TRACK:
                db.insertOrThrow("track", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return MotionTrackProvider.CONTENT_URI.buildUpon().appendPath(values.getAsString("_id")).build();
            case INDEX_TRACKPOINT:
                db.insertOrThrow("trackpoint", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return TrackPointDao.contentUri.buildUpon().appendPath(values.getAsString("_id")).build();
            case INDEX_UUID:
                db.insertOrThrow("uuid", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return DevUuidDao.CONTENT_URI.buildUpon().appendPath(values.getAsString("_id")).build();
            case INDEX_INTERACT:
                db.insertOrThrow("interact", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                // The base URI for this table comes from the constant INTERACT_URI; the next two
                // branches use PUSH_URI and VCONFIG_URI in the same way.
                return InteractMsgDao.INTERACT_URI.buildUpon().appendPath(values.getAsString("_id")).build();
            case INDEX_PUSH:
                db.insertOrThrow("push", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return PushMsgDao.PUSH_URI.buildUpon().appendPath(values.getAsString("_id")).build();
            case INDEX_CONFIG:
                db.insertOrThrow("vconfig", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return VConfigDao.VCONFIG_URI.buildUpon().appendPath(values.getAsString("_id")).build();
            case INDEX_FEEDBACK:
                db.insertOrThrow("feedback", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return FeedbackDao.CONTENT_URI.buildUpon().appendPath(values.getAsString("_id")).build();
            case INDEX_FEEDBACKMSG:
                db.insertOrThrow("feedbackmsg", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return FeedbackMsgDao.CONTENT_URI.buildUpon().appendPath(values.getAsString("_id")).build();
            case INDEX_BOUGHTRATEPLAN:
                db.insertOrThrow("boughtrateplan", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return BoughtRatePlanDao.CONTENT_URI.buildUpon().appendPath(values.getAsString("_id")).build();
            case INDEX_STATISTICCOUNT:
                db.insertOrThrow("statisticcount", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return StatisticCountDao.contentUri.buildUpon().appendPath(values.getAsString("_id")).build();
            case INDEX_STATISTICSTATUS:
                db.insertOrThrow("statisticstatus", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return StatisticStatusDao.contentUri.buildUpon().appendPath(values.getAsString("_id")).build();
            case INDEX_LSUO:
                db.insertOrThrow("localsaveuseroptbean", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return LocalSaveUserOptDao.CONTENT_URI.buildUpon().appendPath(values.getAsString("_id")).build();
            case INDEX_APP_BOOT_SCREEN:
                db.insertOrThrow("appbootscreen", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return AppBootScreenDao.CONTENT_URI.buildUpon().appendPath(values.getAsString("_id")).build();

            case INDEX_DEV_USER_Aut:
                db.insertOrThrow("devuserauthoritymodel", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return DevUserAuthorityDao.CONTENT_URI.buildUpon().appendPath(values.getAsString("_id")).build();
                
            // Reached by row URIs and by any path that is not registered, with the same message as
            // query and getType.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }
    
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        // Holds the count of deleted rows, or 1 for the root Uri case below.
        final int res;
        // The test compares object identity, so only the exact ROOT_URI instance takes this
        // branch; it deletes nothing, reports 1 and sends no notification.
        if (uri == ProviderContract.ROOT_URI) {
            res = 1;
        } else {
            // Every other Uri goes through tableSelection, so only whole-table URIs are accepted
            // and a row Uri throws UnsupportedOperationException.
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            final SelectionBuilder builder = tableSelection(uri);
            // Rows are chosen only by the caller's selection; a null selection passed on to the
            // builder may match the whole table, since no "_id" clause is added here.
            res = builder.where(selection, selectionArgs).delete(db);
            // The notification is sent even when no row matched and res is 0.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return res;
    }
    
    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        // Like delete, update resolves only whole-table URIs, so changing a single row requires a
        // selection such as "_id=?" instead of a row Uri.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final SelectionBuilder builder = tableSelection(uri);
        // Returns the number of rows the builder reports as changed with the given values.
        final int res = builder.where(selection, selectionArgs).update(db, values);
        // Sent after every update, including one that changed no rows.
        getContext().getContentResolver().notifyChange(uri, null);
        return res;
    }
    
    /**
     * Apply the given set of {@link ContentProviderOperation}, executing inside a {@link SQLiteDatabase} transaction. All changes will be rolled back if any single one fails. */
    @Override
    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // The transaction is opened on the writable handle from the same helper that insert,
        // update and delete use when each operation calls back into this provider.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The size is read once; the list must not change while the batch runs.
            final int numOperations = operations.size();
            // The results array is filled in order and handed to each operation, so an operation
            // can use values from earlier results through back-references.
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Each apply calls back into this provider's insert, update or delete for the
                // operation's Uri, so the same Uri rules apply: a row Uri in an insert, update or
                // delete operation throws and ends the batch.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only when every operation returned; notifications from the write methods
            // have already been sent one by one during the loop, even for changes a later failure
            // rolls back.
            db.setTransactionSuccessful();
            return results;
        } finally {
            // Commits if the transaction was marked successful, otherwise rolls back; it runs on
            // both the normal and the exception path.
            db.endTransaction();
        }
    }
    
    /** build select builder on the whole table of the specified uri */
    private SelectionBuilder tableSelection(final Uri uri) {
        
        // A fresh builder per call keeps selections from different calls apart, since the builder
        // gathers table and where clauses as it goes.
        final SelectionBuilder builder = new SelectionBuilder();
        // Unlike uriSelection, no row codes appear here, so delete and update never add an "_id"
        // clause from the path.
        final int match = uriMatcher.match(uri);
        switch (match) {
            case INDEX_DEVELOP:
                return builder.table("vdev");
            case INDEX_ALBUM:
                return builder.table("valbum");
            case INDEX_VIDEO:
                return builder.table("vvideo");
            case INDEX_IMAGE:
                return builder.table("vimage");
            case INDEX_VUPDATE:
                return builder.table("vupdate");
            case INDEX_USER:
                return builder.table("user");
            case INDEX_STORY:
                return builder.table("story");
            case INDEX_INTERACT:
                return builder.table("interact");
            case INDEX_TRACK:
                return builder.table("track");
            case INDEX_TRACKPOINT:
                return builder.table("trackpoint");
            case INDEX_PUSH:
                return builder.table("push");
            case INDEX_CONFIG:
                return builder.table("vconfig");
            case INDEX_UUID:
                return builder.table("uuid");
            case INDEX_FEEDBACK:
                return builder.table("feedback");
            case INDEX_FEEDBACKMSG:
                return builder.table("feedbackmsg");
            case INDEX_BOUGHTRATEPLAN:
                return builder.table("boughtrateplan");
            case INDEX_STATISTICCOUNT:
                return builder.table("statisticcount");
            case INDEX_STATISTICSTATUS:
                return builder.table("statisticstatus");
            case INDEX_LSUO:
                return builder.table("localsaveuseroptbean");
            case INDEX_APP_BOOT_SCREEN:
                return builder.table("appbootscreen");
            case INDEX_DEV_USER_Aut:
                return builder.table("devuserauthoritymodel");
            // The message includes the match code, so a Uri that matched nothing shows -1 here.
            default:
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
        }
    }
    
    
    // /////////////////////////////////////////////////////////////////////////////////
    //
    // Uri
    //
    // /////////////////////////////////////////////////////////////////////////////////
    
    private static final int INDEX_DEVELOP = 1;
    
    /**
     * Each table's row code is its whole-table code plus one, and the whole-table codes differ by
     * 256: 1 and 2 for the device path, 257 and 258 for valbum, 513 and 514 for vvideo. Any code
     * added must not repeat one already used, because the switches would then send it to the wrong
     * table.
     */
    private static final int INDEX_DEVELOP_ID = 2;
    
    private static final int INDEX_ALBUM = 257;
    
    private static final int INDEX_ALBUM_ID = 258;
    
    private static final int INDEX_VIDEO = 513;
    
    private static final int INDEX_VIDEO_ID = 514;
    
    private static final int INDEX_IMAGE = 769;
    
    private static final int INDEX_IMAGE_ID = 770;
    
    private static final int INDEX_VUPDATE = 1025;
    
    private static final int INDEX_VUPDATE_ID = 1026;
    
    private static final int INDEX_CONFIG = 1281;
    
    private static final int INDEX_CONFIG_ID = 1282;
    
    private static final int INDEX_USER = 1537;
    
    private static final int INDEX_USER_ID = 1538;
    
    private static final int INDEX_UUID = 1793;
    
    private static final int INDEX_UUID_ID = 1794;
    
    private static final int INDEX_STORY = 2305;
    
    private static final int INDEX_STORY_ID = 2306;
    
    /**
     * TRACK's pair (2049, 2050) lies below STORY's in value though it is declared after it; only
     * uniqueness matters, not order.
     */
    private static final int INDEX_TRACK = 2049;
    
    private static final int INDEX_TRACK_ID = 2050;
    
    private static final int INDEX_TRACKPOINT = 3585;
    
    private static final int INDEX_TRACKPOINT_ID = 3586;
    
    private static final int INDEX_INTERACT = 2561;
    
    private static final int INDEX_INTERACT_ID = 2562;
    
    private static final int INDEX_PUSH = 2817;
    
    private static final int INDEX_PUSH_ID = 2818;
    
    private static final int INDEX_FEEDBACK = 3073;
    
    private static final int INDEX_FEEDBACK_ID = 3074;
    
    private static final int INDEX_FEEDBACKMSG = 3329;
    
    private static final int INDEX_FEEDBACKMSG_ID = 3330;
    
    private static final int INDEX_BOUGHTRATEPLAN = 3841;
    
    private static final int INDEX_BOUGHTRATEPLAN_ID = 3842;
    
    private static final int INDEX_STATISTICCOUNT = 4865;
    
    private static final int INDEX_STATISTICCOUNT_ID = 4866;
    
    private static final int INDEX_STATISTICSTATUS = 5121;
    
    private static final int INDEX_STATISTICSTATUS_ID = 5122;
    
    /**
     * These codes belong to the path "LocalSaveUserOptBean" and the table "localsaveuseroptbean".
     */
    private static final int INDEX_LSUO = 4353;   
    private static final int INDEX_LSUO_ID = 4354;  
    
    private static final int INDEX_APP_BOOT_SCREEN = 4097;
    private static final int INDEX_APP_BOOT_SCREEN_ID = 4098;

    /**
     * These codes belong to the path "DevUserAuthorityModel" and the table
     * "devuserauthoritymodel".
     */
    private static final int INDEX_DEV_USER_Aut = 4609;
    private static final int INDEX_DEV_USER_Aut_ID = 4610;
    
    /**
     * Every registered pattern uses this authority, so a Uri with any other authority fails to
     * match in every method.
     */
    private static final String AUTHORITY = "com.gazer.apps.camera.c05";
    
    /**
     * Prefix for single-row MIME types; getType appends a per-path suffix.
     */
    private static final String TYPE_ITEM = "vnd.android.cursor.item/";
    
    /**
     * Prefix for whole-table MIME types, paired with TYPE_ITEM under the same suffix.
     */
    private static final String TYPE_DIR = "vnd.android.cursor.dir/";
    
    /**
     * Built once when the class loads and shared by all instances and threads; the int and String
     * constants it uses are compile-time constants, so their later declaration order does not
     * matter.
     */
    private static final UriMatcher uriMatcher = buildUriMatcher();
    
    /** build uri matcher mapping */
    private static UriMatcher buildUriMatcher() {
        // NO_MATCH is what the matcher returns for any Uri that fits no pattern added below.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        String path = null;
        // Develop
        path = "device";
        // The path "device" is stored in the table "vdev", so path and table names differ here.
        matcher.addURI(AUTHORITY, path, INDEX_DEVELOP);
        // In UriMatcher, "*" matches any text in one segment, so "device/abc" matches as well as
        // "device/5"; uriSelection passes that segment unchanged as the "_id" argument.
        matcher.addURI(AUTHORITY, path + "/*", INDEX_DEVELOP_ID);
        // Album
        path = "valbum";
        matcher.addURI(AUTHORITY, path, INDEX_ALBUM);
        matcher.addURI(AUTHORITY, path + "/*", INDEX_ALBUM_ID);
        // Video
        path = "vvideo";
        matcher.addURI(AUTHORITY, path, INDEX_VIDEO);
        matcher.addURI(AUTHORITY, path + "/*", INDEX_VIDEO_ID);
        // Image
        path = "vimage";
        matcher.addURI(AUTHORITY, path, INDEX_IMAGE);
        matcher.addURI(AUTHORITY, path + "/*", INDEX_IMAGE_ID);
        // VUpdate
        path = "vupdateinfo";
        // The path "vupdateinfo" is backed by the table "vupdate".
        matcher.addURI(AUTHORITY, path, INDEX_VUPDATE);
        matcher.addURI(AUTHORITY, path + "/*", INDEX_VUPDATE_ID);
        // Config
        path = "vconfig";
        matcher.addURI(AUTHORITY, path, INDEX_CONFIG);
        matcher.addURI(AUTHORITY, path + "/*", INDEX_CONFIG_ID);
        // User
        path = "user";
        matcher.addURI(AUTHORITY, path, INDEX_USER);
        matcher.addURI(AUTHORITY, path + "/*", INDEX_USER_ID);
        // story
        path = "story";
        matcher.addURI(AUTHORITY, path, INDEX_STORY);
        matcher.addURI(AUTHORITY, path + "/*", INDEX_STORY_ID);
        // track
        path = "track";
        matcher.addURI(AUTHORITY, path, INDEX_TRACK);
        matcher.addURI(AUTHORITY, path + "/*", INDEX_TRACK_ID);
        // track point
        path = "trackpoint";
        matcher.addURI(AUTHORITY, path, INDEX_TRACKPOINT);
        matcher.addURI(AUTHORITY, path + "/*", INDEX_TRACKPOINT_ID);
        // UUID
        path = "devuuid";
        // The path "devuuid" is backed by the table "uuid".
        matcher.addURI(AUTHORITY, path, INDEX_UUID);
        matcher.addURI(AUTHORITY, path + "/*", INDEX_UUID_ID);
        // Interact Msg
        path = "interact";
        matcher.addURI(AUTHORITY, path, INDEX_INTERACT);
        matcher.addURI(AUTHORITY, path + "/*", INDEX_INTERACT_ID);
        // Push Msg
        path = "push";
        matcher.addURI(AUTHORITY, path, INDEX_PUSH);
        matcher.addURI(AUTHORITY, path + "/*", INDEX_PUSH_ID);
        // Feedback
        path = "feedback";
        matcher.addURI(AUTHORITY, path, INDEX_FEEDBACK);
        matcher.addURI(AUTHORITY, path + "/*", INDEX_FEEDBACK_ID);
        // Feedback Msg
        path = "feedbackmsg";
        matcher.addURI(AUTHORITY, path, INDEX_FEEDBACKMSG);
        matcher.addURI(AUTHORITY, path + "/*", INDEX_FEEDBACKMSG_ID);
        // Bought RatePlan
        path = "BoughtRatePlan";
        // UriMatcher compares path segments as exact strings, so callers must use "BoughtRatePlan"
        // in this case even though the table name is lower case.
        matcher.addURI(AUTHORITY, path, INDEX_BOUGHTRATEPLAN);
        matcher.addURI(AUTHORITY, path + "/*", INDEX_BOUGHTRATEPLAN_ID);
        // statistic count
        path = "statisticcount";
        matcher.addURI(AUTHORITY, path, INDEX_STATISTICCOUNT);
        matcher.addURI(AUTHORITY, path + "/*", INDEX_STATISTICCOUNT_ID);
        // statistic status
        path = "statisticstatus";
        matcher.addURI(AUTHORITY, path, INDEX_STATISTICSTATUS);
        matcher.addURI(AUTHORITY, path + "/*", INDEX_STATISTICSTATUS_ID);

        // LocalSaveUserOpt
        path = "LocalSaveUserOptBean";
        matcher.addURI(AUTHORITY, path, INDEX_LSUO);
        matcher.addURI(AUTHORITY, path + "/*", INDEX_LSUO_ID);

        // AppBootScreen
        path = "appbootscreen";
        matcher.addURI(AUTHORITY, path, INDEX_APP_BOOT_SCREEN);
        matcher.addURI(AUTHORITY, path + "/*", INDEX_APP_BOOT_SCREEN_ID);

        //DevUserAuthorityModel
        path = "DevUserAuthorityModel";
        matcher.addURI(AUTHORITY, path, INDEX_DEV_USER_Aut);
        matcher.addURI(AUTHORITY, path + "/*", INDEX_DEV_USER_Aut_ID);
        return matcher;
    }
    
    /** build select builder of specified uri */
    private SelectionBuilder uriSelection(final Uri uri, final int match) {
        
        // Called only from query, with the match code already computed there, so the Uri is not
        // matched a second time.
        final SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
            
            case INDEX_DEVELOP:
                return builder.table("vdev");
            case INDEX_DEVELOP_ID:
                return builder.table("vdev").where("_id=?",
                        uri.getPathSegments().get(1));
                
            case INDEX_ALBUM:
                return builder.table("valbum");
            case INDEX_ALBUM_ID:
                return builder.table("valbum").where("_id=?",
                        uri.getPathSegments().get(1));
            case INDEX_VIDEO:
                return builder.table("vvideo");
            case INDEX_VIDEO_ID:
                return builder.table("vvideo").where("_id=?",
                        uri.getPathSegments().get(1));
            case INDEX_IMAGE:
                return builder.table("vimage");
            case INDEX_IMAGE_ID:
                return builder.table("vimage").where("_id=?",
                        uri.getPathSegments().get(1));
            
            // The path "vupdateinfo" selects from the table "vupdate", matching what insert and
            // tableSelection use.
            case INDEX_VUPDATE:
                return builder.table("vupdate");
            case INDEX_VUPDATE_ID:
                return builder.table("vupdate").where("_id=?",
                        uri.getPathSegments().get(1));
            case INDEX_CONFIG:
                return builder.table("vconfig");
            case INDEX_CONFIG_ID:
                return builder.table("vconfig").where("_id=?",
                        uri.getPathSegments().get(1));
                
            case INDEX_USER:
                return builder.table("user");
            case INDEX_USER_ID:
                return builder.table("user").where("_id=?",
                        uri.getPathSegments().get(1));
            // The path "devuuid" selects from the table "uuid".
            case INDEX_UUID:
                return builder.table("uuid");
            case INDEX_UUID_ID:
                return builder.table("uuid").where("_id=?",
                        uri.getPathSegments().get(1));
            case INDEX_STORY:
                return builder.table("story");
            case INDEX_STORY_ID:
                return builder.table("story").where("_id=?",
                        uri.getPathSegments().get(1));
            case INDEX_TRACK:
                return builder.table("track");
            case INDEX_TRACK_ID:
                return builder.table("track").where("_id=?",
                        uri.getPathSegments().get(1));
            case INDEX_TRACKPOINT:
                return builder.table("trackpoint");
            case INDEX_TRACKPOINT_ID:
                return builder.table("trackpoint").where("_id=?",
                        uri.getPathSegments().get(1));
            case INDEX_INTERACT:
                return builder.table("interact");
            case INDEX_INTERACT_ID:
                return builder.table("interact").where("_id=?",
                        uri.getPathSegments().get(1));
            case INDEX_PUSH:
                return builder.table("push");
            case INDEX_PUSH_ID:
                return builder.table("push").where("_id=?",
                        uri.getPathSegments().get(1));
            case INDEX_FEEDBACK:
                return builder.table("feedback");
            case INDEX_FEEDBACK_ID:
                return builder.table("feedback").where("_id=?",
                        uri.getPathSegments().get(1));
            case INDEX_FEEDBACKMSG:
                return builder.table("feedbackmsg");
            case INDEX_FEEDBACKMSG_ID:
                return builder.table("feedbackmsg").where("_id=?",
                        uri.getPathSegments().get(1));
            case INDEX_BOUGHTRATEPLAN:
                return builder.table("boughtrateplan");
            case INDEX_BOUGHTRATEPLAN_ID:
                return builder.table("boughtrateplan").where("_id=?",
                        uri.getPathSegments().get(1));
                
            case INDEX_STATISTICCOUNT:
                return builder.table("statisticcount");
            case INDEX_STATISTICCOUNT_ID:
                return builder.table("statisticcount").where("_id=?",
                        uri.getPathSegments().get(1));
                
            case INDEX_STATISTICSTATUS:
                return builder.table("statisticstatus");
            case INDEX_STATISTICSTATUS_ID:
                return builder.table("statisticstatus").where("_id=?",
                        uri.getPathSegments().get(1));
                
            case INDEX_LSUO:
                return builder.table("localsaveuseroptbean");
            case INDEX_LSUO_ID:
                return builder.table("localsaveuseroptbean").where("_id=?",
                        uri.getPathSegments().get(1));

            case INDEX_APP_BOOT_SCREEN:
                return builder.table("appbootscreen");
            case INDEX_APP_BOOT_SCREEN_ID:
                return builder.table("appbootscreen").where("_id=?",
                        uri.getPathSegments().get(1));

            case INDEX_DEV_USER_Aut:
                return builder.table("devuserauthoritymodel");
            case INDEX_DEV_USER_Aut_ID:
                // The id from the Uri is passed as a bound argument instead of being written into
                // the SQL text.
                return builder.table("devuserauthoritymodel").where("_id=?",
                        uri.getPathSegments().get(1));

            // Reached for NO_MATCH and for any code with no case here, so query fails with
            // UnsupportedOperationException rather than returning an empty cursor.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }
}
