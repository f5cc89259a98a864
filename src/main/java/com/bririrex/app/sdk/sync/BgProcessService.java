package com.bririrex.app.sdk.sync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.album.provider.AlbumDao;
import com.bririrex.app.sdk.bz.album.provider.VImageDao;
import com.bririrex.app.sdk.bz.album.provider.VVideoDao;
import com.bririrex.app.sdk.bz.d.dao.VConfigDao;
import com.bririrex.app.sdk.bz.d.manager.VConfigManager;
import com.bririrex.app.sdk.bz.d.model.VConfig;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.device.db.DeviceProvider;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.network.NetworkManager;
import com.bririrex.app.sdk.sync.bgdownload.DownloadMgr;
import com.bririrex.app.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 后台同步服务（独立进程":sync"）：UI进程不在连接设备时，连接周围已绑定的设备并自动下载新文件。
 */
public class BgProcessService extends Service {
    private static volatile BgProcessService instance;

    public Core core;
    public final UiProcess uiProcess = new UiProcess();
    public final DeviceStatusMgr deviceStatusMgr = new DeviceStatusMgr();
    public final NewFileMgr newFileMgr = new NewFileMgr();
    public ConfigMgr configMgr;
    public DownloadMgr downloadMgr;
    public AlbumDao albumDao;
    public VImageDao imageDao;
    public VVideoDao videoDao;
    private Device currentDevice;
    private int batteryLevel = 100;
    private boolean charging = true;

    public static BgProcessService getInstance() {
        return instance;
    }

    public static void start(Context context) {
        if (!SyncConfig.enabled) return;
        context.startService(new Intent(context, BgProcessService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        albumDao = new AlbumDao(this);
        imageDao = new VImageDao(this);
        videoDao = new VVideoDao(this);
        configMgr = new ConfigMgr(this);
        core = new Core(this);
        downloadMgr = new DownloadMgr(this);
        registerReceiver(uiProcess, uiProcess.filter());
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        SyncConfig.bgProcessEnabled = true;
        instance = this;
        Logger.info("BgProcessService", "created, bind devices: " + core.bindDevices.size());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        SyncConfig.bgProcessEnabled = false;
        unregisterReceiver(uiProcess);
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level >= 0 && scale > 0) batteryLevel = level * 100 / scale;
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        }
    };

    /** 电量低于20%且未充电 */
    public boolean isBatteryLow() {
        return batteryLevel < 20 && !charging;
    }

    /** 充电中或电量不低于50% */
    public boolean isPowerOk() {
        return charging || batteryLevel >= 50;
    }

    /**
     * 设备能否下载：0可以；1设备不在已绑定列表中；2 UI进程正在连接设备；3配置不允许下载
     */
    public int checkDeviceState(Device device, int type) {
        if (device == null || !core.isBound(device)) return 1;
        if (uiProcess.isConnectingDevice()) return 2;
        if (!configMgr.config.isDownloadAllowed()) return 3;
        return 0;
    }

    public void onDeviceSwitch(Device device) {
        currentDevice = device;
        Logger.info("BgProcessService", "switch device " + (device == null ? null : device.bssid));
    }

    /** 后台进程中的网络/设备对象 */
    public static class Core {
        public final PhoneManager phone;
        public final NetworkManager networkManager;
        public final List<Device> bindDevices = new ArrayList<Device>();
        public final WifiHandler wifiHandler;

        Core(Context context) {
            // this process's SDK, as the UI process's start sets it up: its context and handler, the
            // phone manager and the app's config, which the network and device layers read here too
            SdkCore sdk = SdkCore.getInstance();
            sdk.context = context.getApplicationContext();
            sdk.handler = new Handler();
            phone = sdk.phoneMgr = new PhoneManager(context);
            sdk.dataMgr = new VConfigManager(context);
            // started as the SDK starts it in the UI process: the phone's network manager,
            // started with it, is the one that watches and joins the Wi-Fi
            phone.onStart();
            sdk.dataMgr.onStart();
            networkManager = phone.networkManager;
            wifiHandler = new WifiHandler(context);
            List<Device> devices = new DeviceProvider(context).queryAll();
            if (devices != null) bindDevices.addAll(devices);
            // as the UI process's device manager sets them at the app's launch (DeviceManager.onStart)
            for (Device d : bindDevices) d.isAutoDown = sdk.dataMgr.config.isAutoDownFileOnWifi;
        }

        boolean isBound(Device device) {
            for (Device d : bindDevices) {
                if (d.bssid != null && d.bssid.equals(device.bssid)) return true;
            }
            return false;
        }
    }

    public static class WifiHandler {
        private final WifiManager wifi;

        WifiHandler(Context context) {
            wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        public boolean isAvailable() {
            return wifi != null && wifi.isWifiEnabled();
        }
    }

    /** UI进程状态：由UI进程的存活广播和连接设备广播更新 */
    public static class UiProcess extends BroadcastReceiver {
        static final String ACTION_LIVE = "vyou_action_name_ui_process_live";
        static final String ACTION_CONNECT = "vyou_action_name_ui_process_connect_dev";
        private volatile boolean connecting;
        private volatile long lastLive;

        IntentFilter filter() {
            IntentFilter f = new IntentFilter(ACTION_LIVE);
            f.addAction(ACTION_CONNECT);
            return f;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_CONNECT.equals(intent.getAction())) {
                connecting = intent.getBooleanExtra(SyncConfig.extraConnectKey, false);
            } else if (intent.getBooleanExtra(SyncConfig.EXTRA_LIVE, false)) {
                lastLive = System.currentTimeMillis();
            }
        }

        /** UI进程存活（最近两个广播周期内收到过存活广播） */
        public boolean isAlive() {
            return System.currentTimeMillis() - lastLive < 2 * SyncConfig.LIVE_PERIOD_MS;
        }

        /** UI进程存活且正在连接设备 */
        public boolean isConnectingDevice() {
            return connecting && isAlive();
        }
    }

    /** 设备文件状态（按bssid）：0无新文件，其他为有待下载的文件 */
    public static class DeviceStatusMgr {
        private final HashMap<String, Integer> status = new HashMap<String, Integer>();

        public synchronized void updateDeviceStatus(String bssid, int value) {
            status.put(bssid, value);
        }

        public synchronized int getDeviceStatus(String bssid) {
            Integer v = status.get(bssid);
            return v == null ? 0 : v;
        }
    }

    /** 各设备待下载的新文件数 */
    public static class NewFileMgr {
        private final HashMap<String, Integer> counts = new HashMap<String, Integer>();

        public synchronized void setNewCount(String bssid, int count) {
            counts.put(bssid, count);
        }

        public synchronized int getNewCount(String bssid) {
            Integer v = counts.get(bssid);
            return v == null ? 0 : v;
        }
    }

    /** 应用配置（vconfig表） */
    public static class ConfigMgr {
        public final DownloadConfig config;

        ConfigMgr(Context context) {
            List<VConfig> list = new VConfigDao(context).queryAll();
            config = new DownloadConfig(list == null || list.isEmpty() ? new VConfig() : list.get(0));
        }
    }

    public static class DownloadConfig {
        private final VConfig config;

        DownloadConfig(VConfig config) {
            this.config = config;
        }

        /** 允许在后台运行时通过wifi自动下载 */
        public boolean isDownloadAllowed() {
            return config.isAutoDownFileOnWifi && config.isAutoDownFileOnBgRun;
        }
    }
}
