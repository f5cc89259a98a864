/*
 * Carries the UUID counts that UuidManager.getStat fills in, and all of them start at zero.
 */
package com.bririrex.app.sdk.uuid.model;

public class UuidStat {
    public int total;
    public int countOne;
    public int countTwo;
    public int remaining;

    public UuidStat() {
        total = 0;
        countOne = 0;
        countTwo = 0;
        remaining = 0;
    }
}
