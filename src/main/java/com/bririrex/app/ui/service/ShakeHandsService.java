/*
 * On creation the service takes the active device, builds its TCP transports, starts one of two
 * keep-alive paths and registers for phone, network and device messages. A disconnect, repeated
 * mailbox failure or failed beat goes through interruptHandshake, which disconnects, tears down
 * timers, handler and transports, and stops the service. onDestroy repeats that cleanup and
 * unregisters. The static transports map is shared by every instance and guarded by the class
 * lock. The static enabled flag gates mailbox polling and is flipped by setEnable from the upload,
 * selection, decode and message callbacks.
 */
package com.bririrex.app.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.devicehandler.DeviceStateUtil;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.hardware.CapabilityListener;
import com.bririrex.app.sdk.bz.device2.VNetworkInfo;
import com.bririrex.app.sdk.command.CameraCommand;
import com.bririrex.app.sdk.command.QuickMsgHandler;
import com.bririrex.app.sdk.command.RemoteOptor;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.transport.config.TransportConstants;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.transport.message.ServerAddress;
import com.bririrex.app.sdk.transport.socket.TcpTransportLayer;
import com.bririrex.app.sdk.utils.CancelableTimer;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.third.nvt.NvtShakeHandler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the active device's session alive, either by polling its mailbox every 3 s (localPort 0) or
 * through an NvtShakeHandler beat (other modes). It also runs one quick TCP transport per
 * connected, flagged device in the tree.
 */
public class ShakeHandsService extends Service implements CapabilityListener, MsgListener {
    /**
     * Read by each mailbox tick; polling and the five-minute logon/time sync only happen while
     * true.
     */
    private static boolean   enabled        = false;
    /**
     * Consecutive mailbox failures per child device, reset to 0 on success or after the count
     * passes 3.
     */
    private HashMap<Device, Integer> failures = new HashMap<>();
    /**
     * Static, so transports outlive a single service instance; every structural change and
     * snapshot happens under the ShakeHandsService.class lock.
     */
    private static HashMap<Device, TcpTransportLayer> transports = new HashMap<>();
    private boolean updating = false;

    private Timer mailBoxTimer;
    private Device device;
    /**
     * Consecutive mailbox failures of the root device; the fourth in a row ends the session.
     */
    private int    failCount;
    /**
     * Grows by 3000 per connected tick and drops back to 0 at 300000.
     */
    private long   elapsedMs;
    public static boolean serviceRunning   = false;
    /**
     * Volatile because the timer thread writes it while other threads may read it; stopTimers
     * clears it.
     */
    public static volatile boolean mailBoxActive    = false;
    private NvtShakeHandler nvtHandler;

    private Timer beatTimer;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info("ShakeHandsService", "ShakeHandsService onCreate");

