/*
 * Lets the user pause or resume a SIM card's service with a switch. The card's Device is looked up
 * by the uuid and bssid from the intent. The pause switch is synced from
 * simCardInfo.isUserSelfStopSim on every resume and after every action, so it settles on the
 * stored state, not on the tap. Pausing goes through a confirm dialog that runs deactivateSimCard
 * in the background; resuming calls refreshSimState unless the card has no total traffic.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.devmgr.DeviceManager;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.switcher.Switch;

/**
 *  流量卡设置
 * @ClassName: SimFlowSettingActivity 
 */
public class SimFlowSettingActivity extends AbsActionbarActivity implements View.OnClickListener {

    private Switch pauseSwitch;
    private Switch flowSwitch;
    private TextView dailyLimitText;
    private Context context;
    private Device simCard;
    private DeviceManager deviceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // 设置根视图
        setContentView(R.layout.sim_flow_setting_layout);
        getSupportActionBar().setTitle(R.string.camera_activity_flow_manger_title);
        
        context = this;
        // 从服务管理器中获取模型管理对象
        deviceManager = SdkCore.getInstance().deviceMgr;
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        // Looked up once. Both background calls and every switch sync go through this reference.
        simCard = SdkCore.getInstance().deviceMgr.getDevByUuidAndBssid(uuid, bssid);
        pauseSwitch = (Switch) findViewById(R.id.setting_pause_simcard);
        flowSwitch = (Switch) findViewById(R.id.setting_flow_switch);//流量开关
        dailyLimitText = (TextView) findViewById(R.id.day_consume_toplimit);
        
        // 设置监听事件
        pauseSwitch.setOnClickListener(this);
        // The flow switch and the daily limit text share this listener, but onClick has a branch
        // only for the pause switch id.
        flowSwitch.setOnClickListener(this);
        dailyLimitText.setOnClickListener(this);
        
    }
    
    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Syncing here picks up any change to the stored state made while the screen was hidden.
        onDeviceConfirmed();
    }
    
    /**
     * Sets the pause switch only from the card's stored self-stop flag, so each call undoes any
     * tap the stored state does not yet reflect.
     */
    private void onDeviceConfirmed(){
        if (simCard.simCardParamInfo.isUserSelfStopSim()) {
            pauseSwitch.setChecked(true);
        }else{
            pauseSwitch.setChecked(false);
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_pause_simcard:
                // The switch has already toggled when the click arrives. Checked means the user
                // asked to pause; unchecked means resume.
                if(pauseSwitch.isChecked()){
                    saveRunningTime();
                }else{
                    // When the card's total traffic is exactly zero, a tip is shown and no resume
                    // request is sent.
                    if (simCard.simCardParamInfo.dataTotalTraffic == 0) {
                        ToastUtil.showLongRes(R.string.sim_setting_pause_no_flow_tip);
                    } else {
                        TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {
                            @Override
                            protected Integer doInBackground(Object... params) {
                                return doWork(params);
                            }
                            
                            @Override
                            protected void onPostExecute(Integer result) {
                                handleResult(result);
                            }
                            
                            protected Integer doWork(Object... params){
                                return SdkCore.getInstance().vodService.refreshSimState(simCard);
                            }
                            
                            // Zero means success, and any other code shows the resume-failed
                            // toast. The switch is synced again either way.
                            protected void handleResult(Integer result) {
                                if(result.intValue() != 0){
                                    ToastUtil.showLongRes(R.string.sim_setting_stop_pause_state_failed_tip);
                                }
                                onDeviceConfirmed();
                            }
                        });
                    }
                   
                    // Runs as soon as the task is queued, not when it finishes, so the switch
                    // returns to the stored state until onPostExecute syncs it again.
                    onDeviceConfirmed();
                }
                break;
            default:
                break;
    
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Asks the user to confirm before pausing. Cancelling syncs the switch again, which undoes the
     * tap. Confirming queues deactivateSimCard and closes the dialog at once, without waiting for
     * the result.
     */
    private void saveRunningTime() {
        String messages1 = getString(R.string.sim_setting_pause_tip_for_user);
        String messages2 = getString(R.string.sim_setting_pause_simcard_tip);
        final TwoButtonDialog dialog = new TwoButtonDialog(context, messages1, 3) {
            @Override
            public void onCancelled() {
                onDeviceConfirmed();
            }
        };
        dialog.setTitle(messages2);
        dialog.setInfoCentered(true);
        dialog.setConfirmClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {
                    @Override
                    protected Integer doInBackground(Object... params) {
                        return doWork(params);
                    }
                    
                    @Override
                    protected void onPostExecute(Integer result) {
                        handleResult(result);
                    }
                    
                    protected Integer doWork(Object... params){
                        return SdkCore.getInstance().vodService.deactivateSimCard(simCard);
                    }
                    
                    // A non-zero result shows the pause-failed toast. The switch then follows the
                    // stored flag either way.
                    protected void handleResult(Integer result) {
                        if(result.intValue() != 0){
                            ToastUtil.showLongRes(R.string.sim_setting_pause_failed_tip);
                        }
                        onDeviceConfirmed();
                    }
                });
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
