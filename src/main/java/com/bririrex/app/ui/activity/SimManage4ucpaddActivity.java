/*
 * Shows a SIM card's data-flow status for one device and lets the user activate the card or open
 * related SIM screens. onCreate resolves the Device from the intent extras, binds views and
 * attaches click listeners. Each onResume redraws from the cached deviceInfo.simCardParamInfo and
 * registers a network listener. When that listener reports a connection, it starts three
 * background queries: flow, month plans and life state. Each query's onPostExecute redraws its
 * part from the same shared simCardParamInfo object, so every refresh method reads that object
 * rather than a returned value.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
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
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.helper.DeviceConnector;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.WaveBallView;
import com.bririrex.app.ui.widget.dialog.ActivateSuccessDialog;
import com.bririrex.app.ui.widget.dialog.BaseDialog;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;

import java.util.Calendar;

/**
 * Every field except the services is a view bound once in onDeviceConfirmed; deviceInfo must be
 * non-null for all later methods, which dereference it without checks.
 */
public class SimManage4ucpaddActivity extends AbsActionbarActivity implements View.OnClickListener{
    private Device deviceInfo;
    private DeviceManager simCardManager;
    private VodService simRatePlanService;
    private Context context;
    private Button enableBtn;
    private TextView enableTip;
    private WaveBallView flowWaveBall;
    private RelativeLayout noNetworkTip;
    private TextView totalFlowText;
    private TextView usedFlowText;
    private TextView todayFlowText;
    private LinearLayout flowDetailLayout;
    private LinearLayout flowHandleLayout;
    private LinearLayout threeTypePlanLayout;
    private TextView firstPlanDetail;
    private TextView secondPlanDetail;
    private TextView thirdPlanDetail;
    private TextView expiryDateText;
    private TextView spareDaysText;
    private TextView noAvailablePlanTip;
    private RelativeLayout thirdPlanLayout;
    private LinearLayout ratePlanMoreLayout;
    private LinearLayout settingBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.activity_title_simcard_manage);
        setContentView(R.layout.simcard_manage_activity_layout);
        // The Device is looked up from the "extra_uuid" and "extra_bssid" extras, the same keys
        // this screen writes when it opens the business, rate-plan and setting screens.
        deviceInfo = SdkCore.getInstance().deviceMgr.getDevByUuidAndBssid(getIntent().getStringExtra("extra_uuid"), getIntent().getStringExtra("extra_bssid"));
        this.context = this;
        simRatePlanService = SdkCore.getInstance().vodService;
        simCardManager = SdkCore.getInstance().deviceMgr;
        simCardManager.disconnectDevice(deviceInfo);
        // Views must be bound here before initNetworkTip and saveRunningTime run, because both
        // touch the view fields.
        onDeviceConfirmed();
        initNetworkTip();
        saveRunningTime();
    }

    /**
     * Binds every view and then draws the wave ball once from whatever flow data simCardParamInfo
     * already holds, before any network query has returned.
     */
    private void onDeviceConfirmed() {
        enableBtn = (Button) findViewById(R.id.sim_enable_btn);
        enableTip = (TextView) findViewById(R.id.sim_enable_tip);
        flowWaveBall = (WaveBallView) findViewById(R.id.flow_statistic_wavaball_view);
        noNetworkTip = (RelativeLayout) findViewById(R.id.no_network_tip);
        totalFlowText = (TextView) findViewById(R.id.sim_total_dataflow);
        usedFlowText = (TextView) findViewById(R.id.sim_used_dataflow);
        todayFlowText = (TextView) findViewById(R.id.today_use_flow);
        flowDetailLayout = (LinearLayout) findViewById(R.id.sim_flow_use_detail_ly);
        flowHandleLayout = (LinearLayout) findViewById(R.id.sim_flow_handle_ly);
        threeTypePlanLayout = (LinearLayout) findViewById(R.id.three_rateplan_month);
        ratePlanMoreLayout = (LinearLayout) findViewById(R.id.ratePlan_more_layout);
        firstPlanDetail = (TextView) findViewById(R.id.first_rateplan_detail);
        secondPlanDetail = (TextView) findViewById(R.id.second_rateplan_detail);
        thirdPlanDetail = (TextView) findViewById(R.id.third_rateplan_detail);
        expiryDateText = (TextView) findViewById(R.id.rateplan_expirydate);
        spareDaysText = (TextView) findViewById(R.id.rateplan_spare_days);
        noAvailablePlanTip = (TextView) findViewById(R.id.no_available_rateplan_tip);
        thirdPlanLayout = (RelativeLayout) findViewById(R.id.third_rateplan_layout);
        settingBtn = (LinearLayout) findViewById(R.id.setting_btn);
        refreshFlowWaveBall();
    }

    /**
     * Despite its name, this only attaches this activity as the click listener for the five
     * clickable views that onClick dispatches on.
     */
    private void saveRunningTime() {
        enableBtn.setOnClickListener(this);
        flowDetailLayout.setOnClickListener(this);
        flowHandleLayout.setOnClickListener(this);
        ratePlanMoreLayout.setOnClickListener(this);
        settingBtn.setOnClickListener(this);
    }

    /**
     * Runs on every onResume. The first step registers a network listener whose callbacks start
     * the async loads. The next three steps redraw immediately from cached data, so stale values
     * show until those loads finish.
     */
    private void checkAppInitialized() {
        Logger.debug("SimManageActivity", "----initData():" + System.currentTimeMillis()+"dev.isConnected:"+deviceInfo.isConnected);
        checkNetworkAndRefresh();
        refreshFlowInfo();
        refreshMonthPlans();
        startVerifyPhoneActivity();
    }

    /**
     * Switches between the plan summary and the enable button based on the card state. If neither
     * state check is true, the views keep their current visibility. This is also the only place,
     * besides a failed activation, that makes enableBtn clickable again after activateSim disabled
     * it.
     */
    private void startVerifyPhoneActivity() {
        Logger.debug("SimManageActivity", "initRatePlanLy dev.simCardParamInfo:"+deviceInfo.simCardParamInfo.toString());
        if(deviceInfo.simCardParamInfo.isSimFLowShowNormalState()){
            threeTypePlanLayout.setVisibility(View.VISIBLE);
            enableBtn.setVisibility(View.GONE);
            enableTip.setVisibility(View.GONE);
        }else if(deviceInfo.simCardParamInfo.isNeedSimEnableTip()){
            enableBtn.setClickable(true);
            threeTypePlanLayout.setVisibility(View.GONE);
            enableBtn.setVisibility(View.VISIBLE);
            enableTip.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.aciton_sim_setting, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sums the current month's bought plans by type and lays them out in the three slots. It then
     * computes the days left until the cycle end on the 26th. It runs on the UI thread from
     * onResume and from loadMonthPlans' onPostExecute.
     */
    private synchronized void refreshMonthPlans() {
        // Reset to the "has plans" layout first, because the empty branch below hides
        // thirdPlanLayout and shows the tip, and a later call with plans must undo that.
        noAvailablePlanTip.setVisibility(View.GONE);
        thirdPlanLayout.setVisibility(View.VISIBLE);
        int planSize = deviceInfo.simCardParamInfo.curMonthPlans.size();
        if(planSize > 0){
            double mainPlanFlow = 0.0;
            double incrementPlanFlow = 0.0;
            double givePlanFlow = 0.0;
            double mainPlanPrice = 0.0;
            for(int i = 0 ; i < planSize; i++){
                BoughtRatePlan boughtRatePlan = deviceInfo.simCardParamInfo.curMonthPlans.get(i);
                // Type 1 adds both flow and price, type 2 and type 0 add only flow, and any other
                // type value is skipped entirely.
                if(boughtRatePlan.getSimRatePlan().getRatePlanType() == 1){
                    mainPlanFlow = mainPlanFlow + boughtRatePlan.getSimRatePlan().getRatePlanFlow();
                    mainPlanPrice = mainPlanPrice + boughtRatePlan.getSimRatePlan().getRatePlanPrice();
                }else if(boughtRatePlan.getSimRatePlan().getRatePlanType() == 2){
                    incrementPlanFlow = incrementPlanFlow + boughtRatePlan.getSimRatePlan().getRatePlanFlow();
                }else if(boughtRatePlan.getSimRatePlan().getRatePlanType() == 0){
                    givePlanFlow = givePlanFlow + boughtRatePlan.getSimRatePlan().getRatePlanFlow();
                }
            }
            // Filled slots shift toward the third: the third detail is always filled, the second
            // is used when two kinds exist, and the first only when all three do. Example: main
            // 1024, increment 0, give 500 takes the main-and-give branch, so the first slot is
            // hidden, the second shows the main plan and the third shows the give plan. If all
            // three sums are 0, no branch runs and the detail texts keep their previous values.
            if(mainPlanFlow != 0.0 && incrementPlanFlow != 0.0 && givePlanFlow != 0.0){
                threeTypePlanLayout.setBackgroundResource(R.drawable.sim_rateplan_three_type_month_back);
                firstPlanDetail.setVisibility(View.VISIBLE);
                secondPlanDetail.setVisibility(View.VISIBLE);
                firstPlanDetail.setText(String.format(getString(R.string.sim_main_rateplan_detail), mainPlanPrice, StringUtils.formatMegabytes(mainPlanFlow)));
                secondPlanDetail.setText(String.format(getString(R.string.sim_increment_rateplan_detail), StringUtils.formatMegabytes(incrementPlanFlow)));
                thirdPlanDetail.setText(String.format(getString(R.string.sim_give_rateplan_detail), StringUtils.formatMegabytes(givePlanFlow)));
            }else if(mainPlanFlow != 0.0 && incrementPlanFlow != 0.0 && givePlanFlow == 0.0){
                threeTypePlanLayout.setBackgroundResource(R.drawable.sim_rateplan_two_type_month_back);
                firstPlanDetail.setVisibility(View.GONE);
                secondPlanDetail.setVisibility(View.VISIBLE);
                secondPlanDetail.setText(String.format(getString(R.string.sim_main_rateplan_detail), mainPlanPrice, StringUtils.formatMegabytes(mainPlanFlow)));
                thirdPlanDetail.setText(String.format(getString(R.string.sim_increment_rateplan_detail), StringUtils.formatMegabytes(incrementPlanFlow)));
            }else if(mainPlanFlow != 0.0 && incrementPlanFlow == 0.0 && givePlanFlow != 0.0){
                threeTypePlanLayout.setBackgroundResource(R.drawable.sim_rateplan_two_type_month_back);
                firstPlanDetail.setVisibility(View.GONE);
                secondPlanDetail.setVisibility(View.VISIBLE);
                secondPlanDetail.setText(String.format(getString(R.string.sim_main_rateplan_detail), mainPlanPrice, StringUtils.formatMegabytes(mainPlanFlow)));
                thirdPlanDetail.setText(String.format(getString(R.string.sim_give_rateplan_detail), StringUtils.formatMegabytes(givePlanFlow)));
            }else if(mainPlanFlow == 0.0 && incrementPlanFlow != 0.0 && givePlanFlow != 0.0){
                threeTypePlanLayout.setBackgroundResource(R.drawable.sim_rateplan_two_type_month_back);
                firstPlanDetail.setVisibility(View.GONE);
                secondPlanDetail.setVisibility(View.VISIBLE);
                secondPlanDetail.setText(String.format(getString(R.string.sim_increment_rateplan_detail), StringUtils.formatMegabytes(incrementPlanFlow)));
                thirdPlanDetail.setText(String.format(getString(R.string.sim_give_rateplan_detail), StringUtils.formatMegabytes(givePlanFlow)));
            }else if(mainPlanFlow != 0.0 && incrementPlanFlow == 0.0 && givePlanFlow == 0.0){
                threeTypePlanLayout.setBackgroundResource(R.drawable.sim_rateplan_one_type_month_back);
                firstPlanDetail.setVisibility(View.GONE);
                secondPlanDetail.setVisibility(View.GONE);
                thirdPlanDetail.setText(String.format(getString(R.string.sim_main_rateplan_detail), mainPlanPrice, StringUtils.formatMegabytes(mainPlanFlow)));
            }else if(mainPlanFlow == 0.0 && incrementPlanFlow == 0.0 && givePlanFlow != 0.0){
                threeTypePlanLayout.setBackgroundResource(R.drawable.sim_rateplan_one_type_month_back);
                firstPlanDetail.setVisibility(View.GONE);
                secondPlanDetail.setVisibility(View.GONE);
                thirdPlanDetail.setText(String.format(getString(R.string.sim_give_rateplan_detail), StringUtils.formatMegabytes(givePlanFlow)));
            }else if(mainPlanFlow == 0.0 && incrementPlanFlow != 0.0 && givePlanFlow == 0.0){
                threeTypePlanLayout.setBackgroundResource(R.drawable.sim_rateplan_one_type_month_back);
                firstPlanDetail.setVisibility(View.GONE);
                secondPlanDetail.setVisibility(View.GONE);
                thirdPlanDetail.setText(String.format(getString(R.string.sim_increment_rateplan_detail), StringUtils.formatMegabytes(incrementPlanFlow)));
            }
            // The cycle end is 23:59:59 on the 26th; calendar keeps the current time so the
            // difference below is measured from now.
            Calendar calendar = Calendar.getInstance();
            long spareDays = 0;
            String expiryDate = "";
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH);
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            Calendar expiryCalendar = Calendar.getInstance();
            // plans expire at the end of the 26th of the month
            if(currentDay <= 26){
                expiryCalendar.set(currentYear, currentMonth, 26, 23, 59, 59);
                expiryDate = TimeUtils.formatDateTime(expiryCalendar.getTimeInMillis(), true);
                // Counts today as a full day. On day 20 this gives 26 - 20 + 1 = 7, and on day 26
                // it gives 1.
                spareDays = 26-currentDay+1;
            }else {
                // After the 26th, the end moves to the 26th of next month. Calendar.add rolls
                // December into January of the following year.
                expiryCalendar.set(currentYear, currentMonth, 26, 23, 59, 59);
                expiryCalendar.add(Calendar.MONTH, 1);
                expiryDate = TimeUtils.formatDateTime(expiryCalendar.getTimeInMillis(), true);
                // The day count here comes from TimeUtils.toDays on the millisecond gap, not from
                // the inclusive count used above.
                spareDays = TimeUtils.toDays(expiryCalendar.getTimeInMillis()-calendar.getTimeInMillis());
            }
            spareDaysText.setText(String.format(getString(R.string.sim_rateplan_spare_days), spareDays));
            expiryDateText.setText(String.format(getString(R.string.sim_rateplan_expiryDate), expiryDate));
            Logger.debug("SimManageActivity", "spareDay:"+spareDays+" expiryDate:"+expiryDate);
        }else {
            // With no plans, only the tip is shown. The single-type background is set so the
            // container does not keep a two- or three-slot background from an earlier call.
            noAvailablePlanTip.setVisibility(View.VISIBLE);
            threeTypePlanLayout.setBackgroundResource(R.drawable.sim_rateplan_one_type_month_back);
            firstPlanDetail.setVisibility(View.GONE);
            secondPlanDetail.setVisibility(View.GONE);
            thirdPlanLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Formats total and used traffic through SimCardParamInfo.getFlowShowStr. Today's usage is
     * always written as the literal "0".
     */
    private void refreshFlowInfo(){
        totalFlowText.setText(SimCardParamInfo.getFlowShowStr(deviceInfo.simCardParamInfo.dataTotalTraffic));
        usedFlowText.setText(SimCardParamInfo.getFlowShowStr(deviceInfo.simCardParamInfo.dataUsedTraffic));
        todayFlowText.setText("0");

    }

    /**
     * When isFromCloud is true, flow is queried through VodService; otherwise it is queried
     * through DeviceManager.getSimFlowInfo. Every caller shown passes true.
     */
    private void fetchSimData(final boolean isFromCloud){
        TaskExecutor.execute(new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                if(isFromCloud){
                    if (simRatePlanService.querySimCardFlow(deviceInfo) == 0) {
                        return true;
                    }else {
                        return false;
                    }
                }else {
                    if (simCardManager.querySimFlowInfo(deviceInfo).faultNo == 0) {
                        return true;
                    }else {
                        return false;
                    }
                }
            }

            // The Boolean result is ignored. The ball and texts are redrawn from simCardParamInfo
            // whether or not the query succeeded.
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                refreshFlowWaveBall();
                refreshFlowInfo();
            }
        });
    }

    /**
     * Queries the bought plans in the background and always redraws the plan section afterwards,
     * even when querySimPlans returns non-zero.
     */
    private void loadMonthPlans(){
        TaskExecutor.execute(new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                if(simRatePlanService.querySimPlans(deviceInfo) == 0){
                    return true;
                }else {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                refreshMonthPlans();
            }
        });
    }

    /**
     * Checks the card's life state in the background, then re-evaluates the enable-button and
     * plan-layout visibility from simCardParamInfo.
     */
    private void queryPlanStatus(){
        TaskExecutor.execute(new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                if(simRatePlanService.checkSimCardLifeState(deviceInfo) == 0){
                    return true;
                }else {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                startVerifyPhoneActivity();
            }
        });
    }


    private void initNetworkTip() {
        refreshNetworkTip();
    }
    /**
     * The no-network tip is hidden exactly when DeviceConnector.isNetworkSwitching() is true.
     * onClick uses the same check to block the business screen.
     */
    private void refreshNetworkTip() {
        Logger.debug("SimManageActivity", "refreshNetworkTip() NetworkUtils.isInternetConnected()" + DeviceConnector.isNetworkSwitching());
        if (DeviceConnector.isNetworkSwitching()) {
            noNetworkTip.setVisibility(View.GONE);
        } else {
            noNetworkTip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows remaining traffic as text and sets the fill level. A total of 0 sets the percent to 0,
     * which avoids dividing by zero.
     */
    private void refreshFlowWaveBall() {
        Logger.debug("SimManageActivity", "----initFlowWaveBallView:" + System.currentTimeMillis());
        String strDataFlowRemains = SimCardParamInfo.getFlowShowStr(deviceInfo.simCardParamInfo.dataRemainTraffic);
        flowWaveBall.setFlowDataStr(strDataFlowRemains);
        if (deviceInfo.simCardParamInfo.dataTotalTraffic != 0) {
            Logger.debug("SimManageActivity", "initFlowWaveBallView() :"+((float) deviceInfo.simCardParamInfo.dataRemainTraffic / deviceInfo.simCardParamInfo.dataTotalTraffic));
            flowWaveBall.setPercent(deviceInfo.simCardParamInfo.dataRemainTraffic/deviceInfo.simCardParamInfo.dataTotalTraffic);
        } else {
            flowWaveBall.setPercent(0);
        }
    }

    /**
     * Refreshing on every resume picks up changes made in the SIM screens this activity opens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkAppInitialized();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the handler's queued messages, since applyFlags posts message 1 to it from
        // network callbacks that can arrive after the activity is gone.
        handler.clearMessages();
    }


    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    /**
     * The business screen needs both a network connection and an enabled card. The usage history
     * screen is opened with only the card's ICCID, and the rate-plan screen has no preconditions.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {

            case R.id.sim_enable_btn:
                enableSim();
                break;
            case R.id.sim_flow_use_detail_ly:
                intent = new Intent(this, SimFlowHisRecordUsedActivity.class);
                intent.putExtra("bundle_iccid", deviceInfo.simCardParamInfo.simCcid);
                startActivity(intent);
                break;
            case R.id.sim_flow_handle_ly:
                if (!DeviceConnector.isNetworkSwitching()) {
                    ToastUtil.showLongRes(R.string.sim_no_network_tip);
                    break;
                }
                if(deviceInfo.simCardParamInfo.isNeedSimEnableTip()){
                    ToastUtil.showLongRes(R.string.sim_first_enable_tip);
                     // Breaking out of the switch here skips opening SimFlowBusinessActivity; the
                     // toast is the only result.
                     break;
                }
                intent = new Intent(this, SimFlowBusinessActivity.class);
                intent.putExtra("extra_uuid", deviceInfo.devUuid);
                intent.putExtra("extra_bssid", deviceInfo.bssid);
                startActivity(intent);
                break;
            case R.id.ratePlan_more_layout:
                intent = new Intent(this, SimRatePlanDetailActivity.class);
                intent.putExtra("extra_uuid", deviceInfo.devUuid);
                intent.putExtra("extra_bssid", deviceInfo.bssid);
                startActivity(intent);
                break;
            case R.id.setting_btn:
                openSimSetting();
                break;
            default:
                break;
        }
    }

    /**
     * Home finishes the activity and returns true. The setting item falls through to super after
     * opening the settings screen, or after showing the toast if the card still needs enabling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_sim_setting:
                openSimSetting();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Opens the settings screen, or shows the toast if the card still needs enabling. */
    private void openSimSetting() {
        if(deviceInfo.simCardParamInfo.isNeedSimEnableTip()){
            ToastUtil.showLongRes(R.string.sim_first_enable_tip);
            return;
        }
        Intent intent = new Intent(this, SimFlowSettingActivity.class);
        intent.putExtra("extra_uuid", deviceInfo.devUuid);
        intent.putExtra("extra_bssid", deviceInfo.bssid);
        startActivity(intent);
    }

    /**
     * Message 1 is the only message handled. It re-evaluates the no-network tip on the handler's
     * thread after either network listener's applyFlags runs.
     */
    public WeakHandler<SimManage4ucpaddActivity> handler = new WeakHandler<SimManage4ucpaddActivity>(this){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    refreshNetworkTip();
                    break;
            }
        }
    };

    /**
     * Each call builds a new CapabilityBase and adds it to NetworkSwitchMonitor; since this runs
     * from onResume, every resume adds another listener. checkSupport handles the
     * already-connected case at once. applyFlags handles the result of a switch that was still
     * pending.
     */
    private void checkNetworkAndRefresh(){
        CapabilityBase curCapability = new CapabilityBase() {
            @Override
            public boolean checkSupport(boolean isConnected, boolean isAssociated) {
                String tipMsg = getString(R.string.comm_con_wait_internet_switch);
                // When connected, the flow, plan and life-state loads all start in parallel. Their
                // onPostExecute callbacks redraw independent parts of the screen, so their order
                // does not matter.
                if(isConnected){
                    fetchSimData(true);
                    loadMonthPlans();
                    queryPlanStatus();
                } else {
                    tipMsg = getString(R.string.comm_con_wait_internet_switch);
                    BaseDialog.dismissAll();
                    // When not connected, any open dialog is dismissed before a loading dialog
                    // with the connection-wait message is shown; applyFlags dismisses it later.
                    LoadingDialog.create(context, tipMsg).show(30);
                }
                return isConnected;
            }

            @Override
            public boolean isSupported() {
                return false;
            }

            @Override
            public void applyFlags(boolean success, boolean isAssociated) {
                if(!success) {
                    LoadingDialog.dismissLoading();
                    ToastUtil.showShortRes(R.string.comm_msg_net_connected_fail);
                    // On failure, only the wave ball is redrawn from cached data; the plan section
                    // and enable state are left as they were.
                    refreshFlowWaveBall();
                }else {
                    BaseDialog.dismissAll();
                    fetchSimData(true);
                    loadMonthPlans();
                    queryPlanStatus();
                }
                // Sent on both outcomes, so the no-network tip always reflects the final network
                // state.
                handler.sendEmptyMessage(1);
            }

            @Override
            public void applyLevel(int level) {}
        };
        NetworkSwitchMonitor.addListener(curCapability);
    }

    /**
     * Follows the same connect-then-act pattern as checkNetworkAndRefresh, but the action is
     * activation. It is registered once per enable-button tap.
     */
    private void enableSim(){
        CapabilityBase curCapability1 = new CapabilityBase() {
            @Override
            public boolean checkSupport(boolean isConnected, boolean isAssociated) {
                if(isConnected){
                    // The device is disconnected before activation, matching the disconnect in
                    // onCreate; activation itself goes through VodService.
                    simCardManager.disconnectDevice(deviceInfo);
                    activateSim(isAssociated);
                }else{
                    BaseDialog.dismissAll();
                    String tipMsg = getString(R.string.comm_con_wait_internet_switch);
                    // Shows the same wait message as checkNetworkAndRefresh but for 5 seconds
                    // instead of 30.
                    LoadingDialog.create(context, tipMsg).show(5);
                }
                return isConnected;
            }

            @Override
            public boolean isSupported() {
                return false;
            }

            @Override
            public void applyFlags(boolean success, boolean isAssociated) {
                if(!success) {
                    BaseDialog.dismissAll();
                    ToastUtil.showShortRes(R.string.comm_msg_net_connected_fail);
                }else {
                    simCardManager.disconnectDevice(deviceInfo);
                    activateSim(isAssociated);
                }
                // Dismisses any remaining dialog on both outcomes before the network tip is
                // refreshed.
                BaseDialog.dismissAll();
                handler.sendEmptyMessage(1);
            }

            @Override
            public void applyLevel(int level) {}
        };
        NetworkSwitchMonitor.addListener(curCapability1);
    }

    /**
     * Disables the button in onPreExecute so repeated taps cannot start parallel activations while
     * the request is in flight. The isAssociated parameter is not read.
     */
    private void activateSim(boolean isAssociated){
        TaskExecutor.execute(new AsyncTask<Object, Object, Integer>() {
            // Written in doInBackground and read in onPostExecute. AsyncTask orders those two
            // calls, so the value is visible without extra locking.
            boolean isFirstActivate = true;
            @Override
            protected void onPreExecute() {
                enableBtn.setClickable(false);
            }

            @Override
            protected Integer doInBackground(Object... params) {
                Integer integer = -1;
                // The life-state string picks the call: inventory or test-ready states take the
                // first-activation path, and the deactivated state takes the re-activation path.
                // Any other state leaves -1, which falls into the failure branch and re-enables
                // the button.
                if("INVENTORY_NAME".equals(deviceInfo.simCardParamInfo.lifeState) || "TEST_READY_NAME".equals(deviceInfo.simCardParamInfo.lifeState)){
                    isFirstActivate = true;
                    integer = simRatePlanService.fetchSimCardStatus(deviceInfo);
                }else if("DEACTIVATED_NAME".equals(deviceInfo.simCardParamInfo.lifeState)){
                    isFirstActivate = false;
                    integer = simRatePlanService.refreshSimState(deviceInfo);
                }
                return integer;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                // Integer is unboxed here; doInBackground always returns a non-null value,
                // starting from -1.
                if(integer == 0){
                    if (isFirstActivate) {
                        ActivateSuccessDialog activateSuccessDialog = new ActivateSuccessDialog(context);
                        // lifeState is read after the background call, so the branch reflects the
                        // state as the request left it. The gift-flow text is used only when that
                        // state is "ACTIVATED_NAME".
                        if ("ACTIVATED_NAME".equals(deviceInfo.simCardParamInfo.lifeState)) {
                            activateSuccessDialog.setTipText(String.format(getString(R.string.sim_first_activate_give_flow_tip), deviceInfo.simCardParamInfo.freeMonths, SimCardParamInfo.getFlowShowStr(deviceInfo.simCardParamInfo.freeRatePlan)));
                        } else {
                            activateSuccessDialog.setTipText(getString(R.string.sim_first_activate_no_flow_tip));
                        }
                        // On first activation, the refresh waits until the user confirms the
                        // dialog. Until then enableBtn stays unclickable.
                        activateSuccessDialog.setOnConfirmListener(new ActivateSuccessDialog.OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                startVerifyPhoneActivity();
                                fetchSimData(true);
                                loadMonthPlans();
                            }
                        });
                        activateSuccessDialog.show();
                    }else {
                        ToastUtil.showShortRes(R.string.sim_activated_successed);
                        startVerifyPhoneActivity();
                        fetchSimData(true);
                        loadMonthPlans();
                    }
                }else
                {
                    // Only the failure path restores clickability here; the success paths rely on
                    // startVerifyPhoneActivity to do it.
                    enableBtn.setClickable(true);
                    ToastUtil.showShortRes(R.string.sim_activated_failed);
                }
            }
        });
    }
}
