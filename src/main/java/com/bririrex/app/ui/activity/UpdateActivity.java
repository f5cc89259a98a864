/*
 * Drives an on-screen update sequence in one of three modes held in updateMode. Mode 0 only
 * downloads update files. Modes 1 and 2 then switch to the current device, connect to it and
 * upload firmware; mode 1 then waits out a reboot countdown and checks the reported version, while
 * mode 2 writes the new eDogVersion into the stored device records. runFlag holds the current
 * step, and doTryAgain picks the entry point from it. Each asynchronous result (download listener,
 * upload listener, reboot timer) becomes a message for handler, whose handleMessage moves runFlag
 * forward and calls the next step, while updateStepItem and StatusRow repaint the step rows and
 * updateOperating toggles the busy flag that blocks retry, exit and row help.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.DownloadProgress;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.download.info.UpdateInfo;
import com.bririrex.app.sdk.update.UpdateManager;
import com.bririrex.app.sdk.callback.Converter;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.transport.callback.BaseTransferListener;
import com.bririrex.app.sdk.transport.callback.TransferCallback;
import com.bririrex.app.sdk.transport.error.TransportError;
import com.bririrex.app.sdk.utils.CancelableTimer;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.VLoadStatusView;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Implements OnClickListener itself, so the step rows and the two bottom buttons share one onClick
 * dispatch keyed by view id.
 */
public class UpdateActivity extends AbsActionbarActivity implements View.OnClickListener {

    private static final String TAG = "UpdateAcitvity";
    /**
     * Message codes for handler: 1 to 4 are sent by downloadCallback, 257 to 260 by uploadListener
     * and 516 by the reboot countdown timer.
     */
    private static final int MSG_DOWN_START = 1;
    private static final int MSG_DOWN_PROGRESS = 2;
    private static final int MSG_FILES_READY = 3;
    private static final int MSG_DOWN_FAILED = 4;
    private static final int MSG_CHECK_DONE = 5;
    private static final int MSG_UPLOAD_START = 257;
    private static final int MSG_UPLOAD_PROGRESS = 258;
    private static final int MSG_UPLOAD_DONE = 259;
    private static final int MSG_UPLOAD_FAILED = 260;
    private static final int MSG_REBOOT_TICK = 516;

    // runFlag状态值
    private static final int RUN_SWITCH_INTERNET = 0;
    /**
     * Values 0 to 4 follow the order of the step rows, so updateStepItem can mark every row before
     * the current one done and every later row not started; 5 and 6 are end states that mark all
     * rows done.
     */
    private static final int RUN_DOWNLOAD = 1;
    private static final int RUN_CONNECT_CAMERA = 2;
    private static final int RUN_UPLOAD_CAMERA = 3;
    private static final int RUN_WAIT_REBOOT = 4;
    private static final int RUN_IS_NEWEST = 5;
    private static final int RUN_NEW_DEVICE = 6;

    /**
     * 0 downloads only, 1 updates camera firmware, 2 uploads and ends by writing eDogVersion; set
     * from the intent extra in showWriteSettingsPrompt and set to 2 there when a mode 1 run ends
     * in RUN_NEW_DEVICE and the user taps retry.
     */
    private int updateMode = 0;
    /**
     * Resource ids and resolved colours filled once by onDeviceConfirmed and read by
     * StatusRow.setStatus and updateManualBtn when repainting.
     */
    private int iconEmpty;
    private int btnBackgroundTheme;
    private int btnTextColor;
    private int btnTextColorAlt;
    private int btnTextColorDisabled;
    private int btnBackgroundBlue;
    private int btnBackground;
    private int btnBackgroundDisabled;
    private int colorGray;
    private int colorBlack;
    private int colorWhite;
    private int stepTextColor;

    /**
     * One StatusRow per step row, in runFlag order; their views are bound in checkAppInitialized,
     * so none of their methods may run before it.
     */
    private StatusRow internetRow = new StatusRow();
    private StatusRow downloadRow = new StatusRow();
    private StatusRow cameraConnRow = new StatusRow();
    private StatusRow uploadRow = new StatusRow();
    private StatusRow rebootRow = new StatusRow();
    private StatusRow successRow = new StatusRow();
    private View animationLayout;
    private View manualLayout;
    private TextView exitButton;
    private TextView againButton;
    /**
     * Replaced at each MSG_DOWN_START while userData is set, and created from the UpdateInfo in
     * MSG_DOWN_PROGRESS if no start message was handled.
     */
    private DownloadProgress downloadProgress;
    /**
     * Created in uploadListener.onProgress; for two uploads in a row its total is set once to
     * cover both files.
     */
    private DownloadProgress uploadProgress;
    /**
     * Non-null only while a countdown runs; resetRebootCountdown cancels it and sets it back to
     * null.
     */
    private CancelableTimer rebootTimer;
    /**
     * True while a step is running; doTryAgain, the exit button and the row clicks all check it,
     * so a second start or leaving mid-step is refused.
     */
    private boolean operating = false;
    int runFlag = 0;
    /**
     * Devices to upload to when currentDevice is not direct; saveRunningTime fills it with the
     * first child at index 0 and currentDevice after it, each only if its file is ready.
     */
    List<Device> deviceList = new ArrayList<Device>();
    /**
     * Device the current or last upload went to; uploadFiles reads it to pick the next entry of
     * deviceList, and MSG_UPLOAD_FAILED may reset it so a retry starts again at index 0.
     */
    Device uploadDevice;
    /**
     * Looked up from the intent's uuid and bssid in modes 1 and 2; the mode 0 branches do not read
     * it, so it may stay null there.
     */
    Device currentDevice;
    /**
     * Shared SDK instance; its deviceBusy flag is set in onCreate and cleared in onDestroy, and
     * its progressListener is attached only while a download runs.
     */
    UpdateManager updateManager;

    /**
     * Every step transition triggered by a listener or the timer runs here; the switch on msg.what
     * is the state machine that moves runFlag forward.
     */
    WeakHandler<UpdateActivity> handler = new WeakHandler<UpdateActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DOWN_START:// 开始下载
                    Logger.debug(TAG, "down_start");
                    String downloadText = getString(R.string.update_lable_status_download_file);
                    // Builds the "(n/total)" suffix: with 3 tasks from getDownloadTasks(true) and
                    // 2 from getDownloadTasks(false), curIndex is (3 - 2) + 1 = 2 and the title
                    // reads "(2/3)".
                    int totalCount = updateManager.getDownloadTasks(true).size();
                    int lastCount = updateManager.getDownloadTasks(false).size();
                    int curIndex = (totalCount - lastCount) + 1;
                    downloadText += "(" + curIndex + "/" + totalCount + ")";

                    long fileSize = (Long) msg.obj;
                    // Progress is shown only while the listener carries userData; a new
                    // DownloadProgress per file drops the counters of the previous file.
                    if (downloadCallback.userData != null) {
                        downloadProgress = new DownloadProgress();
                        downloadProgress.totalBytes = fileSize;
                        String progressText = FileUtils.formatSize(downloadProgress.doneBytes) + "/"
                                              + FileUtils.formatSize(downloadProgress.totalBytes);
                        downloadRow.updateProgress(downloadProgress.getPercent(), downloadText, progressText);
                    }
                    break;
                case MSG_DOWN_PROGRESS:
                    long doneBytes = 0;
                    doneBytes = (Long) msg.obj;

