package com.bririrex.app.sdk.bz.repairmgr.model;

import java.io.Serializable;

/**
 * The current after-sales record of a device.
 */
public class Quality implements Serializable {
    private static final long serialVersionUID = 1L;
    public long id;
    public int status;
    public String code;
    public String des;
    public String reason;
    /** apply time, ms */
    public long time;
    public String logisticsCompany;
    public String logisticsCode;

    @Override
    public String toString() {
        return "Quality{id=" + id + ", status=" + status + ", code='" + code + "'}";
    }
}
