package com.bririrex.app.sdk.config;

import com.bririrex.app.sdk.settings.ServerEnv;

/**
 * 固件/应用升级文件服务器：升级文件的基础url与默认的版本列表文件
 */
public class ServerConfig {
    public static final String UPDATE_LIST_NAME = "fw_version.xml";
    /** 升级文件所在目录的url（以'/'结尾） */
    public static String baseUrl = ServerEnv.UPDATE_URL;
    /** 默认的版本列表文件url */
    public static String defaultUpdateUrl = baseUrl + UPDATE_LIST_NAME;

    /** 设置升级服务器地址；空值保持当前设置 */
    public static void setUpdatePre(String pre) {
        if (pre == null || pre.trim().isEmpty()) return;
        pre = pre.trim();
        baseUrl = pre.endsWith("/") ? pre : pre + "/";
        defaultUpdateUrl = baseUrl + UPDATE_LIST_NAME;
    }
}
