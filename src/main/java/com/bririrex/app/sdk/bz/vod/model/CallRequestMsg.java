package com.bririrex.app.sdk.bz.vod.model;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;

/**
 * A call request from a user to a camera (action "call") and its answer ("accept"/"rejuct").
 * fname is the caller's client id that the answer is sent back to.
 */
public class CallRequestMsg extends TopvdnMsg {
    private static final long serialVersionUID = 1L;
    public String fname;
    public long userid;
    public String nick;

    public CallRequestMsg() {
    }

    public CallRequestMsg(String cid, User srcUser, String action) {
        super(action);
        this.cid = cid;
        this.fname = SdkCore.getInstance().phoneMgr.init();
        if (srcUser != null) {
            this.userid = srcUser.id;
            this.nick = srcUser.nickName;
        }
    }
}
