package com.bririrex.app.ui.activity.car;

import com.bririrex.app.ui.activity.DeviceSettingActivity;

/**
 * 车机版的设备设置界面，按 "extra_uuid"、"extra_bssid" 打开
 */
public class DeviceBaseSettingActivity extends DeviceSettingActivity {
}
