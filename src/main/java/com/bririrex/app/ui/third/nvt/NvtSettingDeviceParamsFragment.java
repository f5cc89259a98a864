package com.bririrex.app.ui.third.nvt;

/**
 * NVT 设备参数设置：菜单位置与设备取值的对照。
 * 拍照尺寸对应 R.array.nvt_capture_size 的各项，直播画质对应 R.array.nvt_graphic_live_level 的各项；
 * codes 为菜单位置，values 为下发给设备/设备上报的取值。
 */
public class NvtSettingDeviceParamsFragment {
    public static final int[] captureSizeCodes = {0, 1, 2, 3};
    public static final String[] captureSizeValues = {"0", "1", "2", "3"};
    public static final int[] qualityCodes = {0, 1, 2};
    public static final String[] qualityValues = {"0", "1", "2"};
}
