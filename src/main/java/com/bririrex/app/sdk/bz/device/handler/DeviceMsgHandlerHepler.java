/*
 * Turns device command requests into JSON bodies and applies the device's JSON replies and pushed
 * messages onto Device objects. Each build method reads its input from DelayedMessage.extra or
 * config and returns JSON text. Each apply or handle method reads a JsonResponse, or a raw
 * JSONObject with its device, and writes fields on the Device carried in config. It then usually
 * persists the device through the shared deviceManager's devProvider and notifies listeners with
 * dispatch calls or AlarmManager alarms. The association and rear-camera handlers also keep
 * parent/child links, add newly seen devices to the manager's sorted list, and pass online changes
 * to handleDevOnlineChange, which connects or tears down child devices.
 */
package com.bririrex.app.sdk.bz.device.handler;

import com.bririrex.app.sdk.GlobalMsgID;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.alarm.manager.AlarmManager;
import com.bririrex.app.sdk.bz.alarm.model.Alarm;
import com.bririrex.app.sdk.bz.devmgr.DeviceManager;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.devicehandler.DeviceStateUtil;
import com.bririrex.app.sdk.bz.device.DeviceMaps;
import com.bririrex.app.sdk.bz.device.DeviceParamInfo;
import com.bririrex.app.sdk.bz.device.DeviceTextFields;
import com.bririrex.app.sdk.bz.device.LogFileInfo;
import com.bririrex.app.sdk.bz.device.RemoteResStatis;
import com.bririrex.app.sdk.download.info.UpdateInfo;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.push.service.VPushService;
import com.bririrex.app.sdk.wifi.WifiHandler;
import com.bririrex.app.sdk.config.DateFormats;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.service.locale.LanguageMgr;
import com.bririrex.app.sdk.transport.message.DelayedMessage;
import com.bririrex.app.sdk.transport.message.JsonResponse;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request state. Its only field is the device manager, and every Device it changes is
 * owned by the caller's message.
 */
public class DeviceMsgHandlerHepler {

  /**
   * Read once when the helper is constructed, so SdkCore's deviceMgr must already be set by then.
   * Otherwise the field stays null and every method that persists or dispatches fails.
   */
  private DeviceManager deviceManager = SdkCore.getInstance().deviceMgr;

  /**
   * 设置登录命令的参数
   */
  public String buildLoginParams(DelayedMessage request) {
    // Needs request.config to be a Device. Only JSONException is caught, so a config of another
    // type throws ClassCastException to the caller. The uid sent is the phone IMEI that phoneMgr
    // loads.
    JSONObject json = new JSONObject();
    try {
      Device dev = (Device) request.config;
      json.put("user", dev.userName);
      json.put("password", dev.password);
      json.put("level", dev.authLevel);
      json.put("uid", SdkCore.getInstance().phoneMgr.loadImei());
    } catch (JSONException e) {
      Logger.warn("DeviceMsgHandlerHepler", "", e);
    }
    return json.toString();
  }

  /**
   * 根据响应报文设置基本的设备信息
   */
  public Device applyBasicDeviceInfo(Response rspMsg) {
    // A non-JSON response returns the device unchanged. For a JSON reply, optString and optInt
    // give "" and 0 for absent keys, so a missing field overwrites the previous brand, type, model
    // or serial with an empty value.
    Device dev = (Device) rspMsg.config;
    if (rspMsg instanceof JsonResponse) {
      JSONObject json = ((JsonResponse) rspMsg).json;
      dev.brand = json.optString("mfr");
      dev.devType = json.optInt("type");
      dev.model = json.optString("model");
      dev.devSn = json.optString("p2p_uuid");
    }
    return dev;
  }

  /**
   * 根据响应报文设置设备会话ID
   */
  public Device applyAcSessionId(Response rspMsg) {
    Device dev = (Device) rspMsg.config;
    if (rspMsg instanceof JsonResponse) {
      JSONObject json = ((JsonResponse) rspMsg).json;
      dev.sessionId = json.optString("acSessionId");
    }
    return dev;
  }

  /**
   * 根据响应报文设置设备状态
   */
  public Device applyDeviceStatus(Response rspMsg) {
    // Copies the status reply onto the device and its params. From the SD capacity it then picks
    // one of three SD card states and raises or clears the matching alarms. A non-JSON response
    // returns the device untouched.
    Device dev = (Device) rspMsg.config;
    DeviceParamInfo pbParam = dev.params;
    if (rspMsg instanceof JsonResponse) {
      JSONObject json = ((JsonResponse) rspMsg).json;
      dev.deviceName = json.optString("nickname");
      dev.model = json.optString("model");
      dev.version = json.optString("version");
      // When btnver is absent the device gets connectType 1 rather than 0.
      dev.connectType = json.optInt("btnver", 1);// 默认1
      // 其它状态参数
      dev.displayName = json.optString("ordernum");
      dev.extraInfo = json.optString("edog_model", "e-dog_vendor_e1");
      dev.eDogVersion = json.optString("edog_version", "v0.0.0.0");
      dev.eDogStatus = json.optInt("edog_status");
      dev.cameraNo = json.optString("sn");
      // The minimum-version check runs only when a version string came back. With an empty
      // version, versionSupported keeps its earlier value.
      if (!StringUtils.isEmpty(dev.version)) {
        dev.streamConfig.versionSupported = DeviceStateUtil.isAtLeastMinimumForCustomNe(dev);
      }
      dev.devUuid = json.optString("uuid");
      dev.devMac = json.optString("cid");
      // The VOD-side device record gets the same cid and uuid, so both views of the camera carry
      // identical identifiers.
      dev.vodDevice.deviceCId = dev.devMac;
      dev.vodDevice.devUuid = dev.devUuid;
      dev.statusLoaded = true;

      dev.bindedPhoneFlag = json.optString("default_user");
      // Binding support depends only on whether the key exists, so a reply with an empty
      // default_user still counts as supporting binding.
      dev.supportsBinding = json.has("default_user");
      dev.runTime = json.optInt("totalruntime");// 开机运行时间
      // When updates are disabled for this device, retryCount is forced to 0. Otherwise a reply
      // without the flag yields -1.
      if (DeviceUtils.isUpdateDisabled(dev)) {
        dev.retryCount = 0;
      }
      else {
        dev.retryCount = json.optInt("is_neeed_update", -1);
      }
      pbParam.lockState = json.optInt("button_battery");// button_battery
      pbParam.sdCapacity = json.optInt("sdcapacity");// 单位kb
      pbParam.sdSpare = json.optInt("sdspare");// 单位kb

      // A storage size label is written only when sdbrand holds a real value, meaning not empty,
      // "na" or "null" in any case. For example, 30000000 KB gives tier 32 and devCode "32G". A
      // capacity outside every tier gives "-1G".
      String sdBrand = json.optString("sdbrand");
      if (!StringUtils.isEmpty(sdBrand) && !"na".equalsIgnoreCase(sdBrand)
          && !"null".equalsIgnoreCase(sdBrand)) {
        dev.devCode = this.computeStorageTier(pbParam.sdCapacity) + "G";
      }

      pbParam.hbBitrate = json.optInt("hbbitrate");
      pbParam.hsBitrate = json.optInt("hsbitrate");
      pbParam.mbBitrate = json.optInt("mbbitrate");
      pbParam.msBitrate = json.optInt("msbitrate");
      pbParam.lbBitrate = json.optInt("lbbitrate");
      pbParam.lsBitrate = json.optInt("lsbitrate");
      // 设备故障警告状态
      if (pbParam.sdCapacity == 0) {
        dev.sdcardState = 2;
        SdkCore.getInstance().alarmMgr.dispatch(327937, new Alarm(1));
      }
      else if (pbParam.sdCapacity == -1) {
        dev.sdcardState = 3;
        pbParam.sdCapacity = 0;
        SdkCore.getInstance().alarmMgr.dispatch(327938, new Alarm(1));
      }
      else if (pbParam.sdCapacity > 0 && !dev.skipSdCheck()) {
        dev.sdcardState = 0;
        SdkCore.getInstance().alarmMgr.removeAlarmGroup(1281);
        SdkCore.getInstance().alarmMgr.dispatch(327936, true);
      }
    }
    return dev;
  }

