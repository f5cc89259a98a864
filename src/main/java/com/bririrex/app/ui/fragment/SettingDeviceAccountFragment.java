/*
 * Lets the user change a device's Wi-Fi name or password and pushes the change to the device.
 * saveChanges checks the input, then saveAccount runs on a background task. That task sends the
 * credentials, updates the local device record, album entry and statistics, and restarts the
 * device's Wi-Fi. It then reconnects the phone to the new network. handleResult turns the outcome
 * into a toast, a disconnect, or a full device reboot through rebootDevice. Both async tasks share
 * the fragment's device and deviceController, and they share the current LoadingDialog, which is
 * dismissed through LoadingDialog.dismissCurrent.
 */
package com.bririrex.app.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.AlbumRegistry;
import com.bririrex.app.sdk.bz.devmgr.DeviceManager;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.device.DeviceMaps;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticStatusInfo;
import com.bririrex.app.sdk.wifi.WifiHandler;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.udp.WifiUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.service.ShakeHandsService;
import com.bririrex.app.ui.widget.dialog.DelayOperateDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;

import java.text.MessageFormat;
import java.util.List;

import org.json.JSONObject;

/**
 * Edits a device's Wi-Fi name or password, selected by settingType ("setting_username" or
 * "setting_password"). setDeviceAndMode must run before the view is created, because initViews
 * reads the device and every handler dereferences device and deviceController.
 */
public class SettingDeviceAccountFragment extends AbsFragment {

	private View rootView;

	private EditText nameEdit;
	private EditText passwordEdit;
	private EditText confirmPasswordEdit;

	private TextView titleView;

	private TextWatcher nameWatcher;

	private DeviceManager deviceController;

