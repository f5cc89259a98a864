/*
 * Shows a device's current working state as one of five status panels and lets the user open the
 * device's remote event detail or switch it between parking-monitor and standby modes. The host
 * calls setDeviceAndActivity first; refreshDevStatus then redraws from device.workingStatus, and
 * onMessage triggers the same redraw when a matching device update arrives. Every click passes
 * through LoginGate, then a network check, then authAndSwitch, which binds the device in the
 * background and dispatches by a type code: 3 opens event detail, 0 requests standby, 1 requests
 * parking mode. Switch requests run as AsyncTasks that share one waitingDialog and end in
 * onSwitchSuccess or onSwitchFailed, both of which post their work to the main handler.
 */
package com.bririrex.app.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.vod.request.RequestCallback;
import com.bririrex.app.sdk.bz.vod.request.VodService;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.activity.DevRemoteEventDetailShowActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.BaseDialog;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the three clickable views; as a MsgListener it reacts to a
 * single event code in onMessage.
 */
public class G4DevListMoreInfoView extends LinearLayout implements View.OnClickListener, MsgListener{

    private Activity activity;
    private View inflatedView;
    private LinearLayout allStateLayout;
    
    private RelativeLayout normalStatusLayout;
    private RelativeLayout standbyStatusLayout;
    private ImageView standbyStatusIcon;
    private RelativeLayout parkingStatusLayout;
    private RelativeLayout poweroffStatusLayout;
    private ImageView normalStatusIcon;
    private ImageView parkingStatusIcon;
    private TextView parkingModeSwitch;
    private TextView standbyModeSwitch;
    
    /**
     * Shared by the standby and parking flows; the success and failure handlers dismiss it and set
     * it to null, so the next switch builds a new one.
     */
    private LoadingDialog waitingDialog;//loading dialog
    /**
     * True while authAndSwitch's background bind is running; a second request that arrives before
     * its onPostExecute clears the flag is dropped.
     */
    private boolean checkingUserAuth;//auth check in progress
    private Device device;
    private VodService vodService;
    private Context context;
    private ImageView offlineStatusIcon;
    private RelativeLayout offlineStatusLayout;
    private ImageView poweroffStatusIcon;
    
    /**
     * All three constructors clear the auth flag and build the child views through initView, so
     * each leaves the view in the same state.
     */
    public G4DevListMoreInfoView(Context context) {
    	super(context);
    	checkingUserAuth = false;
    	initView(context);
    }
    
