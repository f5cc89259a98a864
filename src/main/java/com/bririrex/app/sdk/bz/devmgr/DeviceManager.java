/*
 * Keeps the app's list of cameras both in memory and in the device database, and runs each
 * camera's connection from login to data loading. onStart loads devList from the provider and
 * registers for scan, internet, AP and language messages; onStop reloads the list, sorts it and
 * links parents with children. A connect runs a session request, login, an optional base-info and
 * auth query, and capability negotiation; finishConnect then marks the device connected and
 * current and starts a background pass that pulls status, playback, SIM, parking and GPS data.
 * curConnectDev and curFrontDev are shared state read by the front/back location and master/slave
 * binding methods, which also store device pairs in preferences. Disconnect clears that state and
 * notifies the two fixed callbacks and then the registered listeners; most remaining methods send
 * one CameraCommand through RemoteOptor and return its Response.
 */
package com.bririrex.app.sdk.bz.devmgr;

import android.content.Context;
import android.content.Intent;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.GlobalMsgID;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.ap.model.ApInfo;
import com.bririrex.app.sdk.bz.device3.CommandCallback;
import com.bririrex.app.sdk.bz.device3.CommandEventListener;
import com.bririrex.app.sdk.bz.device.db.DeviceProvider;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.device.DeviceMaps;
import com.bririrex.app.sdk.bz.device.DeviceParamInfo;
import com.bririrex.app.sdk.bz.device.DeviceTextFields;
import com.bririrex.app.sdk.bz.device.RemoteResStatis;
import com.bririrex.app.sdk.bz.device.LogFileInfo;
import com.bririrex.app.sdk.bz.device.StreamConfig;
import com.bririrex.app.sdk.bz.devicehandler.DeviceStateUtil;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.wifi.WifiHandler;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.statistic.model.StatisticStatusInfo;
import com.bririrex.app.sdk.bz.statistic.service.StatisticService;
import com.bririrex.app.sdk.download.info.UpdateInfo;
import com.bririrex.app.sdk.bz.vod.api.BoughtRatePlanDao;
import com.bririrex.app.sdk.command.CameraCommand;
import com.bririrex.app.sdk.command.RemoteOptor;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.prefs.PreferenceStore;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.service.CameraBrand;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.service.locale.LanguageMgr;
import com.bririrex.app.sdk.sync.SyncConfig;
import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.transport.error.TransportError;
import com.bririrex.app.sdk.transport.http2.HttpDownloader;
import com.bririrex.app.sdk.transport.message.JsonResponse;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.LogcatUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.ThreadPool;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.sdk.utils.udp.WifiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * 设备管理器
 */
public class DeviceManager extends AbsService implements MsgListener{
	/**
	 * Database copy of devList: each add, update and remove here also writes here, by insert,
	 * update or deleteByBssid.
	 */
	public DeviceProvider			devProvider;
	/**
	 * Helper that doConnect resets for each device first, and that prepareData and
	 * syncGpsStarAlmanac use to download device logs and store almanac text.
	 */
	public LogDownloader					connectState;
	// 设备状态监听器：连接上调用 onFailure，断开调用 onSuccess（各实现都按此处理）
	private List<CommandCallback>	deviceStateListeners;
	/**
	 * CopyOnWriteArrayList, so notifyDeviceCheckUpdate can iterate it on a background task while
	 * listeners are added or removed; the synchronized blocks lock this list object.
	 */
	private List<CommandEventListener>	devUpdateListeners;
	// 设备列表
	private List<Device>			devList;
	// 当前连接设备
	private Device					curConnectDev;
	/**
	 * Fixed callbacks, either of which may be null: a non-inner connect calls onFailure on them
	 * and disconnectDevice calls onSuccess, in both cases before the registered state listeners.
	 */
	public CommandCallback primaryListener;
	public CommandCallback secondaryListener;
	public BoughtRatePlanDao vodDao;
	private Device					curFrontDev;					//当前前置摄像头
	/**
	 * While false, message 131587 renames stored devices from wifi scan results; once true, that
	 * message is ignored.
	 */
	public boolean sdkReady=false;

	/**
	 * Returns curFrontDev, which setCurFrontDev, queryLocation and bindFrontDevice assign; it is
	 * null until one of them runs.
	 */
	public Device init() {
		return curFrontDev;
	}
	public void setCurFrontDev(Device curFrontDev) {
		this.curFrontDev = curFrontDev;
	}
	/**
	 * Only passes the context to the base class; every list and helper is created in onStart, so
	 * calls made before onStart find them null.
	 */
	public DeviceManager(Context context) {
		super(context);
	}

	@Override
	public void onStart() {
		devList = new ArrayList<Device>();
		// Copy-on-write so that disconnectDevice and prepareData can iterate while other threads
		// register or unregister listeners.
		deviceStateListeners = new CopyOnWriteArrayList<CommandCallback>();
		devUpdateListeners = new CopyOnWriteArrayList<CommandEventListener>();
		devProvider = new DeviceProvider(context);
		vodDao = new BoughtRatePlanDao(context);
		// Replaces the empty list made above with every device stored in the database.
		devList = devProvider.queryAll();
		// Must exist before any connect, because doConnect resets it for the target device.
		connectState = new LogDownloader();
		//wifi扫描列表监听
		SdkCore.getInstance().phoneMgr.registerWithPriority(131587, 1000, this);
		// 设备提交监听
		SdkCore.getInstance().phoneMgr.register(GlobalMsgID.PHONE_INTERNET_CONNECTED, this);
		// AP service message 197892, priority 1000; onMessage copies the sent device's
		// responseType onto the stored device with the same bssid.
		SdkCore.getInstance().apService.registerWithPriority(197892, 1000, this);
		//语言及时间格式修改监听
		LanguageMgr.init().register(65538, this);
	}

	@Override
	public void onStop() {
		// Reloads from the database, hands the list to the phone manager, orders it by sortWeight
		// (highest first) and links associated devices before the per-device loop below.
		devList = devProvider.queryAll();
		SdkCore.getInstance().phoneMgr.setDeviceList(devList);
		sortDevices(devList);
		associateDevices(devList);
		// Falls back to false when reading the config throws, for example while dataMgr or its
		// config is not yet set.
		boolean b = false;
		try {
			b = SdkCore.getInstance().dataMgr.config.isAutoDownFileOnWifi;
		} catch (Exception e) {
			Logger.d(serviceName, e);
		}
		for (Device d : devList) {
			StoreManager.ensureCacheFor(d);
			// The global flag is only raised here, on the first flagged device, and never set back
			// to false.
			if(!GlobalConfig.hasSpecialDevice && DeviceStateUtil.isFlagged(d)){
				GlobalConfig.hasSpecialDevice = true;
			}
			d.isAutoDown = b;
		}
		Logger.v(serviceName, "app launch, all device set isAutoDown: " +b);
	}

    @Override
	public void onRelease() {
		// Cover images whose names match no listed device are deleted when the service is
		// released.
		deleteUnusedImages();
	}

	// 过滤掉无效的、有主设备的及_ddp_rear后缀的设备
	public List<Device> filterMainDevices(List<Device> deviceList) {
		// Builds a new list from a copy of the input, so the caller's list is never changed; null
		// or empty input gives an empty list.
		List<Device> subList = new ArrayList<Device>();
		if (deviceList != null && !deviceList.isEmpty()) {
			List<Device> dList = new ArrayList<Device>();
			dList.addAll(deviceList);
			for (Device cont : dList) {
				if(StringUtils.isEmpty(cont.ssid)){//过滤掉无效的
					continue;
				}
				// Keeps unassociated devices and associated devices that have no main device,
				// which drops children already linked to a parent; of those kept, any ssid ending
				// in "_ddp_rear" is still skipped.
				if (!cont.isAssociated() || (cont.isAssociated() && cont.getMainDev() == null)) {
					if (cont.ssid.endsWith("_ddp_rear")) {
						continue;
					}
					subList.add(cont);
				}
			}
		}
		return subList;
	}

	/**
	 * Selects by isSupportSim only; isConnected is not checked.
	 */
	public List<Device> getConnectedDevices() {
		List<Device> subList = new ArrayList<Device>();
		for (Device dev : devList) {
			if(dev.isSupportSim()){
				subList.add(dev);
			}
		}
		return subList;
	}

	/**
	 * Expects extend to be JSON with uuid, deviceBssid and flow; a missing key or bad JSON throws,
	 * which is logged, and nothing changes.
	 */
	public void updateFlowFromPush(VPushMsg msg) {
		try {
			JSONObject object = new JSONObject(msg.extend);
			String uuid = object.getString("uuid");
			String bssid = object.getString("deviceBssid");
			Device dev = SdkCore.getInstance().deviceMgr.getDevByUuidAndBssid(uuid, bssid);
			if (dev!=null) {
				// The one flow value goes into both the alarm threshold and the remaining traffic
				// before the device is saved.
				dev.simCardParamInfo.dateAlarmThreashold = object.getDouble("flow");
				dev.simCardParamInfo.dataRemainTraffic = object.getDouble("flow");
				SdkCore.getInstance().deviceMgr.devProvider.update(dev);
			}
		}catch (Exception e){
			Logger.e(serviceName, e.getMessage());
		}
	}

	/**
	 * 关联父子设备
	 *
	 * @param created void
	 */
	private void associateDevices(List<Device> created){
		// Outer device A is used only when its parent uuid is null or empty; every device B whose
		// parent uuid equals A's uuidPart gets A as a child and becomes A's parent. Example: A has
		// uuidPart "x" and B has parent uuid "x", so B.children holds A. The two nested loops make
		// this quadratic in list size.
		for (Device childDevice : created){
			String v = childDevice.getParentUuid();
			// 若有desc part则不需要再判断
			if (v != null && !v.isEmpty())
				continue;
			for (Device parentDevice : created){
				// uuid part 与 desc part 匹配
				if (childDevice.uuidPart.equals(parentDevice.getParentUuid())){
					parentDevice.addChild(childDevice);
					childDevice.setParentDevice(parentDevice);
				}
			}
		}
	}

	/**
	 * For an associated device, records on the main device which member is current: a parent
	 * points to itself and a child registers on its main device. A null argument clears that
	 * pointer through the old curConnectDev, so the clearing has to run before the field is
	 * overwritten.
	 */
	public void setCurConnectDev(Device dev) {
		Logger.v(serviceName, "setCurConnectDev dev = "+(dev==null?"null":dev.deviceName));
        if(dev!=null){
            if(dev.isAssociated()){
                if(dev.isAssociaParent()){
                    dev.setCurConnectSub(dev);
                }else if(dev.isAssociaChildSelf()&&dev.getMainDev()!=null){
					dev.getMainDev().setCurConnectSub(dev);
                }
            }
        }else{
            if(curConnectDev!=null&&curConnectDev.isAssociated()){
                if(curConnectDev.isAssociaParent()){
                    curConnectDev.setCurConnectSub(null);
                }else if(curConnectDev.isAssociaChildSelf()&&curConnectDev.getMainDev()!=null){
					curConnectDev.getMainDev().setCurConnectSub(null);
                }
            }
        }
		curConnectDev = dev;
		// The phone manager gets the same device, or null, right after the field changes.
		SdkCore.getInstance().phoneMgr.setCurrentDevice(curConnectDev);
	}

