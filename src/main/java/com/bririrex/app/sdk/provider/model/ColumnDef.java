package com.bririrex.app.sdk.provider.model;

/**
 * 表列定义：DdpDatabaseHelper升级时补充缺少的列（ALTER TABLE ADD name type NULL [DEFAULT defaultValue]）。
 */
public class ColumnDef {
    public String name;
    public String type;
    /** 默认值，按原样拼入SQL；null表示无DEFAULT */
    public Object defaultValue;

    public ColumnDef(String name, String type, Object defaultValue) {
        this.name = name;
        this.type = type;
        // 字符串默认值按SQL文本常量拼入（"" -> '', "0/0" -> '0/0'），数字原样
        this.defaultValue = defaultValue instanceof String
                ? "'" + ((String) defaultValue).replace("'", "''") + "'" : defaultValue;
    }
}
