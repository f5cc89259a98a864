/*
 * Traffic settings screen that only provides its localized title and declares that login is not
 * required.
 */
package com.bririrex.app.ui.fragment;

import com.fennera.gazer.R;

public class SettingAppTrafficFragment extends AbsFragment {
    @Override
    public String getTitle() {
        return getLocalizedString(R.string.setting_title_app_traffic);
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }
}
