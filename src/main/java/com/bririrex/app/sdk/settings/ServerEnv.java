package com.bririrex.app.sdk.settings;

/**
 * 服务器地址的默认值。本机地址：实际地址由StoreManager读取的本地配置（ServerApiConfig.setServerPre等）设置。
 */
public class ServerEnv {
    public static final String HOST = "http://127.0.0.1";
    public static final String APP_URL = HOST + "/app";
    public static final String APP_HTTPS_URL = HOST + "/app";
    public static final String APP_GW_URL = HOST + "/gw";
    public static final String APP_GW_BACKUP_URL = HOST + "/gw";
    public static final String PAIDANG_URL = HOST + "/share";
    public static final String IP_APP_URL = HOST + "/app";
    public static final String IP_APP_HTTPS_URL = HOST + "/app";
    public static final String WEB_URL = HOST + "/web";
    public static final String CDN_APP_URL = HOST + "/cdn";
    public static final String UPDATE_URL = HOST + "/update/";
    public static final boolean USE_TEST_SERVER = false;
    public static final boolean USE_HTTPS = false;
}
