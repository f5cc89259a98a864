package com.baidu.mapapi;

/** Stand-in for the Baidu map SDK's engine manager: init() counts its calls in the SDK context. */
public class BMapManager {
    public static void init() {
        com.baidu.platform.comapi.a_2.a().b();
    }
}
