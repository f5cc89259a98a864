package com.bririrex.app.sdk.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bririrex.app.sdk.bz.album.provider.AlbumDao;
import com.bririrex.app.sdk.bz.album.provider.VImageDao;
import com.bririrex.app.sdk.bz.album.provider.VVideoDao;
import com.bririrex.app.sdk.bz.cache.model.AlbumRegistry;
import com.bririrex.app.sdk.bz.bootscreen.AppBootScreenDao;
import com.bririrex.app.sdk.bz.d.dao.VConfigDao;
import com.bririrex.app.sdk.bz.device.db.DeviceProvider;
import com.bririrex.app.sdk.bz.device.Device;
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
import com.bririrex.app.sdk.common.AlbumNameUtils;
import com.bririrex.app.sdk.model.DeviceModel;
import com.bririrex.app.sdk.provider.model.ColumnDef;
import com.bririrex.app.sdk.provider.model.WifiRecord;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Schema owner for ddp.db. DAO classes supply column lists to it, and the migration writes through
 * DeviceProvider and AlbumDao.
 */
public class DdpDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Kept so that migrateVcamDatabase can open a second helper on vcam.db and build the DAOs it
     * writes through.
     */
    private final Context context;
	public DdpDatabaseHelper(Context ctx) {
	    // Opens ddp.db with the default cursor factory at schema version 75. SQLiteOpenHelper runs
	    // onCreate or onUpgrade lazily, on the first getReadableDatabase or getWritableDatabase
	    // call. onUpgrade runs only when this number is higher than the version stored in an
	    // existing file, so a new column added to a DAO list reaches existing installs only after
	    // this number is raised.
	    super(ctx, "ddp.db", null, 75);
	    this.context = ctx;
	}

	/**
	 * Runs once, inside the helper's open transaction, when ddp.db has no stored version. After
	 * the CREATE statements it calls onUpgrade. By then every tableExists check succeeds, so only
	 * the column pass runs, adding any DAO-listed column that these CREATE statements lack. It
	 * then starts the vcam.db migration on a separate thread.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建设备表
		StringBuilder sb = new StringBuilder();
		// dev_uuid is the only NOT NULL column in the whole schema, apart from the primary keys,
		// so any insert into vdev that leaves it out fails.
		sb.append("CREATE TABLE vdev (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("logon_name VARCHAR,");
		sb.append("logon_pwd VARCHAR,");
		sb.append("version VARCHAR,");
		sb.append("dev_uuid VARCHAR NOT NULL,");
		sb.append("p2p_uuid VARCHAR,");
		sb.append("dev_name VARCHAR,");
		sb.append("ip_addr VARCHAR,");
		sb.append("dev_type TINYINT,");
		sb.append("dev_wifi_bssid VARCHAR,");
		sb.append("dev_wifi_ssid VARCHAR,");
		sb.append("dev_wifi_pwd VARCHAR,");
		sb.append("lastAccessDate BIGINT,");
		sb.append("mfgr VARCHAR,");
		sb.append("model VARCHAR,");
		sb.append("dev_update_url VARCHAR,");
		sb.append("mac_addr VARCHAR");
		sb.append(")");
		// Each statement is logged before it runs, so the log shows which one failed. If execSQL
		// throws, the open transaction rolls back and no version is stored, so onCreate runs again
		// from scratch on the next open.
		Logger.debug("VYDatabase", sb.toString());
		db.execSQL(sb.toString());
		// 创建长视频专辑表
		sb = new StringBuilder();
		sb.append("CREATE TABLE valbum (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("album_name VARCHAR,");
		sb.append("device_name VARCHAR,");
		sb.append("create_date BIGINT");
		sb.append(")");
		Logger.debug("VYDatabase", sb.toString());
		db.execSQL(sb.toString());
		// 创建视频数据表
		sb = new StringBuilder();
		sb.append("CREATE TABLE vvideo (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("file_path VARCHAR,");
		sb.append("file_size BIGINT,");
		sb.append("file_type TINYINT,");
		// To SQLite, TINYINT and BIGINT are only type names with INTEGER affinity, VARCHAR gives
		// TEXT affinity and DOUBLE gives REAL affinity. So a TINYINT column such as album_id holds
		// any 64-bit integer, not just 0 to 255.
		sb.append("album_id TINYINT,");
		sb.append("story_id TINYINT,");
		sb.append("new TINYINT,");
		sb.append("fave TINYINT,");
		sb.append("is_deleted TINYINT,");
		sb.append("is_down_finish TINYINT,");
		sb.append("location VARCHAR,");
		sb.append("longitude VARCHAR,");
		sb.append("latitude VARCHAR,");
		sb.append("create_date BIGINT,");
		sb.append("duration BIGINT,");
		sb.append("des VARCHAR,");
		sb.append("codeRate TINYINT");
		sb.append(")");
		Logger.debug("VYDatabase", sb.toString());
		db.execSQL(sb.toString());
		// 创建图片数据表
		sb = new StringBuilder();
		sb.append("CREATE TABLE vimage (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("file_path VARCHAR,");
		sb.append("file_size BIGINT,");
		sb.append("file_type TINYINT,");
		sb.append("album_id TINYINT,");
		sb.append("story_id TINYINT,");
		sb.append("is_new TINYINT,");
		sb.append("fave TINYINT,");
		sb.append("is_deleted TINYINT,");
		sb.append("is_down_finish TINYINT,");
		sb.append("location VARCHAR,");
		sb.append("longitude VARCHAR,");
		sb.append("latitude VARCHAR,");
		sb.append("create_date BIGINT,");
		sb.append("des VARCHAR,");
		sb.append("attachVideoName VARCHAR");
		sb.append(")");
		Logger.debug("VYDatabase", sb.toString());
		db.execSQL(sb.toString());

		// 创建升级信息表
		sb = new StringBuilder();
		// The vupdate table, like vdev, valbum, vvideo, vimage and vconfig, is created only here.
		// onUpgrade has no CREATE fallback for these six tables.
		sb.append("CREATE TABLE vupdate (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("up_model VARCHAR,");
		sb.append("up_version VARCHAR,");
		sb.append("up_des VARCHAR,");
		sb.append("up_des_en VARCHAR,");
		sb.append("up_des_fr VARCHAR,");
		sb.append("up_des_cn VARCHAR,");
		sb.append("up_des_cnt VARCHAR,");
		sb.append("up_des_it VARCHAR,");
		sb.append("up_des_pt VARCHAR,");
		sb.append("up_des_es VARCHAR,");//西班牙文
		sb.append("up_des_ru VARCHAR,");
		sb.append("up_des_de VARCHAR,");//德文
		sb.append("download_url VARCHAR,");
		sb.append("local_path VARCHAR,");
		sb.append("file_name VARCHAR,");
		sb.append("file_size BIGINT,");
		sb.append("block_id VARCHAR,");
		sb.append("block_down_size VARCHAR,");
		sb.append("md5_code VARCHAR,");
		sb.append("is_download TINYINT,");
		sb.append("dev_type TINYINT");
		sb.append(")");
		Logger.debug("VYDatabase", sb.toString());
		db.execSQL(sb.toString());

		// 创建配置表
		sb = new StringBuilder();
		sb.append("CREATE TABLE vconfig (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("language_tag VARCHAR,");
		sb.append("country_tag VARCHAR,");
		sb.append("is_auto_down TINYINT,");
		sb.append("isDownFull1080p TINYINT,");
		sb.append("isSupportNativePlay TINYINT,");
		sb.append("isSupportThumb TINYINT,");
		sb.append("is_show_palyer_dial TINYINT,");
		sb.append("appStorageSize BIGINT,");
		sb.append("appStoragePath VARCHAR,");
		sb.append("appUseTimes TINYINT,");
		sb.append("crashNum TINYINT");
		sb.append(")");
		Logger.debug("VYDatabase", sb.toString());
		db.execSQL(sb.toString());

		// 创建user表
		sb = new StringBuilder();
		// The same DDL is repeated as a separate string in onUpgrade, so a change to a table here
		// must be made there too. Otherwise databases that gain the table through an upgrade get a
		// different shape.
		sb.append("CREATE TABLE user (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("user_login_name VARCHAR,");
		sb.append("user_nick_name VARCHAR,");
		sb.append("user_pwd VARCHAR,");
		sb.append("user_phone VARCHAR,");
		sb.append("user_location VARCHAR,");
		sb.append("user_sex TINYINT,");
		sb.append("user_role_id TINYINT,");
		sb.append("user_avatar VARCHAR,");
		sb.append("user_svr_dirty TINYINT,");
		sb.append("user_reg_date BIGINT,");
		sb.append("user_temp_contact VARCHAR,");
		sb.append("user_server_id BIGINT,");
		sb.append("user_lastlogin_date BIGINT");
		sb.append(")");
		Logger.debug("VYDatabase", sb.toString());
		db.execSQL(sb.toString());

		// 创建uuid表
		sb = new StringBuilder();
		sb.append("CREATE TABLE uuid (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("uuid VARCHAR,");
		sb.append("bindmac VARCHAR,");
		sb.append("status TINYINT");
		sb.append(")");
		Logger.debug("VYDatabase", sb.toString());
		db.execSQL(sb.toString());

		// 创建track表
		sb = new StringBuilder();
		sb.append("CREATE TABLE track (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("thumb_url VARCHAR,");
		sb.append("start_pos VARCHAR,");
		sb.append("end_pos VARCHAR,");
		sb.append("gps_path VARCHAR,");
		sb.append("device_bssid VARCHAR,");
		sb.append("total_time BIGINT,");
		sb.append("avg_speed BIGINT,");
		sb.append("peak_speed BIGINT,");
		sb.append("total_mileage BIGINT,");
		sb.append("score_drive TINYINT,");
		sb.append("top_elevation TINYINT,");
		sb.append("average_elevation TINYINT,");
		sb.append("add_elevation TINYINT");
		sb.append(")");
		Logger.debug("VYDatabase", sb.toString());
		db.execSQL(sb.toString());

		// 创建trackpoint表
		sb = new StringBuilder();
		sb.append("CREATE TABLE trackpoint (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("point_type TINYINT,");
		sb.append("gps_type TINYINT,");
		sb.append("latitude DOUBLE,");
		sb.append("longitude DOUBLE,");
		sb.append("time BIGINT,");
		sb.append("speed TINYINT,");
		sb.append("elevation TINYINT,");
		sb.append("location VARCHAR,");
		sb.append("img_loca_name VARCHAR,");
		sb.append("img_remote_path VARCHAR,");
		sb.append("average_color VARCHAR,");
		sb.append("car_property_data VARCHAR,");
		sb.append("dev_bssid VARCHAR");
		sb.append(")");
		Logger.debug("VYDatabase", sb.toString());
		db.execSQL(sb.toString());

		// 创建story表
		sb = new StringBuilder();
		sb.append("CREATE TABLE story (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("title VARCHAR,");
		sb.append("des VARCHAR,");
		sb.append("enshrineCount BIGINT,");
		sb.append("create_time BIGINT,");
		sb.append("track_id BIGINT,");
		sb.append("track_file_size BIGINT,");
		sb.append("location VARCHAR");
		sb.append(")");
		Logger.debug("VYDatabase", sb.toString());
		db.execSQL(sb.toString());

		// 创建互动消息表
		sb = new StringBuilder();
		sb.append("CREATE TABLE interact (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("msgId BIGINT,");
		sb.append("themeId BIGINT,");
		sb.append("interactContent VARCHAR,");
		sb.append("msgCreatTime BIGINT,");
		sb.append("authorId BIGINT,");
		sb.append("targetUserId BIGINT,");
		sb.append("ownerUserId BIGINT,");
		sb.append("msgIsNew TINYINT");
		sb.append(")");
		Logger.debug("VYDatabase", sb.toString());
		db.execSQL(sb.toString());

		// 创建推送消息表
		sb = new StringBuilder();
		sb.append("CREATE TABLE push (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("targetUserId BIGINT,");
		sb.append("pushId VARCHAR,");
		sb.append("msgId BIGINT,");
		sb.append("msgType TINYINT,");
		sb.append("msgContent VARCHAR,");
		sb.append("msgTheme VARCHAR,");
		sb.append("msgLink VARCHAR,");
		sb.append("isPrivate TINYINT,");
		sb.append("msgIsViewed TINYINT,");
		sb.append("userLoginName VARCHAR,");
		sb.append("msgIsNew TINYINT,");
		sb.append("msgCreatTime BIGINT");
		sb.append(")");
		Logger.debug("VYDatabase", sb.toString());
		db.execSQL(sb.toString());

		// 创建反馈表
		sb = new StringBuilder();
		sb.append("CREATE TABLE feedback (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("userId BIGINT,");
		sb.append("feedbackId BIGINT,");
		sb.append("type TINYINT,");
		sb.append("feedbackDes VARCHAR,");
		sb.append("msgCommitTime BIGINT,");
		sb.append("status VARCHAR,");
		sb.append("userLoginName VARCHAR,");
		sb.append("faqLink VARCHAR,");
		sb.append("msgCount TINYINT");
		sb.append(")");
		Logger.debug("VYDatabase", sb.toString());
		db.execSQL(sb.toString());

		// 创建反馈消息表
		sb = new StringBuilder();
		sb.append("CREATE TABLE feedbackmsg (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("msgId BIGINT,");
		sb.append("themeId BIGINT,");
		sb.append("interactContent VARCHAR,");
		sb.append("authLoginName VARCHAR,");
		sb.append("msgCreatTime BIGINT,");
		sb.append("authorId BIGINT,");
		sb.append("targetUserId BIGINT,");
		sb.append("msgIsNew TINYINT");
		sb.append(")");
		Logger.debug("VYDatabase", sb.toString());
		db.execSQL(sb.toString());

		// 创建用户已购套餐表
		sb = new StringBuilder();
		sb.append("CREATE TABLE boughtrateplan (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("rateplan_simcard_iccid VARCHAR,");//已购套餐实体卡iccid
		sb.append("rateplan_effective_date BIGINT,");//已购套餐生效日期
		sb.append("rateplan_expiry_date BIGINT,");//已购套餐失效日期
		sb.append("rateplan_flow DOUBLE,");//已购套餐购买流量
		sb.append("rateplan_price DOUBLE,");//已购套餐购买价格
		sb.append("rateplan_type TINYINT");//已购套餐类型
		sb.append(")");
		Logger.debug("VYDatabase", sb.toString());
		db.execSQL(sb.toString());

		// 创建App开屏广告表
		sb = new StringBuilder();
		sb.append("CREATE TABLE appbootscreen (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("show_time BIGINT,");//显示时长
		sb.append("start_time BIGINT,");//有效开始时间
		sb.append("end_time BIGINT,");//失效时间
		sb.append("ad_image VARCHAR,");//广告图片远程下载地址
		sb.append("is_use TINYINT,");//是否启用
		sb.append("res_type TINYINT");
		sb.append(")");
		Logger.debug("VYDatabase", sb.toString());
		db.execSQL(sb.toString());

		// 创建本地存储用户使用行为bean表
		sb = new StringBuilder();
		sb.append("CREATE TABLE localsaveuseroptbean (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("user_server_id BIGINT,");//用户ID
		sb.append("dev_uuid VARCHAR,");//设备UUID
		sb.append("operate_type TINYINT,");//操作类型
		sb.append("is_sync_server TINYINT");//是否同步到服务器
		sb.append(")");
		Logger.debug("VYDatabase", sb.toString());
		db.execSQL(sb.toString());

		// 创建设备用户权限model表
		sb = new StringBuilder();
		sb.append("CREATE TABLE devuserauthoritymodel (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("dev_uuid VARCHAR,");
		sb.append("user_id BIGINT,");
		sb.append("user_nickname VARCHAR");
		sb.append(")");
		Logger.debug("VYDatabase", sb.toString());
		db.execSQL(sb.toString());

		// 创建点击按钮的统计表
		sb = new StringBuilder();
		// statisticcount and statisticstatus are the last tables created. Their column lists come
		// from getters named getEmptyList, and an empty list makes addMissingColumns return at
		// once.
		sb.append("CREATE TABLE statisticcount (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("name VARCHAR,");//点击按钮的名称
		sb.append("code BIGINT,");//点击按钮的需要上传的编码
		sb.append("config_type BIGINT,");
		sb.append("count BIGINT,");

		sb.append("date BIGINT,");//点击按钮当时的日期
		sb.append("is_need_update TINYINT");//是否需要上传服务器
		sb.append(")");
		Logger.debug("VYDatabase", sb.toString());
		db.execSQL(sb.toString());

		// 创建统计状态表
		sb = new StringBuilder();
		sb.append("CREATE TABLE statisticstatus (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("name VARCHAR,");//该条目按钮对应的文件中的名称
		sb.append("code BIGINT,");//点击按钮的需要上传的编码
		sb.append("config_type BIGINT,");
		sb.append("uuid VARCHAR,");
		sb.append("type BIGINT,");//连接设备点击的类型
		sb.append("config_value VARCHAR,");//配置值
		sb.append("is_need_update TINYINT");//是否需要上传服务器
		sb.append(")");
		Logger.debug("VYDatabase", sb.toString());
		db.execSQL(sb.toString());
		// 补充各表新增的列
        onUpgrade(db, 75, 75);
		
		// 迁移旧的vcam数据库
		new Thread("db_update_thread"){
		    // The thread is started and not joined, so onCreate returns, and the open transaction
		    // commits, without waiting for the migration. Nothing signals the migration's
		    // completion to other code.
		    @Override
		    public void run() {
		        // Delays the start of the migration by 200 ms. Nothing else orders it against
		        // other database work.
		        TimeUtils.sleep(200L);
                // Runs on the background thread. Any exception inside the vcam.db open is caught
                // and logged there, so it cannot reach onCreate.
                migrateVcamDatabase();
		    }
		}.start();
	}

	/**
	 * oldVersion and newVersion are only logged. Every upgrade, from any older version, does the
	 * same work: create the missing tables, then add the missing columns. Once every table and
	 * column exists, running it again issues no DDL.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Logger.debug("VYDatabase", "onUpgrade oldversion:" + oldVersion + " to newVersion:" + newVersion);
	    // Each guarded block creates its table only when sqlite_master has no table of exactly
	    // that name. This covers databases made by older versions that predate the table.
	    if(!tableExists(db, "user")){
	        StringBuilder sb = new StringBuilder();
	        // 创建user表
	        sb.append("CREATE TABLE user (");
	        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
	        sb.append("user_login_name VARCHAR,");
	        sb.append("user_nick_name VARCHAR,");
	        sb.append("user_pwd VARCHAR,");
	        sb.append("user_phone VARCHAR,");
	        sb.append("user_location VARCHAR,");
	        sb.append("user_sex TINYINT,");
	        sb.append("user_role_id TINYINT,");
	        sb.append("user_avatar VARCHAR,");
	        sb.append("user_svr_dirty TINYINT,");
	        sb.append("user_reg_date BIGINT,");
	        sb.append("user_temp_contact VARCHAR,");
	        sb.append("user_server_id BIGINT,");
	        sb.append("user_lastlogin_date BIGINT");
	        sb.append(")");
	        db.execSQL(sb.toString());
	    }
	    // The uuid table holds uuid, bindmac and status. Its later columns come from DevUuidDao in
	    // the column pass below.
	    if(!tableExists(db, "uuid")){
	        StringBuilder sb = new StringBuilder();
	        // 创建uuid表
	        sb.append("CREATE TABLE uuid (");
	        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
	        sb.append("uuid VARCHAR,");
	        sb.append("bindmac VARCHAR,");
	        sb.append("status TINYINT");
	        sb.append(")");
	        db.execSQL(sb.toString());
	    }
	    if(!tableExists(db, "track")){
	        StringBuilder sb = new StringBuilder();
	        // 创建track表
	        sb.append("CREATE TABLE track (");
	        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
	        sb.append("thumb_url VARCHAR,");
	        sb.append("start_pos VARCHAR,");
	        sb.append("end_pos VARCHAR,");
	        sb.append("gps_path VARCHAR,");
	        sb.append("device_bssid VARCHAR,");
	        sb.append("total_time BIGINT,");
	        sb.append("avg_speed BIGINT,");
	        sb.append("peak_speed BIGINT,");
	        sb.append("total_mileage BIGINT,");
	        sb.append("score_drive TINYINT,");
	        sb.append("top_elevation TINYINT,");
	        sb.append("average_elevation TINYINT,");
	        sb.append("add_elevation TINYINT");
	        sb.append(")");
	        db.execSQL(sb.toString());
	    }
	    if(!tableExists(db, "trackpoint")){
	        StringBuilder sb = new StringBuilder();
	        // 创建trackpoint表
	        sb.append("CREATE TABLE trackpoint (");
	        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
	        sb.append("point_type TINYINT,");
	        sb.append("gps_type TINYINT,");
	        sb.append("latitude DOUBLE,");
	        sb.append("longitude DOUBLE,");
	        sb.append("time BIGINT,");
	        sb.append("speed TINYINT,");
	        sb.append("elevation TINYINT,");
	        sb.append("location VARCHAR,");
	        sb.append("img_loca_name VARCHAR,");
	        sb.append("img_remote_path VARCHAR,");
	        sb.append("average_color VARCHAR,");
	        sb.append("car_property_data VARCHAR,");
	        sb.append("dev_bssid VARCHAR");
	        sb.append(")");
	        db.execSQL(sb.toString());
	    }
	    if(!tableExists(db, "story")){
	        StringBuilder sb = new StringBuilder();
	        // 创建story表
	        sb.append("CREATE TABLE story (");
	        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
	        sb.append("title VARCHAR,");
	        sb.append("des VARCHAR,");
	        sb.append("enshrineCount BIGINT,");
	        sb.append("create_time BIGINT,");
	        sb.append("track_id BIGINT,");
	        sb.append("track_file_size BIGINT,");
	        sb.append("location VARCHAR");
	        sb.append(")");
	        db.execSQL(sb.toString());
	    }
	    if(!tableExists(db, "interact")){
	        StringBuilder sb = new StringBuilder();
	        // 创建互动消息表
	        sb.append("CREATE TABLE interact (");
	        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
	        sb.append("msgId BIGINT,");
	        sb.append("themeId BIGINT,");
	        sb.append("interactContent VARCHAR,");
	        sb.append("msgCreatTime BIGINT,");
	        sb.append("authorId BIGINT,");
	        sb.append("targetUserId BIGINT,");
	        sb.append("ownerUserId BIGINT,");
	        sb.append("msgIsNew TINYINT");
	        sb.append(")");
	        db.execSQL(sb.toString());
	    }

	    if(!tableExists(db, "push")){
	        StringBuilder sb = new StringBuilder();
	        // 创建推送消息表
	        sb.append("CREATE TABLE push (");
	        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
	        sb.append("targetUserId BIGINT,");
	        sb.append("pushId VARCHAR,");
	        sb.append("msgId BIGINT,");
	        sb.append("msgType TINYINT,");
	        sb.append("msgContent VARCHAR,");
	        sb.append("msgTheme VARCHAR,");
	        sb.append("msgLink VARCHAR,");
	        sb.append("isPrivate TINYINT,");
	        sb.append("msgIsViewed TINYINT,");
	        sb.append("userLoginName VARCHAR,");
	        sb.append("msgIsNew TINYINT,");
	        sb.append("msgCreatTime BIGINT");
	        sb.append(")");
	        db.execSQL(sb.toString());
	    }

	    if(!tableExists(db, "feedback")){
	        StringBuilder sb = new StringBuilder();
	        // 创建反馈表
	        sb.append("CREATE TABLE feedback (");
	        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
	        sb.append("userId BIGINT,");
	        sb.append("feedbackId BIGINT,");
	        sb.append("type TINYINT,");
	        sb.append("feedbackDes VARCHAR,");
	        sb.append("msgCommitTime BIGINT,");
	        sb.append("status VARCHAR,");
	        sb.append("userLoginName VARCHAR,");
	        sb.append("faqLink VARCHAR,");
	        sb.append("msgCount TINYINT");
	        sb.append(")");
	        db.execSQL(sb.toString());
	    }

	    if(!tableExists(db, "feedbackmsg")){
	        StringBuilder sb = new StringBuilder();
	        // 创建反馈消息表
	        sb.append("CREATE TABLE feedbackmsg (");
	        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
	        sb.append("msgId BIGINT,");
	        sb.append("themeId BIGINT,");
	        sb.append("interactContent VARCHAR,");
	        sb.append("authLoginName VARCHAR,");
	        sb.append("msgCreatTime BIGINT,");
	        sb.append("authorId BIGINT,");
	        sb.append("targetUserId BIGINT,");
	        sb.append("msgIsNew TINYINT");
	        sb.append(")");
	        db.execSQL(sb.toString());
	    }
	    // The last six guarded tables, starting here, get their inline column comments from the
	    // matching CREATE statements in onCreate. The statements here are separate copies of those
	    // strings.
	    if(!tableExists(db, "boughtrateplan")){
            StringBuilder sb = new StringBuilder();
            // 创建用户已购套餐表
            sb.append("CREATE TABLE boughtrateplan (");
            sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append("rateplan_simcard_iccid VARCHAR,");//已购套餐实体卡iccid
            sb.append("rateplan_effective_date BIGINT,");//已购套餐生效日期
            sb.append("rateplan_expiry_date BIGINT,");//已购套餐失效日期
            sb.append("rateplan_flow DOUBLE,");//已购套餐购买流量
            sb.append("rateplan_price DOUBLE,");//已购套餐购买价格
            sb.append("rateplan_type TINYINT");//已购套餐类型
            sb.append(")");
            db.execSQL(sb.toString());
        }
	    if(!tableExists(db, "appbootscreen")){
            StringBuilder sb = new StringBuilder();
            // 创建App开屏广告表
            sb.append("CREATE TABLE appbootscreen (");
            sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append("show_time BIGINT,");//显示时长
            sb.append("start_time BIGINT,");//有效开始时间
            sb.append("end_time BIGINT,");//失效时间
            sb.append("ad_image VARCHAR,");//广告图片远程下载地址
            sb.append("is_use TINYINT,");//是否启用
            sb.append("res_type TINYINT");
            sb.append(")");
            db.execSQL(sb.toString());
        }
	    if(!tableExists(db, "localsaveuseroptbean")){
            StringBuilder sb = new StringBuilder();
            // 创建本地存储用户使用行为bean表
            sb.append("CREATE TABLE localsaveuseroptbean (");
            sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append("user_server_id BIGINT,");//用户ID
            sb.append("dev_uuid VARCHAR,");//设备UUID
            sb.append("operate_type TINYINT,");//操作类型
            sb.append("is_sync_server TINYINT");//是否同步到服务器
            sb.append(")");
            db.execSQL(sb.toString());
         }
	    
	    if(!tableExists(db, "devuserauthoritymodel")){
            StringBuilder sb = new StringBuilder();
            // 创建设备用户权限model表
            sb.append("CREATE TABLE devuserauthoritymodel (");
            sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append("dev_uuid VARCHAR,");//设备UUID
            sb.append("user_id BIGINT,");//用户id
            sb.append("user_nickname VARCHAR");//用户nickname
            sb.append(")");
            db.execSQL(sb.toString());
         }
	    
	    if(!tableExists(db, "statisticcount")){
            StringBuilder sb = new StringBuilder();
            // 创建点击按钮的统计表
            sb.append("CREATE TABLE statisticcount (");
            sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append("name VARCHAR,");//点击按钮的名称
            sb.append("code BIGINT,");//点击按钮的需要上传的编码
            sb.append("config_type BIGINT,");
            sb.append("count BIGINT,");
            sb.append("date BIGINT,");//点击按钮当时的日期
            sb.append("is_need_update TINYINT");
            sb.append(")");
            db.execSQL(sb.toString());
         }
	    if(!tableExists(db, "statisticstatus")){
            StringBuilder sb = new StringBuilder();
            // 创建统计状态表
            sb.append("CREATE TABLE statisticstatus (");
            sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append("name VARCHAR,");//该条目按钮对应的文件中的名称
            sb.append("code BIGINT,");//点击按钮的需要上传的编码
            sb.append("config_type BIGINT,");
            sb.append("uuid VARCHAR,");
            sb.append("type BIGINT,");//连接设备点击的类型
            sb.append("config_value VARCHAR,");//配置值
            sb.append("is_need_update TINYINT");
            sb.append(")");
            db.execSQL(sb.toString());
         }
	    
	    List<ColumnDef> colums;
	    // Each DAO's list decides which columns a table gains. For existing rows, SQLite fills a
	    // new column with its DEFAULT value, or with NULL when no default is given.
	    colums = DeviceProvider.getColumns();
	    addMissingColumns(db, "vdev", colums);
	    
	    colums = AlbumDao.getColumns();
        addMissingColumns(db, "valbum", colums);
        
        colums = VVideoDao.getColumns();
        addMissingColumns(db, "vvideo", colums);
       
        colums = VImageDao.getColumns();
        addMissingColumns(db, "vimage", colums);
        
        colums = UpdateInfoProvider.getColumns();
        addMissingColumns(db, "vupdate", colums);
        
        colums = VConfigDao.getColumns();
        addMissingColumns(db, "vconfig", colums);
        
        // For the user table the list comes from getNewAddColumns, not getColumns. Only columns in
        // that list are checked and added.
        colums = UserDao.getNewAddColumns();
        addMissingColumns(db, "user", colums);
        
        colums = DevUuidDao.getColumns();
        addMissingColumns(db, "uuid", colums);
        
        colums = MotionTrackProvider.getColumnDefs();
        addMissingColumns(db, "track", colums);
        
        // If createEmptyList returns an empty list, addMissingColumns returns at once and
        // trackpoint keeps only its CREATE columns.
        colums = TrackPointDao.createEmptyList();
        addMissingColumns(db, "trackpoint", colums);
        
        colums = ResfragDao.getExtraColumns();
        addMissingColumns(db, "story", colums);
        
        colums = InteractMsgDao.getColumns();
        addMissingColumns(db, "interact", colums);

        colums = PushMsgDao.getColumns();
        addMissingColumns(db, "push", colums);

        colums = FeedbackDao.getColumns();
        addMissingColumns(db, "feedback", colums);

        colums = FeedbackMsgDao.getColumns();
        addMissingColumns(db, "feedbackmsg", colums);

        colums = BoughtRatePlanDao.getColumns();
        addMissingColumns(db, "boughtrateplan", colums);

        colums = AppBootScreenDao.getColumns();
        addMissingColumns(db, "appbootscreen", colums);

        colums = LocalSaveUserOptDao.getColumns();
        addMissingColumns(db, "localsaveuseroptbean", colums);
        
        colums = DevUserAuthorityDao.getColumns();
        addMissingColumns(db, "devuserauthoritymodel", colums);
        
        // Both statistics tables take their lists from getEmptyList. An empty result adds nothing
        // to statisticcount or statisticstatus.
        colums = StatisticCountDao.getEmptyList();
        addMissingColumns(db, "statisticcount", colums);
        
        colums = StatisticStatusDao.getEmptyList();
        addMissingColumns(db, "statisticstatus", colums);
        
	}

	/**
	 * Opening vcam.db through a throwaway helper at version 88 is what triggers the migration. A
	 * missing file runs onCreate. A file at a lower version runs onUpgrade. A file already at 88
	 * runs neither, so the migration does not repeat. A file above 88 hits the default
	 * onDowngrade, which throws, and the catch below logs it.
	 */
	private void migrateVcamDatabase(){
	    SQLiteOpenHelper vyouDbHelper = new SQLiteOpenHelper(context, "vcam.db", null, 88){
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Reads every vwifi row into memory before anything is written to ddp.db. The read
                // finishes, and the cursor closes, before the DAOs are used.
                Cursor result = null;
                ArrayList<WifiRecord> wifiList = new ArrayList<WifiRecord>();
                try {
                    // When vwifi does not exist, for example in a brand-new vcam.db, rawQuery
                    // throws. The catch then leaves wifiList empty, so nothing is migrated.
                    result = db.rawQuery("select * from vwifi", new String[] {});
                    if (result != null) {
                        while (result.moveToNext()) {
                            WifiRecord ci = new WifiRecord();
                            // getColumnIndex returns -1 for an absent column, and reading at -1
                            // fails. The exception ends the loop, and the rows read before it stay
                            // in wifiList.
                            ci.bssid = result
                                    .getString(result.getColumnIndex("bssid"));
                            ci.ssid = result.getString(result
                                    .getColumnIndex("ssid"));
                            ci.pwd = result
                                    .getString(result.getColumnIndex("pwd"));
                            // Only a stored value of 1 marks the default connection. 0, 2 or any
                            // other value reads as false, and such rows are skipped below.
                            ci.defaultConnect = result.getInt(result
                                    .getColumnIndex("defaultConnect")) == 1;
                            wifiList.add(ci);
                        }
                    }
                } catch (Exception e) {
                    // Errors here are logged and swallowed. The loop below and the DROP statements
                    // still run with whatever rows were collected.
                    Logger.error("VYDatabase", "do DB CopyAndUpdate...", e);
                } finally {
                    if (result != null && !result.isClosed())
                        result.close();
                }
                // Built with the outer helper's context. These DAOs carry the migrated data into
                // the app's current storage.
                DeviceProvider deviceDao = new DeviceProvider(context);
                AlbumDao albumDao = new AlbumDao(context);
                // Each vwifi row with defaultConnect set yields one device and one album. For
                // example, three rows of which one has defaultConnect set to 1 give one
                // insertDevice and one insertAlbum call. Duplicate default rows give duplicate
                // devices and albums.
                for (WifiRecord ci : wifiList) {
                    Logger.debug("VYDatabase",ci + "");
                    if(ci.defaultConnect){
                        Device device = new Device(com.bririrex.app.sdk.transport.config.TransportSettings.deviceHost("203.0.113.1"));
                        
                        // The saved Wi-Fi credentials become the device's BSSID, SSID and
                        // password. Vendor and model come from DeviceModel.VYOU_WIFI_NOR.
                        device.bssid = ci.bssid;
                        device.ssid = ci.ssid;
                        device.password = ci.pwd;
                        device.brand = DeviceModel.VYOU_WIFI_NOR.vendor;
                        device.devType = 1;
                        device.model = DeviceModel.VYOU_WIFI_NOR.model;
                        // This later assignment wins. The device type stored by insertDevice is
                        // DeviceModel.VYOU_WIFI_NOR.type, not the 1 set two lines above.
                        device.devType = DeviceModel.VYOU_WIFI_NOR.type;
                        
                        // The device is inserted before its album. The album is linked only
                        // through the BSSID copied into devName, not through a row id.
                        deviceDao.insertDevice(device);
                        
                        AlbumRegistry ar = new AlbumRegistry();
                        // The album name is derived from the device's SSID, and the album is tied
                        // to the device by its BSSID, stored in devName.
                        ar.name = AlbumNameUtils.getAlbumName(device.ssid, device);
                        ar.devName = device.bssid;
                        // The album's creation time is the moment of migration, in milliseconds
                        // since the epoch, not any time read from vcam.db.
                        ar.createTime = System.currentTimeMillis();
                        albumDao.insertAlbum(ar);
                    }

                }
                
                // These drops run on vcam.db whether or not the vwifi read succeeded. IF EXISTS
                // keeps them from failing on a fresh file. Once vwifi is gone, any later run of
                // this onUpgrade finds nothing to migrate.
                db.execSQL("DROP TABLE IF EXISTS vvideo");
                db.execSQL("DROP TABLE IF EXISTS vimg");
                db.execSQL("DROP TABLE IF EXISTS vconf");
                db.execSQL("DROP TABLE IF EXISTS updateinfo");
                db.execSQL("DROP TABLE IF EXISTS vdev");
                db.execSQL("DROP TABLE IF EXISTS vwifi");
                
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                // Delegates to the same routine, so a newly created vcam.db goes through the
                // failed vwifi read and the drops that find nothing. The file is left at version
                // 88 with no app tables, which stops the migration on later opens.
                onUpgrade(db, 44, 44);
            }
	    };
	   
	    // The database is opened only to fire onCreate or onUpgrade, then closed at once. Any
	    // error from either callback, or from the open itself, is caught and logged here.
	    try{
	        // getReadableDatabase creates the file if it is absent, and runs the helper callbacks
	        // inside a transaction before returning.
	        SQLiteDatabase db = vyouDbHelper.getReadableDatabase();
	        db.close();
	    }catch(Exception e){
	        Logger.warn("VYDatabase", "close db exception", e);
	    }
	}
	
    /**
     * A null db, table or list, or an empty list, is a no-op. Each column absent from the table is
     * added as nullable, with a DEFAULT clause only when defaultValue is set. For example, a
     * column named foo of type TINYINT with default 0 gives "ALTER TABLE t ADD foo TINYINT NULL
     * DEFAULT 0". The name and type are concatenated into the SQL as they stand; a String
     * default is written as a quoted SQL string literal ("" gives DEFAULT '').
     */
    private void addMissingColumns(SQLiteDatabase db, String table,
            List<ColumnDef> colums) {
        if (db == null || table == null || colums == null || colums.isEmpty())
            return;
        String sql;
        for (ColumnDef colu : colums) {
            // The match ignores case, so a DAO entry named Foo is skipped when the table already
            // has foo. SQLite would reject adding it anyway.
            if(!columnExists(db, table, colu.name)){
                sql = "ALTER TABLE " + table + " ADD " + colu.name + " " +
                      colu.type + " NULL";
                if(colu.defaultValue instanceof String)
                     sql += " DEFAULT '" + ((String) colu.defaultValue).replace("'", "''") + "'";
                else if(colu.defaultValue!=null)
                     sql += " DEFAULT " + colu.defaultValue;
                Logger.debug("VYDatabase",sql);
                db.execSQL(sql);
            }
        }
    }
    
    /**
     * A column counts as present when PRAGMA table_info lists a column whose name equals the
     * given name, ignoring case as SQLite does. A query error is logged and reported as not present.
     */
    private boolean columnExists(SQLiteDatabase db, String table,
            String column) {
        boolean res = false;
        Cursor result = null;
        try {
            result = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            if (result != null) {
                int nameIndex = result.getColumnIndex("name");
                while (result.moveToNext()) {
                    if (column.equalsIgnoreCase(result.getString(nameIndex))) {
                        res = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("VYDatabase", "checkColumnExists2..." + e.getMessage());
        } finally {
            if (result != null && !result.isClosed())
                result.close();
        }
        return res;
    }
    
    /**
     * Returns true only when sqlite_master lists a table whose name equals the argument exactly,
     * case included, unlike columnExists. Any query error is logged and reported as false.
     */
    private boolean tableExists(SQLiteDatabase db, String table){
        boolean res = false;
        Cursor result = null;
        try {
            // The scan stops at the first match. ORDER BY only fixes the order in which names are
            // compared and does not change the result.
            result = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name;",null);
            if (result != null) {
                while(result.moveToNext()){
                    String tableName =  result.getString(result.getColumnIndex("name"));
                    // table must not be null here, since equals is called on it. A null name read
                    // from the cursor simply fails to match.
                    if(table.equals(tableName)){
                        res = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("VYDatabase", "checkTableExists2..." + e.getMessage());
        } finally {
            if (result != null && !result.isClosed())
                result.close();
        }
        return res;
    }
}
