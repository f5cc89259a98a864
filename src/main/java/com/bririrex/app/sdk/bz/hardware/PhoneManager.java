/*
 * Acts as a service that, when started, gathers phone identity strings, creates status, network,
 * power and storage monitors, and resolves a device id. It also holds the device list and a stored
 * Wi-Fi bssid/ssid pair for lookups, and reads CPU details from /sys and /proc. The
 * hardware-decode level and its uploaded flag are static, so all instances share them. onRelease
 * runs queryPhoneAbility, which prefers a record saved in preferences for the same model and
 * system and otherwise asks the server; update(true) drops the level to zero. onStart must run
 * before anything that uses telephonyManager, deviceList, credentials or the model and system
 * strings, since those are null until then.
 */
package com.bririrex.app.sdk.bz.hardware;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.d.model.VConfig;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.device2.PhoneBrand;
import com.bririrex.app.sdk.network.NetworkManager;
import com.bririrex.app.sdk.network.PowerStatus;
import com.bririrex.app.sdk.network.StatusMgr;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.wifi.WifiHandler;
import com.bririrex.app.sdk.bz.usermgr.ServerApiConfig;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.player.PlayerConfig;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.transport.callback.UrlFilterListener;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.RequestStatsLog;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 手机的硬件信息管理
 */
public class PhoneManager extends AbsService {
    private static final String TAG = "PhoneMgr";

    public StatusMgr statusMgr;
    /**
     * Null until onStart; setDeviceList may later replace it with the caller's own list object.
     */
    public List<Device> deviceList; //全部设备列表
    public PowerStatus powerStatus;
    public NetworkManager networkManager;
    /**
     * Built during field initialisation, before the constructor body creates storeManager and long
     * before onStart creates the other monitors.
     */
    public DownloadPolicy downloadPolicy = new DownloadPolicy(this);
    public VConfig dataStore;
    private TelephonyManager telephonyManager;
    /**
     * Pair written by setCredentials and checked first by matchesCredentials; it is created in
     * onStart, so both calls need onStart to have run.
     */
    public WifiHandler.ScanResultItem credentials;

    public Device currentDevice; //当前设备
    public StoreManager storeManager;


    private String phoneModel; //手机型号
    private String phoneSystem; //系统
    //手机硬解码支持的能效
    public static int unsetLevel = -1;
    public static int highLevel = 2;
    public static boolean enabled = false;
    //默认的解码等级
    public static int decodeLevel = unsetLevel;
    public static int defaultLevel = 1;
    public static int zeroLevel = 0;
    /**
     * Static, so once a successful upload or a restored record sets it, every later
     * uploadPhoneAbility call returns at once for the rest of the process.
     */
    private static boolean uploaded = false; //全档参数是否已上传


    /**
     * Maps the listener's request index to its open log entry; every access synchronizes on this
     * array.
     */
    private final SparseArray<RequestStatsLog.RequestLog> pendingRequests = new SparseArray();
    private int retryCount = 10;
    /**
     * Timestamp in milliseconds followed by a random UUID, fixed per instance; loadImei uses it
     * for the fallback id and its log line.
     */
    private String randomId = String.valueOf(System.currentTimeMillis()) + UUID.randomUUID().toString();

    /**
     * Creates storeManager and reloads its directories right away, while every other monitor waits
     * for onStart.
     */
    public PhoneManager(Context context) {
        super(context);
        storeManager = new StoreManager(this, this.context);
        storeManager.reloadDirs();
    }

    @Override
    public void dispatch(int action, Object obj) {
        super.dispatch(action, obj);
    }
    @Override
    public void onStart() {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        dataStore = new VConfig();
        deviceList = new ArrayList<>();
        credentials = new WifiHandler.ScanResultItem();

        // Both strings are compared verbatim against the server reply and the saved ability
        // record, so a changed release string invalidates the saved record.
        phoneModel = Build.MANUFACTURER + " " + Build.MODEL;
        phoneSystem = Build.BRAND + " " + Build.VERSION.RELEASE;

        // decodeState is 1 when PhoneBrand.isSupported accepts the brand and model or
        // GlobalConfig.isBeltetixCar() holds, otherwise -1.
        PlayerConfig.decodeState = (PhoneBrand.isSupported(Build.BRAND, Build.MODEL) || GlobalConfig.isBeltetixCar()) ? 1 : -1;
        statusMgr = new StatusMgr(this, context);
        networkManager = new NetworkManager(this, context);
        powerStatus = new PowerStatus(this, context);
        // storeManager is created in the constructor but only initialized here, after the monitors
        // exist.
        storeManager.init();
        statusMgr.register();
        networkManager.start();
        powerStatus.refreshPowerManager();
        // The request-timing listener is registered only in developer builds, and its callbacks
        // read networkManager, which is started just above.
        if (GlobalConfig.developers) {
            registerRequestInterceptor();
        }
        // Calling init here resolves the id at start, creating and saving the fallback id if
        // ANDROID_ID is unusable.
        Logger.debug(TAG, "getImei():" + this.init());
    }

