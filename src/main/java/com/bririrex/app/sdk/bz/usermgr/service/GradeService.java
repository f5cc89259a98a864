package com.bririrex.app.sdk.bz.usermgr.service;

import android.content.Context;

import com.bririrex.app.sdk.service.AbsService;

/**
 * The account's grade state: AccountService raises the upgrade flag when a login brings a higher
 * level than the stored user had.
 */
public class GradeService extends AbsService {
    private final AccountService accountService;
    private boolean upgradeFlag;

    public GradeService(Context context, AccountService accountService) {
        super(context);
        this.accountService = accountService;
    }

    public void setUpgradeFlag(boolean upgradeFlag) {
        this.upgradeFlag = upgradeFlag;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
        upgradeFlag = false;
    }

    @Override
    public void onRelease() {
    }
}
