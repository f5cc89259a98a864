package com.bririrex.app.sdk.bz.paiyouq.model;

import java.io.Serializable;

/**
 * A discount rule for paying violations: code 5001 takes rule (in fen) off each fine, code 5002
 * charges rule percent of it. Only isUse == 1 applies.
 */
public class FavorableInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public long id;
    public int code;
    public int rule;
    public int isUse;
}
