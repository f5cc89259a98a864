/*
 * Maps User objects to rows of the local "user" table and back, reaching the table only through
 * the app's ContentResolver at CONTENT_URI rather than a direct database handle. The schema comes
 * in two parts: CREATE_SQL builds the first set of columns and getNewAddColumns lists the ones
 * added later, and the read and write methods use both sets together. insert and update copy the
 * same User fields into ContentValues, while queryAll, queryByLoginName and queryByUserId rebuild
 * Users from a Cursor by column name. Every lookup goes through the column-name constants, so the
 * strings here must match the names the table actually holds.
 */
package com.bririrex.app.sdk.bz.usermgr.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.provider.BaseDao;
import com.bririrex.app.sdk.provider.ProviderContract;
import com.bririrex.app.sdk.provider.model.ColumnDef;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO for User rows that relies on BaseDao for the Context kept in mContext; each public method
 * opens its own query or write through that context's ContentResolver and keeps no other state
 * between calls.
 */
public class UserDao extends BaseDao<User> {
    /**
     * MIME types for a single user row and for a set of user rows, in the Android cursor item/dir
     * form used by content providers.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.vy.app.user";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vy.app.user";
    /**
     * PATH matches the segment that CONTENT_URI appends, and PATH_ITEM adds a wildcard segment
     * after it for single-item matching.
     */
    public static final String PATH = "user";
    public static final String PATH_ITEM = "user/*";

    /**
     * Column names used both in CREATE_SQL and in every cursor lookup; a column is found by this
     * exact string, so changing a value here without changing the table makes getColumnIndex miss
     * it.
     */
    public static final String USER_LOGIN_NAME  = "user_login_name";
    public static final String USER_NICK_NAME   = "user_nick_name";
    public static final String USER_PWD         = "user_pwd";
    public static final String USER_PHONE       = "user_phone";
    public static final String USER_LOCATION       = "user_location";
    public static final String USER_SEX         = "user_sex";
    public static final String USER_ROLES       = "user_role_id";
    public static final String USER_AVATAR      = "user_avatar";
    public static final String USER_SVR_DIRTY   = "user_svr_dirty";
    public static final String USER_REG_DATE    = "user_reg_date";
    public static final String USER_LASTLOGIN_DATE = "user_lastlogin_date";
    public static final String CLOUD_NAME = "user_cloud_name";
    public static final String CLOUD_PASS = "user_cloud_pass";
    public static final String USER_BG = "user_bg";

    public static final String USER_MANUAL_LOGOUT = "user_manual_logout";
    public static final String USER_AUTH_TYPE = "user_auth_type";
    public static final String USER_AUTH_UID = "user_auth_uid";
    public static final String USER_EMAIL = "user_email";
    public static final String USER_TEMP_CONTACT = "user_temp_contact";
    public static final String USER_SECRE_REAL_NAME = "user_secre_real_name";
    public static final String USER_SECRE_ID_CARD = "user_secre_id_card";
    public static final String USER_SECRE_BANK_CARD = "user_secre_bank_card";
    public static final String USER_SECRE_BANK_INFO = "user_secre_bank_info";
    public static final String USER_SERVER_ID = "user_server_id";
    public static final String CLOUD_BIND_ID = "user_cloud_bind_id";

    public static final String USER_GRADE_LEVEL = "user_grade_level";
    public static final String USER_GRADE_EXP = "user_grade_exp";
    public static final String USER_GRADE_GOLD = "user_grade_gold";
    public static final String USER_GRADE_TOTAL_GOLD = "user_grade_total_gold";
    public static final String USER_GRADE_WEEK_GOLD = "user_grade_week_gold";
    public static final String USER_GRADE_WEEK_USED_GOLD = "user_grade_week_used_gold";
    /**
     * The stored column name is the string value as written, "user_grader_week_exp", not a form
     * derived from the constant's name; reads and writes both go through the constant and so stay
     * consistent with each other.
     */
    public static final String USER_GRADE_WEEK_EXP = "user_grader_week_exp";
    public static final String USER_LOCK_TIME = "user_lock_time";
    public static final String USER_LOGON_STATUS = "user_logon_status";

