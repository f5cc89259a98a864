/*
 * Runs a background check-and-download pass over bound camera devices whenever a broadcast
 * arrives. isServiceReady must run first, because it caches service and networkManager for every
 * later step. If conditions allow, a pool thread runs the pass: checkDevices finds bound devices
 * by bssid in Wi-Fi scan results, startDownloadCheck connects to each one, and runDownloadCheck
 * hands it to the download manager and waits while downloads run. The static cycleTask is shared
 * state: it decides whether a new pass may start, is polled for cancellation and timeout
 * throughout, and is cancelled by stopCycle.
 */
package com.bririrex.app.sdk.sync.bgdownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.network.NetworkManager;
import com.bririrex.app.sdk.wifi.WifiHandler.ScanResultItem;
import com.bririrex.app.sdk.sync.BgProcessService;
import com.bririrex.app.sdk.sync.task.SyncTask;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class BgCheckDownMgr extends BroadcastReceiver {
    private NetworkManager networkManager;
    private BgProcessService service;
    private List<Device> bindDevices = new ArrayList<>();

    /**
     * Shared by all receiver instances and the pool thread; shouldCheckDownload starts a pass only
     * when this task reports isEnd(), and stopCycle cancels whichever task is current.
     */
    private static SyncTask cycleTask = new SyncTask(true, true);

    /**
     * Also caches service and networkManager for later use; both must be set before
     * shouldCheckDownload runs.
     */
    private boolean isServiceReady() {
        boolean result = false;
        service = BgProcessService.getInstance();
        if (service != null && service.core != null) {
            networkManager = service.core.networkManager;
            if (networkManager != null)
                result = true;
        }
        return result;
    }

    public static void stopCycle() {
        cycleTask.cancel();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // When the service or its network manager is not up yet, the broadcast only starts the
        // service and is otherwise dropped; a later broadcast tries again.
        if (!isServiceReady()) {
            Logger.warn("BgCheckDownMgr", "onReceive() init() fail");
            BgProcessService.start(context);
            return;
        }
        if (shouldCheckDownload()) {
            // Replaced before the pass is submitted, so stopCycle and the next broadcast's isEnd()
            // check both see this run's task.
            cycleTask = new SyncTask();
            ThreadPoolManager.submitTask(new NamedTask("bg_auto_download_camera_file_thread") {
                @Override
                public void execute() {
                    Logger.info("BgCheckDownMgr", "start cycle dev and check down.");
                    networkManager.refreshOriginalNetwork();
                    // 循环查询
                    try {
                        checkDevices(cycleTask);
                    } catch (Exception e) {
                        // Exceptions are caught so that finish() and ensureWifiConnection(true)
                        // still run after a failed pass.
                        Logger.error("BgCheckDownMgr", e);
                    }
                    cycleTask.finish();
                    networkManager.ensureWifiConnection(true);
                    Logger.info("BgCheckDownMgr", "end cycle dev and check down.");
                }
            });
        }
    }

    /**
     * Checks in order: the UI process is not connecting a device, the current cycle has ended,
     * Wi-Fi is enabled, battery is not low and power is ok, and at least one device is bound while
     * the Wi-Fi handler is available; the first failing check is logged and the result is false.
     */
    private boolean shouldCheckDownload() {
        boolean result = false;
        if (service.uiProcess.isConnectingDevice()) {
            Logger.info("BgCheckDownMgr", "ui process is connect device. no need check download on bg.");
        } else if (cycleTask.isEnd() && service.core.networkManager.isWifiEnabled()) {
            if (!service.isBatteryLow() && service.isPowerOk()) {
                // Takes the core's list itself, not a copy, as the list checkDevices iterates.
                bindDevices = service.core.bindDevices;
                if (!bindDevices.isEmpty() && service.core.wifiHandler.isAvailable())
                    result = true;
                else
                    Logger.info("BgCheckDownMgr", "bindDevList.isEmpty() "+bindDevices.isEmpty());
            } else
                Logger.info("BgCheckDownMgr", "isPatteryLow()  "+service.isBatteryLow());
        } else
            Logger.info("BgCheckDownMgr", "!task.isEnd() "+ !cycleTask.isEnd());

        return result;
    }

    // 查询绑定过的设备，查询到周围有所绑定过的设备存在后，查询文件并下载
    private void checkDevices(SyncTask task) {
        // 检查中断
        if (task.isCancelled())
            return;
        for (Device device : bindDevices) {
            // Scan results are fetched again for each device, and the whole pass stops once
            // battery is low, nothing is in range, or the task times out or is cancelled; any
            // remaining devices are skipped.
            List<ScanResultItem> list = networkManager.controller.getScanResults();
            // 电量不足，任务失效或周围没设备，退出
            if (service.isBatteryLow() || list.isEmpty() || task.isTimeout() || task.isCancelled()) {
                return;
            }
            // 寻找已绑定设备
            for (ScanResultItem sacnItem : list) {
                if (sacnItem.bssid.equals(device.bssid)) {
                    startDownloadCheck(task, device);
                    // 在scanlist里找到相同wifi后，无论是否连成功，不再循环list
                    // 继续处理下一台设备命令
                    break;
                }
            }
        }
    }

    private void startDownloadCheck(SyncTask task, Device device) {
        // 连接设备
        if (!task.isCancelled()) {
            // The connect call reports back through this callback: a successful connection, or a
            // set check flag while the task is not cancelled, leads to runDownloadCheck.
            CapabilityBase callback = new CapabilityBase() {
                @Override
                public boolean checkSupport(boolean isConnected, boolean lostOld) {
                    if (isConnected)
                        runDownloadCheck(task, device);
                    return isConnected;
                }

                @Override
                public void applyFlags(boolean checkFlag, boolean isConnected) {
                    if (task.isCancelled() || !checkFlag)
                        return;
                    runDownloadCheck(task, device);
                }

                @Override
                public boolean isSupported() {
                    return task.isCancelled();
                }

                @Override
                public void applyLevel(int level) {
                }
            };
            networkManager.connectDeviceWithDefaultTimeout(device, callback);
        }
    }

    private void runDownloadCheck(final SyncTask task, final Device device) {
        // A device whose checkEnabled is false is skipped when checkDeviceState(device, 1) returns
        // nonzero.
        if (!device.checkEnabled && service.checkDeviceState(device, 1) != 0) {
            return;
        }
        if (task.isCancelled() || task.isTimeout()) {
            Logger.info("BgCheckDownMgr", device.ssid + " check timeout or task is cancel.");
            return;
        }
        service.downloadMgr.addDevice(device);
        // While the manager is active and downloading, it is polled every 4000 ms until that stops
        // or the task is cancelled or times out. The flags are then reset and the method calls
        // itself, adding the device again, so the repetition ends only when a fresh addDevice
        // leaves the manager idle or the task ends.
        if (service.downloadMgr.isActive() && service.downloadMgr.isDownloading()) {
            while (!task.isCancelled() && !task.isTimeout()) {
                TimeUtils.sleep(4000);
                // 自己没激活下载，或不再下载了
                if (!service.downloadMgr.isActive() || !service.downloadMgr.isDownloading()) {
                    Logger.info("BgCheckDownMgr", "download is finish or stop no need download.");
                    break;
                }
            }
            service.downloadMgr.setActive(false);
            service.downloadMgr.setChecking(true);
            service.downloadMgr.setChecking(false);
            Logger.info("BgCheckDownMgr", device.ssid + " check end, try check again.");
            runDownloadCheck(task, device);
        } else {
            service.downloadMgr.setActive(false);
            service.downloadMgr.setChecking(true);
            service.downloadMgr.setChecking(false);
        }
    }
}
