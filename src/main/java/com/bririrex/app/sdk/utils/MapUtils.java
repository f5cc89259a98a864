/*
 * Returns a new empty HashMap, its type arguments inferred at the call site.
 */
package com.bririrex.app.sdk.utils;

import java.util.HashMap;

/**
 * map工厂类
 */
public class MapUtils {
    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<K, V>();
    }
}
