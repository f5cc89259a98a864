package com.bririrex.app.sdk.transport.config;

/**
 * 传输层配置
 */
public class TransportConfig {
    /** 开发者模式：打开传输层细节日志 */
    public static boolean developers = false;
}
