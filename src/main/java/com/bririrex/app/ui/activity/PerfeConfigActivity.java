/*
 * Lets the user rename a device and set its password, then pushes the change to the device and
 * reconnects the phone to the device's Wi-Fi. onCreate looks up the device from the "extra_uuid"
 * and "extra_bssid" extras. checkAppInitialized binds the three fields and fills in the current
 * name. On save, startVerifyPhoneActivity validates the fields and stores encodedName and
 * confirmPassword, and saveAccount sends them in a background task that writes the account, saves
 * the device, restarts its Wi-Fi and waits for the reconnect. The task's result code picks
 * success, a failure toast, a reconnect failure, or a full device reboot through rebootDevice.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.GlobalConfig.AppVariant;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.device.DeviceMaps;
import com.bririrex.app.sdk.bz.devmgr.DeviceManager;
import com.bririrex.app.sdk.wifi.WifiHandler;
import com.bririrex.app.sdk.codec.SsidCodec;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.udp.WifiUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.service.ShakeHandsService;
import com.bririrex.app.ui.widget.dialog.DelayOperateDialog;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;

import java.text.MessageFormat;

import org.json.JSONObject;

/**
 * Perfe 设备账户设置界面
 */
public class PerfeConfigActivity extends DeviceAssociationActivity {
	private ActionBar actionBar = null;
	private String encodedName = "", confirmPassword = "";
	private EditText nameEdit, passwordEdit, confirmPasswordEdit;
	private TextWatcher nameWatcher;
	