    public G4DevListMoreInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        checkingUserAuth = false;
        initView(context);
    }
    
    public G4DevListMoreInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        checkingUserAuth = false;
        initView(context);
    }

    private void initView(Context c){
    	context = c;
        // Inflating with this view as the root attaches the layout's children to this
        // LinearLayout, and the returned inflatedView is this view itself.
        inflatedView = View.inflate(c, R.layout.g4_devlist_more_info_layout, this);
        allStateLayout = (LinearLayout) inflatedView.findViewById(R.id.dev_all_state_layout);
        standbyModeSwitch = (TextView) inflatedView.findViewById(R.id.switch_to_standby_mode);
        parkingModeSwitch = (TextView) inflatedView.findViewById(R.id.switch_to_parking_mode);
        normalStatusIcon = ((ImageView) inflatedView.findViewById(R.id.g4_dev_normal_status_icon));
        standbyStatusIcon = ((ImageView) inflatedView.findViewById(R.id.g4_dev_standby_status_icon));
        parkingStatusIcon = ((ImageView) inflatedView.findViewById(R.id.g4_dev_parking_status_icon));
        offlineStatusIcon = ((ImageView) inflatedView.findViewById(R.id.g4_dev_offline_status_icon));
        poweroffStatusIcon = ((ImageView) inflatedView.findViewById(R.id.g4_dev_poweroff_status_icon));
        normalStatusLayout = (RelativeLayout)inflatedView.findViewById(R.id.g4_dev_normal_status_layout);
        standbyStatusLayout = (RelativeLayout)inflatedView.findViewById(R.id.g4_dev_standby_status_layout);
        parkingStatusLayout = (RelativeLayout)inflatedView.findViewById(R.id.g4_dev_parking_status_layout);
        offlineStatusLayout = (RelativeLayout)inflatedView.findViewById(R.id.g4_dev_offline_status_layout);
        poweroffStatusLayout = (RelativeLayout)inflatedView.findViewById(R.id.g4_dev_poweroff_status_layout);
        // Taken from the SdkCore singleton when the view is built and reused for the line-state
        // queries and cloud-connection checks below.
        vodService = SdkCore.getInstance().vodService;
        bindClickListeners();
    }
    
    /**
     * Must be called before any click or message is handled: the click paths use activity and
     * device, and onMessage calls device.equals. It also draws the initial state.
     */
    public void setDeviceAndActivity(Device dev, Activity activity){
    	this.device = dev;
    	this.activity = activity;
    	refreshDevStatus();
    }
    
    /**
     * Does nothing while device is null. Otherwise exactly one of the five panels is made visible
     * from device.workingStatus, with any value outside 1 to 4 counted as offline; for example
     * workingStatus 3 shows only the parking panel. The two mode-switch buttons are then shown or
     * hidden together according to DeviceUtils.supportsModeSwitch.
     */
    public void refreshDevStatus(){
    	Logger.debug("G4DevListMoreInfoView", "refreshDevStatus()");
    	if (device != null) {
    		Logger.debug("G4DevListMoreInfoView", "refreshDevStatus() dev != null");
    		int state = device.workingStatus;
            switch (state) {
                case 1: // normal
                	offlineStatusLayout.setVisibility(View.GONE);
                	normalStatusLayout.setVisibility(View.VISIBLE);
                	// A normal-state device whose MQTT link is down keeps the normal panel but
                	// gets the not-online icon; the parking case below does the same.
                	if(device.vodDevice.isMqttOnline())
                	    normalStatusIcon.setImageResource(R.drawable.device_normal_status_icon);
                	else//deal disconnect situation
                	    normalStatusIcon.setImageResource(R.drawable.device_normal_no_online_status_icon);
                	normalStatusLayout.requestLayout();
                	standbyStatusLayout.setVisibility(View.GONE);
                	parkingStatusLayout.setVisibility(View.GONE);
                	poweroffStatusLayout.setVisibility(View.GONE);
                	break;
                case 2: // standby
                	offlineStatusLayout.setVisibility(View.GONE);
                	normalStatusLayout.setVisibility(View.GONE);
                	standbyStatusLayout.setVisibility(View.VISIBLE);
                	standbyStatusLayout.requestLayout();
                	parkingStatusLayout.setVisibility(View.GONE);
                	poweroffStatusLayout.setVisibility(View.GONE);
                    break;
                case 3: // parking monitor
                	offlineStatusLayout.setVisibility(View.GONE);
                	normalStatusLayout.setVisibility(View.GONE);
                	standbyStatusLayout.setVisibility(View.GONE);
                	parkingStatusLayout.setVisibility(View.VISIBLE);
                	
                	if(device.vodDevice.isMqttOnline())
                	    parkingStatusIcon.setImageResource(R.drawable.device_parking_mode_status_icon);
                	else//deal disconnect situation
                	    parkingStatusIcon.setImageResource(R.drawable.device_parking_mode_not_online_status_icon);
                	parkingStatusLayout.requestLayout();
                	
                	poweroffStatusLayout.setVisibility(View.GONE);
                	break;
                case 4: // power off
                	offlineStatusLayout.setVisibility(View.GONE);
                	normalStatusLayout.setVisibility(View.GONE);
                	standbyStatusLayout.setVisibility(View.GONE);
                	parkingStatusLayout.setVisibility(View.GONE);
                	poweroffStatusLayout.setVisibility(View.VISIBLE);
                	poweroffStatusLayout.requestLayout();
                    break;
                default: // offline
                	offlineStatusLayout.setVisibility(View.VISIBLE);
                	offlineStatusLayout.requestLayout();
                	normalStatusLayout.setVisibility(View.GONE);
                	standbyStatusLayout.setVisibility(View.GONE);
                	parkingStatusLayout.setVisibility(View.GONE);
                	poweroffStatusLayout.setVisibility(View.GONE);
                	break;
            }
            
	    	if (DeviceUtils.supportsModeSwitch(device)) {
	    	    standbyModeSwitch.setVisibility(View.VISIBLE);
	            parkingModeSwitch.setVisibility(View.VISIBLE);
	    	} else {
	    	    standbyModeSwitch.setVisibility(View.GONE);
                parkingModeSwitch.setVisibility(View.GONE);
	    	}
    	}
    }
    
    /**
     * All three targets route to onClick, which tells them apart by view id.
     */
    private void bindClickListeners(){
    	allStateLayout.setOnClickListener(this);
        standbyModeSwitch.setOnClickListener(this);
        parkingModeSwitch.setOnClickListener(this);
    }
    
    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing event-detail instance in the
     * task instead of stacking a new one; the uuid and bssid extras identify the device to it.
     */
    private void openEventDetail(){
        Intent intent = new Intent(activity , DevRemoteEventDetailShowActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extra_uuid", device.devUuid);
        intent.putExtra("extra_bssid", device.bssid);
        activity.startActivity(intent);
    }
    
    @Override
    public void onClick(View view) {
    	// Each clickable view maps to a type code for checkNetworkAndSwitch: the state panel to 3,
    	// the parking switch to 1, the standby switch to 0. The LoginGate callbacks go on to the
    	// network check without reading isLogin.
    	switch (view.getId()) {
    		case R.id.dev_all_state_layout:
    		    LoginGate.requireLogin(activity, new LoginGate.LoginCallback() {
                    @Override
                    public void onResult(boolean isLogin) {
                        checkNetworkAndSwitch(3); // open event detail
                    }
                });
    		    break;
            case R.id.switch_to_parking_mode:
                LoginGate.requireLogin(activity, new LoginGate.LoginCallback() {
                    @Override
                    public void onResult(boolean isLogin) {
                        checkNetworkAndSwitch(1); // parking mode
                    }
                });
                break;
            case R.id.switch_to_standby_mode:
                /**切换到待机模式**/
                LoginGate.requireLogin(activity, new LoginGate.LoginCallback() {
                    @Override
                    public void onResult(boolean isLogin) {
                        checkNetworkAndSwitch(0);
                    }
                });
                break;
            default:
                break;
		}
    }

    /**
     * Standby entry point after a successful bind; requestModeSwitch(0) runs only when the cloud
     * link is already up.
     */
    private void startStandbySwitch() {
        if(ensureCloudLogin())
            requestModeSwitch(0);
    }
    
    /**Ensure account login**/
    private boolean ensureCloudLogin() {
        // When the cloud link is down, starting it is handed to the thread pool and the call
        // reports failure at once without waiting, so this request ends with the failure toast.
        if(!vodService.isCloudConnected()){
            ThreadPoolManager.submitTask(new NamedTask("start_cloud_service") {
               @Override
               public void execute() {
                   SdkCore.getInstance().vodService.init();
                   User user = SdkCore.getInstance().userMgr.getUser();
                   SdkCore.getInstance().vodService.startCloudService(user.cloudName, user.cloudPassword);
               }
            });
            onSwitchFailed();
            return false;
        } 
        
        return true;
    }

    /**
     * Queries the device line state off the UI thread, where -1 means failure. Only mode 0 is
     * acted on: standby is requested only while workingStatus is 3 (parking), otherwise a toast
     * says the state changed. Any other mode does nothing after the query.
     */
    private void requestModeSwitch(final int mode) {
        AsyncTask<Object, Integer, Integer> asyncTask = new AsyncTask<Object, Integer, Integer>() {

            /**DoIn background**/
            @Override
            protected Integer doInBackground(Object... params) {
                return vodService.queryRemoteDevLineState(device.vodDevice, device.devUuid);
            }

            /**On post execute**/
            @Override
            protected void onPostExecute(Integer result) {
                if (result == -1)
                    onSwitchFailed();
                else if (mode == 0){
                    if (device.workingStatus != 3)
                        ToastUtil.showLongRes(R.string.g4_dev_status_changed_not_support_switch);
                    else{
                        switchToStandbyMode();
                    }
                }
            }
        };
        TaskExecutor.execute(asyncTask);
    }
    /**Switch to standby mode**/
    private void switchToStandbyMode() {
        // Sends the standby request in the background. Failure can be reported from two places: a
        // non-zero return code from requestStandBy, or the RequestCallback, whose JSON reply must
        // carry result "ok" for success.
        AsyncTask<Object, Object, Integer> asyncTask = new AsyncTask<Object, Object, Integer>() {

            /**
             * Do in background
             */
            @Override
            protected Integer doInBackground(Object... params) {
                return SdkCore.getInstance().vodService.requestStandBy(device.vodDevice, new RequestCallback() {

                    /**On time out**/
                    @Override
                    public void onTimeout() {
                        Logger.debug("G4DevListMoreInfoView", "----switchToStandbyMode onTimeOut()-----");
                        onSwitchFailed();
                    }

                    /**On response**/
                    @Override
                    public void onResult(String reslut) {
                        Logger.info("G4DevListMoreInfoView", "startRemoteStandby onResponse msg = "+reslut);
                        try {
                            JSONObject obj = new JSONObject(reslut);
                            // A reply without a result field is ignored: neither success nor
                            // failure is reported, so the waiting dialog stays until its own
                            // timeout.
                            if(obj.isNull("result"))
                                return;
                            
                            if("ok".equals(obj.optString("result"))) 
                                onSwitchSuccess(0);
                            else
                                onSwitchFailed();
                        } catch (JSONException e) {
                            Logger.error("G4DevListMoreInfoView", e.toString());
                            onSwitchFailed();
                        }
                    }

                    /**On error**/
                    @Override
                    public void onCancel() {
                        Logger.debug("G4DevListMoreInfoView", "----switchToStandbyMode onError()-----");
                        onSwitchFailed();
                    }

                }, 10000L);
            }

            /**On post execute**/
            @Override
            protected void onPostExecute(Integer result) {
                if (result != 0)
                    onSwitchFailed();
            }

            /**On pre execute**/
            @Override
            protected void onPreExecute() {
                // Built on the application's current activity rather than the view's context, and
                // reused until a success or failure handler sets it to null.
                if(waitingDialog == null) 
                	waitingDialog = LoadingDialog.create(VApplication.getInstance().currentActivity, 
                			context.getString(R.string.g4_dev_switching_waiting_tip));
                waitingDialog.dismiss();
                waitingDialog.showWithTimeout(10);
            }
        };
        TaskExecutor.execute(asyncTask);
    }

    /**
     * Runs its work on the main handler because it is reached from SDK callbacks and background
     * work. The state is updated locally without waiting for a device message: type 0 sets
     * workingStatus 2, so refreshDevStatus shows the standby panel; type 1 sets 3, the parking
     * panel.
     */
    private void onSwitchSuccess(final int requireType) {
        Logger.debug("G4DevListMoreInfoView", "----swtichToSuc()-----");
        VApplication.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (waitingDialog != null&&waitingDialog.isShowing()) {
                    waitingDialog.dismiss();
                    waitingDialog = null;
                }
                if (requireType == 0)
                {
                    device.workingStatus = 2;
                    
                }
                else if(requireType == 1)
                {
                    device.workingStatus = 3;
                }
                //refresh GUI
                refreshDevStatus();
            }
        });
    }
    /**
     * Closes and drops the waiting dialog on the main thread, then shows the standby-failure text;
     * the parking flow's failures use this same text.
     */
    private void onSwitchFailed() {
        VApplication.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (waitingDialog != null&&waitingDialog.isShowing()) {
                    waitingDialog.dismiss();
                    waitingDialog = null;
                }
                ToastUtil.showLongRes(R.string.g4_dev_switch_to_standby_failed);
            }
        });
    }
    
    /**Check network and switch**/
    private void checkNetworkAndSwitch(final int type) {
        
        /**Check with net work**/
        CapabilityBase netCabilityBase = new CapabilityBase() {
            @Override
            public boolean isSupported() {
                return false;
            }

            @Override
            public boolean checkSupport(boolean param, boolean isFront) {
                // A usable network goes straight to authAndSwitch; otherwise every open dialog is
                // closed and a loading dialog asks the user to wait for the connection.
                if(param)
                    authAndSwitch(type);
                else {
                    BaseDialog.dismissAll();
                    LoadingDialog
                            .create(activity, activity.getString(R.string.comm_con_wait_internet_switch))
                            .showWithTimeout(5);
                }
                return param;
            }

            @Override
            public void applyFlags(boolean param, boolean isFront) {
                // A failed connection attempt ends with a short toast, and success goes on to
                // authAndSwitch; open dialogs are closed in both cases.
                if(!param) {
                    BaseDialog.dismissAll();
                    ToastUtil.showShortRes(R.string.comm_msg_net_connected_fail);
                } else {
                    authAndSwitch(type);
                }
                BaseDialog.dismissAll();
            }

            @Override
            public void applyLevel(int level) {}
        };
        // The capability object is handed to the network manager, which reports back through
        // checkSupport or applyFlags. Either one leads to authAndSwitch when the network is
        // usable, and the checkingUserAuth guard drops a second call while the first bind is still
        // running.
        SdkCore.getInstance().phoneMgr.networkManager.checkNetworkAndConnect(netCabilityBase);
    }
    /**
     * Auth and switch
     * **/
    private void authAndSwitch(final int waitSwitchType) {
        // Re-entry guard: while a bind is in flight, further requests of any type are dropped, not
        // queued.
        if (checkingUserAuth){
            Logger.info("G4DevListMoreInfoView", "isCheckingUserAuthAndDoSomething return.");
            return;
        }
        
        checkingUserAuth = true;
        AsyncTask<Object, Object, Integer> asyncTask = new AsyncTask<Object, Object, Integer>() {

            /**do in back ground **/
            @Override
            protected Integer doInBackground(Object... params) {
                // Starts the cloud service if it is not connected, then syncs local data to the
                // server, pauses, and binds the device for the current user; the code returned by
                // bindDevice decides the outcome.
                if (!vodService.isCloudConnected()) {
                    SdkCore.getInstance().vodService.init();
                    User user = SdkCore.getInstance().userMgr.getUser();
                    SdkCore.getInstance().vodService.startCloudService(user.cloudName, user.cloudPassword);
                }
                User user = SdkCore.getInstance().userMgr.getUser();
                SdkCore.getInstance().vodService.syncLocalToServer(false);
                TimeUtils.sleep(10);
                return SdkCore.getInstance().vodService.bindDevice(user, device.devUuid);
            }

            /**on post execute**/
            @Override
            protected void onPostExecute(Integer result) {
                // Code 0 dispatches by waitSwitchType: 3 opens event detail, 0 goes through
                // ensureCloudLogin to the standby flow, and 1 starts the parking flow directly.
                // Codes 629143 and 2 send the user to phone verification, which requires activity
                // to be a MainActivity. Any other code shows a network error.
                if (result == 0) {
                    // 登录成功,打开远程事件详情
                    if(3 == waitSwitchType)
                        openEventDetail();
                    else if(waitSwitchType == 0)
                        startStandbySwitch();
                    else if(1 == waitSwitchType)
                        switchToParkingMode();
                } else if (result == 629143 || result == 2 ) {
                    ((MainActivity)activity).startVerifyPhoneActivity();
                } else {
                    if (waitingDialog != null&&waitingDialog.isShowing()) 
                        waitingDialog.dismiss();
                    ToastUtil.showLongRes(R.string.svr_network_err);
                }
                // Cleared on the UI thread after every outcome so the next request can run.
                checkingUserAuth = false;
            }
        };
        TaskExecutor.execute(asyncTask);
    }
    
    /**Switch to parking mode**/
    private void switchToParkingMode() {
        // Parking flow: after a line-state query, where -1 fails, the device must be in standby
        // (workingStatus 2), or the task returns -2 after a toast. It then polls up to 20 times,
        // sleeping 3000 ms after each pass, so it gives up with -1 after about 60 seconds. It ends
        // with 0 as soon as workingStatus or the queried state reads 3.
        AsyncTask<Object, Object, Integer> asyncTask = new AsyncTask<Object, Object, Integer>() {

            /**
             * Do in background
             */
            @Override
            protected Integer doInBackground(Object... params) {
                int result = vodService.queryRemoteDevLineState(device.vodDevice, device.devUuid);
                if (result == -1)
                    return -1;
                else{
                    if (device.workingStatus != 2){
                        ToastUtil.showLongRes(R.string.g4_dev_status_changed_not_support_switch);
                        return -2;
                    }
                    
                    for(int i = 0; i < 20;i++){
                        // workingStatus is read again before every query, so if the stored state
                        // already reads parking, the loop ends without another round trip.
                        if (3 == device.workingStatus) 
                            return 0;
                        
                        int waitForSwitch = SdkCore.getInstance().vodService.queryRemoteDevLineState(device.vodDevice, device.devUuid);
                        if(waitForSwitch == 3)
                            return 0;
                        
                        // The config update is sent only on the first pass and only if the device
                        // reports state 2; a non-zero reply ends the task with -1 at once.
                        if(waitForSwitch == 2 && i == 0){
                            int ret = SdkCore.getInstance().vodService.updateDeviceConfig(device.simCardParamInfo.simCcid, device.devUuid, 
                                    101);
                            if (ret != 0)
                                return  - 1;
                        }
                        
                        try {
                            Thread.sleep(3000);
                        } catch (Exception e) {
                            Logger.debugException("G4DevListMoreInfoView", e);
                        }
                    }
                    return -1;
                }
            }

            /**On post execute**/
            @Override
            protected void onPostExecute(Integer result) {
                // Both 0 and -2 close and drop the dialog, but only 0 records parking through
                // onSwitchSuccess(1). The -2 case has already shown its toast, and -1 from any
                // step gives the failure toast.
                if (result == 0 || result == -2) {
                    if ((result == -2 || result == 0) && waitingDialog != null&&waitingDialog.isShowing()) {
                        waitingDialog.dismiss();
                        waitingDialog = null;
                    }
                    if (result == 0)
                        onSwitchSuccess(1);
                } else{
                    onSwitchFailed();
                }
            }

            /**On pre execute**/
            @Override
            protected void onPreExecute() {
                // Unlike the standby flow, this dialog is built on the view's context, and its
                // timeout of 80 is longer than standby's 10 to match the long polling loop.
                if(waitingDialog == null) 
                	waitingDialog = LoadingDialog.create(context, 
                			context.getString(R.string.g4_dev_switching_waiting_tip));
                waitingDialog.dismiss();
                waitingDialog.showWithTimeout(80);
            }
        };
        TaskExecutor.execute(asyncTask);
    }

	/**
	 * Reacts only to event 17825812 whose payload equals this view's device, redrawing on the main
	 * thread; it always returns false.
	 */
	@Override
	public boolean onMessage(int event, Object data) {
		switch (event) {
		case 17825812:
			final Device newDevice = (Device) data;
			if(device.equals(newDevice)){
				VApplication.getInstance().mainHandler.post(new Runnable() {
					@Override
					public void run() {
						refreshDevStatus();						
					}
				});
			}
			break;
		default:
			break;
		}
		return false;
	}

}
