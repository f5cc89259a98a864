/*
 * Drives the on-screen controls shared by live view and recorded playback of a camera. It wires up
 * buttons, a time seekbar, a cover-flow strip of thumbnails and an optional crop range bar, and
 * turns user actions into device commands. Playback file lists arrive through refreshData,
 * switchDevice or handler message 15 and all pass through setPlaybackFiles, which feeds the
 * seekbar, the crop bar and the duration totals. Thumbnail lists arrive through onThumbsUpdated
 * and fill the strip, with an extra live entry at the end. The thumbMode flag switches progress
 * updates, seeking, hiding and layout into a thumbnail-browsing state. Device settings are read
 * and written on background AsyncTasks, and their onPostExecute updates deviceBase and the icons
 * on the UI thread.
 */
package com.bririrex.app.ui.player;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.ddsport.sportfile.SportFileUtils;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.device.DeviceParamInfo;
import com.bririrex.app.sdk.bz.device.DeviceMaps;
import com.bririrex.app.sdk.bz.devicehandler.DeviceStateUtil;
import com.bririrex.app.sdk.bz.gps.model.GpsCounter;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.bz.playback.model.ChunkInfo;
import com.bririrex.app.sdk.live.msg.file.PlaybackFileInfo;
import com.bririrex.app.sdk.live.msg.event.PlayerEventListener;
import com.bririrex.app.sdk.live.msg.event.ThumbCacheManager;
import com.bririrex.app.sdk.bz.res.model.DeviceResInfo;
import com.bririrex.app.sdk.bz.res.model.ResListKeys;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.callback.Converter;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.transport.message.JsonResponse;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.SdCardUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.AbsPlayerActivity;
import com.bririrex.app.ui.activity.DeviceSettingActivity;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.activity.PlaybackVideoListActivity;
import com.bririrex.app.ui.activity.VideoCropActivity;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.OverlayState;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.CheckListAdapter;
import com.bririrex.app.ui.widget.PopupHelper;
import com.bririrex.app.ui.widget.TimeSeekbar;
import com.bririrex.app.ui.widget.coverflow.CoverFlow;
import com.bririrex.app.ui.widget.coverflow.CoverFlowAdapter;
import com.bririrex.app.ui.widget.dialog.BottomDialog;
import com.bririrex.app.ui.widget.dialog.ShareCameraDialog;
import com.bririrex.app.ui.widget.seekbar.TimeCropSeekBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 主要功能：直播、录像回放共用此控制器（用于加载适配的控制布局，事件响应，数据刷新及渲染，交互状态提示）
 * <p>
 * 父类：{@link AbsMediaController}
 */
public class LiveMediaController extends AbsMediaController implements ThumbCacheManager.ThumbListener, MsgListener {
    protected ImageView cropButton;
    protected ImageView downFileButton;
    private CoverFlow playbackFlow;
    private CoverFlowAdapter thumbAdapter;
    private ImageView displayModeBtn, videoQualityBtn, videoCropBtn;
    private ImageView picOnVideoBtn;
    private View contentArea, controlBarLayout, rightMenuLayout, flowOutLayout;
    private ImageView thumbCloseBtn;
    /**
     * True while the thumbnail strip replaces the content area. It is only ever changed in
     * setThumbFlowVisible. updateProgress, seekToTime, scheduleRefresh, scheduleHide,
     * updateLayoutParams and hideWithCallback all branch on it, so flipping it anywhere else would
     * leave the layout and the refresh loop out of step.
     */
    private boolean thumbMode = false;
    private TextView qualityText;
    private LinearLayout qualitySelectLayout;
    /**
     * Thumbnail chosen in the strip while thumbMode is on. applyThumbSelection turns it into a
     * seek. It is reset to null after that seek, on every applyVisibility call, and when
     * setThumbMode leaves thumb mode.
     */
    private ThumbCacheManager.ThumbInfo selectedThumb = null;
    private PopupWindow h265Popup;
    private ImageView stopShareBtn, shareCameraBtn, shareLine, h265WarnIcon;
    private View centerLine;
    /**
     * May be null or empty, and both cases disable the progress seekbar. The list is kept by
     * reference, but handleMsg case 15 hands in its own copy.
     */
    private List<PlaybackFileInfo> playbackFiles;
    /**
     * Gates thumb mode and the crop buttons. setPlaybackFiles and onPlayerStateChanged derive it
     * from playbackFiles, while onThumbsUpdated derives it from the thumbnail count, so whichever
     * of these ran last decides its value.
     */
    private boolean hasPlaybackData = false;
    private long firstFileStart = 0;
    /**
     * Sum of the files' duration fields. It is only maintained when
     * DeviceUtils.showsPlaybackDuration is true for the current device. showTime multiplies it by
     * 1000 before formatting, so it is treated as seconds.
     */
    private long totalPlaybackDuration = 0;
    /**
     * Pixel sizes read once in initViews. updateLayoutParams uses them to size the root view in
     * portrait.
     */
    private int statusBarHeight, gpsLayoutHeight, titleHeight;
    private FrameVerticalShowView frameVerticalShowView;
    /**
     * Set when the user closes the H.265 popup through its icon. While it is true, showH265Warning
     * shows nothing. Tapping the icon again while no popup is showing clears it.
     */
    private boolean h265WarnDismissed = false;

    public LiveMediaController(AbsActionbarActivity activity, AbsMediaPlayer ctrller, View anchor) {
        super(activity, ctrller, anchor);
    }