    @Override
    public void onStop() {
        // The two custom variants call recordOriginalNetwork instead of stop; every other variant
        // stops the network manager.
        if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_DOD
                || GlobalConfig.variant == GlobalConfig.AppVariant.Custom_NE) {
            networkManager.recordOriginalNetwork();
        } else {
            networkManager.stop();
        }
    }

    @Override
    public void onRelease() {
        // Storage state is refreshed first, then the ability query runs; its request.code() calls
        // wait for a server reply on the calling thread.
        storeManager.updateStorageState();
        queryPhoneAbility();
    }

    /**
     * Returns loadImei(), so each call, including the one in getDeviceInfo, reads the setting
     * again.
     */
    public String init() {
        return loadImei();
    }


    /**
     * Returns ANDROID_ID when it is usable, otherwise an id kept in preferences, creating and
     * saving one the first time it is needed.
     */
    public String loadImei() {
        String imei = android.provider.Settings.Secure.getString(
                context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // Null, empty, or one- or two-character values are unusable; for example "ab" takes the
        // fallback path.
        if (StringUtils.isEmpty(imei) || imei.length() < 3) {
            Logger.debug(TAG, "StringUtils.isEmpty(imei) || imei.length() < 3 imei = " + randomId);
            imei = (String) PreferenceHelper.getValue("phone_id_tagstring", null);
            if (StringUtils.isEmpty(imei)) {
                // Later processes read the saved value back, so the fallback id stays the same
                // across restarts even though randomId changes.
                imei = "randomImei" + randomId;
                // The stored value carries a "randomImei" prefix, and this first call returns the
                // same prefixed form as later calls.
                PreferenceHelper.putValue("phone_id_tagstring", imei);
            }
        }
        return imei;
    }

    /** 手机 IMSI，无权限或无 SIM 卡时为空串 */
    public String getImsi() {
        try {
            // telephonyManager is null before onStart, which yields an empty string instead of an
            // exception.
            String imsi = telephonyManager == null ? null : telephonyManager.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (SecurityException e) {
            return "";
        }
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public String getSystemVersion() {
        return phoneSystem;
    }

    /**
     * 检查联网状态
     */
    public boolean checkNetwork() {
        return TaskExecutor.isNetworkConnected(context);
    }

    public String getDeviceInfo() {
        // Builds newline-separated key:value lines; a CPU frequency shows 0 and CPU_NAME may show
        // null when its file cannot be read.
        StringBuilder sb = new StringBuilder();
        sb.append("MODE:").append(getPhoneModel()).append("\n");
        sb.append("System Version:").append(getSystemVersion()).append("\n");
        sb.append("IMEI:").append(init()).append("\n");
        sb.append("CPU:").append(Build.CPU_ABI).append("-").append(Build.CPU_ABI2).append("\n");
        sb.append("CPU_NAME:").append(getCpuName()).append("\n");
        sb.append("CPU_MAX_FREQ:").append(getCpuMaxFreq()).append("KHZ").append("\n");
        sb.append("CPU_MIN_FREQ:").append(getCpuMinFreq()).append("KHZ").append("\n");
        sb.append("CPU_CUR_FREQ:").append(getCpuCurFreq()).append("KHZ").append("\n");
        sb.append("RAM:").append(StoreManager.getMemTotalText()).append("\n");
        sb.append("ROM:").append(StoreManager.getSdCardTotalText()).append("\n");
        sb.append("APP Version:").append(SdkCore.getInstance().versionTag).append("\n");
        sb.append("APP Config:").append(SdkCore.getInstance().dataMgr.config.toString()).append("\n");
        return sb.toString();
    }

    /**
     * Counts entries named cpu followed by one or more digits, such as cpu0 or cpu10.
     */
    public static int getCpuCount() {
        FileFilter cpuFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {

                return Pattern.matches("cpu[0-9]+", pathname.getName());
            }
        };

        int cpuNum = 0;
        try {
            // listFiles returns null when the directory cannot be listed; the resulting
            // NullPointerException lands in the catch and reports one CPU, while a readable
            // directory with no matches reports 0.
            cpuNum = new File("/sys/devices/system/cpu/").listFiles(cpuFilter).length;
        } catch (Exception e) {
            cpuNum = 1;
            Logger.error(TAG, "CPU Count: Failed.");
        }
        return cpuNum;
    }

    public void setDataStore(VConfig ds) {
        // Null is ignored, so dataStore keeps its previous value.
        if (ds != null)
            dataStore = ds;
    }

    public void setDeviceList(List<Device> devices) {
        setDeviceList(devices, false);
    }

    /**
     * With needCopy the manager holds its own ArrayList and later changes to the caller's list are
     * not seen; without it both share one list. Null leaves the current list in place.
     */
    public void setDeviceList(List<Device> devices, boolean needCopy) {
        if (devices != null) {
            if (needCopy) {
                List<Device> tmpDevices = new ArrayList<Device>();
                tmpDevices.addAll(devices);
                deviceList = tmpDevices;
            } else {
                deviceList = devices;
            }
        }
    }

    public void setCredentials(String bssid, String ssid) {
        credentials.bssid = bssid;
        credentials.ssid = ssid;
    }

    /**
     * Checks the stored pair first, then each device in order, skipping devices whose bssid or
     * ssid is empty; both parameters must match the same entry.
     */
    public boolean matchesCredentials(String bssid, String ssid) {
        if (this.credentials.bssid != null && this.credentials.ssid != null
                && this.credentials.bssid.equals(bssid) && this.credentials.ssid.equals(ssid))
            return true;
        for (Device device : deviceList) {
            if (!StringUtils.isEmpty(device.bssid) && !StringUtils.isEmpty(device.ssid)
                    && device.bssid.equals(bssid) && device.ssid.equals(ssid)) {
                return true;
            }
        }
        return false;
    }

    public void setCurrentDevice(Device device) {
        this.currentDevice = device;
    }

    /**
     * Matches on bssid only and returns the first device in list order with that bssid, or null.
     */
    public Device findDeviceByName(String bssid) {
        for (Device device : deviceList) {
            if (!StringUtils.isEmpty(device.bssid) && device.bssid.equals(bssid)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Matches on ssid only and returns the first device in list order with that ssid, or null.
     */
    public Device findDeviceBySerial(String ssid) {
        for (Device device : deviceList) {
            if (!StringUtils.isEmpty(device.ssid) && device.ssid.equals(ssid)) {
                return device;
            }
        }
        return null;
    }

    /**
     * 获取CPU最大频率（单位KHZ）
     */
    public static int getCpuMaxFreq() {
        // Reads only cpu0; a missing file, an empty line or a non-number is logged and the method
        // returns 0.
        int result = 0;
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            br = new BufferedReader(fr);
            String text = br.readLine();
            // A null line becomes an empty string, which fails to parse, so result stays 0.
            result = Integer.parseInt((text == null ? "" : text).trim());
        } catch (Exception e) {
            Logger.error(TAG, e);
        } finally {
            IoUtils.closeQuietly(br);
            IoUtils.closeQuietly(fr);
        }
        return result;
    }

    /**
     * 获取CPU最小频率（单位KHZ）
     */
    public static int getCpuMinFreq() {
        // Same reading scheme as getCpuMaxFreq, applied to cpu0's minimum frequency file.
        int result = 0;
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
            br = new BufferedReader(fr);
            String text = br.readLine();
            result = Integer.parseInt((text == null ? "" : text).trim());
        } catch (Exception e) {
            Logger.error(TAG, e);
        } finally {
            IoUtils.closeQuietly(br);
            IoUtils.closeQuietly(fr);
        }
        return result;
    }

    /**
     * 实时获取CPU当前频率（单位KHZ）
     */
    public static int getCpuCurFreq() {
        // Reads cpu0's current scaling frequency fresh on each call, with 0 on any failure.
        int result = 0;
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
            br = new BufferedReader(fr);
            String text = br.readLine();
            result = Integer.parseInt((text == null ? "" : text).trim());
        } catch (Exception e) {
            Logger.error(TAG, e);
        } finally {
            IoUtils.closeQuietly(br);
            IoUtils.closeQuietly(fr);
        }
        return result;
    }

    /**
     * 获取CPU名字
     */
    public static String getCpuName() {
        // Uses only the first line of /proc/cpuinfo; for example "Processor\t: AArch64 rev 4"
        // gives "AArch64 rev 4".
        FileReader fr = null;
        BufferedReader br = null;
        String text = null;
        try {
            fr = new FileReader("/proc/cpuinfo");
            br = new BufferedReader(fr);
            String line = br.readLine();
            line = line == null ? "" : line;
            // Limit 2 keeps any later colons inside the value; a line without a colon and
            // whitespace leaves one element, so array[1] throws and null is returned.
            String[] array = line.split(":\\s+", 2);
            text = array[1];
        } catch (Exception e) {
            Logger.error(TAG, e);
        } finally {
            IoUtils.closeQuietly(br);
            IoUtils.closeQuietly(fr);
        }
        return text;
    }

    /**
     * 注册请求拦截器，用于统计http请求
     */
    private void registerRequestInterceptor(){
        // Filters on the two API prefixes and a fixed test address. The listener's onFailure opens
        // a timing entry and onResponse closes it by the same index.
        ArrayList<String> schemes = new ArrayList<String>();
        schemes.add(ServerApiConfig.apiHttpPre);
        schemes.add(ServerApiConfig.apiHttpsPre);
        schemes.add("http://203.0.113.1");
        schemes.add("https://203.0.113.1");

        HttpRequest.addUrlListener(new UrlFilterListener(schemes){

            private boolean isOtherHost(String url){
                return !isTestHost(url);
            }

            // Substring test, so a URL containing the test address anywhere, even in its path,
            // counts as the test host.
            private boolean isTestHost(String url){
                return url.contains("203.0.113.1");
            }

            @Override
            public void onFailure(int index, String url, String method) {
                if(url != null){
                    Logger.debug("PhoneMgr","index="+index+" onRequestCreate = "+url+" method="+method);
                    RequestStatsLog.RequestLog rLog = new RequestStatsLog.RequestLog();
                    if (isOtherHost(url)) {
                        if (networkManager.isInternetConnected()) {
                            rLog.connected = 1;
                        } else {
                            rLog.connected = 0;
                        }
                    } else if (networkManager.isDeviceWifiConnected()) {
                        rLog.connected = 1;
                    } else {
                        rLog.connected = 0;
                    }
                    if (isOtherHost(url)) {
                        rLog.hostType = 0;
                    } else {
                        rLog.hostType = 1;
                    }
                    rLog.url = url;
                    rLog.startTime = System.currentTimeMillis();
                    // A second entry under the same index replaces the first, so only the latest
                    // start is timed.
                    synchronized (pendingRequests){
                        pendingRequests.put(index, rLog);
                    }
                }
            }

            @Override
            public void onResponse(int index, String url, String method, int code, HttpURLConnection httpConn) {
                if(url != null){
                    Logger.debug("PhoneMgr","index="+index+" onResponseCode = "+url+" method="+method+" code="+code);
                    RequestStatsLog.RequestLog rLog = null;
                    synchronized (pendingRequests){
                        rLog = pendingRequests.get(index);
                    }
                    // A response whose index has no open entry is ignored and nothing is logged.
                    if(rLog!=null){
                        synchronized (pendingRequests){
                            pendingRequests.remove(index);
                        }
                        // Wall-clock milliseconds since the entry opened; for example a start at
                        // 1000 and now 1250 gives 250.
                        rLog.duration = System.currentTimeMillis() - rLog.startTime;
                        rLog.responseCode = code;
                        // Only exactly 200 counts as success; other 2xx codes such as 204 are
                        // recorded as failures.
                        if (code == HttpURLConnection.HTTP_OK) {
                            rLog.success = 1;
                        }else{
                            rLog.success = 0;
                        }
                        RequestStatsLog.addRequestLog(rLog);
                    }
                }
            }

            @Override
            public void onSuccess(int index, String url, String method, String response) {

            }
        });
    }

    /**
     * 上传手机设备能力
     */
    public void uploadPhoneAbility() {
        if(uploaded == true){
            return;
        }
        HttpRequest request = HttpRequest.post((CharSequence) ServerUrls.phoneAbilityUploadUrl);
        request.contentType("application/json");
        try {
            JSONObject json = new JSONObject();
            json.put("phoneModel", phoneModel);
            json.put("phoneSystem", phoneSystem);
            json.put("phoneSysType", 1);
            JSONArray ja = new JSONArray();
            JSONObject jo = new JSONObject();
            jo.put("abilityType", 1);//硬解码
            jo.put("abilityLevel", decodeLevel);
            ja.put(jo);
            json.put("ability", ja);
            request.send((CharSequence) json.toString());

            int code = request.code();
            String body = request.body();
            Logger.debug(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.phoneAbilityUploadUrl, json.toString(), code, body));
            if (code == HttpURLConnection.HTTP_OK &&
                    !StringUtils.isEmpty(body)) {
                uploaded = true;
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        // Runs whether the upload worked or threw, so the stored record always holds the current
        // level and upload flag.
        savePhoneAbility();
    }

    /**
     * 查询手机设备能力
     *
     * @return true - 从服务器查询到匹配的数据
     */
    public boolean queryPhoneAbility() {
        // A saved record for this model and system wins: it restores the level and flag, uploads
        // once if not yet uploaded, and returns false without querying the server.
        if(restoreAbility() == true){
            if(uploaded == false){
                uploadPhoneAbility();
            }
            return false;
        }
        boolean result = false;
        HttpRequest request = HttpRequest.post((CharSequence) ServerUrls.phoneAbilityQueryUrl);
        request.contentType("application/json");
        try {
            JSONObject json = new JSONObject();
            json.put("phoneModel", phoneModel);
            json.put("phoneSystem", phoneSystem);
            json.put("phoneSysType", 1);
            JSONArray input = new JSONArray();
            input.put(1);
            json.put("abilityType", input);
            request.send((CharSequence) json.toString());

            int code = request.code();
            String body = request.body();
            Logger.debug(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.phoneAbilityQueryUrl, json.toString(), code, body));
            if (code == HttpURLConnection.HTTP_OK && !StringUtils.isEmpty(body)) {
                JSONObject output = new JSONObject(body);
                String model_t = output.optString("phoneModel");
                String system_t = output.optString("phoneSystem");
                // The reply counts only if it echoes this exact model and system; otherwise the
                // method returns false and decodeLevel stays unchanged.
                if (model_t.equals(phoneModel) && system_t.equals(phoneSystem)) {

                    // ability is read as a string and parsed again; a missing key gives an empty
                    // string, which throws and is caught below with result still false.
                    JSONArray outputs = new JSONArray(output.optString("ability"));
                    for (int i = 0; i < outputs.length(); i++) {
                        JSONObject o = outputs.getJSONObject(i);
                        // Only type-1 entries count and level 2 is skipped; for example entries
                        // [type 1 level 1, type 1 level 2] leave decodeLevel at 1. Each accepted
                        // entry is saved at once, so the last one wins.
                        if (o.optInt("abilityType") == 1 && o.optInt("abilityLevel") != 2) {
                            decodeLevel = o.optInt("abilityLevel");
                            savePhoneAbility();
                        }
                    }
                    // True for any matching reply, even when no entry changed decodeLevel.
                    result = true;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return result;
    }
    /** 程序崩溃后调用：硬解档位降为 0 并保存，之后使用软解 */
    public void update(boolean crashed) {
        // false does nothing; the zero level is saved so restoreAbility brings it back on the next
        // query.
        if (crashed) {
            decodeLevel = zeroLevel;
            savePhoneAbility();
        }
    }

    /*
     * 持久化手机分档参数数据
     */
    private void savePhoneAbility(){
        try {
            JSONObject json = new JSONObject();
            json.put("phoneModel", phoneModel);
            json.put("phoneSystem", phoneSystem);
            json.put("decode", decodeLevel);
            json.put("upload", uploaded?1:0);
            PreferenceHelper.putValue("app_hard_decode_support_tagstring", json.toString());
            Logger.debug(TAG,"savePhoneAbility:"+phoneModel+"|"+phoneSystem+"|"+decodeLevel+"|"+uploaded);
        } catch (Exception e) {
        }
    }
    /*
     * 读取持久化的手机分档参数数据
     */
    private boolean restoreAbility(){
        // An empty stored string means nothing was saved; malformed JSON is caught and also
        // returns false, so the server is asked.
        String abilityStr = (String) PreferenceHelper.getValue("app_hard_decode_support_tagstring", "");
        if(!StringUtils.isEmpty(abilityStr)){
            try
            {
                JSONObject json = new JSONObject(abilityStr);
                String model_t = json.optString("phoneModel");
                String system_t = json.optString("phoneSystem");
                // optInt returns 0 for a missing field, so a record without decode restores level
                // 0 and one without upload restores uploaded as false.
                int level_t = json.optInt("decode");
                int upload_t = json.optInt("upload");
                // The upload flag and the level are restored only when the model and system match.
                if (model_t.equals(phoneModel) && system_t.equals(phoneSystem)){
                    uploaded = (upload_t==1)?true:false;
                    decodeLevel = level_t;
                    return true;
                }
            }catch (Exception e){
                Logger.debug(TAG,"get harDecode fail");
            }
        }
        return false;
    }
}
