package com.bririrex.app.sdk.bz.statistic.model;

/**
 * 统计数据公共字段：名称、上传编码、配置类型、是否待上传
 */
public abstract class AbsStatisticInfo {
    /** 数据库_id */
    public int id;
    public String name;
    public int code;
    public int configType;
    /** 待上传服务器 */
    public boolean isNeedUpload = true;
}
