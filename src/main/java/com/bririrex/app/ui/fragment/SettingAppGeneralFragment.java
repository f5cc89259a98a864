/*
 * Builds the general settings screen with two auto-download switches, one for Wi-Fi and one for
 * background running. Each switch saves its value into the shared config and dispatches an event
 * through the config manager. The background switch row is shown only when SyncConfig.enabled is
 * true and the Wi-Fi switch is on, and a Wi-Fi click re-evaluates that. onCreateView binds the
 * views, then fills states, attaches listeners and sets the initial visibility in that order.
 */
package com.bririrex.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.d.manager.VConfigManager;
import com.bririrex.app.sdk.sync.SyncConfig;
import com.bririrex.app.ui.widget.switcher.Switch;

/**
 * app通用设置页面
 */
public class SettingAppGeneralFragment extends AbsFragment {
	private View rootView;
	private VConfigManager settingManager;

	private Switch autoDownWifiSwitch, autoDownBgSwitch;
	private View autoDownBgLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		settingManager = SdkCore.getInstance().dataMgr;
		rootView = inflater.inflate(R.layout.setting_fragment_app_general_layout, null);

		autoDownWifiSwitch = (Switch) rootView.findViewById(R.id.autodown_onwifi_switch);
		autoDownBgSwitch = (Switch) rootView.findViewById(R.id.autodown_onbg_switch);
		autoDownBgLayout = rootView.findViewById(R.id.autodown_onbg_layout);

		// States must be filled before updateBgLayoutVisibility runs, because it reads the Wi-Fi
		// switch's checked state.
		updateTitle();
		checkAppInitialized();
		updateBgLayoutVisibility();
		return rootView;
	}

	private void updateTitle() {
		autoDownWifiSwitch.setChecked(settingManager.config.isAutoDownFileOnWifi);
		autoDownBgSwitch.setChecked(settingManager.config.isAutoDownFileOnBgRun);
	}

	private void checkAppInitialized() {
		autoDownWifiSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				settingManager.config.isAutoDownFileOnWifi = autoDownWifiSwitch.isChecked();
				settingManager.dao.update(settingManager.config);
				// The background row follows the Wi-Fi switch immediately. Hiding the row does not
				// change the stored background setting.
				updateBgLayoutVisibility();
				settingManager.dispatch(393473, settingManager.config.isAutoDownFileOnWifi);
			}
		});
		autoDownBgSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				settingManager.config.isAutoDownFileOnBgRun = autoDownBgSwitch.isChecked();
				settingManager.dao.update(settingManager.config);
				settingManager.dispatch(393474, settingManager.config.isAutoDownFileOnBgRun);
			}
		});
	}

	private void updateBgLayoutVisibility() {
		// Example: with sync enabled and Wi-Fi off, showBgSwitch is false and the row is GONE.
		boolean showBgSwitch = SyncConfig.enabled && autoDownWifiSwitch.isChecked();
		autoDownBgLayout.setVisibility(showBgSwitch ? View.VISIBLE : View.GONE);
	}

	@Override
	protected boolean isLoginRequired() {
		return false;
	}

	@Override
	public String getTitle() {
		return getLocalizedString(R.string.setting_title_app_general);
	}

}
