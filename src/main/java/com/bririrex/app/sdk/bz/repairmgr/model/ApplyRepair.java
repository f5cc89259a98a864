package com.bririrex.app.sdk.bz.repairmgr.model;

import java.io.Serializable;
import java.util.List;

/**
 * A repair application as RepairApi.applyRepair sends it.
 */
public class ApplyRepair implements Serializable {
    private static final long serialVersionUID = 1L;
    /** purchase channel */
    public long devSource;
    public int applySource;
    public String realname;
    public String username;
    public String phone;
    public String buyCode;
    public String logisticsCompany;
    public String logisticsCode;
    public List<RepairDevice> qualityDevices;
}
