/*
 * Mutable holder for one integer count, set directly or through the constructor.
 */
package com.bririrex.app.sdk.bz.gps.model;

/**
 * gps计数
 */
public class GpsCounter {

    public int count;

    public GpsCounter() {

    }

    public GpsCounter(int count) {
        this.count = count;
    }
}