        // Setup runs only when the application's exiting flag is set and an active device exists;
        // otherwise no timer, handler, transport or registration is created.
        if (VApplication.getInstance().exiting && SdkCore.getInstance().deviceMgr.getActiveDevice() != null) {
            device = SdkCore.getInstance().deviceMgr.getActiveDevice();
            synchronized (ShakeHandsService.class) {
                // Locked because applyQuickTransport may be snapshotting the same static map from
                // an executor thread.
                syncTransports(device);
            }
            // 握手
            if (device.localPort == 0) {
                startMailBox();
            } else {
                nvtHandler = new NvtShakeHandler();
                nvtHandler.connect(device, beatCallback);
            }

            // 事件绑定
            SdkCore.getInstance().phoneMgr.register(131586, this);
            SdkCore.getInstance().phoneMgr.register(131585, this);
            SdkCore.getInstance().phoneMgr.networkManager.addListener(this);
            SdkCore.getInstance().deviceMgr.register(265220, this);
        }
    }

    /**
     * Brings the map in line with the tree: root and children are added or removed by
     * updateTransport, then entries for devices that are neither root nor child are dropped.
     * Example: map {A, B}, root R with child A leaves {R, A} if both qualify, with B removed.
     */
    private void syncTransports(Device root) {
        updating = true;
        updateTransport(root);

        // The break on the first pass means a repeater root's children never get a transport.
        for (Device assdev : root.children) {
            if (root.deviceKind == Device.devTypeRepeater)
                break;
            updateTransport(assdev);
        }

        // Removals are collected first because removing from the map while iterating its keySet
        // would throw ConcurrentModificationException.
        List<Device> dels = new LinkedList<>();
        for (Device dev : transports.keySet()) {
            if (!dev.equals(root) && !root.children.contains(dev))
                dels.add(dev);
        }
        for (Device dev : dels) {
            if (!transports.containsKey(dev)) return;
            // Only a suspended transport is stopped; any other is just removed from the map.
            if (transports.get(dev).isSuspended())
                transports.get(dev).stop(true);
            transports.remove(dev);
        }
        updating = false;
    }

    /**
     * A connected, flagged device gets one non-NIO transport fed to a QuickMsgHandler; an existing
     * entry is kept, so no duplicate is made. The transport is only created here and started later
     * by applyQuickTransport.
     */
    private void updateTransport(Device dev) {
        if (dev.isConnected && DeviceStateUtil.isFlagged(dev)) {
            if (!transports.containsKey(dev)) {
                TcpTransportLayer tp = new TcpTransportLayer();
                tp.setDataCallback(new QuickMsgHandler(dev));
                tp.setUseNio(false);
                transports.put(dev, tp);
            }
        } else {
            if (transports.containsKey(dev)) {
                if (transports.get(dev).isSuspended())
                    transports.get(dev).stop(true);
                transports.remove(dev);
            }
        }
    }

    private void startMailBox() {
        setEnable(true);
        // Each tick adds 3000 ms to elapsedMs, so the 300000 ms check fires on every 100th
        // connected tick. That means the logon info and time sync are sent about once every five minutes.
        mailBoxTimer = new CancelableTimer("timer_mailbox");
        // 初始化时间
        failCount = 0;
        elapsedMs = 0;
        TimerTask mailBoxCmdTimer = new TimerTask() {
            public void run() {
                mailBoxActive = true;
                // 本地获取连接状态
                if (!device.isConnected) {
                    // A locally detected disconnect ends the whole session.
                    interruptHandshake(false);
                } else {
                    elapsedMs = elapsedMs + 3000;
                    if (enabled) {
                        pollMailBox();
                        // Re-submitted every tick, so a transport that became eligible since the
                        // last tick gets started.
                        setQuickTransport(true);

                        // 五分钟发送一次心跳
                        if (elapsedMs >= 300000L) {
                            elapsedMs = 0;
                            SdkCore.getInstance().deviceMgr.sendLogonInfo(device);
                            SdkCore.getInstance().deviceMgr.syncDateTime(device);
                        }
                    }
                }
            }
        };
        // No initial delay, and the 3000 ms period matches the increment added to elapsedMs.
        mailBoxTimer.schedule(mailBoxCmdTimer, 0, 3000);
        Logger.debug("ShakeHandsService", "start mail box check ");
    }

    /**
     * Sends the mail command to the root; a fault bumps failCount and handles two fault codes
     * specially, while success resets the count and polls the children. Every Throwable is caught
     * because an exception escaping a java.util.Timer task would cancel the timer.
     */
    protected void pollMailBox() {
        try {
            Response rsp = RemoteOptor.execute(device, CameraCommand.MAIL_CMD, null);
            if (rsp.faultNo != 0) {
                failCount++;
                Logger.info("ShakeHandsService", "continuation connect fail errNum rsp.errorCode: " + failCount + " " + rsp.faultNo);
                // For this code the session ends if the phone is no longer connected to the
                // device; otherwise it reconnects, passing 1 when Wi-Fi is enabled and 0
                // otherwise, and other reconnect results fall through to the count check.
                if (rsp.faultNo == 1996488765) {
                    int type = SdkCore.getInstance().phoneMgr.networkManager.isWifiEnabled() ? 1 : 0;
                    if (!SdkCore.getInstance().phoneMgr.networkManager.isConnectedToDevice(device)) {
                        interruptHandshake(false);
                        return;
                    }
                    int rst = SdkCore.getInstance().deviceMgr.connectDevice(device, type, false);
                    switch (rst) {
                        case 1996488784:
                        case 1996488789:
                            // Both results end the session, but only 1996488789 shows the
                            // rejection toast.
                            if(rst == 1996488789) {
                                ToastUtil.showShortRes(R.string.device_msg_login_rejectee);
                            }
                            interruptHandshake(false);
                            return;
                        default:
                            break;
                    }
                } else if(rsp.faultNo == 1996488770) {
                    interruptHandshake(false);
                    if (VApplication.getInstance().mainHandler != null) {
                        // The toast is posted to the main handler because this runs on the timer
                        // thread.
                        VApplication.getInstance().mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showLongRes(R.string.other_user_login_this_exit);
                            }
                        });
                    }
                }
                // Example: failCount goes 1, 2, 3, 4 over four failing ticks; at 4 it is reset and
                // the session ends.
                if (failCount > 3) {
                    failCount = 0;
                    interruptHandshake(true);
                }
            } else {
                failCount = 0;
                // Repeater children are not polled, matching syncTransports.
                if (device.deviceKind == Device.devTypeRepeater) return;
                for (Device assdev : device.children) {
                    Logger.info("ShakeHandsService", "assdev.isConnected = " + assdev.isConnected + ", assdev.isOnLine = " + assdev.needRefresh);
                    if (assdev.isConnected) {
                        Response rsp1 = RemoteOptor.execute(assdev, CameraCommand.MAIL_CMD, null);
                        if (rsp1.faultNo != 0) {
                            int i = failures.containsKey(assdev) ? failures.get(assdev) : 0;
                            if (rsp1.faultNo == 1996488765) {
                                int type = SdkCore.getInstance().phoneMgr.networkManager.isWifiEnabled() ? 1 : 0;
                                SdkCore.getInstance().deviceMgr.connectDevice(assdev, type, true);
                            }
                            i++;
                            failures.put(assdev, i);
                            Logger.info("ShakeHandsService", "i = " + i);
                            // Example: a child's fourth straight failure makes i 4, so it is
                            // marked disconnected, its transports closed and 265220 dispatched for
                            // its parent; if it is the root it also switches root and 262145 is
                            // dispatched, then its counter restarts at 0.
                            if (i > 3) {
                                assdev.isConnected = false;
                                assdev.closeTransports();
                                SdkCore.getInstance().deviceMgr.dispatch(265220, assdev.getParentDevice());
                                if (device.getRootDevice() == assdev) {
                                    assdev.switchRoot();
                                    SdkCore.getInstance().deviceMgr.dispatch(262145, assdev);
                                }
                                failures.put(assdev, 0);
                            }
                        } else {
                            failures.put(assdev, 0);
                        }
                    } else {
                        // A disconnected child is only refreshed when flagged needRefresh, reusing
                        // the root device's connectLevel.
                        if (assdev.needRefresh) {
                            SdkCore.getInstance().deviceMgr.reconnectDevice(assdev, device.connectLevel, true);
                        }
                    }
                }
            }
        } catch (Throwable err) {
            Logger.error("ShakeHandsService", err);
        }
    }

    /**
     * stopSelf leads to onDestroy, which calls stopTimers again; the null checks there make the
     * second pass do nothing for timers and handler.
     */
    private void interruptHandshake(boolean forceDisConnect) {
        Logger.info("ShakeHandsService",
            "-------------------------------------\n" + "-- shakeHandsInterrupt \n" + "-----------------------------");
        SdkCore.getInstance().deviceMgr.disconnectDevice(device);
        stopTimers();
        stopSelf();
    }

    private void stopTimers() {
        if (mailBoxTimer != null) {
            mailBoxTimer.cancel();
            mailBoxTimer = null;
            Logger.info("ShakeHandsService", "stop mailBox Msg Timer .");
        }
        if (beatTimer != null) {
            beatTimer.cancel();
            beatTimer = null;
            Logger.info("ShakeHandsService", "stop ipc beatheart Timer .");
        }
        if (nvtHandler != null) {
            nvtHandler.stop();
            nvtHandler = null;
        }
        // Runs inline because active is false, so suspended transports are stopped before the map
        // is cleared.
        setQuickTransport(false);
        synchronized (ShakeHandsService.class) {
            transports.clear();
        }
        mailBoxActive = false;
    }

    /**
     * Static, so it also acts with no running instance, flipping the shared flag and the shared
     * transports.
     */
    public static void setEnable(boolean allow) {
        Logger.info("ShakeHandsService", "setEnable:" + allow);
        enabled = allow;
        setQuickTransport(allow);
    }

    /**
     * Only enabling is handed to TaskExecutor, and only when it is ready; disabling, or enabling
     * before the executor is ready, runs on the caller's thread.
     */
    private static void setQuickTransport(final boolean active) {
        if (active && TaskExecutor.isReady()) {
            NamedTask task = new NamedTask("setQuickTransportEnable") {
                @Override
                public void execute() {
                    applyQuickTransport(active);
                }
            };
            task.submit();
            return;
        }
        applyQuickTransport(active);
    }

    /**
     * Works on a copy taken under the lock, so transports are started or stopped without holding
     * it and a concurrent syncTransports cannot disturb the loop. Enabling starts each connected,
     * non-suspended transport against dev.host on TransportConstants.PORT; disabling stops only
     * suspended ones.
     */
    private static void applyQuickTransport(final boolean active) {
        try {
            HashMap<Device, TcpTransportLayer> current;
            synchronized (ShakeHandsService.class) {
                if (transports == null || transports.isEmpty()) return;
                current = new HashMap<>(transports);
            }
            for (Device dev : current.keySet()) {
                TcpTransportLayer transportLayer = current.get(dev);
                if (transportLayer != null) {
                    if (active) {
                        if (dev.isConnected && !transportLayer.isSuspended()) {
                            ServerAddress svrAddr = new ServerAddress();
                            svrAddr.host = dev.host;
                            svrAddr.port = TransportConstants.PORT;
                            transportLayer.initTransport(svrAddr);
                            transportLayer.startTransport();
                        }
                    } else {
                        if (transportLayer.isSuspended())
                            transportLayer.stop(true);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error("ShakeHandsService", ex);
        }
    }

    /**
     * 获取ipc设备端心跳包
     */
    private NvtShakeHandler.ResultCallback beatCallback = new NvtShakeHandler.ResultCallback() {
        @Override
        public void onResult(int code) {
            if (code != 0) {
                interruptHandshake(true);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimers();
        SdkCore.getInstance().phoneMgr.unregisterAll(this);
        SdkCore.getInstance().phoneMgr.networkManager.removeListener(this);
        SdkCore.getInstance().deviceMgr.unregisterAll(this);
        serviceRunning = false;
        Logger.debug("ShakeHandsService", "onDestroy");
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onUploadStateChanged(boolean uploading) {
        SdkCore.getInstance().deviceMgr.setCurConnectDev(null);
        if (SdkCore.getInstance().phoneMgr.networkManager.controller.isWifiConnected()) {
            setEnable(false);
        }
        // 上传时暂停ipc心跳
        if (uploading && device.localPort == 1) {
            nvtHandler.stop();
        }
    }

    @Override
    public void onDeviceSelected(Device device) {
        SdkCore.getInstance().deviceMgr.setCurConnectDev(device);
        setEnable(true);
        if (device.localPort == 1) {
            if (nvtHandler != null && !nvtHandler.running) {
                nvtHandler.connect(device, beatCallback);
            }
        }
    }

    @Override
    public void onDecodeResult(VNetworkInfo info) {
        setEnable(false);
    }

    @Override
    public boolean onMessage(int msgId, Object data) {
        switch (msgId) {
            case 131585:
            case 131586:
                setEnable(true);
                break;
            case 265220:
                // Resyncs with the service's own root device, not with the dispatched data.
                synchronized (ShakeHandsService.class) {
                syncTransports(device);
            }
                break;
            default:
                break;
        }
        return false;
    }

}