  /**
   * 根据响应报文设置中继设备的MAC地址等信息
   */
  public void applyMacAddrInfo(Response rspMsg) {
    // Only devices of the repeater kind are updated. A reply with an empty macaddr is logged and
    // changes nothing, so a partial reply cannot blank the stored name, model or bitrates.
    Device dev = (Device) rspMsg.config;
    if (dev.deviceKind == Device.devTypeRepeater) {
      DeviceParamInfo pbParam = dev.params;
      if (rspMsg instanceof JsonResponse) {
        JSONObject json = ((JsonResponse) rspMsg).json;
        if (StringUtils.isEmpty(json.optString("macaddr"))) {
          Logger.debug("DeviceMsgHandlerHepler", "macaddr = null");
        }
        else {
          dev.deviceName = json.optString("nickname");
          dev.model = json.optString("model");
          dev.version = json.optString("version");
          // 其它状态参数
          dev.displayName = json.optString("ordernum");
          dev.macAddr = json.optString("macaddr");
          // bssid mirrors the MAC address, so later findDevByBssid lookups for this device match
          // on the MAC value.
          dev.bssid = dev.macAddr;

          dev.devUuid = json.optString("uuid");
          // 码率参数
          pbParam.hbBitrate = json.optInt("hbbitrate");
          pbParam.hsBitrate = json.optInt("hsbitrate");
          pbParam.mbBitrate = json.optInt("mbbitrate");
          pbParam.msBitrate = json.optInt("msbitrate");
          pbParam.lbBitrate = json.optInt("lbbitrate");
          pbParam.lsBitrate = json.optInt("lsbitrate");
        }
      }
    }
  }

  /**
   * 根据响应报文保存设备配置
   */
  public void applyDeviceConfig(Response rspMsg) {
    // Non-JSON responses are ignored and nothing is persisted.
    if (rspMsg instanceof JsonResponse) {
      JSONObject json = ((JsonResponse) rspMsg).json;
      this.saveDeviceConfig((Device) rspMsg.config, json);
    }
  }

  public void saveDeviceConfig(Device device, JSONObject json) {
    // The whole reply is kept as raw JSON text in deviceModuleState and then written through
    // updateDevice.
    device.deviceModuleState.setState(json.toString());
    this.deviceManager.devProvider.updateDevice(device);
  }

  /**
   * 构建系统信息命令的参数
   */
  public String buildSystemInfoJson() {
    // date is the phone's local time as yyyyMMddHHmmss. time_zone is the raw offset in seconds,
    // with daylight saving left out, so UTC+8 sends 28800.
    JSONObject json = new JSONObject();
    try {
      long now = System.currentTimeMillis();
      json.put("date", new SimpleDateFormat("yyyyMMddHHmmss").format(now));
      json.put("imei", SdkCore.getInstance().phoneMgr.loadImei());
      json.put("time_zone", TimeZone.getDefault().getRawOffset() / 1000);
      json.put("format", DateFormats.getLongPattern());
      json.put("lang", LanguageMgr.getCurrentLanguageTag());
    } catch (JSONException e) {
      Logger.warn("DeviceMsgHandlerHepler", "", e);
    }
    return json.toString();
  }

  /**
   * 构建热点名称与密码的参数
   */
  public String buildCredentialsJson(WifiHandler.ScanResultItem scanResult) {
    // Sends the scanned hotspot's ssid as name and its defaultKey as passwd.
    JSONObject json = new JSONObject();
    try {
      json.put("name", scanResult.ssid);
      json.put("passwd", scanResult.defaultKey);
    } catch (JSONException e) {
      Logger.warn("DeviceMsgHandlerHepler", "", e);
    }
    return json.toString();
  }

  /**
   * 构建 speaker_turn 参数
   */
  public String buildSpeakerTurnJson(DelayedMessage request) {
    // request.extra must be an Integer; any other type throws ClassCastException to the caller.
    JSONObject json = new JSONObject();
    try {
      json.put("speaker_turn", (Integer) request.extra);
    } catch (JSONException e) {
      Logger.warn("DeviceMsgHandlerHepler", "", e);
    }
    return json.toString();
  }

  /**
   * request.extra must be a String[]; JsonUtils.keysJson turns it into the request body.
   */
  public String buildStringArrayJson(DelayedMessage request) {
    return JsonUtils.keysJson((String[]) request.extra);
  }

  /**
   * 构建设置设备参数的JSON串
   */
  public String buildParamsJson(DelayedMessage request) {
    // Sends the DeviceMaps from extra as two arrays, one of integer entries and one of string
    // entries. Entries appear in the maps' key iteration order. A JSONException here is swallowed
    // without logging, and the text built so far is returned.
    JSONObject json = new JSONObject();
    JSONArray arrayInt = new JSONArray();// 整型参数数组
    JSONArray arrayString = new JSONArray();// 字符串参数数组
    try {
      // The arrays are attached before they are filled. JSONObject keeps references to them, so
      // the entries added later still appear in the returned text.
      json.put("int_params", arrayInt);
      json.put("string_params", arrayString);
      DeviceMaps params = (DeviceMaps) request.extra;
      for (String key : params.intValues.keySet()) {
        JSONObject entryJson = JsonUtils.intEntryJson(key, params.intValues.get(key));
        arrayInt.put(entryJson);
      }
      for (String key : params.stringValues.keySet()) {
        JSONObject entryJson = JsonUtils.stringEntryJson(key, params.stringValues.get(key));
        arrayString.put(entryJson);
      }
    } catch (JSONException e) {
    }
    return json.toString();
  }

  /**
   * 升级文件名与MD5参数
   */
  public String buildFileMd5Json(DelayedMessage request) {
    JSONObject json = new JSONObject();
    try {
      // Only the file name part of localFilePath is sent, together with the full-file MD5.
      UpdateInfo updateInfo = (UpdateInfo) request.extra;
      json.put("filename", FileUtils.getFileName(updateInfo.localFilePath));
      json.put("md5", updateInfo.md5Code);
    } catch (JSONException e) {
      Logger.warn("DeviceMsgHandlerHepler", "", e);
    }
    return json.toString();
  }

  public String buildPartFileMd5Json(DelayedMessage request) {
    JSONObject json = new JSONObject();
    try {
      // Same as buildFileMd5Json, but for the partial file: it sends localPartFilePath's name with
      // md5PartCode.
      UpdateInfo updateInfo = (UpdateInfo) request.extra;
      json.put("filename", FileUtils.getFileName(updateInfo.localPartFilePath));
      json.put("md5", updateInfo.md5PartCode);
    } catch (JSONException e) {
      Logger.warn("DeviceMsgHandlerHepler", "", e);
    }
    return json.toString();
  }

  /**
   * 构建 default_user 参数
   */
  public String buildDefaultUserJson(DelayedMessage request) {
    // Uses the same int_params/string_params layout as buildParamsJson, with an empty integer
    // array and a single default_user string entry holding the uid from extra.
    JSONObject json = new JSONObject();
    JSONArray arrayInt = new JSONArray();// 整型参数数组
    JSONArray arrayString = new JSONArray();// 字符串参数数组
    try {
      String uid = (String) request.extra;
      JSONObject entryJson = JsonUtils.stringEntryJson("default_user", uid);
      arrayString.put(entryJson);
      json.put("int_params", arrayInt);
      json.put("string_params", arrayString);
    } catch (JSONException e) {
      Logger.warn("DeviceMsgHandlerHepler", "", e);
    }
    return json.toString();
  }

  public String buildDeviceNameJson(DelayedMessage request) {
    JSONObject json = new JSONObject();
    try {
      // DeviceTextFields carries these values: key goes to device_name, value to imei, type to
      // logon_time and extra to postion. parseInfoList reads replies back with the same mapping.
      DeviceTextFields params = (DeviceTextFields) request.extra;
      json.put("device_name", params.key);
      json.put("imei", params.value);
      json.put("logon_time", params.type);
      json.put("postion", params.extra);
    } catch (JSONException e) {
      Logger.warn("DeviceMsgHandlerHepler", "", e);
    }
    return json.toString();
  }

