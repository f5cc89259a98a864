/*
 * Lists known camera brands by vendor, model and an integer type, and maps reported vendor and
 * model text back to one constant.
 */
package com.bririrex.app.sdk.service;

/**
 * 摄像头参数
 * 品牌
 *
 */
public enum CameraBrand {
    VYOU_WIFI_NOR("vYou Technology", "BelteTix M5", 0),
    NVT_WIFI_NOR("nvt", "", 1),
    DOD_WIFI_NOR("dod", "", 1),
    DOD_WIFI_HUM("dod", "humae", 1),
    Unknown("unknown", "unknown", 0);

    public String vendor;
    public String model;

    public int    type;

    CameraBrand(String vendor, String model, int type) {
        this.vendor = vendor;
        this.model = model;
        this.type = type;
    }



    /**
     * Scans case-insensitively in declaration order. A vendor-only hit is kept, while a vendor and
     * model hit ends the scan. An unmatched vendor yields VYOU_WIFI_NOR.
     */
    public static CameraBrand fromVendorAndModel(String vendor, String model) {

        CameraBrand[] values = CameraBrand.values();
        CameraBrand temp = CameraBrand.VYOU_WIFI_NOR;
        for (int i = 0; i < values.length; i++) {
            if (values[i].vendor.equalsIgnoreCase(vendor)) {
                temp = values[i];
                if (values[i].model.equalsIgnoreCase(model)) {
                    temp = values[i];
                    break;
                }
            }
        }
        return temp;
    }
}
