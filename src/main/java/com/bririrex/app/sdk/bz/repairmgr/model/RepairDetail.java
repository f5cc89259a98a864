package com.bririrex.app.sdk.bz.repairmgr.model;

import java.io.Serializable;
import java.util.List;

/**
 * One entry of a device's repair history.
 */
public class RepairDetail implements Serializable {
    private static final long serialVersionUID = 1L;
    public int status;
    public long applyTime;
    public String code;
    public String faultDes;
    public String reason;
    public String logisticsCompany;
    public String logisticsCode;
    public List<Img> faultImg;
}
