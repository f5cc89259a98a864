/*
 * Data record for a device's network, SIM and identity metadata, held in public mutable fields.
 * Identity is the uuid alone, shared by equals and hashCode, so sets and maps merge records with
 * the same uuid even when other fields differ. isInvalidData checks that required fields are
 * filled, and isNedUpToServer compares two records field by field.
 */
package com.bririrex.app.sdk.bz.vod.model;

import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

/**
 * @Description: 设备元数据
 */
public class CloudDevice {
    private static final String TAG ="CloudDevice";

    //wifi mac地址
    public String       macAddr = "";
    
    //客户端id
    public String       cid     = "";
    
    //设备UUID
    public String       uuid;
    
    //设备名称
    public String       deviceName = "";
    
    //wifi名称
    public String       ssid = "";
    
    //wifi bssid
    public String       bssid = "";
    
    //ip地址
    public String       ipAddrStr = "";
    
    //密码
    public String       wifiPwd = "";
    
    //设备类型
    public int          devType;
    
    //sim卡ICCID
    public String       iccid = "";

    //最后使用时间
    public long		    lastUseDate;
            
    //SN
    public String sn;

    public int runTime;

    //设备型号
    public String model;

    public long testDate;

    public String pushId;

    public String version;
    //订单号
    public String orderNum;

    public int isOpenSl;

    public String location;

    /**
     * Logs the call, without field values, whenever it is called.
     */
    public boolean isInvalidData(){
        Logger.debug(TAG, "isInvalidData()");
        // True when StringUtils.isEmpty reports any of uuid, macAddr, deviceName, ssid, bssid,
        // ipAddrStr, wifiPwd or model empty; cid, iccid, sn and the numeric fields are not
        // checked.
        return StringUtils.isEmpty(uuid)
                || StringUtils.isEmpty(macAddr)
                || StringUtils.isEmpty(deviceName)
                || StringUtils.isEmpty(ssid)
                || StringUtils.isEmpty(bssid)
                || StringUtils.isEmpty(ipAddrStr)
                || StringUtils.isEmpty(wifiPwd)
                ||StringUtils.isEmpty(model);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CloudDevice that = (CloudDevice) o;
        // Equality and hashCode depend only on uuid; a null uuid equals only another null uuid.
        return uuid != null ? uuid.equals(that.uuid) : that.uuid == null;
    }

    public boolean isNedUpToServer(CloudDevice that){
        // True when iccid, cid, deviceName, wifiPwd, ssid, pushId or sn differs, with two empty
        // values counted as equal; changes only to macAddr, bssid, ipAddrStr, model, version or
        // numeric fields return false. that must be non-null.
        return !StringUtils.isEqualOrBothEmpty(iccid, that.iccid)
                || !StringUtils.isEqualOrBothEmpty(cid, that.cid)
                || !StringUtils.isEqualOrBothEmpty(deviceName, that.deviceName)
                || !StringUtils.isEqualOrBothEmpty(wifiPwd, that.wifiPwd)
                || !StringUtils.isEqualOrBothEmpty(ssid, that.ssid)
                || !StringUtils.isEqualOrBothEmpty(pushId, that.pushId)
                || !StringUtils.isEqualOrBothEmpty(sn ,that.sn);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null uuid hashes to 0.
        return uuid != null ? uuid.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "CloudDevice{" +
                "uuid='" + uuid + '\'' +
                ", macAddr='" + macAddr + '\'' +
                ", cid='" + cid + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", ssid='" + ssid + '\'' +
                ", bssid='" + bssid + '\'' +
                ", ipAddrStr='" + ipAddrStr + '\'' +
                ", wifiPwd='" + wifiPwd + '\'' +
                ", devType=" + devType +
                ", iccid='" + iccid + '\'' +
                ", lastUseDate=" + lastUseDate +
                ", sn='" + sn + '\'' +
                ", runTime=" + runTime +
                ", model='" + model + '\'' +
                ", testDate=" + testDate +
                ", pushId='" + pushId + '\'' +
                ", version='" + version + '\'' +
                ", orderNum='" + orderNum + '\'' +
                ", isOpenSl=" + isOpenSl +
                ", location='" + location + '\'' +
                '}';
    }
}
