/*
 * Runs the version check, firmware download and device firmware upload flow, with a clickable
 * settings view or with no view at all. The download listener, upload callback, device-state and
 * message callbacks hand their work to uiHandler as message codes or posted runnables, and the
 * dialog and flow logic runs there. For a main-firmware upload, the real transfer fills only the
 * first 15 percent of the bar. A one-second timer then feeds synthetic progress for about 30
 * seconds through the same upload callback. The flags isEDogUpdate, isAssociatedUpdate,
 * isDoubleEdogUpdate, secondPhase and needSubUpload, with pendingDevices and curUpDevice, carry
 * state across the confirm, connect, upload and finish steps.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.DownloadProgress;
import com.bririrex.app.sdk.bz.device3.CommandCallback;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.devmgr.DeviceManager;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.wifi.WifiHandler.ScanResultItem;
import com.bririrex.app.sdk.download.info.UpdateInfo;
import com.bririrex.app.sdk.update.UpdateManager;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.transport.callback.BaseTransferListener;
import com.bririrex.app.sdk.transport.callback.TransferCallback;
import com.bririrex.app.sdk.transport.error.TransportError;
import com.bririrex.app.sdk.utils.CancelableTimer;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.ui.activity.PwdInputActivity;
import com.bririrex.app.ui.activity.UpdateActivity;
import com.bririrex.app.ui.activity.UpdateWarnActivity;
import com.bririrex.app.ui.helper.DeviceConnector;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.service.ShakeHandsService;
import com.bririrex.app.ui.widget.dialog.BaseDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.dialog.ProgressBarDialog;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.dialog.UploadProgressDialog;
import com.bririrex.app.ui.widget.dialog.ValueFilter;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * 版本检查、固件下载以及设备固件上传升级的处理
 */
public class UpdateHandler extends AbsViewWrapper implements View.OnClickListener, CommandCallback, MsgListener {
    /**
     * Static, so it is shared by every instance in the process; once init sets it, no later
     * instance shows the startup app-update dialog again, because nothing shown resets it.
     */
    private static boolean autoCheckDone;

    /**
     * True while a single-device upload is in its timer-driven second part. It is also set to
     * isEDogUpdate at upload start, so eDog uploads skip both the 15 percent scaling and the timer
     * phase.
     */
    private boolean secondPhase = false;
    /**
     * Shown when updateManager.allNeedDownInfos is non-empty and hidden otherwise; it is refreshed
     * in init and by several onMessage cases.
     */
    private View newVersionDot;
    private DeviceManager deviceManager;
    private UpdateManager updateManager;
    /**
     * Set only by a check started through checkVersion. While it is false the download listener
     * drops every callback, and onMessage ignores check results and download completion.
     */
    private boolean checkingVersion = false;
    /**
     * True between onResume and onPause; onFailure ignores device events while it is false.
     */
    private boolean active = false;
    private BaseTransferListener downloadListener;
    private TransferCallback uploadListener;
    /**
     * Divisor for the download percentage. It is taken from the listener's UpdateInfo.fileSize
     * when userData is set, otherwise from the size passed with the start message.
     */
    private long totalSize;
    /**
     * Selects the eDog firmware over the main firmware. It is derived from isMainFwUpdatable and
     * changes the dialog text, which version field updateDeviceDbVersion writes, and whether the
     * timer phase runs.
     */
    private boolean isEDogUpdate = false;
    /**
     * Created again on every upload start and shared by the upload callback, the handler and the
     * timer task; it is set to null when an upload finishes or fails.
     */
    private DownloadProgress fileLoadInfo;
    private CancelableTimer updateTimer;
    /**
     * Progress dialog for a standalone device upload; doubleProgressDialog serves paired uploads,
     * and progressDialog shows the firmware download.
     */
    private ProgressBarDialog upgradeProgressDialog;
    private UploadProgressDialog doubleProgressDialog;
    private ProgressBarDialog progressDialog;
    /**
     * Device whose firmware is being uploaded now. In a paired update it moves from the first to
     * the second entry of pendingDevices.
     */
    private Device curUpDevice;
    /**
     * Left true only when the handler has no view. Such an instance prompts for updates on device
     * events, while a view-backed instance instead resumes a standalone upload when curUpDevice
     * reports in.
     */
    private boolean autoCheckEnabled = true;
    /**
     * Devices still queued in a paired upload. showUpgradeConfirm adds children before the root,
     * and onUploadFinished relies on index 1 being the device uploaded second.
     */
    private List<Device> pendingDevices = new ArrayList<>();
    private boolean isAssociatedUpdate = false; // 正在上传升级的设备为关联设备
    /**
     * True when a paired upload carries eDog firmware; such a pair finishes without the timer
     * phase.
     */
    private boolean isDoubleEdogUpdate = false;
    /**
     * Set when a paired main-firmware upload enters its timer phase, so the next finish event
     * closes the dialog and disconnects the pending devices instead of starting the timer again.
     */
    private boolean needSubUpload = false;
    /**
     * True from the start of showUpgradeConfirm until the connect result arrives; it keeps
     * onFailure from opening an auto update prompt on top of an upgrade in progress.
     */
    private boolean confirmDialogShowing = false;

    public UpdateHandler(Context context, View view) {
        super(context, view);
        this.init();
    }

