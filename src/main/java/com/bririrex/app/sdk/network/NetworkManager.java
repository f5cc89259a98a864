/*
 * Watches the phone's Wi-Fi and mobile connectivity through a broadcast receiver, keeps a snapshot
 * of the phone's own Wi-Fi network so it can be restored later, and drives connecting the phone to
 * a device's Wi-Fi. Connection attempts run as polling background tasks; each ends in a numeric
 * result code that is handed to a CapabilityBase and, on success, announced to registered
 * listeners through notifyNetworkSwitch. start() must run first, because it creates the system
 * services, the shared originalNetwork snapshot and the WifiHandler that nearly every other method
 * uses, and it sets the flag that lets notifications and reconnection run. Internet reachability
 * is tested either from reported connection state or by an HTTP request on worker threads whose
 * answer is delivered on the main looper.
 */
package com.bririrex.app.sdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.GlobalMsgID;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.AlbumRegistry;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.bz.hardware.CapabilityListener;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.bz.device2.VNetworkInfo;
import com.bririrex.app.sdk.bz.device2.RecordSpaceMonitor;
import com.bririrex.app.sdk.bz.network.wifi.MobileNetManager;
import com.bririrex.app.sdk.wifi.WifiHandler;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.transport.config.TransportSettings;
import com.bririrex.app.sdk.utils.CancelableTimer;
import com.bririrex.app.sdk.utils.LogcatUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * 网络管理器
 */
public class NetworkManager extends StatusBase{

    private static final String TAG = "NetworkMgr";

