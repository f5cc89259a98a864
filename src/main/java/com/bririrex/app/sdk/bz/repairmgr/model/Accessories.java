package com.bririrex.app.sdk.bz.repairmgr.model;

import java.io.Serializable;

/**
 * A camera accessory that can be sent in with a repair, as listed by quality/accessories.
 */
public class Accessories implements Serializable {
    private static final long serialVersionUID = 1L;
    public int code;
    public String name;
}
