package com.bririrex.app.sdk.bz.paiyouq.model;

import java.io.Serializable;

/**
 * A category of shared clips as the server lists them.
 */
public class ResfragCategory implements Serializable {
    private static final long serialVersionUID = 1L;
    public long id;
    public String name;
}
