package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.player.PlayerFactory;
import com.bririrex.app.ui.player.RemoteFrameVerticalShowView;
import com.bririrex.app.ui.player.RemoteMediaController;
import com.bririrex.app.ui.widget.VNetworkImageView;

/**
 * Remote (cloud) live view of a shared camera: plays the device's rtmp stream and hosts the
 * RemoteMediaController, which closes this screen from its back button and shows the camera's
 * snapshot picture here through showPicture. The device comes from "extra_uuid"/"extra_bssid".
 */
public class RemoteLiveQiniuPlayerActivity extends AbsActionbarActivity {
    private RemoteMediaController controller;
    private VNetworkImageView pictureView;
    private AbsMediaPlayer player;
    private Device device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_live_player_layout);
        device = SdkCore.getInstance().deviceMgr.getDevByUuidAndBssid(
                getIntent().getStringExtra("extra_uuid"), getIntent().getStringExtra("extra_bssid"));
        pictureView = (VNetworkImageView) findViewById(R.id.remote_live_picture);
        RemoteFrameVerticalShowView frameView = (RemoteFrameVerticalShowView) findViewById(R.id.remote_vertical_show_view);
        controller = new RemoteMediaController(this, findViewById(R.id.remote_control_layout));
        controller.setFrameView(frameView);
        frameView.setVyRemoteMediaCtrller(controller);
        player = PlayerFactory.create((SurfaceView) findViewById(R.id.remote_surface_view), this, 4, false);
        if (device != null) {
            controller.setCamera(device);
            frameView.setDevice(device);
            if (device.vodDevice != null && device.vodDevice.rtmpUrl != null) {
                player.openFile(device.vodDevice.rtmpUrl, 1);
            }
        }
        controller.show();
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    public boolean isForeground() {
        return isActivityResumed();
    }

    /** Shows the camera's snapshot over the player. */
    public void showPicture(String url) {
        pictureView.setVisibility(View.VISIBLE);
        pictureView.setImageUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
    }
}