	public Device getCurConnectDev() {
		return curConnectDev;
	}

	/** 当前连接设备的码流参数（video_codec 等），未连接为 null */
	public DeviceParamInfo getCurrentStream() {
		return curConnectDev != null ? curConnectDev.params : null;
	}

	public List<Device> getDevList() {
		return devList;
	}

	/** 是否有可连云端的设备 */
	public boolean hasCloudDevice() {
		// Iterates a copy so that an add or remove on another thread cannot break the loop.
		for (Device dev : new ArrayList<>(devList)) {
			if (dev.isCloudReady()) return true;
		}
		return false;
	}

	/**
	 * 从设备列表中删除，同时从DB删除
	 *
	 * @param list
	 *            void
	 */
	public void removeDevices(List<Device> list) {
		Logger.d(serviceName, "deleteDevsFromDevList");
		// The list removal goes by Device.equals and the database removal by bssid.
		devList.removeAll(list);
		for (Device d : list) {
			devProvider.deleteByBssid(d.bssid);
		}
	}

	/**
	 * 添加设备到设备列表，同时写入DB
	 */
	public void addDevices(List<Device> list) {
		// No duplicate check: a device already in the list is appended and inserted again.
		devList.addAll(list);
		for (Device d : list) {
			devProvider.insert(d);
		}
	}

	// 更新设备，不存在则添加；已连接的设备不更新
	public void updateDevice(Device device) {
		// Matches on both devUuid and bssid. A new device is appended and inserted, and a
		// connected device is left untouched. Any other match is replaced at the index that
		// equals() finds; if indexOf gives -1, neither the list nor the database is written.
		Device oldDevice = getDevByUuidAndBssid(device.devUuid,device.bssid);
		if (oldDevice == null) {
			devList.add(device);
			devProvider.insertDevice(device, true);
		} else {
			if(oldDevice.isConnected){
				return;
			}
			int index = devList.indexOf(device);
			if (index != -1) {
				devList.set(index, device);
				devProvider.update(device);
			}
		}
	}