    /**
     * Initial table layout: an autoincrement _id plus the first group of profile columns, where
     * sex, role and the dirty flag are small integers and dates are BIGINT; columns such as the
     * email, grade and secrecy fields exist only through getNewAddColumns.
     */
    public static final String CREATE_SQL =
            "CREATE TABLE user ("
                    + "_id"      + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + USER_LOGIN_NAME + " VARCHAR,"
                    + USER_NICK_NAME  + " VARCHAR,"
                    + USER_PWD        + " VARCHAR,"
                    + USER_PHONE      + " VARCHAR,"
                    + USER_LOCATION   + " VARCHAR,"
                    + USER_SEX        + " TINYINT,"
                    + USER_ROLES      + " TINYINT,"
                    + USER_AVATAR     + " VARCHAR,"
                    + USER_SVR_DIRTY  + " TINYINT,"
                    + USER_REG_DATE   + " BIGINT,"
                    + USER_TEMP_CONTACT   + " VARCHAR,"
                    + USER_SERVER_ID   + " BIGINT,"
                    + USER_LASTLOGIN_DATE     + " BIGINT"
                    + ")";

    /**
     * Built as ProviderContract.BASE_URI plus the "user" segment, the same value as PATH; every
     * insert, query and update in this class targets this one URI, so all row selection is done
     * through selection arguments.
     */
    public static final Uri CONTENT_URI = ProviderContract.BASE_URI.buildUpon().appendPath("user").build();

    // Columns added to the table after the initial schema
    public static List<ColumnDef> getNewAddColumns(){
        // Builds a new list on each call; each ColumnDef pairs a column name with its SQL type and
        // a third value, which is 0 for most flags and counters, 1 for the grade level and null
        // for text columns.
        List<ColumnDef> list = new ArrayList<>();
        list.add(new ColumnDef(USER_MANUAL_LOGOUT, "TINYINT", 0));
        list.add(new ColumnDef(USER_AUTH_TYPE, "TINYINT", 0));
        list.add(new ColumnDef(USER_AUTH_UID, "VARCHAR", null));
        list.add(new ColumnDef(USER_EMAIL, "VARCHAR", null));
        list.add(new ColumnDef(USER_TEMP_CONTACT, "VARCHAR", null));
        list.add(new ColumnDef(USER_SECRE_REAL_NAME, "VARCHAR", null));
        list.add(new ColumnDef(USER_SECRE_ID_CARD, "VARCHAR", null));
        list.add(new ColumnDef(USER_SECRE_BANK_CARD, "VARCHAR", null));
        list.add(new ColumnDef(USER_SECRE_BANK_INFO, "VARCHAR", null));
        list.add(new ColumnDef(USER_SERVER_ID, "BIGINT", 0));
        // These literals equal the values of CLOUD_NAME and CLOUD_PASS, so they name the same two
        // columns that insert and update write through the constants.
        list.add(new ColumnDef("user_cloud_name", "VARCHAR", null));
        list.add(new ColumnDef("user_cloud_pass", "VARCHAR", null));
        list.add(new ColumnDef(CLOUD_BIND_ID, "BIGINT", 0));
        // The grade level is the only grade column whose third value is 1 rather than 0.
        list.add(new ColumnDef(USER_GRADE_LEVEL, "TINYINT", 1));
        list.add(new ColumnDef(USER_GRADE_EXP, "DOUBLE", 0));
        list.add(new ColumnDef(USER_GRADE_GOLD, "TINYINT", 0));
        list.add(new ColumnDef(USER_GRADE_TOTAL_GOLD, "TINYINT", 0));
        list.add(new ColumnDef(USER_GRADE_WEEK_GOLD, "TINYINT", 0));
        list.add(new ColumnDef(USER_GRADE_WEEK_USED_GOLD, "TINYINT", 0));
        list.add(new ColumnDef(USER_GRADE_WEEK_EXP, "DOUBLE", 0));

        list.add(new ColumnDef(USER_BG, "VARCHAR", null));
        list.add(new ColumnDef(USER_LOCK_TIME, "BIGINT", 0));
        list.add(new ColumnDef(USER_LOGON_STATUS, "TINYINT", 0));
        return list;
    }

    /**
     * Hands the context to BaseDao, which stores it as mContext for the ContentResolver calls
     * below.
     */
    public UserDao(Context context){
        super(context);
    }

