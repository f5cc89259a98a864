package com.bririrex.app.sdk.bz.paiyouq.model;

import java.io.Serializable;

/**
 * One step of a violation order's refund; place orders the steps, time 0 means not reached yet.
 */
public class Refund implements Serializable {
    private static final long serialVersionUID = 1L;
    public int place;
    public String title;
    public String des;
    /** ms */
    public long time;
}
