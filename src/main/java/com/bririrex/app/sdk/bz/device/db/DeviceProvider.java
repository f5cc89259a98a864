/*
 * Stores Device objects as rows behind CONTENT_URI through the ContentResolver, and maps rows back
 * into Device objects. insertDevice, updateDevice and updateDeviceByBssid each turn a whole Device
 * into ContentValues with the same column mapping. cursorToDevices does the reverse, and every
 * query method in this class passes its Cursor through it. Rows are matched in two ways:
 * updateDevice uses the _id held in device.mode, which insertDevice and cursorToDevices fill in,
 * while the narrow update, delete and query methods use dev_wifi_bssid and act on every row that
 * shares it. Many columns hold fields whose names differ from the column names, so each put and
 * its matching cursor read must be changed together.
 */
package com.bririrex.app.sdk.bz.device.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.AlbumRegistry;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.service.CameraBrand;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.provider.BaseDao;
import com.bririrex.app.sdk.provider.ProviderContract;
import com.bririrex.app.sdk.provider.model.ColumnDef;
import com.bririrex.app.sdk.utils.udp.WifiUtils;
import com.bririrex.app.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * camera类数据provider
 *
 */
public class DeviceProvider extends BaseDao {
	/**
	 * Every read and write in this class goes to this URI, built from ProviderContract.baseUri
	 * with one extra path segment, device.
	 */
	public static final Uri CONTENT_URI = ProviderContract.baseUri.buildUpon().appendPath("device").build();

	/**
	 * Generic BaseDao entry point. The argument is cast to Device, so any other type throws
	 * ClassCastException. No album registry is made here, because the one-argument insertDevice
	 * passes false.
	 */
	@Override
	public void insert(Object obj) {
		insertDevice((Device) obj);
	}

	/**
	 * Generic update entry point that forwards to updateDevice. The row is therefore matched by
	 * the _id in device.mode, not by bssid, and the result is the number of rows changed.
	 */
	@Override
	public int update(Object obj) {
		return updateDevice((Device) obj);
	}

	/**
	 * The context is handed to BaseDao, and every method here reaches the table through
	 * mContext.getContentResolver().
	 */
	public DeviceProvider(Context context) {
	    super(context);
    }

	/**
	 * Builds a new list on each call that describes extra columns of the device table by name, SQL
	 * type and a third value. The keys used in the ContentValues puts and the cursor reads below
	 * must stay equal to these names.
	 */
	public static List<ColumnDef> getColumns(){
		List<ColumnDef> columns = new ArrayList<ColumnDef>();
		columns.add(new ColumnDef("need_down_num", "TINYINT", null));
		columns.add(new ColumnDef("last_login", "TINYINT", null));
		columns.add(new ColumnDef("dev_cover_path", "VARCHAR", null));
		columns.add(new ColumnDef("dev_binded_phone_imei", "VARCHAR", null));
		columns.add(new ColumnDef("total_run_time", "TINYINT", null));
		columns.add(new ColumnDef("dev_update_url", "VARCHAR", null));
		columns.add(new ColumnDef("dev_track_total_time", "BIGINT", null));
		columns.add(new ColumnDef("dev_track_total_mileage", "BIGINT", null));
		columns.add(new ColumnDef("dev_track_avg_speed", "BIGINT", null));
		columns.add(new ColumnDef("dev_last_location_gpsrmc", "VARCHAR", null));
		columns.add(new ColumnDef("dev_edog_model", "VARCHAR", null));
		columns.add(new ColumnDef("dev_edog_version", "VARCHAR", null));
		columns.add(new ColumnDef("dev_is_support_gps", "TINYINT", null));
		columns.add(new ColumnDef("dev_parent_mac", "VARCHAR", null));
		columns.add(new ColumnDef("dev_lay_aside", "TINYINT", null));
		columns.add(new ColumnDef("dev_relation_ship", "TINYINT", null));
		columns.add(new ColumnDef("dev_wifi_capacity", "TINYINT", null));
		columns.add(new ColumnDef("dev_suport_stream", "TINYINT", null));
		columns.add(new ColumnDef("order_num", "VARCHAR", null));
		columns.add(new ColumnDef("module_state", "VARCHAR", null));
		columns.add(new ColumnDef("test_Date", "BIGINT", null));
		columns.add(new ColumnDef("dev_network_type", "TINYINT", null));
		columns.add(new ColumnDef("dev_network_mode", "TINYINT", null));
		columns.add(new ColumnDef("dev_cid", "VARCHAR", null));
		columns.add(new ColumnDef("dev_direct_data_volume", "BIGINT", null));
		columns.add(new ColumnDef("dev_undirect_data_volume", "BIGINT", null));
		//sim卡信息
		columns.add(new ColumnDef("dev_sim_life_state", "VARCHAR", null));
		columns.add(new ColumnDef("dev_sim_ccid", "VARCHAR", null));
		columns.add(new ColumnDef("dev_sim_lastmodifydate", "VARCHAR", null));
		columns.add(new ColumnDef("dev_sim_stop_reason", "TINYINT", null));
		columns.add(new ColumnDef("dev_sim_support", "TINYINT", null));
		columns.add(new ColumnDef("dev_sim_total_traffic", "DOUBLE", null));
		columns.add(new ColumnDef("dev_sim_used_traffic", "DOUBLE", null));
		columns.add(new ColumnDef("dev_sim_flow_used_this_month", "DOUBLE", null));
		columns.add(new ColumnDef("dev_sim_remain_traffic", "DOUBLE", null));
		columns.add(new ColumnDef("dev_sim_plan_status", "BIGINT", null));
		columns.add(new ColumnDef("dev_sim_threshold_traffic", "DOUBLE", null));
		columns.add(new ColumnDef("dev_equip_time", "BIGINT", null));
		columns.add(new ColumnDef("dev_auto_report_status", "TINYINT", null));
		//服务端信息
		columns.add(new ColumnDef("dev_upload_to_server", "TINYINT", null));
		columns.add(new ColumnDef("dev_is_authority_by_user", "TINYINT", null));
		columns.add(new ColumnDef("dev_last_remote_link_time", "BIGINT", null));
		columns.add(new ColumnDef("dev_working_status", "TINYINT", null));
		columns.add(new ColumnDef("dev_last_use_time", "BIGINT", null));
		columns.add(new ColumnDef("dev_association_type", "TINYINT", null));
		// These two refresh-time columns are the only ones here with 1 rather than null as the
		// third value. Separately, cursorToDevices turns a stored 0 in either column into 1.
		columns.add(new ColumnDef("dev_gps_refresh_time", "TINYINT", 1));
		columns.add(new ColumnDef("dev_gsensor_refresh_time", "TINYINT", 1));
		columns.add(new ColumnDef("dev_sn", "VARCHAR", null));
		columns.add(new ColumnDef("third_logon_name", "VARCHAR", null));
		columns.add(new ColumnDef("third_logon_pwd", "VARCHAR", null));
		columns.add(new ColumnDef("third_logon_bssid", "VARCHAR", null));
		columns.add(new ColumnDef("emmc", "VARCHAR", null));
		columns.add(new ColumnDef("dev_sim_card_type", "TINYINT", null));
		columns.add(new ColumnDef("dev_sim_card_expiry_date", "BIGINT", null));
		columns.add(new ColumnDef("dev_sim_4g_moudle_status", "TINYINT", null));
		return columns;
	}
	
