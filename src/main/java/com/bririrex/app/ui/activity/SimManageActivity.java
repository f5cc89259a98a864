/*
 * Shows the data allowance, usage and current-month rate plans of one device's SIM card, and lets
 * the user activate the card or open related SIM screens. onCreate resolves the Device from the
 * extra_uuid and extra_bssid extras, binds the views and paints them from the cached
 * device.simCardParamInfo. Every onResume repaints from that cache, then asks NetworkSwitchMonitor
 * for internet access; once access is reported, background tasks sync SIM info, rate plans and
 * plan status through VodService, and each task repaints its own section on the main thread from
 * the same simCardParamInfo. The enable button goes through the same internet check before
 * activating or reactivating the card, and handler message 1 re-evaluates the no-network banner
 * after every check.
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

public class SimManageActivity extends AbsActionbarActivity implements View.OnClickListener{
    private static final String TAG = "SimManageActivity";
    /**
     * Resolved once in onCreate and never replaced. Its simCardParamInfo is the state every
     * refresh method reads, and the background service calls are handed this same object.
     */
    private Device device;
    private Context context;
    /**
     * Carries the SIM sync, rate-plan query, plan-status query and activation requests, each
     * returning 0 on success as the callers test it.
     */
    private VodService simApi;
    /**
     * Used to disconnect the device before painting and before activation, and for the flow-info
     * query on the non-first sync path.
     */
    private DeviceManager simManager;
    private WaveBallView flowWaveBallView;
    private TextView simTotalDataflow, simUsedDataflow, todayUseFlow;
    private Button simEnableBtn;
    private TextView simEnableTip;
    private LinearLayout setingBtn, ratePlanMoreLayout;
    private LinearLayout flowUseDetailLayout, flowHandleLayout, threeRateplanMonth;
    private TextView noAvailableRateplanTip, firstRateplanDetail, secondRateplanDetail, thirdRateplanDetail, rateplanExpiryDate, rateplanSpareDays;
    private RelativeLayout thirdRateplanLayout;
    private RelativeLayout noNetworkTip;

    /**
     * Handles only what 1, which redraws the no-network banner; both internet-check callbacks post
     * it after they finish, and onDestroy clears anything still queued.
     */
    public WeakHandler<SimManageActivity> handler = new WeakHandler<SimManageActivity>(this) {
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

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.activity_title_simcard_manage);
        setContentView(R.layout.simcard_manage_activity_layout);
        // Looks the device up by the same extra keys this screen passes to
        // SimFlowBusinessActivity, SimRatePlanDetailActivity and SimFlowSettingActivity, so those
        // screens resolve the same Device.
        this.device = SdkCore.getInstance().deviceMgr.getDevByUuidAndBssid(getIntent().getStringExtra(
            "extra_uuid"), getIntent().getStringExtra("extra_bssid"));
        this.context = this;
        this.simApi = SdkCore.getInstance().vodService;
        this.simManager = SdkCore.getInstance().deviceMgr;

        // The device is disconnected before any view is bound; enableSim disconnects it again
        // right before each activation request.
        simManager.disconnectDevice(device);

        // Must run first: it assigns the view fields that initNetworkTip (noNetworkTip) and
        // saveRunningTime (the listener targets) use, so reordering these calls would dereference
        // null fields.
        onDeviceConfirmed();
        initNetworkTip();
        saveRunningTime();
    }

    /**
     * Binds every view this screen touches and then draws the wave ball from cached traffic
     * values, so the ball shows data before any network call has finished.
     */
    private void onDeviceConfirmed() {
        simEnableBtn = (Button) findViewById(R.id.sim_enable_btn);
        simEnableTip = (TextView) findViewById(R.id.sim_enable_tip);
        flowWaveBallView = (WaveBallView) findViewById(R.id.flow_statistic_wavaball_view);

        noNetworkTip = (RelativeLayout) findViewById(R.id.no_network_tip);
        simTotalDataflow = (TextView) findViewById(R.id.sim_total_dataflow);
        simUsedDataflow = (TextView) findViewById(R.id.sim_used_dataflow);
        todayUseFlow = (TextView) findViewById(R.id.today_use_flow);
        flowUseDetailLayout = (LinearLayout) findViewById(R.id.sim_flow_use_detail_ly);
        flowHandleLayout = (LinearLayout) findViewById(R.id.sim_flow_handle_ly);

        threeRateplanMonth = (LinearLayout) findViewById(R.id.three_rateplan_month);

        ratePlanMoreLayout = (LinearLayout) findViewById(R.id.ratePlan_more_layout);
        firstRateplanDetail = (TextView) findViewById(R.id.first_rateplan_detail);
        secondRateplanDetail = (TextView) findViewById(R.id.second_rateplan_detail);
        thirdRateplanDetail = (TextView) findViewById(R.id.third_rateplan_detail);
        rateplanExpiryDate = (TextView) findViewById(R.id.rateplan_expirydate);
        rateplanSpareDays = (TextView) findViewById(R.id.rateplan_spare_days);

        noAvailableRateplanTip = (TextView) findViewById(R.id.no_available_rateplan_tip);
        thirdRateplanLayout = (RelativeLayout) findViewById(R.id.third_rateplan_layout);

        setingBtn = (LinearLayout) findViewById(R.id.setting_btn);

        refreshFlowWaveBall();
    }

    /**
     * Registers the activity as the click listener on the five tappable views; onClick tells them
     * apart by view id.
     */
    private void saveRunningTime() {
        simEnableBtn.setOnClickListener(this);
        flowUseDetailLayout.setOnClickListener(this);
        flowHandleLayout.setOnClickListener(this);

        ratePlanMoreLayout.setOnClickListener(this);
        setingBtn.setOnClickListener(this);
    }

    /**
     * Paints the data, plan and enable sections from cached simCardParamInfo at once, while
     * checkNetworkAndSync only starts asynchronous work whose tasks repaint the same sections when
     * they complete.
     */
    private void checkAppInitialized() {
        Logger.debug(TAG, "----initData():" + System.currentTimeMillis() + "dev.isConnected:"
            + device.isConnected);
        checkNetworkAndSync();
        refreshDataFlow();
        refreshMonthRatePlan();
        startVerifyPhoneActivity();
    }

    /**
     * Chooses between the plan section and the enable prompt. When the card is in neither the
     * normal state nor the needs-enable state, no visibility changes and the previous layout
     * stays.
     */
    private void startVerifyPhoneActivity() {
        Logger.debug(TAG, "initRatePlanLy dev.simCardParamInfo:" + device.simCardParamInfo.toString());
        // Normal flow state hides the enable button, which stays unclickable after a successful
        // activateSim until the needs-enable branch below runs again.
        if (device.simCardParamInfo.isSimFLowShowNormalState()) {
            this.threeRateplanMonth.setVisibility(View.VISIBLE);
            this.simEnableBtn.setVisibility(View.GONE);
            this.simEnableTip.setVisibility(View.GONE);
        } else if (device.simCardParamInfo.isNeedSimEnableTip()) {
            // 提示先启用sim卡
            this.simEnableBtn.setClickable(true);
            // Re-enabling clicks here undoes the setClickable(false) that activateSim applies
            // before its request.
            this.threeRateplanMonth.setVisibility(View.GONE);
            this.simEnableBtn.setVisibility(View.VISIBLE);
            this.simEnableTip.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.aciton_sim_setting, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Totals this month's bought plans by type and lays them out bottom-up in up to three detail
     * rows, then shows the expiry date and days left.
     */
    private synchronized void refreshMonthRatePlan() {
        noAvailableRateplanTip.setVisibility(View.GONE);
        thirdRateplanLayout.setVisibility(View.VISIBLE);
        // curMonthPlans is filled by the rate-plan query; a size of 0 takes the no-plan branch at
        // the end.
        int planSize = device.simCardParamInfo.curMonthPlans.size();

        if (planSize > 0) {
            double mainRatePlan = 0;
            double incrementRatePlan = 0;
            double giveRatePlan = 0;

            double mainRatePlanPrice = 0;

            // Type 1 adds to the main flow and main price, type 2 to increment flow, type 0 to
            // gift flow; any other type is ignored. Example: plans (type 1, 1024, price 30), (type
            // 1, 512, price 10), (type 0, 200) give main 1536 at price 40, increment 0, gift 200.
            for (int i = 0; i < planSize; i++) {
                BoughtRatePlan boughtRatePlan = device.simCardParamInfo.curMonthPlans.get(i);
                if (boughtRatePlan.getSimRatePlan().getRatePlanType() == 1) {
                    mainRatePlan += boughtRatePlan.getSimRatePlan().getRatePlanFlow();
                    mainRatePlanPrice += boughtRatePlan.getSimRatePlan().getRatePlanPrice();
                } else if (boughtRatePlan.getSimRatePlan().getRatePlanType() == 2) {
                    incrementRatePlan += boughtRatePlan.getSimRatePlan().getRatePlanFlow();
                } else if (boughtRatePlan.getSimRatePlan().getRatePlanType() == 0) {
                    giveRatePlan += boughtRatePlan.getSimRatePlan().getRatePlanFlow();
                }

            }

            // Each nonzero total gets one row and the rows fill from the third upward, main first,
            // then increment, then gift, with the background drawable matching the count. The
            // example above takes the main-and-gift branch: second row main, third row gift. If
            // all three totals are 0, no branch matches and the rows keep their previous text and
            // visibility.
            if (mainRatePlan != 0 && incrementRatePlan != 0 && giveRatePlan != 0) {
                threeRateplanMonth.setBackgroundResource(R.drawable.sim_rateplan_three_type_month_back);

                firstRateplanDetail.setVisibility(View.VISIBLE);
                secondRateplanDetail.setVisibility(View.VISIBLE);

                firstRateplanDetail.setText(String.format(
                    getString(R.string.sim_main_rateplan_detail), mainRatePlanPrice,
                    StringUtils.formatMegabytes(mainRatePlan)));
                secondRateplanDetail.setText(String
                    .format(getString(R.string.sim_increment_rateplan_detail),
                        StringUtils.formatMegabytes(incrementRatePlan)));
                thirdRateplanDetail.setText(String.format(
                    getString(R.string.sim_give_rateplan_detail),
                    StringUtils.formatMegabytes(giveRatePlan)));
            } else if (mainRatePlan != 0 && incrementRatePlan != 0 && giveRatePlan == 0) {
                threeRateplanMonth.setBackgroundResource(R.drawable.sim_rateplan_two_type_month_back);

                firstRateplanDetail.setVisibility(View.GONE);
                secondRateplanDetail.setVisibility(View.VISIBLE);

                secondRateplanDetail.setText(String.format(
                    getString(R.string.sim_main_rateplan_detail), mainRatePlanPrice,
                    StringUtils.formatMegabytes(mainRatePlan)));
                thirdRateplanDetail.setText(String
                    .format(getString(R.string.sim_increment_rateplan_detail),
                        StringUtils.formatMegabytes(incrementRatePlan)));
            } else if (mainRatePlan != 0 && incrementRatePlan == 0 && giveRatePlan != 0) {
                threeRateplanMonth.setBackgroundResource(R.drawable.sim_rateplan_two_type_month_back);

                firstRateplanDetail.setVisibility(View.GONE);
                secondRateplanDetail.setVisibility(View.VISIBLE);

                secondRateplanDetail.setText(String.format(
                    getString(R.string.sim_main_rateplan_detail), mainRatePlanPrice,
                    StringUtils.formatMegabytes(mainRatePlan)));
                thirdRateplanDetail.setText(String.format(
                    getString(R.string.sim_give_rateplan_detail),
                    StringUtils.formatMegabytes(giveRatePlan)));

            } else if (mainRatePlan == 0 && incrementRatePlan != 0 && giveRatePlan != 0) {
                threeRateplanMonth.setBackgroundResource(R.drawable.sim_rateplan_two_type_month_back);

                firstRateplanDetail.setVisibility(View.GONE);
                secondRateplanDetail.setVisibility(View.VISIBLE);

                secondRateplanDetail.setText(String
                    .format(getString(R.string.sim_increment_rateplan_detail),
                        StringUtils.formatMegabytes(incrementRatePlan)));
                thirdRateplanDetail.setText(String.format(
                    getString(R.string.sim_give_rateplan_detail),
                    StringUtils.formatMegabytes(giveRatePlan)));

            } else if (mainRatePlan != 0 && incrementRatePlan == 0 && giveRatePlan == 0) {
                threeRateplanMonth.setBackgroundResource(R.drawable.sim_rateplan_one_type_month_back);

                firstRateplanDetail.setVisibility(View.GONE);
                secondRateplanDetail.setVisibility(View.GONE);

                thirdRateplanDetail.setText(String.format(
                    getString(R.string.sim_main_rateplan_detail), mainRatePlanPrice,
                    StringUtils.formatMegabytes(mainRatePlan)));
            } else if (mainRatePlan == 0 && incrementRatePlan == 0 && giveRatePlan != 0) {
                threeRateplanMonth.setBackgroundResource(R.drawable.sim_rateplan_one_type_month_back);

                firstRateplanDetail.setVisibility(View.GONE);
                secondRateplanDetail.setVisibility(View.GONE);

                thirdRateplanDetail.setText(String.format(
                    getString(R.string.sim_give_rateplan_detail),
                    StringUtils.formatMegabytes(giveRatePlan)));
            } else if (mainRatePlan == 0 && incrementRatePlan != 0 && giveRatePlan == 0) {
                threeRateplanMonth.setBackgroundResource(R.drawable.sim_rateplan_one_type_month_back);

                firstRateplanDetail.setVisibility(View.GONE);
                secondRateplanDetail.setVisibility(View.GONE);

                thirdRateplanDetail.setText(String.format(
                    getString(R.string.sim_increment_rateplan_detail),
                    StringUtils.formatMegabytes(incrementRatePlan)));
            }

            // The period always ends on the 26th at 23:59:59 local time: this month's 26th up to
            // and including day 26, otherwise next month's.
            Calendar now = Calendar.getInstance();
            int nowYear = now.get(Calendar.YEAR);
            int nowMonth = now.get(Calendar.MONTH);
            int nowDay = now.get(Calendar.DATE);

            long spareDay = 0;
            String expiryDate;

            Calendar calendar = Calendar.getInstance();
            // Counts today as a full day: on the 10th, spareDay is 26 - 10 + 1 = 17; on the 26th
            // it is 1.
            if (nowDay <= 26) {
                calendar.set(nowYear, nowMonth, 26, 23, 59, 59);
                expiryDate = TimeUtils.formatDateTime(calendar.getTimeInMillis(), true);

                spareDay = 26 - nowDay + 1;
            } else {
                // 过了26日则到下个月26日到期
                calendar.set(nowYear, nowMonth, 26, 23, 59, 59);
                // Calendar.add rolls the year as well, so from the 28th of December the expiry
                // becomes the 26th of January of the next year.
                calendar.add(Calendar.MONTH, 1);
                expiryDate = TimeUtils.formatDateTime(calendar.getTimeInMillis(), true);

                // After the 26th the remaining days come from the millisecond gap between now and
                // the next expiry, converted by TimeUtils.toDays.
                spareDay =
                    TimeUtils.toDays(calendar.getTimeInMillis() - now.getTimeInMillis());
            }
            rateplanSpareDays.setText(String.format(getString(R.string.sim_rateplan_spare_days),
                spareDay));
            rateplanExpiryDate.setText(String.format(getString(R.string.sim_rateplan_expiryDate),
                expiryDate));

            Logger.debug(TAG, "spareDay:" + spareDay + " expiryDate:" + expiryDate);
        } else {
            // With no plans the tip replaces the whole plan list: the first two rows and the third
            // row layout are hidden and the single-row background is used.
            noAvailableRateplanTip.setVisibility(View.VISIBLE);
            threeRateplanMonth.setBackgroundResource(R.drawable.sim_rateplan_one_type_month_back);

            firstRateplanDetail.setVisibility(View.GONE);
            secondRateplanDetail.setVisibility(View.GONE);
            thirdRateplanLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Formats the cached total and used traffic through SimCardParamInfo.getFlowShowStr.
     */
    private void refreshDataFlow() {
        simTotalDataflow
            .setText(SimCardParamInfo.getFlowShowStr(device.simCardParamInfo.dataTotalTraffic));
        simUsedDataflow.setText(SimCardParamInfo
            .getFlowShowStr(device.simCardParamInfo.dataUsedTraffic));
        // Today's usage is always shown as the literal "0"; no value for it is read here.
        todayUseFlow.setText("0");
    }

    /**
     * With isFirst true the full SIM info is synced through VodService; otherwise only flow info
     * is fetched through DeviceManager. Every call shown passes true.
     */
    private void syncSimFromDevice(final boolean isFirst) {
        TaskExecutor.execute(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean ret = false;
                int result = -1;
                if (isFirst) {
                    result = simApi.querySimCardFlow(device);
                } else {
                    result = simManager.querySimFlowInfo(device).faultNo;
                }

                if (result == 0) {
                    ret = true;
                }
                return ret;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Repaints regardless of the Boolean result, so after a failed request the views
                // show whatever simCardParamInfo held before.
                refreshFlowWaveBall();
                refreshDataFlow();
            }

            ;
        });
    }

    /**
     * Queries this month's plans in the background and rebuilds the plan section afterwards
     * whether or not the query returned 0.
     */
    private void refreshRatePlanInfo() {
        TaskExecutor.execute(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean ret = false;
                int result = simApi.querySimPlans(device);
                if (result == 0) {
                    ret = true;
                }
                return ret;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                refreshMonthRatePlan();
            }

            ;
        });
    }

    /**
     * Queries plan status in the background, then re-runs startVerifyPhoneActivity to toggle
     * between the plan section and the enable prompt, again ignoring the result.
     */
    private void refreshPlanStatus() {
        TaskExecutor.execute(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean ret = false;
                int result = simApi.fetchSimCardStatus(device);
                if (result == 0) {
                    ret = true;
                }
                return ret;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                startVerifyPhoneActivity();
            }

            ;
        });
    }

    private void initNetworkTip() {
        refreshNetworkTip();
    }

    /**
     * Hides the banner when DeviceConnector.isNetworkSwitching() returns true and shows it
     * otherwise; onClick uses the same test to gate the flow-handling screen.
     */
    private void refreshNetworkTip() {
        Logger.debug(TAG,
            "refreshNetworkTip() NetworkUtils.isInternetConnected()"
                + DeviceConnector.isNetworkSwitching());
        if (DeviceConnector.isNetworkSwitching()) {
            noNetworkTip.setVisibility(View.GONE);
        } else {
            noNetworkTip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The label shows remaining traffic; the fill level is remaining divided by total.
     */
    private void refreshFlowWaveBall() {
        Logger.debug(TAG, "----initFlowWaveBallView:" + System.currentTimeMillis());
        flowWaveBallView.setFlowDataStr(SimCardParamInfo.getFlowShowStr(device.simCardParamInfo.dataRemainTraffic));
        // A total of 0 skips the division and draws an empty ball at 0.0.
        if (device.simCardParamInfo.dataTotalTraffic != 0) {
            Logger.debug(TAG, "initFlowWaveBallView() :"
                + (float) device.simCardParamInfo.dataRemainTraffic / device.simCardParamInfo.dataTotalTraffic);
            flowWaveBallView
                .setPercent(device.simCardParamInfo.dataRemainTraffic / device.simCardParamInfo.dataTotalTraffic);
        } else {
            flowWaveBallView.setPercent(0.0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so coming back from the plan, business or setting
        // screens repaints the cache and starts a fresh internet check and sync.
        checkAppInitialized();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued handler messages so no banner refresh runs after the activity is destroyed.
        handler.clearMessages();
    }

    /**
     * Returns false to the base activity's connection hook; this screen reads cached SIM data and
     * network services and disconnects the device itself in onCreate.
     */
    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sim_enable_btn:
                enableSim();
                break;
            case R.id.sim_flow_use_detail_ly:
                Intent intent = new Intent(this, SimFlowHisRecordUsedActivity.class);
                // The usage-history screen receives the card's ICCID and type instead of the
                // device keys.
                intent.putExtra("bundle_iccid", device.simCardParamInfo.simCcid);
                intent.putExtra("bundle_sim_card_type", device.simCardParamInfo.simCardType);
                startActivity(intent);
                break;
            case R.id.sim_flow_handle_ly:
                // Opening flow handling needs isNetworkSwitching() to be true and the card not to
                // need enabling; each failed condition shows its own long toast.
                if (!DeviceConnector.isNetworkSwitching()) {
                    ToastUtil.showLongRes(R.string.sim_no_network_tip);
                } else if (device.simCardParamInfo.isNeedSimEnableTip()) {
                    ToastUtil.showLongRes(R.string.sim_first_enable_tip);
                } else {
                    intent = new Intent(this, SimFlowBusinessActivity.class);
                    // The same extra_uuid and extra_bssid keys onCreate reads, so the next screen
                    // resolves the same Device.
                    intent.putExtra("extra_uuid", device.devUuid);
                    intent.putExtra("extra_bssid", device.bssid);
                    startActivity(intent);
                }
                break;
            case R.id.ratePlan_more_layout:
                intent = new Intent(this, SimRatePlanDetailActivity.class);
                intent.putExtra("extra_uuid", device.devUuid);
                intent.putExtra("extra_bssid", device.bssid);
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
     * The settings item and the Setting row are refused with the enable-first toast while the
     * card still needs enabling.
     */
    private void openSimSetting() {
        if (device.simCardParamInfo.isNeedSimEnableTip()) {
            ToastUtil.showLongRes(R.string.sim_first_enable_tip);
        } else {
            Intent intent = new Intent(this, SimFlowSettingActivity.class);
            intent.putExtra("extra_uuid", device.devUuid);
            intent.putExtra("extra_bssid", device.bssid);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_sim_setting:
                openSimSetting();
                break;
            default:
                break;
        }

        // The settings case breaks out of the switch and reaches the superclass call; only the
        // home case returns true directly.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hands NetworkSwitchMonitor a CapabilityBase callback; checkSupport receives the current
     * connection state and applyFlags the outcome reported afterwards. Both success paths start
     * the same three tasks: SIM sync, rate-plan query and plan-status query.
     */
    private void checkNetworkAndSync() {
        NetworkSwitchMonitor.checkInternet(new CapabilityBase() {
            @Override
            public boolean isSupported() {
                return false;
            }

            @Override
            public void applyLevel(int level) {
            }

            @Override
            public boolean checkSupport(boolean isConnected, boolean isNow) {
                getString(R.string.comm_con_wait_internet_switch);
                // Connected: start the three background refreshes. Not connected: replace any open
                // dialog with a loading dialog that asks the user to wait for the internet switch.
                if (isConnected) {
                    syncSimFromDevice(true);
                    refreshRatePlanInfo();
                    refreshPlanStatus();
                } else {
                    String msg = getString(R.string.comm_con_wait_internet_switch);
                    BaseDialog.dismissAll();
                    LoadingDialog.create(context, msg).showWithTimeout(30);
                }
                return isConnected;
            }

            // On failure the loading dialog is closed, a failure toast shown and the wave ball
            // redrawn from cached data; on success dialogs are closed and the three refreshes
            // started.
            @Override
            public void applyFlags(boolean result, boolean isConnected) {
                if (!result) {
                    LoadingDialog.dismissLoading();
                    ToastUtil.showShortRes(R.string.comm_msg_net_connected_fail);
                    refreshFlowWaveBall();
                } else {
                    BaseDialog.dismissAll();
                    syncSimFromDevice(true);
                    refreshRatePlanInfo();
                    refreshPlanStatus();
                }
                // Sent on both outcomes, so the banner always reflects the state after the check.
                handler.sendEmptyMessage(1);
            };
        });
    }

    /**
     * Wraps activateSim in the same internet check as checkNetworkAndSync, disconnecting the
     * device before each activation.
     */
    private void enableSim() {
        NetworkSwitchMonitor.checkInternet(new CapabilityBase() {
            @Override
            public boolean isSupported() {
                return false;
            }

            @Override
            public void applyLevel(int level) {
            }

            @Override
            public boolean checkSupport(boolean isConnected, boolean isNow) {
                if (isConnected) {
                    // isNow is passed through as activateSim's isFirst argument.
                    simManager.disconnectDevice(device);
                    activateSim(isNow);
                } else {
                    String msg = context.getString(R.string.comm_con_wait_internet_switch);
                    BaseDialog.dismissAll();
                    LoadingDialog.create(context, msg).showWithTimeout(5);
                }
                return isConnected;
            }

            @Override
            public void applyFlags(boolean result, boolean isConnected) {
                if (!result) {
                    BaseDialog.dismissAll();
                    ToastUtil.showShortRes(R.string.comm_msg_net_connected_fail);
                } else {
                    simManager.disconnectDevice(device);
                    // The success path passes the reported connection state as isFirst.
                    activateSim(isConnected);
                }
                // Runs on both outcomes, so a loading dialog from checkSupport is always closed
                // here.
                BaseDialog.dismissAll();
                handler.sendEmptyMessage(1);
            };
        });
    }

    /**
     * Chooses activation or reactivation from the card's life state, keeps the enable button
     * unclickable while the request is in flight, and shows a dialog or a toast depending on which
     * request ran.
     */
    private void activateSim(final boolean isFirst) {
        TaskExecutor.execute(new AsyncTask<Void, Void, Integer>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask makes
            // background-thread writes visible to onPostExecute.
            boolean isFirstActivate = true;
            @Override
            protected void onPreExecute() {
                // Blocks further taps until the request ends; only the failure branch below or
                // startVerifyPhoneActivity's needs-enable branch makes the button clickable again.
                simEnableBtn.setClickable(false);
            }

            @Override
            protected Integer doInBackground(final Void... params) {
                int result = -1;
                // INVENTORY_NAME and TEST_READY_NAME go to first activation, DEACTIVATED_NAME to
                // reactivation. Any other life state sends no request, result stays -1, and
                // onPostExecute reports failure.
                if("INVENTORY_NAME".equals(device.simCardParamInfo.lifeState)
                		||"TEST_READY_NAME".equals(device.simCardParamInfo.lifeState)){
                	isFirstActivate = true;
                	result = simApi.refreshSimState(device);
                } else if("DEACTIVATED_NAME".equals(device.simCardParamInfo.lifeState)){
                	isFirstActivate = false;
                    result = simApi.refreshSimState(device);
                }
                return result;
            }

            @Override
            protected void onPostExecute(final Integer result) {
                // Only a result of exactly 0 counts as success; the -1 default and any error code
                // re-enable the button and show the failure toast.
                if (result == 0) {
                	// 如果本条插有首次激活提示彩蛋，则不再弹出吐司成功提示
                	if(isFirstActivate){
                		ActivateSuccessDialog dialg = new ActivateSuccessDialog(context);
                		// lifeState is read again after the request. ACTIVATED_NAME gets the gift
                		// text filled with freeMonths and the formatted freeRatePlan flow; any
                		// other state gets the no-gift text.
                		if("ACTIVATED_NAME".equals(device.simCardParamInfo.lifeState)){
                			dialg.setTipText(String.format(getString(R.string.sim_first_activate_give_flow_tip), device.simCardParamInfo.freeMonths, SimCardParamInfo.getFlowShowStr(device.simCardParamInfo.freeRatePlan)));
                		} else {
                			dialg.setTipText(getString(R.string.sim_first_activate_no_flow_tip));;
                		}
                		// After a first activation the UI refresh waits until the user confirms
                		// the dialog, and no success toast is shown.
                		dialg.setOnConfirmListener(new ActivateSuccessDialog.OnConfirmListener() {
							
							@Override
							public void onConfirm() {
								// 激活成功，并更新界面UI
					        	startVerifyPhoneActivity();
					            // Only the sync and rate-plan tasks start here; plan status is not
					            // queried again until the next onResume.
					            syncSimFromDevice(true);
					            refreshRatePlanInfo();
							}
						});
                		dialg.show();
                	} else {
                		ToastUtil.showShortRes(R.string.sim_activated_successed);
                		// 激活成功，并更新界面UI
                		startVerifyPhoneActivity();
                		// Reactivation refreshes at once after the success toast, in the same
                		// order as the dialog's confirm handler.
                		syncSimFromDevice(true);
                		refreshRatePlanInfo();
                	}
                } else {
                    // Failure leaves the layout as it was and only makes the button tappable again
                    // for a retry.
                    simEnableBtn.setClickable(true);
                    ToastUtil.showShortRes(R.string.sim_activated_failed);
                }
            }
        });

    }

}
