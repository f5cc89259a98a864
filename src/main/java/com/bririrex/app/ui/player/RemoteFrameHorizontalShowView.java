/*
 * Landscape bar for a remote device: a GPS status icon, the share time updated every second, the
 * data flow text, and a stop-share button whose clicks go to RemoteMediaController. Its visibility
 * follows the orientation and is set again on each configuration change. setDevice must come
 * before the GPS, timer and flow methods, because they read the stored vodDevice.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.utils.CancelableTimer;
import com.bririrex.app.sdk.utils.Logger;

import java.util.TimerTask;

public class RemoteFrameHorizontalShowView extends RelativeLayout implements View.OnClickListener {
	
	private ImageView gpsStatusView;
	private TextView vodTimeView;
	private TextView flowView;
	private String tag = "RemoteFrameHorizontalShowView";
	private ImageView stopShareBtn;
	private RemoteMediaController mediaCtrl;
	private boolean landscape = true;
	private Device device;
	private VodDevice vodDevice;
	private AnimationDrawable gpsAnimation;
	private CancelableTimer timeCounter;
	
	public RemoteFrameHorizontalShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	private void initViews(Context context) {
		inflate(context, R.layout.remote_frame_horizontal_show_view, this);
		stopShareBtn = (ImageView) findViewById(R.id.stop_share_btn);
		gpsStatusView = (ImageView) findViewById(R.id.gps_status_iv);
		vodTimeView = (TextView) findViewById(R.id.vod_time);
		flowView = (TextView) findViewById(R.id.vod_networkflow);
		stopShareBtn.setOnClickListener(this);
		
		landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		Logger.debug(tag, "init isLandscape"+landscape);
		setVisibility(!landscape ? View.GONE : View.VISIBLE);
	}
	
	public void setDevice(Device device) {
		this.device = device;
		this.vodDevice = device.vodDevice;
	}
	@Override
	public void onClick(View v) {
		// Clicks are forwarded without a null check, so the controller must be set first.
		mediaCtrl.clickButton(v,null);
	}
	
	public void setVyRemoteMediaCtrller(RemoteMediaController vyMediaCtrller) {
		this.mediaCtrl = vyMediaCtrller;
	}
	
	@Override
    protected void onConfigurationChanged(Configuration newConfig) {
		Logger.debug(tag, "onConfigurationChanged newConfig.orientation:"+newConfig.orientation);
		super.onConfigurationChanged(newConfig);
		landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		setVisibility(!landscape ? View.GONE : View.VISIBLE);
	}
	
	public void setPanelVisible(boolean visible) {
		if (visible) {
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.GONE);
		}
	}
	public void updateGpsStatus() {
		// States 0 and 3 hide the icon. State 1 stops a running animation and shows a static
		// image. State 2 shows a looping animation. Any other value leaves the icon as it is.
		if(vodDevice.gpsState == 0|| vodDevice.gpsState == 3) {
			gpsStatusView.setVisibility(View.GONE);
		}else if(vodDevice.gpsState == 1) {
			gpsStatusView.setVisibility(View.VISIBLE);
			if(gpsAnimation!=null&&gpsAnimation.isRunning())gpsAnimation.stop();
			gpsStatusView.setImageResource(R.drawable.gps_status_unnor);
		}else if(vodDevice.gpsState == 2) {
			gpsStatusView.setVisibility(View.VISIBLE);
			// A new drawable is loaded and started on each state-2 update.
			gpsAnimation = (AnimationDrawable)getResources().getDrawable(R.drawable.gps_status_animation);
			gpsAnimation.setOneShot(false);
			gpsStatusView.setImageDrawable(gpsAnimation);
			gpsAnimation.start();
		}
	}
	/** 开始定时器，每秒将分享时长更新到UI上**/
	public void startTimeCounter(){
		// Any earlier timer is stopped first, so only one counter runs. The task starts at once
		// and repeats every 1000 ms, and it posts to the application's main handler so the text
		// view is changed there.
		stopTimeCounter();
		timeCounter = new CancelableTimer("share_time_counter");
		timeCounter.schedule(new TimerTask() {
			@Override
			public void run() {
				VApplication.getInstance().mainHandler.post(new Runnable() {
					@Override
					public void run() {
						vodTimeView.setText(vodDevice.shareInfo.getLocalScanTimeDura());
					}
				});
			}
		}, 0, 1000);
	}
	/** 停止定时器**/
	public void stopTimeCounter(){
		// A second call finds the field null and does nothing.
		if(timeCounter!=null) {
			timeCounter.cancel();
			timeCounter = null;
		}
	}
	/** 更新流量信息**/
	public void updateFlow(){
		flowView.setText(vodDevice.shareInfo.getFlowUsedStr());
	}
}