	/**
	 * Plain insert with no album registry step, the same as insertDevice(device, false).
	 */
	public void insertDevice(Device device) {
	    insertDevice(device, false);
    }
	
	/**
	 * 插入device
	 * @param device
	 */
	public void insertDevice(Device device, boolean createAblum) {
		// Puts every mapped field of the device into one ContentValues and inserts it. It then
		// reads the new row id back into device.mode, so later updateDevice calls on the same
		// object hit this row. params, streamConfig, simCardParamInfo and deviceModuleState are
		// dereferenced without checks, so each must be non-null.
		ContentValues values = new ContentValues();
		values.put("logon_name", device.userName);
		// device.password goes into both logon_pwd and dev_wifi_pwd. cursorToDevices reads
		// dev_wifi_pwd last, so that column's value is the one that ends up in the object.
		values.put("logon_pwd", device.password);
		values.put("third_logon_name", device.deviceLocale);
		values.put("third_logon_pwd", device.tokenA);
		values.put("third_logon_bssid", device.tokenB);
		values.put("version", device.version);
		values.put("dev_uuid", device.devUuid);
		// devSn goes into both p2p_uuid and mfgr. On read, mfgr is taken last, and that value also
		// feeds CameraBrand.fromVendorAndModel.
		values.put("p2p_uuid", device.devSn);
		values.put("dev_name", device.deviceName);
		values.put("ip_addr", device.host);
		values.put("dev_type", device.devType);
		values.put("dev_wifi_bssid", device.bssid);
		values.put("dev_wifi_ssid", device.ssid);
		values.put("dev_wifi_pwd", device.password);
		values.put("lastAccessDate", device.lastAccessDate);
		values.put("mfgr", device.devSn);
		values.put("model", device.model);
		values.put("mac_addr",device.macAddr);
		values.put("emmc", device.devCode);
		values.put("need_down_num", device.remoteFileNum);
		values.put("dev_cover_path", device.userSecret);
		values.put("dev_binded_phone_imei", device.bindedPhoneFlag);
		// Booleans are stored as 1 or 0. cursorToDevices treats only 1 as true, so any other
		// stored value reads back as false.
		values.put("last_login", device.isLastLogin ? 1 : 0);
		values.put("total_run_time", device.runTime);
		values.put("dev_update_url", device.updateUrl);
		values.put("dev_track_total_time", device.totalTime);
		values.put("dev_track_total_mileage", device.totalMileage);
		values.put("dev_track_avg_speed", device.avgSpeed);
		values.put("dev_last_location_gpsrmc", device.filePath);
		values.put("dev_edog_model", device.extraInfo);
		values.put("dev_edog_version", device.eDogVersion);
		values.put("dev_is_support_gps", device.supportGps ? 1 : 0);
		values.put("dev_parent_mac", device.getParentUuid());
		values.put("dev_lay_aside", device.params.layAside);
		values.put("dev_relation_ship", device.params.relationShip);
		values.put("dev_wifi_capacity", device.streamConfig.wifiCapacity);
		values.put("dev_suport_stream", device.streamConfig.supportStream ? 1 : 0);
		values.put("order_num", device.displayName);
		values.put("module_state", device.deviceModuleState.getState());
		values.put("test_Date", device.startTime);
		values.put("dev_network_type", device.streamConfig.networkType);
		values.put("dev_network_mode", device.streamConfig.networkMode);
		values.put("dev_direct_data_volume", device.params.directDataVolume);
		values.put("dev_undirect_data_volume", device.params.undirectDataVolume);
		values.put("dev_cid", device.devMac);
		//sim卡信息
		values.put("dev_sim_life_state", device.simCardParamInfo.lifeState);
		values.put("dev_sim_ccid", device.simCardParamInfo.simCcid);
		values.put("dev_sim_lastmodifydate", device.simCardParamInfo.lastModifyDate);
		values.put("dev_sim_stop_reason", device.simCardParamInfo.assistantflag);
		values.put("dev_sim_support", device.simCardParamInfo.simSupport);
		values.put("dev_sim_total_traffic", device.simCardParamInfo.dataTotalTraffic);
		values.put("dev_sim_used_traffic", device.simCardParamInfo.dataUsedTraffic);
		values.put("dev_sim_flow_used_this_month", device.simCardParamInfo.dataUsedThisMonth);
		values.put("dev_sim_remain_traffic", device.simCardParamInfo.dataRemainTraffic);
		values.put("dev_sim_plan_status", device.simCardParamInfo.planStatus);
		values.put("dev_sim_threshold_traffic", device.simCardParamInfo.dateAlarmThreashold);
		values.put("dev_sim_card_type", device.simCardParamInfo.simCardType);
		values.put("dev_sim_card_expiry_date", device.simCardParamInfo.expiryDate);
		values.put("dev_sim_4g_moudle_status", device.simCardParamInfo.plugstatus);
		values.put("dev_equip_time", device.equipTime);
		values.put("dev_auto_report_status", device.modeFlag);
		//服务端设备信息
		values.put("dev_upload_to_server", device.cloudBound ? 1 : 0);
		values.put("dev_is_authority_by_user", device.cloudOnline ? 1 : 0);
		values.put("dev_last_remote_link_time", device.lastHeartbeat);
		values.put("dev_working_status", device.workingStatus);
		values.put("dev_gps_refresh_time", device.gpsRefreshTime);
		values.put("dev_gsensor_refresh_time", device.gsensorRefreshTime);
		values.put("dev_sn", device.cameraNo);
		values.put("dev_association_type", device.deviceKind);
		// The Uri that insert returns is not used. The new id is fetched separately from
		// queryLastInsertRowid.
		mContext.getContentResolver().insert(CONTENT_URI, values);
		// The cast keeps only the low 32 bits of the row id. updateDevice later sends this value
		// back as its _id match.
		device.mode = (int)queryLastInsertRowid(CONTENT_URI);
		
		if (createAblum) {
			// 如果需要，创建在本地的registry
			StoreManager.ensureCacheFor(device);
			// Registries are matched on devName equal to bssid. When several come back, only the
			// first one in the returned list is refreshed.
			List<AlbumRegistry> registries = SdkCore.getInstance().mediaCacheManager.recordDao.queryByDeviceName(device.bssid);
			if(registries.isEmpty()) {
				// A new registry is named from getDisplayName(ssid, device), tied to the device by
				// devName = bssid, and stamped with the current time in milliseconds.
				AlbumRegistry registry = new AlbumRegistry();
				registry.name = DeviceUtils.getDisplayName(device.ssid, device);
				registry.devName = device.bssid;
				registry.createTime = System.currentTimeMillis();
				SdkCore.getInstance().mediaCacheManager.recordDao.insertAlbum(registry);
			} else {
				// An existing registry keeps its devName; only its name and createTime are
				// replaced before updateAlbum writes it back.
				AlbumRegistry registry = registries.get(0);
				registry.name = DeviceUtils.getDisplayName(device.ssid, device);
				registry.createTime = System.currentTimeMillis();
				SdkCore.getInstance().mediaCacheManager.recordDao.updateAlbum(registry);
			}
		}
	}
	
