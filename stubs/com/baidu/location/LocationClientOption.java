package com.baidu.location;

/** Stand-in for the Baidu location SDK's options (no registry serves the Baidu SDK). */
public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    LocationMode mode = LocationMode.Hight_Accuracy;
    String coorType = "gcj02";
    String addrType;
    int scanSpan;
    int timeOut = 12000;
    boolean needAddress, needDeviceDirect, openGps;

    public void setLocationMode(LocationMode m) { mode = m; }
    public void setCoorType(String v) { coorType = v; }
    public void setAddrType(String v) { addrType = v; needAddress = "all".equals(v); }
    public void setScanSpan(int v) { scanSpan = v; }
    public void setTimeOut(int v) { timeOut = v; }
    public void setIsNeedAddress(boolean v) { needAddress = v; }
    public void setNeedDeviceDirect(boolean v) { needDeviceDirect = v; }
    public void setOpenGps(boolean v) { openGps = v; }
}
