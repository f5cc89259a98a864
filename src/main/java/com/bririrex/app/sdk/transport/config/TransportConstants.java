package com.bririrex.app.sdk.transport.config;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 传输层常量
 */
public class TransportConstants {
    /** 设备 HTTP 命令端口（系统属性 gazer.device.port 可改，测试用） */
    public static int DEFAULT_PORT = Integer.getInteger("gazer.device.port", 80);
    public static int FALLBACK_PORT = 8080;
    /** 设备 HTTP 服务 */
    public static String scheme = "http";
    public static int port = DEFAULT_PORT;

    /** 命令提供者按设备类型给出的请求方式：vyou 设备 POST，NVT 设备 GET */
    public static final int vyouPort = 0;
    public static final int nvtPort = 1;
    public static final int HTTP_GET = nvtPort;
    public static final int SOURCE_PORT = vyouPort;

    /** 局域网内发现设备 */
    public static final int PORT = 8887;
    public static final String DISCOVER_MESSAGE = "DISCOVER_DEVICE";
    public static final int MULTICAST_PORT = 8888;
    public static final InetAddress MULTICAST_GROUP;

    static {
        InetAddress group = null;
        try {
            group = InetAddress.getByName("239.255.0.1");
        } catch (UnknownHostException e) {
        }
        MULTICAST_GROUP = group;
    }

    /** 播放器缩放模式、解码方式 */
    public static final int DEFAULT_MODE = 0;
    public static final int DEFAULT_DECODER_TYPE = 0;
    /** 固件分段下载线程数 */
    public static final int MULTI_THREAD = 3;
}