    @Override
    public void insert(User user) {
        ContentValues values = new ContentValues();
        // Fall back to the default cover when no usable local cover exists
        if (StringUtils.isEmpty(user.localCoverPath) || !new File(user.localCoverPath).exists()){
            File dftCoverFile = new File(user.getLocalDftCoverPath());
            if (dftCoverFile.exists()){
                // Storing the absolute path means later reads get a full file path no matter how
                // getLocalDftCoverPath formed it.
                user.localCoverPath =  dftCoverFile.getAbsolutePath();
            }
        }

        values.put(USER_LOGIN_NAME, user.loginName);
        values.put(USER_NICK_NAME,  user.nickName);
        values.put(USER_PWD,        user.plainPassword);
        values.put(USER_PHONE,      user.phoneNo);
        values.put(USER_LOCATION,   user.location);
        values.put(USER_SEX,        user.sex);
        values.put(USER_AVATAR,  user.localCoverPath);
        values.put(USER_BG, user.localBackGroundPath);
        // Booleans go into the TINYINT columns as 1 or 0; the queries turn them back with == 1, so
        // any stored value other than 1 reads as false.
        values.put(USER_SVR_DIRTY,  user.isSvrDirty?1:0);
        values.put(USER_REG_DATE,   user.registerDate);
        values.put(USER_LASTLOGIN_DATE,     user.lastLoginDate);

        values.put(USER_MANUAL_LOGOUT,     user.isManualLogout ? 1 : 0);
        values.put(USER_AUTH_TYPE,     user.authType);
        values.put(USER_AUTH_UID,     user.uid);
        values.put(USER_EMAIL,     user.email);

        values.put(CLOUD_NAME,     user.cloudName);
        values.put(CLOUD_PASS,     user.cloudPassword);
        values.put(USER_TEMP_CONTACT,     user.temporaryContact);
        values.put(USER_SERVER_ID,     user.serverUserId);

        // With no secrecyInfo the four secrecy columns are left out of the ContentValues entirely
        // rather than set to null.
        if (user.secrecyInfo != null){
            values.put(USER_SECRE_REAL_NAME,     user.secrecyInfo.realName);
            values.put(USER_SECRE_ID_CARD,     user.secrecyInfo.idCardNo);
            values.put(USER_SECRE_BANK_CARD,     user.secrecyInfo.bankCardNo);
            values.put(USER_SECRE_BANK_INFO,     user.secrecyInfo.bankInfo);
        }
        // Likewise, a null grade leaves all seven grade columns out of the row instead of writing
        // zeros.
        if (user.grade != null){
            values.put(USER_GRADE_LEVEL, user.grade.level);
            values.put(USER_GRADE_EXP, user.grade.experience);
            values.put(USER_GRADE_GOLD, user.grade.gold);
            values.put(USER_GRADE_TOTAL_GOLD, user.grade.totalGold);
            values.put(USER_GRADE_WEEK_GOLD, user.grade.weekGold);
            values.put(USER_GRADE_WEEK_USED_GOLD, user.grade.weekUseGold);
            values.put(USER_GRADE_WEEK_EXP, user.grade.weekGetExp);
        }
        values.put(USER_LOCK_TIME, user.lockTime);
        values.put(USER_LOGON_STATUS, user.status);

        // The write goes through the ContentResolver, so the provider behind CONTENT_URI decides
        // how the values reach the table.
        mContext.getContentResolver().insert(CONTENT_URI, values);
    }

