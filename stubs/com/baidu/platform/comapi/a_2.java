package com.baidu.platform.comapi;

/**
 * Stand-in under the shrunk name a_2: the Baidu map SDK's engine context, whose field e counts
 * the engine's init() calls (the app reads it by reflection).
 */
public class a_2 {
    private static final a_2 INSTANCE = new a_2();
    Integer e = 0;

    /** One more init() call of the engine. */
    public void b() {
        e++;
    }

    public static a_2 a() {
        return INSTANCE;
    }
}
