package com.bririrex.app.ui.activity;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;

import java.util.List;

/**
 * "My messages": every stored push message of the user, not only the camera alarms.
 */
public class PushMulitMsgNewShowActivity extends PushMsgShowActivity {
    @Override
    protected List<VPushMsg> loadMessages() {
        return SdkCore.getInstance().pushMgr.getMessages();
    }
}
