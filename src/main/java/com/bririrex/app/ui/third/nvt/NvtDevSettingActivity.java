package com.bririrex.app.ui.third.nvt;

import com.bririrex.app.ui.activity.DeviceSettingActivity;

/**
 * NVT 方案设备的设置界面：与普通设备相同，按 "extra_uuid"、"extra_bssid" 打开
 */
public class NvtDevSettingActivity extends DeviceSettingActivity {
}
