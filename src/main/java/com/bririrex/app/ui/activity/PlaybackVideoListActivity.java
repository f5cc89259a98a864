/*
 * Shows the recorded video list of one device in an AlbumListDisplay and keeps it current.
 * onCreate must call saveRunningTime before checkAppInitialized, because the first creates the
 * list and back view that the second wires up; the list then loads from the intent. The list
 * reloads on resume, when the playback manager reports event type 0, and when the Wi-Fi helper
 * selects a device, while thumbnail updates only refresh thumbnails. onDestroy undoes every
 * registration made in checkAppInitialized.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device3.CommandCallback;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.live.msg.event.PlayerEventListener;
import com.bririrex.app.sdk.live.msg.event.ThumbCacheManager;
import com.bririrex.app.sdk.live.msg.event.ThumbCacheManager.ThumbInfo;
import com.bririrex.app.sdk.live.msg.event.ThumbCacheManager.ThumbListener;
import com.bririrex.app.sdk.bz.hardware.CapabilityListener;
import com.bririrex.app.sdk.bz.device2.VNetworkInfo;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.ui.handlerview.AlbumListDisplay;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.statusbar.StatusBarUtil;

import java.text.MessageFormat;
import java.util.List;

/**
 * 回放视频列表
 */
public class PlaybackVideoListActivity extends AbsActionbarActivity implements CommandCallback,
	                                                                          ThumbListener {
    private static final String TAG = PlaybackVideoListActivity.class.getSimpleName();

    private AlbumListDisplay     albumList;
    private TextView             playbackBackView;
    private Device               device;
    private CapabilityListener   wifiStateListener;
    private ThumbCacheManager playbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback_video_list);
        getSupportActionBar().hide();
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(android.R.color.black));
        // The order matters because checkAppInitialized uses playbackBackView, which
        // saveRunningTime sets.
        saveRunningTime();
        checkAppInitialized();
        albumList.loadFromIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.i(TAG, "onResume");
        // Reloads the list each time the screen comes back to the foreground, including right
        // after onCreate.
        if (albumList != null) {
            albumList.loadData(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        albumList.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the list and removes every listener registered in checkAppInitialized, each by
        // the key used to add it: this for the message center, device.mode for the playback
        // listener, and the stored wifiStateListener.
        albumList.release();
        SdkCore.getInstance().deviceMgr.unregisterAll(this);
        SdkCore.getInstance().deviceMgr.removeDeviceStateListener(this);
        if (device != null) {
            SdkCore.getInstance().liveMgr.unregisterListener(device.mode);
        }
        SdkCore.getInstance().phoneMgr.networkManager.removeListener(wifiStateListener);
        if (playbackManager != null) {
            Logger.i(TAG,"playbackMgr.registerUpdateThumbListener(this, true);");
            playbackManager.removeListener(this);
        }
        super.onDestroy();
    }

    /**
     * Builds the list view in code and adds it so it fills the container; nothing here loads data.
     */
    private void saveRunningTime() {
        albumList = new AlbumListDisplay(this);
        playbackBackView = (TextView) findViewById(R.id.tv_playback_back);
        LinearLayout layout = (LinearLayout) findViewById(R.id.ll_playback_video_list);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        albumList.setLayoutParams(params);
        layout.addView(albumList);
    }

    private void checkAppInitialized() {
        playbackBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        SdkCore.getInstance().deviceMgr.register(197635, this);
        SdkCore.getInstance().deviceMgr.addDeviceStateListener(this);
        // 获取device对象
        Bundle b = getIntent().getExtras();
        if (b != null) {
            String uuid = b.getString("extra_uuid");
            String bssid = b.getString("extra_bssid");
            // device stays null when the extras are missing or no device matches. In that case no
            // playback or thumbnail listener is added, and onSuccess and
            // isDeviceConnectionRequired both see null.
            device = SdkCore.getInstance().deviceMgr.getDevByUuidAndBssid(uuid, bssid);
            if (device != null) {
                // 监听回放状态变化
                SdkCore.getInstance().liveMgr.registerListener(device.mode, new PlayerEventListener() {
                    @Override
                    public void onEvent(int msgType, Object msgContent) {
                        if (msgType == 0) {
                            Logger.i(TAG, "receive playback video list changed");
                            albumList.loadData(false);
                        }
                    }
                });
                playbackManager = SdkCore.getInstance().liveMgr.getDeviceController(device);
                if(playbackManager != null) {
                    Logger.i(TAG,"playbackMgr.registerUpdateThumbListener(this, true);");
                    // The activity itself is the thumbnail listener and receives onThumbsUpdated.
                    playbackManager.addListener(this,true); //回放缩略图来了更新
                }

            }
        }
        wifiStateListener = new CapabilityListener() {
            @Override
            public void onDecodeResult(VNetworkInfo networkInfo) {

            }

            @Override
            public void onUploadStateChanged(boolean enable) {

            }

            @Override
            public void onDeviceSelected(Device dev_) {
                // Reloads only while the activity is not finishing, so a device selection during
                // close does not touch the list.
                if(!isFinishing()){
                    if (albumList != null) {
                        Logger.i(TAG, "onCameraWifiConnected initData");
                        albumList.loadData(false);
                    }
                }
            }
        };
        SdkCore.getInstance().phoneMgr.networkManager.addListener(wifiStateListener);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            default:
                break;
        }
        // Home finishes the activity, but the item is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onHorizontalSwipe(boolean direction, int distance) {
        // A swipe is consumed and closes the screen only when direction is true and the list
        // exists and is not in edit mode; otherwise it is passed on.
        if (albumList == null || albumList.isEditMode() || !direction) {
            return false;
        }
        finish();
        return true;
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        // A device connection is required only for a found device whose devType is 1.
        return device != null && device.devType == 1;
    }

    @Override
    public void onSuccess(Device dev_) {
        // Callbacks for other devices are ignored, using a case-insensitive UUID match. For this
        // device, a disconnect message with its host is shown and the screen closes.
        if (isFinishing() || device == null || !dev_.devUuid.equalsIgnoreCase(device.devUuid))
            return;
        ToastUtil.showLong(MessageFormat.format(getString(R.string.device_msg_disconncet), dev_.getDisplayHost()));
        finish();
    }

    @Override
    public void onFailure(Device dev_) {

    }

    @Override
    public void  onThumbsUpdated(List<ThumbInfo> thumbInfos){
        Logger.i(TAG,"updateThumb notify");
        if(albumList!=null){
            // The refresh is posted to the UI thread so the list view is touched there, whichever
            // thread the update arrives on.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    albumList.notifyUpdateThumb();
                }
            });
        }
    }

}