    @Override
    protected void initViews() {
        // Runs first because every lookup below reads rootView and inherited widgets such as
        // progressSeekBar.
        super.initViews();
        // The chained assignments store one view in two fields: the inherited cropLayout and
        // timeCropSeekBar, and the local videoCropBtn and seekBarCrop.
        cropLayout = videoCropBtn = rootView.findViewById(R.id.video_crop_btn);
        timeCropSeekBar = seekBarCrop = rootView.findViewById(R.id.crop_seekbar_lay);
        // Crop range listeners are bound only when cropping is enabled and the layout contains the
        // crop bar. Later crop calls check the same pair of conditions.
        if (cropEnabled && seekBarCrop != null) {
            bindCropSeekBar();
        }
        videoCropBtn.setOnClickListener(this);

        contentArea = rootView.findViewById(R.id.content_area_layout);
        controlBarLayout = rootView.findViewById(R.id.control_bar_lay);
        rightMenuLayout = rootView.findViewById(R.id.ctrl_menu_right);
        seekLayout = rootView.findViewById(R.id.paly_seekbar_lay);

        centerLine = rootView.findViewById(R.id.center_vertical_line);
        // thumb cover flow
        flowOutLayout = rootView.findViewById(R.id.playback_flow_out);
        thumbCloseBtn = rootView.findViewById(R.id.thumb_close);
        thumbCloseBtn.setOnClickListener(this);
        playbackFlow = rootView.findViewById(R.id.playback_flow);
        thumbAdapter = new CoverFlowAdapter(activity);
        thumbAdapter.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Thumbnail size is set before the adapter is attached, so the first layout already uses a
        // size that fits the orientation.
        updateThumbImgSize();
        playbackFlow.setAdapter(thumbAdapter);
        // Subscribes to the current device's task manager. switchDevice moves this subscription to
        // the new device's manager, and onReady removes it.
        deviceTaskManager.addListener(this, true);
        // Both SDK event ids are delivered to onMessage below, and onReady unregisters them with
        // unregisterAll.
        SdkCore.getInstance().liveMgr.register(264450, this);
        SdkCore.getInstance().deviceMgr.register(265221, this);
        playbackFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a tap on the item already centred (the selected position) commits the
                // choice and hides the controls. Taps on other items do nothing here.
                if (position >= 0 && position == playbackFlow.getSelectedItemPosition()) {
                    applyThumbSelection();
                    hide(true);
                    if (cropEnabled && seekBarCrop != null) {
                        seekBarCrop.dismissCtrlPopups();
                    }
                }
            }
        });
        playbackFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each interaction with the strip resets the inherited idleCount, the same reset
                // done by the change and outer-layout listeners below.
                idleCount = 0;
                Object selected = playbackFlow.getSelectedItem();
                // Selections only drive a preview seek while thumbMode is on. Programmatic
                // setSelection calls made outside thumb mode therefore send nothing.
                if (selected != null && thumbMode) {
                    selectedThumb = (ThumbCacheManager.ThumbInfo) selected;
                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    // The last item is the live entry appended by onThumbsUpdated, so it sends
                    // Integer.MAX_VALUE, the live marker that showTime also checks. Every other
                    // item sends its time divided by 1000. For example, a thumb at 90000 ms sends
                    // arg1 = 90.
                    if (position < playbackFlow.getCount() - 1) {
                        msg.arg1 = (int) (selectedThumb.time / 1000L);
                    } else {
                        msg.arg1 = Integer.MAX_VALUE;
                    }
                    msg.arg2 = 0;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                idleCount = 0;
            }
        });
        playbackFlow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // On touch-down the crop popups are closed. On touch-up, when cropping is enabled,
                // the crop bar is shown and the plain seek layout is made invisible. Returning
                // false leaves scrolling and item clicks to the cover flow itself.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    seekBarCrop.dismissCtrlPopups();
                    refreshControls();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP && cropEnabled && seekBarCrop != null) {
                    seekBarCrop.setVisibility(View.VISIBLE);
                    seekLayout.setVisibility(View.INVISIBLE);
                    refreshControls();
                }
                return false;
            }
        });
        playbackFlow.changeListener = new CoverFlow.ChangeListener() {

            @Override
            public void onChange() {
                idleCount = 0;
            }
        };
        flowOutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idleCount = 0;
            }
        });
        picOnVideoBtn = rootView.findViewById(R.id.menu_pic_on_video);
        picOnVideoBtn.setOnClickListener(this);
        displayModeBtn = rootView.findViewById(R.id.menu_display_mode);
        displayModeBtn.setOnClickListener(this);
        videoQualityBtn = rootView.findViewById(R.id.menu_videoquality);
        videoQualityBtn.setOnClickListener(this);

        cropButton = rootView.findViewById(R.id.menu_player_crop_btn);
        cropButton.setOnClickListener(this);

        downFileButton = rootView.findViewById(R.id.menu_down_file);
        downFileButton.setOnClickListener(this);

        cropLayout2k = rootView.findViewById(R.id.menu_palyback_2k_crop_btn);
        cropLayout2k.setOnClickListener(this);
        qualitySelectLayout = rootView.findViewById(R.id.menu_palyback_2k_select_qualitvideo);
        qualitySelectLayout.setOnClickListener(this);
        qualityText = rootView.findViewById(R.id.menu_palyback_qualitvideo_tv);
        updateQualityText();

        stopShareBtn = rootView.findViewById(R.id.stop_share_btn);
        stopShareBtn.setOnClickListener(this);
        shareCameraBtn = rootView.findViewById(R.id.menu_share_camera);
        shareCameraBtn.setOnClickListener(this);
        shareLine = rootView.findViewById(R.id.share_line);

        // custom seekbar
        ((TimeSeekbar) progressSeekBar).setAllowTouchListener(new TimeSeekbar.TouchAllowListener() {

            @Override
            public boolean allowTouch() {
                // Seekbar dragging is refused, with a toast, while the device's SD card is being
                // formatted. Otherwise the drag is allowed.
                boolean rst = true;
                // When the current device is the post camera, state is read from the camera object
                // itself; otherwise it is read from the current device. The same choice is
                // repeated throughout the class wherever mCbdev or dev appears.
                Device mCbdev = camera.getCurrentDev().isPostCam()
                        ? camera : camera.getCurrentDev();

                if (mCbdev.wifiInfo.isSDcardFormating) {
                    ToastUtil.showShortRes(R.string.storage_con_dev_sdcard_format_disallow);
                    rst = false;
                }
                return rst;
            }
        });
        // Button visibility is set before the settings query so hidden buttons stay hidden.
        // loadDeviceSettings then fills in the icons asynchronously.
        updateMenuVisibility();
        loadDeviceSettings();
        // The status bar height is looked up by name in the android package. Only its pixel value
        // is kept, for the portrait height calculation in updateLayoutParams.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);

        gpsLayoutHeight = (int) activity.getResources().getDimension(R.dimen.player_live_vertical_gps_layout_height);
        titleHeight = (int) activity.getResources().getDimension(R.dimen.player_live_vertical_title_height);

        h265WarnIcon = rootView.findViewById(R.id.iv_h265_warn);
        h265WarnIcon.setOnClickListener(this);


    }

    @Override
    public void refreshData() {
        super.refreshData();
        // Refreshes the playback list for whichever device is current. The same list path as
        // switchDevice is used, so the seekbar and crop bar are rebuilt too.
        setPlaybackFiles(SdkCore.getInstance().liveMgr.getPlaybackList(camera.getCurrentDev()));
    }

    /**
     * 更新录像清晰度
     */
    private void updateQualityText() {
        // Shows the ND or HD label according to deviceBase.ndQuality. This runs in initViews, on
        // the handler after onMessage event 265221, and the popup list in onClick sets the same
        // labels directly.
        if (deviceBase.ndQuality) {
            qualityText.setText(R.string.palyer_2k_palyback_qualit_of_nd);
        } else {
            qualityText.setText(R.string.palyer_2k_palyback_qualit_of_hd);
        }
    }

    @Override
    public void switchDevice() {
        Logger.d("VyLiveMediaCtrller", "switchDev");

        if (camera != null) {
            // Unsubscribes from the old device's manager before the reference is replaced. Without
            // this, events for the previous device would keep reaching this controller.
            deviceTaskManager.removeListener(this);
            deviceTaskManager = SdkCore.getInstance().liveMgr.getDeviceController(camera.getCurrentDev());

            if (camera.getCurrentDev().isPostCam()) {
                deviceBase = camera.params;
            } else {
                deviceBase = camera.getCurrentDev().params;
            }
            // Saves the wall time under the current progress before the file list changes, because
            // the seekbar maps progress to time through its data source. After the new list is
            // set, the same time is mapped back to a progress value, so the thumb stays at the
            // same moment even though its position on the bar may move.
            long target = ((TimeSeekbar) progressSeekBar).getTimeByProgress(currentProgress);

            setPlaybackFiles(SdkCore.getInstance().liveMgr.getPlaybackList(camera.getCurrentDev()));

            Logger.d("VyLiveMediaCtrller", "before update lastSetPlayedProgress = " + currentProgress + ", time = " + target);
            currentProgress = ((TimeSeekbar) progressSeekBar).getProgressByDate(target);
            progressSeekBar.setProgress(currentProgress);
            Logger.d("VyLiveMediaCtrller", "after update lastSetPlayedProgress = " + currentProgress + ", " + TimeUtils.formatTime(target * 1000L, false));

            // The manager is fetched again after the list update, and only then is the listener
            // added.
            deviceTaskManager = SdkCore.getInstance().liveMgr.getDeviceController(camera.getCurrentDev());
            deviceTaskManager.addListener(this, true);

            loadDeviceSettings();
            if (playbackDataController != null) {
                playbackDataController.setMode(mode);
            }

            // Closes any dialog, popup or thumb mode left over from the previous device, using the
            // same layered logic as the close button.
            hideWithCallback(true, null);

        }
    }

    private void updateMenuVisibility() {

        if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_NE) {
            picOnVideoBtn.setVisibility(View.GONE);
            videoQualityBtn.setVisibility(View.GONE);
            displayModeBtn.setVisibility(View.GONE);
        }
        // Lens type 1 and the phone-decoding mode both hide the display-mode button.
        // onStatusChanged applies the same rule on every rotation.
        if (DeviceUtils.getLensType(camera.model) == 1 || PhoneManager.enabled) {
            displayModeBtn.setVisibility(View.GONE);
        }
        updatePicOnVideoState();
    }

    private void updatePicOnVideoState() {
        // Despite its name, this helper resets display mode. With PhoneManager enabled and a
        // non-zero display mode, it sends action 3 with value 0, which setDeviceParam saves as
        // display_mode 0 and then mirrors into deviceBase.
        if (PhoneManager.enabled && deviceBase.displayMode != 0) {
            setDeviceParam(3, 0, null);
        }
    }

    /**
     * 调整共享按钮的显示
     */
    public void refreshShareViews() {
        // Both branches set the stop-share button to GONE, so it is hidden whatever isSharing
        // returns.
        if (camera.vodDevice.isSharing()) {
            stopShareBtn.setVisibility(View.GONE);
        } else {
            stopShareBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void handleMsg(Message msg) {
        super.handleMsg(msg);
        switch (msg.what) {
            case 15: // 更新回放文件列表
                // A null payload clears the list, which disables the seekbar. A non-null payload
                // is copied into a new ArrayList first, so later changes to the sender's list do
                // not reach the controller.
                if (msg.obj != null) {
                    List<PlaybackFileInfo> files = new ArrayList<>();
                    files.addAll((List<PlaybackFileInfo>) msg.obj);
                    setPlaybackFiles(files);
                } else {
                    setPlaybackFiles((List<PlaybackFileInfo>) null);
                }

                break;
            case 16:
                if (msg.obj != null) {
                    try {
                        // The payload is a decimal string of seconds. Parse or cast failures are
                        // logged and dropped. seekToTime below also ignores the request while
                        // thumb mode is on.
                        seekToTime(Long.parseLong((String) msg.obj));
                    } catch (Exception e) {
                        Logger.e("VyLiveMediaCtrller", e);
                    }
                }
                break;
            case 17:
                if (msg.obj != null) {
                    if (camera != null) {
                        Logger.d("VyLiveMediaCtrller", "CMD_PLAYBACK_STATUS_UPDATE mdev = " + camera.toString());
                    } else {
                        Logger.d("VyLiveMediaCtrller", "CMD_PLAYBACK_STATUS_UPDATE mdev == null ");
                    }

                    if (((PlayerEventListener.PlayMode) msg.obj).listener != null) {
                        Logger.d("VyLiveMediaCtrller", "CMD_PLAYBACK_STATUS_UPDATE ((PLAYBACK_STATUS) msg.obj).dev = " + ((PlayerEventListener.PlayMode) msg.obj).listener);
                    } else {
                        Logger.d("VyLiveMediaCtrller", "CMD_PLAYBACK_STATUS_UPDATE ((PLAYBACK_STATUS) msg.obj).dev == null ");
                    }
                    // The play-mode update is applied only when it targets the current device. On
                    // dual-camera devices it is applied regardless of which device sent it.
                    if (camera != null && (camera.getCurrentDev().equals(((PlayerEventListener.PlayMode) msg.obj).listener)
                            || camera.isDualCam())) {
                        applyPlayMode((PlayerEventListener.PlayMode) msg.obj, true);
                    } else {
                        Logger.d("VyLiveMediaCtrller", "mdev == null || !mdev.getCurrentDev().equals(((PLAYBACK_STATUS) msg.obj).dev)");
                    }
                }
                break;
            case 4098:
                if (msg.obj != null) {
                    Bundle data = (Bundle) msg.obj;
                    String chunkUrl = data.getString("url");
                    // 找到对应时间的chunk
                    ChunkInfo chunkInfo = playbackDataController.findChunk(chunkUrl);
                    // When the URL matches no chunk, the current URL is cleared and the duration
                    // is set to Integer.MAX_VALUE, the same live marker used by the thumb strip. A
                    // matching chunk sets the duration to the chunk's time and dispatches event
                    // 851971 with playback mode when mode is 2, otherwise live mode.
                    if (chunkInfo == null) {
                        playbackDataController.clearCurrentUrl();
                        setDuration(2147483647L, 0L);
                    } else {
                        setDuration(chunkInfo.time, 0L);
                        liveVideoService.dispatch(851971, (mode == 2 ? PlayerEventListener.PlayMode.playback : PlayerEventListener.PlayMode.live));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected int getPauseIconRes() {
        return R.drawable.player_sel_slide_pause;
    }

    @Override
    protected int getPlayIconRes() {
        return R.drawable.player_sel_slide_play;
    }

    private void loadDeviceSettings() {
        TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {
            // The target device is captured when the task is created, on the calling thread. A
            // device switch during the query therefore does not redirect it.
            Device mCbdev = camera.getCurrentDev().isPostCam() ? camera : camera.getCurrentDev();

            @Override
            protected Integer doInBackground(Object... params) {

                // These are the keys that applyDeviceSettings reads back. Adding a key here
                // without parsing it there leaves the value unused.
                String[] cmd = {
                        "wdr_enable",
                        "image_quality",
                        "mic_switch",
                        "event_before_time",
                        "event_after_time",
                        "display_mode",
                        "video_download_mode",
                        "tar_download_mode",
                        "video_codec",
                        "record_resolution"

                };
                Response response = cmdSender.queryParams(mCbdev, cmd);
                // deviceBase is changed only on a zero fault number, and that change happens on
                // the background thread. The icons are updated later, in onPostExecute, only for
                // the same zero result.
                if (response.faultNo == 0) {
                    applyDeviceSettings(response);
                }
                return response.faultNo;
            }

            @Override
            protected void onPostExecute(Integer rst) {
                if (rst == 0) {
                    // set controls
                    micMenu.setImageResource(deviceBase.soundEnabled ? R.drawable.player_sel_mic_on : R.drawable.player_sel_mic_off);
                    // The picture-with-video icon shows its normal state only when both event
                    // times are 0. Any non-zero pair shows the pressed state, matching the 5/5
                    // toggle in onClick.
                    boolean timeVH = deviceBase.eventBefore == deviceBase.eventAfter && deviceBase.eventBefore == 0;

                    picOnVideoBtn.setImageResource(timeVH ? R.drawable.player_videoandpic_btn_nor : R.drawable.player_videoandpic_btn_pre);
                    if (deviceBase.displayMode == 0) {
                        displayModeBtn.setImageResource(R.drawable.player_sel_displaymode_16_9);
                    } else {
                        displayModeBtn.setImageResource(R.drawable.player_sel_displaymode_24_10);
                    }

                    // A post camera without multi-side support always shows the 16:9 icon,
                    // whatever displayMode holds.
                    if (!DeviceUtils.isMultiSideSupported(camera) && camera.getCurrentDev().isPostCam()) {
                        displayModeBtn.setImageResource(R.drawable.player_sel_displaymode_16_9);
                    }

                    // Quality icon selection works like this. customQuality devices use
                    // resolveQualityIconFor, falling back to FHD when it returns 0. Otherwise the
                    // top tier is picked from the resolution class and then stepped down by
                    // imageQuality. For example, a 2k device with quality 1 shows FHD, and a
                    // device that is neither 2k nor 1296p with quality 2 shows SD.
                    int resource = R.drawable.player_sel_videoquality_fhd;
                    int resId;
                    if (camera.getCurrentDev().params.customQuality) {
                        resId = resolveQualityIconFor(camera.getCurrentDev(), deviceBase.imageQuality);
                        if (resId == 0) {
                            resId = R.drawable.player_sel_videoquality_fhd;
                        }
                    } else if (camera.getCurrentDev().is2kPlus()) {
                        resId = R.drawable.player_sel_videoquality_2k_plus;
                        if (deviceBase.imageQuality == 1) {
                            resId = R.drawable.player_sel_videoquality_2k;
                        } else if (deviceBase.imageQuality == 2) {
                            resId = R.drawable.player_sel_videoquality_fhd;
                        }
                    } else if (!mCbdev.is2k() && !mCbdev.is1296p()) {
                        resId = R.drawable.player_sel_videoquality_fhd;
                        if (deviceBase.imageQuality == 1) {
                            resId = R.drawable.player_sel_videoquality_hd;
                        } else if (deviceBase.imageQuality == 2) {
                            resId = R.drawable.player_sel_videoquality_sd;
                        }
                    } else {
                        if (mCbdev.is2k()) {
                            resId = R.drawable.player_sel_videoquality_2k;
                        } else {
                            resId = R.drawable.player_sel_videoquality_1296p;
                        }
                        if (deviceBase.imageQuality == 1) {
                            resId = R.drawable.player_sel_videoquality_fhd;
                        } else if (deviceBase.imageQuality == 2) {
                            resId = R.drawable.player_sel_videoquality_hd;
                        }
                    }
                    // The post camera always shows the HD icon, so the value computed above is
                    // used only for the main device.
                    if (!camera.getCurrentDev().isPostCam()) {
                        resource = resId;
                    } else {
                        resource = R.drawable.player_sel_videoquality_hd;
                    }

                    videoQualityBtn.setImageResource(resource);

                }
            }
        });
    }

    /**
     * Copies the query result into deviceBase. The cast assumes a JsonResponse. optInt gives 0 for
     * a missing number field, so missing event times or display mode read as 0. Strings are mapped
     * through parallel arrays: for image_quality, "high", "middle" and "low" become 0, 1 and 2.
     */
    private void applyDeviceSettings(Response response) {
        // apply device settings.
        JSONObject json = JsonUtils.safe(((JsonResponse) response).json);
        // prealarm time
        deviceBase.eventBefore = json.optInt("event_before_time");
        // lapse time
        deviceBase.eventAfter = json.optInt("event_after_time");
        // use value to index
        deviceBase.imageQuality = JsonUtils.jsonItemToInt(json, "image_quality", new String[]{"high", "middle", "low"}, new int[]{0, 1, 2});
        // wdr
        deviceBase.wdrSwitch = JsonUtils.jsonItemEquals(json, "wdr_enable", "on");
        // mic
        deviceBase.soundEnabled = JsonUtils.jsonItemEquals(json, "mic_switch", "on");
        // display mode
        deviceBase.displayMode = json.optInt("display_mode");
        // Download modes and codec use the same mapping, with "na" as 0. For video_codec, "h265"
        // becomes 1, which is the value the H.265 hint in onClick tests for.
        deviceBase.videoDownMode = JsonUtils.jsonItemToInt(json, "video_download_mode", new String[]{"na", "single", "cut"}, new int[]{0, 1, 2});
        deviceBase.tarDownMode = JsonUtils.jsonItemToInt(json, "tar_download_mode", new String[]{"na", "single", "tgz", "privateformat"}, new int[]{0, 1, 2, 3});
        deviceBase.videoCodec = JsonUtils.jsonItemToInt(json, "video_codec", new String[]{"na", "h265", "h264"}, new int[]{0, 1, 2});
        String resolution = json.optString("record_resolution");
        deviceBase.setResolution(resolution);
    }

    @Override
    public void onSeekStart(SeekBar seekBar) {
        super.onSeekStart(seekBar);
        // Seeking hides both the H.265 icon and its popup. It then asks for thumb mode without a
        // seek-time update and without a toast.
        View view = rootView.findViewById(R.id.iv_h265_warn);
        view.setVisibility(View.GONE);
        dismissH265Warning();
        setThumbMode(true, false, false);

    }

    @Override
    public void onSeekStop(SeekBar seekBar) {
        int seekTime = seekBar.getProgress();
        Log.v("VyLiveMediaCtrller", "seek bar end...................." + seekTime);
        Device mCbdev = camera.getCurrentDev().isPostCam()
                ? camera : camera.getCurrentDev();
        // When the device supports thumbnails and the strip has items, seekTo gets false as its
        // last argument; otherwise it gets true. The position is always the bar's progress, and -1
        // is passed for the time.
        if (mCbdev.streamConfig.thumbSupported
                && playbackFlow.getCount() > 0) {
            seekTo(seekTime, -1L, false);
        } else {
            seekTo(seekTime, -1L, true);
        }
    }

    private void applyThumbSelection() {
        if (selectedThumb != null && playbackFlow.getCount() > 0) {

            if (Math.abs(selectedThumb.time / 1000L - lastSeekTime) <= 20L) {
            }

            // The target starts at the bar maximum, which is the live position. For a recorded
            // thumb it becomes the progress of lastSeekTime, falling back to the current progress
            // when that maps to 0 or below.
            int tempE = progressSeekBar.getMax();
            if (!selectedThumb.live) {
                tempE = ((TimeSeekbar) progressSeekBar).getProgressByTime(lastSeekTime);
                if (tempE <= 0) {
                    tempE = progressSeekBar.getProgress();
                }

                // the last live progress is just progressSeekBar.getMax() - 1
                if (tempE >= progressSeekBar.getMax()) {
                    tempE--;
                }
            }

            seekTo(tempE, lastSeekTime, true);
            setThumbMode(false, false, false);
        } else {
            // With no pending selection or an empty strip, the current bar position is simply
            // seeked again and thumb mode is left unchanged.
            seekTo(progressSeekBar.getProgress(), lastSeekTime, true);
        }
        selectedThumb = null;
    }

    public void updateThumbImgSize() {
        DisplayMetrics display = DisplayUtils.getDisplayMetrics(activity);
        int tempW = display.widthPixels;
        int tempH = display.heightPixels;
        int desCount;
        // Landscape fits 8 thumbs across the longer side, portrait fits 5 across the shorter side,
        // and height keeps a 160:96 ratio. Examples: a 1080x1920 portrait screen gives 216 px wide
        // and 216*96/160 = 129 px high; a 2400x1080 landscape screen gives 300 by 180.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int max = tempW >= tempH ? tempW : tempH;
            desCount = 8;
            tempW = max;
        } else {
            desCount = 5;
            if (tempW > tempH) {
                tempW = tempH;
                desCount = 5;
            }
        }
        int desWidth = tempW / desCount;
        int desHeight = desWidth * 96 / 160;

        if (thumbAdapter != null) {
            Logger.d("VyLiveMediaCtrller", "updateThumbImgSize,width:" + desWidth + ",desHeight:" + desHeight);
            thumbAdapter.setImageSize(desWidth, desHeight);
        }
    }

    @Override
    protected void showTime(TextView tv, long time, int action) {
        Logger.d("VyLiveMediaCtrller", "updateTextViewWithTimeFormat totalSecond :" + time);
        // A time of 0 leaves the view untouched. Any other value becomes lastSeekTime, which
        // applyThumbSelection and onShow read.
        if (time != 0) {
            timeCurrentLayout.setVisibility(View.VISIBLE);
            lastSeekTime = time;
            // The live marker Integer.MAX_VALUE, or a value equal to the bar maximum, shows the
            // live label. It also selects the last (live) thumb and pins the bar to its end.
            if (time == Integer.MAX_VALUE || time == progressSeekBar.getMax()) {
                tv.setText(activity.getResources().getString(R.string.play_mode_live));

                playbackFlow.setSelection(playbackFlow.getCount() - 1);
                progressSeekBar.setProgress(progressSeekBar.getMax());
                if (cropEnabled && seekBarCrop != null) {
                    seekBarCrop.setProgressMax(landscape);
                }
            } else {
                // In the recorded case the crop bar follows the selected thumb's time, converted
                // from milliseconds to seconds.
                if (cropEnabled && seekBarCrop != null) {
                    Object thumb = playbackFlow.getSelectedItem();
                    if (thumb != null) {
                        lastSeekSeconds = ((ThumbCacheManager.ThumbInfo) thumb).time / 1000L;
                        seekBarCrop.setProgressByTime(lastSeekSeconds);
                    }
                }
                long currentTime = Math.abs(time);
                if (DeviceUtils.showsPlaybackDuration(camera.getCurrentDev())) {
                    // Progress times the seekbar's getDatePrec gives elapsed seconds, clamped to
                    // one below the total. For example, progress 30 with precision 2 gives 60;
                    // with a 50-second total it becomes 49, so formatElapsed(49000) is shown over
                    // formatElapsed(50000). A zero total shows an empty string.
                    if (totalPlaybackDuration > 0) {
                        long currTime = progressSeekBar.getProgress();
                        currTime *= (((TimeSeekbar) progressSeekBar).getDatePrec());
                        if (currTime >= totalPlaybackDuration) {
                            currTime = totalPlaybackDuration - 1;
                        }

                        tv.setText(TimeUtils.formatElapsed(currTime * 1000L)
                                + "/" + TimeUtils.formatElapsed(totalPlaybackDuration * 1000L));
                    } else {
                        tv.setText("");
                    }
                } else {
                    tv.setText(TimeUtils.formatTime(currentTime * 1000L, false));
                }
                // Action 1 moves the strip to the thumb nearest the time, unless the device
                // controller reports busy. When indexOfNearest returns Integer.MAX_VALUE, the call
                // repeats with that value, which takes the live branch above, so the recursion
                // stops after one level.
                if (action == 1) {
                    Device mCbdev = camera.getCurrentDev().isPostCam()
                            ? camera : camera.getCurrentDev();
                    if (!SdkCore.getInstance().liveMgr.getDeviceController(mCbdev).busy) {
                        if (playbackFlow.getCount() > 0) {
                            playbackFlow.getSelectedItemPosition();
                            int pos = deviceTaskManager.indexOfNearest(currentTime * 1000L);
                            Logger.d("VyLiveMediaCtrller", "set thumb form bar pos is :" + pos);
                            if (pos == Integer.MAX_VALUE) {
                                showTime(tv, 2147483647L, action);
                            } else {
                                playbackFlow.setSelection(pos);
                            }
                        }
                    }
                } else if (action == 0) {
                    // Action 0 moves the bar to the time instead. A mapping of -1 means the time
                    // lies outside the bar's data, and the bar is left where it is.
                    int syncProgress = ((TimeSeekbar) progressSeekBar).getProgressByTime(currentTime);
                    if (syncProgress != -1) {
                        progressSeekBar.setProgress(syncProgress);
                    } else {
                        Logger.d("VyLiveMediaCtrller", "syncProgress == -1, not setProgress.");
                    }
                }
            }
        }
    }

    private void showSeekTime(long time, int progress) {
        // time is in seconds, hence the multiplication by 1000 for both formatting and the thumb
        // lookup. When indexOfNearest returns Integer.MAX_VALUE, live is shown; otherwise the
        // thumb and the given progress are applied.
        seekTimeText.setText(TimeUtils.formatTime(time * 1000L, false));

        // set thumb
        int pos = deviceTaskManager.indexOfNearest(time * 1000L);
        if (pos == Integer.MAX_VALUE) {
            seekTimeText.setText(activity.getResources().getString(R.string.play_mode_live));
            playbackFlow.setSelection(playbackFlow.getCount() - 1);
            progressSeekBar.setProgress(progressSeekBar.getMax());
        } else {
            playbackFlow.setSelection(pos);
            progressSeekBar.setProgress(progress);
        }
    }

    /**
     * Called right after setPlaybackFiles stores the list, so the field checked here and the
     * parameter iterated are the same list. Example: durations 60, 120 and 30 give a total of 210,
     * and firstFileStart is the first file's startTime.
     */
    private void updatePlaybackDuration(List<PlaybackFileInfo> playbackFiles) {
        // get duration of playback files
        if (this.playbackFiles == null || this.playbackFiles.size() == 0) {
            firstFileStart = 0;
            totalPlaybackDuration = 0;
        } else {
            totalPlaybackDuration = 0;
            firstFileStart = this.playbackFiles.get(0).startTime;
            for (PlaybackFileInfo pf : playbackFiles) {
                totalPlaybackDuration += pf.duration;
            }
        }
    }

    public void setPlaybackFiles(List<PlaybackFileInfo> playbackFiles) {
        this.playbackFiles = playbackFiles;

        // The totals are only recomputed for devices that display playback duration. Other devices
        // keep whatever totals they already had.
        if (DeviceUtils.showsPlaybackDuration(camera.getCurrentDev())) {
            updatePlaybackDuration(playbackFiles);
        }
        // Before initViews has set up the seekbar, only the field is stored. An empty or null list
        // disables the bar, but it is still handed to the bar as its data source.
        if (progressSeekBar != null) {
            if (this.playbackFiles == null || this.playbackFiles.size() == 0) {
                progressSeekBar.setEnabled(false);
                hasPlaybackData = false;
                ((TimeSeekbar) progressSeekBar).setDataSource(playbackFiles);
            } else {
                ((TimeSeekbar) progressSeekBar).setDataSource(playbackFiles);
                progressSeekBar.setEnabled(true);
                hasPlaybackData = true;
            }
            setCropDataSource(playbackFiles);
            setThumbRefreshing(false);
        }
    }

    @Override
    protected void updateProgress() {
        // While browsing thumbnails, player progress ticks are dropped so the bar stays where the
        // user put it.
        if (!thumbMode)
            super.updateProgress();
    }

    @Override
    public void seekToTime(long timeInSeconds) {
        // External seek requests are likewise ignored in thumb mode.
        if (!thumbMode)
            super.seekToTime(timeInSeconds);

    }

    @Override
    protected void scheduleRefresh(boolean isDelay) {
        // In thumb mode the refresh only reposts message 3 after refreshInterval. Otherwise, when
        // not seeking, the bar advances one step capped at its maximum (999 becomes 1000, and 1000
        // stays 1000) before the base scheduling runs.
        if (thumbMode) {
            handler.sendEmptyMessageDelayed(3, refreshInterval);
        } else {
            if (!seeking) {
                progressSeekBar.setProgress(progressSeekBar.getProgress() + 1 > progressSeekBar.getMax() ?
                        progressSeekBar.getMax() : progressSeekBar.getProgress() + 1);
            }
            super.scheduleRefresh(isDelay);
        }
    }

    @Override
    protected void onPlayerStateChanged(AbsMediaPlayer.PlayerState state) {
        // super.onPlayerStateChanged runs twice, before and after the bar state is refreshed from the file
        // list.
        super.onPlayerStateChanged(state);
        // hasPlaybackData is recomputed from the file list here, overriding a value set from the
        // thumbnail count.
        if (this.playbackFiles == null || this.playbackFiles.size() == 0) {
            progressSeekBar.setEnabled(false);
            hasPlaybackData = false;
        } else {
            progressSeekBar.setEnabled(true);
            hasPlaybackData = true;
        }
        setThumbRefreshing(false);
        super.onPlayerStateChanged(state);
    }

    @Override
    public void onClick(View v) {
        // The base class handles shared ids first, and the cases below add behaviour for this
        // controller's own views.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.thumb_close:
                boolean h265SettingTip = false;
                // The H.265 hint is only considered when hideWithCallback returns false, meaning
                // it closed a dialog, thumb mode or a menu. Both branches require videoCodec 1 and
                // a PhoneManager decode level equal to zeroLevel. Portrait uses the view set
                // through setFrameVerticalShowView; landscape shows the icon and the popup.
                if (!hideWithCallback(true, null)) {
                    if (mode == 2 && camera.params.videoCodec == 1 && PhoneManager.decodeLevel == PhoneManager.zeroLevel && isPlaybackUrlValid()) {
                        h265SettingTip = true;
                    } else if (camera.params.videoCodec == 1 && PhoneManager.decodeLevel == PhoneManager.zeroLevel) {
                        h265SettingTip = true;
                    }
                    if (h265SettingTip) {
                        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            frameVerticalShowView.show();
                        } else {
                            h265WarnIcon.setVisibility(View.VISIBLE);
                            showH265Warning();
                        }


                    }

                }
                break;
            case R.id.stop_share_btn:
                onStopped();
                break;
            case R.id.menu_share_camera:
                onMenuReady();
                break;
            case R.id.menu_player_mic:
                // In this GlobalConfig variant the default user is synced on a background thread
                // first. The mic change is sent only when the camera is bound to the current user;
                // otherwise one of two toasts explains why not.
                if (GlobalConfig.isBeltetixCar()) {
                    // 麦克风先同步默认用户，然后发修改命令
                    TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Object... params) {
                            return syncDeviceUser();
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            if (!camera.isBindedToCurrentUser() && !camera.isBindedToOtherUser()) {
                                ToastUtil.showLongRes(R.string.device_setting_no_main_user_tip_text);
                            } else if (!camera.isBindedToCurrentUser() && camera.isBindedToOtherUser()) {
                                ToastUtil.showLongRes(R.string.device_setting_not_main_user_tip_text);
                            } else {
                                DeviceMaps param = new DeviceMaps();
                                // Sends the opposite of the current mic state.
                                // deviceBase.soundEnabled itself is flipped only after a
                                // successful save, in setDeviceParam's action 9 branch.
                                param.stringValues.put("mic_switch", deviceBase.soundEnabled ? "off" : "on");
                                setDeviceParam(9, 0, param);
                            }
                        }
                    });
                } else {
                    DeviceMaps param = new DeviceMaps();
                    param.stringValues.put("mic_switch", deviceBase.soundEnabled ? "off" : "on");
                    setDeviceParam(9, 0, param);
                }
                break;
            case R.id.player_menu_rec:
                toggleRecording();
                break;
            case R.id.iv_h265_warn:
                // The icon toggles the popup. Closing it sets the dismissed flag. Opening clears
                // the flag and shows the popup only when mode is not 1.
                if (h265Popup != null && h265Popup.isShowing()) {
                    h265WarnDismissed = true;
                    dismissH265Warning();
                } else {
                    h265WarnDismissed = false;
                    if (mode != 1) {
                        showH265Warning();
                    }
                }
                break;
            case R.id.menu_display_mode:
                // Ignored for a post camera without multi-side support, matching the fixed 16:9
                // icon.
                if (!DeviceUtils.isMultiSideSupported(camera) && camera.getCurrentDev().isPostCam()) {
                    break;
                }
                if (GlobalConfig.isBeltetixCar()) {
                    // 画幅先同步默认用户，然后发修改命令
                    TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Object... params) {
                            return syncDeviceUser();
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            if (!camera.isBindedToCurrentUser() && !camera.isBindedToOtherUser()) {
                                ToastUtil.showLongRes(R.string.device_setting_no_main_user_tip_text);
                            } else if (!camera.isBindedToCurrentUser() && camera.isBindedToOtherUser()) {
                                ToastUtil.showLongRes(R.string.device_setting_not_main_user_tip_text);
                            } else {
                                switchDisplayMode();
                            }
                        }
                    });
                } else {
                    switchDisplayMode();
                }
                break;
            case R.id.menu_videoquality:
                // The post camera's quality cannot be changed here. In playback mode (2) a locked
                // quality only produces a toast.
                if (camera.getCurrentDev().isPostCam()) {
                    break;
                }
                if (mode == 2 && DeviceUtils.isPlaybackQualityLocked(camera)) {
                    ToastUtil.showShort(activity.getString(R.string.in_playback_unsupport_switch));
                    break;
                }
                if (GlobalConfig.isBeltetixCar()) {
                    // 画质先同步默认用户，然后发修改命令
                    TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Object... params) {
                            return syncDeviceUser();
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            if (!camera.isBindedToCurrentUser() && !camera.isBindedToOtherUser()) {
                                ToastUtil.showLongRes(R.string.device_setting_no_main_user_tip_text);
                            } else if (!camera.isBindedToCurrentUser() && camera.isBindedToOtherUser()) {
                                ToastUtil.showLongRes(R.string.device_setting_not_main_user_tip_text);
                            } else {
                                switchQuality();
                            }
                        }
                    });
                } else {
                    switchQuality();
                }
                break;
            case R.id.video_crop_btn:
            case R.id.menu_player_crop_btn:
            case R.id.menu_palyback_2k_crop_btn:
                // The crop editor opens at the bar's current date. When there is no playback data
                // and the list is known to be empty, a toast appears instead. A null list does
                // nothing.
                if (hasPlaybackData) {
                    hide(true);
                    Intent intent = new Intent(activity, VideoCropActivity.class);
                    intent.putExtra("extra_uuid", camera.devUuid);
                    intent.putExtra("extra_bssid", camera.bssid);
                    intent.putExtra("VideoCropActivity_time_thumb_initial", ((TimeSeekbar) progressSeekBar).getCurDate());
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                } else if (playbackFiles != null && playbackFiles.isEmpty()) {
                    ToastUtil.showLongRes(R.string.camera_no_playback_files_tip);
                }
                break;
            case R.id.menu_pic_on_video:
                DeviceMaps param = new DeviceMaps();
                // Toggles both event times between 0/0 and 5/5. setDeviceParam's action 14 flips
                // deviceBase the same way after a successful save, so local state changes only
                // when the device accepts.
                if (deviceBase.eventBefore == 0 && deviceBase.eventAfter == 0) {
                    param.intValues.put("event_before_time", 5);
                    param.intValues.put("event_after_time", 5);
                } else {
                    param.intValues.put("event_before_time", 0);
                    param.intValues.put("event_after_time", 0);
                }
                setDeviceParam(14, 0, param);
                break;
            case R.id.menu_palyback_2k_select_qualitvideo:
                String[] resolutions = activity.getResources().getStringArray(R.array.video_qualit_for_playback);
                // The checked row is 0 for HD and 1 for ND. The list comes from a resource array,
                // which is assumed to be in that order.
                CheckListAdapter adapter = new CheckListAdapter(activity, resolutions, R.layout.player_sub_menu_line, !deviceBase.ndQuality ? 0 : 1);
                View menuView = View.inflate(activity, R.layout.menu_2k_videoqualit_select, null);
                ListView selectItems = menuView.findViewById(R.id.select_item_view);
                selectItems.setAdapter(adapter);
                popupWindow = new PopupHelper().showWithOffset(activity, qualitySelectLayout, menuView, 0, 10);
                selectItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Tapping the quality already active does nothing. Any other row updates
                        // ndQuality and the label, marks the activity as quality-changed,
                        // reconnects the current device and closes the popup.
                        if ((deviceBase.ndQuality && position == 1) || (!deviceBase.ndQuality && position == 0)) {
                            return;
                        }
                        adapter.setCheckedIndex(position);
                        if (position == 1) {
                            deviceBase.ndQuality = true;
                            qualityText.setText(R.string.palyer_2k_palyback_qualit_of_nd);
                        } else {
                            deviceBase.ndQuality = false;
                            qualityText.setText(R.string.palyer_2k_palyback_qualit_of_hd);
                        }
                        ((LivePlayerActivity) activity).qualityChanged = true;
                        ((LivePlayerActivity) activity).reconnect(camera.getCurrentDev());
                        popupWindow.dismiss();
                    }
                });
                break;
            case R.id.menu_down_file:
                // videoDownMode 1 (mapped from "single") over connectType 0, on a non-custom
                // device, opens the playback file list. Every other case uses the lazily built
                // bottom dialog.
                if (camera.params.videoDownMode == 1 && camera.connectType == 0 && !GlobalConfig.isCustomDevice()) {
                    Intent intent = new Intent(activity, PlaybackVideoListActivity.class);
                    int listId = ResListKeys.getListKey(camera);
                    intent.putExtra("extra_uuid", camera.devUuid);
                    intent.putExtra("extra_bssid", camera.bssid);
                    intent.putExtra("file_list_key", listId);
                    intent.putExtra("is_special_config_cam", true);
                    activity.startActivity(intent);
                } else {
                    showDownloadMenu();
                    if (bottomDialog != null) {
                        bottomDialog.requestShow();
                    }
                }
                break;

            default:
                break;
        }
    }


    private void switchQuality() {
        // Hides the controls before showing the quality menu seeded with the current imageQuality.
        // The menu is skipped if the frame layout or its menu view is absent.
        showControls(false);
        if (playerFrameLayout != null && playerFrameLayout.menuView != null) {
            playerFrameLayout.menuView.showQualityMenu(deviceBase.imageQuality);
        }
    }

    private void switchDisplayMode() {
        showControls(false);
        if (playerFrameLayout != null && playerFrameLayout.menuView != null) {
            playerFrameLayout.menuView.showDisplayModeMenu(deviceBase.displayMode);
        }
    }

    /**
     * Called from doInBackground, so it blocks on device queries. Devices without binding support
     * count as success. One failed query is retried once. When the reported default_user (" " if
     * absent) differs from the stored flag, the flag is updated and event 262401 is dispatched.
     * Returns 0 on success and -1 when both queries fail.
     */
    private Integer syncDeviceUser() {
        Integer cmdRst;
        if (!camera.supportsBinding) {
            cmdRst = 0;
        } else {
            String[] cmd = {
                    "default_user"
            };
            Response response = cmdSender.queryParams(camera, cmd);
            if (response.faultNo != 0) {
                response = cmdSender.queryParams(camera, cmd);
            }

            if (response.faultNo == 0) {
                // apply user_id.
                JSONObject json = JsonUtils.safe(((JsonResponse) response).json);
                String userId = json.optString("default_user", " ");
                if (!userId.equals(camera.bindedPhoneFlag)) {
                    camera.bindedPhoneFlag = userId;
                    cmdSender.dispatch(262401, camera);
                }
                cmdRst = 0;
            } else {
                // on get settings error.
                cmdRst = -1;
            }
        }
        return cmdRst;
    }

    @Override
    public void onShow() {
        // For recorded playback, the bar is moved to the player's duration in seconds before
        // super.onShow, and lastSeekTime is updated to match.
        if (!isLiveStream()) {
            lastSeekTime = getDurationSeconds();
            ((TimeSeekbar) progressSeekBar).setProgressByDate(lastSeekTime);
        }
        super.onShow();
        // Showing the controls always starts outside thumb mode. The icons are then refreshed from
        // deviceBase.
        setThumbMode(false, false, false);

        micMenu.setImageResource(deviceBase.soundEnabled ? R.drawable.player_sel_mic_on : R.drawable.player_sel_mic_off);
        boolean timeVH = deviceBase.eventBefore == deviceBase.eventAfter && deviceBase.eventBefore == 0;
        picOnVideoBtn.setImageResource(timeVH ? R.drawable.player_videoandpic_btn_nor : R.drawable.player_videoandpic_btn_pre);
        if (deviceBase.displayMode == 0) {
            displayModeBtn.setImageResource(R.drawable.player_sel_displaymode_16_9);
        } else {
            displayModeBtn.setImageResource(R.drawable.player_sel_displaymode_24_10);
        }
        //切换窗口以后恢复图标显示为非多侧
        if (!DeviceUtils.isMultiSideSupported(camera) && camera.getCurrentDev().isPostCam()) {
            displayModeBtn.setImageResource(R.drawable.player_sel_displaymode_16_9);
        }
        int resource = R.drawable.player_sel_videoquality_fhd;
        int resId = R.drawable.player_sel_videoquality_fhd;
        Device dev = camera.getCurrentDev().isPostCam()
                ? camera : camera.getCurrentDev();

        // Same icon rules as loadDeviceSettings, but the resolution class is read from dev, which
        // for a post camera is the main camera. The final choice for a post camera is still HD.
        if (dev.params.customQuality) {
            resId = resolveQualityIconFor(dev, deviceBase.imageQuality);
            if (resId == 0) {
                resId = R.drawable.player_sel_videoquality_fhd;
            }
        } else if (dev.is2kPlus()) {
            resId = R.drawable.player_sel_videoquality_2k_plus;
            if (deviceBase.imageQuality == 1) {
                resId = R.drawable.player_sel_videoquality_2k;
            } else if (deviceBase.imageQuality == 2) {
                resId = R.drawable.player_sel_videoquality_fhd;
            }
        } else if (dev.is2k() || dev.is1296p()) {
            if (dev.is2k()) {
                resId = R.drawable.player_sel_videoquality_2k;
            } else {
                resId = R.drawable.player_sel_videoquality_1296p;
            }
            if (deviceBase.imageQuality == 1) {
                resId = R.drawable.player_sel_videoquality_fhd;
            } else if (deviceBase.imageQuality == 2) {
                resId = R.drawable.player_sel_videoquality_hd;
            }
        } else {
            if (deviceBase.imageQuality == 1) {
                resId = R.drawable.player_sel_videoquality_hd;
            } else if (deviceBase.imageQuality == 2) {
                resId = R.drawable.player_sel_videoquality_sd;
            }
        }
        if (!camera.getCurrentDev().isPostCam()) {
            resource = resId;
        } else {
            resource = R.drawable.player_sel_videoquality_hd;
        }

        videoQualityBtn.setImageResource(resource);
        if (playerFrameLayout != null) {
            playerFrameLayout.updateOsdShow(true);
        }
    }

    public void setThumbMode(boolean thumb, boolean updateSeekTime, boolean toast) {
        // Entering thumb mode requires playback data. A request without data falls into the exit
        // branch, and shows the no-files toast if asked. An unsupported device, or thumb mode
        // already on, returns without changes.
        if (thumb && hasPlaybackData) {
            Device mCbdev = camera.getCurrentDev().isPostCam()
                    ? camera : camera.getCurrentDev();
            if (!mCbdev.streamConfig.thumbSupported || thumbMode) {
                return;
            }
            // An empty strip only makes the time label visible, without entering thumb mode.
            if (playbackFlow.getCount() <= 0) {
                setThumbFlowVisible(false, true);
                return;
            }
            setThumbFlowVisible(true, true);
            // A zero currentProgress is taken from the bar. The value is seeked with false as the
            // last argument.
            if (currentProgress == 0) {
                currentProgress = progressSeekBar.getProgress();
            }
            seekTo(currentProgress, -1L, false);
            if (updateSeekTime && !SdkCore.getInstance().liveMgr.getDeviceController(mCbdev).busy) {
                // Progress Integer.MAX_VALUE is mapped to the bar maximum before converting it to
                // a time. The seek time is shown only when the device controller is not busy.
                showSeekTime((int) ((TimeSeekbar) progressSeekBar).getTimeByProgress(
                        (currentProgress == Integer.MAX_VALUE ? progressSeekBar.getMax() : currentProgress)), currentProgress);
            }
        } else {
            if (toast) {
                ToastUtil.showLongRes(R.string.camera_no_playback_files_tip);
            }

            setThumbFlowVisible(false, false);

            // When leaving thumb mode, the crop bar is hidden again and the plain seek layout
            // restored, the reverse of the touch-up handling in initViews.
            if (cropEnabled && seekBarCrop != null) {
                dismissSeekPopups();
                seekBarCrop.setVisibility(View.INVISIBLE);
                seekLayout.setVisibility(View.VISIBLE);
            }
            selectedThumb = null;


        }
    }

    @Override
    public void applyVisibility(boolean visible) {
        super.applyVisibility(visible);
        // A selection still pending when the controls hide is committed first, but only if the
        // activity is resumed and thumb mode is on. The strip is then closed and the selection
        // dropped.
        if (selectedThumb != null && !visible && activity.isActivityResumed() && thumbMode) {
            applyThumbSelection();
        }
        setThumbFlowVisible(false, false);
        selectedThumb = null;

        if (playerFrameLayout != null) {
            playerFrameLayout.updateOsdShow(false);
        }
        if (cropEnabled && seekBarCrop != null) {
            seekBarCrop.dismissCtrlPopups();
        }
    }

    @Override
    public void onThumbsUpdated(List<ThumbCacheManager.ThumbInfo> thumbs) {
        Logger.d("VyLiveMediaCtrller", "updateThumb: " + thumbs.size() + "play seekbar max:" + progressSeekBar.getMax());
        // The array gets one extra slot: toArray fills the first t entries, and the last becomes a
        // live entry with time Integer.MAX_VALUE. Four thumbs give five items, with live at index
        // 4. An empty list yields an empty array and clears hasPlaybackData.
        int t = thumbs.size();
        ThumbCacheManager.ThumbInfo[] datas;
        if (thumbs.size() > 0) {
            datas = thumbs.toArray(new ThumbCacheManager.ThumbInfo[t + 1]);
            // add a fake thumb for live
            ThumbCacheManager.ThumbInfo fakeThumb = new ThumbCacheManager.ThumbInfo("/assets/live_thumb.png", 2147483647L);
            fakeThumb.live = true;
            datas[t] = fakeThumb;
            hasPlaybackData = true;
        } else {
            datas = new ThumbCacheManager.ThumbInfo[0];
            hasPlaybackData = false;
        }

        setThumbRefreshing(false);
        final ThumbCacheManager.ThumbInfo[] a = datas;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The adapter is updated on the handler. The previous selection is restored in a
                // second post, after setData, by looking up its time in the new data. With no
                // previous selection, the live entry at the end is selected.
                Object selected = playbackFlow.getSelectedItem();
                thumbAdapter.setData(a);
                if (selected != null && handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            int a2 = thumbAdapter.getPositionByTime(((ThumbCacheManager.ThumbInfo) selected).time);
                            playbackFlow.setSelection(a2, false);
                        }
                    });
                } else {
                    playbackFlow.setSelection(a.length - 1, false);
                }
            }
        });
    }

    public void setDeviceParam(final int action, int param, DeviceMaps p) {
        // Quality changes (action 5) are refused with a toast when DeviceUtils.canSwitchQuality
        // says no, and nothing is sent. Multi-lens devices record the time of each allowed switch.
        if (action == 5) {
            if (!DeviceUtils.canSwitchQuality(camera)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showLongRes(R.string.not_switch_frequency);
                    }
                });
                return;
            }
            if (DeviceUtils.isMultiLens(camera)) {
                // 如果是多镜头产品，记录画质切换时间
                DeviceUtils.setQualitySwitchTime(System.currentTimeMillis());
            }
        }
        final int paramCopy = param;
        final DeviceMaps paramsCopy = p;
        TaskExecutor.execute(new AsyncTask<Void, Integer, Object[]>() {
            @Override
            protected Object[] doInBackground(Void... params) {
                int faultNo = 0;
                // Action 3 saves display_mode from param. Action 5 maps 0, 1, 2 to "high",
                // "middle", "low" for image_quality. Actions 9 and 14 send the caller's map
                // unchanged. Any other action sends nothing and reports fault 0.
                switch (action) {
                    case 3:
                        DeviceMaps param = new DeviceMaps();
                        param.intValues.put("display_mode", paramCopy);
                        faultNo = cmdSender.saveParams(camera.getCurrentDev(), param).faultNo;
                        break;
                    case 5:
                        DeviceMaps param3 = new DeviceMaps();
                        String qltValue = JsonUtils.intToString(paramCopy, new int[]{0, 1, 2},
                                new String[]{"high", "middle", "low"});
                        param3.stringValues.put("image_quality", qltValue);
                        faultNo = cmdSender.saveParams(camera.getCurrentDev(), param3).faultNo;
                        break;
                    case 9:
                        faultNo = cmdSender.saveParams(camera.getCurrentDev(), paramsCopy).faultNo;
                        break;
                    case 14:
                        faultNo = cmdSender.saveParams(camera.getCurrentDev(), paramsCopy).faultNo;
                        break;
                    default:
                        break;
                }
                // After a successful quality save, liveMgr is told about the new quality.
                if (faultNo == 0 && action == 5) {
                    SdkCore.getInstance().liveMgr.setVideoQuality(paramCopy);
                }
                return new Object[]{faultNo};
            }

            /**
             * 根据设置结果更新对应的按钮和提示
             */
            @Override
            protected void onPostExecute(Object[] rst) {
                // Any open popup is closed whatever the result. Updates go to the same
                // post-camera-aware params that loadDeviceSettings uses.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                DeviceParamInfo mDeviceBase = camera.getCurrentDev().isPostCam()
                        ? camera.params : camera.getCurrentDev().params;
                int tip = -1;
                if ((Integer) rst[0] == 0) {
                    // On success the local state mirrors what was sent: action 3 stores the
                    // display mode and its icon, and action 5 stores the quality and rebuilds the
                    // quality icon with the same rules as loadDeviceSettings.
                    if (action == 3) {
                        mDeviceBase.displayMode = paramCopy;
                        if (mDeviceBase.displayMode == 0) {
                            displayModeBtn.setImageResource(R.drawable.player_sel_displaymode_16_9);
                        } else {
                            displayModeBtn.setImageResource(R.drawable.player_sel_displaymode_24_10);
                        }
                        //切换窗口以后恢复图标显示为非多侧
                        if (!DeviceUtils.isMultiSideSupported(camera) && camera.getCurrentDev().isPostCam()) {
                            displayModeBtn.setImageResource(R.drawable.player_sel_displaymode_16_9);
                        }

                    } else if (action == 5) {
                        mDeviceBase.imageQuality = paramCopy;

                        int resource = R.drawable.player_sel_videoquality_fhd;
                        int resId = R.drawable.player_sel_videoquality_fhd;

                        if (camera.getCurrentDev().params.customQuality) {
                            resId = resolveQualityIconFor(camera.getCurrentDev(), mDeviceBase.imageQuality);
                            if (resId == 0) {
                                resId = R.drawable.player_sel_videoquality_fhd;
                            }
                        } else if (camera.getCurrentDev().is2kPlus()
                                || (camera.getCurrentDev().isPostCam() && camera.is2kPlus())) {
                            resId = R.drawable.player_sel_videoquality_2k_plus;
                            if (mDeviceBase.imageQuality == 1) {
                                resId = R.drawable.player_sel_videoquality_2k;
                            } else if (mDeviceBase.imageQuality == 2) {
                                resId = R.drawable.player_sel_videoquality_fhd;
                            }
                        } else if (camera.getCurrentDev().is2k() || camera.getCurrentDev().is1296p()
                                || (camera.getCurrentDev().isPostCam() && camera.is2k())) {
                            if (camera.getCurrentDev().is2k()) {
                                resId = R.drawable.player_sel_videoquality_2k;
                            } else {
                                resId = R.drawable.player_sel_videoquality_1296p;
                            }
                            if (mDeviceBase.imageQuality == 1) {
                                resId = R.drawable.player_sel_videoquality_fhd;
                            } else if (mDeviceBase.imageQuality == 2) {
                                resId = R.drawable.player_sel_videoquality_hd;
                            }
                        } else {
                            if (mDeviceBase.imageQuality == 1) {
                                resId = R.drawable.player_sel_videoquality_hd;
                            } else if (mDeviceBase.imageQuality == 2) {
                                resId = R.drawable.player_sel_videoquality_sd;
                            }
                        }

                        if (!camera.getCurrentDev().isPostCam()) {
                            resource = resId;
                        } else {
                            resource = R.drawable.player_sel_videoquality_hd;
                        }
                        videoQualityBtn.setImageResource(resource);

                    } else if (action == 14) {
                        // Action 14 flips the stored event times between 0/0 and 5/5 rather than
                        // reading them from the map. This matches the toggle in onClick only while
                        // local state agrees with the device.
                        if (mDeviceBase.eventBefore == 0 && mDeviceBase.eventAfter == 0) {
                            mDeviceBase.eventAfter = 5;
                            mDeviceBase.eventBefore = 5;
                        } else {
                            mDeviceBase.eventAfter = 0;
                            mDeviceBase.eventBefore = 0;
                        }
                        picOnVideoBtn.setImageResource(mDeviceBase.eventBefore == 0 ? R.drawable.player_videoandpic_btn_nor : R.drawable.player_videoandpic_btn_pre);

                        if (mDeviceBase.eventBefore != 0) {
                            tip = R.string.comm_msg_set_videoandimg_success;
                        } else {
                            tip = R.string.comm_msg_set_videoandimg_unset_success;
                        }
                    } else if (action == 9) {
                        // mic.
                        mDeviceBase.soundEnabled = !mDeviceBase.soundEnabled;
                        // Action 9 likewise flips soundEnabled and refreshes the mic icon.
                        micMenu.setImageResource(mDeviceBase.soundEnabled ? R.drawable.player_sel_mic_on : R.drawable.player_sel_mic_off);
                    }
                } else {
                    // Any non-zero fault shows the generic failure toast. Successful saves toast
                    // only for action 14.
                    tip = R.string.comm_msg_set_failed;
                }
                if (tip != -1) {
                    ToastUtil.showShortRes(tip);
                }
            }
        });
    }

    @Override
    protected void openDeviceSetting(Device camera) {
        // Opens device settings for the given device, identified by uuid and bssid. A null device
        // is ignored.
        if (camera != null) {
            Intent intent = new Intent(activity, DeviceSettingActivity.class);
            intent.putExtra("extra_uuid", camera.devUuid);
            intent.putExtra("extra_bssid", camera.bssid);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onMenuReady() {
        // Works on the device currently connected through cmdSender, not on the controller's
        // camera field. The dialog's channel icons get false for a device not bound to another
        // user; true is passed otherwise, including when no device is connected.
        Device camera = cmdSender.getCurConnectDev();
        ShareCameraDialog shareCameraDialog = new ShareCameraDialog(activity, camera);

        if (camera != null && !camera.isBindedToOtherUser()) {
            shareCameraDialog.updateChannelIcons(false);
        } else {
            shareCameraDialog.updateChannelIcons(true);
        }


        shareCameraDialog.show();
    }

    /**
     * 根据画质值返回对应的图标，没有匹配时返回 0
     *
     * @param dev
     * @param value
     * @return
     */
    private int resolveQualityIconFor(Device dev, int value) {
        // Turns the value into its decimal string and compares it with entry 1 of each quality
        // array, in order 2k+, 2k, 1296p, FHD, HD, SD. The first match wins. For example, value 2
        // matches whichever array holds "2" at index 1 first. Returns 0 when none match, and
        // callers fall back to FHD.
        int resId = 0;
        if (("" + value).equals(dev.params.qualityValues2kPlus[1])) {
            resId = R.drawable.player_sel_videoquality_2k_plus;
        } else if (("" + value).equals(dev.params.qualityValues2k[1])) {
            resId = R.drawable.player_sel_videoquality_2k;
        } else if (("" + value).equals(dev.params.qualityValues1296p[1])) {
            resId = R.drawable.player_sel_videoquality_1296p;
        } else if (("" + value).equals(dev.params.qualityValuesFhd[1])) {
            resId = R.drawable.player_sel_videoquality_fhd;
        } else if (("" + value).equals(dev.params.qualityValuesHd[1])) {
            resId = R.drawable.player_sel_videoquality_hd;
        } else if (("" + value).equals(dev.params.qualityValuesSd[1])) {
            resId = R.drawable.player_sel_videoquality_sd;
        }
        return resId;
    }

    @Override
    public void handleClick(View view, final Converter callback) {
        super.handleClick(view, callback);
        // Menu entries are forwarded to the hidden buttons' click handlers, so they run through
        // the same onClick paths.
        switch (view.getId()) {
            case R.id.menu_share_camera:
                shareCameraBtn.performClick();
                break;
            case R.id.menu_down_new:
                downFileButton.performClick();

                break;
            default:
                break;
        }
    }

    @Override
    public void onStopped() {
        // Stops sharing for the device connected through cmdSender. A success toast appears only
        // when the service returns 0.
        Device camera = cmdSender.getCurConnectDev();
        int stopTag = SdkCore.getInstance().vodService.setDeviceUnshared(camera.vodDevice);
        if (stopTag == 0) {
            ToastUtil.showShortRes(R.string.device_share_camera_stop_success);
        }
    }

    @Override
    public void onSnapshot() {
        // The capture-unsupported check and the SD card check run first, each with its own toast.
        // Only then is the statistic recorded and the task started.
        if (DeviceUtils.isCaptureUnsupported(camera.getCurrentDev().isPostCam()
                ? camera : camera.getCurrentDev())) {
            ToastUtil.showShortRes(R.string.down_capture_ddp_need_v3);
        } else if (!SdCardUtils.isAvailable()) {
            ToastUtil.showLongRes(R.string.no_sdcard_des);
        } else {
            SdkCore.getInstance().statisticMgr.recordEvent("appPicture");
            TaskExecutor.execute(new AsyncTask<Object, Object, Integer>() {
                String fileName = "";
                Device mCbdev = camera.getCurrentDev()
                        .isPostCam() ? camera : camera.getCurrentDev();
                // Image names combine the device file prefix, "B_" for the post camera or "A_"
                // otherwise, and a 14-digit timestamp. The name is built in onPreExecute on the UI
                // thread, before doInBackground reads it.
                String type = camera.getCurrentDev().isPostCam() ? "B_" : "A_";

                @Override
                protected Integer doInBackground(Object... params) {
                    Integer rst = 0;
                    // In live mode (1), the photo is taken by the device, and the converter
                    // forwards the result to handler message 8194, the same message onMessage uses
                    // for event 264450. In playback, success requires both that
                    // player.open(fileName) returns true and that the file exists; the file is
                    // then added to the media cache.
                    if (mode == 1) {
                        SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_PREVIEW_PHONE));
                        rst = SdkCore.getInstance().liveMgr.takePhoto(camera.getCurrentDev(), new Converter() {
                            @Override
                            public Object convert(Object input) {
                                Message msg = Message.obtain();
                                msg.what = 8194;
                                msg.obj = input;
                                handler.sendMessage(msg);
                                return input;
                            }
                        }).faultNo;
                    } else {
                        SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_PLAYBACK_CUT));
                        boolean toJpgRst = player.open(fileName);
                        File imageFile = new File(fileName);
                        Logger.d("VyLiveMediaCtrller", "snapshot:rst=" + toJpgRst + "," + fileName + ",downedFile.exists()" + imageFile.exists());
                        if (toJpgRst && imageFile.exists()) {
                            SdkCore.getInstance().mediaCacheManager.addFile(imageFile, false, mCbdev);
                        } else {
                            rst = -1;
                        }
                    }
                    return rst;
                }

                @Override
                protected void onPreExecute() {
                    fileName = FileUtils.getSpecFileName(mCbdev, 0) + type + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
                }

                @Override
                protected void onPostExecute(Integer result) {

                    if (result != 0) {
                        ToastUtil.showLongRes(R.string.snapshot_failed);
                    } else {
                        if (mode == 1) {
                            SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_PREVIEW_PHONE_SUCCESS));
                        } else {
                            // A playback snapshot is previewed only while the activity is resumed
                            // and not finishing. The success statistic is recorded either way.
                            if (activity.isActivityResumed() && !activity.isFinishing()) {
                                ((AbsPlayerActivity) activity).showSnapshot(fileName);
                            }
                            SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_PLAYBACK_CUT_SUCCESS));
                        }
                    }
                }
            });
        }
    }

    /**
     * dragging decides thumbMode and toastHint decides the time label. Both are forced off while
     * the current device's SD card is formatting. The status layout and right menu hide in thumb
     * mode, the right menu shows only in landscape, and the root view is then resized.
     */
    public void setThumbFlowVisible(boolean dragging, boolean toastHint) {
        Device mCbdev = camera.getCurrentDev();
        if (toastHint && !mCbdev.wifiInfo.isSDcardFormating) {
            timeCurrentLayout.setVisibility(View.VISIBLE);
        } else {
            timeCurrentLayout.setVisibility(View.GONE);
        }
        if (dragging && !mCbdev.wifiInfo.isSDcardFormating) {
            thumbMode = true;
            contentArea.setVisibility(View.GONE);
            flowOutLayout.setVisibility(View.VISIBLE);
        } else {
            thumbMode = false;
            contentArea.setVisibility(View.VISIBLE);
            flowOutLayout.setVisibility(View.GONE);
        }

        if (playerFrameLayout != null && playerFrameLayout.statusLayout != null) {
            playerFrameLayout.statusLayout.setVisibility(thumbMode ? View.GONE : View.VISIBLE);
        }

        rightMenuLayout.setVisibility(thumbMode ? View.GONE : (landscape ? View.VISIBLE : View.GONE));
        updateLayoutParams();
    }

    @Override
    public void updateRecordState(boolean recording) {
        super.updateRecordState(recording);
        // Swaps between the stop and record icons after the base update.
        recordButton.setImageResource(recording ? R.drawable.player_sel_rec_stop
                : R.drawable.player_sel_rec);
    }

    @Override
    public void onHide() {
        super.onHide();

        Device mCbdev = camera.getCurrentDev().isPostCam()
                ? camera : camera.getCurrentDev();

        if (playerFrameLayout != null) {
            // The frame layout is pointed at the device chosen by the post-camera rule, and its
            // OSD follows whether the controls are still showing.
            playerFrameLayout.setCurOprDevice(mCbdev);
            playerFrameLayout.updateOsdShow(isShowing());
        }


        // On devices that pass this check, live mode (1) shows the record button and hides the
        // seek layout; other modes show the reverse.
        if (DeviceStateUtil.isAtLeastMinimumForCustomNe(mCbdev)) {
            seekLayout.setVisibility(mode == 1 ? View.GONE : View.VISIBLE);
            recordButton.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        }

    }

    private void toggleRecording() {
        TaskExecutor.execute(new AsyncTask<Object, Object, Integer>() {
            Device mCbdev = camera.getCurrentDev().isPostCam()
                    ? camera : camera.getCurrentDev();

            @Override
            protected void onPreExecute() {
                // The icon is flipped optimistically before the request. The request asks to stop
                // (0) when recording, or start (1) otherwise. After the call the icon is set from
                // recordState.recording as it stands, which either confirms or reverts the flip.
                updateRecordState(!mCbdev.recordState.recording);
            }

            @Override
            protected Integer doInBackground(Object... params) {
                return liveVideoService.controlRecording(mCbdev, mCbdev.recordState.recording ? 0 : 1).faultNo;
            }

            @Override
            protected void onPostExecute(Integer result) {
                updateRecordState(mCbdev.recordState.recording);
            }
        });
    }

    @Override
    public void onReady() {
        super.onReady();
        // Removes every subscription made in initViews and switchDevice, so no further events
        // reach this controller.
        deviceTaskManager.removeListener(this);
        SdkCore.getInstance().liveMgr.unregisterAll(this);
        SdkCore.getInstance().deviceMgr.unregisterAll(this);
    }

    @Override
    public boolean onMessage(int eventId, final Object event) {
        // Events are consumed without action once the activity is finishing or the handler is
        // gone. Other events return false.
        if (activity.isFinishing() || handler == null) {
            return true;
        }
        switch (eventId) {
            case 264450:
                Message msg = Message.obtain();
                msg.what = 8194;
                msg.obj = event;
                handler.sendMessage(msg);
                break;
            case 265221:
                // Event 265221 repeats switchDevice's deviceBase choice, then refreshes the
                // quality label on the handler thread.
                if (camera.getCurrentDev().isPostCam()) {
                    deviceBase = camera.params;
                } else {
                    deviceBase = camera.getCurrentDev().params;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateQualityText();
                    }
                });
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    public void onTimeChanged(int fromState, long fromSeek) {
        super.onTimeChanged(fromState, fromSeek);
        // Stores the seek value on the activity under the android.R.attr.label key.
        activity.setData(android.R.attr.label, Long.valueOf(fromSeek));
    }

    @Override
    public void onStatusChanged(GpsCounter gpsInfo, boolean landspace) {
        super.onStatusChanged(gpsInfo, landspace);
        // On rotation, thumbnail sizes are recomputed first. The setting buttons are shown only in
        // landscape, and display mode also respects the lens-type and phone-decoding rule from
        // updateMenuVisibility.
        this.landscape = landspace;
        updateThumbImgSize();
        setThumbRefreshing(true);
        picOnVideoBtn.setVisibility(landspace ? View.VISIBLE : View.GONE);
        if (DeviceUtils.getLensType(camera.model) != 1 && !PhoneManager.enabled) {
            displayModeBtn.setVisibility(landspace ? View.VISIBLE : View.GONE);
        } else {
            displayModeBtn.setVisibility(View.GONE);
        }
        videoQualityBtn.setVisibility(landspace ? View.VISIBLE : View.GONE);
        // The right control bar is shown for model type A devices with small-stream support in
        // playback mode (2). In landscape the left bar is hidden for the same case, judged from
        // the main device's model type.
        rightControlBar.setVisibility(camera.getCurrentDev().isModelTypeA()
                && camera.getCurrentDev().isSmallStreamSupported() && mode == 2 ? View.VISIBLE : View.GONE);
        if (camera.getMainDev().isModelTypeA()
                && camera.getCurrentDev().isSmallStreamSupported() && mode == 2 && landspace) {
            leftControlBar.setVisibility(View.GONE);
        }
        rightControlBar.setBackgroundColor(landspace ? activity.getResources().getColor(R.color.comm_transparent_aa) : 0);
        if (landspace) {
            if (PhoneManager.enabled && deviceBase.displayMode != 0) {
                //调节画面显示比率,高保持不变,宽=高*16/9
                DisplayMetrics dm = DisplayUtils.getDisplayMetrics(SdkCore.getInstance().context);
                // Keeps the window height and sets width to height*16/9. For example, 1080 px high
                // gives 1920 px wide. Portrait instead closes any open popup.
                int h = dm.heightPixels;
                int w = h * 16 / 9;
                player.setWindowWidth(w);
                player.setWindowHeight(h);
            }
        } else {
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }

        updateLayoutParams();
        rightMenuLayout.setVisibility(thumbMode ? View.GONE : (landspace ? View.VISIBLE : View.GONE));
        controlBarLayout.setVisibility(landspace ? View.VISIBLE : View.GONE);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) timeCurrentLayout.getLayoutParams();
        lp.topMargin = landspace ? (int) activity.getResources().getDimension(R.dimen.player_live_time_landspace_height) : (int) activity.getResources().getDimension(R.dimen.player_live_vertical_gps_layout_height);
        timeCurrentLayout.setLayoutParams(lp);
    }

    /**
     * 竖屏RootView高度
     */
    public void updateLayoutParams() {
        // Landscape fills the parent. Portrait uses (longer screen side - status bar)/2 - GPS
        // height, minus the title height outside thumb mode. For example, 2400, 80, 100 and 120
        // give 1060 in thumb mode and 940 otherwise, with the title height as top margin only
        // outside thumb mode. The title bar shows only in landscape outside thumb mode.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        if (landscape) {
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.topMargin = 0;
        } else {
            lp.height = thumbMode ? (Math.max(activity.getResources().getDisplayMetrics().widthPixels,
                    activity.getResources().getDisplayMetrics().heightPixels) - statusBarHeight) / 2 - gpsLayoutHeight
                    : (Math.max(activity.getResources().getDisplayMetrics().widthPixels,
                    activity.getResources().getDisplayMetrics().heightPixels) - statusBarHeight) / 2 - gpsLayoutHeight - titleHeight;
            lp.topMargin = thumbMode ? 0 : titleHeight;
        }
        rootView.setLayoutParams(lp);
        titleBar.setVisibility(landscape ? (thumbMode ? View.GONE : View.VISIBLE) : View.GONE);
    }

    private void setThumbRefreshing(boolean refreshing) {
        if (!refreshing) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    @Override
    public boolean hideWithCallback(boolean useFade, Converter callback) {
        // Closes one layer per call in order: bottom dialog, thumb mode, overlay menu. Each closed
        // layer makes the result false. Only when nothing was closed and the controls are showing
        // does it hide them and return true.
        boolean rst = true;
        if (bottomDialog != null && bottomDialog.isShowing()) {
            bottomDialog.dismiss();
            rst = false;
        }
        if (thumbMode) {
            // While the crop bar or the seekbar is being dragged (checked only when cropping is
            // enabled), it returns false at once without leaving thumb mode and without calling
            // the callback.
            if (cropEnabled && (seekBarCrop != null && seekBarCrop.touching || ((TimeSeekbar) progressSeekBar).dragging)) {
                return false;
            }
            setThumbMode(false, false, false);
            // Leaving thumb mode restores the bar to currentProgress and restarts the hide timer.
            progressSeekBar.setProgress(currentProgress);
            scheduleHide();
            rst = false;
        }
        if (isPopupShowing()) {
            hideOverlayMenu();
            rst = false;
        }
        if (bottomDialog != null && bottomDialog.isShowing()) {
            bottomDialog.dismiss();
            rst = false;
        }
        if (rst && isShowing()) {
            hide(useFade);
        }
        if (callback != null)
            callback.convert(false);
        return rst;
    }

    @Override
    public boolean isEnabled() {
        // The controller counts as disabled whenever OverlayState reports an overlay as visible.
        return !OverlayState.visible.booleanValue() && super.isEnabled();
    }

    private void showDownloadMenu() {
        // The dialog is built once and then reused. The image option fills devResMenu's tag with
        // cached resource info when the tag is missing or reports no files, then clicks
        // devResMenu. The video option goes through videoCropBtn, i.e. the crop editor.
        if (bottomDialog == null) {
            View.OnClickListener lis = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.down_img_layout://图片下载
                            if (devResMenu.getTag() == null || ((DeviceResInfo) devResMenu.getTag()).fileNum == 0) {
                                DeviceResInfo info = SdkCore.getInstance().mediaCacheManager.getResInfo(camera
                                        .getCurrentDev());
                                devResMenu.setTag(info);
                            }
                            devResMenu.performClick();
                            bottomDialog.dismiss();
                            SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DOWNLOAD_PHONE));
                            break;
                        case R.id.down_video_layout://视频下载
                            videoCropBtn.performClick();
                            bottomDialog.dismiss();
                            SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DOWNLOAD_VIDEO));
                            break;
                        case R.id.cancel_dlg_layout://取消
                        case R.id.buttom_layout:
                            bottomDialog.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            };
            View menuView = View.inflate(activity, R.layout.player_buttom_dlg_menu_layout, null);
            menuView.findViewById(R.id.down_img_layout).setOnClickListener(lis);
            menuView.findViewById(R.id.down_video_layout).setOnClickListener(lis);
            menuView.findViewById(R.id.cancel_dlg_layout).setOnClickListener(lis);  //设置取消监听
            menuView.findViewById(R.id.buttom_layout).setOnClickListener(lis);
            bottomDialog = new BottomDialog(activity, menuView, true);
            bottomDialog.setOutsideCancelable(true);

        }
    }

    /**
     * 根据数据源更新裁剪区间
     *
     * @param d
     */
    private void setCropDataSource(List<PlaybackFileInfo> d) {
        // Null lists are skipped, so the crop bar keeps its previous data when playback data is
        // cleared.
        if (cropEnabled && seekBarCrop != null && d != null) {
            seekBarCrop.setDataSource(d);
        }
    }

    private void bindCropSeekBar() {
        seekBarCrop.setOnRangeSeekListener(new TimeCropSeekBar.OnRangeSeekListener() {
            @Override
            public void onRangeSeekingByUser(TimeCropSeekBar bar, long min, long max, boolean isAuto) {
                // Automatic range moves with a real minimum move the strip to the thumb nearest
                // that minimum. User seeks on the crop bar convert their seconds to milliseconds
                // first.
                if (isAuto && min != -1L) {
                    playbackFlow.setSelection(deviceTaskManager.indexOfNearest(min));
                }
            }

            @Override
            public void onRangeSeekFinished(TimeCropSeekBar bar, long min, long max) {

            }

            @Override
            public void onRangeSeeking(TimeCropSeekBar bar, long min, long max) {

            }
        });
        seekBarCrop.setOnSeekListener(new TimeCropSeekBar.OnSeekListener() {
            @Override
            public void onSeekProgress(TimeCropSeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    playbackFlow.setSelection(deviceTaskManager.indexOfNearest(bar.getTimeByProgress(progress) * 1000L));
                }
            }

            @Override
            public void onSeekStart(TimeCropSeekBar bar) {
            }
        });
    }

    protected void hideOverlayMenu() {
        if (playerFrameLayout != null && playerFrameLayout.menuView != null) {
            playerFrameLayout.menuView.hide();
        }
    }

    @Override
    public void scheduleHide() {
        // In thumb mode the pending 69633 and 69634 messages are removed and 69634 is reposted
        // after 500 ms. Otherwise the base scheduling applies.
        if (thumbMode) {
            handler.removeMessages(69633);
            handler.removeMessages(69634);
            handler.sendEmptyMessageDelayed(69634, 500L);
            refreshControls();
        } else {
            super.scheduleHide();
        }
    }

    public void setFrameVerticalShowView(FrameVerticalShowView frameVerticalShowView) {
        this.frameVerticalShowView = frameVerticalShowView;
    }

    public void showH265Warning() {
        // Any existing popup is closed first, so repeated calls never stack popups. Measuring with
        // 0 (unspecified) gives the natural width. The popup is then placed with its right edge at
        // the icon's left, level with the icon's top.
        dismissH265Warning();
        if (!h265WarnDismissed) {
            View view = View.inflate(activity, R.layout.view_h265_warn_layout, null);
            view.setBackgroundResource(R.drawable.bg_h265_pop);
            view.findViewById(R.id.tv_h265_setting).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissH265Warning();
                    Intent intent = new Intent(activity, DeviceSettingActivity.class);
                    intent.putExtra("key_setting_h265", true);
                    intent.putExtra("key_is_from_camera", true);
                    intent.putExtra("extra_uuid", camera.devUuid);
                    intent.putExtra("extra_bssid", camera.bssid);
                    activity.startActivity(intent);
                }
            });
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(lp);
            view.measure(0, 0);
            h265WarnIcon.measure(0, 0);
            h265Popup = new PopupWindow(view, view.getMeasuredWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
            h265Popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            h265Popup.update();

            h265Popup.setAnimationStyle(android.R.style.Animation_Dialog);
            int[] xy = new int[2];
            h265WarnIcon.getLocationOnScreen(xy);
            Logger.d("VyLiveMediaCtrller", "left = " + xy[0] + ", top = " + xy[1]);
            h265Popup.showAtLocation(h265WarnIcon, Gravity.NO_GRAVITY, xy[0] - h265Popup.getWidth(), xy[1]);
        }

    }

    public void dismissH265Warning() {
        // Also drops the reference, so the icon toggle in onClick sees no popup afterwards.
        if (h265Popup != null && h265Popup.isShowing()) {
            h265Popup.dismiss();
            h265Popup = null;
        }
    }

    public boolean isPlaybackUrlValid() {
        // True only when a playback data controller exists and SportFileUtils marks its current
        // URL as a sport file.
        boolean isVaild = false;
        if (playbackDataController != null) {
            Logger.d("VyLiveMediaCtrller", "playback url = " + playbackDataController.getCurrentUrl());
            isVaild = SportFileUtils.isMarkedSportFile(playbackDataController.getCurrentUrl());
        }

        return isVaild;
    }

}