    private PhoneManager            phoneMgr;
    private StatusMgr               statusMgr;
    private WifiManager             wifiManager;
    private ConnectivityManager     connectivityManager;
    /**
     * Created in start(), so it is null before then; isWifiInternetConnected checks for that case.
     */
    public WifiHandler              controller;
    public MobileNetManager         mobileNetMgr;
    private Context                 context;
    /**
     * Time of the last scan that refreshWifiScan let through; it starts at 0, so the first call
     * always scans.
     */
    private long                    lastScanTime;
    /**
     * Incremented on every ensureWifiConnection pass that gets past its guards; calls whose count
     * before incrementing is a multiple of 3 may re-announce the original network.
     */
    private int                     switchCount=0;
    /**
     * Last Wi-Fi state taken from a NETWORK_STATE_CHANGED broadcast, null until one arrives;
     * attemptConnect reads it to choose a failure code after a timeout.
     */
    private NetworkInfo.DetailedState detailedState;
    /**
     * At most one pending delayed internet check; scheduleInternetCheck cancels any earlier one
     * before making a new timer.
     */
    private CancelableTimer         checkTimer;
    /**
     * Last action passed to notifyNetworkSwitch with a non-null object; connectDevice uses it to
     * avoid repeating action 2.
     */
    private int                     networkSwitchState = 1;
    /**
     * Filled by recordOriginalNetwork and also handed to WifiHandler in start(), so both work on
     * the same instance; ensureWifiConnection and the device-match checks read it.
     */
    private VNetworkInfo            originalNetwork;
    /**
     * Passed as the capability when switchToRecordedNetwork connects; the initial instance has no
     * device and is replaced on each switch.
     */
    private RecordSpaceMonitor      recordedNetwork = new RecordSpaceMonitor(null);
    /**
     * Guarded by synchronizing on the list itself in addListener, removeListener and
     * notifyNetworkSwitch.
     */
    private ArrayList<CapabilityListener> listeners;
    /**
     * Set only by start(); stop() does not clear it.
     */
    private boolean started = false;
    /**
     * Registered in start() for three actions: scan results, Wi-Fi network state changes and
     * general connectivity changes.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "BroadcastReceiver intent.getAction():"+intent.getAction());
            
            if(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())){
                Logger.info(TAG, "BroadcastReceiver wifiStateRecv action:SCAN_RESULTS_AVAILABLE_ACTION");
                refreshWifiScan();
                
            }else if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
                // A broadcast without network info is ignored entirely, including the scan
                // refresh.
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info == null) {
                    return;
                }
                refreshWifiScan();
                detailedState=info.getDetailedState();
                Logger.info(TAG, "BroadcastReceiver wifiStateRecv action:NETWORK_STATE_CHANGED_ACTION: "+detailedState+
                        " isConnected():"+info.isConnected()+
                        " name:"+info.getExtraInfo());
                
                switch (detailedState) {
                case CONNECTED   : {
                    // On connect, if the joined network does not match a device's credentials and
                    // internet is up, it is snapshotted as the phone's own network and announced
                    // with action 3.
                    WifiInfo winfo = wifiManager.getConnectionInfo();
                    if (winfo != null) {
                        String bssid = WifiHandler.stripQuotes(winfo.getBSSID());
                        String ssid = WifiHandler.stripQuotes(winfo.getSSID());
                        Logger.debug(TAG, "phoneMgr.isDeviceWifiInfo(bssid, ssid)"+phoneMgr.matchesCredentials(bssid, ssid));
                        Logger.debug(TAG, "isInternetConnected()"+isInternetConnected());
                        if ( !phoneMgr.matchesCredentials(bssid, ssid) &&
                                isInternetConnected()){
                            recordOriginalNetwork();
                            notifyNetworkSwitch(3, originalNetwork);
                        }
                        // The same test is repeated after 5 seconds, because internet may not yet
                        // be reachable when the CONNECTED broadcast arrives.
                        scheduleInternetCheck(bssid, ssid);
                        //推送通知状态到UI
                        if(!StringUtils.isEmpty(ssid) && !ssid.contains("unknown")){
                            phoneMgr.dispatch(132097, ssid);
                        }
                    }

                }
                    break;
                case DISCONNECTED: 
                    // Action 1 with false makes each listener receive onUploadStateChanged(false).
                    notifyNetworkSwitch(1, false);
                    //推送通知状态到UI
                    phoneMgr.dispatch(131842, false);
                    break;
                default: break;
                }
            }else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                // Reads the per-type infos rather than the active network, so both can be logged
                // side by side.
                NetworkInfo mobNet=connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiNet=connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                StringBuilder sbuilder=new StringBuilder();
                sbuilder.append("\n");
                sbuilder.append("REASON:"+intent.getStringExtra(ConnectivityManager.EXTRA_REASON));
                sbuilder.append(" INFO:"+intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO)).append("\n");
                if(mobNet!=null){
                    sbuilder.append("gprs-Network:");
                    sbuilder.append(" isConnected:"+mobNet.isConnected());
                    sbuilder.append(" isAvailable:"+mobNet.isAvailable());
                    sbuilder.append(" getExtraInfo:"+mobNet.getExtraInfo());
                    sbuilder.append(" getDetailedState:"+mobNet.getDetailedState()).append("\n");
                }
                if(wifiNet!=null){
                    sbuilder.append("wifi-Network:");
                    sbuilder.append(" isConnected:"+wifiNet.isConnected());
                    sbuilder.append(" isAvailable:"+wifiNet.isAvailable());
                    sbuilder.append(" getExtraInfo:"+wifiNet.getExtraInfo());
                    sbuilder.append(" getDetailedState:"+wifiNet.getDetailedState()).append("\n");
                }
                Logger.info(TAG, "BroadcastReceiver wifiStateRecv action:CONNECTIVITY_ACTION "+sbuilder);
                
                // Pushes 132098 only when mobile data is connected and Wi-Fi is not; both infos
                // must exist.
                if(wifiNet != null && mobNet != null && mobNet.isConnected() && !wifiNet.isConnected()){
                    phoneMgr.dispatch(132098, false);
                }
            }
        }
    };
    
    /**
     * Only stores references; the system services and helpers are created later in start().
     */
    public NetworkManager(PhoneManager phone, Context context) {
        phoneMgr=phone;
        this.context=context;
        statusMgr=phone.statusMgr;
        listeners = new ArrayList<CapabilityListener>();
    }
    
    private void cancelInternetCheck() {
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
    }

