/*
 * Portrait panel for a remote device with mic, share, snapshot and resolution buttons. Each click
 * is sent to RemoteMediaController.clickButton, so the controller must be set before the first
 * click. It is visible only in portrait, and that is checked again on each configuration change.
 * The share icon is refreshed after a background query, and the mic icon follows the mute state.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TaskExecutor;

public class RemoteFrameVerticalShowView extends RelativeLayout implements View.OnClickListener {

    private ImageView micView;
    private ImageView shareView;
    private ImageView snapshotView;
    private ImageView devResView;
    private String tag = "RemoteFrameVerticalShowView";
    private RemoteMediaController mediaCtrl;
    private Device device;
    private VodDevice vodDevice;
    /**
     * Last mute state shown by the icon; it starts false, so a first setMicMute(false) leaves the
     * image unchanged.
     */
    private boolean muted = false;

    public RemoteFrameVerticalShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.remote_frame_vertical_show_view_lay, this);
        initViews(context);
    }

    public void setVyRemoteMediaCtrller(RemoteMediaController vyMediaCtrller) {
        this.mediaCtrl = vyMediaCtrller;
    }

    private void initViews(Context context) {
        micView = (ImageView) findViewById(R.id.menu_player_mic);
        shareView = (ImageView) findViewById(R.id.menu_share);
        snapshotView = (ImageView) findViewById(R.id.menu_snapshot);
        devResView = (ImageView) findViewById(R.id.menu_dev_res);

        micView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        snapshotView.setOnClickListener(this);
        devResView.setOnClickListener(this);

        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        setVisibility(isLandscape ? View.GONE : View.VISIBLE);
    }

    public void setDevice(Device device) {
        this.device = device;
        this.vodDevice = device.vodDevice;
    }

    public void refreshShareIcon(){
        // The query runs in the background through TaskExecutor; onPostExecute then runs on the UI
        // thread and picks the icon.
        TaskExecutor.execute(new AsyncTask<Object, Object, Boolean>(){
            @Override
            protected Boolean doInBackground(Object[] params) {
                return queryShareStatus(params);
            }
            @Override
            protected void onPostExecute(Boolean result) {
                updateShareIcon(result);
            }
            protected Boolean queryShareStatus(Object... params){
                // The result is true when queryShareState returns 0.
                return SdkCore.getInstance().vodService.queryShareState(vodDevice) == 0;
            }
            protected void updateShareIcon(Boolean isSharing){
                // isPublic wins over isShared; when neither is set, the normal share icon is used.
                if (vodDevice.isPublic)
                    shareView.setImageResource(R.drawable.player_sel_share_stranger);
                else if (vodDevice.isShared)
                    shareView.setImageResource(R.drawable.player_sel_share_friends);
                    else
                        shareView.setImageResource(R.drawable.player_sel_share_nor);
            }
        });
    }

    //根据静音状态切换麦克风图标
    public void setMicMute(boolean isMute) {
        Logger.info(tag, "isMute = "+muted+", isMicMute = "+isMute);
        // The image changes only when the requested state differs from the stored one.
        if(muted != isMute) {
            muted = isMute;
            if(isMute){
                micView.setImageResource(R.drawable.player_sel_mic_off);
            }else{
                micView.setImageResource(R.drawable.player_sel_mic_on);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Logger.debug(tag, "onClick");
        mediaCtrl.clickButton(v,null);
    }

    public void setPanelHidden(boolean hidden) {
        if (hidden) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The panel is shown in portrait and hidden in landscape, matching the check made at
        // construction.
        setVisibility(isLandscape ? View.GONE : View.VISIBLE);
    }
}