	private DeviceManager deviceManager;
	private Device device;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the inherited screenRotatable flag is false, the activity closes at once, before any
		// view is set or any device is looked up.
		if (!screenRotatable) {
			finish();
			return;
		}
		deviceManager = SdkCore.getInstance().deviceMgr;
		// This device is the one piece of state shared by every later step: the name filter,
		// validation, the save task and the reboot all read or write it.
		device = deviceManager.getDevByUuidAndBssid(getIntent().getStringExtra("extra_uuid"), getIntent().getStringExtra("extra_bssid"));
		setContentView(R.layout.perfe_activity_config_layout);
		getSupportActionBar().setTitle(R.string.activity_title_device_account_setting);
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		checkAppInitialized();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_save, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId_ = item.getItemId();
		if (itemId_ == android.R.id.home) {
			finish();
		}
		else if (itemId_ == R.id.action_save_btn) {
			// The save runs only when validation passes. The keyboard is hidden first, then the
			// values captured during validation are sent.
			if (startVerifyPhoneActivity()) {
				saveRunningTime();
				// confirmPassword is sent as the password because validation has already required
				// it to equal the password field.
				saveAccount(encodedName, confirmPassword);
			}
		}
		else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void checkAppInitialized() {
		nameEdit = (EditText) findViewById(R.id.reset_account_edit);
		passwordEdit = (EditText) findViewById(R.id.reset_password_edit);
		confirmPasswordEdit = (EditText) findViewById(R.id.reset_password_again);
		// The name limit leaves room for the device user name inside 32 characters; for example, a
		// 4-character userName caps input at 28.
		nameEdit.setFilters(new InputFilter[] {new LengthFilter(32-device.userName.length())});
		passwordEdit.setFilters(new InputFilter[] {new LengthFilter(32)});
		confirmPasswordEdit.setFilters(new InputFilter[] {new LengthFilter(32)});
		// Which stored field holds the current name depends on the connection: deviceLocale when
		// WifiUtils.isIovConnected is true, otherwise ssid. Either one is decoded with SsidCodec.
		if(WifiUtils.isIovConnected(device)){
			nameEdit.setText(SsidCodec.decode(device.deviceLocale, device));
		}else{
			nameEdit.setText(SsidCodec.decode(device.ssid, device));
		}
		nameEdit.setHint(getString(R.string.setting_hint_camera_new_name));
		passwordEdit.setHint(getString(R.string.setting_hint_camera_new_pwd));
		confirmPasswordEdit.setHint(getString(R.string.setting_hint_camera_confirm_pwd));
		// Enter on the last field only hides the keyboard. Returning false lets the key event keep
		// its normal handling, so it does not save.
		confirmPasswordEdit.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					saveRunningTime();
				}
				return false;
			}
		});
		// The watcher is installed after the initial setText, so the decoded name never passes
		// through it and lastValid starts empty. A rejected first edit therefore clears the field.
		nameWatcher = new TextWatcher() {
		    String lastValid = ""; // 最后合法的字符串

		    @Override
		    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		    }
		    
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable editStr) {
				//输入中，混拼内容过滤
                if (!StringUtils.isAsciiPrintable(editStr.toString())) {
                	if (StringUtils.isAsciiPrintable(lastValid)) {
                		 nameEdit.setText(lastValid);
                		 nameEdit.setSelection(lastValid.length());
                	}
                }else {
                    lastValid = editStr.toString();
                }
			}
		};
		nameEdit.addTextChangedListener(nameWatcher);
	}

	/**
	 * Returns true only when all checks pass, and sets encodedName and confirmPassword even when a
	 * check fails. Only the first failing check sets an error and takes focus.
	 */
	private boolean startVerifyPhoneActivity() {
		boolean result = true;
		String nameString = nameEdit.getText().toString().trim();
		if (StringUtils.isEmpty(nameString)) {
			nameString = "";
		}
		String pwdString = passwordEdit.getText().toString();
		if (StringUtils.isEmpty(pwdString)) {
			pwdString = "";
		}
		confirmPassword = confirmPasswordEdit.getText().toString();
		if (StringUtils.isEmpty(confirmPassword)) {
			confirmPassword = "";
		}
		encodedName = SsidCodec.encode(nameString, device);
		// The trimmed name must have at least 5 characters, or 6 for the Custom_saic variant; for
		// example, "cam1" fails with 4.
		int name_limit_len = 5;
		if (GlobalConfig.variant == AppVariant.Custom_saic) {
			name_limit_len = 6;
		}
		if (nameString.length() < name_limit_len) {
			nameEdit.setError(MessageFormat.format(getString(R.string.setting_other_camera_name_error), name_limit_len));
			nameEdit.requestFocus();
			result = false;
		}
		else if (pwdString.length() < 8) {
			passwordEdit.setError(MessageFormat.format(getString(R.string.wifi_pwd_noblank), 8));
			passwordEdit.requestFocus();
			result = false;
		}
		else if (!pwdString.equals(confirmPassword)) {
			confirmPasswordEdit.setError(getString(R.string.setting_other_camera_confirm_pwd_error));
			confirmPasswordEdit.requestFocus();
			result = false;
		}
		return result;
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

	private void saveAccount(final String newName, final String newPwd) {
		TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {
			// Three distinct result markers, compared only inside this task: err1 for a failed
			// account change, err2 for a failed Wi-Fi restart, err3 for a failed reconnect. 0
			// means success and -1 an exception.
			int err1 = 13579,err2=24680,err3=12345;
			
			@Override
			protected void onPreExecute() {
				LoadingDialog.create(PerfeConfigActivity.this, getString(R.string.comm_waiting)).show();
				// The handshake service is paused for the whole task and re-enabled first thing in
				// onPostExecute, whatever the result.
				ShakeHandsService.setEnable(false);
			}
			
			@Override
			protected Integer doInBackground(Object... params) {
				Integer result_;
				try {
					int errCode = 0;
					//终端账号信息
					if(StringUtils.isEmpty(device.bindedPhoneFlag)){
						DeviceMaps deviceMaps=new DeviceMaps();
						deviceMaps.stringValues.put("default_user", "null");
						deviceManager.saveParams(device, deviceMaps);
					}
					// For authType 1, the name and password are changed by two calls, the second
					// only if the first returns 0. For authType 0, both go in one JSON request.
					// Any other authType leaves errCode at 0 and continues straight on.
					if (device.localPort == 1) {
						errCode = deviceManager.modifyAuthUser(device, newName).faultNo;
						if (errCode == 0)
							errCode = deviceManager.modifyAuthPwd(device, newPwd).faultNo;
					} else if (device.localPort == 0) {
						JSONObject authUserObject = new JSONObject();
						authUserObject.put("username", newName);
						authUserObject.put("password", newPwd);
						errCode = deviceManager.modifyAuthUser(device, authUserObject.toString()).faultNo;
					}
					if (errCode == 0) {
						// networkId stays -1 unless the name changes; in that case the saved
						// network for the device's BSSID is looked up before ssid is overwritten.
						int networkId = -1;
						if(!device.ssid.equals(newName)){
							networkId = networkManager.findNetworkId(device.bssid);
						}
						// The new name and password are saved to the device record before the
						// Wi-Fi restart, so they stay stored even when err2 or err3 follows.
						device.ssid = newName;
						device.password = newPwd;
						deviceManager.devProvider.update(device);
						if (deviceManager.rebootWifi(device).faultNo == 0) {
							networkManager.enableNetwork(networkId);
							//重启wifi后需要修改状态
							deviceManager.onMessage(262915, null);
							WifiHandler wifiHandler = SdkCore.getInstance().phoneMgr.networkManager.controller;
							wifiHandler.startScan();
							// After starting a scan, waits 15 seconds for the restarted access
							// point, then tries the new credentials and waits up to 20 seconds for
							// a connection to the device host.
							TimeUtils.sleep(15000L);
							wifiHandler.connectToWifi(newName, newPwd, 3);
							if (!wifiHandler.waitForConnection(newName, 20000L, device.host)) {
								result_ = err3;
							} else {
								deviceManager.onMessage(262916, null);
								result_ = 0;
							}
						} else
							result_ = err2;
					} else {
						result_ = err1;
					}
				} catch (Exception e) {
					Logger.e("PerfeConfigActivity", e);
					result_ = -1;
				}
				return result_;
			}

			@Override
			protected void onPostExecute(Integer result_) {
				ShakeHandsService.setEnable(true);
				// The loading dialog stays open for err2 because rebootDevice keeps it up during
				// the reboot request and dismisses it itself.
				if (result_ != err2) {
					LoadingDialog.dismissLoading();
				}
				if (result_ != err1 && result_ != -1) {
					if (result_ == err2) {
						rebootDevice();
					}
					// 如果修改了wifi密码会连接不上,需要退回到主界面
					else if (result_ == err3) {
						deviceManager.disconnectDevice(device);
						PerfeConfigActivity.this.finish();
						ToastUtil.showShortRes(R.string.setting_msg_switchover_wifi_fail);
					} else {
						// On success the activity closes and opens the live player for the same
						// device with SINGLE_TOP, so an existing top instance is reused.
						device.ssid = newName;
						device.password = newPwd;
						PerfeConfigActivity.this.finish();
						Intent intent = new Intent(PerfeConfigActivity.this, LivePlayerActivity.class);
						Logger.i("PerfeConfigActivity","intoPlayView ,device uuid : "+device.devUuid);
						intent.putExtra("extra_uuid", device.devUuid);
						intent.putExtra("extra_bssid", device.bssid);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						ToastUtil.showShortRes(R.string.comm_msg_save_success);
						deviceManager.onMessage(262657, device);
					}
				}else{
					ToastUtil.showShortRes(R.string.comm_msg_save_failed);
				}
			}
		});
	}

	/**
	 * 重启设备
	 */
	private void rebootDevice() {
		TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {
			
			@Override
			protected Integer doInBackground(Object... params) {
				// Runs the reboot request off the UI thread and hands its code to onPostExecute.
				return deviceManager.reboot(device).faultNo;
			}
			
			@Override
			protected void onPostExecute(Integer errCode) {
				LoadingDialog.dismissLoading();
				// The device is disconnected whether or not the reboot request succeeded.
				deviceManager.disconnectDevice(device);
				if (errCode != 0) {
					ToastUtil.showShortRes(R.string.setting_msg_reboot_device_fail);
					finish();
				} else {
					// A 35-second countdown updates the dialog text on each tick. At zero it
					// closes the dialog, posts a device message and finishes.
					int waitTime = 35;
					final String waitFormat = getString(R.string.setting_con_reboot_device_wait);
					String msg = String.format(waitFormat, waitTime);
					DelayOperateDialog dialog = new DelayOperateDialog(PerfeConfigActivity.this, msg) {
						@Override
						public void onTick(int remainCount) {
							if (remainCount > 0) {
								String msg = String.format(waitFormat, remainCount);
								setMessage(msg);
							} else {
								dismissDialog();
								deviceManager.onMessage(262913, device);
								PerfeConfigActivity.this.finish();
							}

						}
					};
					dialog.showWithCountdown(waitTime);
				}
			}
		});
	}
	
	/**
	 * Hides the soft keyboard for each of the three fields; nothing is saved here.
	 */
	public void saveRunningTime() {
		InputMethodManager methodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		methodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
		methodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
		methodManager.hideSoftInputFromWindow(confirmPasswordEdit.getWindowToken(), 0);
	}
	
	@Override
	protected boolean isDeviceConnectionRequired() {
		return false;
	}
	
	@Override
	public Device onDeviceConfirmed() {
		return device;
	}
	
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Removes the name watcher added in checkAppInitialized. The null checks cover an activity
    	// that finished in onCreate before the fields were bound.
    	if (nameEdit != null && nameWatcher != null) {
    		nameEdit.removeTextChangedListener(nameWatcher);
		}
    }
}
