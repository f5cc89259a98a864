/*
 * Shows the SIM data-usage screen for one device, found through the "extra_uuid" and "extra_bssid"
 * intent extras. onCreate binds the views and picks either the supported or the unsupported layout
 * from device.simCardParamInfo. onResume then, for a supported card only, runs a network check
 * through the inherited networkManager. Once connected it starts background queries for flow, rate
 * plans and SIM life state, and each query redraws its own part of the screen when it finishes.
 * The enable button follows the same network check and then activates the card. Network callbacks
 * post message 1 to the handler so the no-network banner is redrawn on the main thread.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.devmgr.DeviceManager;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.bz.vod.model.BoughtRatePlan;
import com.bririrex.app.sdk.bz.vod.model.SimCardParamInfo;
import com.bririrex.app.sdk.bz.vod.request.VodService;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.service.locale.LanguageMgr;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.helper.DeviceConnector;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.WaveBallView;
import com.bririrex.app.ui.widget.dialog.ActivateSuccessDialog;
import com.bririrex.app.ui.widget.dialog.BaseDialog;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Locale;

public class SimManage4UcpaasActivity extends AbsActionbarActivity implements View.OnClickListener {

    /**
     * Both fields are set in onCreate from the SdkCore singleton and used by the background tasks
     * and the activation flow below.
     */
    private VodService simCardService;
    private DeviceManager simCardRepository;
    private Device device;
    private Context context;
    // 流量波浪球控件
    private WaveBallView flowWaveBall;
    private TextView expiryDateText;
    private RelativeLayout noNetworkTip;
    private TextView totalFlowText;
    private TextView usedFlowText;
    private LinearLayout flowDetailLayout;
    private LinearLayout flowHandleLayout;
    private TextView flowAlarmText;
    private TextView monthUsedFlowText;
    // 设置控件
    private LinearLayout settingLayout;
    private View supportSimView;
    private View notSupportSimView;
    private Button enableButton;
    private TextView enableTipText;

    /**
     * Message 1 is sent after each network-check callback and redraws the no-network banner; no
     * other message code does anything.
     */
    public WeakHandler<SimManage4UcpaasActivity> handler = new WeakHandler<SimManage4UcpaasActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                refreshNetworkTip();
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.activity_title_simcard_manage);
        setContentView(R.layout.simcard_manage_4ucpaas_activity_layout);
        // The device is looked up before the views are bound, because onDeviceConfirmed reads it
        // to choose a layout and may receive null.
        device = SdkCore.getInstance().deviceMgr.getDevByUuidAndBssid(getIntent().getStringExtra("extra_uuid"),
        				getIntent().getStringExtra("extra_bssid"));
        context = this;
        simCardService = SdkCore.getInstance().vodService;
        simCardRepository = SdkCore.getInstance().deviceMgr;
        simCardRepository.disconnectDevice(device);
        // Order matters: onDeviceConfirmed finds every view, and initNetworkTip and
        // checkAppInitialized use those references, so they must run after it.
        onDeviceConfirmed();
        initNetworkTip();
    	checkAppInitialized();
    	
    }

	/**
	 * Binds all views and fills the alarm line. It then shows the unsupported layout and returns
	 * early when the device is null or its card is not a Ucpaas custom SIM. In that case the wave
	 * ball is not drawn.
	 */
	private void onDeviceConfirmed(){
    	flowWaveBall = (WaveBallView) findViewById(R.id.flow_statistic_wavaball_view);
    	expiryDateText = (TextView) findViewById(R.id.tv_flow_expiry_date);
    	noNetworkTip = (RelativeLayout) findViewById(R.id.no_network_tip);// 无网络提示
    	totalFlowText = (TextView) findViewById(R.id.sim_total_dataflow);
    	usedFlowText = (TextView) findViewById(R.id.sim_used_dataflow);
    	flowDetailLayout = (LinearLayout) findViewById(R.id.sim_flow_use_detail_ly);// 流量使用详情
    	flowHandleLayout = (LinearLayout) findViewById(R.id.sim_flow_handle_ly);// 流量操作
    	flowAlarmText = (TextView) findViewById(R.id.tv_flow_alarm);// 流量告警提示
    	monthUsedFlowText = (TextView) findViewById(R.id.tv_sim_this_month_used_dataflow);
    	saveRunningTime();
    	
    	settingLayout = (LinearLayout) findViewById(R.id.setting_btn);// 设置按钮
    	supportSimView = findViewById(R.id.view_support_sim_card);// 支持联网卡布局
    	notSupportSimView = findViewById(R.id.view_not_support_sim_card);// 不支持联网卡布局
    	enableButton = (Button) findViewById(R.id.sim_enable_btn);
    	enableTipText = (TextView) findViewById(R.id.sim_enable_tip);
    	
    	// The null check comes first, so a device that was not found leads to the unsupported
    	// layout instead of a dereference.
    	if (device == null || !device.simCardParamInfo.isUcpaasCustomSimCard()) {
    		supportSimView.setVisibility(View.GONE);
    		notSupportSimView.setVisibility(View.VISIBLE);
    		return;
    	} else {
    		supportSimView.setVisibility(View.VISIBLE);
    		notSupportSimView.setVisibility(View.GONE);
    	}
    	
    	refreshFlowWaveBall();
    }
    
    
    /**
     * Shows the flow-alarm line only while the card is in alarm and not yet overdue; in every
     * other case, including a null device, the line is hidden. It is called again after each flow
     * sync.
     */
    private void saveRunningTime(){
			if (device != null && device.simCardParamInfo.isFlowAlarm() && !device.simCardParamInfo.isFlowOverdue()) {
				flowAlarmText.setVisibility(View.VISIBLE);
				// The tip is filled with the flow string for the fixed value 50.0, formatted by
				// SimCardParamInfo.getFlowShowStr.
				flowAlarmText.setText(MessageFormat.format(getString(R.string.sim_card_flow_alarm_tip),SimCardParamInfo.getFlowShowStr(50.0)));
			}else{
				flowAlarmText.setVisibility(View.GONE);
			}
    }

    
    /**
     * Registers this activity as click handler for the detail row, the flow-operation row, the
     * settings row and the enable button; onClick tells them apart by view id.
     */
    private void checkAppInitialized(){
    	flowDetailLayout.setOnClickListener(this);
    	flowHandleLayout.setOnClickListener(this);
    	settingLayout.setOnClickListener(this);
    	enableButton.setOnClickListener(this);
    }
    
    
    
    /**
     * 初始化数据
     * */
    private void startVerifyPhoneActivity(){
    	// Runs from onResume only for a supported card, so device is non-null here. It first
    	// starts the network check and sync, then redraws from the values already cached on the
    	// device so the screen fills before the queries return.
    	Logger.d("SimManage4UcpaasActivity", "----initData():"+System.currentTimeMillis()+"dev.isConnected:"+device.isConnected);
    	checkNetworkAndSync();
    	refreshFlowInfo();
    	refreshRatePlanInfo();
    	refreshEnableTip();
    }
    
    
    /**
     * When the card is neither in the normal display state nor in need of an enable tip, both
     * views keep whatever visibility they had.
     */
    private void refreshEnableTip() {
    	Logger.d("SimManage4UcpaasActivity", "initRatePlanLy dev.simCardParamInfo:"+device.simCardParamInfo.toString());
    	if(device.simCardParamInfo.isSimFLowShowNormalState()){
    		enableButton.setVisibility(View.GONE);
    		enableTipText.setVisibility(View.GONE);
    	}else if(device.simCardParamInfo.isNeedSimEnableTip()) {
    		enableButton.setVisibility(View.VISIBLE);
    		// Clickability is restored here because activateAsync disables the button while a
    		// request is running.
    		enableButton.setClickable(true);
    		enableTipText.setVisibility(View.VISIBLE);
    	}
    
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	
	/**
	 * Sums this month's plans by type: type 1 adds flow and price, type 2 adds extra flow and type
	 * 0 adds free flow. It then works out the billing cutoff on the 26th and how many days are
	 * left. The results are only logged.
	 */
	private synchronized void refreshRatePlanInfo() {
		int planListSize = device.simCardParamInfo.curMonthPlans.size();
		if(planListSize > 0){
			double sumFlow = 0, sumFlowCharge = 0, sumFlowAdd = 0, sumFlowFree = 0;
			//按套餐类型累加流量
			for (int i = 0; i < planListSize; i++) {
				BoughtRatePlan boughtRatePlan = device.simCardParamInfo.curMonthPlans.get(i);
				if(boughtRatePlan.getSimRatePlan().getRatePlanType() == 1){
					sumFlow += boughtRatePlan.getSimRatePlan().getRatePlanFlow();
					sumFlowCharge += boughtRatePlan.getSimRatePlan().getRatePlanPrice() ;
				} else if(boughtRatePlan.getSimRatePlan().getRatePlanType() == 2){
					sumFlowAdd += boughtRatePlan.getSimRatePlan().getRatePlanFlow() ;
				} else if(boughtRatePlan.getSimRatePlan().getRatePlanType() == 0) {
					sumFlowFree += boughtRatePlan.getSimRatePlan().getRatePlanFlow();
				}
			}
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
		    int month = c.get(Calendar.MONTH);
		    int day = c.get(Calendar.DAY_OF_MONTH);
		    long spareDay = 0;
		    String expiredDate = "";
		    Calendar calendar = Calendar.getInstance();
		    // Example: on the 10th the cutoff is the 26th of this month at 23:59:59 and spareDay =
		    // 26 - 10 + 1 = 17, counting today.
		    if(day <= 26){
		    	calendar.set(year, month, 26, 23, 59, 59);
		    	expiredDate = TimeUtils.formatDateTime(calendar.getTimeInMillis(), true);
		    	spareDay = 26 - day + 1;
		    }else{//过26后默认为下个月
		    	// From the 27th on, the cutoff moves to the 26th of the next month. Calendar.add
		    	// carries December over into January of the next year, and the remaining days come
		    	// from the millisecond gap between now and that cutoff.
		    	calendar.set(year, month, 26, 23, 59, 59);
		    	calendar.add(Calendar.MONTH, 1);
		    	expiredDate = TimeUtils.formatDateTime(calendar.getTimeInMillis(), true);
		    	spareDay = TimeUtils.toDays(calendar.getTimeInMillis()-c.getTimeInMillis());
		    }
		    Logger.d("SimManage4UcpaasActivity", "spareDay:"+spareDay+" expiryDate:"+ expiredDate);
		}
	}

	/**
	 * Fills the total, used and this-month labels. The expiry line is hidden for a card that was
	 * never activated, shows the overdue text once flow is overdue, and otherwise shows the
	 * formatted expiry date.
	 */
	private void refreshFlowInfo() {
		totalFlowText.setText(SimCardParamInfo.getFlowShowStr(device.simCardParamInfo.dataTotalTraffic));
		usedFlowText.setText(SimCardParamInfo.getFlowShowStr(device.simCardParamInfo.dataUsedTraffic));
		monthUsedFlowText.setText(SimCardParamInfo.getFlowShowStr(device.simCardParamInfo.dataUsedThisMonth));										
		if(device.simCardParamInfo.isNotActivate()){//未激活过
			expiryDateText.setVisibility(View.GONE);
		}else if(device.simCardParamInfo.isFlowOverdue()){
			expiryDateText.setVisibility(View.VISIBLE);
			expiryDateText.setText(R.string.sim_card_flow_overdue_tip);
		}else{
			expiryDateText.setVisibility(View.VISIBLE);
			expiryDateText.setText(MessageFormat.format(getString(R.string.sim_card_flow_expiry_date),formatExpiryDate(device.simCardParamInfo.expiryDate)));
		}
	}
	
	/**根据不同语言转换时间格式*/
	private String formatExpiryDate(long expiryDate){
		// Locale.SIMPLIFIED_CHINESE.toString() is "zh_CN", so only that exact language tag gets
		// the Chinese year-month-day pattern; every other tag uses TimeUtils.formatDateTime.
		if(Locale.SIMPLIFIED_CHINESE.toString().equals(LanguageMgr.getCurrentLanguageTag())){
			return TimeUtils.formatTime(expiryDate,"yyyy年MM月dd日",true);		
		}else{
			return TimeUtils.formatDateTime(expiryDate, true);
		}	
	}

	/**
	 * With force true the flow is fetched through VodService; with force false it uses the device
	 * manager's querySimFlowInfo and its faultNo. In both cases a zero code counts as success. The
	 * wave ball, flow labels and alarm line are redrawn on the main thread whatever the result.
	 */
	private void syncSimData(final boolean force) {
		TaskExecutor.execute(new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return runInBackground(params);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				handleResult(result);
			}

			protected Boolean runInBackground(Void... params) {
				int flowResponeCode;
				if (force) {
					flowResponeCode = simCardService.querySimCardFlow(device);
				} else {
					flowResponeCode = simCardRepository.querySimFlowInfo(device).faultNo;
				}
				return flowResponeCode == 0;
			}

			protected void handleResult(Boolean result) {
				refreshFlowWaveBall();
				refreshFlowInfo();
				saveRunningTime();
			}
		});

	}

	/**
	 * Fetches the purchased plans in the background and, when done, reruns refreshRatePlanInfo on
	 * the main thread; the success flag is not read.
	 */
	private void queryRatePlan() {
		TaskExecutor.execute(new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return runInBackground(params);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				handleResult(result);
			}

			protected Boolean runInBackground(Void... params) {
				int flowResponeCode = simCardService.querySimPlans(device);
				return flowResponeCode == 0;
			}

			protected void handleResult(Boolean result) {
				refreshRatePlanInfo();
			}
		});

	}

	/**
	 * Queries the SIM life state in the background, then redraws the enable button and tip from
	 * the updated parameters.
	 */
	private void queryEnableState() {
		TaskExecutor.execute(new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return runInBackground(params);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				handleResult(result);
			}

			protected Boolean runInBackground(Void... params) {
				int responeCode = simCardService.checkSimCardLifeState(device);
				return responeCode == 0;
			}

			protected void handleResult(Boolean result) {
				refreshEnableTip();
			}
		});

	}

	

	/**
	 * 初始化网络提示
	 */
	private void initNetworkTip() {
		refreshNetworkTip();
	}


	/**
	 * The banner is hidden while DeviceConnector.isNetworkSwitching() returns true and shown when
	 * it returns false.
	 */
	private void refreshNetworkTip() {
		Logger.d("SimManage4UcpaasActivity", "refreshNetworkTip() NetworkUtils.isInternetConnected()"+DeviceConnector.isNetworkSwitching());
		if (DeviceConnector.isNetworkSwitching()){
			noNetworkTip.setVisibility(View.GONE);
		} else {
			noNetworkTip.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Sets the centre text to the remaining flow and the fill level to remaining divided by total.
	 * A total of zero sets the fill to 0.0 so the division is skipped. In alarm the inner circle
	 * is red, otherwise white.
	 */
	private void refreshFlowWaveBall() {
		Logger.d("SimManage4UcpaasActivity", "----initFlowWaveBallView:"+System.currentTimeMillis());
		
			String flowShowStr = SimCardParamInfo.getFlowShowStr(device.simCardParamInfo.dataRemainTraffic);
			
			flowWaveBall.setFlowDataStr( flowShowStr);
			if(0 != device.simCardParamInfo.dataTotalTraffic){
				Logger.d("SimManage4UcpaasActivity", "initFlowWaveBallView() :"+(float)device.simCardParamInfo.dataRemainTraffic/device.simCardParamInfo.dataTotalTraffic);
				flowWaveBall.setPercent(device.simCardParamInfo.dataRemainTraffic / device.simCardParamInfo.dataTotalTraffic);
			}else{
				flowWaveBall.setPercent(0.0);
			}
			
			if (null != device && device.simCardParamInfo.isFlowAlarm()) {
				flowWaveBall.setFlowAlarm(true);
				flowWaveBall.setInnerCicleColor(getAppContext().getResources().getColor(R.color.color_red_ff0000));
			} else {
				flowWaveBall.setFlowAlarm(false);
				flowWaveBall.setInnerCicleColor(getAppContext().getResources().getColor(R.color.comm_text_color_white));
			}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Data is reloaded on every resume, so returning from settings or the business screens
		// shows fresh values; unsupported devices only log.
		if(device != null && device.simCardParamInfo.isUcpaasCustomSimCard()){
			startVerifyPhoneActivity();
		}else{
			Logger.i("SimManage4UcpaasActivity", "not support sim card.");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending handler messages so no banner refresh runs after the activity is
		// destroyed.
		handler.clearMessages();
	}

	@Override
	protected boolean isDeviceConnectionRequired() {
		// Returning false lets the base activity open this screen without requiring a device
		// connection.
		return false;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.setting_btn:// 设置按钮
			// Opens the system settings screen so the user can change network connectivity.
			intent = new Intent(Settings.ACTION_SETTINGS);// 跳转至系统设置界面
			startActivity(intent);
			break;
		
		case R.id.sim_enable_btn://开启
			activateSim();
			break;
			
		case R.id.sim_flow_use_detail_ly://流量使用详情
			// The usage history cannot be opened until the card is enabled; a toast explains why.
			if(device.simCardParamInfo.isNeedSimEnableTip()){
				ToastUtil.showLongRes(R.string.sim_first_enable_tip);
				return;
			}
			Intent intentBusiness = new Intent(this, SimFlowHisRecordUsedActivity.class);
			intentBusiness.putExtra("bundle_iccid", device.simCardParamInfo.simCcid);
			intentBusiness.putExtra("bundle_sim_card_type", device.simCardParamInfo.simCardType);
			startActivity(intentBusiness);
			break;
			
		case R.id.sim_flow_handle_ly://流量操作
			// Flow operations need the network check to pass first and then an enabled card; each
			// failed check shows its own toast and stops.
			if (!DeviceConnector.isNetworkSwitching()) {
				ToastUtil.showLongRes(R.string.sim_no_network_tip);
				return;
			}else if(device.simCardParamInfo.isNeedSimEnableTip()){
				ToastUtil.showLongRes(R.string.sim_first_enable_tip);
				return;
			}
			intentBusiness = new Intent(this, SimFlowBusinessUcpaasActivity.class);
			intentBusiness.putExtra("extra_uuid", device.devUuid);
			intentBusiness.putExtra("extra_bssid", device.bssid);
			startActivity(intentBusiness);
			break;
			
		// Opens the rate plan detail screen for the same device, passing the same uuid and bssid
		// extras this activity was started with.
		case R.id.ratePlan_more_layout:// 套餐页面
			Intent mIntent = new Intent(this, SimRatePlanDetailActivity.class);
			mIntent.putExtra("extra_uuid", device.devUuid);
			mIntent.putExtra("extra_bssid", device.bssid);
			startActivity(mIntent);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Asks networkManager to check or switch the connection. A positive result from either
	 * checkSupport or applyFlags starts the flow sync, the plan query and the life-state query
	 * together.
	 */
	private void checkNetworkAndSync() {
		networkManager.checkNetworkAndConnect(new CapabilityBase() {

			@Override
			public boolean checkSupport(boolean b, boolean isConfirm) {
				String strWait = getString(R.string.comm_con_wait_internet_switch);
				if(b){
					syncSimData(true);
					queryRatePlan();
					queryEnableState();
					
				}else{
					strWait = getString(R.string.comm_con_wait_internet_switch);
					BaseDialog.dismissAll();
					// When no connection is available yet, any open dialog is closed and a loading
					// dialog is shown with a timeout of 30 while the switch proceeds.
					LoadingDialog.create(context, strWait). showWithTimeout(30);
				}
				return b;
			}

			@Override
			public void applyFlags(boolean b, boolean isConfirm) {
				// On failure the loading dialog is closed, a failure toast is shown and the wave
				// ball is redrawn from cached values.
				if(!b){
					LoadingDialog.dismissLoading();
					ToastUtil.showShortRes(R.string.comm_msg_net_connected_fail);
					refreshFlowWaveBall();
				}else{
					BaseDialog.dismissAll();
					syncSimData(true);
					queryRatePlan();
					queryEnableState();
				}
				// Sent on success and on failure so the banner always reflects the state after the
				// switch.
				handler.sendEmptyMessage(1);
			}

			@Override
			public void applyLevel(int progress) {
			}

			@Override
			public boolean isSupported() {
				return false;
			}
			
		});
	}
	
	
	
	/**
	 * Uses the same network check as the sync. Once the connection is confirmed, the device is
	 * disconnected and the activation request runs. The loading timeout here is 5 instead of 30.
	 */
	private void activateSim(){
		networkManager.checkNetworkAndConnect(new CapabilityBase() {

			@Override
			public boolean checkSupport(boolean b, boolean isUseDevNet) {
				if(b){
					simCardRepository.disconnectDevice(device);
					activateAsync(isUseDevNet);
				}else{
					BaseDialog.dismissAll();
					String strWait = getString(R.string.comm_con_wait_internet_switch);
					LoadingDialog.create(context, strWait). showWithTimeout(5);
				}
				return b;
			}

			@Override
			public void applyLevel(int progress) {
			}

			@Override
			public boolean isSupported() {
				return false;
			}

			@Override
			public void applyFlags(boolean b, boolean isUseDevNet) {
				if(!b){
					BaseDialog.dismissAll();
					ToastUtil.showShortRes(R.string.comm_msg_net_connected_fail);
				}else{
					simCardRepository.disconnectDevice(device);
					activateAsync(isUseDevNet);
				}
				// Dialogs are closed on both branches, which also covers the success path that
				// does not close them itself.
				BaseDialog.dismissAll();
				handler.sendEmptyMessage(1);
			}
			
		});
	}
	
	/**
	 * Activates the SIM through VodService.fetchSimCardStatus. The button stays unclickable from
	 * onPreExecute until a failure or a later refreshEnableTip makes it clickable again, so a
	 * second tap cannot start a second request while one is running.
	 */
	private void activateAsync(final boolean isUseDevNetwork){
		TaskExecutor.execute(new AsyncTask<Void, Void, Integer>() {
			// Set to true both here and again in the background step, so a zero result always
			// leads to the success dialog and never to the toast branch.
			boolean isFirstActivate = true;
			
			@Override
			protected Integer doInBackground(Void... params) {
				return runInBackground(params);
			}

			@Override
			protected void onPreExecute() {
				enableButton.setClickable(false);
			}

			@Override
			protected void onPostExecute(Integer result) {
				handleResult(result);
			}

			protected Integer runInBackground(Void... params) {
				isFirstActivate = true;
				return simCardService.fetchSimCardStatus(device);
			}

			protected void handleResult(Integer result) {
				if(result == 0){
					if(isFirstActivate){
						ActivateSuccessDialog dlg = new ActivateSuccessDialog(context);
						// Only the "ACTIVATED_NAME" life state gets a free-flow message. A monthly
						// plan shows the free months and the flow; a daily plan or any other type
						// shows the flow and the free days.
						if("ACTIVATED_NAME".equals(device.simCardParamInfo.lifeState)){
							if (device.simCardParamInfo.ratePlanType == SimCardParamInfo.RATE_PLAN_TYPE_MONTHS) {
								dlg.setTipText(String.format(getString(R.string.sim_first_activate_give_flow_tip),
										device.simCardParamInfo.freeMonths,
										SimCardParamInfo.getFlowShowStr(device.simCardParamInfo.freeRatePlan)));
							} else if (device.simCardParamInfo.ratePlanType == SimCardParamInfo.RATE_PLAN_TYPE_DAYS) {
								dlg.setTipText(String.format(getString(R.string.sim_first_activate_give_flow_tip_days),
										SimCardParamInfo.getFlowShowStr(device.simCardParamInfo.freeRatePlan),
										device.simCardParamInfo.freeDays));
							}else{
								dlg.setTipText(String.format(getString(R.string.sim_first_activate_give_flow_tip_days),
										SimCardParamInfo.getFlowShowStr(device.simCardParamInfo.freeRatePlan),
										device.simCardParamInfo.freeDays));
							}
						}else{
							dlg.setTipText(getString(R.string.sim_first_activate_no_flow_tip));	
						}
						
						// The refresh waits until the user confirms the dialog, then redraws the
						// enable tip and starts a forced flow sync and a plan query.
						dlg.setOnConfirmListener(new ActivateSuccessDialog.OnConfirmListener() {
							@Override
							public void onConfirm() {
								refreshEnableTip();
								syncSimData(true);
								queryRatePlan();
							}
						});
						dlg.show();
					}else{
						ToastUtil.showShortRes(R.string.sim_activated_successed);
						refreshEnableTip();
						syncSimData(true);
						queryRatePlan();
					}
				}else {
					// On any non-zero result the button becomes clickable again so the user can
					// retry.
					enableButton.setClickable(true);
					ToastUtil.showShortRes(R.string.sim_activated_failed);
				}
			}
		});

		
	}


}