	/** 删除不属于列表中设备的截图文件 */
	private void deleteUnusedImages() {
		// Only plain files whose names start with "device_" are candidates. A file survives only
		// if its name equals FileUtils.toFileName of some device's imageKey, so an empty devList
		// deletes all of them.
		File   deviceImageDir = new File(StoreManager.coverDir);
		if (deviceImageDir.exists() && deviceImageDir.isDirectory()) {
			boolean find;
			File[] files = deviceImageDir.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isDirectory()) {
						continue;
					}
					if(!f.getName().startsWith("device_")){
						continue;
					}
					find = false;
					for (Device d : devList) {
						if (f.getName() == null) {
							break;
						}
						if (f.getName().equals(FileUtils.toFileName(d.imageKey))) {
							find = true;
							break;
						}
					}
					if (!find) {
						f.delete();
					}
				}
			}
		}
	}

	public void addDeviceStateListener(CommandCallback listener) {
		if (listener != null) {
			// Null is ignored and duplicates are allowed, so a listener added twice is called
			// twice.
			deviceStateListeners.add(listener);
		}
	}

	public void addDevUpdateListener(CommandEventListener listener) {
		if (listener != null) {
			synchronized (devUpdateListeners) {
				devUpdateListeners.add(listener);
			}
		}
	}

	public void removeDevUpdateListener(CommandEventListener listener) {
		if (listener != null) {
			synchronized (devUpdateListeners) {
				devUpdateListeners.remove(listener);
			}
		}
	}

	/**
	 * Returns as soon as the task is launched; listeners run later on that task, and an exception
	 * from one is logged without stopping the others.
	 */
	public void notifyDeviceCheckUpdate(final Device dev) {
		Logger.d(serviceName, "notifyDeviceCheckUpdate");
		NamedTask task = new NamedTask("start_check_device_udpate") {
			@Override
			public void execute() {
				for (CommandEventListener listener : devUpdateListeners) {
					try {
						listener.onEvent(dev);
					}catch (Exception e){
						Logger.e(serviceName, e.getMessage());
					}
				}
			}
		};
		task.launch();
	}

	public void removeDeviceStateListener(CommandCallback listener) {
		if (listener != null) {
			deviceStateListeners.remove(listener);
		}
	}

	/**
	 * 添加设备
	 * @param targetDev
	 * @return
	 */
	public int addDevice(Device targetDev) {
		targetDev.connectError = 0;
		// 获取设备型号
		int retCode = queryDevType(targetDev);
		// -4097 comes from queryDevType when the app variant is Custom_DOD and the device type is
		// not 1.
		if (-4097 == retCode) {
			targetDev.connectError = 131842;
			return retCode;
		}

		// 获取session码
		Response r = RemoteOptor.execute(targetDev, CameraCommand.DEV_LOGIN_SESSION_REQ, null);
		if (r.faultNo != 0) {
			Logger.v(serviceName, "get session failed.");
			targetDev.connectError = 131330;
			return r.faultNo;
		}
		// devType 1 takes its result from the version query; the result of the update-source query
		// is ignored.
		if(targetDev.devType == 1) {
			r = queryVersion(targetDev);
			retCode = r.faultNo;
			RemoteOptor.execute(targetDev, CameraCommand.DEV_QUERY_UPDATE_SOURCE, null);
		} else {
			// Other types need both a successful base-info query and statusLoaded, or they return
			// 8194, as in finishConnect.
			retCode = queryBaseInfo(targetDev);

			if (retCode != 0) {
				targetDev.connectError = 131330;
				return retCode;
			}
			if(!targetDev.statusLoaded) {
				targetDev.connectError = 131841;
				return 8194;
			}
		}

		// Only the devType 1 path reaches a non-zero code here; r is then the version response, so
		// retCode keeps the same value.
		if(retCode != 0) {
			Logger.e(serviceName, "get device:" + targetDev.deviceName + " base info failed.");
			targetDev.connectError = 131331;
			retCode = r.faultNo;
		} else {
			// The version is queried again on success, so devType 1 devices are queried twice.
			queryVersion(targetDev);
			// Stays false until finishConnect, run by the doConnect below, sets it after
			// capability negotiation.
			targetDev.isConnected = false;
			if(retCode == 0) {
				// An empty uuid falls back to the bssid; for example bssid "aa:bb" with no uuid
				// gives devUuid "aa:bb".
				targetDev.devUuid = StringUtils.isEmpty(targetDev.devUuid) ? targetDev.bssid : targetDev.devUuid;
				targetDev.isAutoDown = SdkCore.getInstance().dataMgr.config.isAutoDownFileOnWifi;
				// When this GlobalConfig check is true, every stored device is deleted from the
				// database and the list, so the new device is the only one kept.
				if(GlobalConfig.isBeltetixCar()) {
					for (Device d : devList) devProvider.deleteByBssid(d.bssid);
					devList.clear();
				}
				// contains() uses equals(), so an earlier entry for the same camera is removed
				// from the list and database and then written again below.
				if (devList.contains(targetDev)) {
					devList.remove(targetDev);
					devProvider.deleteByBssid(targetDev.bssid);
				}
				devList.add(targetDev);
				devProvider.insertDevice(targetDev, true);
				// Collections.sort is stable, so devices with equal sortWeight keep their order
				// and the new one stays after them.
				sortDevices(devList);
				Logger.v(serviceName, "add device "+targetDev.ssid+", set isAutoDown: " +targetDev.isAutoDown);
				targetDev.isFirstAdded=true;
				dispatch(262149, targetDev);
				// Level 0 with no session reset and no base-info query, because both were done
				// above; isInner false, so any current device is disconnected first.
				doConnect(targetDev, 0, false, false, false);
			}
		}
		return retCode;
	}

	/**
	 * 连接设备
	 * @param targetDev
	 * @param d
	 * @return
	 */
	public int connectDevice(Device targetDev, int d, boolean animation) {
		// Locks on the device, so two connects to the same device run one after another while
		// different devices can connect at once. d becomes the connect level and animation is
		// passed as isInner; the broadcast reports ret == 0.
		synchronized (targetDev) {
			Logger.d(serviceName, "mark link");
			int ret = doConnect(targetDev, d, true, true, animation);
			broadcastConnect(ret == 0);
			return ret;
		}
	}

	/**
	 * Runs the login flow: optional network bind and session request, auth, a version query, then
	 * finishConnect, followed by a one-second sleep. isInner stops dispatches on failure, keeps
	 * the current device connected and is passed on as doSn.
	 */
	public int doConnect(Device targetDev, int connectLevel, boolean resetDev, boolean doQth, boolean isInner) {
		int errorCode = 0;
		// A device set to skip returns 0 before any field changes, so the caller treats it as
		// success.
		if(targetDev.isSkipConnect()) {
			return 0;
		}
		Logger.d(serviceName, "mark link");
		targetDev.needReconnect = true;
		targetDev.connectLevel = connectLevel;
		targetDev.connectError = 0;
		connectState.reset(targetDev);
		// With a level above 0 an already connected device returns 0 at once, after the fields
		// above were reset, so needReconnect stays true.
		if(connectLevel > 0 && targetDev.isConnected) {
			return 0;
		}
		// A non-inner connect disconnects the current device first, even when it is targetDev
		// itself.
		if(this.curConnectDev!=null && !isInner){
			disconnectDevice(this.curConnectDev);
		}
		Response r;
		//1 添加设备
		if(resetDev) {
			WifiUtils.bindNetwork(targetDev);
			//2 获取session码
			r = RemoteOptor.execute(targetDev, CameraCommand.DEV_LOGIN_SESSION_REQ, null);
			errorCode = r.faultNo;
			if (errorCode != 0) {
				Logger.v(serviceName, "get session failed.");
				if(!isInner) {//内部方法不用触发回调
					dispatch(262148, targetDev);
				}
				targetDev.connectError = 131330;
				return errorCode;
			}
		}
		//3 权限验证
		r = RemoteOptor.execute(targetDev, CameraCommand.DEV_LOGIN_AUTH, null);
		errorCode = r.faultNo;
		if (errorCode != 0) {
			// Within this class, this is the one place needReconnect is cleared; other auth errors
			// leave it true.
			if (1996488784 == errorCode) {
				targetDev.needReconnect = false;
			}
			Logger.w(serviceName, "auth falied.");
			if(!isInner) {
				dispatch(262148, targetDev);
			}
			targetDev.connectError = 131332;
			return errorCode;
		}
		queryVersion(targetDev);
		// Only inner connects refresh isAutoDown from the config; outer connects keep the device's
		// value.
		if(isInner){
			targetDev.isAutoDown = SdkCore.getInstance().dataMgr.config.isAutoDownFileOnWifi;
		}
		// isInner is passed as doSn, so an inner connect does not become the current device and
		// dispatches 265220 for the main device instead.
		errorCode = finishConnect(targetDev, doQth, isInner);
		// Blocks the calling thread for 1000 ms after finishConnect, whatever its result.
		TimeUtils.sleep(1000L);
		return errorCode;
	}

	/*连接公共调用流程函数*/
	private int finishConnect(Device device, boolean doQth, boolean doSn) {
		// ret stays 0 unless the auth query or capability negotiation fails; a failed base-info
		// query only sets connectError and the flow continues. Returns 8194 when the status did
		// not load, 131329 when the auth query fails (the connectError value itself), and 8193
		// when negotiation fails.
		int ret =0;
		if (doQth) {
			// 查询设备基本信息
			if (queryBaseInfo(device) != 0) {
				Logger.e(serviceName, "get device:" + device.deviceName + " base info failed.");
				device.connectError = 131331;
			}else {
				if(!device.statusLoaded){// 检测功能协商
					device.connectError = 131841;
					return 8194;
				}
			}
		}
		if(WifiUtils.needAuthQuery(device)) {
			ret = queryAuth(device);
			if (ret != 0) {
				Logger.e(serviceName, "get device:" + device.deviceName + " getDevieAuthQuery failed.");
				device.connectError = 131329;
				return device.connectError;
			}
			// 移除配对设备
			Iterator<Device> iterator = getDevList().iterator();
			while(iterator.hasNext()) {
				Device d = iterator.next();
				if(!StringUtils.isEmpty(device.pairBssid) && d.bssid.equals(device.pairBssid)) {
					devProvider.deleteByBssid(d.bssid);
					iterator.remove();
				}
			}
		}
		//5 能力协商
		if (!negotiateCapacity(device)) {
			ret = 8193;
			device.connectError = 131333;
			Logger.w(serviceName, "device Cap Negotiation failed.");
			if(device.streamConfig!=null){
				Logger.w(serviceName, ""+ device.streamConfig.toString());
			}
		}else {
		    //6 连接成功
			device.connectTime = System.currentTimeMillis();
			// connectTime is saved to the database before isConnected is set.
			devProvider.updateDevice(device);
			device.isConnected = true;
			device.wifiInfo = new RemoteResStatis();
			// setStatisticName renames the shared constant itself before each record; for example
			// model "X" gives "cameraConnectCount_X".
			StatisticConstant.STATISTIC_COUNT_INFO statisticInfo = StatisticConstant.STATISTIC_COUNT_INFO.CAMERA_CONNECT_COUNT;
			statisticInfo.setStatisticName("cameraConnectCount_"+device.model);//记录型号及其连接次数
			SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(statisticInfo));
			// Inner connects only notify the main device; active flags, the current device and the
			// fixed callbacks are left alone.
			if(doSn) {
				dispatch(265220, device.getMainDev());
			}else {
				// Clears isActive on every listed device and then sets it on this one, so
				// getActiveDevice finds it if it is in devList.
				for (Iterator<Device> iterator = devList.iterator(); iterator.hasNext();) {
					Device dev = iterator.next();
					dev.isActive = false;
				}
				setCurConnectDev(device);
				device.isActive = true;
				if(primaryListener!=null) {
					primaryListener.onFailure(device);
				}
				if(secondaryListener!=null) {
					secondaryListener.onFailure(device);
				}
			}

			// Writes display_mode 0 to the device only when PhoneManager.enabled is true.
			resetDisplayMode(device);

			queryVideoParams(device);
			// 直播/回放模式，播放界面首次刷新时读取
			RemoteOptor.execute(device, CameraCommand.LIVE_MODE_QUERY, null);

			queryWifiCapacity(device);
			//异步准备数据
			ThreadPool.submit(new NamedTask("asyn_prepare_data_thread") {
				@Override
				public void execute() {
					prepareData(device,doSn);
				}
			});
			//同步isLayAside
			if(device.isDualCam() && !doSn){
				queryWifiNetworkInfo(device);
				if(device.isAssociated() && queryLocation(device).faultNo == 0){
					Logger.v(serviceName, "dev.params.layAside = " + device.params.layAside);
					if(device.params.layAside == 1){//主摄像机在前
						if (!device.getCurrentDev().equals(device)){
							device.switchDev(device);
						}
					}else if(device.params.layAside == 2){//主摄像机在后
						Logger.v(serviceName, "dev.getSlaveDev() != null : " + (device.getSlaveDev() != null) + ", dev.isSupportSwitch() = "  + device.isSupportSwitch());
						if(device.getSlaveDev() != null && device.isSupportSwitch() && !device.getCurrentDev().equals(device.getSlaveDev())) {
							device.switchDev(device.getSlaveDev());
						}
					}

				}
			}
			// Queried for every successful connect, dual camera or not.
			queryRearCamConnectInfo(device);
		}
		return ret;
	}

	private void resetDisplayMode(Device device) {
		if(PhoneManager.enabled){
			DeviceMaps sets = new DeviceMaps();
			sets.intValues.put("display_mode", 0);
			saveParams(device,sets);
		}
	}

	private void prepareData(Device device,boolean doSn) {
		// Runs on a pool thread. The calls run one after another, each blocking on its command, so
		// the state listeners at the end hear of the connect only after all the queries.
		devProvider.markLastLoginDevice(device);
		queryRunTime(device);
		SdkCore.getInstance().liveMgr.clearPlaybackCache(device);
		sendLogonInfo(device);//通知设备手机接入
		SdkCore.getInstance().liveMgr.queryPlaybackList(device);
		if(device.isLogEnabled()) {
			// Logs are downloaded only for devices with logging enabled.
			connectState.downloadEquipLog(device);
		}
		queryRecordStatus(device);
		queryTrackInfo(device);

		RemoteOptor.execute(device, CameraCommand.DEV_GET_MODULE_STATE, null);
		// Lite devices skip the test date, the GPS/g-sensor refresh and the almanac sync.
		if(!DeviceUtils.isLite(device)){
			queryTestDate(device);
		}
		//查询sim卡信息
		 queryNetDataInfo(device);
		 getSimCardState(device);
		 setSimState(device);
		 query4gStatus(device);
		if(!DeviceUtils.isLite(device)){
			 refreshGpsGsensor(device);
		}
		 querySimFlowInfo(device);
		Logger.d(serviceName, "dev.isFirstAdded:"+device.isFirstAdded);
		//推送第一次添加的设备
		if(device.isFirstAdded){
			dispatch(GlobalMsgID.DEVICE_ADD_GET_ALL_INFO, device);
		}
		//停车事件列表拉取，清除失败时再清除一次
		if(queryParkingEventList(device).faultNo == 0 && clearParkingEventList(device).faultNo != 0){
			clearParkingEventList(device);
		}
		queryAccStatus(device);
		if(!DeviceUtils.isLite(device)) {
			syncGpsStarAlmanac(device);
		}
		// Sent only for outer connects, and only if the device is still connected after the long
		// query sequence; an exception from one listener is logged and the rest are still called.
		if(doSn == false && device.isConnected){
			for(CommandCallback listener : deviceStateListeners){
				try {
					listener.onFailure(device);
				} catch (Exception e) {
					Logger.w(serviceName, "============Must repair==================" + listener.getClass().getSimpleName() + " "
							+ "IDeviceStateListener.connected()\n" + device, e);
				}
			}
		}

		//查询关联设备关联性
		if(device.isAssociaChildSelf()){
			Logger.d(serviceName, "dev.isAssociaChildSelf():"+device.isAssociaChildSelf()+"  checkDeviceIsReset():"+checkDeviceIsReset());
			//查询前后摄像机位置
			queryLocation(device);
			// The check runs on curConnectDev's group, not only on this device, and only when some
			// member still has no location set.
			if(checkDeviceIsReset()) {
				checkFrontandRelationship();
			}
		}
	}

	//关联设备是否有未设置位置的
	private boolean checkDeviceIsReset() {

		// The group is curConnectDev followed by its children. If every member has the single
		// model named here, a member counts as unset only when both layAside and wifiRelationship
		// are 0; otherwise layAside 0 alone is enough. Example: two such devices, one with
		// layAside 0 but relationship 1, gives false.
		List<Device> currentDevList =getCurrentDevList();

		boolean b = isAllModel("BelteTix M6Plus", currentDevList);
		Logger.i(serviceName, "isAllM6p:"+b);
		if(b) {
			for (Iterator<Device> iterator = currentDevList.iterator(); iterator.hasNext();) {
				Device device = iterator.next();
				if(device.params.layAside == 0  && device.params.wifiRelationship == 0) {
					return true;
				}
			}
		}else {
			for (Iterator<Device> iterator = currentDevList.iterator(); iterator.hasNext();) {
				Device device = iterator.next();
				if(device.params.layAside == 0 ) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The current device comes first and its children after it; curConnectDev must not be null
	 * here.
	 */
	private List<Device> getCurrentDevList() {
		List<Device> currentDevList = new ArrayList<>();
		Device frontM6p = curConnectDev;
		currentDevList.add(frontM6p);
		currentDevList.addAll(frontM6p.children);
		return currentDevList;
	}

	/**
	 * 关联设备位置设置
	 */
	public void checkFrontandRelationship() {

		// Does nothing unless a saved front pair matches the current group. For the same-model
		// group it compares the saved master with the current device and dispatches 265477 when
		// they differ; otherwise it writes forward and backside locations to each member.
		Logger.d(serviceName, "checkFrontandRelationship");
		// Saved entries have the form "frontBssid/otherBssid"; with nothing saved, an empty set is
		// used and no front device is found.
		Set<String> set= (Set<String>) PreferenceStore.get("associated_device_front_tagset", new HashSet<String>());
		List<Device> currentDevList =getCurrentDevList();
		Device frontM6p = findFrontDevice(currentDevList, set);
		if(frontM6p!=null) {
			Logger.v(serviceName,frontM6p.model+ "  frontDevice.bssid:"+frontM6p.bssid);
		boolean b = isAllModel("BelteTix M6Plus", currentDevList);

		if(b) {
			Set<String> relationSet= (Set<String>) PreferenceStore.get("associated_device_main_tagset", new HashSet<String>());
			Device masterM6p = findFrontDevice(currentDevList, relationSet);
			if(masterM6p!=null && !curConnectDev.bssid.equals(masterM6p.bssid) ) {
				//提示用户同步
				dispatch(265477, null);
			}
		}else {
			//单纯设置前置位置
			Logger.d(serviceName, "setDeviceLocation");
			bindFrontDevice(currentDevList,frontM6p);

		}

		}
	}

	/**
	 * 按"bssid/bssid"格式的记录查找前置设备
	 * @param currentDevList
	 * @param set
	 * @return
	 */
	public Device findFrontDevice(List<Device> currentDevList, Set<String> set) {
		Device result=null;
		if(curConnectDev==null || curConnectDev.children.isEmpty()) {
			return result;
		}
		String matchOneBssid =curConnectDev.bssid+"/"+curConnectDev.children.get(0).bssid;
		String matchSecondBssid =curConnectDev.children.get(0).bssid+"/"+curConnectDev.bssid;

		if(set.contains(matchOneBssid) || set.contains(matchSecondBssid)) {

			String bussidtemp =null;
		    if(set.contains(matchOneBssid))  {
		    	bussidtemp= matchOneBssid;
		    }else if(set.contains(matchSecondBssid)){
		    	bussidtemp= matchSecondBssid;
			}

			String frontBSSid = bussidtemp.substring(0,bussidtemp.indexOf("/"));

			for (Iterator<Device> iterator = currentDevList.iterator(); iterator.hasNext();) {
				Device device = iterator.next();
				if(device.bssid.equals(frontBSSid)) {
					result= device;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Writes locations first, then master/slave roles, then reboots the whole group; the first
	 * failed step returns false, so a reboot happens only after both bindings succeed. A front or
	 * master device missing from the preferences also gives false.
	 */
	public boolean bindRelationship() {
		List<Device> currentDevList =getCurrentDevList();
		Set<String> set= (Set<String>) PreferenceStore.get("associated_device_front_tagset", new HashSet<String>());

		Device frontM6p = findFrontDevice(currentDevList, set);

		Set<String> relationSet= (Set<String>) PreferenceStore.get("associated_device_main_tagset", new HashSet<String>());
		Device masterM6p = findFrontDevice(currentDevList, relationSet);


		// The empty if-body means bindMasterDevice's result only decides whether to return false.
		if(bindFrontDevice(currentDevList, frontM6p)){
			if(bindMasterDevice(currentDevList,masterM6p)) {
			}else{
				return false;
			}
		}else{
			return false;
		}

		return rebootAll(currentDevList);
	}

	/**
	 * 重启各设备，有设备失败时返回false
	 * @param devList
	 * @return
	 */
	private boolean rebootAll(List<Device> devList) {
		// Reboot is sent to every device even after one fails; the result is true only if all of
		// them succeed.
		boolean ok = true;
		for (Device device : devList) {
			Response r = reboot(device);
			if(r.faultNo != 0) {
				ok = false;
			}
		}

		return ok;
	}

	/**
	 * An empty list gives true; a device whose model name differs gives false at once.
	 */
	public boolean isAllModel(String modelName, List<Device> list) {
		for (Device dev : list) {
			if (!modelName.equals(DeviceUtils.getModelName(dev))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 设置主从关系
	 * @param currentDevList
	 * @param relationDev 主设备
	 * @return
	 */
	public boolean  bindMasterDevice(List<Device> currentDevList, Device relationDev) {
		// Sends "master" to relationDev and "slave" to the others, stopping at the first failure,
		// in which case devices already written keep their new role. Each saved pair
		// "other/master" is then replaced by "master/other", so findFrontDevice reads the master
		// before the slash. Example: master M and other S remove "S/M" and add "M/S".
		if(relationDev==null ||currentDevList ==null || currentDevList.size()==0) {
			return false;
		}

		for (Iterator<Device> iterator = currentDevList.iterator(); iterator.hasNext();) {
			Device childDevice = iterator.next();

			String value = null;
			boolean isRelation = relationDev.equals(childDevice);
			value=isRelation?"master":"slave";
			int ret = setWifiRelationship(childDevice,  value).faultNo;
			if (ret != 0) {
				return false;
			}
		}
		Set<String> sets= (Set<String>) PreferenceStore.get("associated_device_main_tagset", null);
		if(sets == null) {
			sets = new HashSet<String>();
		}
		for (Device other : currentDevList) {
			if(!relationDev.equals(other)) {
				sets.remove(other.bssid + "/" + relationDev.bssid);
				sets.add(relationDev.bssid + "/" + other.bssid);
			}
		}
		Logger.v(serviceName, "sets:"+sets.toString());
		PreferenceStore.put("associated_device_main_tagset", sets);
		return true;
	}

	public boolean  bindFrontDevice(List<Device> currentDevList, Device relationDev) {

		// Sends "forward" to relationDev and "backside" to the others, stopping at the first
		// failure; curFrontDev changes only when all succeed, and nothing is saved to preferences.
		if(relationDev==null ||currentDevList ==null || currentDevList.size()==0) {
			return false;
		}

		for (Iterator<Device> iterator = currentDevList.iterator(); iterator.hasNext();) {
			Device childDevice = iterator.next();

			String value = null;
			boolean isRelation = relationDev.equals(childDevice);
			value=isRelation?"forward":"backside";
			int ret = setWifiLocation(childDevice,  value).faultNo;
			if (ret != 0) {
				return false;
			}
		}
		setCurFrontDev(relationDev);
		return true;
	}

	//断开设备
	public void disconnectDevice(Device dev) {
		// The disconnected broadcast goes out before the null check, so a null device still
		// reports a disconnect.
		broadcastConnect(false);
		if(dev == null){
			Logger.i(serviceName, "the device is not exist.");
			return;
		}

		Logger.v(serviceName, "disconnect deviceName："+dev.deviceName);
		WifiHandler wifiHandler = SdkCore.getInstance().phoneMgr.networkManager.controller;
		// Logout is sent when the device uses connect type 2 or the phone's wifi is on the current
		// device's network; the wifi test uses curConnectDev, not dev.
		if(dev.connectType == 2
				|| (curConnectDev !=null && wifiHandler != null && wifiHandler.isConnected(curConnectDev.bssid, curConnectDev.ssid, curConnectDev.host))) {
			// 能够连接到设备
			logout(dev);
		}
		// Local state is cleared whether logout was sent, failed or skipped.
		dev.isConnected = false;
		dev.connectCount=0;
		dev.params.linkState=0;
		// Each child is marked disconnected and unlinked, and 265220 is dispatched with its main
		// device once per child.
		for (Device subDevice : dev.children) {
			subDevice.isConnected = false;
			subDevice.connectCount=0;
			subDevice.isLinked=false;
			subDevice.params.linkState=0;
			SdkCore.getInstance().deviceMgr.dispatch(265220, subDevice.getMainDev());
		}
		Logger.v(serviceName, "deviceDisconnected curConnectDev : "+(curConnectDev == null ? "null" : curConnectDev.deviceName));
		// The current device is cleared only when the one being disconnected is it.
		if(curConnectDev !=null && curConnectDev.equals(dev)) {
			setCurConnectDev(null);
		}
		// Disconnects call onSuccess on the fixed callbacks and then on each registered listener.
		if(primaryListener!=null) {
			primaryListener.onSuccess(dev);
		}
		if(secondaryListener!=null) {
			secondaryListener.onSuccess(dev);
		}
		for (CommandCallback listener : deviceStateListeners) {
			try {
				listener.onSuccess(dev);
			} catch (Exception e) {
				Logger.w(serviceName, "============Must repair==================" + listener.getClass().getSimpleName() + " "
						+ "IDeviceStateListener.disconnected()\n" + dev, e);
			}
		}
	}

	// 获取设备品牌型号
	public int queryDevType(Device device) {
		// Custom_DOD skips the model query and counts as error -1. On any error, brand, model and
		// type come from the default CameraBrand entry, with connectType 1. In that variant any
		// type other than 1 then gives -4097. Connect type 2 also queries the router. Lastly
		// devType is recomputed from the brand and model lookup.
		int errorCode=0;
		if(GlobalConfig.variant == GlobalConfig.AppVariant.Custom_DOD) {
			errorCode = -1;
		}else {
			Response r = queryDevModel(device);
			errorCode = r.faultNo;
		}
		if(errorCode != 0) {
			//使用默认品牌型号
			device.brand = CameraBrand.VYOU_WIFI_NOR.vendor;
			device.connectType = 1;
			device.model = CameraBrand.VYOU_WIFI_NOR.model;
			device.devType = CameraBrand.VYOU_WIFI_NOR.type;
		}
		if (device.devType != 1 && GlobalConfig.variant == GlobalConfig.AppVariant.Custom_DOD) {
			errorCode = -4097;
			return errorCode;
		}
		if (device.connectType == 2) {
			queryRouterStatus(device);
		}
		CameraBrand brand = CameraBrand.fromVendorAndModel(device.brand, device.model);
		device.devType = brand.type;
		return errorCode;
	}

	public boolean isDeviceValid(Device device) {
		boolean ret = false;
		// Valid means only that the reference is not null.
		if(device != null) {
			ret = true;
		}
		return ret;
	}

	/**
	 * 重新连接设备
	 * @param device
	 * @param connectLevel
	 * @param hasAp
	 */
	public int reconnectDevice(Device device, int connectLevel, boolean hasAp){
		// Without hasAp the phone's wifi must be on the device's network, or -1 is returned. With
		// hasAp that check and the 262148 dispatches are skipped.
		if(!hasAp) {
			WifiHandler wifiHandler = SdkCore.getInstance().phoneMgr.networkManager.controller;
			if (device == null ||
					!wifiHandler.isConnected(device.bssid, device.ssid, device.host)) {
				return -1;
			}
		}
		device.connectLevel = connectLevel;
		WifiUtils.bindNetwork(device);

		// 获取session码
		Response r = RemoteOptor.execute(device, CameraCommand.DEV_LOGIN_SESSION_REQ, null);
		// A failed session request is only logged; the auth result below decides whether to go on.
		int ret = r.faultNo;
		if (ret != 0) {
			Logger.v(serviceName, "get session failed.");
		}

		// 权限验证
		r = RemoteOptor.execute(device, CameraCommand.DEV_LOGIN_AUTH, null);
		ret = r.faultNo;
		if (ret != 0) {
			Logger.v(serviceName, "authentication dev failed.");
			if(!hasAp) {
				dispatch(262148, device);
			}
			return ret;
		}
		// The auth query result is overwritten by the base-info result below; the device is saved
		// either way.
		if(WifiUtils.needAuthQuery(device)) {
			ret = queryAuth(device);
			SdkCore.getInstance().deviceMgr.devProvider.update(device);
		}
		device.wifiInfo = new RemoteResStatis();
		ret = queryBaseInfo(device);

		// A base-info failure returns its code. On success it refreshes playback and recording
		// state; without hasAp it also syncs AP data and time and reads network info, and non-lite
		// devices rerun the front/relationship check; it returns 0.
		if(ret != 0) {
			Logger.e(serviceName, "get device base info failed.");
			if(!hasAp) {
				dispatch(262148, device);
			}
		}else {
			SdkCore.getInstance().liveMgr.queryPlaybackList(device);
			queryRecordStatus(device);
			if(!hasAp) {
				SdkCore.getInstance().apService.sync(device);
				syncDateTime(device);
				queryWifiNetworkInfo(device);
			}
			if(!DeviceUtils.isLite(device)) {
				checkFrontandRelationship();
			}
			ret = 0;
		}
		return ret;
	}

	/** 启用或停用设备：停用的设备不再发起连接 */
	public void setDeviceEnabled(Device dev, boolean enabled) {
		dev.enabled = enabled;
	}

	/** 查询摄像机状态；force 为 false 时未连接的设备不发命令，直接返回失败 */
	public Response queryDeviceState(Device dev, boolean force) {
		// The failure Response is built locally with faultNo -1, and no command is sent.
		if (!force && !dev.isConnected) {
			Response r = new Response();
			r.faultNo = -1;
			return r;
		}
		return RemoteOptor.execute(dev, CameraCommand.DEV_GET_4G_CAMERA_STATUS, null);
	}

	/** 数据会话失效：标记设备待重连，由重连流程重新登录（命令线程里不直接登录，免得递归） */
	public void handleSessionError(Device dev, int connectLevel, boolean animation) {
		Logger.w(serviceName, "session invalid: " + dev.deviceName);
		// Only sets the flags here; the login itself is left to the reconnect flow, and animation
		// is not read.
		dev.needReconnect = true;
		dev.connectLevel = connectLevel;
	}

	/** 根据uuid获取设备信息 */
	public Device getDevByUuid(String dUUID) {
		// 在列表中查找指定uuid的设备信息
		Device foundDevice = null;
		// The first device whose uuid equals the argument wins; a null argument matches nothing.
		for(Device dev : devList) {
			if(dev.devUuid != null && dev.devUuid.equals(dUUID)) {
				foundDevice = dev;
				break;
			}
		}
		return foundDevice;
	}

	public Device getDevByUuidAndBssid(String dUUID,String bUUID) {
		// 在列表中查找指定uuid和bssid的设备信息
		Device foundDevice = null;
		for(Device dev : devList) {
			// Both uuid and bssid must match exactly; devices with a null uuid or bssid are
			// skipped.
			if(dev.devUuid != null && dev.bssid != null && dev.devUuid.equals(dUUID)&&dev.bssid.equals(bUUID)) {
				foundDevice = dev;
				break;
			}
		}
		return foundDevice;
	}

	/** 获取当前活动设备（正在使用设备） */
	public Device getActiveDevice() {
		// 遍历设备列表，找出当前正在使用的
		Device find = null;
		// Returns the first active device in list order; finishConnect clears the flag on every
		// listed device before setting it on one.
		for(Device device : devList){
			if(device.isActive){
				find = device;
				break;
			}
		}
		return find;
	}

	/** 根据bssid,获取设备uuid值 */
	public String getUuidByBssid(String bssid) {
		if (bssid != null) {
			for (Device dev : devList) {
				// The argument is compared with the file-name form of each bssid, so callers pass
				// the converted form, such as one taken from a path.
				if (dev.bssid != null && bssid.equals(FileUtils.toFileName(dev.bssid))) {
					return dev.devUuid;
				}
			}
		}
		return null;
	}

	/** 根据设备的bssid查找对应的设备 设备不存在，则返回null */
	public Device findDevByBssid(String bssid) {
		Device find = null;
		if (bssid != null) {
			for (Device c : devList) {
				if (c.bssid != null && c.bssid.equals(bssid)) {
					find = c;
					break;
				}
			}
		}
		return find;
	}

	/** 根据设备的名称查找对应的设备 设备不存在，则返回null */
	public Device findDevByName(String name) {
		Device find = null;
		if (name != null) {
			for (Device c : devList) {
				if (c.ssid != null && c.ssid.equals(name)) {
					find = c;
					break;
				}
			}
		}
		return find;
	}

	/** 注销 */
	public void logout(Device dev) {
		// 注销
		Response r = RemoteOptor.execute(dev, CameraCommand.DEV_LOGOUT, null);
		int ret = r.faultNo;
		if (ret != 0) {
			Logger.v(serviceName, "log out failed,dev:" + dev.deviceName + ", session:" + dev.sessionId);
		} else {
			Logger.v(serviceName, "log out ok,dev:" + dev.deviceName + ", session:" + dev.sessionId);
		}
		// 注销已连接的关联设备
		for(Device subDevice : dev.children) {
			if(subDevice.isConnected) {
				logout(subDevice);
			}
		}
	}

	/** 设置路由器认证 */
	public int setRouterAuth(Device dev, WifiHandler.ScanResultItem wifi) {
		Response r = RemoteOptor.execute(dev, CameraCommand.DEV_ROUTER_AUTH_SET, wifi);
		return r.faultNo;
	}

	/** 获取路由状态 */
	public int queryRouterStatus(Device dev) {
		Response r = RemoteOptor.execute(dev, CameraCommand.DEV_ROUTER_STATUS_QUERY, null);
		return r.faultNo;
	}

	/**
	 * 同步时间后查询设备基本信息
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public int queryBaseInfo(Device dev) {
		// Date and time are sent before the base-info query, so addDevice, finishConnect and
		// reconnectDevice each sync the clock through this call; the update-source result is
		// ignored.
		syncDateTime(dev);
		Response r = RemoteOptor.execute(dev, CameraCommand.DEV_GET_BASE_INFO, null);
		RemoteOptor.execute(dev, CameraCommand.DEV_QUERY_UPDATE_SOURCE, null);
		return r.faultNo;
	}

	/**
	 * 查询后置摄像机设备基本信息
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public int queryPostCamBaseInfo(Device dev) {
		Response r = RemoteOptor.execute(dev, CameraCommand.DEV_GET_POST_CAM_BASE_INFO, null);
		return r.faultNo;
	}

	/**
	 * 能力协商
	 *
	 * @param dev
	 *            return boolean true：进行下一步操作；false：不进行下一步操作
	 */
	public boolean negotiateCapacity(Device dev) {
		// True only when the capability request and applying the stream config through liveMgr
		// both succeed.
		boolean ret = false;
		Response r = RemoteOptor.execute(dev, CameraCommand.LIVE_VIDEO_CAP_REQ, null);
		if (r.faultNo == 0) {
			StreamConfig modStreamConfig = getModifiedStreamConfig(dev);// 特殊处理
			// 设置参数信息
			r = SdkCore.getInstance().liveMgr.applyStreamConfig(dev, modStreamConfig);
			if (r.faultNo != 0) {
				ret = false;
				Logger.w(serviceName, "set capacity failed:"+modStreamConfig.toString());
			} else {
				ret = true;
			}
 		}
		return ret;
	}

    private StreamConfig getModifiedStreamConfig(Device dev) {
        // Returns the device's own streamConfig, not a copy, so aspectMode stays 0 on the device
        // afterwards.
        StreamConfig modStreamConfig = dev.streamConfig;// 特殊处理
        modStreamConfig.aspectMode = 0;
        return modStreamConfig;
    }

    /**
     * 是否有至少两路非关联设备且其level乘积不小于2
     */
    public boolean isMultiChannel(List<Device> devList) {
        // Counts unassociated devices with a level above 0 and multiplies their levels, starting
        // from the first one's level. True needs a product of at least 2 and at least two such
        // devices. Example: levels 1 and 1 give 1, so false; levels 1 and 2 give 2, so true.
        boolean isFourK = false;
        if (devList != null && devList.size() >= 2) {
            int totalNum = 0;
            int centerNum = 0;
            for (Device dev : devList) {
                if (dev.streamConfig.level > 0 && !dev.isAssociated()) {
                    totalNum = (totalNum == 0 ? dev.streamConfig.level : dev.streamConfig.level * totalNum);
                    centerNum++;
                }
            }
            if (totalNum >= 2 && centerNum >= 2) {
                isFourK = true;
            }
        }
        return isFourK;
    }

	public boolean hasSimTip(List<Device> devList) {
		for (Device dev : devList) {
			if (dev.simCardParamInfo.isNeedSimEnableTip()) {
				return true;
			}
		}
		return false;
	}

	public boolean isDataNetAvailable() {
		try {
			// Needs a connected current device that is not limited and supports a SIM, then no SIM
			// prompt and a phone link to that device; a NullPointerException from any part is
			// logged and gives false.
			if (curConnectDev != null && curConnectDev.isConnected && !curConnectDev.isLimited
					&& curConnectDev.isSupportSim()) {

				return !curConnectDev.simCardParamInfo.isNeedSimEnableTip()
						&& SdkCore.getInstance().phoneMgr.networkManager.isConnectedToDevice(curConnectDev)
						&& !curConnectDev.isLimited;
			}
		} catch (NullPointerException ne) {
			Logger.e(serviceName, ne.toString());
		}
		return false;
	}

	/**
	 * 需要sim卡提示的设备
	 */
	public List<Device> getSimTipDevices() {
		List<Device> result = new ArrayList<>();
		for (Device dev : devList) {
			// Entries that are null or have an empty name are skipped before the SIM prompt check.
			if (dev == null || StringUtils.isEmpty(dev.deviceName)) {
				continue;
			}
			if (dev.simCardParamInfo.isNeedSimEnableTip()) {
				result.add(dev);
			}
		}
		return result;
	}

	/**
	 * 获取录像状态参数
	 *
	 * @param dev
	 *            return void
	 */
	public void queryRecordStatus(Device dev) {
		// devType 0 reads two values with the general query and dispatches 264449 with the
		// recording flag; devType 1 sends its own query and ignores the reply here; other types do
		// nothing.
		if(dev.devType == 0) {
			String[] params = {
					"record_status",
					"ifcan_set_eventTime",
			};
			Response res = queryParams(dev, params);
			if (res.faultNo == 0) {
				// queryParams returns a JsonResponse in every case, so the cast holds; recording
				// is true only when record_status equals "on".
				JSONObject  json =JsonUtils.safe(((JsonResponse) res).json);
				dev.recordState.recording =  JsonUtils.jsonItemEquals(json , "record_status", "on");
				dev.params.canSetEventTime = json.optInt("ifcan_set_eventTime");
				dispatch(264449, Boolean.valueOf(dev.recordState.recording));
			}
		}else if(dev.devType==1) {
			// 查询录像状态
			RemoteOptor.execute(dev, CameraCommand.DEV_RECORD_STATUS_QUERY, null);
		}
	}

	/**
	 * 获取视频相关参数
	 *
	 * @param dev
	 *            return void
	 */
	public void queryVideoParams(Device dev) {
		// Only devType 0 is read. Each string maps to the int at the same position, for example
		// video_codec "h265" gives 1 and tar_download_mode "tgz" gives 2.
		if(dev.devType == 0 ){
			String[] params = {
					"image_quality",
					"video_download_mode",
					"tar_download_mode",
					"video_codec",
					"record_resolution"};
			Response res = queryParams(dev, params);
			if (res.faultNo == 0) {
				JSONObject json =JsonUtils.safe(((JsonResponse) res).json);
				DeviceParamInfo p = dev.params;
				p.imageQuality = JsonUtils.jsonItemToInt(
						json
						,"image_quality"
						,new String[] { "high", "middle", "low" }
						,new int[] { 0, 1, 2 });
				p.videoDownMode = JsonUtils.jsonItemToInt(
						json
						,"video_download_mode"
						,new String[] { "na", "single", "cut" }
						,new int[] { 0, 1, 2 });
				p.tarDownMode = JsonUtils.jsonItemToInt(
						json
						,"tar_download_mode"
						,new String[] { "na", "single", "tgz", "privateformat" }
						,new int[] { 0, 1, 2, 3 });
				p.videoCodec = JsonUtils.jsonItemToInt(
						json
						,"video_codec"
						,new String[] { "na", "h265", "h264" }
						,new int[] { 0, 1, 2 });
				p.setRecordResolution(json.optString("record_resolution"));
				// 回放缩略图以 tar 包下载：设备有 tar 下载方式（非 na）即支持
				dev.streamConfig.thumbSupported = p.tarDownMode != 0;

			}
		}
	}

	/**
	 * 同步时间
	 *
	 * @param dev
	 *            return void
	 */
	public void syncDateTime(Device dev) {
		// The result of the date command is ignored; only the time command's result is logged.
		RemoteOptor.execute(dev, CameraCommand.DEV_SET_DATE, null);
		Response r = RemoteOptor.execute(dev, CameraCommand.DEV_SET_TIME, null);
		if (r.faultNo != 0) {
			Logger.v(serviceName, "synchro time to device fail.");
		} else {
			Logger.v(serviceName, "synchro time to device success.");
		}
	}

	/**
	 * 同步单位
	 *
	 * @param dev
	 *            return void
	 */
	public void syncSpeedUnit(Device dev) {
		DeviceMaps sets = new DeviceMaps();
		// The speed unit sent is GlobalConfig's current setting, written as an int parameter.
		sets.intValues.put("osd_speedUnit", GlobalConfig.getSpeedUnit());
		Response r = saveParams(dev, sets);
		if (r.faultNo != 0) {
			Logger.v(serviceName, "synUnit to device fail.");
		} else {
			Logger.v(serviceName, "synUnit to device success.");
		}
	}

	/**
	 * gps星历同步
	 */
	private void syncGpsStarAlmanac(Device dev){
		Response r = RemoteOptor.execute(dev, CameraCommand.API_GetGpsStarAlmanac, null);
		int ret = r.faultNo;

		// The almanac is stored only for a JSON reply whose GpsStarAlmanac is non-empty and not
		// "NA" in any letter case.
		if(ret != 0) {
			Logger.v(serviceName, "synchro GpsStarAlmanac to device fail.");
		}else {
			if(r instanceof JsonResponse) {
				String gpsStarAlmanac = ((JsonResponse) r).json.optString("GpsStarAlmanac");
				if(!StringUtils.isEmpty(gpsStarAlmanac) && !gpsStarAlmanac.toUpperCase().equals("NA")) {
					connectState.saveAlmanac(dev, gpsStarAlmanac);
					Logger.v(serviceName, "synchro GpsStarAlmanac to device success.");
				}
			}
		}
	}

	/**
	 * 通知设备手机接入
	 *
	 * @param dev
	 *            return void
	 */
	public void sendLogonInfo(Device dev) {
		// Fills the device's own devInfo object in place, so these phone fields stay on the device
		// after the call; type carries the current time in default format.
		DeviceTextFields modDevTextFields = dev.devInfo;
		// 设置手机相关参数
		modDevTextFields.value = SdkCore.getInstance().phoneMgr.loadImei();// 手机IMEI
		modDevTextFields.key = SdkCore.getInstance().phoneMgr.getImsi();// 手机IMSI
		modDevTextFields.type = TimeUtils.formatDefault(System.currentTimeMillis(),
				true);
		modDevTextFields.extra = "Unknown";
		// 通知设备手机接入
		Response r = RemoteOptor.execute(dev, CameraCommand.DEV_SEND_LOGON_INFO,
				modDevTextFields);
		if (r.faultNo != 0) {
			Logger.v(serviceName, "send logon info to device fail.");
		} else {
			Logger.v(serviceName, "send logon info to device success.");
		}
	}

	/**
	 * 设备重启
	 *
	 * @param dev
	 *            return errorCode
	 */
	public Response reboot(Device dev) {
		return RemoteOptor.execute(dev, CameraCommand.DEV_REBOOT, null);
	}

	/**
	 * 热点重启
	 *
	 * @param dev
	 *            return errorCode
	 */
	public Response rebootWifi(Device dev) {
		Response r = RemoteOptor.execute(dev, CameraCommand.DEV_REBOOT_WIFI, null);
		// On success the network manager is told of a switch with 1 and true.
		if (r.faultNo == 0) {
			SdkCore.getInstance().phoneMgr.networkManager.notifyNetworkSwitch(1,
					Boolean.valueOf(true));
		}
		return r;
	}

	/**
	 * 修改用户信息
	 *
	 * @param dev
	 * @param user
	 *            return errorCode
	 */
	public Response modifyAuthUser(Device dev, String user) {
		return RemoteOptor.execute(dev, CameraCommand.DEV_LOGIN_MODIFY_AUTH_USER,
				user);
	}

	/**
	 * 获取一部分参数
	 *
	 * @param paramType
	 *            参数类别
	 */
	public JsonResponse queryParams(Device dev, String[] paramType) {
		// Non-JSON responses are wrapped in a JsonResponse with an empty JSONObject, copying
		// payload, data, config and faultNo, so callers can cast and read json on failure too.
		final Response r = RemoteOptor.execute(dev, CameraCommand.DEV_GENERAL_QUERY_PARAM, paramType);
		final JsonResponse res;
		if(r instanceof JsonResponse) {
			res = (JsonResponse)r;
		}else{
			res = new JsonResponse();
			res.payload = r.payload;
			res.data = r.data;
			res.config = r.config;
			res.faultNo = r.faultNo;
			res.json = new JSONObject();
		}
		// 统计设备设置项的任务，创建后未被执行
		new BackgroundTask<Object, Integer>() {

			@Override
			protected Integer doInBackground(Object obj) {
				JSONObject  json =JsonUtils.safe(((JsonResponse) r).json);
				if (json != null) {
					statisticDeviceSetting(json);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {
			}
		};
		return res;
	}

	/**
	 * 统计设备设置项
	 *
	 * @param jsonObject
	 *            void
	 */
	private void statisticDeviceSetting(JSONObject jsonObject) {
		// The statistics are keyed by curConnectDev's uuid, not by the device that was queried.
		if (curConnectDev == null || StringUtils.isEmpty(curConnectDev.devUuid)) {
			Logger.e(serviceName, "statisticDeviceSetting curConnectDev == null || StringUtils.isEmpty(curConnectDev.devUuid) return");
			return;
		}
		StatisticService statisticService = SdkCore.getInstance().statisticMgr;
		List<StatisticStatusInfo> infos = new ArrayList<>();
		String devUuid = curConnectDev.devUuid;
		//麦克风录音 开|关
		String microphone = jsonObject.optString("mic_switch");
		if (!StringUtils.isEmpty(microphone)) {
			infos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_RECORDING_SESSION, devUuid, statisticService.toOnOffValue(microphone)));
		}
		//驻车监控
		int npark = statisticService.getInt(jsonObject, "parking_power_mgr");
		// -1000 stands for a missing value here and in the other integer reads below.
		if (npark != -1000) {
			infos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_PARKING_MONITORING, devUuid, "" + npark));
		}
		// 摄影模式 0：全屏，1：蓝影剧院
		int display_mode = jsonObject.optInt("display_mode", -1000);
		// 0 is recorded as full screen, 1 as the second mode, and any other value as not
		// supported.
		if (display_mode != -1000) {
			infos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_PHOTOGRAPHY_MODE, devUuid, display_mode == 0 ? StatisticConstant.STATUS_DISPLAY_MODE.FULL_SCREEN.value : (1 == display_mode ? StatisticConstant.STATUS_DISPLAY_MODE.BLUE_CINEMA.value : StatisticConstant.STATUS_DISPLAY_MODE.NOT_SUPPORT_SETTING.value)));
		}
		//开机提示音 开|关
		String bootPrompt = jsonObject.optString("start_sound_switch");
		if (!StringUtils.isEmpty(bootPrompt)) {
			infos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_BOOTPROMPT_TONE, devUuid, statisticService.toOnOffValue
					(bootPrompt)));
		}
		//时间水印 开|关
		String osd = jsonObject.optString("osd_switch");
		if (!StringUtils.isEmpty(osd)) {
			infos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_TIME_WATERMARK, devUuid, statisticService.toOnOffValue(osd)));
		}
		//车辆相关视频 开|关
		int versionClipTimeBefore = jsonObject.optInt("event_before_time", -1000);
		int versionClipTimeAfter = jsonObject.optInt("event_after_time", -1000);
		// Both times must be present. Both 0 records OFF; otherwise it records ON and their sum,
		// for example 10 and 20 give "30".
		if (versionClipTimeBefore != -1000 && versionClipTimeAfter != -1000) {
			if (versionClipTimeBefore == 0 && versionClipTimeAfter == 0) {
				infos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_CAMERA_RELATED_VIDEO, devUuid, StatisticConstant.STATUS_ON_OFF.OFF.value));
			} else {
				infos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_CAMERA_RELATED_VIDEO, devUuid, StatisticConstant.STATUS_ON_OFF.ON.value));
				//车辆相关时间
				int versionClipTimes = (versionClipTimeBefore + versionClipTimeAfter);
				infos.add(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_CAMERA_RELATED_TIME, devUuid, "" + versionClipTimes));
			}
		}
		SdkCore.getInstance().statisticMgr.addStatus(infos);
	}

	/**
	 * 解除关联
	 *
	 * @param dev
	 *            return errorCode
	 */
	public boolean releaseAssociation(Device dev) {
		Logger.d(serviceName,"releaseAssCarmera:dev:"+dev.toString());
		Response r = RemoteOptor.execute(dev, CameraCommand.DEV_REALEASE_ASSOCIATION_OPT, null);
		// True only when the device answered with faultNo 0.
		return  r.faultNo==0;
	}

	/**
	 * 获取设备型号
	 *
	 * @param dev
	 *            return Response
	 */
	public Response queryDevModel(Device dev) {
		return RemoteOptor.execute(dev, CameraCommand.G_DEV_TYPE, null);
	}

	/**
	 * 设置参数
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public Response saveParams(Device dev, DeviceMaps sets) {
		// Every parameter write in this class, such as display mode, speed unit, location and
		// relationship, goes through this general save command.
		return RemoteOptor.execute(dev, CameraCommand.DEV_GENERAL_SAVE_PARAM, sets);
	}

	/**
	 * 发送升级文件的md5码
	 *
	 * @param dev
	 * @param updateInfo
	 */
	public Response sendMd5Code(Device dev, UpdateInfo updateInfo) {
		Response r = RemoteOptor.execute(dev, CameraCommand.DEV_SEND_MD5_CODE, updateInfo);
		if (r.faultNo != 0) {
			Logger.v(serviceName, "send File MD5 Code fail.");
		} else {
			Logger.v(serviceName, "send File MD5 Code success.");
		}
		return r;
	}

	/**
	 * 发送分段升级文件的md5码
	 *
	 * @param updateInfo
	 */
	public Response sendPartMd5Code(Device dev, UpdateInfo updateInfo) {
		Response r = RemoteOptor.execute(dev, CameraCommand.DEV_SEND_MD5_CODE_FOR_DEPART, updateInfo);
		if (r.faultNo != 0) {
			Logger.v(serviceName, "send Part File MD5 Code fail.");
		} else {
			Logger.v(serviceName, "send Part File MD5 Code success.");
		}
		return r;
	}

	/**
	 * 按钮匹配
	 *
	 * @param dev return Response
	 */
	public Response buttonMatch(Device dev) {
		return RemoteOptor.execute(dev, CameraCommand.SETTING_ButtonMatch, null);
	}

	/**
	 * 麦克风开关
	 *
	 * @param dev
	 * @param openOrClose
	 *            return errorCode
	 */
	public Response setMicSwitch(Device dev, String openOrClose) {
		return RemoteOptor.execute(dev, CameraCommand.DEV_MIC_SWITCH, openOrClose);
	}

	/**
	 * 设备查询摄像机运行时长
	 *
	 * @param dev
	 *            return errorCode
	 */
	public void queryRunTime(Device dev) {
		RemoteOptor.execute(dev, CameraCommand.DEV_QUERY_RUN_TIME, null);
	}

	/**
	 * 查询设备的轨迹信息并保存
	 */
	public void queryTrackInfo(Device dev) {
		// Null and lite devices are skipped; a successful query is saved to the database.
		if (dev == null || DeviceUtils.isLite(dev)) {
			return;
		}
		Response r = RemoteOptor.execute(dev, CameraCommand.DEV_QUERY_TrackInfo, null);
		if (r.faultNo == 0) {
			devProvider.updateDevice(dev);
		}
	}

	/**
	 * 获取设备登录信息，去掉第一条
	 */
	public List<DeviceTextFields> getLogonInfos(Device d) {
		Response r;
		// A cached textFields list is returned as it is, without a query. Otherwise the reply's
		// list is returned without its first entry, for example three entries become two; a failed
		// query gives null.
		List<DeviceTextFields> paths = d.textFields;
		List<DeviceTextFields> mRemotePaths = paths;
		if (paths == null) {
			r = RemoteOptor.execute(d, CameraCommand.DEV_GetLogonInfo, null);
			int errorCode = r.faultNo;
			if (errorCode != 0) {
				Logger.v(serviceName, "get logon info to device fail.");
				mRemotePaths = null;
			} else {
				Logger.v(serviceName, "get logon info to device success.");
				mRemotePaths = (List<DeviceTextFields>) r.payload;
				int mSize = mRemotePaths.size();
				if (mSize > 0) {
					mRemotePaths.remove(0);
				}
			}
		}
		return mRemotePaths;
	}

	/**
	 * 获取设备存储信息
	 *
	 * @param dev
	 *            return RemoteResStatis
	 */
	public RemoteResStatis getStorageInfo(Device dev) {
		// Returns dev.wifiInfo whatever the result, so on failure the caller gets whatever it held
		// before, such as the fresh object set at connect.
		Response r = RemoteOptor.execute(dev, CameraCommand.API_GetStorageInfo, null);
		if (r.faultNo != 0) {
			Logger.v(serviceName, "get device storage fail.");
		} else {
			Logger.v(serviceName, "get device storage success.");
		}
		return dev.wifiInfo;
	}

	/**
	 * 得到各类文件的大小
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public void queryEachFileSize(Device dev) {
		RemoteOptor.execute(dev, CameraCommand.RES_GET_EACH_FILE_SIZE, null);
	}

	/**
	 * 权限查询
	 */
	public int queryAuth(Device dev) {
		Response r = RemoteOptor.execute(dev, CameraCommand.DEV_GET_AUTHQUERY, null);
		return r.faultNo;
	}

	/**
	 * 查询事件文件的个数
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public void queryEventNum(Device dev) {
		RemoteOptor.execute(dev, CameraCommand.RES_GET_EVENT_NUM_FOR_STATIS,
				null);
	}

	/**
	 * TV模式
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public Response setTvMode(Device dev, String str) {
		return RemoteOptor.execute(dev, CameraCommand.DEV_SET_TVMODE, str);
	}

	/**
	 * 设备间隔录像时间
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public Response setRecordIntervalTime(Device dev, String str) {
		return RemoteOptor.execute(dev,
				CameraCommand.DEV_SET_RECORD_INTERVAL_TIME, str);
	}

	/**
	 * gsensor灵敏度
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public Response setGsensorSensitivity(Device dev, String str) {
		return RemoteOptor.execute(dev,
				CameraCommand.DEV_SET_GSENSOR_SENSITIVITY, str);
	}

	/**
	 * 数据印记开关
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public Response setDataImprintSwitch(Device dev, String str) {
		return RemoteOptor.execute(dev, CameraCommand.DEV_DATA_IMPRINT_SWITCH,
				str);
	}

	/**
	 * 设备移动侦测开关
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public Response setMotionDetSwitch(Device dev, String str) {
		return RemoteOptor.execute(dev, CameraCommand.DEV_MOTION_DET_SWITCH, str);
	}

	/**
	 * 宽动态开关
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public Response setWdrSwitch(Device dev, String str) {
		return RemoteOptor.execute(dev, CameraCommand.DEV_WDR_SWITCH, str);
	}

	/**
	 * 自动录像开关
	 *
	 * @param dev
	 *            openOrClose return Response errorCode
	 */
	public Response setAutoRecordSwitch(Device dev, String str) {
		return RemoteOptor.execute(dev, CameraCommand.DEV_AUTO_RECODE_SWITCH, str);
	}

	/**
	 * 摄像机恢复出厂设置
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public Response resetFactory(Device dev) {
		// On a successful reset the returned Response is the later base-info one; on failure it is
		// the reset's own.
		Response r = RemoteOptor.execute(dev, CameraCommand.DEV_RESET_FACTORY, null);
		// 查询设备基本信息
		if (r.faultNo == 0)
			r = RemoteOptor.execute(dev, CameraCommand.DEV_GET_BASE_INFO, null);
		return r;
	}

	/**
	 * 查询摄像机的版本号
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public Response queryVersion(Device dev) {
		return RemoteOptor.execute(dev, CameraCommand.DEV_GET_VERSION, null);
	}

	/**
	 * 查询摄像机电池状态
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public Response queryBatteryStatus(Device dev) {
		// 查询设备电池电量
		return RemoteOptor.execute(dev, CameraCommand.DEV_GET_BATTERY_STATUS, null);
	}

	/**
	 * 查询摄像机的测试日期
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public Response queryTestDate(Device dev) {
		return RemoteOptor.execute(dev, CameraCommand.DEV_GET_TEST_DATE, null);
	}

	/**
	 * 返回所有记录在缓存中的设备的信息
	 *
	 * @return String
	 */
	public String dumpDevices() {
		StringBuilder result = new StringBuilder();
		List<Device> dl = getDevList();
		for (Device device : dl) {
			// Devices are separated by a blank line.
			result.append(device.toString()).append("\n\n");
		}
		return result.toString();
	}

	/**
	 * 根据路径获取设备日志文件名 return String
	 */
	public String getLogFileName(String pathStr) {
		// The first device whose file-name bssid appears anywhere in the path gives
		// "ssid_uuid.log", for example ssid "Cam1" and uuid "u1" give "Cam1_u1.log"; null when
		// nothing matches.
		String retStr = null;
		for (Device dev : getDevList()) {
			if (pathStr.contains(FileUtils.toFileName(dev.bssid))) {
				retStr = dev.ssid + "_" + FileUtils.toFileName(dev.devUuid) + ".log";
				break;
			}
		}
		return retStr;
	}

	/**
	 * 获取wifi网络信息
	 *
	 * @param dev
	 *            return Response
	 */
	public Response queryWifiNetworkInfo(Device dev) {
		return RemoteOptor.execute(dev, CameraCommand.DEV_GET_WIFI_NETWORK_INFO,
				null);
	}


	/**
	 * 查询设备停车事件列表
	 *
	 * @param dev
	 *                    return Response errorCode
	 */
	public Response queryParkingEventList(Device dev) {
		return RemoteOptor.execute(dev, CameraCommand.DEV_QUERY_PARKING_EVENT_LIST,null);
	}

	/**
	 * 清除设备停车事件列表
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public Response clearParkingEventList(Device dev) {
		return RemoteOptor.execute(dev, CameraCommand.DEV_CLEAR_PATKING_EVENT_LIST,null);
	}

	/**
	 * 查询设备当前acc连接状态
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public Response queryAccStatus(Device dev) {
		return RemoteOptor.execute(dev, CameraCommand.DEV_GET_CONNECT_ACC_STATUS,null);
	}

	/**
	 * 下载停车事件的图片
	 *
	 * @param dev
	 *            return void
	 */
	public void downParkingEventPic(Device dev, String fileName) {
		if (dev == null){
			Logger.e(serviceName, "downParkingEventPic dev == null");
			return;
		}

		if (dev == null){
			Logger.e(serviceName, "downParkingEventPic dev == null");
			return;
		}

		final HttpDownloader downloader = new HttpDownloader(true, 25);
		downloader.bufferMode = 2;
		// The picture is fetched over plain HTTP from the device host, with fileName as the path.
		String remoteUrl  = "http://" + dev.host + "/" +  fileName;
		// 本地文件路径
		final String localPath = StoreManager.appDir + "/parkingalarm/" + fileName;
		final File file = new File(localPath);
		// A fileName that resolves outside the parkingalarm folder, such as one starting with
		// "../", is refused before any download.
		if (!isInsideDir(new File(StoreManager.appDir + "/parkingalarm/"), file)) {
			Logger.e(serviceName, "downParkingEventPic invalid fileName: " + fileName);
			return;
		}
		final TransferListener listener = new TransferListener() {
			// Holds the last size reported through onProgress; onSuccess checks the saved file
			// against it.
			long downloadedSize = 0;

			@Override
			public void onProgress(long fileSize) {
				Logger.v(serviceName, "onStart remoteUrl = " + remoteUrl);
				downloadedSize = fileSize;
			}

			@Override
			public void onTotal(long downedSize) {
			}

			@Override
			public boolean isCancelled() {
				Logger.v(serviceName, "isInterrupt remoteUrl = " + remoteUrl);
				return false;
			}

			@Override
			public void onSuccess(String filePath) {
				Logger.v(serviceName, "onFinish remoteUrl = " + remoteUrl + ", fileSize = " + downloadedSize);
				// 文件过小或大小不符时按失败处理
				if (downloadedSize < 1000 || (file.exists() && file.length() != downloadedSize)) {
					onError(null);
					if (file.exists()) {
						file.delete();
					}
					return;
				}
				DeviceManager.this.dispatch(917510, localPath);
			}

			@Override
			public void onFailure(String filePath) {
				Logger.v(serviceName, "onStopped remoteUrl = " + remoteUrl);
			}

			@Override
			public void onError(TransportError error) {
				Logger.v(serviceName, "onDownError remoteUrl = " + remoteUrl);
			}
		};

		// The download runs on its own task; exceptions it throws are only logged.
		NamedTask thread = new NamedTask("down_parking_") {
			@Override
			public void execute() {
				try {
					downloader.download(remoteUrl, file, listener, false);
				} catch (Exception e) {
					Logger.d(serviceName, e);
				}
			}
		};
		thread.launch();
	}

	/**
	 * Compares canonical paths and adds a trailing separator to the base, so a sibling such as
	 * "parkingalarm2" does not count as inside "parkingalarm"; an IOException gives false.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 查询设备WiFi能力
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public Response queryWifiCapacity(Device dev) {
		return RemoteOptor.execute(dev, CameraCommand.DEV_GET_CAM_WIFI_CAPACITY,null);
	}

	/**
	 * 查询数据网络信息
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public Response queryNetDataInfo(Device dev) {
		// Returns null without a command when the model has no data-network support; prepareData
		// ignores these results.
		if (!DeviceUtils.isSupportDataNet(dev.model)) {
			return null;
		}
		return RemoteOptor.execute(dev, CameraCommand.DEV_QUERY_NET_DATA_INFO, null);
	}

	/**
	 * 查询sim卡状态
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public Response getSimCardState(Device dev) {
		Response response = null;
		// Returns null without a command for models without data-network support.
		if (!DeviceUtils.isSupportDataNet(dev.model)) {
			Logger.v(serviceName, "getSimCardState VerConstant.isSuportDataNet: false; dev.model = " + dev.model);
			return null;
		}
		response = RemoteOptor.execute(dev, CameraCommand.DEV_GET_SIM_STATE, null);
		return response;
	}

	/**
	 * 查询4G模块状态
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public Response query4gStatus(Device dev) {
		// Same model gate as the other SIM and data-network queries.
		if (!DeviceUtils.isSupportDataNet(dev.model)) {
			return null;
		}
		return RemoteOptor.execute(dev, CameraCommand.DEV_GET_4G_CAMERA_STATUS, null);
	}

	/**
	 * 获取流量详情
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public Response querySimFlowInfo(Device dev) {
		// Same model gate as the other SIM and data-network queries.
		if (!DeviceUtils.isSupportDataNet(dev.model)) {
			return null;
		}
		return RemoteOptor.execute(dev, CameraCommand.DEV_GET_SIM_FLOW_INFO, null);
	}

	/**
	 * 设置sim状态
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public Response setSimState(Device dev) {
		// Same model gate as the other SIM and data-network queries.
		if (!DeviceUtils.isSupportDataNet(dev.model)) {
			return null;
		}
		return RemoteOptor.execute(dev, CameraCommand.DEV_SET_SIM_STATE, null);
	}

	/**
	 * 查询前后位置及主从关系，失败时再查询一次
	 *
	 * @param dev
	 *            return Response errorCode
	 */
	public Response queryLocation(Device dev) {
		// Reads relationship and location and retries once if the first query fails. Strings map
		// by position, for example "backside" gives layAside 2 and "master" gives relationship 1.
		String[] params = {
				"wifi_relationship",
				"wifi_location",
		};
		Response res = queryParams(dev, params);
		if(res.faultNo!=0) {
			//再次获取一次
			res = queryParams(dev, params);
		}
		if (res.faultNo == 0) {
			JSONObject  json =JsonUtils.safe(((JsonResponse) res).json);
			dev.params.wifiRelationship = JsonUtils.jsonItemToInt(
					json
					,"wifi_relationship"
					,new String[] {"master", "slave", "na"}
					,new int[] {1, 2, 0});
			dev.params.layAside = JsonUtils.jsonItemToInt(
					json
					,"wifi_location"
					,new String[] {"forward", "backside", "na"}
					,new int[] {1, 2, 0});
			// Each successful query makes this device the front one; only layAside 2 with an
			// existing slave moves it to the slave, so "na" also leaves the device itself.
			this.curFrontDev = dev;
			if(1 ==  dev.params.layAside){
				this.curFrontDev = dev;
			}else if(2 == dev.params.layAside && dev.getSlaveDev()!=null){
				this.curFrontDev = dev.getSlaveDev();
			}
			Logger.d(serviceName, "after query curFrontDev:"+this.curFrontDev.toString());
		}
		return res;
	}

	/**
	 * 设置前后位置
	 */
	public Response setWifiLocation(Device dev, String value) {
		DeviceMaps sets = new DeviceMaps();
		// Sends a single string parameter through saveParams; location values used here are
		// "forward" and "backside".
		sets.stringValues.put("wifi_location", value);
		Response r = saveParams(dev, sets);

		return r;
	}

	/**
	 * 设置主从关系
	 *
	 */
	public Response setWifiRelationship(Device dev, String value) {
		DeviceMaps sets = new DeviceMaps();
		// Sends a single string parameter; values used here are "master" and "slave".
		sets.stringValues.put("wifi_relationship", value);
		return saveParams(dev, sets);
	}

	/**
	 * 修改账号
	 *
	 * @param dev
	 * @param user
	 *            return errorCode
	 */
	public Response modifyAccount(Device dev, String user) {
		return RemoteOptor.execute(dev, CameraCommand.DEV_LOGIN_MODIFY_AUTH_USER,
				user);
	}

	/**
	 * 修改密码
	 *
	 * @param dev
	 * @param pwd
	 *            return errorCode
	 */
	public Response modifyAuthPwd(Device dev, String pwd) {
		return RemoteOptor.execute(dev, CameraCommand.DEV_LOGIN_MODIFY_AUTH_PWD,
				pwd);
	}

	/**
	 * sdcard格式化
	 *
	 * @param dev
	 *            return errorCode
	 */
	public Response formatSdcard(Device dev) {
		Response r = RemoteOptor.execute(dev, CameraCommand.DEV_SDCARD_FORMAT, null);
		if (r.faultNo == 0) {
			// On success 263169 is dispatched with the device.
			dispatch(263169, dev);
		}
		return r;
	}

	/**
	 * @param dev
	 * @param toOpen
	 * @return 是否失败
	 */
	public boolean setSuperDownload(Device dev, boolean toOpen) {
		// Returns true on failure and leaves superDownloadEnabled unchanged, whereas superDownload
		// records the new state on success.
		Response r = RemoteOptor.execute(dev, CameraCommand.DEV_SUPER_DOWNLOAD, Boolean.valueOf(toOpen));
		return r.faultNo != 0;
	}

	/**
	 * @param dev
	 * @param toOpen
	 * @return
	 */
	public Response superDownload(Device dev, boolean toOpen) {
		Response rsp = RemoteOptor.execute(dev, CameraCommand.DEV_SUPER_DOWNLOAD, Boolean.valueOf(toOpen));
		// The local flag follows the request only when the device accepts it.
		if (rsp.faultNo == 0) {
			dev.superDownloadEnabled = toOpen;
		}
		return rsp;
	}
	/**
	 * @param dev
	 * @param auth
	 * @return
	 */
	public Response setS3BucketAuth(Device dev, LogFileInfo auth) {
		return RemoteOptor.execute(dev, CameraCommand.DEV_S3_BUCKET_AUTH_SET,auth);
	}

	/**
	 * @param dev
	 * @return
	 */
	public Response getS3BucketAuth(Device dev) {
		return RemoteOptor.execute(dev, CameraCommand.DEV_S3_BUCKET_AUTH_GET,null);
	}

	/**
	 * 查询sd卡状态
	 *
	 * @param dev
	 *            return errorCode
	 */
	public Response querySdcardStatus(Device dev) {
		return RemoteOptor.execute(dev, CameraCommand.DEV_SDCARD_STATUS_QUERY, null);
	}

	@Override
	public boolean onMessage(int what,Object obj) {
		// Every message is handled without consuming it, since false is returned in all cases.
		switch (what) {
			case 65538:{
				// Runs on a background task. An associated current device syncs time on its main
				// device and on every connected child; an unassociated current device is synced
				// directly without a connected check.
				NamedTask thread = new NamedTask("LANGUAGE_TIME_FORMAT_CHANGE_synDateTime2Device") {
					@Override
					public void execute() {
						Device dev = getCurConnectDev();
						if(dev!=null){
							List<Device> allDev = new ArrayList<>();
							if(dev.isAssociated()){
								if(dev.isAssociaParent()){
									allDev.addAll(dev.children);
									allDev.add(dev);
								}else{
									allDev.addAll(dev.getMainDev().children);
									allDev.add(dev.getMainDev());
								}
							}else{
								syncDateTime(dev);
							}
							for(Device subDev: allDev){
								if(subDev.isConnected){
									syncDateTime(subDev);
								}
							}
						}

					}
				};
				thread.launch();
				break;
			}
			case 131587: {
				// For each scan result, the first stored device or child with the same bssid is
				// renamed to the scanned ssid unless its name already matches the ssid or an
				// alias. The device and the display name of its first AP record are then saved.
				if(!sdkReady) {
					// 按扫描结果更新设备的wifi名称
					List<WifiHandler.ScanResultItem> wifiDevs = SdkCore.getInstance().phoneMgr.networkManager.controller.getScanResults();
					// A HashSet, so a child also present in the top-level list is visited once.
					HashSet<Device> allDev = new HashSet<>();
					for (Device de : devList) {
						allDev.add(de);
						if(de.children!=null){
							allDev.addAll(de.children);
						}
					}
					for (WifiHandler.ScanResultItem wifi : wifiDevs) {
						for (Device dev : allDev) {
							if (wifi.bssid.equals(dev.bssid)) {
								if (wifi.ssid.equals(dev.ssid) || wifi.aliases!=null&&wifi.aliases.contains(dev.ssid)) {
									break;
								}
								dev.ssid = wifi.ssid;
								devProvider.updateDevice(dev);
								//同步修改AP信息
								List<ApInfo> tempApList = SdkCore.getInstance().apService.apDao.queryByBssid(dev.bssid);
								if(!tempApList.isEmpty()){
									ApInfo curAp = tempApList.get(0);
									curAp.displayName = DeviceUtils.getDisplayName(dev.ssid, dev);
									SdkCore.getInstance().apService.apDao.update(curAp);
								}

								break;
							}
						}
					}
				}
				break;
			}
			case GlobalMsgID.PHONE_INTERNET_CONNECTED: {
				if (curConnectDev != null) {
					Logger.v(serviceName, "device submit!!" + "\n"
							+ "current device = " + "\n"
							+ curConnectDev.toString());
					Logger.v(serviceName, "device is not null, begin submit");
					// The new thread reads curConnectDev when it runs, so it uploads whatever
					// device is current by then.
					new Thread(new Runnable() {

						@Override
						public void run() {
							SdkCore.getInstance().userMgr.uploadDevice(curConnectDev);
						}
					}).start();
				}
				break;
			}
			case 197892:{
				// instanceof is already false for null, so null objects are ignored.
				if(obj!=null&&obj instanceof Device){
					Device dev = (Device)obj;
					updateRspType(dev.bssid, dev.responseType);
				}

				break;
			}
			default:
				break;
		}
		return false;
	}

	public void updateRspType(String bssid, int rspType) {
		// Only the first device with that bssid is updated and saved.
		for (Device dev : devList) {
			if (dev.bssid != null && dev.bssid.equals(bssid)) {
				dev.responseType=rspType;
				devProvider.updateDevice(dev);
				break;
			}
		}
	}

	private void broadcastConnect(boolean isConnect) {
		// The intent, carrying the connect result as a boolean extra, is sent only when SyncConfig
		// is enabled.
		if(SyncConfig.enabled) {
			Intent intent =new Intent("vyou_action_name_ui_process_connect_dev");
			intent.putExtra(SyncConfig.extraConnectKey, isConnect);
			context.sendBroadcast(intent);
		}
	}

	public static void sortDevices(List<Device> devList) {
		if (devList != null) {
			// Orders by sortWeight, highest first, and treats null entries as equal; the sort is
			// stable. Example: weights 1, 5, 3 give 5, 3, 1.
			Collections.sort(devList, new Comparator<Device>() {

				@Override
				public int compare(Device lhs, Device rhs) {
					int ret = 0;
					if (lhs != null && rhs != null) {
						if (lhs.sortWeight > rhs.sortWeight) {
							ret = -1;
						} else if (lhs.sortWeight < rhs.sortWeight) {
							ret = 1;
						}
					}
					return ret;
				}
			});
		}

	}

	/**
	 * 停止vod直播
	 */
	public Response stopVodLive(Device dev) {
		return RemoteOptor.execute(dev, CameraCommand.DEV_STOP_VOD_LIVE_ACTION,null);
	}
	/**呼叫摄像机
	 * @param dev
	 * @return
	 */
	public Response callRequest(Device dev, String operType) {
		Response response = null;
		// operType is passed to the call command as it is.
		response = RemoteOptor.execute(dev, CameraCommand.DEV_OPR_CALLREQUEST_ACTION, operType);
		return response;
	}

	/**
	 * 刷新gps/gsensor
	 *
	 *  return errorCode
	 */
	  public Response refreshGpsGsensor (Device dev){
		Response response = RemoteOptor.execute(dev, CameraCommand.RES_GET_GPS_GSENSOR_REFRESH, null);

		return response;
		}

	  public Response queryRearCamConnectInfo (Device dev) {
		  return RemoteOptor.execute(dev, CameraCommand.DEV_GET_REAR_CAM_CONNECT_INFO, null);
	}

	public boolean hasUpgradingDevice() {
		// True as soon as any listed device has isUpdating set.
		for (Device dev : devList) {
			if (dev.isUpdating) {
				return true;
			}
		}
		return false;
	}
}
