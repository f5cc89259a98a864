package com.bririrex.app.sdk.transport.http;

/**
 * 设备 HTTP 命令入口
 */
public class DeviceInfo {
    /** 命令的默认路径 */
    public static final String DEFAULT_PATH = "/vcam/cmd.cgi?cmd=";
    /** 当前命令路径，CameraCommand 设置 */
    public static String baseUrl = DEFAULT_PATH;
}
