/*
 * Lets the user re-enter the Wi-Fi password of one device, found by the uuid and bssid extras, and
 * check it by connecting. A typed password of at least 8 characters is written into the shared
 * Device object, then handed with a ValueFilter to DeviceConnector. A result of 0 keeps and saves
 * it, then opens the player or the settings screen, or simply closes, as key_into_view says. Any
 * other result puts the old password back. devicePassword holds the last accepted value, and
 * onDestroy writes it back so an unconfirmed attempt does not stay on the device.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.devmgr.DeviceManager;
import com.bririrex.app.sdk.common.DeviceNameUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.udp.WifiUtils;
import com.bririrex.app.ui.helper.DeviceConnector;
import com.bririrex.app.ui.third.nvt.NvtDevSettingActivity;
import com.bririrex.app.ui.widget.dialog.ValueFilter;

import java.text.MessageFormat;

/**
 * wifi密码界面
 */
public class PwdInputActivity extends AbsActionbarActivity {

    private Context context;
    // 按钮
    private Button confirmButton;
    // 密码
    private EditText passwordInput;
    // 设备标题
    private TextView deviceNameText;

    /**
     * Last accepted password. It is used to roll device.password back after a failed check and in
     * onDestroy.
     */
    private String devicePassword;

    private Device device;

    private DeviceManager deviceManager;

    /**
     * Picks the step after a good password: 1 opens the live player, 3 opens settings, and 2 or
     * any other value only closes.
     */
    private int intoView = 0;

    // 键盘管理器
    private InputMethodManager inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_activity_password_reinput_layout);
        getSupportActionBar().setTitle(R.string.activity_title_revamp_device_pwd);
        context = this;

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);// 键盘管理器

        deviceManager = SdkCore.getInstance().deviceMgr;
        if (getIntent() != null) {
            // Every later step reads device, so the screen closes at once when no device matches
            // the uuid and bssid.
            device = deviceManager.getDevByUuidAndBssid(getIntent().getStringExtra(
                    "extra_uuid"), getIntent().getStringExtra("extra_bssid"));
            if (device == null) {
                finish();
                return;
            }
        }
        intoView = getIntent().getIntExtra("key_into_view", intoView);
        // Snapshot taken before any attempt changes device.password.
        devicePassword = device.password;

        onDeviceConfirmed();
    }

    /** 初始化界面控件 */
    private void onDeviceConfirmed() {
        confirmButton = (Button) findViewById(R.id.confirm_button);
        passwordInput = (EditText) findViewById(R.id.pwd_input);
        // 限制软键盘输入密码的长度
        InputFilter[] fArray = new InputFilter[1];
        // Together with the minimum check in the click handler, accepted passwords are 8 to 32
        // characters long.
        fArray[0] = new InputFilter.LengthFilter(32);
        passwordInput.setFilters(fArray);
        deviceNameText = (TextView) findViewById(R.id.curr_dev_text);
        // The screen opens with the wrong-password message already on the field, and the field has
        // focus.
        showError(getString(R.string.wifi_pwd_error));
        // The title comes from deviceLocale when WifiUtils.isIovConnected reports the device,
        // otherwise from its ssid.
        if (WifiUtils.isIovConnected(device)) {
            deviceNameText.setText(DeviceNameUtils.getDeviceName(device.deviceLocale, device));
        } else {
            deviceNameText.setText(DeviceNameUtils.getDeviceName(device.ssid, device));
        }
        // 限定只能在输入框内展现，彻底隐藏全屏
        passwordInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = passwordInput.getText().toString();
                // The length is counted on the raw text, spaces included. For example, "abc1234"
                // has 7 characters and is rejected, with 8 filled into the message.
                if (StringUtils.isEmpty(pwd) || pwd.length() < 8) {
                    showError(MessageFormat.format(getString(R.string.wifi_pwd_noblank), 8));
                    return;
                }
                saveRunningTime();
                verifyPassword(pwd);
            }
        });
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The candidate is put on device.password before connectDevice is called, so the connection is
     * tried with it; the filter then decides whether it stays.
     */
    private void verifyPassword(String password) {
        // 校验结果过滤器
        ValueFilter valueFilter = new ValueFilter() {
            @Override
            public boolean accept(Object value, boolean fromUser) {
                // A non-zero result counts as failure: the previous password is restored and the
                // error is shown again.
                if ((Integer) value != 0) {
                    device.password = devicePassword;
                    showError(getString(R.string.wifi_pwd_error));
                } else {
                    // On success the candidate becomes the accepted value, so onDestroy will not
                    // revert it, and it is saved through devProvider.
                    devicePassword = device.password;
                    // 更新
                    deviceManager.devProvider.update(device);
                    if (intoView == 1) {
                        // 跳转到预览界面播放
                        Intent intent = new Intent(context, LivePlayerActivity.class);
                        Logger.log("PwdInputActivity", "intoPlayView ,device uuid : " + device.devUuid);
                        intent.putExtra("extra_uuid", device.devUuid);
                        intent.putExtra("extra_bssid", device.bssid);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // SINGLE_TOP
                        startActivity(intent);
                    } else if (intoView == 2) {
                        // 直接退出
                    } else if (intoView == 3) { // 跳转到设置界面
                        Intent intent = new Intent(context, DeviceSettingActivity.class);
                        // A device whose localPort is 1 opens NvtDevSettingActivity instead of
                        // DeviceSettingActivity.
                        if (device.localPort == 1) {
                            intent = new Intent(context, NvtDevSettingActivity.class);
                        }
                        intent.putExtra("extra_uuid", device.devUuid);
                        intent.putExtra("extra_bssid", device.bssid);
                        Logger.log("PwdInputActivity", "intoSettingView ,device uuid : " + device.devUuid);
                        startActivity(intent);
                    }

                    // Reached for every successful result, whatever intoView holds.
                    finish();
                }
                return true;
            }
        };
        // 更新
        device.password = password;
        DeviceConnector.connectDevice(context, device, valueFilter, false, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // device is null when onCreate closed the screen early.
        if (device != null) {
            device.password = devicePassword;
        }
    }

    /** 清除错误提示并隐藏软键盘 */
    private void saveRunningTime() {

        passwordInput.setError(null);

        inputMethodManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
    }

    private void showError(String msg) {
        passwordInput.setError(msg);
        // A null or empty message only clears the error; focus moves only when there is text to
        // show.
        if (!StringUtils.isEmpty(msg)) {
            passwordInput.requestFocus();
        }
    }

}
