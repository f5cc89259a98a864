/*
 * Drives the live-preview screen for one camera. It wires the menu buttons, turns taps into device
 * settings run off the UI thread, reacts to recording and SD-card events pushed by the device
 * manager, and shows the battery level. A tap goes through onClick, which checks isMenuAllowed and
 * the busy flag and then calls applySetting. applySetting sets busy, does the device call in a
 * background task, and in onPostExecute clears busy and updates the cached device state and icons.
 * Several settings stop the live stream, send the change and reopen the player through
 * toggleRecord, which sleeps, so those tasks hold a worker thread for seconds. setupControls has
 * to run before onClick or onMessage, since it finds the views and registers the listener that
 * release removes.
 */
package com.bririrex.app.ui.third.nvt;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.callback.Converter;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.player.PlayerException;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.VersionUtil;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.player.LivePlaybackController;
import com.bririrex.app.ui.widget.CheckListAdapter;
import com.bririrex.app.ui.widget.PopupHelper;
import com.bririrex.app.ui.widget.dialog.BaseDialog;

/**
 * NVT设备的实时预览媒体控制器
 */
public class NvtLiveMediaController extends LivePlaybackController implements MsgListener {
    private View videoQualityView;
    private View picSizeView;
    private ImageView motionDetectView;
    private ImageView dateImprintView;
    private ImageView wdrView;
    private ImageView batteryView;
    /**
     * Held only while the battery-exhausted animation plays, so loadDeviceInfo can stop it once
     * the level changes.
     */
    private AnimationDrawable batteryAnimation;

    /**
     * Set by applySetting before its task starts and cleared only in that task's onPostExecute.
     * While it is true, menu taps and popup rows are refused with a toast.
     */
    private boolean busy = false;

    public NvtLiveMediaController(AbsActionbarActivity activity, AbsMediaPlayer mediaPlayer, View view) {
        super(activity, mediaPlayer, view);
    }

    @Override
    protected void handleExtraMessage(Message msg) {
        super.handleExtraMessage(msg);
    }

    @Override
    protected void setupControls(){
        super.setupControls();
        updateControlBar();
        videoQualityView = view.findViewById(R.id.menu_live_videoquality);
        videoQualityView.setOnClickListener(this);
        picSizeView = view.findViewById(R.id.menu_pic_size);
        picSizeView.setOnClickListener(this);

        motionDetectView = (ImageView)view.findViewById(R.id.menu_motion_det);
        motionDetectView.setOnClickListener(this);
        dateImprintView = (ImageView)view.findViewById(R.id.menu_date_imprint);
        dateImprintView.setOnClickListener(this);
        wdrView = (ImageView)view.findViewById(R.id.menu_wdr);
        wdrView.setOnClickListener(this);
        // The icons come from the cached deviceBase flags. applySetting flips each flag only after
        // the device accepts a change, so the icons and the flags stay in step.
        micMenu.setImageResource(deviceBase.soundEnabled ? R.drawable.player_sel_mic_on : R.drawable.player_sel_mic_off);
        motionDetectView.setImageResource(deviceBase.motionDetectOn ? R.drawable.player_motion_det_btn_on : R.drawable.player_motion_det_btn_off);
        dateImprintView.setImageResource(deviceBase.dateImprintOn ? R.drawable.player_data_imprint_on : R.drawable.player_data_imprint_off);
        wdrView.setImageResource(deviceBase.wdrSwitch ? R.drawable.player_wdr_on : R.drawable.player_wdr_off);
        recordButton.setImageResource(R.drawable.player_sel_rec);
        batteryView = (ImageView) view.findViewById(R.id.cam_battery_level_image);

        //注册localMessageListener（录像状态及SD卡事件）
        SdkCore.getInstance().deviceMgr.register(589826, this);
        // These are the codes handled in onMessage. release removes every one of them with
        // unregisterAll.
        SdkCore.getInstance().deviceMgr.register(589825, this);
        SdkCore.getInstance().deviceMgr.register(589827, this);
        SdkCore.getInstance().deviceMgr.register(589828, this);
        SdkCore.getInstance().deviceMgr.register(589829, this);
        // Runs last, after the views exist. It syncs the clock and queries the battery in the
        // background.
        syncDeviceStatus();
    }

