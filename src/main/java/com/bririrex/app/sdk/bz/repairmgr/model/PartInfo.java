package com.bririrex.app.sdk.bz.repairmgr.model;

import java.io.Serializable;

/**
 * An accessory sent back with the device, written into the logistics update as {code, name}.
 */
public class PartInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public int code;
    public String name;
}