    /**
     * One-shot check 5000 ms after a CONNECTED broadcast; rapid reconnects leave only the latest
     * check pending.
     */
    private void scheduleInternetCheck(final String bssid, final String ssid) {
        cancelInternetCheck();
        checkTimer = new CancelableTimer("check_internet");
        checkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.debug(TAG, "phoneMgr.isDeviceWifiInfo(bssid, ssid)"+phoneMgr.matchesCredentials(bssid, ssid));
                Logger.debug(TAG, "isInternetConnected()"+isInternetConnected());
                if ( !phoneMgr.matchesCredentials(bssid, ssid) &&
                        isInternetConnected()) {
                    recordOriginalNetwork();
                    notifyNetworkSwitch(3, originalNetwork);
                }
            }
        }, 5000);
    }
    
    /**
     * 初始化网络管理器
     */
    public void start(){
        // Order matters: the snapshot must exist before WifiHandler is built because the same
        // instance is shared, and the receiver is registered only once the services it uses are in
        // place.
        wifiManager=(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        originalNetwork=new VNetworkInfo();
        controller=new WifiHandler(this,wifiManager,connectivityManager,originalNetwork);
        mobileNetMgr=new MobileNetManager(context, connectivityManager);
        // 注册广播接收器
        IntentFilter filter = new IntentFilter();  
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, filter);
        started = true;
    }
    
    
    /**
     * checkNetworkAndConnect(null) returns at once when internet is connected; otherwise it probes
     * and may try to restore Wi-Fi. The snapshot is then taken from whatever network is current.
     */
    public void stop() {
    	checkNetworkAndConnect(null);
        recordOriginalNetwork();
    }
    
    /**
     * Throttles scans to one per 2000 ms: with a scan at time T, a broadcast at T+1500 is skipped
     * and one at T+2100 scans again and notifies the UI.
     */
    private void refreshWifiScan() {
        long now = System.currentTimeMillis();
        if (now - lastScanTime > 2000) {
            lastScanTime = now;
            controller.scanNetworks();
          //推送通知到UI
            phoneMgr.dispatch(131587, null);
        }
    }
    
    /**
     * Null and already registered listeners are ignored, so each listener is called at most once
     * per notification.
     */
    public void addListener(CapabilityListener listener) {
        if(listener != null){
            synchronized (listeners) {
                if(!listeners.contains(listener))    listeners.add(listener);
            }
        }
    }    
    
    public void removeListener(CapabilityListener listener) {
        if(listener != null){
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }
    
    
    /**
     * Does nothing before start(). A null object is logged and dropped without changing
     * networkSwitchState. Action 1 expects a Boolean, 2 a Device, 3 a VNetworkInfo; any other
     * action only updates the state. Each listener runs in its own try block, so an exception,
     * including a wrong object type, is logged and the remaining listeners are still called.
     */
    public void notifyNetworkSwitch(int action, Object obj) {
        if(!started)    return;
        synchronized (listeners) {
            LogcatUtils.logMessage(TAG, "notifyNetworkSwitchChange action:" + action + " obj:"+obj);
            if (obj == null)    return;
            networkSwitchState = action;
            for (CapabilityListener item : listeners) {
                try {
                    Logger.info(TAG, "notifyNetworkSwitchChange listener:" + item.getClass().getName());
                    if(1 == action){
                        item.onUploadStateChanged((Boolean) obj);
                    }else if(2 == action){
                        item.onDeviceSelected((Device) obj);
                        //推送通知状态到UI
                        phoneMgr.dispatch(131842, false);
                    }else if(3 == action){
                        item.onDecodeResult((VNetworkInfo) obj);
                        //推送通知状态到UI
                        phoneMgr.dispatch(GlobalMsgID.PHONE_INTERNET_CONNECTED, null);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, item.getClass().getName() + " " + action+" "+obj, e);
                }
            }
        }
    }
    
    
    
    /**
     * True when the current BSSID names a known device. Otherwise, when the BSSID equals the
     * recorded one (held in ipAddress) or the recorded ssid field, and the SSID differs from the
     * recorded SSID (held in macAddress), the answer is whether the SSID matches a device serial.
     * Requires start() to have run.
     */
    public boolean isDeviceWifiConnected() {
        WifiInfo info = wifiManager.getConnectionInfo();
        boolean connected = false;
        if (info != null) {
            String bssid = info.getBSSID();
            String ssid = info.getSSID();
            if (!StringUtils.isEmpty(bssid) && !StringUtils.isEmpty(ssid)) {
                if (phoneMgr.findDeviceByName(WifiHandler.stripQuotes(bssid)) != null) {
                    connected = true;
                } else if ((bssid.equals(originalNetwork.ipAddress)
                        || WifiHandler.stripQuotes(bssid).equals(WifiHandler.stripQuotes(originalNetwork.ssid)))
                        && !ssid.equals(originalNetwork.macAddress)) {
                    if(phoneMgr.findDeviceBySerial(WifiHandler.stripQuotes(ssid)) == null)  connected = false;
                    else connected = true;
                }
            }
        }
        return connected;
    }
    
    
    /**
     * Returns false before start(). The stripped BSSID is first compared with the device and its
     * children; for example, with a parent BSSID of A and a child BSSID of B, connecting to B
     * returns true.
     */
    public boolean isConnectedToDevice(Device dev) {
        if(wifiManager == null)    return false;
        boolean result = false;
        WifiInfo info = wifiManager.getConnectionInfo();
        if (dev != null && info != null) {
            String bssid = info.getBSSID();
            String ssid = info.getSSID();
            if (!StringUtils.isEmpty(bssid) && !StringUtils.isEmpty(ssid)) {
                if (WifiHandler.stripQuotes(bssid).equals(dev.bssid))  return true;
                if(dev.children != null){
                    for (Device child : dev.children) {
                        if(WifiHandler.stripQuotes(bssid).equals(child.bssid))  return true;
                    }
                }
                
                // Same recorded-network condition as isDeviceWifiConnected; when it holds, the
                // current SSID is compared with the SSID of the device and of its children.
                if ((bssid.equals(originalNetwork.ipAddress)
                        || WifiHandler.stripQuotes(bssid).equals(WifiHandler.stripQuotes(originalNetwork.ssid)))
                        && !ssid.equals(originalNetwork.macAddress)) {
                    if(WifiHandler.stripQuotes(ssid).equals(dev.ssid))    return true;
                    if(dev.children != null){
                        for (Device child : dev.children) {
                            if(WifiHandler.stripQuotes(ssid).equals(child.ssid))  return true;
                        }
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * 网络是否已联通internet
     * 三G 或者 wifi，二选一
     **/
    public boolean isInternetConnected() {
        // Based only on reported connection state; checkInternetAccess is the method that actually
        // makes an HTTP request.
        return isMobileNetworkConnected() || isWifiInternetConnected();
    }

    /**
     * 移动网络是否已联通internet
     */
    public boolean isMobileNetworkConnected() {
        // Looks at the mobile network's own info, so this can be true even while Wi-Fi carries the
        // default route.
        NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        Logger.info(TAG, "isMobileNetworkConnected netInfo = " + activeNetInfo);
        boolean flag = false;
        if (null != activeNetInfo) {
            flag = activeNetInfo.isConnected();
        }
        return flag;
    }

    /**
     * wifi是否已联通internet
     */
    public boolean isWifiInternetConnected() {
        if(controller == null) return false;
        return controller.isWifiActive();
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }
    
    /**
     * Passing notify=false skips the announcement when the last action was already 2; for example,
     * two such calls for the same device notify once.
     */
    public void connectDevice(boolean notify, final Device dev) {
        if (notify || networkSwitchState != 2) {
            notifyNetworkSwitch(2, dev);
        }
    }
    
    public void connectDeviceWithDefaultTimeout(Device device, CapabilityBase cb) {
        connectDeviceWithTimeout(device, 20000, cb);
    }

    /**
     * A null capability makes this a no-op, and a null device only applies level 196865. If the
     * capability reports support for the current state, no connection is attempted and the device
     * is announced only when the link check passed. Otherwise a background task connects and its
     * code is handled back on the SDK handler.
     */
    public void connectDeviceWithTimeout(final Device device, final long timeout, final CapabilityBase capability) {
        LogcatUtils.logMessage(TAG, device);
        if (capability == null)    return;
        if (device == null) {
            capability.applyLevel(196865);
            return;
        }

        boolean wifiok = false;
        if(device.devType == 2){
            // For devType 2 any internet link is enough; other devices must be reached over their
            // own Wi-Fi, as checked by checkCameraWifi.
            wifiok = controller.isWifiActive() || isMobileNetworkConnected();
        }else{
            wifiok = controller.checkCameraWifi(device.bssid, device.ssid, device.host);
        }
        boolean usable = capability.checkSupport(wifiok, controller.isWifiConnected());
        if (usable) {
            if (wifiok) connectDevice(false, device);
            return;
        }
        
        //连接camera SSID
        new NamedTask("NetworkConnectTask") {
            // Written by execute() on the worker and read by the runnable posted from onFinish().
            int resultCode;

                @Override
                public void execute() {
                    resultCode = attemptConnect();
                }

                @Override
                protected void onFinish() {
                    // If posting throws, it retries once after 100 ms; a second failure is
                    // swallowed, so handleResult is not called.
                    try {
                        SdkCore.getInstance().handler.post(new Runnable(){

                            @Override
                            public void run() {
                                handleResult(resultCode);
                            }});
                    } catch (Exception e) {
                        TimeUtils.sleep(100);
                        try {
                            SdkCore.getInstance().handler.post(new Runnable(){
                                
                                @Override
                                public void run() {
                                    handleResult(resultCode);
                                }});
                        } catch (Exception e1) {
                            
                        }
                    }
                }

                // Enables Wi-Fi and waits up to 10 s in 500 ms steps, then joins the target and
                // polls every 500 ms until the timeout. At any poll, capability.isSupported() ends
                // the attempt with 65801, and a confirmed link with 65792.
                int attemptConnect() {
                    try {
                        if (!wifiManager.isWifiEnabled()) {
                            long preTime = System.currentTimeMillis();
                            controller.enableWifi();
                            do {
                                if (capability.isSupported()) return 65801;
                                if (wifiManager.isWifiEnabled()) {
                                    break;
                                }
                                TimeUtils.sleep(500);
                            } while ((System.currentTimeMillis() - preTime) < 10000);
                        }
                        
                        if (capability.isSupported())   return 65801;
                        if (!wifiManager.isWifiEnabled()) {
                            Logger.info(TAG, "wait wifi enable failed.");
                            return 65799;
                        }
                        if (device.devType == 2) {
                            if(controller.isWifiActive()) return 65792;
                            // For devType 2 the target is the phone's normal Wi-Fi, so the
                            // remembered network is restored instead of joining a device SSID.
                            ensureWifiConnection(true);  //重连正常的wifi
                        } else {
                            if (controller.checkCameraWifi(device.bssid, device.ssid, device.host)) {
                                return 65792;
                            }
                            controller.connectToWifi(device.ssid, device.password, 3);
                        }
                        
                        int tryNum = 0;
                        long preTime = System.currentTimeMillis();
                        while ((System.currentTimeMillis() - preTime) < timeout) {
                            if (capability.isSupported())  return 65801;
                            // For a non-devType-2 device, every fifth try drops the SSID to force
                            // a fresh attempt, and after eight tries without being associated the
                            // loop gives up early. With a 20000 ms timeout there are about 40
                            // tries, but if try 9 finds no association, the loop stops after about
                            // 4.5 s.
                            tryNum++;
                            Logger.info(TAG, "app wifi don't connected, wait " + (System.currentTimeMillis() - preTime));
                            if(device.devType == 2){
                                if(controller.isWifiActive()) return 65792;
                            } else {
                                if (tryNum % 5 == 0)  controller.disconnectFromSsid(device.ssid);
                                boolean connected = controller.isConnectedToSsid(device.ssid);
                                if (tryNum > 8 && !connected) break;
                                if (controller.checkCameraWifi(device.bssid, device.ssid, device.host)) return 65792;
                            } 
                            TimeUtils.sleep(500);
                        }
                        // After a timeout the code is chosen in order: SSID not configured,
                        // disable reason 3, the last broadcast state, and finally the generic
                        // 65796.
                        if (!controller.containsSsid(device.ssid)) return 65797;
                        if (3 == controller.getDisableReason(device.ssid)) return 65794;
                        if (NetworkInfo.DetailedState.OBTAINING_IPADDR == detailedState) return 65795;
                        if (NetworkInfo.DetailedState.AUTHENTICATING == detailedState) return 65793;
                        return 65796;
                    } catch (Exception e) {
                        Logger.error(TAG, "connect wifi exception.", e);
                    }
                    return 65808;
                }

                void handleResult(final int resultCode) {
                    // Only 65792 counts as success; any other code is also applied to the
                    // capability as its level.
                    boolean usable = 65792 == resultCode;
                    try {
                        capability.setLevel(resultCode);
                        if(!usable)  capability.applyLevel(capability.getLevel());
                        // For devType 2 a failed attempt can still count as usable if Wi-Fi or
                        // mobile internet is up now; for example, 65796 with mobile data connected
                        // gives applyFlags(true, true) and a device announcement.
                        if(!usable && device.devType == 2){
                            usable = controller.isWifiActive() || isMobileNetworkConnected();
                        }
                        Logger.warn(TAG, device.ssid + " is connected?" + usable + " errcode:" + resultCode);
                        boolean internetAvailable = usable ? usable : controller.isWifiConnected();
                        capability.applyFlags(usable, internetAvailable);
                    } catch (Exception e) {
                        Logger.error(TAG, "");
                    } finally {
                        // Runs even if a capability call threw, so a successful connection is
                        // always announced.
                        if (usable)     connectDevice(true, device);
                    }
                }
            }.submit();
    }

    /**
     * With no capability it returns when internet is connected; with one it returns when the
     * capability reports support for the current state. Otherwise an HTTP probe decides: success
     * only updates the capability flags, while failure starts a background attempt to restore the
     * phone's Wi-Fi.
     */
    public void checkNetworkAndConnect(final CapabilityBase capability) {
        if(GlobalConfig.debugMode){
            LogcatUtils.logMessage(TAG, null);
        }
        if (capability == null && isInternetConnected())    return;
        if(capability != null && capability.checkSupport(isInternetConnected(), isWifiInternetConnected())){
            Logger.info(TAG, "pre conn, internet ok, return.");
            return;
        }
        checkInternetAccess(new Comparable(){

            @Override
            public int compareTo(Object arg0) {
                // Called on the main thread with the probe's outcome.
                boolean connected = (Boolean)arg0;
                if (connected) {
                    if(capability != null){
                        Logger.info(TAG, "internet ok, onConnectResult");
                        capability.applyFlags(connected, connected ? isWifiInternetConnected() : false);
                    }
                } else {
                    // 尝试自动连接wifi
                    TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {

                        @Override
                        protected Integer doInBackground(Object... params) {
                            try {
                                // 检查wifi是否已开启
                                controller.enableWifi();
                                // 10秒等待系统打开wifi，如果在规定时间内等不到，则放弃
                                int wifiOpenTryTime = 0;
                                // Waits at most 10 s, in 1000 ms sleeps, for Wi-Fi to report
                                // enabled.
                                while (wifiOpenTryTime++ < 10 && !wifiManager.isWifiEnabled()) {
                                    Thread.sleep(1000);
                                }
                                if (!wifiManager.isWifiEnabled()) {
                                    return 65799;
                                }
                                if (isWifiInternetConnected()) 
                                    return 65792;
                                if(capability != null && capability.isSupported()){
                                    return 65801;
                                }
                                
                                ensureWifiConnection(true);
                                // The elapsed time is counted rather than measured: it is checked
                                // before each sleep at 300, 600 and so on, and returns 65796 when
                                // it reaches 20100, after 66 sleeps of about 19.8 s.
                                int wifiTimeout = 0;
                                while (true) {
                                    wifiTimeout += 300;
                                    if (wifiTimeout >= 20000) {
                                        return 65796;
                                    }
                                    if (isWifiInternetConnected()){
                                        return 65792;
                                    }
                                    Thread.sleep(300);
                                    if(capability != null && capability.isSupported()){
                                        return 65801;
                                    }
                                }
                            } catch (Exception e) {
                                Logger.error(TAG, "connect wifi exception.", e);
                            }
                            return 65808;
                        }
                        
                        @Override
                        protected void onPostExecute(Integer result) {
                            handleConnectResult(result);
                        }
                        
                        // Runs on the main thread after the task ends; the flags come from the
                        // live connection state rather than from the result code.
                        protected void handleConnectResult(Integer resultCode) {
                            if(capability != null){
                                capability.setLevel(resultCode);
                                if(resultCode != 65792) capability.applyLevel(resultCode);
                                boolean internetOk = isInternetConnected();
                                capability.applyFlags(internetOk, internetOk ? isWifiInternetConnected() : false);
                            }
                        }
                    });
                }
                // The return value is not used by checkInternetAccess.
                return 0;
            }});
    } 

    /**
     * The return value of getFreeBytes is discarded; this is called before recordedNetwork is
     * replaced and when the phone's Wi-Fi is restored.
     */
    private void releaseRecordedNetwork() {
        recordedNetwork.getFreeBytes();
    }
    
    /**
     * Negation of getUsableMegabytes(); restoreIfDisconnected uses it to decide whether to
     * snapshot.
     */
    public boolean hasRecordedNetwork() {
        return !recordedNetwork.getUsableMegabytes();
    }
    
    /**
     * Skips devType 2 devices and a device already joined. The phone's network is snapshotted
     * before connecting, so the snapshot is taken before the device's Wi-Fi is joined; the
     * connection targets the top device with a 40000 ms timeout and uses the new monitor as its
     * capability.
     */
    public void switchToRecordedNetwork() {
        Device dev = phoneMgr.currentDevice;
        if(dev != null){
            if(dev.devType == 2)  return;
            if(isConnectedToDevice(dev)) return;
            recordOriginalNetwork();
            releaseRecordedNetwork();
            Device top = dev.getTopDevice();
            recordedNetwork = new RecordSpaceMonitor(top);
            connectDeviceWithTimeout(top, 40000, recordedNetwork);
        }
    }
    
    public void reconnectWifi(){
        // Not forced, so it only acts while statusMgr reports the app in the background.
        ensureWifiConnection(false);
    }
    
    /**
     * Does nothing before start(), or when not forced and the app is in the foreground. It may
     * remove device networks and re-announce the snapshot, then restores the snapshot: Wi-Fi is
     * switched off if it was off, kept if already on the recorded BSSID with internet, otherwise
     * the recorded network id is enabled. If that fails or matches a device, it falls back to the
     * saved networks.
     */
    public void ensureWifiConnection(boolean force) {
        if(!started)  return;
        if(!force && !statusMgr.isBackground())    return;
        releaseRecordedNetwork();
        // 默认用MW以前的SSID规则来去除Pigeon产生的记录
        if(SdkCore.getInstance().dataMgr.config.autoWifiCtrl) removeDeviceWifis();
        // The increment happens before the other tests, so the count advances on each call: the
        // 1st, 4th and 7th calls may notify, the others never do.
        if((switchCount++)%3 == 0 && SdkCore.getInstance().isReady() && isInternetConnected())
            notifyNetworkSwitch(3, originalNetwork);

        if(!originalNetwork.wifiEnabled){
            controller.disableWifi();
            return;
        }

        // 如果当前已处于正常连接状态
        if (originalNetwork.wifiInfo != null) {
            if(isWifiInternetConnected()){
                WifiInfo currentInfo = wifiManager.getConnectionInfo();
                if (currentInfo != null && !StringUtils.isEmpty(currentInfo.getBSSID())
                        && currentInfo.getBSSID().equals(originalNetwork.wifiInfo.getBSSID())) {
                    // Refreshes the stored info so later comparisons use current values.
                    originalNetwork.wifiInfo = currentInfo;
                    return;
                }
            }

            if (originalNetwork.wifiInfo.getNetworkId() > -1) {
                wifiManager.enableNetwork(originalNetwork.wifiInfo.getNetworkId(), true);
                
                boolean isDeviceLive = false;
                if(originalNetwork.wifiInfo != null) {
                    String ssid = originalNetwork.wifiInfo.getSSID();
                    String bssid = originalNetwork.wifiInfo.getBSSID();
                    boolean isNewSsid = phoneMgr.findDeviceBySerial(ssid) == null;
                    boolean isNewBssid = phoneMgr.findDeviceByName(bssid) == null;
                    isDeviceLive = isNewSsid && isNewBssid;
                }
                // isDeviceLive is true when neither the recorded SSID nor the recorded BSSID
                // matches a known device; then the enabled network is taken as the phone's own and
                // nothing more is done.
                if (isDeviceLive){
                    return;
                }
            }
        }

        // 上述出现偏差的情况，默认启动系统自动连接方式
        Logger.warn(TAG, "normal wifi record exception.");
        controller.enableSavedNetworks();
    }

    /**
     * 记录原始的wifi网络
     */
    public void recordOriginalNetwork() {
        // Mutates the shared instance in place, so WifiHandler sees the update. When Wi-Fi is off
        // or there is no connection info, only wifiInfo and wifiConnected are reset, and
        // ipAddress, macAddress and ssid keep earlier values. Otherwise it stores the BSSID in
        // ipAddress, the SSID in macAddress and the MAC address in ssid, which is what the
        // device-match checks compare against.
        originalNetwork.wifiEnabled = wifiManager.isWifiEnabled();
        if(!originalNetwork.wifiEnabled) {
            originalNetwork.wifiInfo = null;
            originalNetwork.wifiConnected = false;
        }else{
            WifiInfo currentInfo = wifiManager.getConnectionInfo();
            if (currentInfo == null){
                originalNetwork.wifiInfo = null;
                originalNetwork.wifiConnected = false;
            }else{
                originalNetwork.wifiInfo = currentInfo;
                originalNetwork.ipAddress = currentInfo.getBSSID();
                originalNetwork.macAddress = currentInfo.getSSID();
                originalNetwork.ssid = currentInfo.getMacAddress();
                NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                originalNetwork.wifiConnected = netInfo != null && netInfo.isConnected();
            }
        }
        Logger.warn(TAG, "recordOriginalNetwork " + originalNetwork.toString());
    }

    public void refreshOriginalNetwork() {
        recordOriginalNetwork();
    }
    
    /**
     * Snapshots only when no recorded network is held and the phone is not on a device's Wi-Fi, so
     * the snapshot is not taken from a device network.
     */
    void restoreIfDisconnected() {
    	if (!hasRecordedNetwork() && !isDeviceWifiConnected()) {
        	recordOriginalNetwork();
        }
    }
    
    public NetworkInfo.DetailedState getDetailedState(){
        return detailedState;
    }

    /**
     * First announces action 1 with true. The current network is removed if its BSSID is in
     * AlbumRegistry or matches a device's credentials; then each saved configuration is removed if
     * it has priority 49577 with a special SSID, or if its SSID equals a known device's SSID.
     */
    public void removeDeviceWifis() {
        LogcatUtils.logMessage(TAG, "removeDeviceWifis");
        notifyNetworkSwitch(1, true);
        WifiInfo info=wifiManager.getConnectionInfo();
        if (info != null) {
            String bssid = WifiHandler.stripQuotes(info.getBSSID());
            String ssid = WifiHandler.stripQuotes(info.getSSID());
            boolean result = AlbumRegistry.containsDevName(bssid);
            if (result || phoneMgr.matchesCredentials(bssid, ssid)) {
                wifiManager.removeNetwork(info.getNetworkId());
            }
        }
        
        List<WifiConfiguration> configurations = controller.getConfiguredNetworks();
        if (configurations == null || configurations.isEmpty()) return;
        for (WifiConfiguration config : configurations) {
            if (config.priority == 49577 && DeviceUtils.isSpecialSsid(WifiHandler.stripQuotes(config.SSID))) {
                wifiManager.removeNetwork(config.networkId);
                continue;
            }

            if(phoneMgr.deviceList != null){
                for (Device dev : phoneMgr.deviceList) {
                    if(StringUtils.isEmpty(dev.ssid)) continue;
                    if(dev.ssid.equals(WifiHandler.stripQuotes(config.SSID))) {
                        wifiManager.removeNetwork(config.networkId);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Acts only when autoWifiCtrl is on; negative ids such as the -1 from findNetworkId are
     * ignored.
     */
    public void removeNetwork(int networkId) {
        if(SdkCore.getInstance().dataMgr.config.autoWifiCtrl) { // 默认用MW以前的SSID规则来去除Pigeon产生的记录
            if (networkId < 0) return;
            wifiManager.removeNetwork(networkId);
        }
    }
    
    public void enableNetwork(int networkId) {
        if (networkId < 0) return;
        wifiManager.enableNetwork(networkId, true);
    }

    /**
     * Returns the current network id only when the argument equals the stripped BSSID of the
     * current connection; in every other case it returns -1.
     */
    public int findNetworkId(String ssid) {
        int networkid = -1;
        if (StringUtils.isEmpty(ssid))      return networkid;
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || !ssid.equals(WifiHandler.stripQuotes(info.getBSSID()))) 
            return networkid;
        networkid = info.getNetworkId();
        return networkid;
    }
    
    /**
     * Synchronized, so concurrent searches run one at a time. abort or a null target gives an
     * empty list; otherwise it holds one Device whose fixed address depends on
     * DeviceUtils.isMatch. Exceptions are logged and an empty list is returned.
     */
    public synchronized List<Device> searchDevice(boolean abort, WifiHandler.ScanResultItem target) {
        List<Device> devices = new ArrayList<Device>();
        if (abort) return devices;
        try {
            Logger.info(TAG, "---getDhcpInfo():"+wifiManager.getDhcpInfo());
            
            if (target != null) {
                String ssid = StringUtils.trimQuotes(target.ssid);
                if(DeviceUtils.isMatch(ssid, "")){
                    devices.add(new Device(TransportSettings.deviceHost("193.168.0.1")));
                }else{
                    devices.add(new Device(TransportSettings.deviceHost("192.168.1.254")));
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "NetworkMgr.searchDevice", e);
        }
        return devices;
    }
    
    public boolean pingDevice(String ip){
        boolean result = false;
        try{
            if(!TextUtils.isEmpty(ip)){
                URL url = new URL(String.format("http://%s/?query_devinfo", ip));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                try {
                    conn.setConnectTimeout(350);
                    conn.setReadTimeout(150);
                    result = conn.getResponseCode() == 200;
                } finally {
                    conn.disconnect();
                }
            }
        }catch(Exception e){}
        
        return result;
    }
    
    public void checkInternetAccess(final Comparable<Boolean> callback) {
        // Bound to the main looper, so the callback runs on the main thread whichever thread
        // called this.
        final Handler handler = new Handler(context.getMainLooper()){

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(callback != null)    callback.compareTo(0 == msg.arg1);
            }};
        new Thread(new Runnable() {

            @Override
            public void run() {
                Message msg = new Message();
                try {
                    // The probe runs on its own thread and is waited for at most 2000 ms; if it
                    // has not finished, its response code is still 0, and the result is reported
                    // as false.
                    InternetProbe probe = new InternetProbe("https://www.baidu.com");
                    Thread thread = new Thread(probe);
                    thread.start();
                    thread.join(2000);
                    // arg1 is 0 only for HTTP 200, which the handler turns into true.
                    msg.arg1 = 200 == probe.getResponseCode() ? 0 : -1;
                } catch (Exception e) {
                    msg.arg1 = -1;
                    e.printStackTrace();
                }finally{
                    handler.sendMessage(msg);
                }
            }}).start();
    }
    
    /**
     * responseCode stays 0 unless a response arrives; the accessors are synchronized because the
     * probe thread writes it while the waiting thread reads it.
     */
    private class InternetProbe implements Runnable {
        private String url;
        private int responseCode;
        
        public InternetProbe(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            Logger.info(TAG, "Connection start");
            try {
                URL url = new URL(this.url);
                HttpURLConnection socket = (HttpURLConnection) url.openConnection();
                socket.setConnectTimeout(500);
                socket.setReadTimeout(500);
                // The local variable shadows the field; the value reaches the field only through
                // setResponseCode.
                int responseCode = socket.getResponseCode();
                setResponseCode(responseCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.info(TAG, "Connection end");
        }
        
        public synchronized void setResponseCode(int code) {
            Logger.info(TAG, "responseCode = " + code);
            this.responseCode = code;
        }
        
        public synchronized int getResponseCode() {
            return responseCode;
        }
    }
}