                    if (downloadCallback.userData != null) {
                        // If no MSG_DOWN_START was handled, the total is read from userData, which
                        // this cast requires to be an UpdateInfo.
                        if (downloadProgress == null) {
                            UpdateInfo updateInfo = (UpdateInfo) downloadCallback.userData;
                            downloadProgress = new DownloadProgress();
                            downloadProgress.totalBytes = updateInfo.fileSize;
                        }
                        downloadProgress.doneBytes = doneBytes;
                        String progressText = FileUtils.formatSize(downloadProgress.doneBytes) + "/"
                                              + FileUtils.formatSize(downloadProgress.totalBytes);
                        // Passing null as title keeps the "(n/total)" text set when the file
                        // started.
                        downloadRow.updateProgress(downloadProgress.getPercent(), null, progressText);
                    }
                    break;
                case MSG_FILES_READY:// 文件下载完成
                    Logger.debug(TAG, "updateMgr.isAllUpdateFileReady():" + updateManager.isAllUpdateFileReady());
                    // Each finished file sends this message; only the one after which
                    // isAllUpdateFileReady holds goes on, so earlier files change nothing.
                    if (!updateManager.isAllUpdateFileReady()) break;

                    // Detaching the listener stops further download events from reaching handler.
                    updateManager.progressListener = null;
                    // Mode 0 ends here as RUN_NEW_DEVICE; the other modes go on to switch to the
                    // device and connect, starting at RUN_CONNECT_CAMERA.
                    if (updateMode == 0) {
                        runFlag = RUN_NEW_DEVICE;
                        updateSuccess();
                        updateOperating(false);

                        checkDownloadedFile();
                    } else {
                        startUpgrade(true, true);
                    }
                    break;
                case MSG_DOWN_FAILED:// 文件下载失败
                    // With operating cleared, updateOperating marks the download row failed
                    // through updateStepItem(true) and shows the retry button.
                    updateManager.progressListener = null;
                    updateOperating(false);
                    break;

                case MSG_UPLOAD_START:// 开始上传
                    // uploadProgress was set in uploadListener.onProgress before this message was
                    // sent, so it is non-null here.
                    uploadRow.updateProgress(uploadProgress.getPercent(), null, null);
                    break;
                case MSG_UPLOAD_PROGRESS:// 上传中。。。
                    uploadRow.updateProgress(uploadProgress.getPercent(), null, null);
                    break;
                case MSG_UPLOAD_DONE: {// 上传已完成
                    // needsUpload is false when the update is not direct, uploadDevice is not a
                    // root with children and it is not the only leaf in deviceList; a further
                    // upload then runs through startUpgrade(true, false), and uploadFiles moves to
                    // index 1 when uploadDevice is a leaf in a two-entry list.
                    boolean needReboot = needsUpload();
                    if (!needReboot) {
                        startUpgrade(true, false);
                        break;
                    }

                    if (updateMode == 1) {
                        runFlag = RUN_WAIT_REBOOT;
                        UpdateInfo updateInfo = null;
                        // useSmall chooses which wait time is read below: bigUpdateTime when
                        // hasAnyReadyFile finds a ready file, smallUpdateTime otherwise.
                        boolean useSmall = hasAnyReadyFile();
                        if (isDirectUpdate()) {// 如果可以直接使用currentDevice对象
                            updateInfo = updateManager.updateDao.queryByModel(currentDevice.model);
                        } else { // 如果无法直接使用currentDevice对象，就从dao中取到最大的重启时间
                            // Keeps the largest wait over deviceList, e.g. waits of 120 and 200
                            // seconds give 200, so the countdown covers the slowest device.
                            long smallStartTime = 0;
                            for (Device dev : deviceList) {
                                UpdateInfo tempInfo = updateManager.updateDao.queryByModel(dev.model);
                                if (useSmall) {
                                    if (tempInfo.bigUpdateTime > smallStartTime) {
                                        updateInfo = tempInfo;
                                        smallStartTime = tempInfo.bigUpdateTime;
                                    }
                                } else {
                                    if (tempInfo.smallUpdateTime > smallStartTime) {
                                        updateInfo = tempInfo;
                                        smallStartTime = tempInfo.smallUpdateTime;
                                    }
                                }
                            }
                        }
                        // Missing update info gives the default 300-second wait; startRebootTimer
                        // also falls back to 300 when the chosen time is zero or less.
                        if (updateInfo == null) {
                            startRebootTimer(300);
                        } else if (useSmall) {
                            startRebootTimer(updateInfo.bigUpdateTime);
                        } else {
                            startRebootTimer(updateInfo.smallUpdateTime);
                        }
                        // operating stays true through the countdown, so exit and retry stay
                        // blocked until the tick with 0 runs startUpgrade(false, false) to check
                        // the version.
                        updateStepItem(false);
                    } else if (updateMode == 2) {
                        // Mode 2 has no reboot wait: each needed update info is matched to a
                        // device by comparing its model with extraInfo ignoring case, and the
                        // matching device gets the new eDogVersion and eDogStatus 0, is saved, and
                        // updateManager is re-initialised.
                        runFlag = RUN_IS_NEWEST;

                        // The loop walks a copy, so it is not disturbed if updateManager.init()
                        // inside it changes allNeedDownInfos.
                        List<UpdateInfo> update = new ArrayList<UpdateInfo>();
                        if (updateManager.allNeedDownInfos != null) {
                             update.addAll(updateManager.allNeedDownInfos);
                        }

                        for (UpdateInfo info : update) {
                            if (!isDirectUpdate()) {
                                // This local list shadows the field, which is why the field is
                                // reached as UpdateActivity.this.deviceList.
                                List<Device> deviceList = new ArrayList<Device>();
                                if (UpdateActivity.this.deviceList != null) {
                                   deviceList.addAll(UpdateActivity.this.deviceList);
                                }

                                for (Device device : deviceList) {
                                    if (info.model.equalsIgnoreCase(device.extraInfo)) {
                                        device.eDogVersion = info.version;
                                        device.eDogStatus = 0;
                                        SdkCore.getInstance().deviceMgr.devProvider.update(device);
                                        updateManager.init();
                                        // This break leaves only the device loop; the outer loop
                                        // goes on with the next update info.
                                        break;
                                    }
                                }
                            } else {
                                if (info.model.equalsIgnoreCase(currentDevice.extraInfo)) {
                                    currentDevice.eDogVersion = info.version;
                                    currentDevice.eDogStatus = 0;
                                    SdkCore.getInstance().deviceMgr.devProvider.update(currentDevice);
                                    updateManager.init();
                                    // Here break leaves the update-info loop, so at most one info
                                    // is applied to currentDevice.
                                    break;
                                }
                            }

                        }
                        updateOperating(false);
                    }
                    break;
                }
                case MSG_UPLOAD_FAILED:
                    // A failure at index 0 of a two-entry list resets uploadDevice so the retry
                    // uploads that device again; a failure at index 1 keeps uploadDevice, so the
                    // retry resumes with the second upload.
                    if (deviceList.size() == 2 && uploadDevice == deviceList.get(0)) {
                        uploadDevice = null;
                    }
                    updateOperating(false);
                    break;

