/*
 * Holds information about a terminal device, with constants for the product kinds it may be.
 * equals and hashCode compare macAddr, name, product, runTime, user, uuid and version. sn,
 * orderNum, pushId, the dates, location, capacity, cid and testDate are ignored. cid carries
 * Jackson's JsonIgnore, so Jackson leaves it out when reading or writing JSON.
 */
package com.bririrex.app.sdk.bz.usermgr.model.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.util.Date;

/**
 * @ClassName: TerminalDevice
 * @Description: 终端设备信息
 */
public class TerminalDevice {
    /**
     * Value for a product kind that is not known.
     */
    public static final int PRO_TYPE_UNKNOWN = -1;
    /** 行车记录仪设备 */
    public static final int PRO_TYPE_DRIVER_RECORD = 0;
    /** Ip摄像头设备 */
    public static final int PRO_TYPE_IP_CAMERA = 1;
    /** 多屏互动设备 */
    public static final int PRO_TYPE_WIFI_PLAYER = 2;

    /** 设备mac地址 */
    public String macAddr;
    /** 设备名称 */
    public String name;
    /** 产品 */
    public Product product;
    /** 总运行时间 */
    public int runTime;
    /** 设备对应的使用用户 */
    public User user;
    /** 设备uuid */
    public String uuid;
    public String version;
    /**
     * 订单号
     */
    public String orderNum;
    /**
     * 设备序列号(条形码)
     */
    public String sn;
    /**
     * 推送id
     */
    public String pushId;
    /**
     * 生产日期
     */
    public Date productDate;
    /**
     * 最近激活日期
     */
    public Date activiteDate;
    /**
     * 终端地理位置
     */
    public String location;
    /**
     * 容量
     */
    public String capacity;
    /**
     * cid
     */
    @JsonIgnore
    public String cid;
    /**
     * 检测时间
     */
    public long testDate;

    /**
     * Hashes the seven fields that equals compares, with 0 for nulls. The product and user parts
     * come from Product.hashCode and User.hashCode, so those classes decide how much of those
     * objects counts.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((macAddr == null) ? 0 : macAddr.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((product == null) ? 0 : product.hashCode());
        // runTime is part of both the hash and equality, so two snapshots of the same device with
        // runTime 100 and 200 are different keys. Updating it on an object already in a hash
        // collection leaves that object in the wrong bucket.
        result = prime * result + runTime;
        result = prime * result + ((user == null) ? 0 : user.hashCode());
        result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so subclass instances are never equal.
        if (getClass() != obj.getClass())
            return false;
        TerminalDevice other = (TerminalDevice) obj;
        if (macAddr == null) {
            if (other.macAddr != null)
                return false;
        } else if (!macAddr.equals(other.macAddr))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        // Compared with Product.equals, so devices holding distinct but equal Product objects
        // still match.
        if (product == null) {
            if (other.product != null)
                return false;
        } else if (!product.equals(other.product))
            return false;
        if (runTime != other.runTime)
            return false;
        if (user == null) {
            if (other.user != null)
                return false;
        } else if (!user.equals(other.user))
            return false;
        if (uuid == null) {
            if (other.uuid != null)
                return false;
        } else if (!uuid.equals(other.uuid))
            return false;
        if (version == null) {
            if (other.version != null)
                return false;
        } else if (!version.equals(other.version))
            return false;
        return true;
    }

}
