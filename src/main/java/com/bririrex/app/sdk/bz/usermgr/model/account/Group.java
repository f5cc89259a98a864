package com.bririrex.app.sdk.bz.usermgr.model.account;

import java.io.Serializable;

/**
 * A user group the account belongs to, as the server lists it under "groups".
 */
public class Group implements Serializable {
    private static final long serialVersionUID = 1L;
    public long id;
    public String name;
}