  public String buildSystemRunTimeJson(DelayedMessage request) {
    // The request is ignored; the body always asks for the single key system_run_time.
    return JsonUtils.keysJson(new String[] {"system_run_time"});
  }

  /**
   * 系统运行时间的响应处理
   */
  public void applyRunTime(Response rsp) {
    // Casts without an instanceof check, so a non-JSON response throws ClassCastException.
    // bootTimeOffset is the phone time at which the device booted. For example, a run time of 3600
    // s read at phone time T gives T - 3600000 ms.
    JSONObject json = ((JsonResponse) rsp).json;
    JSONObject params = JsonUtils.mergeParams(json);
    DeviceParamInfo paramInfo = ((Device) rsp.config).params;
    paramInfo.devRunTime = params.optInt("system_run_time");// 秒
    paramInfo.bootTimeOffset = System.currentTimeMillis() - paramInfo.devRunTime * 1000;
  }

  /**
   * 存储信息的响应处理
   */
  public void applyStorageInfo(Response rspMsg) {
    // Turns the storage reply into byte sizes on the device's wifiInfo and keeps the SD card
    // alarms in step with the reported capacity. KB values are multiplied by 1024L so the
    // arithmetic is done in long. For example, 31000000 KB becomes 31744000000 bytes.
    RemoteResStatis remoteResStatis = ((Device) rspMsg.config).wifiInfo;
    if (rspMsg instanceof JsonResponse) {
      JSONObject jsonObject = ((JsonResponse) rspMsg).json;
      // API参数单位是KB
      remoteResStatis.storeAllSize = jsonObject.optInt("sdcapacity") * 1024L;// 存储容量
      remoteResStatis.nbNum = jsonObject.optInt("n_num");
      remoteResStatis.freeSize = jsonObject.optInt("sdspare") * 1024L;
      remoteResStatis.gWarnNum = jsonObject.optInt("g_num");
      // Each g_num item is counted as 9113600 bytes, so 3 items give 27340800.
      remoteResStatis.gWarnSize = remoteResStatis.gWarnNum * 9113600L;
      AlarmManager alarmManager = SdkCore.getInstance().alarmMgr;
      remoteResStatis.resetState();
      // smart_ok=1->有数据; smart_ok=0 or 不返回带这个参数->无数据
      if (!jsonObject.isNull("smart_ok")) {
        int smart_ok = jsonObject.optInt("smart_ok");
        remoteResStatis.isSmartCard = smart_ok == 1;
        if (remoteResStatis.isSmartCard) {
          remoteResStatis.backUpBlockUsedNum = jsonObject.optInt("increasebadblock");
          remoteResStatis.backUpBlockSpareNum = jsonObject.optInt("replaceblockleft");
          remoteResStatis.lifeTime = jsonObject.optInt("totalruntime");
          remoteResStatis.consumeLifeTime = jsonObject.optInt("runtime");
          remoteResStatis.spareLifeTime = remoteResStatis.lifeTime - remoteResStatis.consumeLifeTime;
          if (remoteResStatis.spareLifeTime > 24
              && alarmManager.alarms.containsKey(327943)) {
            alarmManager.dispatch(327943, new Alarm(2));
          }
          if (remoteResStatis.backUpBlockSpareNum > 2
              && alarmManager.alarms.containsKey(327944)) {
            alarmManager.dispatch(327944, new Alarm(2));
          }
        }
      }

      long temp = jsonObject.optInt("stmsize") * 1024L;
      // Reserves 921600 bytes for each g and n item. For example, g_num 2 and n_num 3 reserve 5 ×
      // 921600 = 4608000 bytes.
      remoteResStatis.videoReserveSpace = remoteResStatis.gWarnNum * 921600L + remoteResStatis.nbNum * 921600L;// 900k*1024
      remoteResStatis.playbackSize = jsonObject.optInt("playback_size") * 1024L;
      remoteResStatis.cycleRecordSpace = jsonObject.optInt("cycle_record_space") * 1024L;
      remoteResStatis.usedSpace = remoteResStatis.storeAllSize - remoteResStatis.freeSize - remoteResStatis.playbackSize;// 单位，字节
      // A positive capacity stamps the update time and clears whichever of 327937 and 327938 is
      // raised. A capacity of 0 swaps 327938 for 327937, but only if 327937 is not already raised.
      // A raw -1 becomes -1024 bytes and misses the first two branches; it swaps 327937 for 327938
      // if 327938 is not yet raised. An alarm already raised is not dispatched again.
      if (remoteResStatis.storeAllSize > 0) {
        remoteResStatis.lastUpdateTime = System.currentTimeMillis();
        if (alarmManager.alarms.containsKey(327937)) {
          alarmManager.dispatch(327937, new Alarm(2));
        }
        if (alarmManager.alarms.containsKey(327938)) {
          alarmManager.dispatch(327938, new Alarm(2));
        }
      }
      else if (remoteResStatis.storeAllSize == 0 && !alarmManager.alarms.containsKey(327937)) {
        if (alarmManager.alarms.containsKey(327938)) {
          alarmManager.dispatch(327938, new Alarm(2));
        }
        alarmManager.dispatch(327937, new Alarm(1));
      }
      else if (jsonObject.optInt("sdcapacity") == -1 && !alarmManager.alarms.containsKey(327938)) {
        if (alarmManager.alarms.containsKey(327937)) {
          alarmManager.dispatch(327937, new Alarm(2));
        }
        alarmManager.dispatch(327938, new Alarm(1));
      }
    }
  }

