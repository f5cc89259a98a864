package com.bririrex.app.sdk;

/**
 * SDK入口的旧名称：返回同一个SdkCore实例（其中持有各个管理器）。
 */
public class vApp {
    public static SdkCore getsVApp() {
        return SdkCore.getInstance();
    }
}
