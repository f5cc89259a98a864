package com.bririrex.app.sdk.bz.paiyouq.model;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.io.Serializable;

/**
 * A system message from the server's message list; once shown it is put back with isNew false.
 */
public class CommonMsg implements Serializable {
    private static final long serialVersionUID = 1L;
    public long id;
    public int type;
    public String msg;
    /** JSON text with the message type's extra data */
    public String extend;
    /** ms */
    public long commitDate;
    public User user;
    public boolean isNew;
}