  /**
   * 设备时间的响应处理
   */
  public void applyDateTime(Response rspMsg) {
    // Parses date as "yyyy-MM-dd HH:mm" in the phone's default time zone. If parsing fails,
    // startTime keeps its old value, but the device is still persisted. An empty date skips both
    // steps.
    if (rspMsg instanceof JsonResponse) {
      JSONObject jsonObject = ((JsonResponse) rspMsg).json;
      String timeString = jsonObject.optString("date");
      if (!StringUtils.isEmpty(timeString)) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
          ((Device) rspMsg.config).startTime = sdf.parse(timeString).getTime();
        } catch (ParseException e) {
          Logger.info("DeviceMsgHandlerHepler", e);
        }
        this.deviceManager.devProvider.update((Device) rspMsg.config);
      }
      Logger.debug("DeviceMsgHandlerHepler", "timeString=" + timeString + ",testDate="
          + ((Device) rspMsg.config).startTime);
    }
  }

  /**
   * wifi 模式的响应处理
   */
  public void applyWifiMode(Response rspMsg) {
    if (rspMsg instanceof JsonResponse) {
      JSONObject jsonObject = ((JsonResponse) rspMsg).json;
      ((Device) rspMsg.config).streamConfig.wifiMode =
          JsonUtils.jsonItemToInt(jsonObject, "wifi", new String[] {"sta", "ap&sta", "na"},
              new int[] {1, 2, 0});
      this.deviceManager.devProvider.update((Device) rspMsg.config);
    }
  }

  /**
   * 关联设备列表的响应处理
   */
  public void applyAssociationDevices(Response rspMsg) {
    // Reconciles the device's child list with the devices reported in other. This happens only
    // when the device reports itself as master and the list is not empty; otherwise the device's
    // existing children are detached. Each reported child is found by bssid or created, persisted,
    // linked to this parent and moved online or offline.
    if (rspMsg instanceof JsonResponse) {
      JSONObject jsonObject = ((JsonResponse) rspMsg).json;
      JSONObject own = jsonObject.optJSONObject("own");
      JSONArray devlist = jsonObject.optJSONArray("other");
      Device device = (Device) rspMsg.config;
      if (own != null) {
        // Relationship is updated only when own is present; otherwise the value stored earlier
        // decides which branch runs.
        device.params.relationship = JsonUtils.jsonItemToInt(own, "relationship", new String[] {"master", "slave", "na"}, new int[] {1, 2, 0});
      }
      if (device.params.relationship == 1 && devlist != null && devlist.length() != 0) {
        List<Device> relatedDevlist = new ArrayList<>();
        if (device.children == null) {
          Logger.debug("DeviceMsgHandlerHepler", "rspMsg.device.associationdevList == null");
          device.children = new ArrayList<>();
        }
        boolean isNeedUpdateList = false;
        // An empty child list means this is the first population, so listeners are told even if
        // the counts later match.
        if (((Device) rspMsg.config).children.size() == 0) {
          isNeedUpdateList = true;
        }
        for (int i = 0; i < devlist.length(); i++) {
          JSONObject object = devlist.optJSONObject(i);
          Device relatedDev;
          boolean isExisted = false;
          String bssid = object.optString("bssid");
          String ip = object.optString("ip");
          String macaddr = object.optString("mac");
          String ssid = object.optString("ssid");
          boolean isOnline = JsonUtils.jsonItemToBoolean(object, "status", new String[] {"offline", "online"}, new boolean[] {false, true});
          int relationship = JsonUtils.jsonItemToInt(object, "relationship", new String[] {"master", "slave", "na"}, new int[] {1, 2, 0});

          // A known device is matched by bssid and updated in place. An unknown one is created
          // with the fixed default password, inserted into the provider, added to the manager's
          // device list and the list re-sorted.
          relatedDev = this.deviceManager.findDevByBssid(bssid);
          if (relatedDev == null) {
            relatedDev = new Device();
            relatedDev.password = "1234567890";
          }
          else {
            isExisted = true;
          }
          relatedDev.bssid = bssid;
          relatedDev.host = ip;
          relatedDev.macAddr = macaddr;
          relatedDev.ssid = ssid;
          relatedDev.params.relationship = relationship;
          // The parent link uses the parent's macAddr as its uuid.
          relatedDev.setParentUuid(device.macAddr);
          relatedDev.setParentDevice(device);
          relatedDevlist.add(relatedDev);
          device.addChild(relatedDev);
          if (isExisted) {
            this.deviceManager.devProvider.update(relatedDev);
          }
          else {
            this.deviceManager.devProvider.insert(relatedDev);
            this.deviceManager.getDevList().add(relatedDev);
            DeviceManager.sortDevices(this.deviceManager.getDevList());
          }
          // Runs after the child is persisted and linked. It acts only when the reported online
          // state differs from the stored one.
          handleDevOnlineChange(relatedDev, isOnline);
        }

        // When the counts differ, children missing from this reply are marked offline, detached
        // and persisted. The child list is then replaced by exactly the reply's list. The loop
        // walks a copy, so changes to device.children while a child is handled do not disturb it.
        if (device.children.size() != relatedDevlist.size()) {
          isNeedUpdateList = true;
          List<Device> connectedDevs = new ArrayList<Device>();
          connectedDevs.addAll(device.children);
          for (Device localDev : connectedDevs) {
            if (!relatedDevlist.contains(localDev)) {
              handleDevOnlineChange(localDev, false);
              localDev.setParentDevice(null);
              this.deviceManager.devProvider.update(localDev);
            }
          }

          device.children.clear();
          device.children.addAll(relatedDevlist);
        }
        // Parent 265218 is dispatched once, either on first population or after membership
        // changed.
        if(isNeedUpdateList){
          this.deviceManager.dispatch(265218, rspMsg.config);
        }
      }
      else if (device.children.size() > 0 && device.deviceKind != Device.devTypeRepeater) {
        List<Device> connectedDevs = new ArrayList<Device>();
        connectedDevs.addAll(device.children);
        for (Device localDev : connectedDevs) {
          handleDevOnlineChange(localDev, false);
          localDev.setParentDevice(null);
          this.deviceManager.devProvider.update(localDev);
        }

        device.children.clear();
        SdkCore.getInstance().uploadMgr.uploadQueue.clear();
        this.deviceManager.dispatch(265218, rspMsg.config);
      }
    }
  }

  /**
   * Does nothing unless the online flag actually changes. Going online: a non-post camera is
   * connected with its parent's authLevel, and a missing model is first looked up and persisted. A
   * post camera is queried for base info and the parent notified. Going offline closes transports,
   * persists and notifies the parent. A device that is its own root also switches root and
   * dispatches 262145. A parent device must be set, since its fields are read.
   */
  private void handleDevOnlineChange(Device dev, boolean isOnline) {
    Logger.debug("DeviceMsgHandlerHepler", "handleDevOnlineChange->");
    if (dev.isConnected != isOnline) {// 状态发生改变
      dev.isConnected = isOnline;
      if (dev.isConnected) {// 摄像机上线
        if (!dev.isPostCam()) {
          int result = 0;
          if (dev.model == null || dev.model.isEmpty()) {
            result = this.deviceManager.queryDevType(dev);
            this.deviceManager.devProvider.update(dev);
          }
          // result stays 0 when the model is already known, so the connect step runs. A failed
          // type query skips connecting.
          if (result == 0) {
            this.deviceManager.doConnect(dev, dev.getParentDevice().authLevel, true, true, true);
          }
        }
        else {
          // 注册摄像机
          int result = this.deviceManager.queryPostCamBaseInfo(dev);
          this.deviceManager.devProvider.update(dev);
          // The online flag is overwritten by the query result, so a failed base-info query leaves
          // a reported-online post camera marked offline.
          dev.isConnected = result == 0;
          this.deviceManager.dispatch(265220, dev.getParentDevice());
          com.bririrex.app.sdk.network.StoreManager.ensureCacheFor(dev);
        }
      }
      else {// 摄像机下线
        if (!isOnline) {// 注销连接
          dev.isConnected = false;
          dev.closeTransports();
          this.deviceManager.devProvider.update(dev);
          this.deviceManager.dispatch(265220, dev.getParentDevice());
          if (dev.getRootDevice() == dev) {
            dev.switchRoot();
            SdkCore.getInstance().deviceMgr.dispatch(262145, dev);
          }
        }
      }
    }
  }

  /**
   * 直接获取报警事件
   */
  public void applyPushEvents(Response rspMsg) {
    // getJSONArray throws when event is missing. The catch then logs and nothing is dispatched.
    // Type 14 becomes msgType 7 stamped with the event time. Type 13 becomes msgType 4 with
    // location, time, picture name, parking type and device bssid in extend, and the picture is
    // downloaded when isAutoDown is set. Each entry, of any type, is added to the list that is
    // dispatched once at the end.
    if (rspMsg != null && rspMsg instanceof JsonResponse) {
      JSONObject jsonObject = ((JsonResponse) rspMsg).json;
      Device device = (Device) rspMsg.config;
      try {
        JSONArray array = jsonObject.getJSONArray("event");
        List<VPushMsg> pushMsgList = new ArrayList<VPushMsg>();
        for (int i = 0; i < array.length(); i++) {
          JSONObject object = array.getJSONObject(i);
          int type = object.optInt("type");
          VPushMsg pushMsg = new VPushMsg();
          if (type == 14) {
            pushMsg.msgType = 7;
            pushMsg.msgCreatTime =
                TimeUtils.parseDate(object.optString("time"), "yyyyMMddHHmmss");

            VPushService.getInstance().onPushMsgArrive(pushMsg, false);
          }
          else if (type == 13) {
            pushMsg.msgType = 4;
            pushMsg.msgCreatTime = System.currentTimeMillis();
            JSONObject jsonExtend = new JSONObject();
            // These keys make up the extend JSON that travels with the parking message.
            jsonExtend.put("latitude", object.optDouble("latitude"));
            jsonExtend.put("longitude", object.optDouble("longitude"));
            jsonExtend.put("time", TimeUtils.parseDate(object.optString("time"), "yyyyMMddHHmmss"));
            String picName = object.optString("name");
            jsonExtend.put("picName", picName);
            jsonExtend.put("parkingtype", 1);
            jsonExtend.put("devbssid", device.bssid);
            pushMsg.extend = jsonExtend.toString();
            VPushService.getInstance().onPushMsgArrive(pushMsg, false);
            if((Device)rspMsg.config != null && ((Device)rspMsg.config).isAutoDown){
              deviceManager.downParkingEventPic((Device)rspMsg.config, picName);
            }
          }
          pushMsgList.add(pushMsg);
        }
        if(pushMsgList.size() > 0){
          deviceManager.dispatch(GlobalMsgID.PARKING_LOCAL_ALARM_SHOW_DLG, pushMsgList);
        }
      } catch (JSONException e) {
        Logger.error("DeviceMsgHandlerHepler", e.getMessage().toString());
      }
    }
  }

  /**
   * 后置摄像机状态的响应处理
   */
  public void applyRearCamState(Response response) {
    // Returns early for a null or non-JSON response and for a missing or null state. Only state 1
    // means the rear camera is online. The rear device's bssid is the front's bssid with
    // "_ddp_rear" appended, so front "X" gives "X_ddp_rear".
    if (response == null || !(response instanceof JsonResponse)) {
      return;
    }
    Device frontDev = (Device) response.config;
    JSONObject jsonObject = ((JsonResponse) response).json;
    if(jsonObject.isNull("state")){
      return;
    }
    int rearCamState= jsonObject.optInt("state");
    Logger.debug("DeviceMsgHandlerHepler", "rearCamState="+rearCamState);
    List<Device> relatedDevlist = new ArrayList<Device>();
    if (frontDev.children == null) {
      Logger.debug("DeviceMsgHandlerHepler", "rspMsg.device.associationdevList == null");
      frontDev.children = new ArrayList<Device>();
    }
    boolean isNeedUpdateList = false;
    if (frontDev.children.size() == 0) {
      isNeedUpdateList = true;
    }
    String relBssid = frontDev.bssid + "_ddp_rear";
    String relMac = frontDev.macAddr + "_ddp_rear";
    boolean isOnline = rearCamState == 1;

    Device relatedDev;
    boolean isExisted = false;
    // A dual camera with existing children reuses its first child as the rear device. Otherwise
    // the rear device is looked up by the suffixed bssid.
    if(!frontDev.children.isEmpty() && frontDev.isDualCam()){
      relatedDev = frontDev.children.get(0);
    } else {
      relatedDev = this.deviceManager.findDevByBssid(relBssid);
    }
    if (relatedDev == null) {
      // A new rear device takes the front's ssid, bssid and MAC with the suffix added, its
      // speedState and the fixed default password.
      relatedDev = new Device();
      relatedDev.password = "1234567890";
      relatedDev.ssid = frontDev.ssid + "_ddp_rear";
      relatedDev.bssid = relBssid;
      relatedDev.macAddr = relMac;
      relatedDev.speedState = frontDev.speedState;
    }
    else {
      isExisted = true;
    }
    // Both front and rear are marked as repeater kind, and the rear inherits host and
    // versionSupported from the front. The front is persisted before the child is linked.
    relatedDev.productType = 6202;
    relatedDev.deviceKind = Device.devTypeRepeater;
    relatedDev.setParentUuid(frontDev.macAddr);
    relatedDev.setParentDevice(frontDev);
    relatedDev.host = frontDev.host;
    relatedDev.streamConfig.versionSupported = frontDev.streamConfig.versionSupported;
    frontDev.deviceKind = Device.devTypeRepeater;
    this.deviceManager.devProvider.update(frontDev);
    relatedDevlist.add(relatedDev);
    frontDev.addChild(relatedDev);
    if (isExisted) {
      this.deviceManager.devProvider.update(relatedDev);
    }
    else {
      this.deviceManager.devProvider.insert(relatedDev);
      this.deviceManager.getDevList().add(relatedDev);
      DeviceManager.sortDevices(this.deviceManager.getDevList());
    }
    handleDevOnlineChange(relatedDev, isOnline);

    // Same reconciliation as applyAssociationDevices: stale children are taken offline, detached
    // and persisted, then the list is replaced by the single rear device.
    if (frontDev.children.size() != relatedDevlist.size()) {
      isNeedUpdateList = true;
      for (Device localDev : frontDev.children) {
        if (!relatedDevlist.contains(localDev)) {
          handleDevOnlineChange(localDev, false);
          localDev.setParentDevice(null);
          this.deviceManager.devProvider.update(localDev);
        }
      }
      frontDev.children.clear();
      frontDev.children.addAll(relatedDevlist);
    }
    if(isNeedUpdateList){
      this.deviceManager.dispatch(265218, response.config);
    }
  }

  /**
   * 网卡流量信息的响应处理
   */
  public void applyNetworkTraffic(Response rspMsg) {
    if (rspMsg instanceof JsonResponse) {
      JSONObject jsonObject = ((JsonResponse) rspMsg).json;
      Device device = (Device) rspMsg.config;
      // The five counters are copied straight across and the device is persisted; a missing key
      // becomes 0.
      device.streamConfig.netType = jsonObject.optInt("nettype");
      device.params.totalFreeTraffic = jsonObject.optInt("totalfreetraffic");
      device.params.usedFreeTraffic = jsonObject.optInt("usedfreetraffic");
      device.params.totalDirTraffic = jsonObject.optInt("totaldirtraffic");
      device.params.usedDirTraffic = jsonObject.optInt("useddirtraffic");
      this.deviceManager.devProvider.update(device);
    }
  }

  /**
   * SIM卡信息的响应处理
   */
  public void applySimCardInfo(Response rspMsg) {
    // Normalizes date: an empty value or one starting with "0." or "-0." becomes "0". Other values
    // are parsed as a double and truncated, so "12.7" becomes 12. The SIM fields are replaced only
    // when the SIM is supported, ccid is not empty, and the date is newer or the ccid changed. The
    // device is persisted either way.
    if (rspMsg instanceof JsonResponse) {
      JSONObject jsonObject = ((JsonResponse) rspMsg).json;
      Device device = (Device) rspMsg.config;

      device.simCardParamInfo.simSupport = jsonObject.optInt("supportsimcard");
      String dateStr = jsonObject.optString("date");
      if(StringUtils.isEmpty(dateStr) || dateStr.startsWith("0.") || dateStr.startsWith("-0.")){
        dateStr = "0";
      }
      String ccid = jsonObject.optString("simccid");
      // Double.parseDouble runs as soon as the first two conditions hold, even if the ccid
      // changed. A non-numeric date then throws NumberFormatException to the caller.
      if(device.simCardParamInfo.simSupport  == 1 && !StringUtils.isEmpty(ccid)
          && ((long)Double.parseDouble(dateStr) > device.simCardParamInfo.lastModifyDate
          || !ccid.equals(device.simCardParamInfo.simCcid))){
        device.simCardParamInfo.lifeState = jsonObject.optString("state");
        device.simCardParamInfo.lastModifyDate = (long)Double.parseDouble(dateStr);
        device.simCardParamInfo.simCcid = jsonObject.optString("simccid");
        device.simCardParamInfo.assistantflag = jsonObject.optInt("assistantflag");
        device.simCardParamInfo.simNetworkState = jsonObject.optInt("simnetwork");
        device.simCardParamInfo.assistantflag = jsonObject.optInt("assistantflag");
        device.simCardParamInfo.simCardType = jsonObject.optInt("category", 1);
        device.simCardParamInfo.plugstatus = jsonObject.optInt("plugstatus", 1);
        // Sends 17825809 only when the freshly stored SIM info asks for the enable tip.
        if(device.simCardParamInfo.isNeedSimEnableTip()) {
          this.deviceManager.dispatch(17825809, device);
        }
      }
      Logger.info("DeviceMsgHandlerHepler", "rspMsg.device.simCardParamInfo:"+device.simCardParamInfo.toString());
      this.deviceManager.devProvider.update(device);
    }


  }

  /**
   * 注销SIM卡状态回复
   */
  public void applySimDeactivated(Response rsp) {
    // Commits tempModifyDate as lastModifyDate, so buildDeactivateJson must have built the request
    // first; otherwise an older temp value is stored.
    if (rsp instanceof JsonResponse) {
      Device device = (Device) rsp.config;
      device.simCardParamInfo.lifeState = "DEACTIVATED_NAME";
      device.simCardParamInfo.assistantflag = 4;
      device.simCardParamInfo.lastModifyDate = device.simCardParamInfo.tempModifyDate;
      this.deviceManager.devProvider.update(device);
    }
  }

  /**
   * 查询数据流量状态回复
   */
  public void applyDataTraffic(Response rsp) {
    if (rsp instanceof JsonResponse) {
      JSONObject jsonObject = ((JsonResponse) rsp).json;
      Device device = (Device) rsp.config;
      try {
        // getLong and getDouble throw on a missing key. Fields read before the failure stay
        // updated, the later ones keep their old values, and the device is still persisted.
        device.simCardParamInfo.dataTotalTraffic = jsonObject.getLong("totalFlow");
        device.simCardParamInfo.dataUsedTraffic = jsonObject.getLong("usedFlow");
        device.simCardParamInfo.dataRemainTraffic = jsonObject.getLong("remainFlow");
        device.simCardParamInfo.dataUsedThisMonth = jsonObject.getDouble("usedMonth");
        device.simCardParamInfo.planStatus = jsonObject.optInt("planStatus", 2);
        Logger.info("DeviceMsgHandlerHepler", "rspMsg.device.simCardParamInfo:"+device.simCardParamInfo.toString());
      } catch (JSONException e) {
        Logger.error("DeviceMsgHandlerHepler", e.getMessage());
      }
      this.deviceManager.devProvider.update(device);
    }
  }

  public void applyStorageQuota(Response rsp) {
    if (rsp instanceof JsonResponse){
      JSONObject obj = ((JsonResponse) rsp).json;
      Device device = ((Device) rsp.config);
      try {
        // Quotas arrive in KB and are stored in bytes, for example 2048 becomes 2097152. They are
        // not written through devProvider here.
        device.wifiInfo.videoQuota = obj.getLong("video") * 1024L;
        device.wifiInfo.photoQuota = obj.getLong("photo") * 1024L;
      } catch (JSONException e) {
        Logger.error("DeviceMsgHandlerHepler", e.getMessage());
      }
    }
  }

  /**
   * wifi 账号信息的响应处理
   */
  public void applyWifiCredentials(Response rspMsg) {
    if (rspMsg instanceof JsonResponse) {
      JSONObject jsonObject = ((JsonResponse) rspMsg).json;
      Device device = (Device) rspMsg.config;
      try {
        device.staUserName = jsonObject.optString("username");
        device.staPassword = jsonObject.optString("password");
        // The BSSID is stored lower-cased.
        device.staBssid = jsonObject.optString("bssid").toLowerCase();

      } catch (Exception e) {
        Logger.info("DeviceMsgHandlerHepler", e);
      }
    }
  }
  


  /**
   * GetRecordNum
   */
  public void applyRecordNum(Response rspMsg) {
    if (rspMsg instanceof JsonResponse) {
      JSONObject jsonObject = ((JsonResponse) rspMsg).json;
      Device device = (Device) rspMsg.config;
      try {
        // getInt throws when num is absent, so the previous playback count is kept.
        device.wifiInfo.playbackFileNum = jsonObject.getInt("num");
      } catch (JSONException e) {
        Logger.error("DeviceMsgHandlerHepler", e.getMessage());
      }
    }
  }



  /**
   * 共享信息的响应处理
   */
  public void applyShareInfo(Response rspMsg) {
    if (rspMsg instanceof JsonResponse) {
      JSONObject jsonObject = ((JsonResponse) rspMsg).json;
      // Polled share replies go through the same path, applyShareLive, as shared state passed in
      // directly.
      applyShareLive((Device) rspMsg.config, jsonObject);
    }
  }

  /**
   * GPS 与 Gsensor 刷新开关的响应处理
   */
  public void handlerGpsAndGsensorRefresh(Response rspMsg) {
    if (rspMsg instanceof JsonResponse) {
      JSONObject jsonObject = ((JsonResponse) rspMsg).json;
      Device device = (Device) rspMsg.config;
      // Both intervals fall back to 1 when the device omits them.
      device.gpsRefreshTime = jsonObject.optInt("gpsrefresh", 1);
      device.gsensorRefreshTime = jsonObject.optInt("gsensorrefresh", 1);
      Logger.debug("DeviceMsgHandlerHepler", "handlerGpsAndGsensorRefresh:"+device.gpsRefreshTime+" "+device.gsensorRefreshTime);
      this.deviceManager.devProvider.update(device);
    }
  }
  

  public void applyShareLive(Device device, JSONObject jsonObject) {
    // 共享的时长
    long livetime = jsonObject.optLong("livetime");
    // The share duration is taken only while it is still 0, so the first reported value is kept.
    if (device.vodDevice.shareInfo.shareTimeDuration == 0L) {
      device.vodDevice.shareInfo.shareTimeDuration = livetime;
    }

    long livetraffic = jsonObject.optLong("livetraffic");
    // A change in live traffic refreshes the used counters and the spare data flow, then
    // dispatches 1114115. An unchanged value dispatches nothing.
    if (livetraffic != device.vodDevice.shareInfo.currentUsed) {
      device.vodDevice.shareInfo.currentUsed = livetraffic;
      device.params.usedFreeTraffic = jsonObject.optLong("usedfreetraffic");
      device.params.usedDirTraffic = jsonObject.optLong("useddirtraffic");
      device.vodDevice.shareInfo.currentSpareDataFlow = computeSpareDataFlow(device);
      this.deviceManager.dispatch(1114115, device);
    }

    int livestatus = jsonObject.optInt("livestatus");
    // A status change registers or unregisters the share with vodService; unsharing also clears
    // the last share state. Either way 1114114 is dispatched.
    if (device.vodDevice.status != livestatus) {
      device.vodDevice.status = livestatus;
      if (device.vodDevice.isSharing()) {
        SdkCore.getInstance().vodService.setDeviceShared(device.vodDevice, device.createShareUrl(0));
      }
      else {
        SdkCore.getInstance().vodService.setDeviceUnshared(device.vodDevice);
        device.vodDevice.shareInfo.cleareLastState();
      }
      this.deviceManager.dispatch(1114114, device);
    }
  }

  private long computeSpareDataFlow(Device device) {
    // Spare flow is both totals minus both used amounts. For example, 1000 + 500 - 300 - 200 =
    // 1000.
    return device.params.totalDirTraffic + device.params.totalFreeTraffic - device.params.usedDirTraffic - device.params.usedFreeTraffic;
  }

  public void forwardDeviceMessage(Device device, JSONObject jsonObject) {
    // Hands the raw JSON text to the cloud message handler.
    SdkCore.getInstance().vodService.cloudMessageHandler.handleMessage(jsonObject.toString());
  }
  
  /**
   * 处理摄像机返回的错误码
   */
  public void applyErrorCode(Device device, JSONObject json) {
    // 摄像机返回的错误码
    int cameraError = json.optInt("error");
    // Alarm group 1281 is cleared before each code is handled, so only the alarm raised for the
    // current code remains from that group.
    AlarmManager alarmManager = SdkCore.getInstance().alarmMgr;
    alarmManager.removeAlarmGroup(1281);
    // Code 7 keeps the previous sdcardState; every other code, including 0 and unknown ones,
    // becomes the new sdcardState.
    if(cameraError != 7)
    device.sdcardState = cameraError;
    if (cameraError == 1) {
      alarmManager.dispatch(327939, new Alarm(1));
    }
    else if (cameraError == 2) {
      device.wifiInfo.isSdcardOk = false;
      alarmManager.dispatch(327937, new Alarm(1));
      SdkCore.getInstance().liveMgr.clearPlaybackCache(device);
      // For codes 2, 4 and 5, a dual camera repeats the step on each child. Code 6 flags each
      // child for refresh.
      if (device.isDualCam() && device.children != null) {
        for (Device linkerDev : device.children) {
          SdkCore.getInstance().liveMgr.clearPlaybackCache(linkerDev);
        }
      }
    }
    else if (cameraError == 3) {
      alarmManager.dispatch(327940, new Alarm(1));
    }
    else if (cameraError == 4) {
      alarmManager.dispatch(327936, new Alarm(2));
      // Code 4 clears 327936 and asks the device and each dual-cam child for fresh storage info.
      SdkCore.getInstance().deviceMgr.getStorageInfo(device);
      if (device.isDualCam() && device.children != null) {
        for (Device linkerDev : device.children) {
          SdkCore.getInstance().deviceMgr.getStorageInfo(linkerDev);
        }
      }
    }
    else if (cameraError == 5) {
      device.wifiInfo.isSdcardOk = false;
      alarmManager.dispatch(327936, new Alarm(2));
      this.deviceManager.dispatch(263171, device);
      // Code 5 clears 327936, dispatches 263171 and resets the device and each dual-cam child.
      resetDevice(device);
      if (device.isDualCam() && device.children != null) {
        for (Device linkerDev : device.children) {
          resetDevice(linkerDev);
        }
      }
    }
    else if (cameraError == 6) {
      device.wifiInfo.isSdcardOk = false;
      this.deviceManager.dispatch(263171, device);
      alarmManager.dispatch(327941, new Alarm(1));
      // Code 6 dispatches 263171, raises 327941 and marks the device for refresh without clearing
      // its caches.
      device.needRefresh = true;
      if (device.isDualCam() && device.children != null) {
        for (Device linkerDev : device.children) {
          linkerDev.needRefresh = true;
        }
      }
    }
    else if (cameraError == 7) { 
      device.wifiInfo.isSdcardOk = false;
      this.deviceManager.dispatch(263170, device);
    }
    else if (cameraError == 8) {
    	alarmManager.dispatch(327941, new Alarm(1));
    } else if (cameraError == 9) {
    	alarmManager.dispatch(327943, new Alarm(1));
    } else if (cameraError == 10) {
    	alarmManager.dispatch(327944, new Alarm(1));
    }

  }

  private void resetDevice(Device device) {
    // Clears the playback cache and flags a refresh. The cached file list and count are dropped
    // only when caching is enabled. eDogVersion is blanked and the device persisted.
    SdkCore.getInstance().liveMgr.clearPlaybackCache(device);
    device.needRefresh = true;
    if (device.wifiInfo.cacheEnabled) {
      device.wifiInfo.cachedFiles.clear();
      device.wifiInfo.playbackFileNum = 0;
      device.wifiInfo.playbackFileNum = 0;
    }
    device.eDogVersion = "";
    this.deviceManager.devProvider.update(device);
  }


  public void applyEnableResult(JSONObject json) {
    // Error 0 clears alarm 327942 and error 1 raises it; any other value leaves it alone.
    int cameraError = json.optInt("error");
    if (cameraError == 0) {
      SdkCore.getInstance().alarmMgr.dispatch(327942, new Alarm(2));
    }
    else if (cameraError == 1) {
      SdkCore.getInstance().alarmMgr.dispatch(327942, new Alarm(1));
    }
  }
  
  public String buildSwitchJson(DelayedMessage request) {
    JSONObject json = new JSONObject();
    try {
      // extra must be a Boolean; a null extra throws NullPointerException on unboxing.
      boolean open = (Boolean) request.extra;
      json.put("switch", open ? "on" : "off");
    } catch (JSONException e) {
      Logger.warn("DeviceMsgHandlerHepler", "", e);
    }
    return json.toString();
  }

  public String buildCloudConfigJson(DelayedMessage request) {
    // LogFileInfo carries the cloud settings: name as bucket, path as access_key, url as
    // secret_access_key, md5 as sync_time, size as time_zone and type as time_zone_id.
    // parseCloudConfig maps a reply back the same way.
    LogFileInfo logFile = (LogFileInfo) request.extra;
    JSONObject json = new JSONObject();
    try {
      json.put("bucket", logFile.name);
      json.put("access_key", logFile.path);
      json.put("secret_access_key", logFile.url);
      json.put("sync_time", logFile.md5);
      json.put("time_zone", logFile.size);
      json.put("time_zone_id", logFile.type);
    } catch (JSONException e) {
      Logger.warn("DeviceMsgHandlerHepler", "", e);
    }
    return json.toString();
  }

  public String buildUuidMatchJson(DelayedMessage request) {
    String uuidMatchCode = (String) request.extra;
    JSONObject json = new JSONObject();
    try {
      json.put("uuid", uuidMatchCode);
      // matchid is the local hour followed by the day of the month, so hour 9 on day 5 gives
      // "0905".
      json.put("matchid", new SimpleDateFormat("HHdd").format(new Date()));
		} catch (JSONException e) {
			Logger.warn("DeviceMsgHandlerHepler", "", e);
		}
		return json.toString();
	}

	public String buildSimStateJson(DelayedMessage request) {
		JSONObject json = new JSONObject();
		// Sends the stored SIM state, with the date as decimal text rather than a JSON number.
		Device device = (Device) request.config;
		try {
			json.put("state", device.simCardParamInfo.lifeState);
			json.put("date", device.simCardParamInfo.lastModifyDate + "");
			json.put("assistantflag", device.simCardParamInfo.assistantflag);
		} catch (JSONException e) {
			Logger.error("DeviceMsgHandlerHepler", e.getMessage());
		}
		return json.toString();
	}

    public String buildDeactivateJson(DelayedMessage request) {
        JSONObject json = new JSONObject();
        Device device = (Device) request.config;
        try {
            // Stores the request time in seconds in tempModifyDate; applySimDeactivated copies it
            // to lastModifyDate when the reply arrives.
            device.simCardParamInfo.tempModifyDate = System.currentTimeMillis() / 1000L;
            json.put("state", "DEACTIVATED_NAME");
            json.put("date", device.simCardParamInfo.tempModifyDate + "");
            json.put("assistantflag", 4);
        } catch (JSONException e) {
            Logger.error("DeviceMsgHandlerHepler", e.getMessage());
        }
        return json.toString();
    }

    public String buildFromJson(DelayedMessage request) {
        JSONObject json = new JSONObject();
        try {
            // The body is the constant from 0 and ignores the request.
            json.put("from", 0);
        } catch (JSONException e) {
            Logger.error("DeviceMsgHandlerHepler", e.getMessage());
        }
        return json.toString();
    }

    public String passString(DelayedMessage request) {

        // extra must already be the body text and is returned as is.
        return (String) request.extra;
    }

    public void mailCameraPowerOff(Device device, JSONObject json) {
    Logger.debug("DeviceMsgHandlerHepler", "mailCameraPowerOff dev.getCurConnectDev() = "
        + device.getRootDevice().deviceName + ", dev = " + device.deviceName);
    // If the powered-off device is its own root, 262145 is dispatched and the whole connection
    // closed. Otherwise only that device is taken offline.
    if (device != null && device.getRootDevice().equals(device)) {
      this.deviceManager.dispatch(262145, device);
      this.deviceManager.disconnectDevice(device);
    }
    else {
      Logger.debug("DeviceMsgHandlerHepler",
          "dev.isOnLine = " + device.isConnected + ", dev.isConnected = " + device.isConnected);
      handleDevOnlineChange(device, false);
    }
  }

  public void handleCameraRet(Device device, JSONObject json) {
    // upgradeStatus is reset to 0 whatever ret is. A missing ret reads as 0 and reports success.
    int ret = json.optInt("ret");
    device.upgradeStatus = 0;
    this.deviceManager.dispatch(262146, ret == 0);
  }

  public void handleButtonBattery(Device device, JSONObject json) {
    // Stores the value and dispatches 262152 without persisting the device.
    device.params.lockState = json.optInt("button_battery");
    this.deviceManager.dispatch(262152, device);
  }

  public String buildNumJson(DelayedMessage request) {
    JSONObject json = new JSONObject();
        try {
            // The body always asks for num 6.
            json.put("num", 6);
        } catch (JSONException e) {
            Logger.warn("DeviceMsgHandlerHepler", "", e);
        }
        return json.toString();
    }

    public Object parseInfoList(Response rsp) {
        // Returns an empty list for a non-JSON response or when info is missing. Entries parsed
        // before an exception are kept, because the exception is swallowed.
        List<DeviceTextFields> list = new ArrayList<>(6);
        if (rsp instanceof JsonResponse) {
            JSONObject json = ((JsonResponse) rsp).json;
            try {
                JSONArray arry = json.getJSONArray("info");
                int len = arry.length();
                if (len > 0) {
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = arry.getJSONObject(i);
                        DeviceTextFields item = new DeviceTextFields();
                        item.key = obj.optString("device_name");
                        item.value = obj.optString("imei");
                        item.type = obj.optString("logon_time");
                        item.extra = obj.optString("postion");
                        list.add(item);
                    }
                }
            } catch (Exception e) {
            }
        }
        return list;
    }

    public void applyAuthValid(Response rsp) {
        if (rsp instanceof JsonResponse) {
            JSONObject json = ((JsonResponse) rsp).json;
            Device device = (Device) rsp.config;
            try {
                // Only 1 makes the auth valid; a missing key reads as 0, which means not valid.
                device.authValid = json.optInt("isauth_valid") == 1;
            } catch (Exception e) {
            }
        }
    }

    /* 应答按照LogFileInfo解析 */
  public void parseCloudConfig(Response rsp) {
    // payload is set even for a non-JSON response, which then carries an empty LogFileInfo.
    LogFileInfo info = new LogFileInfo();
    if (rsp instanceof JsonResponse) {
      JSONObject json = ((JsonResponse) rsp).json;
      try {
        info.name = json.optString("bucket");
        info.path = json.optString("access_key");
        info.url = json.optString("secret_access_key");
        info.md5 = json.optString("sync_time");
        info.size = json.optInt("time_zone");
        info.type = json.optString("time_zone_id");
      } catch (Exception e) {
      }
    }
    rsp.payload = info;
  }

  public void handleRetResult(Device device, JSONObject json) {
    // A reply without the flag stores -1 before 262147 is dispatched.
    device.retryCount = json.optInt("is_neeed_update", -1);
    this.deviceManager.dispatch(262147, device);
  }

  public void applyUpdateFlag(Device device, JSONObject json) {
    // Only ret 0 reports 0; a missing or other ret reports -1.
    int ret = json.optInt("ret", -1);
    this.deviceManager.dispatch(262914, ret == 0 ? 0 : -1);
  }

  public void applyRecordStatus(Device device, JSONObject json) {
    // Recording counts as started only when JsonUtils.jsonItemEquals matches "on"; any other
    // outcome marks it stopped.
    if (JsonUtils.jsonItemEquals(json, "record_status", "on")) {
      device.recordState.setRecording();
    }
    else {
      device.recordState.setStopped();
    }
  }
  
  public void applyTripStats(Device device, JSONObject json) {
    // avg_speed is multiplied by 3600 as a long, so 5 becomes 18000. Listeners get 265217 with no
    // payload.
    device.avgSpeed = json.optInt("avg_speed") * 3600L;
    device.totalTime = json.optLong("total_time");
    device.totalMileage = json.optLong("total_mileage");
    this.deviceManager.dispatch(265217, null);
  }

  public void applyTripStatsMsg(Response rsp) {
    // Same update as applyTripStats, but it casts without an instanceof check, so a non-JSON
    // response throws ClassCastException.
    JSONObject json = ((JsonResponse) rsp).json;
    Device device = (Device) rsp.config;
    device.avgSpeed = json.optInt("avg_speed") * 3600L;
    device.totalTime = json.optLong("total_time");
    device.totalMileage = json.optLong("total_mileage");
    this.deviceManager.dispatch(265217, null);
  }
  
  public void applyEdogStatus(Device device, JSONObject json) {
    // The e-dog status is stored and 262150 dispatched, without persisting the device.
    device.eDogStatus = json.optInt("edog_status");
    this.deviceManager.dispatch(262150, device);
  }
  
  public void dispatchAssociation(Device device, JSONObject jsonObject) {
    // Wraps the pushed JSON in a JsonResponse so pushed and polled association data share
    // applyAssociationDevices.
    JsonResponse rsp = new JsonResponse();
    rsp.json = jsonObject;
    rsp.config = device;
    this.applyAssociationDevices(rsp);
  }
  
  public void dispatchRearCam(Device device, JSONObject jsonObject) {
    // Wraps the pushed JSON so rear-camera pushes reuse applyRearCamState.
    JsonResponse rsp = new JsonResponse();
    rsp.json = jsonObject;
    rsp.config = device;
    this.applyRearCamState(rsp);
  }

  public void handleRelationshipReply(Device device, JSONObject json) {
    // Only ret 0 triggers the manager's front and relationship check.
    boolean success = json.optInt("ret") == 0;
    if(success) {
      this.deviceManager.checkFrontandRelationship();
    }
  }
  
  public void handleRelationship(Device device, JSONObject json) {
    // "slave" maps to true and "master" to false before 265473 is dispatched.
    boolean isSlave = JsonUtils.jsonItemToBoolean(json, "relationship", new String[]{"master", "slave"}, new boolean[]{false, true});
    this.deviceManager.dispatch(265473, isSlave);
  }
  
  public void handleSsidChange(Device device, JSONObject json) {
    Logger.debug("DeviceMsgHandlerHepler", json.toString());
    // Dispatches the new ssid, which is an empty string if the key is absent.
    this.deviceManager.dispatch(17825813, json.optString("ssid"));
  }

  public void applyCamStatus(Response rsp) {
    if (rsp instanceof JsonResponse) {
      JSONObject jsonObject = ((JsonResponse) rsp).json;
      Device device = (Device) rsp.config;
      // camstatues sets camStatus and vodDevice.status to the same value. mqttstatus defaults to
      // 1.
      device.camStatus=device.vodDevice.status = jsonObject.optInt("camstatues");
      device.vodDevice.mqttStatus = jsonObject.optInt("mqttstatus",1);
      this.deviceManager.devProvider.update(device);
    }
  }

  public void applyPlugStatus(Response rsp) {
    if (rsp instanceof JsonResponse) {
      JSONObject jsonObject = ((JsonResponse) rsp).json;
      Device device = (Device) rsp.config;
      // plugstatus defaults to 1 when absent, the same default applySimCardInfo uses.
      device.simCardParamInfo.plugstatus = jsonObject.optInt("plugstatus", 1);
      this.deviceManager.devProvider.update(device);
    }
  }
  
  public void dispatchCamStatus(Device device, JSONObject jsonObject) {
    JsonResponse rsp = new JsonResponse();
    rsp.json = jsonObject;
    rsp.config = device;
    // Applies the status as a polled reply would, then tells liveMgr with 17825812.
    // dispatchPlugStatus sends the same id.
    applyCamStatus(rsp);
    SdkCore.getInstance().liveMgr.dispatch(17825812, device);
  }

  public void dispatchPlugStatus(Device device, JSONObject jsonObject) {
    JsonResponse rsp = new JsonResponse();
    rsp.json = jsonObject;
    rsp.config = device;
    applyPlugStatus(rsp);
    SdkCore.getInstance().liveMgr.dispatch(17825812, device);
  }

  public String buildRawJson(DelayedMessage request) {
        // extra must be a JSONObject, whose text is sent unchanged.
        return ((JSONObject)request.extra).toString();
    }

  /**
   * 按容量(kb)估算存储卡规格(G)，无法匹配时返回-1
   */
  public int computeStorageTier(int sdCapacity){
    // Divides by one million with integer division and picks a band: 8–16 gives tier 16, 17–32
    // gives 32, 33–64 gives 64 and 65–128 gives 128. The capacity must then exceed 80% of tier ×
    // 1000000. For example, 13000000 gives 13, then 16, and passes against 12800000. 10000000
    // gives 16 but fails the 80% check, so it returns -1. Values outside every band also return
    // -1.
    int tier = -1;
    if(sdCapacity/1000/1000 >= 8 && 16 >= sdCapacity/1000/1000 ){
      tier = 16;
    }
    if(sdCapacity/1000/1000 >16  && 32 >= sdCapacity/1000/1000){
      tier = 32;
    }

    if(sdCapacity/1000/1000 > 32 && 64 >= sdCapacity/1000/1000){
      tier = 64;
    }
    if(sdCapacity/1000/1000> 64  && 128 >= sdCapacity/1000/1000){
      tier = 128;
    }
    if(sdCapacity > tier*1000*1000*0.8){
      return tier;
    }

    return -1;
  }

  public void applyAccStatus(Response rsp) {
    if (rsp instanceof JsonResponse) {
      JSONObject jsonObject = ((JsonResponse) rsp).json;
      Device device = (Device) rsp.config;
      // Only the exact string "on" marks ACC as connected; the device is not persisted here.
      device.accConnected = "on".equals(jsonObject.optString("connetc_acc_status"));
    }
  }
}
