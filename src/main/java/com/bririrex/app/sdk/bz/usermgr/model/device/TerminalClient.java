/*
 * Holds information about a client terminal, with constants for the Android/iOS system kind and
 * the phone/pad form factor. equals and hashCode look only at appUseCount, appVersion, imei,
 * model, systemInfo and type. So clientId, pushId, user, location, language, useTime, crashNum and
 * sysType never affect equality.
 */
package com.bririrex.app.sdk.bz.usermgr.model.device;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

/**
 * @ClassName: TerminalClient
 * @Description: 终端客户端信息
 */
public class TerminalClient {

    /** android */
    public static final int TER_CLIENT_SYSTEM_ANDROID = 0;
    /** ios */
    public static final int TER_CLIENT_SYSTEM_IOS = 1;

    /** 手机 */
    public static final int TER_CLIENT_PHONE_TYPE = 0;
    /** 平板 */
    public static final int TER_CLIENT_PAD_TYPE = 1;

    public String clientId;
    /** 手机标识 */
    public String imei;
    public String model;
    /** 终端类型，系统版本信息 */
    public String systemInfo;
    /** 终端类型，0--手机，1--平板 */
    public int type;
    /** 推送id */
    public String pushId;
    /** 启动app使用次数 */
    public int appUseCount = 0;
    /** 启动app总使用有时长 */
    public long useTime;
    public String location;

    public User user;
    public String language;

    /** app 版本名称 */
    public String appVersion = "";
    /** app崩溃次数 */
    public int crashNum = 0;
    /** 客户端类型(0:安卓；1:IOS) */
    public int sysType = TER_CLIENT_SYSTEM_ANDROID;

    /**
     * Folds the same six fields that equals compares, using 31 as the multiplier and 0 for null
     * strings; with all strings null and both ints 0 the result is 31 to the sixth power,
     * 887503681. Because appUseCount is mutable and hashed, changing it after the object is stored
     * in a HashSet or used as a HashMap key makes it unfindable.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + appUseCount;
        result = prime * result + ((appVersion == null) ? 0 : appVersion.hashCode());
        result = prime * result + ((imei == null) ? 0 : imei.hashCode());
        result = prime * result + ((model == null) ? 0 : model.hashCode());
        result = prime * result + ((systemInfo == null) ? 0 : systemInfo.hashCode());
        result = prime * result + type;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance never equals a TerminalClient.
        if (getClass() != obj.getClass())
            return false;
        TerminalClient other = (TerminalClient) obj;
        if (appUseCount != other.appUseCount)
            return false;
        // Two null appVersion values count as equal; the same pattern repeats for imei, model and
        // systemInfo.
        if (appVersion == null) {
            if (other.appVersion != null)
                return false;
        } else if (!appVersion.equals(other.appVersion))
            return false;
        if (imei == null) {
            if (other.imei != null)
                return false;
        } else if (!imei.equals(other.imei))
            return false;
        if (model == null) {
            if (other.model != null)
                return false;
        } else if (!model.equals(other.model))
            return false;
        if (systemInfo == null) {
            if (other.systemInfo != null)
                return false;
        } else if (!systemInfo.equals(other.systemInfo))
            return false;
        if (type != other.type)
            return false;
        return true;
    }

}
