package com.bririrex.app.sdk.transport.config;

/**
 * 传输层运行设置
 */
public class TransportSettings {
    /** 接收缓冲区大小 */
    public static int bufferSize = 64 * 1024;
    /** 输出收发细节日志 */
    public static boolean debugLog = false;

    /**
     * 设备地址：系统属性 gazer.device.host 设了时用它（把设备指向本机运行、测试），否则用 host
     */
    public static String deviceHost(String host) {
        return System.getProperty("gazer.device.host", host);
    }
}