    @Override
    protected void onPlayerStateChanged(AbsMediaPlayer.PlayerState state){
        super.onPlayerStateChanged(state);
        // While recording, each player state change swaps the record icon and flips the Boolean
        // kept in the button's tag, so the icon alternates between its two images. The tag must
        // already hold a Boolean for the cast.
        if(camera.recordState.recording) {
            recordButton.setImageResource((Boolean)recordButton.getTag() ? R.drawable.player_sel_rec : R.drawable.player_rec_btn_ing);
            recordButton.setTag(!(Boolean)recordButton.getTag());
        }
    }

    private void syncDeviceStatus() {
        TaskExecutor.execute(new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                return doWork(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((Integer) result);
            }

            protected Integer doWork(Object... params) {
                // The clock sync runs before the battery query on the same worker thread. Only the
                // battery response's fault number goes back to the UI thread.
                SdkCore.getInstance().deviceMgr.syncDateTime(camera);
                Response res = SdkCore.getInstance().deviceMgr.queryBatteryStatus(camera);
                return res.faultNo;
            }

            protected void handleResult(Integer faultNo) {
                if (faultNo == 0) {
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////
    /////////////// Click Methods
    ///////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // The base class handles the click first. The checks below gate only this class's device
        // menus.
        super.onClick(view);
        // isMenuAllowed shows its own toast when it refuses.
        if (!isMenuAllowed(view.getId())) {
            return;
        }
        if (busy) {
            ToastUtil.showShortRes(R.string.nvt_device_other_menu);
            return;
        }

        switch (view.getId()) {
            case R.id.menu_player_mic:
                // Action 9 hands its string straight to setMicSwitch. The cached soundEnabled flag
                // flips only after a zero fault.
                applySetting(9, 0, deviceBase.soundEnabled?"":"");
                break;
            case R.id.player_menu_rec:
                // Recording is started or stopped only when sdcardStatus is 1. Any other value
                // shows a toast and sends nothing.
                if(camera.params.sdcardStatus != 1){
                    //sd卡状态异常时给出提示
                    ToastUtil.showShortRes(R.string.storage_con_dev_sdcard_full_record);
                }else {
                    // Starting while this camera's downloads are not idle asks for confirmation
                    // first. Stopping, or starting with nothing downloading, goes straight to
                    // applySetting.
                    if (!camera.recordState.recording && !SdkCore.getInstance().mediaCacheManager.downloadManager.isIdle(camera)) {
                        final BaseDialog dialog = new BaseDialog(activity, "");
                        dialog.setStyle(BaseDialog.ButtonStyle.TWO_BUTTON_VIEW);
                        dialog.setMessage(activity.getString(R.string.rec_when_downloading));
                        dialog.setButtonListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The third argument is the target state: 0 to stop while
                                // recording, 1 to start otherwise. applySetting passes it to
                                // toggleRecord as a boolean.
                                applySetting(13, 0, camera.recordState.recording ? 0 : 1);
                                dialog.dismiss();
                            }
                        });
                        dialog.cancelable = true;
                        dialog.show();
                    } else {
                        applySetting(13, 0, camera.recordState.recording ? 0 : 1);
                    }
                }
                break;
            case R.id.menu_motion_det:
                applySetting(10, 0, deviceBase.motionDetectOn?"":"");
                break;
            case R.id.menu_date_imprint:
                applySetting(11, 0, deviceBase.dateImprintOn?"":"");
                break;
            case R.id.menu_wdr:
                applySetting(12, 0, deviceBase.wdrSwitch?"":"");
                break;
            case R.id.menu_pic_size: {
                // The checked row is the index of the current captureSize in captureSizeValues.
                // applySetting later maps the chosen row back through the same table.
                final CheckListAdapter adapter = new CheckListAdapter(activity, R.array.nvt_capture_size, R.layout.player_sub_menu_line,
                        JsonUtils.indexOfInt(camera.params.captureSize, NvtSettingDeviceParamsFragment.captureSizeValues));
                ListView listView = (ListView) View.inflate(activity, R.layout.comm_listview_layout, null);
                listView.setAdapter(adapter);

                // Stored in the inherited popupWindow field so that applySetting's result handler
                // can dismiss it.
                popupWindow = new PopupHelper().showAtAnchor(activity, picSizeView, listView, 1);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Choosing the row that is already active does nothing. The index is
                        // recomputed on each tap because captureSize changes after a successful
                        // set.
                        if (position == JsonUtils.indexOfInt(camera.params.captureSize, NvtSettingDeviceParamsFragment.captureSizeValues)) {
                            return;
                        }
                        if (busy) {
                            ToastUtil.showShortRes(R.string.nvt_device_other_menu);
                            return;
                        }
                        // The check mark moves before the device answers. The popup is closed in
                        // applySetting's result handler whether the set succeeds or fails.
                        adapter.setCheckedIndex(position);
                        applySetting(4, position, "");
                    }
                });
            }
            break;
            case R.id.menu_live_videoquality: {
                final CheckListAdapter adapter = new CheckListAdapter(activity, R.array.nvt_graphic_live_level, R.layout.player_sub_menu_line,
                        JsonUtils.indexOfInt(camera.params.qualityLevel, NvtSettingDeviceParamsFragment.qualityValues));
                ListView listView = (ListView) View.inflate(activity, R.layout.comm_listview_layout, null);
                listView.setAdapter(adapter);
                listView.setBackgroundResource(R.drawable.comm_dark_black_bg);

                popupWindow = new PopupHelper().showAtAnchor(activity, videoQualityView, listView, 1);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // When maxLevel is 0, row 0 is refused with its own toast, before the
                        // same-row check.
                        if (camera.params.maxLevel == 0 && position == 0) {
                            ToastUtil.showShortRes(R.string.nvt_max_quality);
                            return;
                        }
                        if (position == JsonUtils.indexOfInt(camera.params.qualityLevel, NvtSettingDeviceParamsFragment.qualityValues)) {
                            return;
                        }
                        if (busy) {
                            ToastUtil.showShortRes(R.string.nvt_device_other_menu);
                            return;
                        }
                        adapter.setCheckedIndex(position);
                        // Action 5 stops and restarts the live stream around the change, so this
                        // task holds its worker for several seconds.
                        applySetting(5, position, "");
                    }
                });
            }
            break;
        }
    }

    /**
     * Only the five setting menus listed are refused while recording. Any other id, including mic
     * and record, passes.
     */
    private boolean isMenuAllowed(int menuId) {
        switch (menuId) {
            case R.id.menu_motion_det:
            case R.id.menu_date_imprint:
            case R.id.menu_wdr:
            case R.id.menu_pic_size:
            case R.id.menu_live_videoquality:
                if (camera.recordState.recording) {
                    ToastUtil.showLongRes(R.string.not_allow_when_rec);
                    return false;
                }
                break;
        }
        return true;
    }

    ///////////////////////////////////////////////////////////
    /////////////// Property handle
    ///////////////////////////////////////////////////////////
    @Override
    protected void addListener(Device device) {
        // Opens the settings screen for this device, passing its uuid and bssid as extras.
        Intent intent = new Intent(activity, NvtDevSettingActivity.class);
        intent.putExtra("extra_uuid", device.devUuid);
        intent.putExtra("extra_bssid", device.bssid);
        activity.startActivity(intent);
    }

    @Override
    public void onShow(){
        // The battery icon is refreshed each time the controller is shown.
        super.onShow();
        loadDeviceInfo();
    }

    /**
     * 根据设备电量状态刷新电池图标
     */
    public void loadDeviceInfo(){
        // The default icon, kept for any level outside 0 to 5.
        int resId = R.drawable.battery_level_1;
        int batteryLevel = camera.batteryLevel;
        switch (batteryLevel){
            case 0:
                resId = R.drawable.cam_battery_full;
                break;
            case 1:
                resId = R.drawable.cam_battery_med;
                break;
            case 2:
                resId = R.drawable.cam_battery_low;
                break;
            case 3:
                resId = R.drawable.cam_battery_empty;
                break;
            case 4:
                // Level 4 uses an animation resource, which the AnimationDrawable cast below
                // relies on. Every call at this level dispatches the command again, for example on
                // each onShow while the level stays 4.
                resId = R.anim.battery_exhaust_status;
                //电量耗尽时向设备发送指令
                TaskExecutor.execute(new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        return doWork(params);
                    }

                    protected Boolean doWork(Object... params) {
                        SdkCore.getInstance().deviceMgr.dispatch(264452, camera);
                        return true;
                    }
                });
                break;
            case 5:
                resId = R.drawable.cam_battery_charge;
                break;
            default:
                break;
        }
        batteryView.setImageResource(resId);

        //电量耗尽时播放动画
        if (batteryLevel == 4){
            // The drawable is started only when it is not already running, so repeated refreshes
            // don't restart it.
            batteryAnimation = (AnimationDrawable)batteryView.getDrawable();
            if(!batteryAnimation.isRunning()){
                batteryAnimation.start();
            }
        }else{
            // Any other level stops the running animation and drops it, so a later level 4 fetches
            // the new drawable.
            if (batteryAnimation != null){
                batteryAnimation.stop();
                batteryAnimation = null;
            }
        }
    }
    ///////////////////////////////////////////////////////////
    ///////////////Capture Snapshot methods
    ///////////////////////////////////////////////////////////
    @Override
    public void onSnapshot(){
        //检查sd卡状态
        if(camera.params.sdcardStatus != 1){
            ToastUtil.showShortRes(R.string.storage_con_dev_sdcard_full_capture);
            return;
        }
        // Snapshots are also refused while recording and when VersionUtil.isSdCardAvailable
        // returns false, each case with its own toast.
        if(camera.recordState.recording){
            ToastUtil.showShortRes(R.string.snapshot_not_allow_whenrecording);
            return;
        }
        if (!VersionUtil.isSdCardAvailable()) {
            ToastUtil.showLongRes(R.string.no_sdcard_des);
            return;
        }
        TaskExecutor.execute(new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                return doWork(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((Response) result);
            }

            protected Response doWork(Object... params) {
                // The player is prepared before takePhoto. The stream is reopened with playUrl
                // afterwards, but only if the activity is still resumed and not finishing.
                player.prepare();
                Response resp = liveVideoService.takePhoto(camera, new Converter() {

                    @Override
                    public Object convert(Object src) {
                        //通知界面处理抓拍结果
                        if (messageHandler != null) {
                            Message msg = messageHandler.obtainMessage();
                            // Forwards the photo result to the UI handler as message 8194 and
                            // returns it unchanged.
                            msg.what = 8194;
                            msg.obj = src;
                            messageHandler.sendMessage(msg);
                        }
                        return src;
                    }
                });
                if (activity.isActivityResumed() && !activity.isFinishing()) {
                    playUrl(mediaUrl, getSeekStep());
                }
                return resp;
            }

            @Override
            protected void onPreExecute() {
                // Disabled here and re-enabled in handleResult whatever the outcome, so only one
                // snapshot runs at a time from this button.
                snapshotButton.setEnabled(false);
            }

            protected void handleResult(Response resp) {
                // A null response shows nothing. Fault -11 shows the SD-card-full toast, and any
                // other nonzero fault shows the generic failure toast.
                if (resp != null && resp.faultNo != 0) {
                    ToastUtil.showShortRes(resp.faultNo == -11?
                            R.string.storage_con_dev_sdcard_full : R.string.snapshot_failed);
                }
                snapshotButton.setEnabled(true);
            }
        });
    }

    ///////////////////////////////////////////////////////////
    /////////////// Other common methods
    ///////////////////////////////////////////////////////////
    private void applySetting(final int action, final int value, final Object oldVal) {
        // Set on the calling thread before the task is queued, so a tap that arrives before the
        // worker runs is already refused.
        busy = true;
        TaskExecutor.execute(new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                return doWork(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((Integer) result);
            }

            protected Integer doWork(Object... params) {
                Response resp = null;

                // Actions 5, 11 and 12 stop the live stream first. If that stop fails, its fault
                // number is returned and no setting is sent.
                boolean stopSend = action == 5
                        || action == 11
                        || action == 12;
                if (stopSend) {
                    //stop live video
                    Response stopResp = liveVideoService.sendLiveControl(camera, "0");
                    if (stopResp.faultNo != 0) {
                        return stopResp.faultNo;
                    }
                }

                if (action == 4) {
                    // The chosen row index is turned into the device's string by
                    // JsonUtils.intToString with the code and value tables. Action 5 does the same
                    // with the quality tables.
                    String val = JsonUtils.intToString(value, NvtSettingDeviceParamsFragment.captureSizeCodes, NvtSettingDeviceParamsFragment.captureSizeValues);
                    resp = liveVideoService.setCaptureSize(camera, val);
                } else if (action == 5) {
                    String val = JsonUtils.intToString(value, NvtSettingDeviceParamsFragment.qualityCodes, NvtSettingDeviceParamsFragment.qualityValues);
                    resp = liveVideoService.setRecordSize(camera, val);
                } else if (action == 9) {
                    resp = deviceManager.setMicSwitch(camera, (String) oldVal);
                } else if (action == 10) {
                    resp = deviceManager.setMotionDetSwitch(camera, (String) oldVal);
                } else if (action == 11) {
                    resp = deviceManager.setDataImprintSwitch(camera, (String) oldVal);
                } else if (action == 12) {
                    resp = deviceManager.setWdrSwitch(camera, (String) oldVal);
                } else if (action == 13) {
                    // Takes the target state from oldVal: 1 starts and 0 stops. toggleRecord sends
                    // it because its second argument is true.
                    resp = toggleRecord((Integer) oldVal != 0, true);
                }
                // On success a stopped stream is resumed and the player reopened. A failed resume
                // returns its own fault, and the UI then reports a failure and leaves the cache
                // unchanged, although the setting was sent.
                if (resp != null && resp.faultNo == 0) {
                    if (action == 1) {
                        liveVideoService.setFlag(value);
                    }
                    if (stopSend) {
                        //resume live video
                        Response resumeResp = liveVideoService.sendLiveControl(camera, "1");
                        if (resumeResp.faultNo != 0) {
                            return resumeResp.faultNo;
                        }
                        toggleRecord(true, false);
                    }
                    return 0;
                }
                // On refusal the stream is resumed too, but any fault from the resume is ignored
                // and the setting's own fault is returned. An action that no branch handles leaves
                // resp null and yields -1.
                if (stopSend) {
                    //resume live video, which was stopped for the refused setting too
                    liveVideoService.sendLiveControl(camera, "1");
                    toggleRecord(true, false);
                }
                return resp != null ? resp.faultNo : -1;
            }

            @Override
            protected void onPreExecute() {
                // Only the record action locks its button. handleResult re-enables it.
                if (action == 13) {
                    recordButton.setEnabled(false);
                }
            }

            protected void handleResult(Integer faultNo) {
                // busy is cleared and any open popup closed first, whatever the outcome.
                busy = false;
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                // Only a zero fault updates the cache. Actions 4 and 5 store the chosen table
                // entry back into camera.params; for example, action 4 with value 1 stores the
                // parsed captureSizeValues[1]. The toggles flip their deviceBase flag and icon.
                if (faultNo == 0) {
                    if (action == 4) {
                        camera.params.captureSize = Integer.parseInt(NvtSettingDeviceParamsFragment.captureSizeValues[value]);
                    } else if (action == 5) {
                        camera.params.qualityLevel = Integer.valueOf(NvtSettingDeviceParamsFragment.qualityValues[value]);
                    } else if (action == 9) {
                        deviceBase.soundEnabled = !deviceBase.soundEnabled;
                        micMenu.setImageResource(deviceBase.soundEnabled ? R.drawable.player_sel_mic_on : R.drawable.player_sel_mic_off);
                    } else if (action == 11) {
                        deviceBase.dateImprintOn = !deviceBase.dateImprintOn;
                        dateImprintView.setImageResource(deviceBase.dateImprintOn ? R.drawable.player_data_imprint_on : R.drawable.player_data_imprint_off);
                    } else if (action == 10) {
                        deviceBase.motionDetectOn = !deviceBase.motionDetectOn;
                        motionDetectView.setImageResource(deviceBase.motionDetectOn ? R.drawable.player_motion_det_btn_on : R.drawable.player_motion_det_btn_off);
                    } else if (action == 12) {
                        deviceBase.wdrSwitch = !deviceBase.wdrSwitch;
                        wdrView.setImageResource(deviceBase.wdrSwitch ? R.drawable.player_wdr_on : R.drawable.player_wdr_off);
                    } else if (action == 13) {
                        recordButton.setImageResource(R.drawable.player_sel_rec);
                    }
                    ToastUtil.showShortRes(R.string.comm_msg_set_success);
                } else {
                    // For recording, fault -11 is reported as a full SD card, and every other
                    // fault as a generic failure.
                    if(action == 13 && faultNo == -11){
                        ToastUtil.showShortRes(R.string.storage_con_dev_sdcard_full);
                    } else {
                        ToastUtil.showShortRes(R.string.comm_msg_set_failed);
                    }
                }
                if (action == 13) {
                    recordButton.setEnabled(true);
                }
            }
        });
    }

    @Override
    public boolean onMessage(int what, Object obj) {
        // Toasts are posted through messageHandler so they run on that handler's thread.
        // toggleRecord blocks the calling thread for up to three seconds.
        switch (what) {
            // The first two codes send start or stop to the device. The last three only reopen the
            // stream without sending anything, and two of them also mark the record state stopped.
            case 589826:
                toggleRecord(true, true);
                break;
            case 589825:
                toggleRecord(false, true);
                break;
            case 589827:
                toggleRecord(true, false);
                camera.recordState.setStopped();
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showShortRes(R.string.storage_con_dev_sdcard_full);
                    }
                });
                break;
            case 589828:
                toggleRecord(true, false);
                camera.recordState.setStopped();
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showShortRes(R.string.storage_con_dev_sdcard_writer_err);
                    }
                });
                break;
            case 589829:
                toggleRecord(false, false);
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showShortRes(R.string.storage_con_dev_sdcard_writer_slow);
                    }
                });
                break;
            default:
                break;
        }
        // Returns false in every case.
        return false;
    }

    /**
     * With view true it sends controlRecording (1 to start, 0 to stop) and returns that response.
     * With view false it sends nothing, waits one second and returns a new Response. Either way it
     * then reopens mediaUrl at the current seek step and waits two seconds; a PlayerException
     * skips that wait and is dropped.
     */
    private Response toggleRecord(boolean flag, boolean view) {
        player.prepare();
        Response resp = new Response();
        if (view) {
            resp = liveVideoService.controlRecording(camera, flag ? 1 : 0);
        } else {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Logger.error("NvtLiveMediaCtrller", e);
            }
        }
        try {
            player.openFile(mediaUrl, getSeekStep());
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Logger.error("NvtLiveMediaCtrller", e);
            }
        } catch (PlayerException e) {
        }
        return resp;
    }

    @Override
    public void release() {
        // Removes every code registered in setupControls, after the base release.
        super.release();
        SdkCore.getInstance().deviceMgr.unregisterAll(this);
    }
}