	/**
	 * 返回所有device
	 * @return  device列表
	 */
	@Override
	public List<Device> queryAll() {
		// With no selection and no sort order, every row comes back in the provider's default
		// order. cursorToDevices closes the cursor, and a null cursor yields an empty list.
		Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null,
		        null, null, null);
		return cursorToDevices(cursor);
	}

	/**
	 * 返回指定bssid的device，如果没有返回null
	 * */
	public Device queryByBssid(String bssid) {
		// Sorting by _id desc makes the most recently inserted row win when several rows share a
		// bssid. An unmatched bssid gives an empty list, so the method returns null.
		Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null,
		        "dev_wifi_bssid=?", new String[] { bssid }, "_id desc");
		List<Device> devices = cursorToDevices(cursor);
		if(!devices.isEmpty())
		    return devices.get(0);
		return null;
	}
	
	/**
	 * 删除指定bssid的device
	 *
	 */
	public int deleteByBssid(String bssid) {
		// Removes every row with this bssid and returns how many were deleted, 0 when none match.
		return mContext.getContentResolver().delete(CONTENT_URI,
		        "dev_wifi_bssid=?", new String[] { bssid });
	}

	/** 更新device的字段（包含bssid字段）  */
	public int updateDevice(Device device) {
		// Rewrites every mapped column of the row whose _id equals device.mode, and returns the
		// number of rows changed.
		boolean is_third_device = false;
		// For a device that WifiUtils.isThirdDevice accepts, swapSsidWithThird is applied before
		// any values are read. The stored columns therefore hold the swapped fields.
		if (WifiUtils.isThirdDevice(device)) {
            WifiUtils.swapSsidWithThird(device);
            is_third_device = true;
		}
		ContentValues values = new ContentValues();
		values.put("logon_name", device.userName);
		values.put("logon_pwd", device.password);
		values.put("third_logon_name", device.deviceLocale);
		values.put("third_logon_pwd", device.tokenA);
		values.put("third_logon_bssid", device.tokenB);
		values.put("version", device.version);
		values.put("dev_uuid", device.devUuid);
		values.put("p2p_uuid", device.devSn);
		values.put("dev_name", device.deviceName);
		values.put("ip_addr", device.host);
		values.put("dev_type", device.devType);
		values.put("dev_wifi_bssid", device.bssid);
		values.put("dev_wifi_ssid", device.ssid);
		values.put("dev_wifi_pwd", device.password);
		values.put("lastAccessDate", device.lastAccessDate);
		values.put("mfgr", device.devSn);
		values.put("model", device.model);
		values.put("mac_addr",device.macAddr);
		values.put("emmc", device.devCode);
		values.put("need_down_num", device.remoteFileNum);
		values.put("dev_cover_path", device.userSecret);
		values.put("dev_binded_phone_imei", device.bindedPhoneFlag);
		values.put("last_login", device.isLastLogin ? 1 : 0);
		values.put("total_run_time", device.runTime);
		values.put("dev_update_url", device.updateUrl);
		values.put("dev_track_total_time", device.totalTime);
		values.put("dev_track_total_mileage", device.totalMileage);
		values.put("dev_track_avg_speed", device.avgSpeed);
		values.put("dev_last_location_gpsrmc", device.filePath);
		values.put("dev_edog_model", device.extraInfo);
		values.put("dev_edog_version", device.eDogVersion);
		values.put("dev_is_support_gps", device.supportGps ? 1 : 0);
		values.put("dev_parent_mac", device.getParentUuid());
		values.put("dev_lay_aside", device.params.layAside);
		values.put("dev_relation_ship", device.params.relationShip);
		values.put("dev_wifi_capacity", device.streamConfig.wifiCapacity);
		values.put("dev_suport_stream", device.streamConfig.supportStream ? 1 : 0);
		values.put("order_num", device.displayName);
		values.put("module_state", device.deviceModuleState.getState());
		values.put("test_Date", device.startTime);
		values.put("dev_network_type", device.streamConfig.networkType);
		values.put("dev_network_mode", device.streamConfig.networkMode);
		values.put("dev_cid", device.devMac);
		values.put("dev_direct_data_volume", device.params.directDataVolume);
        values.put("dev_undirect_data_volume", device.params.undirectDataVolume);
		//sim卡信息
		values.put("dev_sim_life_state", device.simCardParamInfo.lifeState);
		values.put("dev_sim_ccid", device.simCardParamInfo.simCcid);
		values.put("dev_sim_lastmodifydate", device.simCardParamInfo.lastModifyDate);
		values.put("dev_sim_stop_reason", device.simCardParamInfo.assistantflag);
		values.put("dev_sim_support", device.simCardParamInfo.simSupport);
		values.put("dev_sim_total_traffic", device.simCardParamInfo.dataTotalTraffic);
		values.put("dev_sim_used_traffic", device.simCardParamInfo.dataUsedTraffic);
		values.put("dev_sim_flow_used_this_month", device.simCardParamInfo.dataUsedThisMonth);
		values.put("dev_sim_remain_traffic", device.simCardParamInfo.dataRemainTraffic);
		values.put("dev_sim_plan_status", device.simCardParamInfo.planStatus);
		values.put("dev_sim_threshold_traffic", device.simCardParamInfo.dateAlarmThreashold);
		values.put("dev_sim_card_type", device.simCardParamInfo.simCardType);
		values.put("dev_sim_card_expiry_date", device.simCardParamInfo.expiryDate);
		values.put("dev_sim_4g_moudle_status", device.simCardParamInfo.plugstatus);
		values.put("dev_equip_time", device.equipTime);
		values.put("dev_auto_report_status", device.modeFlag);
		//服务端设备信息
		values.put("dev_upload_to_server", device.cloudBound ? 1 : 0);
		values.put("dev_is_authority_by_user", device.cloudOnline ? 1 : 0);
		values.put("dev_last_remote_link_time", device.lastHeartbeat);
		values.put("dev_working_status", device.workingStatus);
		values.put("dev_gps_refresh_time", device.gpsRefreshTime);
		values.put("dev_gsensor_refresh_time", device.gsensorRefreshTime);
		values.put("dev_sn", device.cameraNo);
		values.put("dev_association_type", device.deviceKind);
		
		int num = 0;
		// The ContentValues already hold their copies of the fields, so applying swapSsidWithThird
		// again here changes only the in-memory device, not what is written.
		if (is_third_device){
            WifiUtils.swapSsidWithThird(device);
        }
		// The match uses device.mode as text, which in this class is set only by insertDevice and
		// cursorToDevices. Every column, dev_wifi_bssid included, is overwritten. Example: a
		// device loaded with mode 7 whose bssid has since changed rewrites row 7 with the new
		// bssid, where a match by the new bssid would find no row.
		String params[] = new String[1];
		params[0] = device.mode+"";
		num = mContext.getContentResolver().update(CONTENT_URI, values, "_id=?", params);
		
		return num;
	}
	
	/**
	 * @Description: 更新绑定手机imei号
	 * @return int 返回类型
	 */
	public int updateBindedPhoneImei(String imei, String bssId){
		// Writes only the IMEI column on every row with this bssid and returns the number of rows
		// changed. All other columns keep their stored values.
		ContentValues values = new ContentValues();
		values.put("dev_binded_phone_imei", imei);
		int num = mContext.getContentResolver().update(CONTENT_URI, values, "dev_wifi_bssid=?", new String[]{bssId});
		return num;		
	}
	
	/**
	 * Uses the same full column mapping and third-device swap as updateDevice, but matches rows by
	 * dev_wifi_bssid. Every row sharing that bssid receives identical values, and the _id in
	 * device.mode plays no part.
	 */
	public int updateDeviceByBssid(Device device) {
	    boolean is_third_device = false;
	    if (WifiUtils.isThirdDevice(device)) {
            WifiUtils.swapSsidWithThird(device);
            is_third_device = true;
        }
	    ContentValues values = new ContentValues();
        values.put("logon_name", device.userName);
        values.put("logon_pwd", device.password);
        values.put("third_logon_name", device.deviceLocale);
		values.put("third_logon_pwd", device.tokenA);
		values.put("third_logon_bssid", device.tokenB);
        values.put("version", device.version);
        values.put("dev_uuid", device.devUuid);
        values.put("p2p_uuid", device.devSn);
        values.put("dev_name", device.deviceName);
        values.put("ip_addr", device.host);
        values.put("dev_type", device.devType);
        values.put("dev_wifi_bssid", device.bssid);
        values.put("dev_wifi_ssid", device.ssid);
        values.put("dev_wifi_pwd", device.password);
        values.put("lastAccessDate", device.lastAccessDate);
        values.put("mfgr", device.devSn);
        values.put("model", device.model);
        values.put("mac_addr",device.macAddr);
        values.put("emmc", device.devCode);
        values.put("need_down_num", device.remoteFileNum);
        values.put("dev_cover_path", device.userSecret);
        values.put("dev_binded_phone_imei", device.bindedPhoneFlag);
        values.put("last_login", device.isLastLogin ? 1 : 0);
        values.put("total_run_time", device.runTime);
        values.put("dev_update_url", device.updateUrl);
        values.put("dev_track_total_time", device.totalTime);
        values.put("dev_track_total_mileage", device.totalMileage);
        values.put("dev_track_avg_speed", device.avgSpeed);
        values.put("dev_last_location_gpsrmc", device.filePath);
        values.put("dev_edog_model", device.extraInfo);
        values.put("dev_edog_version", device.eDogVersion);
        values.put("dev_is_support_gps", device.supportGps ? 1 : 0);
        values.put("dev_parent_mac", device.getParentUuid());
        values.put("dev_lay_aside", device.params.layAside);
        values.put("dev_relation_ship", device.params.relationShip);
        values.put("dev_wifi_capacity", device.streamConfig.wifiCapacity);
        values.put("dev_suport_stream", device.streamConfig.supportStream ? 1 : 0);
        values.put("order_num", device.displayName);
        values.put("module_state", device.deviceModuleState.getState());
        values.put("test_Date", device.startTime);
        values.put("dev_network_type", device.streamConfig.networkType);
        values.put("dev_network_mode", device.streamConfig.networkMode);
        values.put("dev_cid", device.devMac);
        values.put("dev_direct_data_volume", device.params.directDataVolume);
        values.put("dev_undirect_data_volume", device.params.undirectDataVolume);
        //sim卡信息
        values.put("dev_sim_life_state", device.simCardParamInfo.lifeState);
        values.put("dev_sim_ccid", device.simCardParamInfo.simCcid);
        values.put("dev_sim_lastmodifydate", device.simCardParamInfo.lastModifyDate);
        values.put("dev_sim_stop_reason", device.simCardParamInfo.assistantflag);
        values.put("dev_sim_support", device.simCardParamInfo.simSupport);
        values.put("dev_sim_total_traffic", device.simCardParamInfo.dataTotalTraffic);
        values.put("dev_sim_used_traffic", device.simCardParamInfo.dataUsedTraffic);
        values.put("dev_sim_flow_used_this_month", device.simCardParamInfo.dataUsedThisMonth);
        values.put("dev_sim_remain_traffic", device.simCardParamInfo.dataRemainTraffic);
        values.put("dev_sim_plan_status", device.simCardParamInfo.planStatus);
        values.put("dev_sim_threshold_traffic", device.simCardParamInfo.dateAlarmThreashold);
		values.put("dev_sim_card_type", device.simCardParamInfo.simCardType);
		values.put("dev_sim_card_expiry_date", device.simCardParamInfo.expiryDate);
		values.put("dev_sim_4g_moudle_status", device.simCardParamInfo.plugstatus);
        values.put("dev_equip_time", device.equipTime);
        values.put("dev_auto_report_status", device.modeFlag);
        //服务端设备信息
        values.put("dev_upload_to_server", device.cloudBound ? 1 : 0);
        values.put("dev_is_authority_by_user", device.cloudOnline ? 1 : 0);
        values.put("dev_last_remote_link_time", device.lastHeartbeat);
        values.put("dev_working_status", device.workingStatus);
        values.put("dev_gps_refresh_time", device.gpsRefreshTime);
        values.put("dev_gsensor_refresh_time", device.gsensorRefreshTime);
        values.put("dev_sn", device.cameraNo);
		values.put("dev_association_type", device.deviceKind);

	    // The where argument below reads device.bssid after this second swap, while the
	    // dev_wifi_bssid value in values was captured before it.
	    if (is_third_device) {
    	    WifiUtils.swapSsidWithThird(device);
	    }
	    return mContext.getContentResolver().update(CONTENT_URI, values,
	            "dev_wifi_bssid=?", new String[] { device.bssid });
	}
	
	/**
	 * 标记某一个camera为上一次登录的设备，并清除其余设备的该标记。
	 * 
	 * @param device
	 *            将要标记上一次登录的设备
	 */
	public int markLastLoginDevice(Device device) {
		// Returns 0 without touching the table when the device is null or its bssid is empty.
		// Otherwise every other row flagged last_login = 1 is rewritten through updateDevice with
		// the flag off. Then all rows with this bssid get last_login = 1 and the device's runTime.
		// The return value counts only that final update.
		int count = 0;
		
		if(device == null || StringUtils.isEmpty(device.bssid)) {
			return count;
		}
		String curBssid = device.bssid;
		
		//清除其余的最后一次登录过的设备标记
		List<Device> lastLoginDevices = cursorToDevices(mContext.getContentResolver().query(CONTENT_URI, null, "last_login=?", new String[]{"1"}, null));
		// Rows with the target bssid are skipped, because the final update sets them anyway.
		// Example: rows A (bssid x) and B (bssid y) are both flagged. Marking y clears A through
		// its _id, leaves B alone, then sets B, and the call returns 1.
		for (Device lastLoginCamera : lastLoginDevices) {
			if(!curBssid.equals(lastLoginCamera.bssid)) {
				lastLoginCamera.isLastLogin = false;
				// updateDevice rewrites the whole row from the loaded object, matched by the _id
				// that cursorToDevices put in mode. Values converted on read are written back in
				// their converted form: a null cover path as empty text, a null IMEI as a single
				// space, and refresh times of 0 as 1.
				updateDevice(lastLoginCamera);
			}
		}
		
		//为本次登录的设备设置标记
		ContentValues values = new ContentValues();
		values.put("last_login", 1);
		values.put("total_run_time", device.runTime);
		// Only last_login and total_run_time are written for the target, so other fields changed
		// on the device object are not saved by this call.
		count = mContext.getContentResolver().update(CONTENT_URI, values, "dev_wifi_bssid=?", new String[] { curBssid });
		
		return count;
	}

	/**
	 * 返回上一次登录的设备
	 */
	public Device queryLastLoginDevice() {
		Device device = null;
		// The limit clause is carried in the sort-order string, so at most one row comes back: the
		// flagged row with the highest _id. With no flagged row, the method returns null.
		Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, "last_login=?", new String[]{"1"}, "_id desc limit 0, 1");
		List<Device> dev_list = cursorToDevices(cursor);
		if(!dev_list.isEmpty()){
			device = dev_list.get(0);
		}
		return device;
	}

	/**
	 * 设置待下载的文件数
	 * */
	public int updateNeedDownNum(String bssid, int num) {
		// Writes need_down_num on every row with the given bssid and returns the number of rows
		// changed, 0 when none match. The narrow setters below follow the same pattern and touch
		// no other column.
		ContentValues values = new ContentValues();
		values.put("need_down_num", num);
		return mContext.getContentResolver().update(CONTENT_URI, values,
		        "dev_wifi_bssid=?", new String[] { bssid });
	}

	/**
	 * 设置用户自定义封面的路径
	 * 
	 * @param bssid
	 *            设备标识
	 * @param cloudFilePath
	 *            封面路径
	 */
	public int updateCoverPath(String bssid, String cloudFilePath) {
		ContentValues values = new ContentValues();
		// Kept in dev_cover_path, which cursorToDevices loads into userSecret and turns into empty
		// text when null.
		values.put("dev_cover_path", cloudFilePath);
		return mContext.getContentResolver().update(CONTENT_URI,
		        values, "dev_wifi_bssid=?", new String[] { bssid });
	}

	/**
	 * 设置车辆轨迹的总时间、总里程和平均速度
	 * 
	 * @param bssid
	 *            设备标识
	 * @param total_time
	 *            轨迹总时间
	 * @param total_mileage
	 *            轨迹总里程
	 * @param avg_speed
	 *            轨迹平均速度
	 */
	public int updateTrackStats(String bssid, long total_time, long total_mileage, long avg_speed) {
		ContentValues values = new ContentValues();
		// The three values are stored exactly as passed, in the BIGINT columns declared in
		// getColumns. Nothing here checks that they agree with one another.
		values.put("dev_track_total_time", total_time);
		values.put("dev_track_total_mileage", total_mileage);
		values.put("dev_track_avg_speed", avg_speed);
		return mContext.getContentResolver().update(CONTENT_URI,
		        values, "dev_wifi_bssid=?", new String[] { bssid });
	}

	/**
	 * 设置车辆最后位置的GPS数据
	 * 
	 * @param bssid
	 *            设备标识
	 * @param gpsrmc
	 *            GPS数据
	 */
	public int updateLastLocationGpsrmc(String bssid, String gpsrmc) {
		ContentValues values = new ContentValues();
		// cursorToDevices reads this column back into the device's filePath field.
		values.put("dev_last_location_gpsrmc", gpsrmc);
		return mContext.getContentResolver().update(CONTENT_URI,
		        values, "dev_wifi_bssid=?", new String[] { bssid });
	}
	
	/**
	 * Takes status before bssid, the reverse order of the other narrow setters. cursorToDevices
	 * loads this column into modeFlag.
	 */
	public int updateAutoReportStatus(int status, String bssid){
		ContentValues values = new ContentValues();
		values.put("dev_auto_report_status", status);
		return mContext.getContentResolver().update(CONTENT_URI,
		        values, "dev_wifi_bssid=?", new String[] { bssid });
	}

	/**
     * 设置是否支持GPS
     * 
     * @param bssid
     *            设备标识
     * @param isSupport
     *            true 支持
     */
    public int updateIsSupportGps(String bssid, boolean isSupport) {
            ContentValues values = new ContentValues();
            // Stored as 1 or 0, and read back as supportGps true only when the value is 1.
            values.put("dev_is_support_gps", isSupport ? 1 : 0);
            return mContext.getContentResolver().update(CONTENT_URI,
                    values, "dev_wifi_bssid=?", new String[] { bssid });
    }
	
    public int updateModuleState(Device device){
        int ret=0;
        // A null device returns 0 without a query. Otherwise only module_state changes, matched by
        // bssid, so the device's deviceModuleState must be non-null.
        if(device!=null){
            ContentValues values = new ContentValues();
            values.put("module_state", device.deviceModuleState.getState());
            ret = mContext.getContentResolver().update(CONTENT_URI,
                    values, "dev_wifi_bssid=?", new String[] { device.bssid });
        }
        return ret;
    }
	/** 游标转对象 */
	private List<Device> cursorToDevices(Cursor cursor) {
		// Moves the cursor from its current position to the end and builds one Device per row. A
		// null cursor gives an empty list, and a non-null cursor is closed once the loop ends.
		List<Device> devices = new ArrayList<Device>();

		if (null != cursor) {
			while (cursor.moveToNext()) {
				Device dev = new Device();
				// _id is kept in mode, which updateDevice later uses as its match key.
				dev.mode = cursor.getInt(cursor.getColumnIndex("_id"));
				dev.userName = cursor.getString(cursor.getColumnIndex("logon_name"));
				dev.password = cursor.getString(cursor.getColumnIndex("logon_pwd"));
				dev.deviceLocale = cursor.getString(cursor.getColumnIndex("third_logon_name"));
				dev.tokenA = cursor.getString(cursor.getColumnIndex("third_logon_pwd"));
				dev.tokenB = cursor.getString(cursor.getColumnIndex("third_logon_bssid"));
				dev.version = cursor.getString(cursor.getColumnIndex("version"));
				dev.devUuid = cursor.getString(cursor.getColumnIndex("dev_uuid"));
				dev.devSn = cursor.getString(cursor.getColumnIndex("p2p_uuid"));
				dev.deviceName = cursor.getString(cursor.getColumnIndex("dev_name"));
				dev.devType = cursor.getInt(cursor.getColumnIndex("dev_type"));
				dev.bssid = cursor.getString(cursor.getColumnIndex("dev_wifi_bssid"));
				dev.ssid = cursor.getString(cursor.getColumnIndex("dev_wifi_ssid"));
				// Overwrites the logon_pwd value read above, so password ends up holding
				// dev_wifi_pwd.
				dev.password = cursor.getString(cursor.getColumnIndex("dev_wifi_pwd"));
				dev.lastAccessDate = cursor.getLong(cursor.getColumnIndex("lastAccessDate"));
				// Overwrites the p2p_uuid value read above, so devSn ends up holding mfgr.
				dev.devSn = cursor.getString(cursor.getColumnIndex("mfgr"));
				dev.model = cursor.getString(cursor.getColumnIndex("model"));
				dev.macAddr=cursor.getString(cursor.getColumnIndex("mac_addr"));
				dev.devCode=cursor.getString(cursor.getColumnIndex("emmc"));
				dev.remoteFileNum = cursor.getInt(cursor.getColumnIndex("need_down_num"));
				dev.userSecret = cursor.getString(cursor.getColumnIndex("dev_cover_path"));
				dev.bindedPhoneFlag = cursor.getString(cursor.getColumnIndex("dev_binded_phone_imei"));
				dev.isLastLogin = cursor.getInt(cursor.getColumnIndex("last_login")) == 1;
				dev.runTime = cursor.getInt(cursor.getColumnIndex("total_run_time"));
				dev.updateUrl = cursor.getString(cursor.getColumnIndex("dev_update_url"));
				dev.totalTime = cursor.getLong(cursor.getColumnIndex("dev_track_total_time"));
				dev.totalMileage = cursor.getLong(cursor.getColumnIndex("dev_track_total_mileage"));
				dev.avgSpeed = cursor.getLong(cursor.getColumnIndex("dev_track_avg_speed"));
				dev.filePath = cursor.getString(cursor.getColumnIndex("dev_last_location_gpsrmc"));
				dev.extraInfo = cursor.getString(cursor.getColumnIndex("dev_edog_model"));
				dev.eDogVersion = cursor.getString(cursor.getColumnIndex("dev_edog_version"));
				dev.supportGps = cursor.getInt(cursor.getColumnIndex("dev_is_support_gps")) == 1;
				// 处理数据库内容为null的情况
				if (dev.userSecret == null) {
					dev.userSecret = "";
				}
				
				if (dev.bindedPhoneFlag == null) {
					dev.bindedPhoneFlag = " ";
				}
				// The type is derived from devSn and model, so both must be read before this line.
				dev.cameraType = CameraBrand.fromVendorAndModel(dev.devSn, dev.model).type;// 设备类型
				dev.setParentUuid(cursor.getString(cursor.getColumnIndex("dev_parent_mac")));
				// the address after the parent, whose setter clears it for a camera with none
				dev.host = cursor.getString(cursor.getColumnIndex("ip_addr"));
				// params, streamConfig, simCardParamInfo, deviceModuleState and vodDevice are used
				// as new Device() leaves them, so the constructor must allocate each of them.
				dev.params.layAside = cursor.getInt(cursor.getColumnIndex("dev_lay_aside"));
				dev.params.relationShip = cursor.getInt(cursor.getColumnIndex("dev_relation_ship"));
				dev.streamConfig.wifiCapacity = cursor.getInt(cursor.getColumnIndex("dev_wifi_capacity"));
				dev.streamConfig.supportStream = cursor.getInt(cursor.getColumnIndex("dev_suport_stream")) == 1;
				dev.displayName = cursor.getString(cursor.getColumnIndex("order_num"));
				// module_state holds the text written by deviceModuleState.getState() in the
				// insert and update methods. Both sides must stay in step with each other.
				dev.deviceModuleState.setState(cursor.getString(cursor.getColumnIndex("module_state")));
				dev.startTime = cursor.getLong(cursor.getColumnIndex("test_Date"));
				dev.streamConfig.networkType = cursor.getInt(cursor.getColumnIndex("dev_network_type"));
				dev.streamConfig.networkMode = cursor.getInt(cursor.getColumnIndex("dev_network_mode"));
				dev.devMac = cursor.getString(cursor.getColumnIndex("dev_cid"));
				dev.params.directDataVolume = cursor.getLong(cursor.getColumnIndex("dev_direct_data_volume"));
				dev.params.undirectDataVolume = cursor.getLong(cursor.getColumnIndex("dev_undirect_data_volume"));
				//sim服务信息
				dev.simCardParamInfo.lifeState = cursor.getString(cursor.getColumnIndex("dev_sim_life_state"));
				dev.simCardParamInfo.simCcid = cursor.getString(cursor.getColumnIndex("dev_sim_ccid"));
				dev.simCardParamInfo.lastModifyDate = cursor.getLong(cursor.getColumnIndex("dev_sim_lastmodifydate"));
				dev.simCardParamInfo.assistantflag = cursor.getInt(cursor.getColumnIndex("dev_sim_stop_reason"));
				dev.simCardParamInfo.simSupport = cursor.getInt(cursor.getColumnIndex("dev_sim_support"));
				dev.simCardParamInfo.dataTotalTraffic = cursor.getDouble(cursor.getColumnIndex("dev_sim_total_traffic"));
				dev.simCardParamInfo.dataUsedTraffic = cursor.getDouble(cursor.getColumnIndex("dev_sim_used_traffic"));
				dev.simCardParamInfo.dataUsedThisMonth = cursor.getDouble(cursor.getColumnIndex("dev_sim_flow_used_this_month"));
				dev.simCardParamInfo.dataRemainTraffic = cursor.getDouble(cursor.getColumnIndex("dev_sim_remain_traffic"));
				dev.simCardParamInfo.planStatus = cursor.getInt(cursor.getColumnIndex("dev_sim_plan_status"));
				dev.simCardParamInfo.dateAlarmThreashold = cursor.getDouble(cursor.getColumnIndex("dev_sim_threshold_traffic"));
				//4G模块信息
				dev.simCardParamInfo.simCardType = cursor.getInt(cursor.getColumnIndex("dev_sim_card_type"));
				dev.simCardParamInfo.expiryDate = cursor.getLong(cursor.getColumnIndex("dev_sim_card_expiry_date"));
				dev.simCardParamInfo.plugstatus = cursor.getInt(cursor.getColumnIndex("dev_sim_4g_moudle_status"));
				
				dev.equipTime = cursor.getLong(cursor.getColumnIndex("dev_equip_time"));
				dev.modeFlag = cursor.getInt(cursor.getColumnIndex("dev_auto_report_status"));
				// 服务端设备信息
				dev.cloudBound = cursor.getInt(cursor.getColumnIndex("dev_upload_to_server")) == 1;
				dev.cloudOnline = cursor.getInt(cursor.getColumnIndex("dev_is_authority_by_user")) == 1;
				dev.lastHeartbeat = cursor.getLong(cursor.getColumnIndex("dev_last_remote_link_time"));
				dev.workingStatus = cursor.getInt(cursor.getColumnIndex("dev_working_status"));
				dev.deviceKind = cursor.getInt(cursor.getColumnIndex("dev_association_type"));
				dev.gpsRefreshTime = cursor.getInt(cursor.getColumnIndex("dev_gps_refresh_time"));
				dev.gsensorRefreshTime = cursor.getInt(cursor.getColumnIndex("dev_gsensor_refresh_time"));
				dev.cameraNo = cursor.getString(cursor.getColumnIndex("dev_sn"));
				// A stored 0 in either refresh time becomes 1. Example: a row with
				// dev_gps_refresh_time 0 and dev_gsensor_refresh_time 5 gives gpsRefreshTime 1 and
				// gsensorRefreshTime 5.
				if (dev.gpsRefreshTime == 0) {dev.gpsRefreshTime = 1;}
				if (dev.gsensorRefreshTime == 0) {dev.gsensorRefreshTime = 1;}
				
				//赋值服务器属性的其它值
				dev.vodDevice.deviceCId = dev.devMac;
				dev.vodDevice.devUuid = dev.devUuid;
				devices.add(dev);
			}
			// The cursor is closed here, so callers must not reuse it after passing it in.
			cursor.close();
		}
		return devices;
	}
}
