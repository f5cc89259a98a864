package com.bririrex.app.sdk.bz.res.model;

import java.io.Serializable;

/**
 * What a device holds for download: the number of its files.
 */
public class DeviceResInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public int fileNum;
}
