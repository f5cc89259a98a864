package com.bririrex.app.sdk.utils;

/**
 * IO关闭工具
 */
public class IoUtils {
    /** 关闭，忽略异常；null安全 */
    public static void closeQuietly(AutoCloseable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    public static void close(AutoCloseable c) {
        closeQuietly(c);
    }
}