                case MSG_REBOOT_TICK:
                    // arg1 counts down from the start value minus one; the tick with 0 starts the
                    // version check and the following tick with -1 stops the timer.
                    if (msg.arg1 < 0) { // 等待重启结束
                        resetRebootCountdown();
                    } else if (msg.arg1 == 0) { // 等待重启时间用完，将直接去核对固件版本
                        Logger.debug(TAG, "WAIT_REBOOT:msg.arg1:" + msg.arg1);
                        // startUpgrade(false, false) clears needReconnect, so the device is
                        // connected again before checkVersion runs.
                        startUpgrade(false, false);
                    } else { // 等待重启倒计时
                        String rebootText = getString(R.string.update_lable_status_camera_reboot);
                        rebootRow.updateProgress(0, rebootText + "(" + msg.arg1 + "s)", "");
                    }
                    break;

            }
        }
    };
    /**
     * Only forwards transfer events into handler, so all view updates happen in handleMessage;
     * isCancelled returns false, so this listener never asks for a download to stop.
     */
    private BaseTransferListener downloadCallback = new BaseTransferListener() {

        @Override
        public void onTotal(final long fileSize) {
            // The file size is boxed into msg.obj, and handleMessage unboxes it with a cast to
            // Long.
            handler.sendMessage(handler.obtainMessage(MSG_DOWN_START, fileSize));
        }

        @Override
        public void onProgress(final long doneBytes) {
            handler.sendMessage(handler.obtainMessage(MSG_DOWN_PROGRESS, doneBytes));
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void onError(TransportError error) {
            handler.sendMessage(handler.obtainMessage(MSG_DOWN_FAILED, error));
        }

        @Override
        public void onSuccess(String downedFile) {
            Logger.info(TAG, "onFinish(String downedFile) " + downedFile);
            handler.sendMessage(handler.obtainMessage(MSG_FILES_READY, downedFile));
        }

        @Override
        public void onFailure(final String downedFile) {
        }

    };

    /**
     * onProgress is used as the start of an upload and onTotal as the running byte count; both
     * only update uploadProgress and send a message to handler.
     */
    TransferCallback uploadListener = new TransferCallback() {
        @Override
        public void onProgress(long fileSize) {
            Logger.debug(TAG, " onStart：fileSize" + fileSize);
            // A direct update or a one-entry list counts one file; otherwise a leaf uploadDevice
            // adds the file size of deviceList.get(1), so the bar spans both uploads, e.g. 10 MB
            // plus 30 MB gives a 40 MB total.
            if (isDirectUpdate() || (!isDirectUpdate() && deviceList.size() == 1)) {
                uploadProgress = new DownloadProgress();
                uploadProgress.totalBytes = fileSize;
            } else if (!isDirectUpdate() && uploadDevice.isLeafNode()) {
                uploadProgress = new DownloadProgress();
                uploadProgress.totalBytes = fileSize
                                            + updateManager.updateDao.queryByModel(deviceList.get(1).model).fileSize;
            }
            // For the second upload of a pair neither branch above matches, so the object from the
            // first upload, with its combined total, is kept; a new one is made only if none
            // exists yet.
            if (uploadProgress == null) {
                uploadProgress = new DownloadProgress();
                uploadProgress.totalBytes = fileSize;
            }
            handler.sendEmptyMessage(MSG_UPLOAD_START);
        }

        @Override
        public void onTotal(long uploadSize) {
            Logger.debug(TAG, "upListener onUploadSize：size" + uploadSize);
            // Despite the callback's name the value is the bytes sent so far, stored as doneBytes
            // so getPercent can work from the total set in onProgress.
            uploadProgress.doneBytes = uploadSize;
            handler.sendEmptyMessage(MSG_UPLOAD_PROGRESS);
        }

        @Override
        public void onResult(String uploadFile) {
            Logger.debug(TAG, "onFinish：uploadFile" + uploadFile);
            handler.sendEmptyMessage(MSG_UPLOAD_DONE);
        }

        @Override
        public void onError(Exception e) {
            handler.sendEmptyMessage(MSG_UPLOAD_FAILED);
            Logger.error(TAG, "onUpError" + e);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_activity_layout);
        updateManager = SdkCore.getInstance().updateMgr;
        // deviceBusy stays set until onDestroy; onDeviceConfirmed must run before
        // showWriteSettingsPrompt because the rows are painted with the colours it resolves.
        updateManager.deviceBusy = true;
        DisplayUtils.setKeepScreenOn(this, true);
        onDeviceConfirmed();
        Intent intent = getIntent();
        // The extra defaults to mode 0 when absent.
        int updateMode = intent.getIntExtra("extra_update_mode", 0);
        showWriteSettingsPrompt(updateMode);
    }

    private void onDeviceConfirmed() {
        // Resolves colours and drawable ids once; btnTextColor is black, btnTextColorAlt white,
        // and btnBackground starts as the theme button.
        colorGray = getResources().getColor(R.color.comm_text_color_gray);
        colorBlack = getResources().getColor(R.color.comm_text_color_black);
        colorWhite = getResources().getColor(R.color.comm_layout_bg_white);

        stepTextColor = colorBlack;
        iconEmpty = R.drawable.comm_empty_inexist;

        btnBackgroundTheme = R.drawable.comm_sel_theme_big_btn;
        btnTextColor = colorBlack;
        btnTextColorAlt = colorWhite;
        btnTextColorDisabled = colorGray;
        btnBackgroundBlue = R.drawable.comm_blue_btn_back;
        btnBackground = btnBackgroundTheme;
        btnBackgroundDisabled = R.drawable.comm_sel_theme_big_btn_disable;
    }

    private void showWriteSettingsPrompt(int updateParam) {
        // Also called from doTryAgain with mode 2; currentDevice is kept from the earlier run, so
        // the intent lookup happens only while it is still null.
        this.updateMode = updateParam;
        if (currentDevice == null && this.updateMode != 0) {
            Intent intent = getIntent();
            String uuid = intent.getStringExtra("extra_uuid");
            String bssid = intent.getStringExtra("extra_bssid");
            Logger.info(TAG, "device uuid : " + uuid + ",bssid:" + bssid);
            currentDevice = SdkCore.getInstance().deviceMgr.getDevByUuidAndBssid(uuid, bssid);
        }

        Logger.info(TAG, "initUpdateMode-- updateMode：" + updateMode + " currentDevice：" + currentDevice);
        // Files that are already ready skip the download: mode 0 ends at RUN_NEW_DEVICE and the
        // other modes start at RUN_CONNECT_CAMERA; otherwise every mode starts at
        // RUN_SWITCH_INTERNET.
        if (updateManager.isAllUpdateFileReady()) {
            if (updateMode == 0) {
                runFlag = RUN_NEW_DEVICE;
            } else {
                runFlag = RUN_CONNECT_CAMERA;
            }
        } else {
            runFlag = RUN_SWITCH_INTERNET;
        }
        Logger.info(TAG, "initUpdateMode-- currentRunFlag：" + runFlag);
        startVerifyPhoneActivity();
        // Views must be bound here before any row, manualLayout or button is touched below.
        checkAppInitialized();
        findViewById(R.id.update_animation_success_layout).setVisibility(View.GONE);
        // Mode 0 never reaches the device, so its animation parts and the four device-side rows
        // are hidden.
        if (updateMode == 0) {
            findViewById(R.id.update_animation_tween_phone_camera).setVisibility(View.GONE);
            findViewById(R.id.update_animation_frame_phone_camera).setVisibility(View.GONE);
            findViewById(R.id.update_animation_camera).setVisibility(View.GONE);
            cameraConnRow.setVisible(false);
            uploadRow.setVisible(false);
            rebootRow.setVisible(false);
            successRow.setVisible(false);
        } else {
            TextView cameraName = (TextView) findViewById(R.id.update_animation_camera_name);
            // Modes 1 and 2 need currentDevice here, as found by the intent lookup above.
            cameraName.setText(currentDevice.getDisplayHost());
            if (updateMode == 2) {
                // Mode 2 has no countdown, so the reboot row is hidden.
                rebootRow.setVisible(false);
            }
        }
        // Hidden until updateManualBtn forces it visible when a step ends.
        manualLayout.setVisibility(View.GONE);
        // Starts the step chosen above; onResume calls doTryAgain again in modes 1 and 2, and the
        // operating guard ignores that call while this run is busy.
        doTryAgain();
    }

    /**
     * deviceList is filled while it is empty (again after a camera update empties it for mode 2),
     * and only for a root with children that is not a sub-parent. The first child is added before
     * the device itself, so index 0 is uploaded first.
     */
    final void saveRunningTime() {
        if (!deviceList.isEmpty()) {
            return;
        } else {
            if (currentDevice != null && currentDevice.isRootWithChildren() && !currentDevice.isSubParent()) {
                if (updateMode == 1) {
                    // Mode 1 checks readiness with isMainDevUpdateReady and mode 2 with
                    // isSubDevUpdateReady, so the list can end with zero, one or two entries.
                    if (updateManager.isMainDevUpdateReady(currentDevice.getFirstChild())) {
                        deviceList.add(currentDevice.getFirstChild());
                    }
                    if (updateManager.isMainDevUpdateReady(currentDevice)) {
                        deviceList.add(currentDevice);
                    }
                } else if (updateMode == 2) {
                    if (updateManager.isSubDevUpdateReady(currentDevice.getFirstChild())) {
                        deviceList.add(currentDevice.getFirstChild());
                    }
                    if (updateManager.isSubDevUpdateReady(currentDevice)) {
                        deviceList.add(currentDevice);
                    }
                }
            }
        }
    }

    private void checkAppInitialized() {
        // animationLayout also serves as the bound-once flag, so the later call from
        // showWriteSettingsPrompt(2) neither binds views nor adds click listeners again.
        if (animationLayout == null) {
            DisplayMetrics metrics = DisplayUtils.getRealDisplayMetrics(this);
            // The animation area is 70% of the shorter screen side, multiplied before dividing to
            // keep integer precision: 1080 x 2340 gives 1080 * 7 / 10 = 756 px.
            int layoutHeight = Math.min(metrics.heightPixels, metrics.widthPixels) * 7 / 10;
            animationLayout = findViewById(R.id.update_animation_layout);
            ViewGroup.LayoutParams params = animationLayout.getLayoutParams();
            if (params == null) {
                // Without existing params, LinearLayout params of full width and the computed
                // height are created.
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layoutHeight);
            } else {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = layoutHeight;
            }
            animationLayout.setLayoutParams(params);

            internetRow.view = findViewById(R.id.load_status_internet_row);
            internetRow.statusView = (VLoadStatusView) findViewById(R.id.load_status_internet_view);
            internetRow.titleText = (TextView) findViewById(R.id.load_status_conn_internet_text);
            internetRow.errorLayout = findViewById(R.id.error_layout_conn_internet);

            downloadRow.view = findViewById(R.id.load_status_downlad_row);
            downloadRow.statusView = (VLoadStatusView) findViewById(R.id.load_status_downlad_view);
            downloadRow.titleText = (TextView) findViewById(R.id.load_status_download_text);
            downloadRow.errorLayout = findViewById(R.id.error_layout_downlad_view);
            // Only the download row has a size label and only the download and upload rows have a
            // progress bar; StatusRow null-checks both.
            downloadRow.progressBar = (ProgressBar) findViewById(R.id.load_status_download_progressBar);
            downloadRow.sizeText = (TextView) findViewById(R.id.load_status_download_progressBar_size);

            cameraConnRow.view = findViewById(R.id.load_status_conn_camera_row);
            cameraConnRow.statusView = (VLoadStatusView) findViewById(R.id.load_status_conn_camera_view);
            cameraConnRow.titleText = (TextView) findViewById(R.id.load_status_conn_camera_text);
            cameraConnRow.errorLayout = findViewById(R.id.error_layout_conn_camera);

            uploadRow.view = findViewById(R.id.load_status_upload_row);
            uploadRow.statusView = (VLoadStatusView) findViewById(R.id.load_status_upload_view);
            uploadRow.titleText = (TextView) findViewById(R.id.load_status_upload_text);
            uploadRow.errorLayout = findViewById(R.id.error_layout_upload);
            uploadRow.progressBar = (ProgressBar) findViewById(R.id.load_status_upload_progressBar);

            rebootRow.view = findViewById(R.id.load_status_wait_reboot_row);
            rebootRow.statusView = (VLoadStatusView) findViewById(R.id.load_status_wait_reboot_view);
            rebootRow.titleText = (TextView) findViewById(R.id.load_status_wait_reboot_text);
            rebootRow.errorLayout = findViewById(R.id.error_layout_wait_reboot);

            successRow.view = findViewById(R.id.load_status_success_row);
            successRow.statusView = (VLoadStatusView) findViewById(R.id.load_status_success_view);
            successRow.titleText = (TextView) findViewById(R.id.load_status_success_text);
            successRow.errorLayout = findViewById(R.id.error_layout_success_reboot);

            manualLayout = findViewById(R.id.update_manual_layout);
            exitButton = (TextView) findViewById(R.id.update_exit_btn);
            againButton = (TextView) findViewById(R.id.update_again_btn);
            exitButton.setOnClickListener(this);
            againButton.setOnClickListener(this);

            // onClick acts on a row only when it belongs to the current step and nothing is
            // running.
            findViewById(R.id.load_status_internet_row).setOnClickListener(this);
            findViewById(R.id.load_status_downlad_row).setOnClickListener(this);
            findViewById(R.id.load_status_conn_camera_row).setOnClickListener(this);
            findViewById(R.id.load_status_upload_row).setOnClickListener(this);
            findViewById(R.id.load_status_wait_reboot_row).setOnClickListener(this);

        }
    }

    /**
     * 设置设备更新页面动画
     */
    private void updateAnimation(boolean isWorking, boolean isAppUpdate) {
        ImageView cloudIcon = (ImageView) findViewById(R.id.update_animation_cloud);
        ImageView phoneIcon = (ImageView) findViewById(R.id.update_animation_phone);
        ImageView cameraIcon = (ImageView) findViewById(R.id.update_animation_camera);
        ImageView frameTopView = (ImageView) findViewById(R.id.update_animation_frame_cloud_phone);
        ImageView tweenTopView = (ImageView) findViewById(R.id.update_animation_tween_cloud_phone);
        ImageView frameBottomView = (ImageView) findViewById(R.id.update_animation_frame_phone_camera);
        ImageView tweenBottomView = (ImageView) findViewById(R.id.update_animation_tween_phone_camera);

        // Each call first stops both frame animations and resets icons to the idle images, so a
        // call with isWorking false stops all animation.
        Drawable drawable = frameTopView.getDrawable();
        if (drawable != null && drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
        drawable = frameBottomView.getDrawable();
        if (drawable != null && drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
        frameTopView.setImageResource(R.drawable.update_loading_frame_0);
        frameBottomView.setImageResource(R.drawable.update_loading_frame_0);
        tweenTopView.clearAnimation();
        tweenTopView.setVisibility(View.GONE);
        tweenBottomView.clearAnimation();
        tweenBottomView.setVisibility(View.GONE);

        cloudIcon.setImageResource(R.drawable.update_cloud_unwork);
        phoneIcon.setImageResource(R.drawable.update_phone_unwork);
        cameraIcon.setImageResource(R.drawable.update_camera_unwork);

        if (isWorking) {
            final Animation tweenAnimation = AnimationUtils.loadAnimation(this, R.anim.update_loading_tween);
            tweenAnimation.setRepeatCount(Animation.INFINITE);
            // App and download work animates the cloud-to-phone link; device work animates the
            // phone-to-camera link; the cast relies on update_loading_frame being an
            // AnimationDrawable.
            if (isAppUpdate) {
                cloudIcon.setImageResource(R.drawable.update_cloud_working);
                phoneIcon.setImageResource(R.drawable.update_phone_working);
                frameTopView.setImageResource(R.drawable.update_loading_frame);
                drawable = frameTopView.getDrawable();
                ((AnimationDrawable) drawable).start();
            } else {
                phoneIcon.setImageResource(R.drawable.update_phone_working);
                cameraIcon.setImageResource(R.drawable.update_camera_working);
                frameBottomView.setImageResource(R.drawable.update_loading_frame);
                drawable = frameBottomView.getDrawable();
                ((AnimationDrawable) drawable).start();
            }
        }
    }

    private void updateOperating(boolean isOperating) {
        Logger.info(TAG, "updateOperating-- operating: " + isOperating);
        if (isOperating) {
            operating = true;
            // While busy, the buttons are greyed out, the retry button keeps its current
            // visibility and manualLayout is not forced visible.
            boolean isShowTryAgain = againButton.getVisibility() == View.VISIBLE;
            updateManualBtn(false, isShowTryAgain, false);
        } else {
            operating = false;
            // Ending always repaints with errorOccur true: the row of the current step shows
            // failure and the status text becomes "- -"; for RUN_IS_NEWEST and RUN_NEW_DEVICE
            // every row shows done regardless.
            updateStepItem(true);
            updateAnimation(false, true);
            // RUN_NEW_DEVICE relabels retry as the next action (install for mode 0, upload for the
            // others); RUN_IS_NEWEST hides retry and leaves only exit.
            if (runFlag == RUN_NEW_DEVICE) {
                if (updateMode == 0) {
                    againButton.setText(R.string.update_btn_again_install);
                } else {
                    againButton.setText(R.string.update_btn_again_upload_edog);
                 }
                updateManualBtn(true, true, true);
            } else if (runFlag == RUN_IS_NEWEST) {
                updateManualBtn(true, false, true);
            } else {
                againButton.setText(R.string.update_btn_again_common);
                updateManualBtn(true, true, true);
            }
        }
    }

    final void updateStepItem(boolean errorOccur) {
        Logger.info(TAG, "updateStepItem-- isErrorOccur: " + errorOccur + " currentRunFlag: " + runFlag);
        TextView statusText = (TextView) findViewById(R.id.update_run_flag_text);
        // The status line shows "- -" after any stop and the step name while running; for
        // RUN_NEW_DEVICE getStatusText has no case, so it is empty.
        if (errorOccur) {
            statusText.setText("- -");
        } else {
            statusText.setText(getStatusText());
        }
        // The row matching runFlag gets running (1) or failed (2), earlier rows get done (3) and
        // later rows get not started (0).
        switch (runFlag) {
            case RUN_SWITCH_INTERNET:
                if (errorOccur) {
                    internetRow.setStatus(2);
                } else {
                    internetRow.setStatus(1);
                }
                downloadRow.setStatus(0);
                cameraConnRow.setStatus(0);
                uploadRow.setStatus(0);
                rebootRow.setStatus(0);
                successRow.setStatus(0);
                break;
            case RUN_DOWNLOAD:
                if (errorOccur) {
                    downloadRow.setStatus(2);
                } else {
                    downloadRow.setStatus(1);
                }
                internetRow.setStatus(3);
                cameraConnRow.setStatus(0);
                uploadRow.setStatus(0);
                rebootRow.setStatus(0);
                successRow.setStatus(0);
                break;
            case RUN_CONNECT_CAMERA:
                if (errorOccur) {
                    cameraConnRow.setStatus(2);
                } else {
                    cameraConnRow.setStatus(1);
                }
                internetRow.setStatus(3);
                downloadRow.setStatus(3);
                uploadRow.setStatus(0);
                rebootRow.setStatus(0);
                successRow.setStatus(0);
                break;
            case RUN_UPLOAD_CAMERA:
                if (errorOccur) {
                    uploadRow.setStatus(2);
                } else {
                    uploadRow.setStatus(1);
                }
                internetRow.setStatus(3);
                downloadRow.setStatus(3);
                cameraConnRow.setStatus(3);
                rebootRow.setStatus(0);
                successRow.setStatus(0);
                break;
            case RUN_WAIT_REBOOT:
                if (errorOccur) {
                    rebootRow.setStatus(2);
                } else {
                    rebootRow.setStatus(1);
                }
                internetRow.setStatus(3);
                downloadRow.setStatus(3);
                cameraConnRow.setStatus(3);
                uploadRow.setStatus(3);
                successRow.setStatus(0);
                break;
            case RUN_IS_NEWEST:
            case RUN_NEW_DEVICE:
                internetRow.setStatus(3);
                downloadRow.setStatus(3);
                cameraConnRow.setStatus(3);
                uploadRow.setStatus(3);
                rebootRow.setStatus(3);
                successRow.setStatus(3);
                break;
            default:
                break;
        }
    }

    private void updateManualBtn(boolean enable, boolean showTryAgain, boolean force) {
        Logger.info(TAG, "updateManualBtn-- enable: " + enable + " isTwoBtn: " + showTryAgain + " isForceShow: " + force);
        // This method can only show manualLayout; it is hidden only in showWriteSettingsPrompt.
        if (force) {
            manualLayout.setVisibility(View.VISIBLE);
        }
        if (showTryAgain) {
            againButton.setVisibility(View.VISIBLE);
        } else {
            againButton.setVisibility(View.GONE);
        }
        if (enable) {
            exitButton.setTextColor(btnTextColor);
            againButton.setTextColor(btnTextColorAlt);
            // When enabled, RUN_NEW_DEVICE gives retry the blue background to mark it as the next
            // action; other steps use the theme button.
            if (runFlag == RUN_NEW_DEVICE) {
                againButton.setBackgroundResource(btnBackgroundBlue);
            } else {
                againButton.setBackgroundResource(btnBackground);
            }
        } else {
            // Disabled look: grey text on both buttons and the disabled background on retry.
            exitButton.setTextColor(btnTextColorDisabled);
            againButton.setBackgroundResource(btnBackgroundDisabled);
            againButton.setTextColor(btnTextColorDisabled);
        }
    }

    private void startVerifyPhoneActivity() {
        String text = "";
        // Sets the title by mode; a value outside 0 to 2 leaves it empty.
        switch (updateMode) {
            case 0:
                text = getString(R.string.update_title_app_text);
                break;
            case 1:
                text = getString(R.string.update_title_camera_text);
                break;
            case 2:
                text = getString(R.string.update_title_edog_text);
                break;
        }
        TextView titleText = (TextView) findViewById(R.id.update_title_text);
        titleText.setText(text);
    }

    final void updateSuccess() {
        Logger.info(TAG, "updateSuccess-- updateMode: " + updateMode);
        findViewById(R.id.update_animation_success_layout).setVisibility(View.VISIBLE);
        // Mode 2 keeps the layout's own success text; updateManager.init() runs before the rows
        // are repainted.
        if (updateMode == 0) {
            TextView successText = (TextView) findViewById(R.id.update_animation_success_text);
            successText.setText(R.string.update_lable_status_download_ok);
        } else if (updateMode == 1) {
            TextView successText = (TextView) findViewById(R.id.update_animation_success_text);
            successText.setText(R.string.update_lable_status_camera_newest);
        }

        updateManager.init();
        updateStepItem(false);
    }

    private void doTryAgain() {
        Logger.info(TAG, "doTryAgain-- isOperating: " + operating);
        // Makes repeated taps, and the onResume call, do nothing while a step is running.
        if (operating) return;

        Logger.info(TAG, "doTryAgain-- currentRunFlag：" + runFlag);
        switch (runFlag) {
            case RUN_SWITCH_INTERNET:
            case RUN_DOWNLOAD:
                // Both the internet and download steps restart from the network switch.
                doDownload();
                break;
            case RUN_CONNECT_CAMERA:
            case RUN_UPLOAD_CAMERA:
                // Connect and upload both restart from connecting; uploadFiles then picks the
                // device from uploadDevice.
                startUpgrade(true, true);
                break;
            case RUN_WAIT_REBOOT:
                // A reboot-step retry reconnects and checks the version without a new countdown.
                startUpgrade(false, false);
                break;
            case RUN_NEW_DEVICE:
                if (updateMode == 0) {
                    updateSuccess();
                    updateOperating(false);

                    checkDownloadedFile();
                } else if (updateMode == 1) {
                    // After mode 1 ends with RUN_NEW_DEVICE, retry moves into mode 2: the list and
                    // upload choice are cleared so saveRunningTime rebuilds the list with
                    // isSubDevUpdateReady.
                    deviceList.clear();
                    uploadDevice = null;
                    showWriteSettingsPrompt(2);
                }
                break;
            default:
                break;
        }
    }

    private String getStatusText() {
        String text = "";
        switch (runFlag) {
            case RUN_SWITCH_INTERNET:
                text = getString(R.string.update_lable_status_switch_internet);
                break;
            case RUN_DOWNLOAD:
                text = getString(R.string.update_lable_status_download_file);
                break;
            case RUN_CONNECT_CAMERA:
                text = getString(R.string.update_lable_status_connect_camera);
                break;
            case RUN_UPLOAD_CAMERA:
                text = getString(R.string.update_lable_status_upload_to_camera);
                break;
            case RUN_WAIT_REBOOT:
                text = getString(R.string.update_lable_status_wait_camera_reboot);
                break;
            case RUN_IS_NEWEST:
                text = getString(R.string.update_lable_status_camera_newest);
                break;
        }
        return text;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.load_status_internet_row: {
                // Help opens only when idle and only for the current step's row; the help index is
                // 0 for download, 1 for connect, 2 for upload and 3 for reboot.
                if (!operating && runFlag == RUN_SWITCH_INTERNET) {
                    // Opens the system Wi-Fi settings; on return, onResume retries in modes 1 and
                    // 2.
                    Intent internetIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                    startActivity(internetIntent);
                }
                break;
            }
            case R.id.load_status_conn_camera_row: {
                if (!operating && runFlag == RUN_CONNECT_CAMERA) {
                    Intent rebootIntent = new Intent(this, UpdateHelpActivity.class);
                    rebootIntent.putExtra("extra_help_index", 1);
                    startActivity(rebootIntent);
                }
                break;
            }
            case R.id.load_status_downlad_row: {
                if (!operating && runFlag == RUN_DOWNLOAD) {
                    Intent rebootIntent = new Intent(this, UpdateHelpActivity.class);
                    rebootIntent.putExtra("extra_help_index", 0);
                    startActivity(rebootIntent);
                }
                break;
            }
            case R.id.load_status_upload_row: {
                if (!operating && runFlag == RUN_UPLOAD_CAMERA) {
                    Intent rebootIntent = new Intent(this, UpdateHelpActivity.class);
                    rebootIntent.putExtra("extra_help_index", 2);
                    startActivity(rebootIntent);
                }
                break;
            }
            case R.id.load_status_wait_reboot_row: {
                if (!operating && runFlag == RUN_WAIT_REBOOT) {
                    Intent rebootIntent = new Intent(this, UpdateHelpActivity.class);
                    rebootIntent.putExtra("extra_help_index", 3);
                    startActivity(rebootIntent);
                }
                break;
            }
            case R.id.update_exit_btn:
                // While busy, exit shows a toast filled with the current step name through
                // MessageFormat instead of finishing.
                if (operating) {
                    String tipFormat = getString(R.string.update_msg_exit_disable);
                    String tipText = MessageFormat.format(tipFormat, getStatusText());
                    ToastUtil.showShort(tipText);
                } else {
                    UpdateActivity.this.finish();
                }
                break;
            case R.id.update_again_btn:
                doTryAgain();
                break;
        }
    }

    /**
     * With back disabled, leaving goes through the exit button, which refuses while operating is
     * true.
     */
    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }

    /**
     * 下载升级文件
     */
    private void doDownload() {
        // Marks the internet row running and sets the busy state before asking
        // NetworkSwitchMonitor to switch.
        runFlag = RUN_SWITCH_INTERNET;
        updateStepItem(false);
        updateOperating(true);

        NetworkSwitchMonitor.switchToInternet(new CapabilityBase() {
            @Override
            public void applyFlags(boolean hasWork, boolean flag) {
                // hasWork false ends the step as a failure on the internet row; otherwise flag
                // decides between starting at once and asking the user first.
                if (hasWork) {
                    startDownload(flag);
                } else {
                    updateOperating(false);
                }
            }

            @Override
            public boolean checkSupport(boolean flag, boolean hasWork) {
                // Starts only when both flags are true and returns whether it started.
                if (flag && hasWork) {
                    startDownload(hasWork);
                }
                if (flag && hasWork) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean isSupported() {
                return false;
            }

            @Override
            public void applyLevel(int serverLevel) {
            }

            // network true starts every download at once; false shows a dialog with the total size
            // that starts the same sequence on confirm or ends the step on cancel.
            void startDownload(boolean network) {
                Logger.debug(TAG, "doDown");
                if (network) {
                    runFlag = RUN_DOWNLOAD;
                    updateStepItem(false);
                    // The listener is attached before startDownloadAll so that events from the
                    // first file reach handler.
                    updateManager.progressListener = downloadCallback;
                    updateManager.startDownloadAll();
                    updateAnimation(true, true);

                    String downloadText = getString(R.string.update_lable_status_download_file);
                    int totalCount = updateManager.getDownloadTasks(true).size();
                    int lastCount = updateManager.getDownloadTasks(false).size();
                    int curIndex = (totalCount - lastCount) + 1;
                    downloadText += "(" + curIndex + "/" + totalCount + ")";
                    // The row restarts at 0% with the "(n/total)" title; the empty size text is
                    // ignored by updateProgress, so the old size label stays until the first
                    // progress message.
                    downloadRow.updateProgress(0, downloadText, "");
                } else {
                    long totalSize = updateManager.getTotalSize();
                    String text = getString(R.string.about_con_version_hasnew_wifi_notconnect);
                    // The formatted total is inserted into the string resource, e.g. 52428800
                    // bytes shown through FileUtils.formatSize.
                    String hint = String.format(text, FileUtils.formatSize(totalSize));
                    final TwoButtonDialog dialog = DialogFactory.createInfoDialog(UpdateActivity.this, hint);
                    // Not cancelable, so only the two buttons close the dialog and each one
                    // decides the next step.
                    dialog.cancelable = false;
                    dialog.setConfirmClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            runFlag = RUN_DOWNLOAD;
                            updateStepItem(false);
                            updateManager.progressListener = downloadCallback;
                            updateManager.startDownloadAll();
                            updateAnimation(true, true);

                            String downloadText = getString(R.string.update_lable_status_download_file);
                            int totalCount = updateManager.getDownloadTasks(true).size();
                            int lastCount = updateManager.getDownloadTasks(false).size();
                            int curIndex = (totalCount - lastCount) + 1;
                            downloadText += "(" + curIndex + "/" + totalCount + ")";
                            downloadRow.updateProgress(0, downloadText, "");
                        }
                    });
                    dialog.setCancelListener(new Converter() {
                        @Override
                        public Object convert(Object object) {
                            updateOperating(false);
                            return null;
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * 固件更新
     */
    private void startUpgrade(boolean upload, boolean operating) {
        // The operating parameter shadows the field; it only selects the first step: true starts
        // at RUN_CONNECT_CAMERA, false at RUN_UPLOAD_CAMERA.
        updateOperating(true);
        if (upload) {
            if (operating) {
                runFlag = RUN_CONNECT_CAMERA;
            } else {
                runFlag = RUN_UPLOAD_CAMERA;
            }
        } else {
            runFlag = RUN_WAIT_REBOOT;
            // Clearing needReconnect forces connectDevice to run before checkVersion after the
            // reboot.
            currentDevice.needReconnect = false;
        }
        updateStepItem(false);

        NetworkSwitchMonitor.switchToDevice(currentDevice,new CapabilityBase() {

            @Override
            public void applyFlags(boolean hasWork, boolean flag) {
                // After the switch, a device with needReconnect false is connected first;
                // otherwise the step goes straight to upload or version check.
                if (hasWork){
                    if(!currentDevice.needReconnect) {
                        connectDevice();
                    }else if (upload) {
                        uploadFiles();
                    } else {
                        checkVersion();
                    }
                }else {
                    updateOperating(false);
                }
            }
            @Override
            public boolean checkSupport(boolean flag, boolean hasWork) {
                // Same dispatch when flag is set; flag is returned unchanged.
                if (flag){
                    if(!currentDevice.needReconnect) {
                        connectDevice();
                    }else if (upload) {
                        uploadFiles();
                    } else {
                        checkVersion();
                    }
                }
                return flag;
            }

            @Override
            public boolean isSupported() {
                return false;
            }

            @Override
            public void applyLevel(int serverLevel) {
            }
            void connectDevice() {
                Logger.debug(TAG, "doConnDevice()");
                new NamedTask("devMgr_connectToDev") {
                    int errCode = -1;

                    @Override
                    public void execute() {
                        // The blocking connect runs inside the NamedTask; errCode 0 means
                        // connected and anything else ends the step as failed.
                        errCode = SdkCore.getInstance().deviceMgr.connectDevice(currentDevice, currentDevice.connectLevel, false);
                        Logger.debug(TAG, "---errCode---" + errCode + "  currentDevice:" + currentDevice.version + " currentDevice.eDogVersion:" + currentDevice.eDogVersion);
                        // Waits after connecting before the next step: 5 s for a direct update, 20
                        // s when the update goes through deviceList.
                        if (errCode == 0) {
                            if (isDirectUpdate()) {
                                TimeUtils.sleep(5000);
                            } else {
                                TimeUtils.sleep(20000);
                                Logger.debug(TAG, "---errCode---" + errCode + "  currentDevice.getSlaveDev():" + currentDevice.getFirstChild().version
                                             + " currentDevice.getSlaveDev().eDogVersion:" + currentDevice.getFirstChild().eDogVersion);
                            }

                            // The result is passed back through handler.post, so uploadFiles,
                            // checkVersion and the view changes run on the handler's thread rather
                            // than inside the task.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (upload) {
                                        uploadFiles();
                                    } else {
                                        checkVersion();
                                    }
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateOperating(false);
                                }
                            });
                        }
                    }
                }.submit();
            }

            void uploadFiles() {
                Logger.debug(TAG, "doUpload()");
                runFlag = RUN_UPLOAD_CAMERA;
                // saveRunningTime fills deviceList on first use so the device choice below has
                // entries.
                saveRunningTime();
                updateStepItem(false);
                // && binds tighter than ||: the upload goes on only if the device has a parent and
                // is not a leaf, or its sdcard is initialised; otherwise the upload row shows
                // failure.
                if (!(currentDevice.hasParent() && !currentDevice.isLeafNode() || currentDevice.isSdcardInitialized())) {
                    updateOperating(false);
                } else if (currentDevice.isRootWithChildren() && deviceList.size() == 0 && !currentDevice.isSubParent()) {
                    updateOperating(false);
                } else {
                    // The first upload of a pair takes index 0, after a leaf at index 0 of a
                    // two-entry list it moves to index 1, and any other stored uploadDevice is
                    // reused, e.g. on retry after a failure at index 1.
                    if (isDirectUpdate()) {
                        uploadDevice = currentDevice;
                    } else if (uploadDevice == null) {
                        uploadDevice = deviceList.get(0);
                    } else {
                        if (uploadDevice.isLeafNode() && deviceList.size() == 2) {
                            uploadDevice = deviceList.get(1);
                        }
                    }
                    updateAnimation(true, false);
                    // Progress and the result arrive through uploadListener and end in the upload
                    // messages of handler.
                    updateManager.uploadDeviceFw(uploadDevice, uploadListener);
                }
            }

            void syncDeviceVersion() {
                if (updateMode == 1) {
                    // Callers reach this only with at least one entry in deviceList; a leaf at
                    // index 0 gets its stored version set from the update info and saved, instead
                    // of being compared.
                    Device childDev = deviceList.get(0);
                    if (childDev != null && childDev.isLeafNode()) {
                        UpdateInfo childDevFileInfo = updateManager.updateDao.queryByModel(childDev.model);
                        if (childDevFileInfo != null) {
                            childDev.version = childDevFileInfo.version;
                            SdkCore.getInstance().deviceMgr.devProvider.updateDevice(childDev);
                        }
                    }
                }
            }

            void checkVersion() {
                Logger.debug(TAG, "doCheckVersion");
                boolean isVersionOk = false;
                // Counts as ok when currentDevice.version equals the update info version ignoring
                // case; a single leaf entry is accepted without a comparison, and an empty list in
                // the non-direct case leaves it false.
                if (isDirectUpdate()) {
                    UpdateInfo info = updateManager.updateDao.queryByModel(currentDevice.model);
                    if (info != null) {
                        Logger.debug(TAG, "---info---：" + info.version + "   currentDevice.version:" + currentDevice.version);
                        isVersionOk = currentDevice.version.equalsIgnoreCase(info.version);
                    }
                } else if (deviceList.size() == 1 && deviceList.get(0).isRootWithChildren()) {
                    UpdateInfo info = updateManager.updateDao.queryByModel(currentDevice.model);
                    if (info != null) {
                        isVersionOk = currentDevice.version.equalsIgnoreCase(info.version);
                    }
                } else if (deviceList.size() == 1 && deviceList.get(0).isLeafNode()) {
                    isVersionOk = true;
                    syncDeviceVersion();
                } else if (deviceList.size() == 2) {
                    UpdateInfo info = updateManager.updateDao.queryByModel(currentDevice.model);
                    if (info != null) {
                        isVersionOk = currentDevice.version.equalsIgnoreCase(info.version);
                    }
                    syncDeviceVersion();
                }

                if (isVersionOk) {
                    boolean needBoot = false;
                    if (isDirectUpdate()) {
                        needBoot = updateManager.isSubFwUpdatable(currentDevice);
                    } else {
                        for (Device dev : deviceList) {
                            // The call comes first in the OR, so isSubFwUpdatable runs for every
                            // device even after one returned true.
                            needBoot = updateManager.isSubFwUpdatable(dev) || needBoot;
                        }
                    }
                    // RUN_NEW_DEVICE offers the follow-up mode 2 upload through retry;
                    // RUN_IS_NEWEST ends with exit only.
                    if (needBoot) {
                        runFlag = RUN_NEW_DEVICE;
                    } else {
                        runFlag = RUN_IS_NEWEST;
                    }
                    updateSuccess();
                    updateOperating(false);
                } else {
                    // A version mismatch ends the run with the reboot row marked failed, since
                    // runFlag is still RUN_WAIT_REBOOT.
                    updateOperating(false);
                }
            }
        });
    }

    /** 是否可以直接使用当前的device对象 */
    final boolean isDirectUpdate() {
        // True for a device with no parent, a leaf or a sub-parent; only a device that has a
        // parent and is neither leaf nor sub-parent goes through deviceList. Requires
        // currentDevice to be non-null.
        return !currentDevice.hasParent() || currentDevice.isLeafNode() || currentDevice.isSubParent();
    }

    private boolean isCurrentDeviceReady() {
        return isFileReadyFor(currentDevice);
    }

    private boolean isFileReadyFor(Device dev) {
        UpdateInfo info = updateManager.updateDao.queryByModel(dev.model);
        // Ready when update info exists and either has no partVersion or currentDevice.version is
        // lower than partVersion; the version compared is currentDevice's for every dev passed in.
        return info != null && (StringUtils.isEmpty(info.partVersion) || UpdateManager.isLowerVersion(currentDevice.version,
                info.partVersion));
    }

    private boolean hasAnyReadyFile() {
        // Only mode 1 can return true; the result selects bigUpdateTime or smallUpdateTime in
        // MSG_UPLOAD_DONE.
        if (updateMode == 1) {
            if (isDirectUpdate()) {
                return isCurrentDeviceReady();
            } else {
                for (Device dev : deviceList) {
                    if (isFileReadyFor(dev)) return true;
                }
            }
        }
        return false;
    }

    private boolean needsUpload() {
        // True when no further upload follows in MSG_UPLOAD_DONE: a direct update, a
        // root-with-children uploadDevice, or a leaf that is the only entry in deviceList.
        return isDirectUpdate() || uploadDevice.isRootWithChildren()
                || (uploadDevice.isLeafNode() && deviceList.size() == 1);
    }

    private void checkDownloadedFile() {
        UpdateInfo updateInfo = updateManager.getAppUpdateInfo();
        if (updateInfo != null && !StringUtils.isEmpty(updateInfo.localFilePath)) {
            File file = new File(updateInfo.localFilePath);
            if (file.exists()) {
            }
        }
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Modes 1 and 2 retry each time the screen returns, e.g. from the Wi-Fi settings or a help
        // screen; doTryAgain does nothing while busy.
        if (updateMode != 0) {
            doTryAgain();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown, stops animations, detaches the download listener, releases
        // deviceBusy and drops queued messages so that no tick or transfer message is handled
        // after the activity is gone.
        resetRebootCountdown();
        updateAnimation(false, true);
        updateManager.progressListener = null;
        updateManager.deviceBusy = false;
        handler.clearMessages();

        super.onDestroy();
    }

    /** 重置重启计时 */
    private void resetRebootCountdown() {
        // Works with no timer running: the row text is reset and the null check skips the cancel.
        String rebootText = getString(R.string.update_lable_status_camera_reboot);
        rebootRow.updateProgress(0, rebootText, "");
        if (rebootTimer != null) {
            rebootTimer.cancel();
            rebootTimer = null;
        }
    }

    /** 启动等待重启的倒计时 */
    private void startRebootTimer(long initCount) {
        // The first tick comes after 1 s and each tick decrements before sending, so 300 sends
        // 299, 298 and so on down to 0 and then -1; message 0 starts the version check and -1
        // stops the timer.
        if (initCount <= 0) {
            initCount = 300;
        }
        final long startCount = initCount;
        rebootTimer = new CancelableTimer("wait_camera_reboot_timer");
        rebootTimer.schedule(new TimerTask() {
            long countdown = startCount;

            @Override
            public void run() {
                countdown--;
                Message message = handler.obtainMessage();
                message.what = MSG_REBOOT_TICK;
                message.arg1 = (int) countdown;
                if (countdown < 0) message.arg1 = -1; // 负数时不再显示倒计时
                handler.sendMessage(message);
            }
        }, 1000, 1000);
    }

    /**
     * Groups the views of one step row; progressBar and sizeText stay null for rows that have
     * none.
     */
    private class StatusRow {
        View view;
        VLoadStatusView statusView;
        TextView titleText;
        View errorLayout;
        ProgressBar progressBar;
        TextView sizeText;

        void setVisible(boolean visible) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * A null or empty title or size text leaves the current text unchanged, so callers pass
         * null to move only the bar.
         */
        void updateProgress(int percent, String titleCh, String progressTxt) {
            if (progressBar != null) {
                progressBar.setProgress(percent);
            }
            if (!StringUtils.isEmpty(titleCh)) {
                titleText.setText(titleCh);
            }
            if (sizeText != null && !StringUtils.isEmpty(progressTxt)) {
                sizeText.setText(progressTxt);
            }
        }

        void setStatus(int status) {
            // Resets the background, error layout and progress views first, so each call fully
            // replaces the previous look before applying the new status.
            view.setBackgroundResource(iconEmpty);
            statusView.setStatus(status);
            errorLayout.setVisibility(View.GONE);
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            if (sizeText != null) {
                sizeText.setVisibility(View.INVISIBLE);
            }
            if (status == 0) { // 未开始
                titleText.setTextColor(colorGray);
            } else if (status == 1) { // 进行中
                titleText.setTextColor(colorBlack);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (sizeText != null) {
                    sizeText.setVisibility(View.VISIBLE);
                }
            } else if (status == 2) { // 失败
                view.setBackgroundResource(btnBackgroundTheme);
                titleText.setTextColor(colorWhite);
                errorLayout.setVisibility(View.VISIBLE);
            } else if (status == 3) { // 已完成
                titleText.setTextColor(stepTextColor);
            }
        }
    }

}
