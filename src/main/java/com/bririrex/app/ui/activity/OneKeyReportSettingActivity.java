/*
 * Walks the user through three steps for turning on one-key reporting for a device: confirming its
 * SIM card is usable, entering and saving the reporter's name, phone, ID card and bank details,
 * and submitting the device setting. currentStep (1 to 3) decides which of three panels is shown
 * and which step indicators are highlighted, and both the next bar and back navigation branch on
 * it. Network calls run in AsyncTasks through TaskExecutor, and their results are applied to the
 * views in onPostExecute. The current user's SecrecyInfo is filled from the form and saved in step
 * 2; in step 3 the device is uploaded and the screen closes on success.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.usermgr.model.account.BankCardInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.SecrecyInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.vod.request.VodService;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.FormValidator;
import com.bririrex.app.ui.helper.ToastUtil;

/**
 * 一键上报页面
 */
public class OneKeyReportSettingActivity extends AbsActionbarActivity {
    /** 当前界面所处步骤 次序 */
    private int currentStep = 1;

    /**
     * Looked up from the uuid and bssid intent extras; its simCardParamInfo is read and refreshed
     * throughout step 1.
     */
    private Device device;
    private ImageView simActivateStep;
    private TextView simActivateTitle;
    private ImageView simActivateIcon;
    private ImageView bindReportStep;
    private TextView bindReportTitle;
    private ImageView bindReportIcon;
    private ImageView openSuccessStep;
    private TextView openSuccessTitle;
    private ImageView openSuccessIcon;
    private LinearLayout activateSimSecondArea; // 激活SIM卡区域
    private LinearLayout bindReporterArea; // 绑定上报人区域
    private LinearLayout settingSuccessArea; // 开启成功提醒区域
    private ImageView cameraIcon;
    private TextView simStateTip;
    private ProgressBar progressBar;

    private LinearLayout simActivateArea;
    private TextView simActivatedState;
    private LinearLayout nextArea;
    private TextView stepText;

    private VodService vodService;