	private String settingType = "setting_username";
	private Device device;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The layout depends on the car-variant flag, and only that layout has the confirm and
		// cancel buttons that setupButtons wires up. The view is inflated with a null parent.
		rootView = inflater.inflate(
				GlobalConfig.isBeltetixCar() ? R.layout.setting_fragment_device_account_layout_car : R.layout.setting_fragment_device_account_layout,
				null);
		// Order matters: initViews binds the edit fields that fillInputs writes into, and
		// setupButtons looks buttons up in the same rootView.
		initViews();
		fillInputs();
		setupButtons();
		return rootView;
	}

	private void setupButtons() {
		// Without the car flag there are no on-screen buttons, and saving goes only through the
		// options-menu save item.
		if(GlobalConfig.isBeltetixCar()) {
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.confirm_btn:
						// This button path checks only isRootWithChildren, while the menu path
						// also requires that the first child is not linked and the device is not a
						// child.
						if (device.isRootWithChildren()) {
							confirmThenSave();
						} else {
							saveChanges();
						}
						break;
					case R.id.cancle_btn:
						restoreActionBar();
						break;
					default:
						break;
					}
				}
			};
			rootView.findViewById(R.id.cancle_btn).setOnClickListener(clickListener);
			rootView.findViewById(R.id.confirm_btn).setOnClickListener(clickListener);
		}
	}
	
	private void initViews(){
		nameEdit = (EditText) rootView.findViewById(R.id.edit_name);
		passwordEdit = (EditText) rootView.findViewById(R.id.edit_new_password);
		confirmPasswordEdit = (EditText) rootView.findViewById(R.id.edit_confire_password);
		// The name limit leaves room for the device prefix, so prefix plus typed name stays within
		// 32 characters; the 5-character prefix allows 27 typed characters.
		nameEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(32-DeviceUtils.DEFAULT_PREFIX.length())});
		passwordEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(32)});
		confirmPasswordEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(32)});

		// Both sections are hidden first and then one is shown for settingType; any other mode
		// value leaves both hidden.
		rootView.findViewById(R.id.setting_device_name_layout).setVisibility(View.GONE);
		rootView.findViewById(R.id.setting_device_password_layout).setVisibility(View.GONE);
		if(GlobalConfig.isBeltetixCar()) {
			titleView = (TextView) rootView.findViewById(R.id.title);
		}
		if (settingType.equals("setting_username")) {
			rootView.findViewById(R.id.setting_device_name_layout).setVisibility(View.VISIBLE);
			Logger.debug("SettingDeviceAccountFragment", "currSettingView is SETTING_NAME");
			if(GlobalConfig.isBeltetixCar()) {
				titleView.setText(R.string.setting_lable_camera_name);
			}
		} else if (settingType.equals("setting_password")) {
			rootView.findViewById(R.id.setting_device_password_layout).setVisibility(View.VISIBLE);
			Logger.debug("SettingDeviceAccountFragment", "currSettingView is SETTING_PASSWORD");
			if(GlobalConfig.isBeltetixCar()) {
				titleView.setText(R.string.setting_lable_device_password);
			}
		}

		confirmPasswordEdit.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on key-down only hides the keyboard; returning false lets the EditText
				// still handle the key itself.
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
					checkAppInitialized();
				}
				return false;
			}
		});
		
		// The watcher rejects text that is not printable ASCII by restoring the last accepted
		// value. For example, typing "ab" and then a non-ASCII letter resets the field to "ab"
		// with the cursor at the end. That setText call fires afterTextChanged again, this time
		// with valid text.
		nameWatcher = new TextWatcher() {
			String lastValidName = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(!StringUtils.isAsciiPrintable(s.toString())) {
					if(StringUtils.isAsciiPrintable(lastValidName)) {
						nameEdit.setText(lastValidName);
						nameEdit.setSelection(lastValidName.length());
					}
				} else {
					lastValidName = s.toString();
				}
			}
		};
		nameEdit.addTextChangedListener(nameWatcher);
	}

	private void fillInputs(){
		// When the device is reached through the IOV connection, the shown name comes from
		// deviceLocale; otherwise it comes from ssid.
		if(WifiUtils.isIovConnected(device)){
			nameEdit.setText(DeviceUtils.getDisplayName(device.deviceLocale, device));
		}else{
			nameEdit.setText(DeviceUtils.getDisplayName(device.ssid, device));
		}

		
		nameEdit.setHint(getLocalizedString(R.string.setting_hint_camera_new_name));
		passwordEdit.setHint(getLocalizedString(R.string.setting_hint_camera_new_pwd));
		confirmPasswordEdit.setHint(getLocalizedString(R.string.setting_hint_camera_confirm_pwd));
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_save, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_save_btn:
			if (device.isRootWithChildren() && !device.getFirstChild().isLinked && !device.isChild()) {
				confirmThenSave();
			} else {
				saveChanges();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void confirmThenSave() {
		TwoButtonDialog dialog = DialogFactory.createInfoDialog(VApplication.getInstance().currentActivity,
				getLocalizedString(R.string.setting_double_main_device_modify_info_tip));
		dialog.autoDismiss = true;
		dialog.setConfirmClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveChanges();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	protected void saveChanges() {
		if (settingType.equals("setting_username")) {
			// The check runs on the trimmed typed name, while toSsid builds the full name that is
			// sent to the device. With the default minimum of 5, "cam1" (4 chars) fails and the
			// error message is formatted with 5. One app variant raises the minimum to 6.
			String name = nameEdit.getText().toString().trim();
			if(StringUtils.isEmpty(name)) name = "";
			String fullName = DeviceUtils.toSsid(name,device);
			int min_len = 5;
			if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_saic) {
				min_len = 6;
			}
			if (name.length() < min_len) {
				nameEdit.setError(MessageFormat.format(getLocalizedString(R.string.setting_other_camera_name_error), min_len));
				nameEdit.requestFocus();
			} else {

			checkAppInitialized();
			// Only the name changes here: both branches pass the device's current password
			// unchanged.
			if(!WifiUtils.isIovConnected(device))
				saveAccount(fullName,device.password);
			else
				saveAccount(fullName, device.password);

			}
		} else if (settingType.equals("setting_password")) {
			String password = passwordEdit.getText().toString();
			if(StringUtils.isEmpty(password)) password = "";
			String confirmPassword = confirmPasswordEdit.getText().toString();
			if(StringUtils.isEmpty(confirmPassword)) confirmPassword = "";
			// Passwords need at least 8 characters and must match the confirmation; the first
			// failing check sets its error and focuses that field.
			if (password.length() < 8) {
				passwordEdit.setError(
						MessageFormat.format(getLocalizedString(R.string.wifi_pwd_noblank), 8));
				passwordEdit.requestFocus();
			} else if (!password.equals(confirmPassword)) {
				confirmPasswordEdit.setError(getLocalizedString(R.string.setting_other_camera_confirm_pwd_error));
				confirmPasswordEdit.requestFocus();
			} else {
				checkAppInitialized();
				// The current ssid or deviceLocale is passed, so only the password changes; the
				// choice follows the same IOV test as fillInputs.
				if (!WifiUtils.isIovConnected(device)) {
					saveAccount(device.ssid, confirmPassword);
				} else {
					saveAccount(device.deviceLocale, confirmPassword);
				}
			}

		}
	}

	private void saveAccount(final String name, final String password) {
		TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {

			// Result codes handed from saveToDevice to handleResult
			int deviceErrorCode = 13579;
			int rebootCode = 24680;
			int wifiSwitchCode = 0x3039;

			@Override
			protected Integer doInBackground(Object... params) {
				return saveToDevice(params);
			}

			@Override
			protected void onPostExecute(Integer result) {
				handleResult(result);
			}

			@Override
			protected void onPreExecute() {
				// onPreExecute disables ShakeHandsService and sets sdkReady during the save;
				// handleResult reverses both.
				LoadingDialog.create(getActivity(), getLocalizedString(R.string.comm_waiting)).show();
				ShakeHandsService.setEnable(false);
				deviceController.sdkReady = true;
			}

			protected Integer saveToDevice(Object... params) {
				try {
					int result = 0;
					// When bindedPhoneFlag is empty, a default_user parameter is written before
					// the credentials.
					if (StringUtils.isEmpty(device.bindedPhoneFlag)) {
						DeviceMaps settings = new DeviceMaps();
						settings.stringValues.put("default_user", "null");
						deviceController.saveParams(device, settings);
					}
					// With localPort 1, one field is sent per mode. With localPort 0, username and
					// password go together as JSON in a single modifyAuthUser call. Any other port
					// value sends nothing and leaves result at 0.
					if (device.localPort == 1) {
						if (settingType.equals("setting_username")) {
							result = deviceController.modifyAuthUser(device, name).faultNo;
						} else if (settingType.equals("setting_password")) {
							result = deviceController.modifyAuthPwd(device, password).faultNo;
						}
					} else if (device.localPort == 0) {
						JSONObject json = new JSONObject();
						json.put("username", name);
						json.put("password", password);
						result = deviceController.modifyAuthUser(device, json.toString()).faultNo;
					}

					if (result != 0) {
						return deviceErrorCode;
					} else {
						int wifiId = -1;
						// The saved network id is looked up by bssid only when the name changes;
						// otherwise it stays -1.
						if (!device.ssid.equals(name)) {
							wifiId = networkManager.findNetworkId(device.bssid);
						}
						if (!WifiUtils.isIovConnected(device)) {
							// A password-change statistic is recorded only when the new password
							// differs from the stored one; both IOV branches do the same.
							if (!device.password.equals(password)) {
								StatisticConstant.STATISTIC_STATUS_INFO _info = StatisticConstant.STATISTIC_STATUS_INFO.DEV_UPDATE_PASSWORD;
								StatisticStatusInfo _statusInfo = new StatisticStatusInfo(
										_info, device.devUuid,
										StatisticConstant.STATUS_CAMERA_PASSWORD.CHANGE.value);
								SdkCore.getInstance().statisticMgr
										.recordInfo(_statusInfo, true);
							}
						} else {
							if (!device.password.equals(password)) {
								StatisticConstant.STATISTIC_STATUS_INFO _info = StatisticConstant.STATISTIC_STATUS_INFO.DEV_UPDATE_PASSWORD;
								StatisticStatusInfo _statusInfo = new StatisticStatusInfo(
										_info, device.devUuid,
										StatisticConstant.STATUS_CAMERA_PASSWORD.CHANGE.value);
								SdkCore.getInstance().statisticMgr
										.recordInfo(_statusInfo, true);
							}
						}
						// The local record is updated only after the device accepts the change,
						// storing the name in ssid or in deviceLocale to match the connection
						// type.
						if (!WifiUtils.isIovConnected(device)) {
							device.ssid = name;
							device.password = password;
						} else {
							device.deviceLocale = name;
							device.password = password;
						}
						deviceController.devProvider.update(device);
						device.deviceName = name;

						// Only the first album registry matched by bssid is renamed, using the
						// display name derived from the device ssid.
						List<AlbumRegistry> regs = SdkCore.getInstance().mediaCacheManager.recordDao
								.queryByDeviceName(device.bssid);
						if (!regs.isEmpty()) {
							AlbumRegistry reg = regs.get(0);
							reg.name = DeviceUtils.getDisplayName(device.ssid, device);
							SdkCore.getInstance().mediaCacheManager.recordDao.update(reg);
						}

						// For one model name the Wi-Fi restart is skipped; short-circuit
						// evaluation means rebootWifi is never called for it. For other models a
						// non-zero fault from rebootWifi returns rebootCode, and handleResult then
						// asks for a full reboot.
						if (DeviceUtils.getModelName(device).equalsIgnoreCase("BelteTix X720")
								|| deviceController.rebootWifi(device).faultNo == 0) {
							if (!WifiUtils.isIovConnected(device)) {
								networkManager.removeNetwork(wifiId);
							}
							deviceController.dispatch(262915, null);
							// The task waits 8 seconds after dispatching before it tries to reach
							// the device's Wi-Fi again.
							TimeUtils.sleep(8000L);
							// Leaf nodes skip reconnection and report success straight away.
							if (!device.isLeafNode()) {
								WifiHandler wifiHandler = SdkCore.getInstance().phoneMgr.networkManager.controller;
								if(!WifiUtils.isIovConnected(device)) {
									// Up to three connect attempts are made, each followed by a
									// 20-second wait, with a 5-second pause between attempts. The
									// worst case is 8 + 20 + 5 + 20 + 5 + 20 = 78 seconds of
									// waiting before wifiSwitchCode is returned.
									wifiHandler.connectToWifi(name, password, 3);
									if (!wifiHandler.waitForConnection(name, 20000L, device.bssid)) {
										TimeUtils.sleep(5000L);
										wifiHandler.connectToWifi(name, password, 3);
									}
									if (!wifiHandler.waitForConnection(name, 20000L, device.bssid)) {
										TimeUtils.sleep(5000L);
										wifiHandler.connectToWifi(name, password, 3);
										if (!wifiHandler.waitForConnection(name, 20000L, device.bssid)) {
											return wifiSwitchCode;
										}
									}
								}
								wifiHandler.startScan();

								deviceController.dispatch(262916, null);
							}
							return 0;
						}
						return rebootCode;
					}
				} catch (Exception e) {
					// Any exception, including JSON building, becomes -1, which the UI reports as
					// a failed save.
					Logger.logException("SettingDeviceAccountFragment", e);
					return -1;
				}
			}

			protected void handleResult(Integer result) {
				ShakeHandsService.setEnable(true);
				deviceController.sdkReady = false;
				// With localPort 1, every non-failure result disconnects the device, including
				// rebootCode and wifiSwitchCode.
				if (device.localPort == 1) {
					LoadingDialog.dismissCurrent();
					if (result == deviceErrorCode || result == -1) {
						ToastUtil.showShortRes(R.string.comm_msg_save_failed);
					} else {
						deviceController.disconnectDevice(device);
					}
				} else {
					// For rebootCode the loading dialog stays open so it covers the reboot task,
					// whose handleResult dismisses it.
					if (result != rebootCode) {
						LoadingDialog.dismissCurrent();
					}
					// If the fragment is no longer visible, the result is dropped; only
					// ShakeHandsService, sdkReady and the dialog have been reset.
					if (isVisible()) {
						if (result == deviceErrorCode || result == -1) {
							ToastUtil.showShortRes(R.string.comm_msg_save_failed);
						} else if (result == rebootCode) {
							rebootDevice();
						} else if (result == wifiSwitchCode) {
							deviceController.disconnectDevice(device);
							restoreActionBar();
							ToastUtil.showShortRes(R.string.setting_msg_switchover_wifi_fail);
						} else {
							restoreActionBar();
							ToastUtil.showShortRes(R.string.comm_msg_save_success);

							deviceController.dispatch(262657, device);
						}
					}
				}
			}
		});
	}

	private void rebootDevice() {
		TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {

			@Override
			protected Integer doInBackground(Object... params) {
				return reboot(params);
			}

			@Override
			protected void onPostExecute(Integer result) {
				handleResult(result);
			}

			protected Integer reboot(Object... params) {
				// The reboot fault number is passed unchanged to handleResult; 0 means success.
				return deviceController.reboot(device).faultNo;
			}

			protected void handleResult(Integer result) {
				LoadingDialog.dismissCurrent();
				if (isVisible()) {
					// The device is disconnected whether or not the reboot succeeded. On failure
					// the activity is finished at once.
					deviceController.disconnectDevice(device);
					if (result != 0) {
						ToastUtil.showShortRes(R.string.setting_msg_reboot_device_fail);
						getActivity().finish();
					} else {
						final String waitText = getLocalizedString(R.string.setting_con_reboot_device_wait);
						// The message starts at 35 seconds and onTick reformats it each second. At
						// 0 the dialog closes, an event is dispatched for the device, and the
						// activity finishes.
						String msg = String.format(waitText, 35);
						DelayOperateDialog dialog = new DelayOperateDialog(getActivity(), msg) {
							@Override
							public void onTick(int second) {
								if (SettingDeviceAccountFragment.this.isVisible()) {
									if (second > 0) {
										setMessage(String.format(waitText, second));
									} else {
										dismissDialog();
										deviceController.dispatch(
												262913, device);
										SettingDeviceAccountFragment.this.getActivity().finish();
									}
								} else {
									dismissDialog();
								}
							};
						};
						// The countdown is shown only while the fragment is visible and its
						// activity is not finishing.
						if (isVisible() && !getActivity().isFinishing()) {
							dialog.showWithCountdown(35);
						}
					}
				}
			}
		});
	}

	@Override
	public void onPause() {
		// Hides the keyboard before the fragment pauses.
		checkAppInitialized();
		super.onPause();
	}

	/**
	 * Hides the soft keyboard for all three edit fields; it does no initialization check.
	 */
	public void checkAppInitialized() {
		inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(confirmPasswordEdit.getWindowToken(), 0);
	}
	
	@Override
	protected boolean isLoginRequired() {
		return false;
	}

	@Override
	public String getTitle() {
		if (settingType.equals("setting_username")) {
			return getLocalizedString(R.string.setting_title_camera_authname);
		} else if (settingType.equals("setting_password")) {
			return getLocalizedString(R.string.setting_title_camera_password);
		}
		// A mode other than the two known ones gives no title.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null checks cover a fragment that is destroyed before onCreateView created the field and
		// the watcher.
		if(nameEdit != null && nameWatcher != null)
			nameEdit.removeTextChangedListener(nameWatcher);
	}
	

	public void setDeviceAndMode(Device device, String mode) {
		// The device manager is fetched here, so this must run before any save or reboot path uses
		// deviceController.
		deviceController = SdkCore.getInstance().deviceMgr;
		this.device = device;
		settingType = mode;
	}

}
