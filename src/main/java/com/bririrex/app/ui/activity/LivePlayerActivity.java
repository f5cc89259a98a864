package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.player.PlayerFactory;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.ui.activity.car.CarLivePlayerPresenter;
import com.bririrex.app.ui.player.AbsMediaController;
import com.bririrex.app.ui.player.LiveMediaController;
import com.bririrex.app.ui.player.LivePlaybackController;
import com.bririrex.app.ui.player.MediaCtrlLineLayouter;

/**
 * 实时预览: the dashcam's live view and its recorded playback time line. The camera comes from
 * "extra_uuid"/"extra_bssid" (every caller opens it with SINGLE_TOP, so a new intent for another
 * camera switches the shown camera). The live controller (CarLivePlayerPresenter on car builds,
 * LiveMediaController otherwise) owns menus, seek bar and playback switching; this screen owns the
 * player and plays the camera's rtsp stream.
 */
public class LivePlayerActivity extends AbsPlayerActivity {
    private static final String TAG = "LivePlayerActivity";
    /** Phone clock minus camera clock in ms, used to map playback times to GPS times. */
    public static long timeOffset;
    /** Set by the controllers while a stream quality change is under way. */
    public boolean qualitySwitching;
    public boolean qualityChanged;
    private Device device;

    @Override
    protected void initPlayer() {
        device = findDevice(getIntent());
        if (device == null) {
            // No such camera: the base class then skips the controls and the screen closes.
            destroyed = true;
            finish();
        }
        mediaPlayerLib = PlayerFactory.create(contentSurface, this, 4, false);
        mediaPlayerLib.stop();
        mediaPlayerLib.setShowBottom(false);
    }

    private Device findDevice(Intent intent) {
        return SdkCore.getInstance().deviceMgr.getDevByUuidAndBssid(
                intent.getStringExtra("extra_uuid"), intent.getStringExtra("extra_bssid"));
    }

    @Override
    protected void initLayout() {
        if (destroyed) {
            return;
        }
        bottomLayout = (LinearLayout) findViewById(R.id.control_surface_view);
        bottomLayout.removeAllViews();
        bottomLayout.addView(View.inflate(this, R.layout.player_live_osd, null));
        playerFrame.inflateSportView(); // as the local and network players inflate theirs
        LivePlaybackController ctrl = GlobalConfig.isBeltetixCar()
                ? new CarLivePlayerPresenter(this, mediaPlayerLib, bottomLayout)
                : new LiveMediaController(this, mediaPlayerLib, bottomLayout);
        ctrl.setCamera(device);
        mediaCtrl = ctrl;
        mediaCtrl.hideImmediately();
        ((MediaCtrlLineLayouter) bottomLayout).setMediaCtrl(mediaCtrl);
        statusView.setDevice(device);
        playPauseButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!destroyed) {
            ((AbsMediaController) mediaCtrl).refreshData(); // the camera's recordings on the time bar
            replay(device);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Device dev = findDevice(intent);
        if (dev != null && dev != device) {
            reconnect(dev);
        }
    }

    /** Plays the camera's live stream again, e.g. after a quality change. */
    public void replay(Device dev) {
        if (dev == null || mediaPlayerLib == null) {
            return;
        }
        Logger.info(TAG, "replay " + dev.devUuid);
        loadingView.setVisibility(View.VISIBLE);
        mediaCtrl.playUrl(dev.getRtspUrl(), 1);
    }

    /** Switches the screen to another camera (or the same one after its stream changed). */
    public void reconnect(Device dev) {
        device = dev;
        ((LivePlaybackController) mediaCtrl).setCamera(dev);
        statusView.setDevice(dev);
        mediaPlayerLib.stop();
        replay(dev);
    }
}
