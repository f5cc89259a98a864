/*
 * Returns a new empty ArrayList, its element type inferred at the call site.
 */
package com.bririrex.app.sdk.utils;

import java.util.ArrayList;

/**
 * list工厂类
 */
public class ListUtils {
    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }
}
