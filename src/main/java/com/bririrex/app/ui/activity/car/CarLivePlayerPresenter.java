/*
 * Runs the player controls for a car camera's live and recorded video, adding a thumbnail
 * cover-flow strip, a time seek bar fed by the device's playback file list, and menus for the mic,
 * display mode, image quality, stream choice, recording, event clips and snapshots. setupControls
 * binds the views and registers this object with the device controller and the SDK live and device
 * managers, and release removes those registrations again. SDK callbacks such as onMessage and
 * onThumbsUpdated hand their work to the shared handler, and handleMsg applies it. Device
 * parameters are read into deviceBase by a background query, and sendDeviceCommand writes them
 * back, changing the local copy and icons only after the device accepts. playbackMode, which is
 * true while the thumb strip is open, gates onReady, switchToPlaybackAt, scheduleRefresh and back
 * handling.
 */
package com.bririrex.app.ui.activity.car;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.AlbumRegistry;
import com.bririrex.app.sdk.bz.cache.model.FolderInfo;
import com.bririrex.app.sdk.bz.devicehandler.DeviceStateUtil;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.device.DeviceMaps;
import com.bririrex.app.sdk.bz.device.DeviceParamInfo;
import com.bririrex.app.sdk.bz.gps.model.GpsCounter;
import com.bririrex.app.sdk.live.msg.file.DevFileInfo;
import com.bririrex.app.sdk.live.msg.file.PlaybackFileInfo;
import com.bririrex.app.sdk.live.msg.event.PlayerEventListener.PlayMode;
import com.bririrex.app.sdk.live.msg.event.ThumbCacheManager.ThumbInfo;
import com.bririrex.app.sdk.live.msg.event.ThumbCacheManager.ThumbListener;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.callback.Converter;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.transport.message.JsonResponse;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VersionUtil;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.AbsPlayerActivity;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.activity.VideoCropActivity;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.player.AbsMediaController;
import com.bririrex.app.ui.widget.CheckListAdapter;
import com.bririrex.app.ui.widget.PopupHelper;
import com.bririrex.app.ui.widget.TextGridAdapter;
import com.bririrex.app.ui.widget.TimeSeekbar;
import com.bririrex.app.ui.widget.coverflow.CoverFlow;
import com.bririrex.app.ui.widget.coverflow.CoverFlowAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class CarLivePlayerPresenter extends AbsMediaController implements ThumbListener, MsgListener {

    /**
     * Thumb picked in the cover flow while the strip is open. onItemSelected sets it only when
     * playbackMode is true, and it is cleared whenever the strip closes or the thumb is played.
     */
    private ThumbInfo      selectedThumb = null;
    /**
     * True only while the thumb strip container is shown. setPlaybackView is the one place that
     * writes it, so every open or close of the strip must go through that method.
     */
    private boolean        playbackMode;
    /**
     * True when there is a non-empty file list or thumb list. setFileList, onPlayerStateChanged
     * and onThumbsUpdated each overwrite it, so whichever of them ran last decides. While it is
     * false, showThumbFlow keeps the strip closed and the crop buttons do nothing.
     */
    private boolean        hasThumbs;
    /**
     * Playback files for the root device. A non-empty list becomes the TimeSeekbar's data source,
     * and for isDdpDevice devices it is also summed into totalDuration.
     */
    private List<PlaybackFileInfo> fileList;
    private View           titleBar2;
    private View           contentArea;
    private View           controlBar;
    private View           playbackFlowOut;
    private ImageView      thumbCloseButton;
    private CoverFlow      coverFlow;
    private CoverFlowAdapter coverFlowAdapter;
    private LinearLayout   videoQualityLayout;
    private ImageView      displayModeIcon;
    private ImageView      videoQualityIcon;
    /**
     * Sum of the file durations in seconds, because showTime multiplies it by 1000 before
     * formatting. It is computed only for isDdpDevice devices and is zero when the list is null or
     * empty.
     */
    private long           totalDuration = 0;
    private TextView       videoQualityText;
    
    /**
     * Both flags start false. The view fields stay null until setupControls runs, so no method
     * that touches them may be called before that.
     */
    public CarLivePlayerPresenter(AbsActionbarActivity activity, AbsMediaPlayer surface, View contentView) {
        super(activity, surface, contentView);
        playbackMode = false;
        hasThumbs = false;
    }

    /**
     * Base setup runs before anything else here, because the code below reads rootView, camera,
     * progressSeekBar and deviceTaskManager.
     */
    @Override
    protected void setupControls() {
        super.setupControls();
        
        titleBar2 = rootView.findViewById(R.id.title_bar);
        contentArea = rootView.findViewById(R.id.content_area_layout);
        controlBar = rootView.findViewById(R.id.control_bar_lay);
        playbackFlowOut = rootView.findViewById(R.id.playback_flow_out);
        
        thumbCloseButton = (ImageView) rootView.findViewById(R.id.thumb_close);
        thumbCloseButton.setOnClickListener(this);
        
        coverFlow = (CoverFlow) rootView.findViewById(R.id.playback_flow);
        // The file list is loaded before the adapter exists, which works because setFileList
        // touches only the seek bar. updateThumbImageSize must run after the adapter is created,
        // since it skips sizing while coverFlowAdapter is null.
        setFileList(SdkCore.getInstance().liveMgr.getPlaybackList(camera.getRootDevice()));
        coverFlowAdapter = new CoverFlowAdapter(activity);
        updateThumbImageSize();
        coverFlow.setAdapter(coverFlowAdapter);
        
        // Listens on the current device controller. switchDevice and release remove this listener
        // again, so any new registration added here needs a matching removal in both places.
        deviceTaskManager.addListener(this, true);
        // thumb info updates
        SdkCore.getInstance().liveMgr.register(264450, this);
        // device info changes
        SdkCore.getInstance().deviceMgr.register(265221, this);
        
        coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, 
                    int position, long id)
            {
                // A click plays only when it lands on the item that is already centered. The first
                // click on another item just selects it, which fires onItemSelected instead.
                if (position >= 0 && position == coverFlow.getSelectedItemPosition()) {
                    playSelectedThumb();
                }
            }
            
        });
        
        coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id)
            {
                // Every interaction with the strip zeroes idleCount. The change listener and the
                // outer click handler below do the same.
                idleCount = 0;
                Object item = coverFlow.getSelectedItem();
                // Selections made while the strip is closed are ignored, so selectedThumb changes
                // only in playbackMode.
                if (item == null || !playbackMode) {
                    return;
                }
                
                selectedThumb = (ThumbInfo) item;

                // Message 2 carries the target second in arg1 and zero in arg2. handleMsg in this
                // class has no case 2, so the message reaches it only through the super call.
                Message message = handler.obtainMessage();
                // seek the UI to the selected thumb
                message.what = 2;
                // Thumb times are divided by 1000 to give seconds, so a thumb at 90000 gives 90.
                // The last item is the live tail, whose time is Integer.MAX_VALUE, and it is sent
                // as Integer.MAX_VALUE rather than being divided.
                if (position < coverFlow.getCount() - 1) {
                    message.arg1 = (int) (selectedThumb.time / 1000);                    
                } else {
                    // the last item is the live tail
                    message.arg1 = Integer.MAX_VALUE;
                }
                message.arg2 = 0;

                handler.sendMessage(message);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                idleCount = 0;
            }
            
        });
        
        // Movement of the strip also counts as interaction and zeroes idleCount.
        coverFlow.changeListener = new CoverFlow.ChangeListener()
        {
            @Override
            public void onChange()
            {
                idleCount = 0;
            }
        };
        
        // Clicks on the strip's outer area are consumed here and only zero idleCount, so they do
        // not reach the views behind the strip.
        playbackFlowOut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                idleCount = 0;
            }
        });
        
        // Each id wired to this object must match a case label in onClick below, or the click
        // reaches only the base handler.
        rootView.findViewById(R.id.return_back_bt_ly).setOnClickListener(this);
        displayModeIcon = (ImageView) rootView.findViewById(R.id.menu_display_mode);
        rootView.findViewById(R.id.menu_display_mode_ly).setOnClickListener(this);
        videoQualityIcon = (ImageView) rootView.findViewById(R.id.menu_videoquality);
        rootView.findViewById(R.id.menu_videoquality_ly).setOnClickListener(this);
        
        rootView.findViewById(R.id.menu_player_setting_ly).setOnClickListener(this);
        rootView.findViewById(R.id.time_battery_layout).setVisibility(View.GONE);
        // Anchor of the main/small stream picker. Its label is set by updateQualityText from
        // deviceBase.smallStreamEnabled.
        videoQualityLayout = (LinearLayout) rootView.findViewById(R.id.menu_palyback_2k_select_qualitvideo);
        videoQualityLayout.setOnClickListener(this);
        videoQualityText = (TextView)rootView.findViewById(R.id.menu_palyback_qualitvideo_tv);
        updateQualityText();
        
        ((TimeSeekbar) progressSeekBar).setAllowTouchListener(new TimeSeekbar.TouchAllowListener() {
            // Touching the time bar is refused, with a toast, while the root device reports that
            // its SD card is being formatted. setPlaybackView also keeps the strip closed in that
            // state.
            @Override
            public boolean allowTouch() {
                if (camera.getRootDevice().wifiInfo.isSDcardFormating){
                    ToastUtil.showShortRes(R.string.storage_con_dev_sdcard_format_disallow);
                    return false;
                }
                return true;
            }
        });
        // The Custom_NE variant hides the two menu icons. queryDeviceParams then loads the current
        // device values in the background and refreshes the icons.
        hideMenusForCustomNe();
        queryDeviceParams();
    }
    
    /**
     * The small-stream flag chooses the ND label and the main stream chooses the HD label. The
     * label is refreshed at setup, after a stream pick, and after a device info change arrives
     * through onMessage.
     */
    private void updateQualityText() {
        if(deviceBase.smallStreamEnabled) {
            videoQualityText.setText(R.string.palyer_2k_palyback_qualit_of_nd);
        }else {
            videoQualityText.setText(R.string.palyer_2k_palyback_qualit_of_hd);
        }
    }
    @Override
	public void switchDevice() {
		Logger.debug("VyLiveMediaCtrller", "switchDev");
		if (camera != null) {
			deviceTaskManager.removeListener(this);
			deviceTaskManager = SdkCore.getInstance().liveMgr.getDeviceController(camera.getRootDevice());
			deviceBase = camera.getRootDevice().params;
			// The time must be read before setFileList, because setDataSource changes how progress
			// maps to time. For example, progress 120 resolves to a time T in the old list and is
			// then moved to the index that holds T in the new list.
			long cur_play_time = ((TimeSeekbar) progressSeekBar).getTimeByProgress(currentProgress);
			setFileList(SdkCore.getInstance().liveMgr.getPlaybackList(camera.getRootDevice()));
			Logger.debug("VyLiveMediaCtrller", "before update lastSetPlayedProgress = " + currentProgress + ", time = "
					+ cur_play_time);
			currentProgress = ((TimeSeekbar) progressSeekBar).findProgressByTime(cur_play_time);
			progressSeekBar.setProgress(currentProgress);

			Logger.debug("VyLiveMediaCtrller", "after update lastSetPlayedProgress = " + currentProgress + ", "
					+ TimeUtils.formatTime(cur_play_time * 1000, false));

			deviceTaskManager = SdkCore.getInstance().liveMgr.getDeviceController(camera.getRootDevice());
			deviceTaskManager.addListener(this, true);
			queryDeviceParams();
			// The callback receives the current mode so its owner can update after the switch.
			// hideWithCallback then closes the strip if it was open.
			if (callback != null)
				callback.convert(mode);
			hideWithCallback(true, null);
		}
	}

    private void hideMenusForCustomNe() {
        if(GlobalConfig.variant == GlobalConfig.AppVariant.Custom_NE){
            videoQualityIcon.setVisibility(View.GONE);
            displayModeIcon.setVisibility(View.GONE);
        }
    }

    @Override
    protected void handleMsg(Message msg) {
        // Base handling runs first for every message, including the ones handled below.
        super.handleMsg(msg);
        
        switch (msg.what) {
        case 15: {            
            if (msg.obj != null) {
                // Copies the sender's list into a new ArrayList, so the seek bar holds its own
                // list. A null payload disables the bar and clears hasThumbs.
                List<PlaybackFileInfo> thumbs = new ArrayList<PlaybackFileInfo>();
                thumbs.addAll((List<PlaybackFileInfo>) msg.obj);
                setFileList(thumbs);
            } else {
                setFileList((List<PlaybackFileInfo>)null);
            }
            break;
        }
        case 16: {            
            if (msg.obj != null) {
                try {
                    // The payload is a decimal string of the start time. A payload that cannot be
                    // parsed or cast is logged and ignored.
                    long start = Long.parseLong((String)msg.obj);
                    seekToTime(start);
                } catch (Exception e) {
                    Logger.error("VyLiveMediaCtrller", e);
                }
            }
            break;
        }
        case 17:{
            if (msg.obj != null) {
                if (camera != null) {
                    Logger.debug("VyLiveMediaCtrller", "CMD_PLAYBACK_STATUS_UPDATE mdev = " + camera.toString());
                } else {
                    Logger.debug("VyLiveMediaCtrller", "CMD_PLAYBACK_STATUS_UPDATE mdev == null ");
                }
                if (((PlayMode) msg.obj).listener != null) {
                    Logger.debug("VyLiveMediaCtrller", "CMD_PLAYBACK_STATUS_UPDATE ((PLAYBACK_STATUS) msg.obj).dev = "
                            + ((PlayMode) msg.obj).listener);
                } else {
                    Logger.debug("VyLiveMediaCtrller",
                            "CMD_PLAYBACK_STATUS_UPDATE ((PLAYBACK_STATUS) msg.obj).dev == null ");
                }

                // A play mode is applied only when its listener equals the current root device, so
                // status sent for another device is logged and dropped.
                if (camera == null
                        || !camera.getRootDevice().equals(((PlayMode) msg.obj).listener)) {
                    Logger.debug("VyLiveMediaCtrller", "mdev == null || !mdev.getCurOprDev().equals(((PLAYBACK_STATUS) msg.obj).dev)");
                    
                } else {
                    applyPlayMode((PlayMode) msg.obj, true);
                }
            }
            break;
        }
        case 4098: {
            if (msg.obj != null) {
                // Looks up the file for the playing url. If no file matches, the current url is
                // cleared and the duration is set to Integer.MAX_VALUE. Otherwise the file's
                // position is used as the duration.
                Bundle data = (Bundle) msg.obj;
                String url = data.getString("url");
                DevFileInfo fi = playbackDataController.findFileByUrl(url);
                if (fi == null) {
                    playbackDataController.clearCurrentUrl();
                    setDuration(2147483647L, 0L);
                    return;
                }
                
                setDuration(fi.position, 0L);
            }
            break;
        }
        }
    }

    /**
     * Slide-style pause and play drawables for the base controller's play button.
     */
    @Override
    protected int getPauseIconRes()
    {
        return R.drawable.player_sel_slide_pause;
    }

    @Override
    protected int getPlayIconRes()
    {
        return R.drawable.player_sel_slide_play;
    }
    
    /**
     * Reads six keys in a background task. The values are parsed only when faultNo is 0, so
     * deviceBase keeps its old values when the query fails, and the icons are refreshed only on
     * success.
     */
    private void queryDeviceParams() {
        TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                String []ks = new String[]{ "wdr_enable", "image_quality", "mic_switch",
                        "event_before_time", "event_after_time", "display_mode"};

                // A blocking device query, which is why it sits in doInBackground. camera is read
                // on the worker thread here.
                Response rsp = cmdSender
                        .queryParams(camera.getRootDevice(), ks);
                if (rsp.faultNo == 0) {
                    parseParams(rsp);
                }
                return rsp.faultNo;
            }

            @Override
            protected void onPostExecute(Integer faultNo) {
                if (faultNo == 0) {
                    micMenu.setImageResource(deviceBase.soundEnabled ?
                        R.drawable.player_sel_mic_on_car : R.drawable.player_sel_mic_off_car);
                    if (deviceBase.eventBefore == deviceBase.eventAfter && deviceBase.eventBefore == 0) {
                    }
                    // Display mode 0 gets the 16:9 icon and any other value gets the 24:10 icon.
                    // onShow and sendDeviceCommand use the same rule.
                    if (deviceBase.displayMode == 0) {
                        displayModeIcon.setImageResource(
                                R.drawable.player_dismode_16_9_slide);
                    } else {
                        displayModeIcon.setImageResource(
                                R.drawable.player_dismode_24_10_slide);
                    }
                    int resId;
                    // graphicQC 0, 1 and 2 mean high, middle and low. Model type A shows 2K, FHD
                    // and HD for these. Other models show HD for 1 and SD for 2, with any other
                    // value falling to the FHD icon here.
                    if (camera.getRootDevice().isModelTypeA()) {
                        if (deviceBase.graphicQC == 1) {
                            resId = R.drawable.player_videoquality_fhd_slide_car;
                        } else if (deviceBase.graphicQC == 2) {
                            resId = R.drawable.player_videoquality_hd_slide_car;
                        } else {
                            resId = R.drawable.player_videoquality_2k_slide_car;
                        }
                    } else {
                        if (deviceBase.graphicQC == 1) {
                            resId = R.drawable.player_videoquality_hd_slide_car;
                        } else if (deviceBase.graphicQC == 2) {
                            resId = R.drawable.player_videoquality_sd_slide_car;
                        } else {
                            resId = R.drawable.player_videoquality_fhd_slide_car;
                        }
                    }
                    videoQualityIcon.setImageResource(resId);
                }
            }
        });
    }
    /**
     * optInt gives 0 for a missing key, so missing event times read as turned off.
     */
    private void parseParams(Response rsp) {
        JSONObject json = JsonUtils.safe(((JsonResponse)rsp).json);
        deviceBase.eventBefore = json.optInt("event_before_time");
        deviceBase.eventAfter = json.optInt("event_after_time");
        // These parallel arrays map high, middle and low to 0, 1 and 2. sendDeviceCommand case 5
        // uses the same pairs in reverse, and the quality menus use the number as the grid index.
        String[] videoQualitys = new String[] {
                "high", "middle", "low"
        };
        
        int[] videoQualityValues = new int[] {
                0, 1, 2
        };
        deviceBase.graphicQC = JsonUtils.jsonItemToInt(json, "image_quality", videoQualitys, videoQualityValues);
        // These flags are true only when the value equals "on". Any other value, or a missing key,
        // reads as off.
        deviceBase.wdrSwitch = JsonUtils.jsonItemEquals(json, "wdr_enable", "on");
        deviceBase.soundEnabled = JsonUtils.jsonItemEquals(json, "mic_switch", "on");
        deviceBase.displayMode = json.optInt("display_mode");
    }

    /**
     * Opens the thumb strip, without the time text, as soon as the user starts dragging the bar.
     */
    @Override
    public void onSeekStart(SeekBar seekBar)
    {        
        super.onSeekStart(seekBar);        
        showThumbFlow(true, false);
    }

    @Override
    public void onSeekStop(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        Log.v("VyLiveMediaCtrller", "seek bar end...................." + progress);
        // A thumb-capable device with items in the strip seeks with false as the last argument;
        // otherwise the last argument is true. For example, 10 thumbs give seekTo(p, -1, false),
        // and an empty strip gives seekTo(p, -1, true).
        if (camera.getRootDevice().streamConfig.thumbSupported && coverFlow.getCount() > 0) {
            seekTo(progress, -1, false);
            return;
        }
        seekTo(progress, -1, true);
    }

    private void playSelectedThumb()
    {
        // With no selection or an empty strip, the player seeks again to the bar's current
        // progress at lastSeekTime and the selection is dropped, but the strip is left as it is.
        if (selectedThumb == null || coverFlow.getCount() <= 0)
        {
            seekTo(progressSeekBar.getProgress(), lastSeekTime, true);
            selectedThumb = null;
            return;
        }
        
        if (Math.abs(selectedThumb.time / 1000 - lastSeekTime) <= 20) {
        }
        
        // The live tail plays at the bar's maximum. A recorded thumb uses the progress for
        // lastSeekTime, falls back to the current progress when the lookup gives 0 or less, and is
        // pulled one step below the maximum. For example, with max 1000 a lookup of 1000 becomes
        // 999, so a recorded thumb never lands on the live position.
        int progress = progressSeekBar.getMax();
        if (!selectedThumb.live) {
            progress = ((TimeSeekbar)progressSeekBar).getProgressByTime(lastSeekTime);
            progress = progress > 0 ? progress : progressSeekBar.getProgress();
            progress = progress >= progressSeekBar.getMax() ? progress - 1
                    : progress;
        }

        seekTo(progress, lastSeekTime, true);
        showThumbFlow(false, false);
        selectedThumb = null;
    }
    
    /**
     * Fits 5 thumbs across the shorter screen side in portrait and 7 across the longer side in
     * landscape, with a height of 96/160 of the width. For example, landscape 1920x1080 gives
     * 1920/7 = 274 by 164, and portrait 1080 wide gives 216 by 129. onStatusChanged calls this
     * again on rotation.
     */
    public void updateThumbImageSize()
    {
        int thumbPerWidth = 5;
        DisplayMetrics dmagr = DisplayUtils.getDisplayMetrics(activity);
        int screenW = dmagr.widthPixels;
        int screenH = dmagr.heightPixels;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenW = screenW >= screenH ? screenW : screenH;
            thumbPerWidth = 7;
        } else {
            if (screenW > screenH) {
                screenW = screenH;
            }
        }        
        
        int desWidth = screenW / thumbPerWidth;
        int desHeight = desWidth * 96 / 160;
        if (coverFlowAdapter != null) {
            Logger.debug("VyLiveMediaCtrller","updateThumbImgSize,width:"+desWidth+",desHeight:"+desHeight);
            coverFlowAdapter.setImageSize(desWidth, desHeight);
        } 
    }
    
    @Override
    protected void showTime(TextView timeText, long time, int syncMode) {        
        Logger.debug("VyLiveMediaCtrller", "updateTextViewWithTimeFormat totalSecond :"+time);
        // A time of 0 is ignored completely, so the text, lastSeekTime, bar and strip keep their
        // old state.
        if (time == 0) {
            return;
        }
        this.timeText.setVisibility(View.VISIBLE);
        
        // playSelectedThumb reads this stored value as the seek target.
        lastSeekTime = time;        
        // Integer.MAX_VALUE, or a value equal to the bar's maximum, is treated as live. The label
        // shows live, the strip jumps to its last item (the live tail), and the bar goes to its
        // maximum.
        if (time == Integer.MAX_VALUE || time == progressSeekBar.getMax()) {
            timeText.setText(activity.getResources().getString(R.string.play_mode_live));
            coverFlow.setSelection(coverFlow.getCount() - 1);
            progressSeekBar.setProgress(progressSeekBar.getMax());
            return;
        }
        time = Math.abs(time);
        // isDdpDevice devices show elapsed/total time built from bar progress times getDatePrec,
        // held below totalDuration. For example, progress 50 with precision 2 gives 100 s, shown
        // as 89 when the total is 90. The text is empty when no total is known, and other devices
        // show the clock time.
        if (DeviceUtils.isDdpDevice(camera.getRootDevice())) {
            if (totalDuration > 0) {
                long progress = progressSeekBar.getProgress();
                long playTime = progress * ((TimeSeekbar)progressSeekBar).getDatePrec();
                playTime = playTime >= totalDuration ? totalDuration - 1 : playTime;
                timeText.setText(TimeUtils.formatElapsed(playTime * 1000) + "/" + TimeUtils.formatElapsed(totalDuration * 1000));
            } else {
                timeText.setText("");
            }
        } else {
            timeText.setText(TimeUtils.formatTime(time * 1000, false));
        }
        // syncMode 1 moves the strip to the nearest thumb, unless the controller is busy or the
        // strip is empty. A nearest index of Integer.MAX_VALUE means live, and the recursive call
        // takes the live branch above and returns, so it recurses only once.
        if (syncMode == 1) {
            if (SdkCore.getInstance().liveMgr.getDeviceController(camera.getRootDevice()).busy || coverFlow.getCount() <= 0) {
                return;
            }

            coverFlow.getSelectedItemPosition();
            int i = deviceTaskManager.indexOfNearest(time * 1000);
            Logger.debug("VyLiveMediaCtrller","set thumb form bar pos is :"+i);
            if(i == Integer.MAX_VALUE){
                showTime(timeText, Integer.MAX_VALUE, syncMode);
            } else{
                coverFlow.setSelection(i);
            }
        } else if (syncMode == 0) {
            int i = ((TimeSeekbar) progressSeekBar).getProgressByTime(time);
            if (i != -1) {
                progressSeekBar.setProgress(i);
            } else {
                Logger.debug("VyLiveMediaCtrller", "syncProgress == -1, not setProgress.");
            }
        }
    }
    
    /**
     * Sets the strip and the bar together. An index of Integer.MAX_VALUE means live, which selects
     * the tail item and the bar's maximum; otherwise the given progress is used as is.
     */
    private void syncThumbAndProgress(long totalSecond, int progress){        
        timeText.setText(TimeUtils.formatTime(totalSecond*1000, false));
        int i = deviceTaskManager.indexOfNearest(totalSecond*1000);
        if(i == Integer.MAX_VALUE){
            timeText.setText(activity.getResources().getString(R.string.play_mode_live));
            coverFlow.setSelection(coverFlow.getCount() - 1);
            progressSeekBar.setProgress(progressSeekBar.getMax());
        } else{
            coverFlow.setSelection(i);
            progressSeekBar.setProgress(progress);
        }
    }

    /**
     * Adds the long durations of all files. A null or empty list leaves the total at 0, which
     * makes showTime print empty text.
     */
    private void computeTotalDuration(List<PlaybackFileInfo> fileList) {
        if (fileList == null || fileList.size() == 0) {
            totalDuration = 0;
            return;
        }
        totalDuration = 0;
        for (PlaybackFileInfo f : fileList) {
            totalDuration += f.duration;
        }
    }
            
    /**
     * An empty or null list does not call setDataSource, so the bar keeps its previous data but is
     * disabled. The seek-bar part is skipped while progressSeekBar is still null.
     */
    public void setFileList(List<PlaybackFileInfo> fileList) {
        this.fileList = fileList;
        if (DeviceUtils.isDdpDevice(camera.getRootDevice())) {
            computeTotalDuration(fileList);
        }
        if (progressSeekBar != null) {
            if (this.fileList == null || this.fileList.size() == 0) {
                progressSeekBar.setEnabled(false);
                hasThumbs = false;
            } else {
                ((TimeSeekbar) progressSeekBar).setDataSource(this.fileList);
                progressSeekBar.setEnabled(true);
                hasThumbs = true;
            }
            updateTopMenu(false);
        }
    }
    
    /**
     * Base ready handling is suppressed while the thumb strip is open.
     */
    @Override
    protected void onReady() {
        if (!playbackMode) {
            super.onReady();
        }
    }

    /**
     * Switching to playback through the base class is ignored while the strip is open.
     */
    @Override
    public void switchToPlaybackAt(long time) {
        if (!playbackMode) {
            super.switchToPlaybackAt(time);
        }
    }

    @Override
    protected void scheduleRefresh(boolean synTime) {
        // While the strip is open, only message 3 is queued again after refreshInterval, and the
        // bar neither advances nor calls super. Otherwise the bar moves one step per refresh
        // unless the user is dragging, held at its maximum: at max 1000, progress 1000 stays 1000.
        if (playbackMode) {
            handler.sendEmptyMessageDelayed(3, refreshInterval);
        } else {
            if (!seeking) {
                int progress = progressSeekBar.getProgress() + 1;
                if (progress > progressSeekBar.getMax()) {
                    progress = progressSeekBar.getMax();
                }
                
                progressSeekBar.setProgress(progress);                
            }
            super.scheduleRefresh(synTime);
        }
    }

    @Override
    protected void onPlayerStateChanged(AbsMediaPlayer.PlayerState playerState)
    {
        super.onPlayerStateChanged(playerState);
        // Works out again from fileList whether the bar is enabled and whether thumbs exist, on
        // every player state change.
        if (fileList == null || fileList.size() == 0) {
            progressSeekBar.setEnabled(false);
            hasThumbs = false;
        } else {
            progressSeekBar.setEnabled(true);
            hasThumbs = true;
        }
        updateTopMenu(false);
        super.onPlayerStateChanged(playerState);
    }
    
    @Override
    public void onClick(View v) {
        // Base click handling runs first, so ids that the base class handles still work.
        super.onClick(v);
        switch (v.getId()) {
        case R.id.return_back_bt:
        case R.id.return_back_bt_ly:
            // This hideWithCallback always calls the converter with false, so the activity is
            // finished from the returned value instead. It is true only when no thumb strip was
            // open.
            boolean finish = hideWithCallback(true,new Converter() {
                @Override
                public Object convert(Object o) {
                    boolean success = (Boolean)o;
                    if(success){
                    	stopHeartbeat();
                        activity.setResult(102);
                        activity.finish();
                    }
                    return null;
                }
            });
            // Both exit paths set result code 102 before finishing.
            if(finish){
                activity.setResult(102);
                activity.finish();
            }
            break;
        // Closes the strip without leaving the screen.
        case R.id.thumb_close:
            hideWithCallback(true, null);
            break;
        case R.id.menu_player_mic:
            // For isBeltetixCar builds, the mic toggle first refreshes the bind info with
            // checkBindUser in the background. It is then refused with a toast when no user is
            // bound, or when only another user is bound.
            if(GlobalConfig.isBeltetixCar()){
                if(GlobalConfig.isBeltetixCar()){
                    TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {
                        @Override
                        protected Integer doInBackground(Object... params) {
                            return checkBindUser();
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            if(!camera.isBindedToCurrentUser() && !camera.isBindedToOtherUser()){
                                ToastUtil.showLongRes(R.string.device_setting_no_main_user_tip_text);
                            } else if(!camera.isBindedToCurrentUser() && camera.isBindedToOtherUser()){
                                ToastUtil.showLongRes(R.string.device_setting_not_main_user_tip_text);
                            } else{
                                DeviceMaps map = new DeviceMaps();
                                // Asks for the opposite of the cached flag.
                                // deviceBase.soundEnabled itself flips only after the device
                                // accepts, in sendDeviceCommand.
                                map.stringValues.put("mic_switch", deviceBase.soundEnabled ? "off" : "on");
                                sendDeviceCommand(9, 0, map);
                            }

                        }
                    });
                }                
            } else{
                DeviceMaps map = new DeviceMaps();
                map.stringValues.put("mic_switch", deviceBase.soundEnabled ? "off" : "on");
                sendDeviceCommand(9, 0, map);
            }
            break;
        case R.id.player_menu_rec:
            toggleRecord();
            break;
        case R.id.menu_display_mode_ly:
        case R.id.menu_display_mode:
        {            
            // The display-mode menu goes through the same bind check as the mic toggle before it
            // opens.
            if(GlobalConfig.isBeltetixCar()){
                if(GlobalConfig.isBeltetixCar()){
                    TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {
                        @Override
                        protected Integer doInBackground(Object... params) {
                            return checkBindUser();
                        }
                        @Override
                        protected void onPostExecute(Integer result) {
                            if(!camera.isBindedToCurrentUser() && !camera.isBindedToOtherUser()){
                                ToastUtil.showLongRes(R.string.device_setting_no_main_user_tip_text);
                            } else if(!camera.isBindedToCurrentUser() && camera.isBindedToOtherUser()){
                                ToastUtil.showLongRes(R.string.device_setting_not_main_user_tip_text);
                            } else{
                                showDisplayModeMenu();
                            }
                        
                        }
                    });
                }  

            } else{
                showDisplayModeMenu();
            }
           
            break;
        }
        case R.id.menu_videoquality_ly:
        case R.id.menu_videoquality:  
        {            
            // The quality menu goes through the same bind check before it opens.
            if(GlobalConfig.isBeltetixCar()){
                if(GlobalConfig.isBeltetixCar()){
                    TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {
                        @Override
                        protected Integer doInBackground(Object... params) {
                            return checkBindUser();
                        }
    
                        @Override
                        protected void onPostExecute(Integer result) {
                            if(!camera.isBindedToCurrentUser() && !camera.isBindedToOtherUser()){
                                ToastUtil.showLongRes(R.string.device_setting_no_main_user_tip_text);
                            } else if(!camera.isBindedToCurrentUser() && camera.isBindedToOtherUser()){
                                ToastUtil.showLongRes(R.string.device_setting_not_main_user_tip_text);
                            } else{
                                showVideoQualityMenu();
                            }
                        
                        }
                    });
                }  

            } else{
                showVideoQualityMenu();
            }
            break;
        }
        case R.id.menu_player_setting_ly:
        case R.id.menu_player_setting:
            openDeviceSetting(camera.getRootDevice());
            break;
        case R.id.video_crop_btn:
        case R.id.menu_player_crop_btn:
        case R.id.menu_palyback_2k_crop_btn:
            // Does nothing while there are no thumbs. Otherwise the heartbeat is stopped, and the
            // crop screen is opened with the device ids and the bar's current date, so it starts
            // at the same moment.
            if (hasThumbs) {
                stopHeartbeat();
                Intent intent = new Intent(activity, VideoCropActivity.class);
                intent.putExtra("extra_uuid", camera.devUuid);
                intent.putExtra("extra_bssid", camera.bssid);
                intent.putExtra("VideoCropActivity_time_thumb_initial", ((TimeSeekbar)progressSeekBar).getCurDate());
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
            }
            break;
        case R.id.menu_pic_on_video:
        {           
            DeviceMaps map = new DeviceMaps();
            // Toggles the event times between 0/0 and 5/5. Any mixed pair, such as 5/0, counts as
            // on and is reset to 0/0. onPostExecute flips the local values with the same test.
            if(deviceBase.eventBefore == 0 && deviceBase.eventAfter == 0)
            {
                map.intValues.put("event_before_time", 5);
                map.intValues.put("event_after_time", 5);
            } else
            {
                map.intValues.put("event_before_time", 0);
                map.intValues.put("event_after_time", 0);
            }
        
            sendDeviceCommand(14, 0, map);
            break;
        } 
        case R.id.menu_palyback_2k_select_qualitvideo:
        {
            // Index 0 is the main stream and index 1 is the small stream. The initial check comes
            // from smallStreamEnabled.
            final String[] items = activity.getResources().getStringArray(R.array.video_qualit_for_playback);
            final CheckListAdapter adapter = new CheckListAdapter(activity, 
                    items, R.layout.player_sub_menu_line, !deviceBase.smallStreamEnabled ? 0 : 1);
            View contentView = View.inflate(activity,  R.layout.menu_2k_videoqualit_select,
                    null);
            ListView lv = (ListView) contentView
                    .findViewById(R.id.select_item_view);
            lv.setAdapter(adapter);
            popupWindow = new PopupHelper().showWithOffset(activity, videoQualityLayout,
                    contentView,  0, 10);
            
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id)
                {
                    // Picking the choice that is already active does nothing.
                    if (deviceBase.smallStreamEnabled && position == 1) {
                        return;
                    }
                    if (!deviceBase.smallStreamEnabled && position == 0) {
                        return;
                    }
                    adapter.setCheckedIndex(position);
                    // The choice changes only the local flag, with no device command, and then
                    // replays the stream. The activity must be a LivePlayerActivity, or the cast
                    // throws ClassCastException.
                    if (position == 1) {
                        //小流
                        deviceBase.smallStreamEnabled = true;
                        videoQualityText.
                            setText(R.string.palyer_2k_palyback_qualit_of_nd);
                    } else {
                        deviceBase.smallStreamEnabled = false;
                        videoQualityText.
                            setText(R.string.palyer_2k_palyback_qualit_of_hd);
                    }
                    ((LivePlayerActivity)activity).qualitySwitching = true;
                    ((LivePlayerActivity)activity).replay(camera.getRootDevice());
                    popupWindow.dismiss();
                }
                
            });            
            break;
        }
        }
    }

    @Override
    protected void openAlbumThumb(FolderInfo curAlbumInfo) {
        // Opens the car album screen, keyed by the id that AlbumRegistry gives for the root
        // device.
        Intent intent = new Intent();
        intent.putExtra("file_list_key", AlbumRegistry.getIdByFile(camera.getRootDevice()));
        intent.setClass(activity, AlbumThumbForCarActivity.class);
        activity.startActivity(intent);
    }

    private void showDisplayModeMenu() {        
        String[] strModes = activity.getResources().getStringArray(R.array.display_modes_car);
        // Only two slots are filled, so display_modes_car must have at least two entries, or the
        // array writes throw. The adapter starts on deviceBase.displayMode, so the grid index is
        // the mode value.
        Drawable[] nor = new Drawable[strModes.length];
        Drawable[] pre = new Drawable[strModes.length];
        nor[0] = activity.getResources().getDrawable(R.drawable.player_dismode_16_9_nor_car);
        nor[1] = activity.getResources().getDrawable(R.drawable.player_dismode_24_10_nor_car);
        
        pre[0] = activity.getResources().getDrawable(R.drawable.player_dismode_16_9_pre_car);
        pre[1] = activity.getResources().getDrawable(R.drawable.player_dismode_24_10_pre_car);
        final TextGridAdapter adapter = new TextGridAdapter(activity, strModes, nor, pre, deviceBase.displayMode);
        
        View contentView = View.inflate(activity, R.layout.comm_gridview_layout_4car, null);
        
        GridView grid = (GridView) contentView.findViewById(R.id.items_grid_view);
        grid.setAdapter(adapter);
        TextView title = (TextView) contentView.findViewById(R.id.title); 
        title.setText(R.string.player_select_display_mode_title);
        
        int[] offset = layoutGrid(grid, strModes.length);
        
        PopupHelper p = new PopupHelper();
        contentView.findViewById(R.id.close_ly).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popupWindow.dismiss();
            }
        });
        popupWindow = p.showAtPointWithDim(activity, videoQualityIcon, contentView, offset, true);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                // Tapping the current mode does nothing. Any other tap highlights the item and
                // sends the index as the new mode; the popup closes and the icon changes only
                // after the device replies.
                if (position == deviceBase.displayMode) {
                    return;
                }
                adapter.setSelectedIndex(position);
                sendDeviceCommand(3, position, null);
            }
            
        });        
    }

    private void showVideoQualityMenu() {
        // Defaults to FHD/HD/SD. Model type A replaces the strings and icons with 2K/FHD/HD.
        // Either array must have three entries, because the index is sent as graphicQC 0 to 2.
        String[] items = activity.getResources().getStringArray(R.array.graphic_level_hd);
        
        Drawable[] nor = new Drawable[items.length];
        Drawable[] pre = new Drawable[items.length];
        nor[0] = activity.getResources().getDrawable(R.drawable.player_videoquality_fhd_nor_car);
        nor[1] = activity.getResources().getDrawable(R.drawable.player_videoquality_hd_nor_car);
        nor[2] = activity.getResources().getDrawable(R.drawable.player_videoquality_sd_nor_car);
        
        pre[0] = activity.getResources().getDrawable(R.drawable.player_videoquality_fhd_pre_car);
        pre[1] = activity.getResources().getDrawable(R.drawable.player_videoquality_hd_pre_car);
        pre[2] = activity.getResources().getDrawable(R.drawable.player_videoquality_sd_pre_car);
        
        if (camera.getRootDevice().isModelTypeA()) {
            items = activity.getResources().getStringArray(R.array.graphic_level_2k);
            
            nor[0] = activity.getResources().getDrawable(R.drawable.player_videoquality_2k_nor_car);
            nor[1] = activity.getResources().getDrawable(R.drawable.player_videoquality_fhd_nor_car);
            nor[2] = activity.getResources().getDrawable(R.drawable.player_videoquality_hd_nor_car);
            
            pre[0] = activity.getResources().getDrawable(R.drawable.player_videoquality_2k_pre_car);
            pre[1] = activity.getResources().getDrawable(R.drawable.player_videoquality_fhd_pre_car);
            pre[2] = activity.getResources().getDrawable(R.drawable.player_videoquality_hd_pre_car);
        }
        
        final TextGridAdapter adapter = new TextGridAdapter(activity, items, nor, pre, deviceBase.graphicQC);
        
        View contentView = View.inflate(activity, R.layout.comm_gridview_layout_4car, null);        
        GridView grid = (GridView) contentView.findViewById(R.id.items_grid_view);
        grid.setAdapter(adapter);
        TextView title = (TextView) contentView.findViewById(R.id.title); 
        title.setText(R.string.player_select_videoquality_title);
        
        int[] offset = layoutGrid(grid, items.length);
        
        PopupHelper p = new PopupHelper();
        contentView.findViewById(R.id.close_ly).setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                popupWindow.dismiss();
            }
        });
        popupWindow = p.showAtPointWithDim(activity, videoQualityIcon, contentView, offset, true);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                // Choosing the current quality does nothing. Otherwise the index goes to command
                // 5, which turns it into high, middle or low.
                if (position == deviceBase.graphicQC) {
                    return;
                }
                adapter.setSelectedIndex(position);
                sendDeviceCommand(5, position, null);                
            }

            
        });        
    }

    /**
     * Spreads the spare width of the longer screen side over column+3 gaps. For example, 1920 px
     * with 3 items of 200 gives (1920-600)/6 = 220 spacing, side margins of 176, a grid width of
     * 1040 and offsets of 264 and vPading. The grid must sit in a LinearLayout, or the cast
     * throws.
     */
    private int[] layoutGrid(GridView grid, int column) {
        int[] offsets = new int[2];
        int itemWidth = activity.getResources().getDimensionPixelSize(R.dimen.gridview_item_width);
        int vPading = activity.getResources().getDimensionPixelSize(R.dimen.com_grid_item_pading_vertical);
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(activity);
        int max = Math.max(dm.widthPixels, dm.heightPixels);
        int pading = (max - itemWidth * column) / (column + 3);
        grid.setNumColumns(column);
        grid.setHorizontalSpacing(pading);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)grid.getLayoutParams();
        params.leftMargin = (int) (pading * 0.8);
        params.rightMargin = (int) (pading * 0.8);
        params.width = column * itemWidth + (column - 1) * pading;
        grid.setLayoutParams(params);
        
        offsets[0] = (int) (pading * 1.2);
        offsets[1] = vPading;
        return offsets;
    }

    /**
     * Only binding-capable cameras are queried, and one failed query is retried once. If the
     * returned default_user differs from bindedPhoneFlag, the flag is updated and the change is
     * dispatched. The result is -1 only when both queries fail. This blocks, so it runs inside
     * background tasks.
     */
    private Integer checkBindUser() {
        int faultNo = 0;
        if(camera.supportsBinding){
            String[] ks = new String[]{ "default_user"};
            Response rsp = cmdSender.queryParams(camera,
                    ks);
            if(rsp.faultNo != 0) {
                rsp = cmdSender.queryParams(camera,ks);
            }
            if(rsp.faultNo == 0){
                // A missing key reads as a single space, which is compared with the stored flag
                // like any other value.
                String phoneNo = JsonUtils.safe(((JsonResponse)rsp).json).optString( "default_user"," ");
                if(!phoneNo.equals(camera.bindedPhoneFlag)){
                    camera.bindedPhoneFlag = phoneNo;
                    // device bind changed
                    cmdSender.dispatch(262401, camera);
                }
            } else{
                faultNo = -1;
            }
        }
        return faultNo;
    }

    @Override
    public void onShow() {
        // Closes the strip and redraws the icons from the cached deviceBase without querying the
        // device, using the same mappings as queryDeviceParams.
        super.onShow();
        showThumbFlow(false, false);        
        micMenu.setImageResource(deviceBase.soundEnabled ?
                R.drawable.player_sel_mic_on_car : R.drawable.player_sel_mic_off_car);
        if (deviceBase.eventBefore == deviceBase.eventAfter && deviceBase.eventBefore == 0) {
        }
        if (deviceBase.displayMode == 0) {
            displayModeIcon.setImageResource(R.drawable.player_dismode_16_9_slide);
        } else {
            displayModeIcon.setImageResource(R.drawable.player_dismode_24_10_slide);
        }
        int resId;
        if (camera.getRootDevice().isModelTypeA()) {
           
            resId = R.drawable.player_videoquality_2k_slide_car;
            if (deviceBase.graphicQC == 1) {
                resId = R.drawable.player_videoquality_fhd_slide_car;
            } else if (deviceBase.graphicQC == 2) {
                resId = R.drawable.player_videoquality_hd_slide_car;
            }
        } else {
            
            if (deviceBase.graphicQC == 1) {
                resId = R.drawable.player_videoquality_hd_slide_car;
            } else if (deviceBase.graphicQC == 2) {
                resId = R.drawable.player_videoquality_sd_slide_car;
            } else {
                resId = R.drawable.player_videoquality_fhd_slide_car;
            }
        }
        videoQualityIcon.setImageResource(resId);
        onVisibilityChanged(true);
    }
    
    /**
     * 打开缩略图显示区域
     * */
    public void showThumbFlow(boolean on,boolean showTimeText){
        // Closing comes first: a false argument, or no thumbs, closes the strip and drops the
        // selection. The code then stops without change when the device has no thumb support or
        // the strip is already open.
        if (!on || !hasThumbs) {
            setPlaybackView(false, false);
            selectedThumb = null;
            return;
        }
        
        if (!camera.getRootDevice().streamConfig.thumbSupported || playbackMode) {
            return;
        }
        
        // An empty strip stays closed, but the current play time is still shown.
        if (coverFlow.getCount() <= 0) {
        	setPlaybackView(false, true);
            return;
        }
        setPlaybackView(true, true);
        // A zero currentProgress is replaced by the bar's position before the seek, so the strip
        // opens at the point being played.
        if (currentProgress == 0){
            currentProgress = progressSeekBar.getProgress();
        }
        seekTo(currentProgress, -1, false);
        if(showTimeText){
            if(SdkCore.getInstance().liveMgr.getDeviceController(camera.getRootDevice()).busy){
                return;
            }
            // Integer.MAX_VALUE stands for live and is mapped to the bar's maximum for the time
            // lookup. syncThumbAndProgress still receives the unmapped progress.
            int currentProgress_ = currentProgress;
            if(currentProgress_ == Integer.MAX_VALUE){
                currentProgress_ = progressSeekBar.getMax();
            }
            int time = (int)((TimeSeekbar) progressSeekBar).getTimeByProgress(currentProgress_);
            syncThumbAndProgress(time, currentProgress);
        }
    }

    @Override
    public void applyVisibility(boolean hideSeekbar) {
        // A selected thumb is played only when the seek bar stays, the activity is resumed and the
        // strip is open. After that the strip is always closed and the selection cleared.
        super.applyVisibility(hideSeekbar);
        if (selectedThumb != null && !hideSeekbar 
                && activity.isActivityResumed()
                && playbackMode) {
            playSelectedThumb();
        }
        setPlaybackView(false, false);
        selectedThumb = null;
        onVisibilityChanged(false);
    }
    
    @Override
    public void onThumbsUpdated(List<ThumbInfo> thumbInfos)
    {
        Logger.debug("VyLiveMediaCtrller","updateThumb: "+thumbInfos.size()+"play seekbar max:"+progressSeekBar.getMax());
        // Builds an array one longer than the list, with the live tail at the end. toArray copies
        // the thumbs into the larger array, and the spare slot is then filled. An empty list gives
        // an empty array with no live tail and clears hasThumbs.
        int l = thumbInfos.size();
        ThumbInfo[] thumbs;
        if (thumbInfos.size() > 0) {
            thumbs = thumbInfos.toArray(new ThumbInfo[l + 1]);
            // trailing item stands for the live stream
            ThumbInfo thumb = new ThumbInfo("/assets/live_thumb.png", Integer.MAX_VALUE); 
            thumb.live = true;
            thumbs[l] = thumb;
            hasThumbs = true;
        } else {
            thumbs = new ThumbInfo[0];
            hasThumbs = false;
        }
        updateTopMenu(false);
        final ThumbInfo[] thumbs_ = thumbs;
        // Adapter and selection changes run through the handler. A previous selection is found
        // again by its time in a second posted task, so it runs after setItems has finished;
        // without one, the last item, the live tail, is selected.
        handler.post(new Runnable() {
            @Override
            public void run() {
                 Object item = coverFlow.getSelectedItem();
                 coverFlowAdapter.setItems(thumbs_);
                 if (item != null && handler != null) {
                     final Object item_ = item; 
                     handler.post(new Runnable()
                     {
                         @Override
                         public void run()
                         {
                             int pos = coverFlowAdapter
                                     .findPosition(((ThumbInfo) item_).time);
                             coverFlow.setSelection(pos, false);
                         }
                     });
                 } else {
                     coverFlow.setSelection(thumbs_.length - 1, false);
                 }
            }            
        });
    }

    /**
     * Command 14 saves the event times, 3 saves display_mode, 9 saves the mic map, and 5 saves
     * image_quality. Any other code sends nothing and returns 0, which onPostExecute treats as
     * success with no change.
     */
    private void sendDeviceCommand(final int cmd,final int sendRequest, final DeviceMaps map)
    {
        TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                Response rsp = null;
                switch (cmd) {
                case 14:
                    rsp = cmdSender.saveParams(camera.getRootDevice(), map);
                    return rsp.faultNo;
                case 3:
                {
                    DeviceMaps m = new DeviceMaps();
                    m.intValues.put("display_mode", sendRequest);
                    rsp = cmdSender.saveParams(camera.getRootDevice(), m);
                    return rsp.faultNo;
                }
                case 9:
                    rsp = cmdSender.saveParams(camera.getRootDevice(), map);
                    return rsp.faultNo;
                case 5:
                {
                    DeviceMaps m = new DeviceMaps();
                    // Turns 0, 1 and 2 into high, middle and low, the reverse of parseParams. The
                    // live manager is told the new quality only after the save succeeds.
                    String graphic = JsonUtils.intToString(sendRequest, new int[] { 0, 1, 2 },
                            new String[] { "high", "middle", "low" });
                    m.stringValues.put("image_quality", graphic);
                    rsp = cmdSender.saveParams(camera.getRootDevice(), m);
                    if (rsp.faultNo == 0) {
                        SdkCore.getInstance().liveMgr.setVideoQuality(sendRequest);
                    }
                    return rsp.faultNo;
                }
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer faultNo) {
                int toast = -1;
                // The open popup is always dismissed, whatever the result.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                // The same params object that switchDevice and onMessage assign to deviceBase, so
                // the changes below are also visible through deviceBase.
                DeviceParamInfo info = camera.getRootDevice().params;
                if (faultNo == 0) {
                    if (cmd == 3) {
                        info.displayMode = sendRequest;
                        if (info.displayMode == 0) {
                            displayModeIcon.setImageResource(R.drawable.player_dismode_16_9_slide);
                        } else {
                            displayModeIcon.setImageResource(R.drawable.player_dismode_24_10_slide);
                        }
                    } else if (cmd == 5) {
                        info.graphicQC = sendRequest;
                        // Model type A maps 1 to FHD, 2 to HD and anything else to 2K. Other
                        // models show SD for 2, HD for 1 and FHD otherwise.
                        int resId = R.drawable.player_videoquality_hd_slide_car;
                        if (camera.getRootDevice().isModelTypeA()) {
                            if (info.graphicQC == 1) {
                                resId = R.drawable.player_videoquality_fhd_slide_car;
                            } else if (info.graphicQC != 2) {
                                resId = R.drawable.player_videoquality_2k_slide_car;
                            }
                        } else {
                            if (info.graphicQC == 2) {
                                resId = R.drawable.player_videoquality_sd_slide_car;
                            } else if (info.graphicQC != 1) {
                                resId = R.drawable.player_videoquality_fhd_slide_car;
                            }
                        }
                        
                        videoQualityIcon.setImageResource(resId);
                    } else if (cmd == 14) {
                        // Flips the event times with the same test onClick used to choose the
                        // request. The toast then reports whether clips are now on or off.
                        if (info.eventBefore == 0 && info.eventAfter == 0)
                        {
                            info.eventAfter = 5;
                            info.eventBefore = 5;
                        } else {
                            info.eventAfter = 0;
                            info.eventBefore = 0;
                        }
                        toast = info.eventBefore != 0 ? 
                                R.string.comm_msg_set_videoandimg_success
                                : R.string.comm_msg_set_videoandimg_unset_success;
                    } else if (cmd == 9) {
                        // The cached mic flag flips only after the device accepts. For example,
                        // true sends "off" and becomes false on success.
                        info.soundEnabled = !info.soundEnabled;
                        micMenu.setImageResource(info.soundEnabled ?
                                R.drawable.player_sel_mic_on_car : R.drawable.player_sel_mic_off_car);
                    }
                } else {
                    // Any nonzero fault shows the generic failure toast and leaves the local state
                    // unchanged.
                    toast = R.string.comm_msg_set_failed;
                }
                if (toast != -1) {
                    ToastUtil.showShortRes(toast);
                }
            }
            
        });
    }
    
    @Override
    protected void openDeviceSetting(Device dev)
    {
        // A null device does nothing. Otherwise the settings screen opens with the device's uuid
        // and bssid.
        if (dev != null) {
            Logger.debug("VyLiveMediaCtrller","intoSettingViewAction DeviceBaseSettingActivity");
            Intent intent = new Intent(activity,DeviceBaseSettingActivity.class);
            intent.putExtra("extra_uuid", dev.devUuid);
            intent.putExtra("extra_bssid", dev.bssid);
            activity.startActivity(intent);
        }
    }
    
    @Override
    public void onSnapshot() {
        // Devices for which needsDdpV3 holds only get a toast. Every other path needs an SD card
        // before the statistic is recorded.
        if(DeviceUtils.needsDdpV3(camera.getRootDevice())){
            ToastUtil.showShortRes(R.string.down_capture_ddp_need_v3);
        } else{
            if (!VersionUtil.isSdCardAvailable()) {
                ToastUtil.showLongRes(R.string.no_sdcard_des);
                return;
            }

            SdkCore.getInstance().statisticMgr.recordEvent("appPicture");
            
            TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {
                // The path is built when the task object is created: the device's cache dir, then
                // "A_", a 14-digit local timestamp and ".jpg".
                String path = StoreManager.getCacheDir(camera.getRootDevice(), 0)
                        + "A_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                        + ".jpg";

                @Override
                protected Integer doInBackground(Object... params) {
                    // In mode 1 the device takes the photo, and the converter forwards the result
                    // as handler message 8194, the same code onMessage uses. No local file or
                    // preview is made in that mode.
                    if (mode == 1) {
                        Response rsp = SdkCore.getInstance().liveMgr.takePhoto(camera.getRootDevice(), new Converter(){

                            @Override
                            public Object convert(Object arg0) {
                                Message msg = Message.obtain();
                                msg.what = 8194;
                                msg.obj = arg0;
                                handler.sendMessage(msg);                                
                                return arg0;
                            }});
                        return rsp.faultNo;
                    }
                    boolean success = false;
                    // Otherwise the frame is written to the local path. It counts as a success
                    // only when the call reports true and the file exists, and the file is then
                    // added to the media cache.
                    success = player.open(path);
                    File img = new File(path);
                    if (success && img.exists()) {
                        SdkCore.getInstance().mediaCacheManager.addFile(img, false, camera.getRootDevice());
                        return 0;
                    }
                    return -1;
                }

                @Override
                protected void onPostExecute(Integer faultNo) {
                    if (faultNo != 0) {
                        ToastUtil.showLongRes(R.string.snapshot_failed);
                        return;
                    }
                    // The preview is shown only for local snapshots, and only while the activity
                    // is resumed and not finishing.
                    if (mode != 1 && activity.isActivityResumed() && !activity.isFinishing()) {
                        ((AbsPlayerActivity)activity).showSnapshot(path);
                    }
                }
            });
        }
    }
    
    private void setPlaybackView(boolean show, boolean showCurPlayTime) {
        // The time text is shown only when asked for and the SD card is not being formatted.
        if (showCurPlayTime && !camera.getRootDevice().wifiInfo.isSDcardFormating) {
            timeText.setVisibility(View.VISIBLE);
        } else {
            timeText.setVisibility(View.GONE);
        }
        // Closing, or a card that is being formatted, clears playbackMode and brings the content
        // area back. This is why the strip can never be open during formatting.
        if (!show || camera.getRootDevice().wifiInfo.isSDcardFormating) {
            playbackMode = false;
            contentArea.setVisibility(View.VISIBLE);
            playbackFlowOut.setVisibility(View.GONE);
            return;
        }
        playbackMode = true;
        contentArea.setVisibility(View.GONE);
        playbackFlowOut.setVisibility(View.VISIBLE);
        // For a recorded stream, lastSeekTime is set to the current duration and the bar is moved
        // to that date. A live stream leaves both as they are.
        if (isLiveStream()) {
            return;
        }
        lastSeekTime = getDurationSeconds();
        ((TimeSeekbar)progressSeekBar).setProgressByDate(lastSeekTime);
    }

    @Override
    public void updateRecordState(boolean isRec)
    {
        super.updateRecordState(isRec);
        // Swaps in the car-style record and stop icons after the base update.
        recordButton.setImageResource(isRec ? R.drawable.player_sel_rec_stop
                : R.drawable.player_sel_rec);
    }

    @Override
    public void refreshControls()
    {
        super.refreshControls();
        onVisibilityChanged(isPlaybackShown());
        // For devices that pass isAtLeastMinimumForCustomNe, mode 1 hides the seek layout and
        // shows the record button; other modes do the reverse.
        if (DeviceStateUtil.isAtLeastMinimumForCustomNe(camera.getRootDevice())) {
            seekLayout.setVisibility(mode == 1 ? View.GONE
                    : View.VISIBLE);
            recordButton.setVisibility(mode != 1 ? View.GONE
                    : View.VISIBLE);
        }
    }
    
    private void toggleRecord() {
        TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>()
        {
            @Override
            protected void onPreExecute()
            {
                // The icon flips at once, before the request. Afterwards it shows
                // recordState.recording as it stands, so it falls back unless that state changed
                // during the call.
                updateRecordState(!camera.getRootDevice().recordState.recording);
            }

            @Override
            protected Integer doInBackground(Object... args)
            {
                // Sends 0 to stop when the device is recording and 1 to start otherwise.
                Response response = liveVideoService
                        .controlRecording(camera.getRootDevice(),
                                camera.getRootDevice().recordState.recording ? 0
                                        : 1);
                return response.faultNo;
            }

            @Override
            protected void onPostExecute(Integer retCode)
            {
                updateRecordState(camera.getRootDevice().recordState.recording);
            }
        });

    }
    
    @Override
    public void release() {
        super.release();
        // Undoes the registrations made in setupControls and switchDevice.
        deviceTaskManager.removeListener(this);
        SdkCore.getInstance().liveMgr.unregisterAll(this);
        SdkCore.getInstance().deviceMgr.unregisterAll(this);
    }

	@Override
    public boolean onMessage(int what, Object obj) {
        // Once the activity is finishing or the handler is gone, messages are accepted without
        // doing any work.
        if (activity.isFinishing() || handler == null) {
            return true;
        }
        switch(what){
        case 264450:
            // Thumb updates become handler message 8194, the same code the snapshot converter
            // uses.
            Message message = Message.obtain();
            message.what = 8194;
            message.obj = obj;
            handler.sendMessage(message);
            break;
        case 265221:
            // Takes the root device's params object again, then updates the stream label through
            // the handler.
            deviceBase = camera.getRootDevice().params;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateQualityText();
                }
            });
            break;
        }        
        return false;
    }

    @Override
    public void onTimeChanged(int progress, long totalSec)
    {
        super.onTimeChanged(progress, totalSec);
        // The latest play time in seconds is kept with the activity under android.R.attr.label.
        activity.setData(android.R.attr.label, Long.valueOf(totalSec));
    }

    @Override
    public void onStatusChanged(GpsCounter info, boolean landscape)
    {
        super.onStatusChanged(info, landscape);
        this.landscape = landscape;
        // Thumb sizes and the menu icons follow the orientation. The menu icons show only in
        // landscape.
        updateThumbImageSize();
        updateTopMenu(true);
        displayModeIcon.setVisibility(landscape?View.VISIBLE:View.GONE);
        videoQualityIcon.setVisibility(landscape?View.VISIBLE:View.GONE);
        // The right bar shows only for model type A root devices that support the small stream in
        // mode 2. In that same case the left bar hides in landscape, although that check reads the
        // main device's model type.
        rightControlBar.setVisibility((camera.getRootDevice().isModelTypeA()
                && camera.getRootDevice().isSmallStreamSupported()
                && mode == 2) ? View.VISIBLE : View.GONE);
        leftControlBar.setBackgroundColor(landscape ? activity
                .getResources().getColor(R.color.comm_transparent_aa)
                : 0);
        if (camera.getMainDev().isModelTypeA() && 
                camera.getRootDevice().isSmallStreamSupported() &&
                mode == 2 && landscape) {
            leftControlBar.setVisibility(View.GONE);
        } else {
            leftControlBar.setVisibility(View.VISIBLE);
        }
        rightControlBar.setBackgroundColor(landscape ? activity
                .getResources().getColor(R.color.comm_transparent_aa)
                : 0);
        // Any open popup is closed when the screen turns to portrait.
        if (!landscape && popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        ViewGroup.LayoutParams params = rootView.getLayoutParams();
        // Counts 1 and 2 in portrait give half the longer screen side (960 for 1920x1080) and hide
        // the control bar, while landscape uses full height. A null info or count 0 or 3 gives
        // full height with the control bar. Any other count keeps the current height.
        if (info != null && info.count != 0 && info.count != 3)
        {
            if (info.count == 1 || info.count == 2) {
                if (landscape)
                {
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    controlBar.setVisibility(View.VISIBLE);
                } else {
                    DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                    params.height = Math.max(dm.widthPixels, dm.heightPixels) / 2;
                    controlBar.setVisibility(View.GONE);
                }
            }
        } else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            controlBar.setVisibility(View.VISIBLE);
        }
        rootView.setLayoutParams(params);
    }
	private void updateTopMenu(boolean flag) {
	}
    
    @Override
    public boolean hideWithCallback(boolean showThumb, final Converter restartConverter) {
        boolean finish = true;
    	// An open strip is closed and false is returned, so the caller stays on the screen.
    	// Otherwise the method returns true, and stops the heartbeat when playback is shown.
    	if (playbackMode) {
            showThumbFlow(false, false);
            finish = false;
        }
        if (finish && isPlaybackShown()) {
            stopHeartbeat();
        }
        
        if (restartConverter != null) {
            restartConverter.convert(false);
        }
        return finish;
    }
    @Override
    public boolean handleBack() {
        return super.handleBack();
    }    
    @Override
    protected void showControls(boolean show) {
        // Showing restores only the content area and the title. Hiding also hides the time text
        // and the strip container.
        if (show) {
            contentArea.setVisibility(View.VISIBLE);
            titleBar2.setVisibility(View.VISIBLE);
        } else {
            titleBar2.setVisibility(View.GONE);
            timeText.setVisibility(View.GONE);
            contentArea.setVisibility(View.GONE);
            playbackFlowOut.setVisibility(View.GONE);
        }
    }
    @Override
    public boolean isPlaybackShown() {
        // The open thumb strip also counts as playback being shown.
        return super.isPlaybackShown() || playbackMode;
    }
}
