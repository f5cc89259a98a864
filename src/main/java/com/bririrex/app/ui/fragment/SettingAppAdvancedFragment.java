/*
 * Builds the app's advanced settings screen, which covers Wi-Fi auto control, debug mode, data
 * collection, time format, length unit, cache size and clearing, and per-device one-key report
 * switches. onCreateView binds the views, fills them from the config manager and GlobalConfig, and
 * then attaches the click listeners. onResume saves event locations for cloud-ready devices in the
 * background and, once that finishes, builds the report section from the connected main devices. A
 * report switch click goes through onekeyReportListener to handleReportSwitch, which waits for a
 * network check and then enables or disables reporting behind a login gate. Background work runs
 * through TaskExecutor, and views are touched only in pre- or post-execute callbacks.
 */
package com.bririrex.app.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.d.manager.VConfigManager;
import com.bririrex.app.sdk.bz.devmgr.DeviceManager;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.player.PlayerConfig;
import com.bririrex.app.sdk.service.locale.LanguageMgr;
import com.bririrex.app.sdk.service.locale.LocaleFeatures;
import com.bririrex.app.sdk.service.locale.VTimeFormat;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.udp.WifiUtils;
import com.bririrex.app.ui.activity.OneKeyReportSettingActivity;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.BaseDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.listview.NoScrollListView;
import com.bririrex.app.ui.widget.switcher.Switch;

import java.util.ArrayList;
import java.util.List;

/**
 * app高级设置页面
 */
public class SettingAppAdvancedFragment extends AbsFragment implements View.OnClickListener {
	/**
	 * Inflated once in onCreateView. Every view lookup in this class goes through it.
	 */
	private View rootView;
	/**
	 * The data manager whose config is changed in place and then saved with dao.update.
	 */
	private VConfigManager settingManager;
	private DeviceManager deviceManager;

	private Switch autoWifiCtrlSwitch, debugModeSwitch,collectDataSwitch;
	private Spinner timeFormatSpinner;
	private Spinner unitSpinner;
	/**
	 * Both time format lists get an "auto" entry at index 0. unitNames is built only when the unit
	 * row is shown.
	 */
	private List<String> timeFormats, ruTimeFormats,unitNames;;
	private TextView cacheSizeText;
	/**
	 * Progress indicator shown while the cache size is being computed or cleared.
	 */
	private View waitProgress;
	
	//一键上报相关
	private LinearLayout reporterLayout;
	private Switch onekeyReportSwitch;
	/**
	 * Set only when exactly one connected main device exists.
	 */
	private Device selectedDevice;
	private NoScrollListView devListView;
	private ImageView moreLine;
	/**
	 * Recreated each time the report section is rebuilt for two or more devices.
	 */
	private DeviceAdapter devAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		settingManager = SdkCore.getInstance().dataMgr;
		rootView = inflater.inflate(R.layout.setting_fragment_app_advanced_layout, null);
		deviceManager = SdkCore.getInstance().deviceMgr;

