package com.bririrex.app.sdk.bz.repairmgr.model;

import java.io.Serializable;
import java.util.List;

/**
 * The logistics data of a device sent in for repair, as RepairApi.updateLogistic sends it.
 */
public class LogisticDevice implements Serializable {
    private static final long serialVersionUID = 1L;
    public long id;
    public String logisticsCompany;
    public String logisticsCode;
    public String username;
    public String phone;
    public String address;
    public String model;
    public String orderNumber;
    public List<PartInfo> partInfo;
}
