package com.bririrex.app.sdk.bz.statistic.model;

/**
 * 状态类统计：某个设置项（按uuid区分app或设备）的当前值
 */
public class StatisticStatusInfo extends AbsStatisticInfo {
    /** 设备uuid，app级的设置为"app_uuid" */
    public String uuid;
    public int type;
    public String configValue;

    public StatisticStatusInfo() {
    }

    public StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO info, String uuid, String configValue) {
        this.name = info.name;
        this.code = info.code;
        this.configType = info.configType;
        this.type = info.type;
        this.uuid = uuid;
        this.configValue = configValue;
    }

    @Override
    public String toString() {
        return "StatisticStatusInfo{name=" + name + ", uuid=" + uuid + ", configValue=" + configValue + "}";
    }
}