    @Override
    public List<User> queryAll() {
        List<User> users = new ArrayList<User>();
        // A null projection asks for all columns and the sort is by USER_LASTLOGIN_DATE
        // descending; for example, rows with last-login values 500 and 900 come back as 900 then
        // 500.
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null, USER_LASTLOGIN_DATE +" desc");
        if (cursor != null){
            while(cursor.moveToNext()){
                User user = new User();
                // _id is read with getInt here, while queryByUserId reads it with getLong.
                user.id = cursor.getInt(cursor.getColumnIndex("_id"));
                user.loginName = cursor.getString(cursor.getColumnIndex(USER_LOGIN_NAME));
                user.nickName = cursor.getString(cursor.getColumnIndex(USER_NICK_NAME));
                user.plainPassword = cursor.getString(cursor.getColumnIndex(USER_PWD));
                user.phoneNo = cursor.getString(cursor.getColumnIndex(USER_PHONE));
                user.location = cursor.getString(cursor.getColumnIndex(USER_LOCATION));
                user.sex = cursor.getInt(cursor.getColumnIndex(USER_SEX));
                user.isSvrDirty = cursor.getInt(cursor.getColumnIndex(USER_SVR_DIRTY)) == 1;
                user.localCoverPath = cursor.getString(cursor.getColumnIndex(USER_AVATAR));
                user.localBackGroundPath = cursor.getString(cursor.getColumnIndex(USER_BG));
                user.registerDate = cursor.getLong(cursor.getColumnIndex(USER_REG_DATE));
                user.lastLoginDate = cursor.getLong(cursor.getColumnIndex(USER_LASTLOGIN_DATE));

                user.isManualLogout = cursor.getInt(cursor.getColumnIndex(USER_MANUAL_LOGOUT)) == 1;
                user.authType = cursor.getInt(cursor.getColumnIndex(USER_AUTH_TYPE));
                user.uid = cursor.getString(cursor.getColumnIndex(USER_AUTH_UID));
                user.email = cursor.getString(cursor.getColumnIndex(USER_EMAIL));
                user.temporaryContact = cursor.getString(cursor.getColumnIndex(USER_TEMP_CONTACT));
                user.serverUserId = cursor.getLong(cursor.getColumnIndex(USER_SERVER_ID));
                user.cloudName = cursor.getString(cursor.getColumnIndex("user_cloud_name"));
                user.cloudPassword = cursor.getString(cursor.getColumnIndex("user_cloud_pass"));
                // The secrecy and grade fields are assigned through user.secrecyInfo and
                // user.grade without a null check, so these lines depend on a new User already
                // holding both objects.
                user.secrecyInfo.realName = cursor.getString(cursor.getColumnIndex(USER_SECRE_REAL_NAME));
                user.secrecyInfo.idCardNo = cursor.getString(cursor.getColumnIndex(USER_SECRE_ID_CARD));
                user.secrecyInfo.bankCardNo = cursor.getString(cursor.getColumnIndex(USER_SECRE_BANK_CARD));
                user.secrecyInfo.bankInfo = cursor.getString(cursor.getColumnIndex(USER_SECRE_BANK_INFO));

                user.grade.level = cursor.getInt(cursor.getColumnIndex(USER_GRADE_LEVEL));
                user.grade.experience = cursor.getDouble(cursor.getColumnIndex(USER_GRADE_EXP));
                user.grade.gold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_GOLD));
                user.grade.totalGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_TOTAL_GOLD));
                user.grade.weekGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_WEEK_GOLD));
                user.grade.weekUseGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_WEEK_USED_GOLD));
                user.grade.weekGetExp = cursor.getDouble(cursor.getColumnIndex(USER_GRADE_WEEK_EXP));
                user.lockTime = cursor.getLong(cursor.getColumnIndex(USER_LOCK_TIME));
                user.status = cursor.getInt(cursor.getColumnIndex(USER_LOGON_STATUS));
                users.add(user);
            }
            // The cursor is closed only after every row is copied, because the User objects take
            // their values straight from it while the loop runs.
            cursor.close();
        }
        return users;
    }

    @Override
    public int update(User user) {
        ContentValues values = new ContentValues();
        values.put(USER_LOGIN_NAME, user.loginName);
        values.put(USER_NICK_NAME,  user.nickName);
        values.put(USER_PWD,        user.plainPassword);
        values.put(USER_PHONE,      user.phoneNo);
        values.put(USER_LOCATION,   user.location);
        values.put(USER_SEX,        user.sex);
        values.put(USER_AVATAR,     user.localCoverPath);
        values.put(USER_BG, user.localBackGroundPath);
        values.put(USER_SVR_DIRTY,  user.isSvrDirty?1:0);
        values.put(USER_REG_DATE,   user.registerDate);
        values.put(USER_LASTLOGIN_DATE,     user.lastLoginDate);
        values.put(USER_MANUAL_LOGOUT,    (user.isManualLogout ? 1 : 0));
        values.put(USER_AUTH_TYPE,    user.authType);
        values.put(USER_AUTH_UID,    user.uid);
        values.put(USER_EMAIL,     user.email);
        values.put(CLOUD_NAME,     user.cloudName);
        values.put(CLOUD_PASS,     user.cloudPassword);
        values.put(USER_TEMP_CONTACT,     user.temporaryContact);
        values.put(USER_SERVER_ID,     user.serverUserId);

        // When secrecyInfo or grade is null those columns are left out of the values, so the
        // update leaves their stored contents as they were instead of clearing them.
        if (user.secrecyInfo != null){
            values.put(USER_SECRE_REAL_NAME,     user.secrecyInfo.realName);
            values.put(USER_SECRE_ID_CARD,     user.secrecyInfo.idCardNo);
            values.put(USER_SECRE_BANK_CARD,     user.secrecyInfo.bankCardNo);
            values.put(USER_SECRE_BANK_INFO,     user.secrecyInfo.bankInfo);
        }

        if (user.grade != null){
            values.put(USER_GRADE_LEVEL, user.grade.level);
            values.put(USER_GRADE_EXP, user.grade.experience);
            values.put(USER_GRADE_GOLD, user.grade.gold);
            values.put(USER_GRADE_TOTAL_GOLD, user.grade.totalGold);
            values.put(USER_GRADE_WEEK_GOLD, user.grade.weekGold);
            values.put(USER_GRADE_WEEK_USED_GOLD, user.grade.weekUseGold);
            values.put(USER_GRADE_WEEK_EXP, user.grade.weekGetExp);
        }
        values.put(USER_LOCK_TIME, user.lockTime);
        values.put(USER_LOGON_STATUS, user.status);

        // The selection argument is built with ""+user.loginName, so a null login name becomes the
        // text "null" and matches only a row whose login name is literally that string.
        return mContext.getContentResolver().update(CONTENT_URI, values, USER_LOGIN_NAME+"=?", new String[]{""+user.loginName});
    }

    /**
     * Returns the user whose login name matches, or null when no row matches or the cursor is
     * null; this mapping sets neither id nor any field not listed below.
     */
    public User queryByLoginName(String loginName){
        User user = null;
        // Rows come back in ascending _id order, and the loop makes a new User for each row and
        // overwrites the variable, so the last row wins: with matches at _id 3 and 7, the result
        // is built from row 7.
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, USER_LOGIN_NAME+"=?", new String[]{loginName}, "_id" +" asc");
        if (cursor != null){
            while(cursor.moveToNext()){
                user = new User();
                user.loginName = cursor.getString(cursor.getColumnIndex(USER_LOGIN_NAME));
                user.nickName = cursor.getString(cursor.getColumnIndex(USER_NICK_NAME));
                user.plainPassword = cursor.getString(cursor.getColumnIndex(USER_PWD));
                user.phoneNo = cursor.getString(cursor.getColumnIndex(USER_PHONE));
                user.location = cursor.getString(cursor.getColumnIndex(USER_LOCATION));
                user.sex = cursor.getInt(cursor.getColumnIndex(USER_SEX));
                user.localCoverPath = cursor.getString(cursor.getColumnIndex(USER_AVATAR));
                user.localBackGroundPath = cursor.getString(cursor.getColumnIndex(USER_BG));
                user.isSvrDirty = cursor.getInt(cursor.getColumnIndex(USER_SVR_DIRTY)) == 1;
                user.registerDate = cursor.getLong(cursor.getColumnIndex(USER_REG_DATE));
                user.lastLoginDate = cursor.getLong(cursor.getColumnIndex(USER_LASTLOGIN_DATE));
                user.isManualLogout = cursor.getInt(cursor.getColumnIndex(USER_MANUAL_LOGOUT)) == 1;
                user.authType = cursor.getInt(cursor.getColumnIndex(USER_AUTH_TYPE));
                user.uid = cursor.getString(cursor.getColumnIndex(USER_AUTH_UID));
                user.email = cursor.getString(cursor.getColumnIndex(USER_EMAIL));
                user.cloudName = cursor.getString(cursor.getColumnIndex(CLOUD_NAME));
                user.cloudPassword = cursor.getString(cursor.getColumnIndex(CLOUD_PASS));
                user.temporaryContact = cursor.getString(cursor.getColumnIndex(USER_TEMP_CONTACT));
                user.serverUserId = cursor.getLong(cursor.getColumnIndex(USER_SERVER_ID));

                user.secrecyInfo.realName = cursor.getString(cursor.getColumnIndex(USER_SECRE_REAL_NAME));
                user.secrecyInfo.idCardNo = cursor.getString(cursor.getColumnIndex(USER_SECRE_ID_CARD));
                user.secrecyInfo.bankCardNo = cursor.getString(cursor.getColumnIndex(USER_SECRE_BANK_CARD));
                user.secrecyInfo.bankInfo = cursor.getString(cursor.getColumnIndex(USER_SECRE_BANK_INFO));

                user.grade.level = cursor.getInt(cursor.getColumnIndex(USER_GRADE_LEVEL));
                user.grade.experience = cursor.getDouble(cursor.getColumnIndex(USER_GRADE_EXP));
                user.grade.gold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_GOLD));
                user.grade.totalGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_TOTAL_GOLD));
                user.grade.weekGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_WEEK_GOLD));
                user.grade.weekUseGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_WEEK_USED_GOLD));
                user.grade.weekGetExp = cursor.getDouble(cursor.getColumnIndex(USER_GRADE_WEEK_EXP));
                user.lockTime = cursor.getLong(cursor.getColumnIndex(USER_LOCK_TIME));
                user.status = cursor.getInt(cursor.getColumnIndex(USER_LOGON_STATUS));
            }
            cursor.close();
        }
        // Because user starts as null and is set only inside the loop, a query with no matching
        // row returns null rather than an empty User.
        return user;
    }

    @Deprecated
    public User queryByUserId(Long serverUserId){
        User user = null;
        // String.valueOf turns the Long into the selection text, so a null serverUserId becomes
        // "null"; the sort is _id descending, the reverse of queryByLoginName.
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, USER_SERVER_ID + "=?", new String[]{String.valueOf(serverUserId)}, "_id" + " desc");
        if (cursor != null) {
            // As in queryByLoginName the last row visited wins, but with the descending order that
            // is the lowest _id: matches at _id 3 and 7 are visited as 7 then 3, and row 3 is
            // returned.
            while(cursor.moveToNext()){
                user = new User();
                user.id = cursor.getLong(cursor.getColumnIndex("_id"));
                user.loginName = cursor.getString(cursor.getColumnIndex(USER_LOGIN_NAME));
                user.nickName = cursor.getString(cursor.getColumnIndex(USER_NICK_NAME));
                user.plainPassword = cursor.getString(cursor.getColumnIndex(USER_PWD));
                user.phoneNo = cursor.getString(cursor.getColumnIndex(USER_PHONE));
                user.location = cursor.getString(cursor.getColumnIndex(USER_LOCATION));
                user.sex = cursor.getInt(cursor.getColumnIndex(USER_SEX));
                user.localCoverPath = cursor.getString(cursor.getColumnIndex(USER_AVATAR));
                user.localBackGroundPath = cursor.getString(cursor.getColumnIndex(USER_BG));
                user.isSvrDirty = cursor.getInt(cursor.getColumnIndex(USER_SVR_DIRTY)) == 1;
                user.registerDate = cursor.getLong(cursor.getColumnIndex(USER_REG_DATE));
                user.lastLoginDate = cursor.getLong(cursor.getColumnIndex(USER_LASTLOGIN_DATE));
                user.isManualLogout = cursor.getInt(cursor.getColumnIndex(USER_MANUAL_LOGOUT)) == 1;
                user.authType = cursor.getInt(cursor.getColumnIndex(USER_AUTH_TYPE));
                user.uid = cursor.getString(cursor.getColumnIndex(USER_AUTH_UID));
                user.email = cursor.getString(cursor.getColumnIndex(USER_EMAIL));
                user.cloudName = cursor.getString(cursor.getColumnIndex("user_cloud_name"));
                user.cloudPassword = cursor.getString(cursor.getColumnIndex("user_cloud_pass"));
                user.temporaryContact = cursor.getString(cursor.getColumnIndex(USER_TEMP_CONTACT));
                user.serverUserId = cursor.getLong(cursor.getColumnIndex(USER_SERVER_ID));

                user.secrecyInfo.realName = cursor.getString(cursor.getColumnIndex(USER_SECRE_REAL_NAME));
                user.secrecyInfo.idCardNo = cursor.getString(cursor.getColumnIndex(USER_SECRE_ID_CARD));
                user.secrecyInfo.bankCardNo = cursor.getString(cursor.getColumnIndex(USER_SECRE_BANK_CARD));
                user.secrecyInfo.bankInfo = cursor.getString(cursor.getColumnIndex(USER_SECRE_BANK_INFO));

                user.grade.level = cursor.getInt(cursor.getColumnIndex(USER_GRADE_LEVEL));
                user.grade.experience = cursor.getDouble(cursor.getColumnIndex(USER_GRADE_EXP));
                user.grade.gold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_GOLD));
                user.grade.totalGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_TOTAL_GOLD));
                user.grade.weekGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_WEEK_GOLD));
                user.grade.weekUseGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_WEEK_USED_GOLD));
                user.grade.weekGetExp = cursor.getDouble(cursor.getColumnIndex(USER_GRADE_WEEK_EXP));
                user.lockTime = cursor.getLong(cursor.getColumnIndex(USER_LOCK_TIME));
                user.status = cursor.getInt(cursor.getColumnIndex(USER_LOGON_STATUS));
            }
            // The cursor is closed whether or not any row matched, and the method then returns the
            // User from the last row visited, or null.
            cursor.close();
        }
        return user;
    }
}