    private void init() {
        this.deviceManager = SdkCore.getInstance().deviceMgr;
        this.updateManager = SdkCore.getInstance().updateMgr;
        if (this.view != null) {
            // A view-backed instance is the user-driven entry point, so device events must not pop
            // up update prompts here.
            autoCheckEnabled = false;
            this.view.setOnClickListener(this);
            this.newVersionDot = this.findView(R.id.personal_ver_new);
            if (this.newVersionDot != null) {
                this.newVersionDot.setVisibility(this.updateManager.allNeedDownInfos.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }
        // The static flag is set before the dialog is shown, so another instance created later
        // skips this startup prompt.
        if (!autoCheckDone && GlobalConfig.isUpdateDialogEnabled() && this.updateManager.hasAppUpdate()) {
            autoCheckDone = true;
            this.showUpdateDialog(20, null);
        }
        // Runs after the view setup and the startup dialog, so the listener fields are filled
        // before any callback can reach the handler.
        this.initListeners();
    }

    private void updateDoubleDialogText(){
        // Requires at least one pending device; an empty pendingDevices list throws here. For a
        // leaf, its own name goes on the attached bar and its parent's name on the main bar.
        Device dev = pendingDevices.get(0);
        if (dev.isLeafNode()) {
            doubleProgressDialog.setAttachDeviceName(dev.deviceName);
            Device pDev = dev.getParentDevice();
            doubleProgressDialog.setMainDeviceName(pDev.deviceName);
        } else if (dev.isRootWithChildren()) {
            doubleProgressDialog.setMainDeviceName(dev.deviceName);
            Device subDev = dev.children.get(0);
            if (subDev.deviceName == null || "".equals(subDev.deviceName)) {
                String notConnect = VApplication.getAppContext().getString(R.string.device_double_sub_not_connect);
                doubleProgressDialog.setAttachDeviceName(notConnect);
            } else {
                doubleProgressDialog.setAttachDeviceName(subDev.deviceName);
            }
        }
        // A freshly built dialog always starts in the real-upload phase, so the timer phase flag
        // is cleared.
        needSubUpload = false;
    }

    private void updateDoubleProgress() {
        String mainText = String.valueOf(0);
        if (null != doubleProgressDialog) {
            // Only the main-firmware upload of a root, or of a lone pending device, before its
            // timer phase is scaled to 15 percent. For example 500 of 1000 bytes is shown as 75
            // bytes; eDog pairs show raw progress.
            if(!isDoubleEdogUpdate && (curUpDevice.isRootWithChildren() || pendingDevices.size() == 1) && !needSubUpload){
                fileLoadInfo.doneBytes = (long)(fileLoadInfo.doneBytes*0.15f);
            }

            // A leaf's progress drives the attached bar and a root's drives the main bar; any
            // other device updates neither.
            if (curUpDevice.isLeafNode()) {
                mainText = fileLoadInfo.getProgressText();
                doubleProgressDialog.setAttachProgressText(mainText);
                int scale =  fileLoadInfo.getPercent();
                doubleProgressDialog.setAttachProgress(scale);

            } else if (curUpDevice.isRootWithChildren()) {
                mainText = fileLoadInfo.getProgressText();
                doubleProgressDialog.setMainProgressText(mainText);
                int scale =  fileLoadInfo.getPercent();
                doubleProgressDialog.setMainProgress(scale);
            }
        }
    }

    /**
     * Called on each upload-done event in a paired update, including the synthetic one from the
     * timer. It chooses among uploading the next pending device, ending the flow, or starting the
     * timer phase.
     */
    private void onUploadFinished(){
        // 设备升级成功,修改版本信息
        updateDeviceDbVersion();
        // When the child of a two-device pair finishes first, the second pending device (the root)
        // is uploaded next with the same callback, and its events keep using doubleProgressDialog.
        if(pendingDevices.size() == 2 && curUpDevice.isLeafNode()) {
            // 关联设备升级上传完毕 升级主机
            curUpDevice = pendingDevices.get(1);
            updateManager.uploadDeviceFw(curUpDevice, uploadListener);
        } else if (!curUpDevice.isRootWithChildren() && pendingDevices.size() != 1 || isDoubleEdogUpdate || needSubUpload) {
            // needSubUpload means this done event came from the timer. The dialog closes and each
            // pending device is disconnected on a pool thread, after which ShakeHandsService is
            // enabled again.
            if (needSubUpload) {
                dismissDoubleUploadDialog();
                ToastUtil.showShortRes(R.string.device_update_progress_ing);
                for (final Device dev: pendingDevices) {
                    ThreadPoolManager.submitTask(new NamedTask("slide_about_upload_done") {
                        @Override
                        public void execute() {
                            SdkCore.getInstance().deviceMgr.disconnectDevice(dev);
                            ShakeHandsService.setEnable(true);
                        }
                    });
                }
            }
            // An eDog pair has no timer phase, so its first done event is final and reports
            // success directly.
            if (isDoubleEdogUpdate) {
                dismissDoubleUploadDialog();
                ToastUtil.showShortRes(R.string.device_msg_update_success);
            }
        } else {
            // 用定时器继续刷新剩余进度
            needSubUpload = true;
            // The bar resumes where the scaled real upload stopped. A total of 1000 bytes gives
            // 150 done, and the timer fills the remaining 850.
            fileLoadInfo.doneBytes = (long)(fileLoadInfo.totalBytes*0.15f);
            // It stays disabled until the final done event re-enables it after disconnecting.
            ShakeHandsService.setEnable(false);
            startContinueUpdate(fileLoadInfo,30000);
        }
    }

    private void dismissDoubleUploadDialog() {
        Logger.debug("UpdateHandler", "\tdismissVDoubleUploadDialog()");
        if (null != doubleProgressDialog) {
            doubleProgressDialog.dismiss();
        }

    }

    private void initListeners() {
        // Registers this object as a device state listener; onDestroy removes it again.
        this.deviceManager.addDeviceStateListener(this);

        // Every callback except onSuccess returns early unless a user-started check is running.
        // onProgress sends code 1 with the file size, onTotal code 2 with bytes done, onFailure
        // code 5 and onError code 4.
        this.downloadListener = new BaseTransferListener() {

            @Override
            public void onProgress(final long fileSize) {
                if (!UpdateHandler.this.checkingVersion) {
                    return;
                }
                Logger.info("UpdateHandler", "onStart(long fileSize) " + fileSize);
                UpdateHandler.this.uiHandler.sendMessage(UpdateHandler.this.uiHandler.obtainMessage(1, fileSize));
            }

            @Override
            public void onTotal(final long size) {
                if (!UpdateHandler.this.checkingVersion) {
                    return;
                }
                Logger.info("UpdateHandler", "onDownloadSize(long size) " + size);
                UpdateHandler.this.uiHandler.sendMessage(UpdateHandler.this.uiHandler.obtainMessage(2, size));
            }

            @Override
            public void onSuccess(String downedFile) {
                // Only logs; the install step is triggered by onMessage sending code 6, not by
                // this callback.
                Logger.info("UpdateHandler", "onFinish(String downedFile) " + downedFile);
            }

            @Override
            public void onFailure(final String downedFile) {
                if (!UpdateHandler.this.checkingVersion) {
                    return;
                }
                Logger.info("UpdateHandler", "onStopped(String downedFile) " + downedFile);
                UpdateHandler.this.uiHandler.sendMessage(UpdateHandler.this.uiHandler.obtainMessage(5, downedFile));
            }

            @Override
            public boolean isCancelled() {
                // Always false, so the download is never reported as cancelled through this
                // listener.
                return false;
            }

            @Override
            public void onError(final TransportError e) {
                if (!UpdateHandler.this.checkingVersion) {
                    return;
                }
                Logger.info("UpdateHandler", "onDownError(TransportException e) " + totalSize + " " + e);
                UpdateHandler.this.uiHandler.sendMessage(UpdateHandler.this.uiHandler.obtainMessage(4, e));
            }

        };
        // Besides the SDK, the timer in startContinueUpdate calls onTotal and onResult here
        // directly, so synthetic progress follows the same 258 and 259 handler path as real
        // progress.
        this.uploadListener = new TransferCallback() {
            // 上传开始
            @Override
            public void onProgress(long c1) {
                Logger.debug("UpdateHandler", " onStart：fileSize" + c1);
                // A new progress object per upload start keeps byte counts from a previous device
                // out of the next one. secondPhase is set to isEDogUpdate so that eDog uploads
                // skip the timer phase.
                fileLoadInfo = new DownloadProgress();
                fileLoadInfo.totalBytes = c1;
                secondPhase = isEDogUpdate;
                UpdateHandler.this.uiHandler.sendEmptyMessage(257);
            }

            @Override
            public void onTotal(long d1) {
                Logger.debug("UpdateHandler", "upListener onUploadSize：size" + d1);
                // When the timer calls this, d1 is the value it just wrote, so the assignment is a
                // no-op and only the message matters.
                fileLoadInfo.doneBytes = d1;
                UpdateHandler.this.uiHandler.sendEmptyMessage(258);
            }

            @Override
            public void onResult(String uploadFile) {
                Logger.debug("UpdateHandler", "onFinish：uploadFile" + uploadFile);
                UpdateHandler.this.uiHandler.sendEmptyMessage(259);
            }

            @Override
            public void onError(Exception e) {
                // The error message is sent even when e is null; only the log line depends on e.
                UpdateHandler.this.uiHandler.sendEmptyMessage(260);
                if(e!=null)
                    Logger.error("UpdateHandler", "onUpError"+e);
            }

        };
        // Registers for the update-manager codes and the device-manager code (262150) that
        // onMessage switches on; onDestroy unregisters them all.
        this.updateManager.register(459009, this);
        this.updateManager.register(459010, this);
        this.updateManager.register(459011, this);
        this.updateManager.register(459266, this);
        this.updateManager.register(459012, this);
        this.deviceManager.register(262150, this);
    }

    private boolean canUpdate(Device dev) {
        // Since && binds tighter than ||, there are three alternatives, each guarded by dev !=
        // null, so null gives false. A standalone old device with an update; a root with children
        // whose root or first child is old and has an update; or an old leaf with an update.
        if (
                // 普通设备
                dev != null && !dev.hasParent() && dev.isOldDevice()
                        && updateManager.hasUpdateFor(dev)
                        // 双机主机或者特殊类型热点(关联类型热点，双通道设备等)
                        || dev != null && dev.isRootWithChildren() && (
                        (dev.isOldDevice() && updateManager.hasUpdateFor(dev))
                                || (dev.getFirstChild().isOldDevice() && updateManager.hasUpdateFor(dev.getFirstChild())))
                        // 双机副机
                        || dev != null && dev.isLeafNode()
                        && dev.isOldDevice() && updateManager.hasUpdateFor(dev)) {
            return true;
        } else {
            return false;
        }
    }

    private void showUpdateDialog(final int timeout, final Device dev) {
        // No prompt while the download dialog or the single-upload dialog is on screen.
        if (this.progressDialog != null && this.progressDialog.isShowing() || this.upgradeProgressDialog != null && this.upgradeProgressDialog.isShowing()) {
            return;
        }
        // An empty description means nothing to present, so no dialog is shown.
        String desc = updateManager.buildUpdateDesc(getString(R.string.about_update_no_des), dev);
        if (StringUtils.isEmpty(desc)) {
            return;
        }
        int style = 1;
        // Since && binds tighter than ||, style 3 is used when the files are not all ready and
        // album scanning is off, or when the update is forced; otherwise style 1 is used.
        if (!updateManager.isAllUpdateFileReady() && !GlobalConfig.isAlbumScanEnabled() || canUpdate(dev)) {
            style = 3;
        }
        final TwoButtonDialog dialog = new TwoButtonDialog(context, desc, style);
        dialog.setTitle(getString(R.string.about_update_info));
        dialog.setConfirmText(getString(R.string.about_goto_update));
        dialog.setCancelText(getString(R.string.about_after_update));
        if (style == 3) {
            dialog.setHintText(getString(R.string.about_update_hint));
        }

        // 强制升级
        if (canUpdate(dev)) {
            // Fallback version text, used only when neither check below finds an UpdateInfo.
            String version = "v3.1.5.1";
            UpdateInfo info = null;
            // 普通设备
            if (dev != null && dev.isOldDevice() && updateManager.hasUpdateFor(dev)) {
                info = updateManager.findUpdateInfo(dev);
            }
            // 双机主机
            if (dev != null && dev.isRootWithChildren() && dev.getFirstChild().isOldDevice() && updateManager.hasUpdateFor(dev.getFirstChild())) {
                info = updateManager.findUpdateInfo(dev.getFirstChild());
            }
            version = (info != null) ? info.version : version;
            // A forced update hides Cancel and blocks dismissal. dev is non-null here because
            // canUpdate(null) is false.
            dialog.setCancelVisible(false);
            dialog.cancelable = false;
            dialog.setHintText(getFormattedString(R.string.about_update_force_update_info, new Object[]{dev.model + " " + version}));
        }
        TextView infoText = dialog.getInfoText();
        infoText.setGravity(Gravity.CENTER_VERTICAL);
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_size_14));
        dialog.setConfirmClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Logger.debug("UpdateHandler", " showConfirmUpdateDlg updateMgr.isAllUpdateFileReady()" + updateManager.isAllUpdateFileReady());
                UpdateHandler.this.startUpdateActivity();
            }
        });
        if (style == 3) {
            // Sized at 80 percent of the short side by 45 percent of the long side. On a 1080x2340
            // screen that is 864x1053, and the landscape branch swaps axes to give the same size.
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int width = (int) ((float) dm.widthPixels * 0.8);
            int height = (int) ((float) dm.heightPixels * 0.45);

            if (dm.widthPixels > dm.heightPixels) {
                width = (int) ((float) dm.heightPixels * 0.8);
                height = (int) ((float) dm.widthPixels * 0.45);
            }
            dialog.resize(width, height);
        }

        if (timeout > 0) {
            // A positive timeout (init passes 20) goes through showFor(20); zero or negative, as
            // from the click and message paths, calls show().
            dialog.showFor(20);
        } else {
            dialog.show();
        }
    }


    public void onResume() {
        this.active = true;
    }

    public void onPause() {
        this.active = false;
    }

    public void onDestroy() {
        // Removing listeners and clearing queued messages stops callbacks and pending handler work
        // from touching dialogs after the owner is destroyed.
        this.updateManager.unregisterAll(this);
        this.deviceManager.unregisterAll((MsgListener) this);
        this.deviceManager.removeDeviceStateListener(this);
        this.uiHandler.clearMessages();
    }

    @Override
    public void onClick(View v) {
        Logger.debug("UpdateHandler", "version check onclick updateMgr.allNeedDownInfos:" + updateManager.allNeedDownInfos.toString());
        // With nothing pending, a fresh check runs; otherwise the known updates are shown at once
        // without contacting the server.
        if (this.updateManager.allNeedDownInfos.isEmpty()) {
            this.checkVersion();
        } else {
            showUpdateDialog(-1, null);
        }
    }

    public void checkVersion() {
        // The network manager reports through this CapabilityBase. checkSupport gives the
        // immediate answer and applyFlags gives a later outcome. Both start the version check when
        // the network is available.
        networkManager.checkNetworkAndConnect(new CapabilityBase() {

            @Override
            public boolean isSupported() {
                return false;
            }

            @Override
            public boolean checkSupport(boolean isSupport, boolean isSilent) {
                String msg = getString(R.string.about_con_version_check);
                // If the network is already usable the check starts now; otherwise the loading
                // dialog tells the user to wait for the network switch.
                if (isSupport) {
                    checkingVersion = true;
                    UpdateHandler.this.updateManager.startCheckVersion();
                } else {
                    msg = getString(R.string.comm_con_wait_internet_switch);
                }
                BaseDialog.dismissAll();
                // Other dialogs are closed first so the loading dialog is the only one shown;
                // showFor bounds how long it stays.
                LoadingDialog.show(context, msg).showFor(3 * 60);
                return isSupport;
            }

            @Override
            public void applyFlags(boolean isSupport, boolean isSilent) {
                // If the later network attempt fails, the loading dialog closes and a failure
                // toast appears. On success the check starts and the loading text switches to the
                // checking message.
                if (!isSupport) {
                    LoadingDialog.dismissLoading();
                    ToastUtil.showShortRes(R.string.comm_msg_net_connected_fail);
                } else {
                    checkingVersion = true;
                    UpdateHandler.this.updateManager.startCheckVersion();
                    LoadingDialog.updateMessage(getString(R.string.about_con_version_check));
                }
            }

            @Override
            public void applyLevel(int flags) {
            }
        });
    }

    private boolean isInUpdateList(Device dev) {
        // A device counts as nearby only if its BSSID is in the latest Wi-Fi scan list. The loop
        // compares by equals on dev.bssid, so that field must be non-null.
        List<ScanResultItem> scanList = this.networkManager.controller.getScanList();
        boolean inList = false;

        for (ScanResultItem item : scanList) {
            if (dev.bssid.equals(item.bssid)) {
                inList = true;
                break;
            }
        }
        return inList;
    }

    private void startUpdateActivity() {
        Intent iNeedUpdate = new Intent(VApplication.getInstance().currentActivity, UpdateActivity.class);
        // Mode 0 is an app update and needs no device. Otherwise mode 2 selects an eDog firmware
        // update and mode 1 a main firmware update for the chosen device.
        if (this.updateManager.getAppUpdateInfo().isNeedUpdate) {
            iNeedUpdate.putExtra("extra_update_mode", 0);
        } else {
            Device dev = this.findUpdateDevice();
            if (dev == null) {
                ToastUtil.showShortRes(R.string.device_title_nearby_nofound_device);
                return;
            }
            // eDog mode is chosen when the main firmware is not updatable. For a device with a
            // parent that is not bound to the current user, the choice is recomputed below.
            this.isEDogUpdate = !updateManager.isMainFwUpdatable(dev);
            if (dev.hasParent() && !dev.isBindedToCurrentUser()) {
                this.isEDogUpdate = !updateManager.isMainFwUpdatable(dev);
                // A root whose own or first child's main update is ready, or a leaf whose main
                // update is ready, is switched back to main firmware mode.
                if (dev.isRootWithChildren() && (updateManager.isMainDevUpdateReady(dev) || updateManager.isMainDevUpdateReady(dev.children.get(0)))) {
                    isEDogUpdate = false;
                }
                if (dev.isLeafNode() && updateManager.isMainDevUpdateReady(dev)) {
                    isEDogUpdate = false;
                }
            }
            Logger.debug("UpdateHandler", "----isUpdateEDog---:" + isEDogUpdate);
            if (isEDogUpdate) {
                iNeedUpdate.putExtra("extra_update_mode", 2);
            } else {
                iNeedUpdate.putExtra("extra_update_mode", 1);
            }
            // UUID and BSSID tell UpdateActivity which device to work on.
            iNeedUpdate.putExtra("extra_uuid", dev.devUuid);
            iNeedUpdate.putExtra("extra_bssid", dev.bssid);
        }
        this.context.startActivity(iNeedUpdate);
    }

    /**
     * Returns one nearby device that needs new firmware, preferring a last-login device, or null
     * if none is visible in the scan list.
     */
    private Device findUpdateDevice() {
        List<Device> devList = new ArrayList<>();
        List<Device> temp = new ArrayList<>();
        temp.addAll(SdkCore.getInstance().deviceMgr.getDevList());
        List<UpdateInfo> updateList = new ArrayList<>();
        updateList.addAll(this.updateManager.allNeedDownInfos);
        // 找出需要升级的设备
        for (Device device : temp) {
            // Child devices are skipped in this pass.
            if(device.isChild()) continue;

            for (UpdateInfo info : updateList) {
                Device updateDev = device;
                // The Custom_DOD variant matches an update only by device model. Other variants
                // also accept a match on extraInfo.
                if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_DOD) {
                    if (!info.model.equalsIgnoreCase(updateDev.model)) {
                        continue;
                    }
                } else if (!info.model.equalsIgnoreCase(updateDev.model) && !info.model.equalsIgnoreCase(updateDev.extraInfo)) {
                    continue;
                }
                // A device qualifies if its main or eDog version is lower than the update's, or
                // its eDogStatus is 1.
                if (UpdateManager.isLowerVersion(updateDev.version, info.version) || UpdateManager.isLowerVersion(updateDev.eDogVersion, info.version)
                        || updateDev.eDogStatus == 1) {
                    // A leaf that is not in the scan list is replaced by its parent, which may
                    // still be visible.
                    if (updateDev.isLeafNode() && !isInUpdateList(updateDev)) {
                        // 改用其主机
                        updateDev = updateDev.getParentDevice();
                    }

                    // 最后筛选
                    if (isInUpdateList(updateDev)) {
                        devList.add(updateDev);
                    }
                    // The break stops at the first matching update, so each scanned device adds at
                    // most one entry.
                    break;
                }
            }
        }

        // 直接返回一个设备，优先选中preferred的设备
        if (!devList.isEmpty()) {
            // The first candidate is the default; the first one flagged isLastLogin overrides it.
            Device upDev = devList.get(0);
            for (Device d : devList) {
                if (d.isLastLogin) {
                    Logger.debug("UpdateHandler", "lastDev dev:" + d.toString());
                    upDev = d;
                    break;
                }
            }
            return upDev;
        }
        return null;
    }

    private void startUpdate() {
        UpdateInfo info = this.updateManager.getAppUpdateInfo();
        // Device firmware is handled only when no app update is pending or its file is missing.
        // The app update record is reset with reset(0) and saved first.
        if (!new File(info.localFilePath).exists() || !info.isNeedUpdate) {
            info.reset(0);
            this.updateManager.updateDao.update(info);
            // The device is selected as in findUpdateDevice, except that child devices are not
            // skipped here.
            if (this.updateManager.hasDownloadedUpdate()) {
                List<Device> devList = new ArrayList<>();
                List<Device> temp = new ArrayList<>();
                temp.addAll(SdkCore.getInstance().deviceMgr.getDevList());
                List<UpdateInfo> updateList = new ArrayList<>();
                updateList.addAll(this.updateManager.allNeedDownInfos);
                // 找出需要升级的设备
                for (Device device : temp) {
                    for (UpdateInfo info2 : updateList) {
                        Device updateDev = device;
                        if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_DOD) {
                            if (!info2.model.equalsIgnoreCase(updateDev.model)) {
                                continue;
                            }
                        } else if (!info2.model.equalsIgnoreCase(updateDev.model) && !info2.model.equalsIgnoreCase(updateDev.extraInfo)) {
                            continue;
                        }
                        if (UpdateManager.isLowerVersion(updateDev.version, info2.version) || UpdateManager.isLowerVersion(updateDev.eDogVersion, info2.version)
                                || updateDev.eDogStatus == 1) {
                            if (updateDev.isLeafNode() && !isInUpdateList(updateDev)) {
                                // 改用其主机
                                updateDev = updateDev.getParentDevice();
                            }
                            // 最后筛选
                            if (isInUpdateList(updateDev)) {
                                devList.add(updateDev);
                            }
                            break;
                        }
                    }
                }
                // 直接返回一个设备
                if (!devList.isEmpty()) {
                    Device upDev = devList.get(0);
                    for (Device d : devList) {
                        if (d.isLastLogin) {
                            Logger.debug("UpdateHandler", "lastDev dev:" + d.toString());
                            upDev = d;
                            break;
                        }
                    }
                    // Same eDog or main choice as in startUpdateActivity, but applied to every
                    // selected device, not only unbound ones with a parent.
                    this.isEDogUpdate = !updateManager.isMainFwUpdatable(upDev);
                    if (upDev.isRootWithChildren() && (updateManager.isMainDevUpdateReady(upDev) || updateManager.isMainDevUpdateReady(upDev.children.get(0)))) {
                        isEDogUpdate = false;
                    }
                    if (upDev.isLeafNode() && updateManager.isMainDevUpdateReady(upDev)) {
                        isEDogUpdate = false;
                    }
                    Logger.debug("UpdateHandler", "isUpdateEDog:" + isEDogUpdate + " upDev.isAssociaParentSelf():" + upDev.isRootWithChildren());
                    // An eDog update goes straight to connecting. A main update first warns when
                    // the device is not cloud-online, then asks the user to confirm.
                    if (isEDogUpdate) {
                        curUpDevice = upDev;
                        showUpgradeConfirm();
                    } else {
                        if (!upDev.isCloudOnline()) {
                            Intent intent = new Intent(context, UpdateWarnActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.startActivity(intent);
                        }

                        // 需要再次确认升级设备
                        final TwoButtonDialog dialog = DialogFactory.createInfoDialog(context, getString(R.string.setting_con_confirm_update_device));
                        dialog.cancelable = true;
                        // A final copy is needed because the click listener captures it, and upDev
                        // itself is not effectively final.
                        final Device device = upDev;
                        dialog.setConfirmClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                dialog.dismiss();
                                curUpDevice = device;
                                showUpgradeConfirm();
                            }

                        });
                        dialog.show();
                    }
                } else {
                    // The toast is shown only when firmware has been downloaded but no matching
                    // device is in range.
                    ToastUtil.showShortRes(R.string.device_title_nearby_nofound_device);
                }

            }
        }
    }

    /**
     * 根据有更新的edog型号判断，用户自主升级
     *
     * @param dev 用户连接的热点
     */
    private boolean isEDogNeedUpdate(Device dev) {
        // Compares extraInfo with each update's model, case-sensitive, and checks whether
        // eDogVersion is lower. The loop never breaks and never resets the flag, so one match
        // anywhere gives true.
        boolean isEogNeedUp = false;
        Logger.debug("UpdateHandler", " dev.eDogModel :" + dev.extraInfo + "dev:" + dev.toString() + " dev.eDogModel" + dev.extraInfo);
        Logger.debug("UpdateHandler", " updateMgr.allNeedDownInfos :" + updateManager.allNeedDownInfos.toString());
        List<UpdateInfo> updateList = new ArrayList<>();
        // Iterating over a copy keeps the loop from reading allNeedDownInfos while it might
        // change.
        updateList.addAll(updateManager.allNeedDownInfos);
        for (UpdateInfo isMainUpdate : updateList) {
            isEogNeedUp = (isMainUpdate.model.equals(dev.extraInfo) && UpdateManager.isLowerVersion(dev.eDogVersion, isMainUpdate.version)) ? true : isEogNeedUp;
        }
        return isEogNeedUp;
    }

    private void showUpgradeConfirm() {
        // Set before connecting and cleared at the start of the connect result, so auto prompts
        // stay away during the connect step.
        confirmDialogShowing = true;
        ValueFilter filter = new ValueFilter() {
            @Override
            public boolean accept(Object value, boolean isSucc) {
                confirmDialogShowing = false;
                int intValue = (Integer) value;
                // Result 0 means the connection attempt succeeded; any other value leads to the
                // failure branch.
                if (intValue == 0) {
                    // 当前热点是否已连接OK
                    if (curUpDevice.isConnected) {
                        Logger.info("UpdateHandler", "curUpDevice:" + curUpDevice.toString());
                        // 升级设备SD卡检测
                        if (!curUpDevice.isSdcardInitialized() && !curUpDevice.isRootWithChildren()) {
                            ToastUtil.showShortRes(R.string.update_device_no_sd);
                        } else {
                            // A second upload is never started while one is running.
                            if (updateManager.uploading) {
                                return true;
                            }
                            // For a paired root, connected children that need an update are queued
                            // first and the root is appended last. onUploadFinished relies on this
                            // order when it takes index 1 as the next device.
                            if (curUpDevice.isRootWithChildren()) {
                                Logger.debug("UpdateHandler", "curUpDevice.isAssociaParentSelf()");
                                Logger.debug("UpdateHandler", "isUpdateEDog:" + isEDogUpdate);
                                isAssociatedUpdate = true;
                                List<Device> allUpList = curUpDevice.children;
                                List<Device> upList = new ArrayList<>();
                                if (isEDogUpdate) {
                                    isDoubleEdogUpdate = true;
                                    for (Device dev : allUpList) {
                                        Logger.debug("UpdateHandler", "dev.isConnected :" + dev.isConnected + "  dev.eDogStatus" + dev.eDogStatus + "dev:" + dev.toString());
                                        if (!dev.isConnected) {
                                            continue;
                                        }
                                        if (isEDogNeedUpdate(dev)) {
                                            upList.add(dev);
                                        }
                                    }
                                    Logger.debug("UpdateHandler",
                                            "judgeDeviceEdogUpgrade(curUpDevice):" + isEDogNeedUpdate(curUpDevice) + " curUpDevice:" + curUpDevice.toString());

                                    if (isEDogNeedUpdate(curUpDevice)) {
                                        upList.add(curUpDevice);
                                    }
                                } else {
                                    isDoubleEdogUpdate = false;
                                    for (Device dev : allUpList) {
                                        if (!dev.isConnected) {
                                            continue;
                                        }
                                        if (updateManager.isMainFwUpdatable(dev)) {
                                            Logger.debug("UpdateHandler", "need udpate sub dev：" + dev.toString());
                                            upList.add(dev);
                                        }
                                    }

                                    boolean isMainUpdate = UpdateHandler.this.updateManager.isMainFwUpdatable(curUpDevice);
                                    if (isMainUpdate) {
                                        upList.add(curUpDevice);
                                    }
                                }
                                // The list is filled before the SD check and refilled after it, so
                                // for two devices it keeps only those with an initialized SD card.
                                pendingDevices.clear();
                                pendingDevices.addAll(upList);
                                Logger.debug("UpdateHandler", "need update dev：" + pendingDevices.toString() + " isDoubleEdogUp:" + isDoubleEdogUpdate);
                                if (upList.size() == 2) {
                                    // The loop runs backwards, so removing an entry does not shift
                                    // the ones still to be checked.
                                    for (int i = upList.size() - 1; i >= 0; i--) {
                                        Device curDev = upList.get(i);
                                        if (!curDev.isSdcardInitialized()) {
                                            upList.remove(curDev);
                                        }
                                    }
                                    if (upList.isEmpty()) {
                                        ToastUtil.showShortRes(R.string.update_device_no_sd);
                                        return true;
                                    }
                                    pendingDevices.clear();
                                    pendingDevices.addAll(upList);
                                    // The first remaining device is uploaded now; if two remain,
                                    // onUploadFinished starts the second.
                                    curUpDevice = upList.get(0);
                                    updateManager.uploadDeviceFw(curUpDevice, uploadListener);
                                } else if (upList.size() == 1) {
                                    curUpDevice = upList.get(0);
                                    if (!curUpDevice.isSdcardInitialized()) {
                                        ToastUtil.showShortRes(R.string.update_device_no_sd);
                                        return true;
                                    }
                                    updateManager.uploadDeviceFw(curUpDevice, uploadListener);
                                } else if (upList.size() == 0 || upList.isEmpty()) {
                                    dismissDoubleUploadDialog();
                                }

                            } else if (curUpDevice.isLeafNode()) {
                                // A leaf uploads alone in the paired dialog and inherits the eDog
                                // choice.
                                isDoubleEdogUpdate = isEDogUpdate;
                                isAssociatedUpdate = true;
                                // The pending list is reset so only this device is pending.
                                pendingDevices.clear();
                                pendingDevices.add(curUpDevice);
                                updateManager.uploadDeviceFw(curUpDevice, uploadListener);
                            } else {
                                // A standalone device gets the single progress dialog before its
                                // upload starts.
                                Logger.debug("UpdateHandler", "single device update!");
                                isAssociatedUpdate = false;
                                showUpgradeProgress();
                                updateManager.uploadDeviceFw(curUpDevice, uploadListener);
                            }

                        }
                    }
                } else {
                    // This result code opens the password input screen for the device. The
                    // connection failure toast is shown for every non-zero result.
                    if (intValue == 65794) {
                        Intent intent = new Intent(context, PwdInputActivity.class);
                        intent.putExtra("extra_uuid", curUpDevice.devUuid);
                        intent.putExtra("extra_bssid", curUpDevice.bssid);
                        intent.putExtra("key_into_view", 0);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(intent);
                    }
                    ToastUtil.showShortRes(R.string.device_network_conncet_failed);
                }
                // The filter always returns true, whatever the result.
                return true;
            }
        };
        // 连接设备
        DeviceConnector.connectDevice(context, curUpDevice, filter, false, true);

    }

    private void updateDownloadProgress(long downloadSize, long totalSize) {
        // Called with (-1, total) on download start and (done, -1) on progress. When no total is
        // passed and the dialog exists, the dialog is only re-shown if hidden.
        if (totalSize <= 0 && this.progressDialog != null) {
            if (!this.progressDialog.isShowing()) {
                this.progressDialog.show();
            }
        } else {
            String msg = getString(R.string.about_title_dwonload_version_file);
            // When the listener carries an UpdateInfo, its file size becomes the divisor and the
            // title adds the file name and version.
            if (this.downloadListener != null && this.downloadListener.userData != null) {
                this.totalSize = ((UpdateInfo) this.downloadListener.userData).fileSize;
                msg = getString(R.string.about_title_dwonload_version_file) + "\n[" + FileUtils.getFileName(((UpdateInfo) this.downloadListener.userData).fileName)
                        + "-" + ((UpdateInfo) this.downloadListener.userData).version + "]";
            } else {
                this.totalSize = totalSize;
            }
            if (this.progressDialog == null) {
                // Other dialogs are closed before the download dialog is first created.
                BaseDialog.dismissAll();
                this.progressDialog = new ProgressBarDialog(context, 100, msg);
            } else {
                this.progressDialog.setTitle(msg);
            }
        }
        // Integer percentage: 3145728 of 10485760 bytes gives 30. On the start call, -100 divided
        // by a total above 100 truncates to 0.
        int scale = (int) (downloadSize * 100 / this.totalSize);
        progressDialog.setProgress(scale, this.formatSizeProgress(this.totalSize, downloadSize));
    }

    private void showUpgradeProgress() {
        // Posted to uiHandler so the dialog is built there. Other dialogs are dismissed first, and
        // the eDog message is shown when isEDogUpdate is set.
        this.uiHandler.post(new Runnable() {

            @Override
            public void run() {
                String msg = getString(R.string.device_update_progress_ing);
                if (isEDogUpdate) {
                    msg = getString(R.string.device_title_update_progress_edog_ing);
                }
                BaseDialog.dismissAll();
                upgradeProgressDialog = new ProgressBarDialog(context, 100, msg);
                upgradeProgressDialog.showFor(60 * 3);
            }
        });
    }

    private void showDoubleUpgradeProgress() {
        // Posted to uiHandler like the single-device dialog. updateDoubleDialogText runs only
        // after the dialog exists, because it writes names into it.
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug("UpdateHandler", "createDoubleUpgradeProgressDlg()");
                String msg = getString(R.string.device_con_upgrade_tip);
                if (isDoubleEdogUpdate) {
                    msg = getString(R.string.device_con_upgrade_edog_tip);
                }
                BaseDialog.dismissAll();
                doubleProgressDialog = new UploadProgressDialog(context, msg);
                doubleProgressDialog.showFor(60 * 6);
                updateDoubleDialogText();
            }

        });

    }

    /**
     * Codes 1 to 6 come from the download and check flow. Codes 257 to 260 are upload start, bytes
     * done, done and error, sent by uploadListener and, through it, by the timer.
     */
    private final WeakHandler<UpdateHandler> uiHandler = new WeakHandler<UpdateHandler>(this) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    updateDownloadProgress(-1, (Long) msg.obj);
                    break;
                case 2:
                    updateDownloadProgress((Long) msg.obj, -1);
                    break;
                case 4:
                    // A download error or failure only closes the progress dialog if it is
                    // showing; nothing else is reported here.
                    if (progressDialog == null || !progressDialog.isShowing()) {
                        break;
                    }
                    progressDialog.dismiss();
                    break;
                case 5:
                    if (progressDialog == null || !progressDialog.isShowing()) {
                        break;
                    }
                    progressDialog.dismiss();
                    break;
                // Sent by onMessage when the awaited download completes; closes the download
                // dialog and moves on to selecting a device.
                case 6: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Logger.debug("UpdateHandler", "uihandler down_install doVersionInstall()");
                    startUpdate();
                    break;
                }
                case 257:
                    // The paired dialog is created once per pair. When the second device starts,
                    // the dialog is still showing and is reused.
                    if (isAssociatedUpdate && (doubleProgressDialog == null || !doubleProgressDialog.isShowing())) {
                        showDoubleUpgradeProgress();
                    }
                    break;
                case 258: {
                    Logger.debug("UpdateHandler", "UPLOAD_SIZE");
                    if (isAssociatedUpdate) {
                        updateDoubleProgress();
                    } else {
                        if (null != upgradeProgressDialog) {
                            // Before the timer phase, real progress is shown at 15 percent: 400 of
                            // 1000 bytes appear as 60, i.e. 6 percent.
                            if(!secondPhase){
                                fileLoadInfo.doneBytes = (long)(fileLoadInfo.doneBytes*0.15f);
                            }
                            int scale =  fileLoadInfo.getPercent();
                            Logger.debug("UpdateHandler","UPLOAD_SIZE:scale"+scale);
                            upgradeProgressDialog.setProgress(scale, formatFileLoadInfo(fileLoadInfo));
                        }
                    }
                    break;
                }
                case 259: {
                    Logger.debug("UpdateHandler", "UPLOAD_DONE");
                    // Paired uploads have their own completion logic in onUploadFinished.
                    if (isAssociatedUpdate) {
                        onUploadFinished();
                        break;
                    }
                    // The stored version is updated when the real upload ends, or at once for
                    // eDog, and not again when the timer finishes.
                    if(isEDogUpdate || !secondPhase) {
                        // 设备升级成功,修改版本信息
                        updateDeviceDbVersion();
                    }

                    // The first done event of a main-firmware upload only switches to the timer
                    // phase; the dialog stays open.
                    if (!secondPhase) {
                        secondPhase = true;
                        fileLoadInfo.doneBytes = (long)(fileLoadInfo.totalBytes*0.15f);
                        ShakeHandsService.setEnable(false);
                        // 用定时器继续刷新剩余进度
                        startContinueUpdate(fileLoadInfo,30000);
                        break;
                    }
                    // Reached when the timer's synthetic done arrives, or at once for eDog
                    // uploads, whose secondPhase was set at start.
                    if (null != upgradeProgressDialog) {
                        upgradeProgressDialog.dismiss();
                    }
                    if (null != updateTimer) {
                        updateTimer.cancel();
                    }
                    fileLoadInfo = null;
                    if(isEDogUpdate){
                        ToastUtil.showShortRes(R.string.device_msg_update_success);
                        break;
                    }
                    // After a main firmware upload, the device is disconnected on a pool thread
                    // and ShakeHandsService is turned back on.
                    ToastUtil.showShortRes(R.string.device_update_progress_ing);
                    ThreadPoolManager.submitTask(new NamedTask("slide_about_upload_done") {
                        @Override
                        public void execute() {
                            SdkCore.getInstance().deviceMgr.disconnectDevice(curUpDevice);
                            ShakeHandsService.setEnable(true);
                        }
                    });
                    break;
                }
                case 260: {
                    // On error, either kind of upload toasts network busy, closes and drops its
                    // dialog, stops the timer and clears the progress.
                    if (isAssociatedUpdate) {
                        ToastUtil.showShortRes(R.string.device_update_network_busy);
                        if (null != doubleProgressDialog) {
                            doubleProgressDialog.dismiss();
                            doubleProgressDialog = null;
                        }
                        if (updateTimer != null) {
                            updateTimer.cancel();
                        }
                        fileLoadInfo = null;
                        break;
                    }
                    ToastUtil.showShortRes(R.string.device_update_network_busy);
                    if (null != upgradeProgressDialog) {
                        upgradeProgressDialog.dismiss();
                        upgradeProgressDialog = null;
                    }
                    if (updateTimer != null) {
                        updateTimer.cancel();
                    }
                    fileLoadInfo = null;
                    break;
                }
                default:
                    break;
            }

        }
    };

    /**
     * Writes the new version of curUpDevice to the device store, using the first update entry
     * whose model matches its model or, outside Custom_DOD, its extraInfo.
     */
    private void updateDeviceDbVersion() {
        Logger.debug("UpdateHandler", "updateDeviceDbVersion()");
        List<UpdateInfo> updateList = new ArrayList<>();
        updateList.addAll(this.updateManager.allNeedDownInfos);
        for (final UpdateInfo info : updateList) {
            if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_DOD) {
                if (!info.model.equalsIgnoreCase(curUpDevice.model)) {
                    continue;
                }
            } else if (!info.model.equalsIgnoreCase(curUpDevice.model) && !info.model.equalsIgnoreCase(curUpDevice.extraInfo)) {
                continue;
            }

            // For eDog uploads the entry must match extraInfo. The eDog version is set and
            // eDogStatus cleared; otherwise the main version is set and retryCount becomes -1.
            if (isEDogUpdate || isDoubleEdogUpdate) {
                // 升级EDOG
                if (!info.model.equalsIgnoreCase(curUpDevice.extraInfo)) {
                    continue;
                }
                curUpDevice.eDogVersion = info.version;
                curUpDevice.eDogStatus = 0;
                SdkCore.getInstance().deviceMgr.devProvider.update(curUpDevice);
            } else {
                if (!info.model.equalsIgnoreCase(this.curUpDevice.model) && !info.model.equalsIgnoreCase(this.curUpDevice.model)) {
                    continue;
                }
                // 设备升级成功,修改版本信息
                curUpDevice.version = info.version;
                curUpDevice.retryCount = -1;
                SdkCore.getInstance().deviceMgr.devProvider.update(this.curUpDevice);
            }
            // The update manager is re-initialised after the stored device changes, and only the
            // first matching entry is applied.
            this.updateManager.init();
            break;
        }
    }

    // 开启定时器(UI层更新进度)
    private void startContinueUpdate(final DownloadProgress fileLoadInfo,int timeout){
        updateTimer = new CancelableTimer("update_continue_timer");
        // Bytes added per tick, so that the remainder is covered in timeout/1000 ticks. With 850
        // bytes left and 30000 ms that is 28 bytes a tick. A timeout below 1000 would divide by
        // zero.
        final long perSize = fileLoadInfo.getRemainingBytes() / (timeout / 1000);
        Logger.debug("UpdateHandler","continueUpdate perSize:"+perSize+" fileLoadInfo.loadSize:"+fileLoadInfo.doneBytes);
        updateTimer.schedule(new TimerTask() {
            boolean finished = false;
            @Override
            public void run() {
                // Integer division leaves a remainder: from 150 of 1000, thirty ticks reach 990
                // and the 31st overshoots and is clamped to 1000.
                fileLoadInfo.doneBytes += perSize;
                if (fileLoadInfo.doneBytes >= fileLoadInfo.totalBytes) {
                    fileLoadInfo.doneBytes = fileLoadInfo.totalBytes;
                    // The first tick that reaches the total sends one synthetic done through
                    // onResult. The next tick sees finished set and cancels the timer.
                    if (finished) {
                        updateTimer.cancel();
                        return;
                    }
                    finished = true;
                    uploadListener.onResult("");
                } else {
                    uploadListener.onTotal(fileLoadInfo.doneBytes);
                }
            }
        }, 1000,1000);
    }

    // 下载文件大小/文件总大小(进度)
    private String formatSizeProgress(long all, long cur) {
        StringBuilder sb = new StringBuilder();
        // Empty when the total is zero or negative. 3145728 of 10485760 bytes gives
        // 3.00MB/10.00MB(30%).
        if (all > 0) {
            sb.append(this.formatSize(cur)).append("/").append(this.formatSize(all)).append("(").append(cur * 100 / all).append("%)");
        }
        return sb.toString();
    }

    // 固件大小/文件总大小(进度)
    private String formatFileLoadInfo(DownloadProgress fileLoadInfo) {
        StringBuilder sb = new StringBuilder();
        // The percentage uses the raw doneBytes, including the 15 percent scaling applied by the
        // handler.
        if (fileLoadInfo.totalBytes > 0) {
            sb.append(fileLoadInfo.getDoneText()).append("/").append(fileLoadInfo.getTotalText()).append("(").append(fileLoadInfo.doneBytes * 100 / fileLoadInfo.totalBytes)
                    .append("%)");
        }
        return sb.toString();
    }

    // 字节byte转MB
    private String formatSize(long byteSize) {
        float mSize = byteSize / 1024f / 1024f;
        // RoundingMode.DOWN truncates, so 1.999 MB is shown as 1.99, not 2.00.
        String showSize = new BigDecimal(String.valueOf(mSize)).setScale(2, RoundingMode.DOWN).toPlainString() + "000";
        // Keeps the integer digits plus three characters, i.e. a dot and two decimals; the "000"
        // padding guarantees the substring is long enough. Example: 1572864 bytes gives 1.50,
        // padded to "1.50000", cut to "1.50", returned as "1.50MB".
        showSize = showSize.substring(0, String.valueOf((int) mSize).length() + 3);
        return showSize + "MB";
    }

    @Override
    public void onSuccess(Device dev) {

    }

    @Override
    public void onFailure(final Device dev) {
        Logger.debug("UpdateHandler", "connected:");
        // Device events are ignored while the owner is paused.
        if (!this.active) {
            return;
        }
        if (this.autoCheckEnabled && !confirmDialogShowing) {
            // An auto-check instance prompts when all update files are ready and the device needs
            // an update. A root also qualifies if its first child needs one, and a device with a
            // parent passes the first test.
            if (updateManager.isAllUpdateFileReady() && (dev.hasParent() || updateManager.needsUpdate(dev))
                    && (!dev.isRootWithChildren() || updateManager.needsUpdate(dev) || updateManager.needsUpdate(dev.getFirstChild())) && (!dev.isLeafNode() || updateManager.needsUpdate(dev))) {
                this.uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        showUpdateDialog(-1, dev);
                    }
                });
            }
        } else if (curUpDevice != null && curUpDevice.equals(dev)) {
            // 升级设备SD卡检测
            if (!curUpDevice.isSdcardInitialized()) {
                ToastUtil.showLongRes(R.string.update_device_no_sd);
                return;
            }
            if (updateManager.uploading) {
                return;
            }
            Logger.debug("UpdateHandler", "updateMgr.isUploading curUpDevice.isAssociated():" + curUpDevice.hasParent());
            // 常规设备升级
            if (!curUpDevice.hasParent()) {
                // Only devices without a parent restart here. retryCount 1 forces main firmware;
                // otherwise eDogStatus 1 selects eDog.
                isEDogUpdate = dev.retryCount == 1 ? false : dev.eDogStatus == 1;
                showUpgradeProgress();
                updateManager.uploadDeviceFw(curUpDevice, uploadListener);
            }
        }
    }

    @Override
    public boolean onMessage(int what, final Object obj) {
        switch (what) {
            case 262150: {
                final Device dev = (Device) obj;
                // On the device-manager code, an auto-check instance prompts for any device whose
                // eDogStatus is 1.
                if (autoCheckEnabled && dev.eDogStatus == 1) {
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showUpdateDialog(-1, dev);
                        }
                    });
                }
                break;
            }
            case 459009: {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the new-version dot is refreshed for this code.
                        if (newVersionDot != null) {
                            newVersionDot.setVisibility(updateManager.allNeedDownInfos.isEmpty() ? View.GONE : View.VISIBLE);
                        }

                    }
                });
                break;
            }
            case 459011: {
                this.uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (newVersionDot != null) {
                            newVersionDot.setVisibility(updateManager.allNeedDownInfos.isEmpty() ? View.GONE : View.VISIBLE);
                        }
                        // Acts only if a user-started check is waiting. It closes the loading
                        // dialog, then shows a network error, the update dialog, or an
                        // already-newest notice.
                        if (checkingVersion) {
                            checkingVersion = false;
                            LoadingDialog.dismissLoading();

                            if (!((Boolean) obj)) {
                                ToastUtil.showLongRes(R.string.svr_network_err);
                                return;
                            } else if (updateManager.allNeedDownInfos.size() > 0) {
                                showUpdateDialog(-1, null);
                            } else {
                                BaseDialog.dismissAll();
                                // The single-button notice is looked up by tag and reused if it
                                // exists, so repeated checks do not stack copies.
                                final BaseDialog dialog2 = BaseDialog.findDialog("general_single_button_dlg");
                                if (null == dialog2) {
                                    final BaseDialog dialog = new BaseDialog(context, "general_single_button_dlg");
                                    dialog.setButtonStyle(BaseDialog.ButtonStyle.ONE_BUTTON_VIEW);
                                    dialog.setMessage(getString(R.string.about_con_version_newest));
                                    dialog.setOneButtonClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }

                                    });
                                    dialog.show();
                                } else if (!dialog2.isShowing()) {
                                    dialog2.show();
                                }
                            }
                        }
                    }
                });
                break;
            }
            case 459012: {
                // Reached only when a user-started check is waiting; the flag is cleared and code
                // 6 makes the handler continue with startUpdate.
                if (checkingVersion) {
                    this.checkingVersion = false;
                    this.uiHandler.sendMessage(this.uiHandler.obtainMessage(6));
                }

                break;
            }
            case 459266: {
                this.uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (newVersionDot != null) {
                            newVersionDot.setVisibility(updateManager.allNeedDownInfos.isEmpty() ? View.GONE : View.VISIBLE);
                        }
                        // The loading dialog is closed only while the owner is active. Updates are
                        // prompted only when some exist and their files are not all ready.
                        if (active) {
                            LoadingDialog.dismissLoading();
                        }

                        if (!((Boolean) obj)) {
                            ToastUtil.showLongRes(R.string.svr_network_err);
                        } else {
                            if (updateManager.allNeedDownInfos.size() > 0 && !updateManager.isAllUpdateFileReady()) {
                                showUpdateDialog(-1, null);
                            }
                        }
                    }
                });
                break;
            }
            default:
                break;
        }
        // Always returns false, whatever the code.
        return false;
    }

}
