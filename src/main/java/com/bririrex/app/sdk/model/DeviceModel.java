package com.bririrex.app.sdk.model;

/**
 * 已知设备型号（厂商、型号、型号类别）
 */
public enum DeviceModel {
    /** 旧版数据库迁移来的默认WiFi记录仪 */
    VYOU_WIFI_NOR("vyou", "vyou_wifi_nor", 1);

    public final String vendor;
    public final String model;
    public final int type;

    DeviceModel(String vendor, String model, int type) {
        this.vendor = vendor;
        this.model = model;
        this.type = type;
    }
}