    private EditText realNameEdit, phoneNoEdit, identifyNoEdit, bankNoEdit, bankNameEdit;
    private String realName, phoneNo, idCardNo, bankNo, bankName;
    private String areaCode;
    /**
     * The same SecrecyInfo held by the current user; queryBankInfo and onDeviceConfirmed write
     * into it directly before it is sent.
     */
    private SecrecyInfo secrecyInfo;
    /**
     * bankInfoQuerying blocks overlapping bank lookups while one is running; bankInfoFetched
     * blocks repeat lookups until the first four digits change or the number drops to ten
     * characters or fewer.
     */
    private boolean bankInfoFetched, bankInfoQuerying;
    /**
     * Set on the UI thread before the activation task starts and cleared after it ends, so taps on
     * the activate area during a request are ignored.
     */
    private boolean simActivating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_onekey_report_setting);
        // The device must be assigned before saveRunningTime runs, because that call reaches
        // checkAppInitialized, which reads device.simCardParamInfo.
        device = SdkCore.getInstance().deviceMgr.getDevByUuidAndBssid(getIntent().getStringExtra("extra_uuid"),
                getIntent().getStringExtra("extra_bssid"));
        vodService = SdkCore.getInstance().vodService;
        secrecyInfo = SdkCore.getInstance().userMgr.getUser().secrecyInfo;
        saveRunningTime();
        // Listeners are attached after saveRunningTime, which is where the views they are set on
        // are looked up.
        bindClickListeners();
    }

    private LinearLayout topArea;

    /**
     * 初始化控件
     */
    private void saveRunningTime() {
        topArea = (LinearLayout) findViewById(R.id.top_area);
        simActivateStep = (ImageView) findViewById(R.id.iv_sim_activate_step);
        simActivateIcon = (ImageView) findViewById(R.id.iv_sim_activate_icon);
        simActivateTitle = (TextView) findViewById(R.id.tv_sim_activate_title);
        bindReportStep = (ImageView) findViewById(R.id.iv_bind_report_step);
        bindReportIcon = (ImageView) findViewById(R.id.iv_bind_report_icon);
        bindReportTitle = (TextView) findViewById(R.id.tv_bind_report_title);
        openSuccessStep = (ImageView) findViewById(R.id.iv_open_success_step);
        openSuccessIcon = (ImageView) findViewById(R.id.iv_open_success_icon);
        openSuccessTitle = (TextView) findViewById(R.id.tv_open_success_title);

        activateSimSecondArea = (LinearLayout) findViewById(R.id.activate_sim_second_area);
        cameraIcon = (ImageView) findViewById(R.id.camera_icon);
        simStateTip = (TextView) findViewById(R.id.tv_sim_state_tip);
        simActivateArea = (LinearLayout) findViewById(R.id.ll_sim_activate_area);
        simActivatedState = (TextView) findViewById(R.id.tv_sim_activated_state);
        bindReporterArea = (LinearLayout) findViewById(R.id.ll_bind_reporter_area);
        realNameEdit = (EditText) findViewById(R.id.et_realname);
        phoneNoEdit = (EditText) findViewById(R.id.et_phoneno);
        identifyNoEdit = (EditText) findViewById(R.id.et_identify_no);
        bankNoEdit = (EditText) findViewById(R.id.et_bankno);
        bankNameEdit = (EditText) findViewById(R.id.et_bankname);
        progressBar = (ProgressBar) findViewById(R.id.wait_progress);
        settingSuccessArea = (LinearLayout) findViewById(R.id.ll_setting_success_area);
        nextArea = (LinearLayout) findViewById(R.id.ll_next_area);
        stepText = (TextView) findViewById(R.id.tv_step_text);

        showWriteSettingsPrompt(1);
    }

    /**
     * 根据SIM卡状态刷新界面
     */
    private void checkAppInitialized() {
        if (device.simCardParamInfo.isNeedSimEnableTip()) {
            simStateTip.setText(getString(R.string.onekey_report_4g_simcard_not_activate));
            simActivateArea.setVisibility(View.VISIBLE);
            simActivatedState.setVisibility(View.GONE);
            nextArea.setBackgroundColor(getResources().getColor(R.color.gray_ce));
        } else {
            simActivateArea.setVisibility(View.GONE);
            simActivatedState.setVisibility(View.VISIBLE);
            nextArea.setBackgroundColor(getResources().getColor(R.color.comm_theme_color));
            if(device.simCardParamInfo.dataTotalTraffic <= 0) {
                simStateTip.setText(getString(R.string.onekey_report_4g_simcard_dataflow_not_enough));
            } else {
                simStateTip.setText(getString(R.string.onekey_report_4g_simcard_use_normal));
            }
        }
    }

    /**
     * 填入已保存的上报人信息
     */
    private void startVerifyPhoneActivity() {
        User user = SdkCore.getInstance().userMgr.getUser();
        SecrecyInfo secrecyInfo = user.secrecyInfo;
        if (!StringUtils.isEmpty(secrecyInfo.realName)) {
            realNameEdit.setText(secrecyInfo.realName);
        }
        if (!StringUtils.isEmpty(secrecyInfo.idCardNo)) {
            identifyNoEdit.setText(secrecyInfo.idCardNo);
        }
        if (!StringUtils.isEmpty(secrecyInfo.bankCardNo)) {
            bankNoEdit.setText(secrecyInfo.bankCardNo);
        }
        if (!StringUtils.isEmpty(secrecyInfo.bankInfo)) {
            bankNameEdit.setText(secrecyInfo.bankInfo);
        }

        String contact = user.getTemporaryContact();
        if (!StringUtils.isEmpty(contact)) {
            // A contact such as "86-13800000000" splits into area code "86" and phone
            // "13800000000". If the split yields fewer than two parts, the area code is cleared
            // and the login name is used as the phone. A contact without "-" clears the area code
            // and leaves the phone field alone.
            if (contact.contains("-")) { // 区号-手机号
                String[] _contacts = contact.split("-");
                if (_contacts.length >= 2) {
                    areaCode = _contacts[0];
                    phoneNoEdit.setText(_contacts[1]);
                } else {
                    areaCode = "";
                    phoneNoEdit.setText(user.loginName);
                }
            } else {
                areaCode = "";
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The SIM status is refreshed only while on step 1, for example when returning from
        // another screen, and the panel is redrawn after the background fetch.
        if (currentStep == 1) {
            TaskExecutor.execute(new AsyncTask<Object, Object, Boolean>() {
                @Override
                protected Boolean doInBackground(Object... params) {
                    vodService.checkSimCardLifeState(device);
                    vodService.fetchSimCardStatus(device);
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result){
                    checkAppInitialized();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * The three setters below each switch one step indicator between its highlighted drawables
     * with the theme colour and its plain drawables with grey text.
     */
    private void setSimStepState(boolean isHighlight) {
        if (isHighlight) {
            simActivateStep.setImageResource(R.drawable.sim_state_enable);
            simActivateIcon.setImageResource(R.drawable.onekey_report_sstep_one_cur);
            simActivateTitle.setTextColor(getResources().getColor(R.color.comm_theme_color));
        } else {
            simActivateStep.setImageResource(R.drawable.sim_state_disable);
            simActivateIcon.setImageResource(R.drawable.onekey_report_sstep_one);
            simActivateTitle.setTextColor(getResources().getColor(R.color.gray_80));
        }
    }

    private void setBindStepState(boolean isHighlight) {
        if (isHighlight) {
            bindReportStep.setImageResource(R.drawable.bind_reporter_enable);
            bindReportIcon.setImageResource(R.drawable.onekey_report_sstep_two_cur);
            bindReportTitle.setTextColor(getResources().getColor(R.color.comm_theme_color));
        } else {
            bindReportStep.setImageResource(R.drawable.bind_reporter_disable);
            bindReportIcon.setImageResource(R.drawable.onekey_report_sstep_two);
            bindReportTitle.setTextColor(getResources().getColor(R.color.gray_80));
        }
    }

    private void setSuccessStepState(boolean isHighlight) {
        if (isHighlight) {
            openSuccessStep.setImageResource(R.drawable.setting_success_enable);
            openSuccessIcon.setImageResource(R.drawable.onekey_report_sstep_three_cur);
            openSuccessTitle.setTextColor(getResources().getColor(R.color.comm_theme_color));
        } else {
            openSuccessStep.setImageResource(R.drawable.setting_success_disable);
            openSuccessIcon.setImageResource(R.drawable.onekey_report_sstep_three);
            openSuccessTitle.setTextColor(getResources().getColor(R.color.gray_80));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, not only the home arrow, is routed to goBack before the default
        // handling.
        goBack();
        return super.onOptionsItemSelected(item);
    }

    /**
     * From step 1 back closes the screen, and from step 2 it returns to step 1. From step 3 it
     * submits the setting just like the done button, so the screen closes only if the submit
     * succeeds.
     */
    private void goBack() {
        if (currentStep == 1) {
            finish();
        } else if (currentStep == 3) { // 完成时候返回点下一步 结束当前
            submitAutoReport();
        } else if (currentStep == 2) {
            currentStep--;
            showWriteSettingsPrompt(currentStep);
        }
    }

    /**
     * 切换到指定步骤的界面
     */
    private void showWriteSettingsPrompt(int step) {
        switch (step) {
            case 1:
                activateSimSecondArea.setVisibility(View.VISIBLE);
                bindReporterArea.setVisibility(View.GONE);
                settingSuccessArea.setVisibility(View.GONE);
                stepText.setText(getString(R.string.share_video_publish));
                checkAppInitialized();
                setSimStepState(true);
                setBindStepState(false);
                setSuccessStepState(false);
                break;
            case 2:
                activateSimSecondArea.setVisibility(View.GONE);
                bindReporterArea.setVisibility(View.VISIBLE);
                settingSuccessArea.setVisibility(View.GONE);
                stepText.setText(getString(R.string.share_video_publish));
                startVerifyPhoneActivity();
                setSimStepState(true);
                setBindStepState(true);
                setSuccessStepState(false);
                break;
            case 3:
                activateSimSecondArea.setVisibility(View.GONE);
                bindReporterArea.setVisibility(View.GONE);
                settingSuccessArea.setVisibility(View.VISIBLE);
                stepText.setText(getString(R.string.done));
                setSimStepState(true);
                setBindStepState(true);
                setSuccessStepState(true);
                break;
        }
    }

    /**
     * 激活SIM卡
     */
    private void activateSim() {
        TaskExecutor.execute(new AsyncTask<Object, Object, Integer>() {

            @Override
            protected Integer doInBackground(Object... params) {
                int ret;
                // Devices in the inventory or test-ready life state and deactivated devices are
                // both sent refreshSimState. A result of 0 is followed by fetchSimCardStatus, so
                // that checkAppInitialized sees the new state. Any other life state, or any
                // non-zero result, is reported as a failed activation (-1).
                if ("INVENTORY_NAME".equals(device.simCardParamInfo.lifeState)
                        || "TEST_READY_NAME".equals(device.simCardParamInfo.lifeState)) {
                    ret = vodService.refreshSimState(device);
                    if (ret == 0) {
                        vodService.fetchSimCardStatus(device);
                        return 0;
                    }
                } else if ("DEACTIVATED_NAME".equals(device.simCardParamInfo.lifeState)) {
                    ret = vodService.refreshSimState(device);
                    if (ret == 0) {
                        vodService.fetchSimCardStatus(device);
                        return 0;
                    }
                }
                // 开户失败
                return -1;
            }

            @Override
            protected void onPostExecute(Integer result){
                if (result == 0) {
                    ToastUtil.showLongRes(R.string.onekey_report_sim_activate_success_tip);
                    checkAppInitialized();
                } else {
                    ToastUtil.showLongRes(R.string.sim_activated_failed);
                }
                simActivating = false;
            }

            @Override
            protected void onPreExecute() {
                simActivating = true;
            }
        });
    }

    private void bindClickListeners() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ll_sim_activate_area:
                        // Ignores taps while an activation request is in flight, so each tap
                        // cannot start another request.
                        if (!simActivating) {
                            activateSim();
                        }
                        break;
                    case R.id.ll_next_area:
                        // On step 1 the bar does nothing while the SIM still needs enabling, and
                        // otherwise advances to step 2. On step 2 it validates and saves the
                        // reporter, and on step 3 it submits.
                        if (currentStep == 1 && device.simCardParamInfo.isNeedSimEnableTip()) {
                            // 不可点击
                        } else if (currentStep == 1) {
                            currentStep += 1;
                            showWriteSettingsPrompt(currentStep);
                        } else if (currentStep == 2) { // 绑定上报人
                            onNextClicked();
                        } else if (currentStep == 3) { // 完成
                            submitAutoReport();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        simActivateArea.setOnClickListener(onClickListener);
        nextArea.setOnClickListener(onClickListener);

        bankNoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Any edit that starts within the first four characters clears bankInfoFetched, so
                // changing the leading digits allows a new lookup even after a successful one.
                if (start < 4) {
                    bankInfoFetched = false;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A lookup is tried only once the number is longer than ten characters. Typing the
                // 11th digit triggers it, and later edits past position four do not repeat it once
                // the lookup has succeeded.
                if (editable.length() > 10) {
                    queryBankInfo(editable.toString());
                } else {
                    bankInfoFetched = false;
                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * 提交自动上传开关
     */
    private void submitAutoReport() {
        TaskExecutor.execute(new AsyncTask<Object, Object, Boolean>() {

            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    int code = SdkCore.getInstance().userMgr.uploadDevice(device);
                    if (code == 0) {
                        code = SdkCore.getInstance().trafficMgr.updateEventAid(device, Device.devTypeSlave);
                        return code == 0;
                    }
                } catch (Exception e) {
                    Logger.error("OneKeyReportSettingActivity", "updateDevAutoReportStatus", e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (!result) {
                    ToastUtil.showLongRes(R.string.comm_msg_set_failed);
                } else {
                    finish();
                }
            }
        });
    }

    /** 查询银行卡信息 */
    private void queryBankInfo(final String bankCardNum) {
        // Returns without querying for an empty number, while a lookup is running, or after a
        // lookup has already succeeded.
        if (StringUtils.isEmpty(bankCardNum) || bankInfoQuerying || bankInfoFetched) {
            return;
        }
        bankInfoQuerying = true;
        TaskExecutor.execute(new AsyncTask<Object, Object, BankCardInfo>() {
            @Override
            protected BankCardInfo doInBackground(Object... params) {
                return SdkCore.getInstance().userMgr.queryBankCard(bankCardNum);
            }

            @Override
            protected void onPostExecute(BankCardInfo bankCardInfo){
                bankInfoQuerying = false;
                // A null result leaves bankInfoFetched false, so the next text change over ten
                // characters queries again. A success stores the bank name in secrecyInfo and in
                // the bank-name field.
                if (bankCardInfo != null) {
                    secrecyInfo.bankInfo = bankCardInfo.getBankName();
                    bankNameEdit.setText(StringUtils.isEmpty(secrecyInfo.bankInfo) ? "" : secrecyInfo.bankInfo);
                    bankInfoFetched = true;
                }
            }
        });
    }

    /**
     * 验证输入信息
     * @return true :成功
     */
    private boolean validateInput() {
        realName = realNameEdit.getText().toString();
        idCardNo = identifyNoEdit.getText().toString();
        phoneNo = phoneNoEdit.getText().toString();
        bankNo = bankNoEdit.getText().toString();
        bankName = bankNameEdit.getText().toString();
        boolean valid = false;
        if (StringUtils.isEmpty(realName)) {
            ToastUtil.showLongRes(R.string.edit_user_advand_name_hint);
        } else if (StringUtils.isEmpty(phoneNo)) {
            ToastUtil.showLongRes(R.string.edit_user_input_phone_no);
        } else if (!StringUtils.isMobile(phoneNo)) {
            ToastUtil.showLongRes(R.string.edit_user_please_input_correct_phone_no);
        } else if (StringUtils.isEmpty(idCardNo)) {
            ToastUtil.showLongRes(R.string.edit_user_advand_id_card_hint);
        } else if (StringUtils.isEmpty(bankNo)) {
            ToastUtil.showLongRes(R.string.edit_user_advand_bank_num_hint);
        } else if (StringUtils.isEmpty(bankName)) {
            ToastUtil.showLongRes(R.string.edit_user_advand_bank_bank_info_check);
        } else if (!FormValidator.isValidIdCard(idCardNo)) {
            ToastUtil.showLongRes(R.string.please_input_correct_identifyNum);
        } else if (!FormValidator.isValidLuhn(bankNo)) {
            ToastUtil.showLongRes(R.string.please_input_correct_bank_no);
        } else {
            valid = true;
        }
        return valid;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 101 is the phone verification started by openVerifyPhone. The verified number
        // and area code replace the typed ones, with an empty or literal "null" area code stored
        // as "". The save then continues with the other values that validateInput already stored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 101:
                    phoneNo = data.getStringExtra("extra_number");
                    areaCode = data.getStringExtra("extra_area_code");
                    if (StringUtils.isEmpty(areaCode) || "null".equals(areaCode)) {
                        areaCode = "";
                    }
                    phoneNoEdit.setText(phoneNo);
                    onDeviceConfirmed();
                    break;
            }
        }
    }

    /** 打开验证手机页面 */
    private void openVerifyPhone() {
        // Passes the current phone and area code to the verification screen; its result returns
        // through onActivityResult under request code 101.
        Intent intent = new Intent(this, VerfyPhoneActivity.class);
        intent.putExtra("extra_number", phoneNo);
        intent.putExtra("extra_area_code", areaCode);
        intent.putExtra("extra_start_flag", 50);
        intent.putExtra("extra_bind_phone_type", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 101);
    }

    private void onNextClicked() {
        if (validateInput()) {
            User u = SdkCore.getInstance().userMgr.getUser();
            // Verification is skipped only when the typed phone appears as a substring of the
            // user's temporary contact. For example, "13800000000" matches the contact
            // "86-13800000000". Otherwise the number must be verified before saving.
            if (!u.getTemporaryContact().contains(phoneNoEdit.getText().toString())) {
                openVerifyPhone();
            } else {
                onDeviceConfirmed();
            }
        }
    }

    /** 保存上报人信息 */
    public void onDeviceConfirmed() {
        secrecyInfo.realName = realName;
        secrecyInfo.idCardNo = idCardNo;
        secrecyInfo.bankCardNo = bankNo;
        secrecyInfo.bankInfo = bankName;
        TaskExecutor.execute(new AsyncTask<Object, Object, Integer>() {
            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPostExecute(Integer code) {
                progressBar.setVisibility(View.GONE);
                if (code == 0) {
                    currentStep = 3;
                    showWriteSettingsPrompt(currentStep);
                } else {
                    ToastUtil.showLongRes(R.string.comm_msg_save_failed);
                }
            }
            @Override
            protected Integer doInBackground(Object... params) {
                return SdkCore.getInstance().userMgr.updateSecrecyInfo(secrecyInfo);
            }
        });
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
}