		// The order matters. updateTitle fills the view fields that initSettingItems and
		// bindListeners dereference, so calling either of them first would hit null fields.
		updateTitle();
		initSettingItems();
		bindListeners();
		return rootView;
	}

	

	private void updateTitle() {
		// The debug mode row is hidden when GlobalConfig.overseas is true.
		rootView.findViewById(R.id.ly_debug_mode).setVisibility(GlobalConfig.overseas? View.GONE:View.VISIBLE);
		autoWifiCtrlSwitch = (Switch) rootView.findViewById(R.id.auto_wifi_ctrl_switch);
		debugModeSwitch = (Switch) rootView.findViewById(R.id.debug_mode_switch);
		collectDataSwitch = (Switch) rootView.findViewById(R.id.collect_data_switch);
		cacheSizeText = (TextView) rootView.findViewById(R.id.cache_size_text);
		waitProgress = rootView.findViewById(R.id.wait_progress);
		timeFormatSpinner = (Spinner) rootView.findViewById(R.id.time_format_spinner_model);
		unitSpinner = (Spinner) rootView.findViewById(R.id.unit_spinner_model);
		reporterLayout = (LinearLayout) rootView.findViewById(R.id.ll_reporter);
		onekeyReportSwitch = (Switch) rootView.findViewById(R.id.onekey_report_switch);
		devListView = (NoScrollListView) rootView.findViewById(R.id.more_dev_lv);
		moreLine = (ImageView) rootView.findViewById(R.id.more_line);
		// The data collection row is shown only where isOnroadSupported returns true.
		if(GlobalConfig.isOnroadSupported()){
			rootView.findViewById(R.id.collect_data_layout).setVisibility(View.VISIBLE);
		}else{
			rootView.findViewById(R.id.collect_data_layout).setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();


		// All of the refresh, including the rebuild of the report section, happens only when
		// isMarketAvailable(null) is true. Otherwise the report section keeps the visibility it
		// has in the layout.
		if (LocaleFeatures.isMarketAvailable(null)) {
			TaskExecutor.execute(new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					// Iterates over a new list filled from getDevList rather than over the
					// manager's own list.
					List<Device> devs = new ArrayList<Device>();
					devs.addAll(SdkCore.getInstance().deviceMgr.getDevList());
					Logger.d("SettingAppAdvancedFragment", "devs：" + devs.toString());
					for (Device dev : devs) {
						// Only cloud-ready devices get their event location saved.
						if ((dev).isCloudReady()) {
							SdkCore.getInstance().trafficMgr.saveEventLocation(dev);
						}
					}
					return true;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// Runs on the UI thread after the background pass, so the report section
					// reflects devices after the save step.
					checkAppInitialized();
				}
			});
		}
	}

	/**
	 * Picks the report layout by the count of connected main devices. Zero hides the section, one
	 * shows a single switch tagged with that device, and two or more show a list with one switch
	 * per device.
	 */
	private void checkAppInitialized() {
		List<Device> devices = deviceManager.filterMainDevices(deviceManager.getConnectedDevices());
		if(devices.size() == 0){
			reporterLayout.setVisibility(View.GONE);
			return;
		}
		if (devices.size() == 1) {
			reporterLayout.setVisibility(View.VISIBLE);
			onekeyReportSwitch.setVisibility(View.VISIBLE);
			devListView.setVisibility(View.GONE);
			moreLine.setVisibility(View.GONE);
			selectedDevice = devices.get(0);
			onekeyReportSwitch.setChecked(selectedDevice.isPrimaryMode());
			onekeyReportSwitch.setOnClickListener(onekeyReportListener);
			// The tag carries the device so onekeyReportListener can read it back on click.
			onekeyReportSwitch.setTag(selectedDevice);
			return;
		}
		reporterLayout.setVisibility(View.VISIBLE);
		onekeyReportSwitch.setVisibility(View.GONE);
		devListView.setVisibility(View.VISIBLE);
		moreLine.setVisibility(View.VISIBLE);
		// A fresh adapter replaces the previous list on every rebuild.
		devAdapter = new DeviceAdapter(devices);
		devListView.setAdapter(devAdapter);
	}

	/**
	 * Rows of the multi-device report list. items is the list passed in, used as given.
	 */
	private class DeviceAdapter extends BaseAdapter {

		private List<Device> items;

		public DeviceAdapter(List<Device> devs) {
			items = devs;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New row views are inflated with a ViewHolder. Recycled ones reuse the holder stored
			// in their tag.
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.onekey_report_more_dev_item, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.device_name);
				holder.switchView = (Switch) convertView.findViewById(R.id.onekey_report_switch);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Device info = items.get(position);
			// When isIovConnected is true, the display name is built from deviceLocale. Otherwise
			// it is built from ssid.
			if (WifiUtils.isIovConnected(info)) {
				holder.nameView.setText(DeviceUtils.getDisplayName(info.deviceLocale, info));
			} else {
				holder.nameView.setText(DeviceUtils.getDisplayName(info.ssid, info));
			}

			// Checked state, tag and listener are reset on every bind, because a recycled row may
			// still hold a different device's state.
			holder.switchView.setChecked(info.isPrimaryMode());
			holder.switchView.setTag(info);
			holder.switchView.setOnClickListener(onekeyReportListener);
			return convertView;
		}
	}
	
		/**
		 * Exactly one of enable or disable is true when called from onekeyReportListener. Both
		 * checkSupport and applyFlags route an available network to the enable or disable path.
		 */
		private void handleReportSwitch(final boolean enable, final boolean disable, final Device dev, final Switch view) {
			networkManager.checkNetworkAndConnect(new CapabilityBase() {
				@Override
				public boolean isSupported() {
					return false;
				}
		
				@Override
				public boolean checkSupport(boolean available, boolean isCur) {
					if(available){
						if (enable) {//打开
							enableOneKeyReport(dev, view);
						}else if(disable){//关闭
							disableOneKeyReport(dev, view);
						}
					}else{
						// With no network, a wait dialog is shown for up to 10 s. The
						// switch is not reverted on this path.
						BaseDialog.dismissCurrent();
						LoadingDialog.create(getContext(), getString(R.string.comm_con_wait_internet_switch)).showWithTimeout(10);
					}
					return available;
				}
		
				@Override
				public void applyLevel(int level) {
		
				}
		
				@Override
				public void applyFlags(boolean avacited, boolean current) {
					// When the result is negative, the switch is put back to its state before the
					// click and a failure toast is shown. The current dialog is dismissed on both
					// outcomes.
					if (avacited) {
						if (enable) {//打开
							enableOneKeyReport(dev, view);
						}else if(disable){//关闭
							disableOneKeyReport(dev, view);
						}
					}else{
						// Example: a user who just turned reporting on has enable true, so the
						// switch is set back to unchecked.
						view.setChecked(!enable);
						ToastUtil.showLongRes(R.string.comm_msg_net_connected_fail);
					}
					BaseDialog.dismissCurrent();
				}
			});
		}
	
	/**
	 * 打开一键上报功能
	 * @param dev	设备
	 * @param view	界面上显示状态的视图
	 */
	private void enableOneKeyReport(final Device dev, final Switch view) {
		// After the login gate, reporting is enabled directly only when the user has a temporary
		// contact, secrecyInfo is present and strictly valid, and the device's SIM does not need
		// the enable tip. Otherwise the report settings page opens instead.
		LoginGate.requireLogin(activity, new LoginGate.LoginCallback() {
			@Override
			public void onResult(boolean logind) {
				User logindUser = SdkCore.getInstance().userMgr.getCurrentUser();
				if(!StringUtils.isEmpty(logindUser.getTemporaryContact())
						&& logindUser.secrecyInfo != null && logindUser.secrecyInfo.isStrictValid()
						&& !dev.simCardParamInfo.isNeedSimEnableTip()) {
					TaskExecutor.execute(new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... voids) {
							try {
								// The upload runs before the auto-report update. A non-zero result
								// from either one returns false, so the update is skipped if the
								// upload fails.
								if(SdkCore.getInstance().userMgr.uploadDevice(dev) != 0){
									return false;
								}
								if(SdkCore.getInstance().trafficMgr.updateEventAid(dev, Device.AUTO_REPORT_ON) != 0){
									return false;
								}
							} catch (Exception e) {
								Logger.error("SettingAppAdvancedFragment", "updateDevAutoReportStatus", e);
								return false;
							}
							return true;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							// The failure toast always shows, but the switch is unchecked only
							// while the fragment is visible.
							if(!result) {
								ToastUtil.showShortRes(R.string.comm_msg_set_failed);
								if(isVisible()){
									view.setChecked(false);
								}
							}
						}
					});
				}else {
					// On this path the switch stays checked while the settings page opens.
					openReportSettings(dev);
				}
			}
		});
	}
	
	/**
	 * 关闭一键上报功能
	 * @param dev	設備
	 * @param view	界面上显示状态的视图
	 */
	private void disableOneKeyReport(final Device dev, final Switch view) {
		// Disabling needs none of the profile checks. It makes one update call with
		// AUTO_REPORT_OFF.
		LoginGate.requireLogin(activity, new LoginGate.LoginCallback() {
			@Override
			public void onResult(boolean logind) {
				TaskExecutor.execute(new AsyncTask<Void, Void, Integer>() {
					@Override
					protected Integer doInBackground(Void... voids) {
						try {
							return SdkCore.getInstance().trafficMgr.updateEventAid(dev, Device.AUTO_REPORT_OFF);
						} catch (Exception e) {
							Logger.error("SettingAppAdvancedFragment", "updateDevAutoReportStatus", e);
							// An exception counts as a failure, so a non-zero value is returned.
							return -1;
						}
					}
				
					@Override
					protected void onPostExecute(Integer result) {
						// Any non-zero result is treated as failure, and the switch is restored to
						// checked if the fragment is visible.
						if(result != 0) {
							ToastUtil.showShortRes(R.string.comm_msg_set_failed);
							if(isVisible()){
								view.setChecked(true);
							}
						}
					}
				});
			}
		});
	}
	
	/**
	 * 打开一键上報设置页面
	 */
	private void openReportSettings(Device dev) {
		// Hands the device's uuid and bssid to the report settings activity, launched with
		// FLAG_ACTIVITY_CLEAR_TOP.
		Intent intent = new Intent(getActivity(), OneKeyReportSettingActivity.class);
	  	intent.putExtra("extra_uuid", dev.devUuid);
	  	intent.putExtra("extra_bssid", dev.bssid);
	  	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  	activity.startActivity(intent);
	}

	private void initSettingItems() {
		autoWifiCtrlSwitch.setChecked(settingManager.config.autoWifiCtrl);
		debugModeSwitch.setChecked(GlobalConfig.debugMode);
		collectDataSwitch.setChecked(settingManager.isAllowCollectData());

		timeFormats = VTimeFormat.getFormatNames();
		// Prepending the auto entry makes position 0 mean automatic. That position passes null to
		// VTimeFormat.setDefault.
		timeFormats.add(0, getLocalizedString(R.string.setting_other_auto_time_format));

		ruTimeFormats = VTimeFormat.getFullFormatNamesRu();
		ruTimeFormats.add(0, getLocalizedString(R.string.setting_other_auto_time_format));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),R.layout.comm_spinner_simple_item,
				"ru_RU".equals(LanguageMgr.getCurrentLanguageTag()) ? ruTimeFormats : timeFormats);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		timeFormatSpinner.setAdapter(adapter);
		// indexOf returns -1 when the current tag is absent. Both -1 and 0 select the auto entry,
		// for example -1 becomes 0.
		final int index = timeFormats.indexOf(VTimeFormat.getCurrentTagString());
		timeFormatSpinner.setSelection(index > 0 ? index : 0);
		timeFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Holds the last accepted position, so the callback fired by the initial setSelection
			// does nothing.
			int selected = index > 0 ? index : 0;
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (selected != position) {
					// If setDefault rejects the choice, the spinner is reset to selected. The
					// callback that reset triggers matches selected and does nothing.
					if (VTimeFormat.setDefault(position == 0 ? null : timeFormats.get(position))) {
						selected = position;
						// The new current format is broadcast through LanguageMgr only after
						// setDefault succeeds.
						LanguageMgr.init().dispatch(65538, VTimeFormat.getCurrent());
					} else {
						timeFormatSpinner.setSelection(selected);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// The unit row appears only when isBeltetixCar or isCustomDevice is true.
		if (GlobalConfig.isBeltetixCar()||GlobalConfig.isCustomDevice()) {
			rootView.findViewById(R.id.setting_unit_layout).setVisibility(View.VISIBLE);
			unitNames = new ArrayList<String>();
			// Position 0 is metric and 1 is English. The position itself is the stored unit value.
			unitNames.add(getLocalizedString(R.string.setting_unit_metric));
			unitNames.add(getLocalizedString(R.string.setting_unit_english));
			ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(),
					R.layout.comm_spinner_simple_item,unitNames);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			unitSpinner.setAdapter(adapter2);

			final int unitIndex = GlobalConfig.getLengthUnit();
			// A stored unit of 0 or less selects position 0.
			unitSpinner.setSelection(unitIndex > 0 ? unitIndex : 0);
			unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				int selected = unitIndex > 0 ? unitIndex : 0;
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (selected != position) {
						selected = position;
						// The unit is saved to preferences and GlobalConfig before any device
						// sync, so it is kept even when no device is reachable.
						PreferenceHelper.putValue("length_unit_tagint", selected);
						GlobalConfig.setLengthUnit(position);
						final Device device = SdkCore.getInstance().deviceMgr.getCurConnectDev();
						// Syncing needs a current device that is flagged connected and that the
						// network controller confirms by bssid, ssid and host. Only isBeltetixCar
						// builds push the speed unit. Custom devices keep the change locally.
						if (device != null && device.isConnected && SdkCore.getInstance().phoneMgr.networkManager.controller.isConnected(device.bssid, device.ssid, device.host)) {
							if(GlobalConfig.isBeltetixCar()){
								TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
									@Override
									protected Void doInBackground(Void... voids) {
										SdkCore.getInstance().deviceMgr.syncSpeedUnit(device);
										return null;
									}
								});
							}
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		} else {
			rootView.findViewById(R.id.setting_unit_layout).setVisibility(View.GONE);
		}
		// The cache size is measured in the background each time the view is created.
		TaskExecutor.execute(new AsyncTask<Void, Void, Long>() {
			@Override
			protected void onPreExecute() {
				waitProgress.setVisibility(View.VISIBLE);
			}

			@Override
			protected Long doInBackground(Void... params) {
				return SdkCore.getInstance().phoneMgr.storeManager.getCacheSize();
			}

			@Override
			protected void onPostExecute(Long result) {
				// The size text and progress indicator are updated only while the fragment is
				// visible.
				if(isVisible()){
					cacheSizeText.setText(FileUtils.formatSize(result));
					waitProgress.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * The three switches and the clear-cache row share this fragment as listener, and onClick
	 * tells them apart by view id.
	 */
	private void bindListeners() {
		autoWifiCtrlSwitch.setOnClickListener(this);
		debugModeSwitch.setOnClickListener(this);
		collectDataSwitch.setOnClickListener(this);
		rootView.findViewById(R.id.clear_cache_ly).setOnClickListener(this);
	}

	@Override
	public String getTitle() {
		return getLocalizedString(R.string.setting_title_app_advanced);
	}

	@Override
	protected boolean isLoginRequired() {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.auto_wifi_ctrl_switch:
			// Copies the switch state into the config and saves the whole config through the dao.
			settingManager.config.autoWifiCtrl = autoWifiCtrlSwitch.isChecked();
			settingManager.dao.update(settingManager.config);
			break;
		case R.id.debug_mode_switch:
			// The flag is kept in GlobalConfig, saved to preferences, and applied to Logger and
			// PlayerConfig logging together.
			GlobalConfig.debugMode = debugModeSwitch.isChecked();
			PreferenceHelper.putValue("app_debug_mode_tagboolean", GlobalConfig.debugMode);
			Logger.setDebugMode(GlobalConfig.debugMode);
			PlayerConfig.setShowLog(GlobalConfig.debugMode);
			break;
			
		case R.id.collect_data_switch:
			settingManager.setAllowCollectData(collectDataSwitch.isChecked());
			break;

		case R.id.clear_cache_ly:
			// Clearing asks for confirmation first. Confirm dismisses the dialog, resets the cache
			// in the background, and then shows a formatted zero size.
			final TwoButtonDialog dialog = DialogFactory.createInfoDialog(getActivity(),
					getLocalizedString(R.string.clear_cache_confirm));
			dialog.setConfirmClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					TaskExecutor.execute(new AsyncTask<Void, Void, Long>() {
						@Override
						protected void onPreExecute() {
							waitProgress.setVisibility(View.VISIBLE);
						}

						@Override
						protected Long doInBackground(Void... params) {
							SdkCore.getInstance().phoneMgr.storeManager.resetCache();
							return 0L;
						}

						@Override
						protected void onPostExecute(Long result) {
							if(isVisible()){
								cacheSizeText.setText(FileUtils.formatSize(0L));
								waitProgress.setVisibility(View.GONE);
							}
						}
					});
				}
			});
			// Lets the dialog be dismissed without clearing anything.
			dialog.cancelable = true;
			dialog.show();
			break;
			
		default:
			break;
		}
	}

	/**
	 * Caches a report list row's name and switch views to avoid repeated lookups.
	 */
	static class ViewHolder {
		TextView nameView;
		Switch switchView;
	}

	/**
	 * Shared by the single report switch and every list row switch. All of them use the id
	 * onekey_report_switch, so one case serves both layouts. A checked state after the click means
	 * enable.
	 */
	View.OnClickListener onekeyReportListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.onekey_report_switch:
				Device dev = (Device) view.getTag();
				Switch reportSwitch = (Switch) view;
				if (reportSwitch.isChecked()) {
					handleReportSwitch(true, false, dev, reportSwitch);
				} else {
					handleReportSwitch(false, true, dev, reportSwitch);
				}
				break;

			default:
				break;
			}

		}
	};
}
