package com.bririrex.app.ui.activity;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.model.account.Attention;

import java.util.List;

/**
 * The users that "extra_user" follows, paged and followable like the fans list; a row's type tells
 * how the viewer stands to its user (1 following, 2 each other), as on another's fans list.
 */
public class UserFollowActivity extends UserFansActivity {
    @Override
    protected int getTitleRes(boolean isSelf) {
        return R.string.onroad_follows_already;
    }

    @Override
    protected boolean isOwnFansList() {
        return false;
    }

    @Override
    protected List<Attention> queryList(User user, int pageNo, int pageSize) {
        return SdkCore.getInstance().userMgr.getFollowList(user, pageNo, pageSize);
    }
}
