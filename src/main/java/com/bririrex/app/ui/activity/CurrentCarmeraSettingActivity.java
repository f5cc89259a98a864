/*
 * Lets the user choose which camera, out of the connected device and its child devices, acts as
 * the front unit, and then pushes that choice to every device. onCreate binds the views, builds
 * cameraList with the connected device first and its children after it, and wires the confirm
 * button. selectedIndex is shared by the list click handler, the adapter's row drawing and the
 * background tasks, and it decides which device gets "forward"/"master" while all others get
 * "backside"/"slave". If every device reports one fixed model name, confirm opens a reboot prompt,
 * and accepting it sets location, then relationship, then reboots. Otherwise confirm only sets
 * locations. Each path ends with a success or failure toast.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.devmgr.DeviceManager;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.udp.WifiUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.BaseDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CurrentCarmeraSettingActivity extends AbsActionbarActivity{
	private String tag = "CurrentCarmeraSettingActivity";
	private List<Device> cameraList = new CopyOnWriteArrayList<Device>();
	private DeviceManager cameraService;
	private CameraSelectAdapter cameraAdapter;
	private Context context;
	private ListView cameraListView;
	private Button confirmButton;
	/**
	 * Index into cameraList of the device treated as front; the default 0 points at the connected
	 * device itself, because it is always added first.
	 */
	private int selectedIndex = 0;
	private TextView frontCameraNameText;
	/**
	 * Stays true only if every device in cameraList formats to the single model name checked in
	 * saveRunningTime; it picks the confirm path.
	 */
	private boolean rebootOnly = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.setting_double_currentFollow_front_carmera_title);
		
		setContentView(R.layout.setting_current_carmera_layout);
		context = this;
		
		// Order matters: the views must be bound before saveRunningTime writes to
		// frontCameraNameText and cameraListView, and the button must exist before
		// checkAppInitialized sets its listener.
		onDeviceConfirmed();
		saveRunningTime();
		checkAppInitialized();
	}
	
	private void onDeviceConfirmed(){
		cameraListView = (ListView) findViewById(R.id.device_for_select);
		confirmButton = (Button) findViewById(R.id.btn_confirm);
		frontCameraNameText = (TextView) findViewById(R.id.front_carmera_name);
	}
	
	private void saveRunningTime() {
		cameraService = SdkCore.getInstance().deviceMgr;
		// Assumes a device is currently connected; its fields are read below with no null check.
		Device curConnectDev = cameraService.getCurConnectDev();
		
		// The display name comes from deviceLocale when isIovConnected is true and from ssid
		// otherwise; the click handler and the adapter repeat the same rule.
		if(WifiUtils.isIovConnected(curConnectDev))
			frontCameraNameText.setText(DeviceUtils.getDisplayName(curConnectDev.deviceLocale, curConnectDev));
		else
			frontCameraNameText.setText(DeviceUtils.getDisplayName(curConnectDev.ssid, curConnectDev));
		
		// Connected device at index 0 and children after it, so a device with two children gives
		// three rows, indices 0 to 2.
		cameraList.add(curConnectDev);
		List<Device> subDevices = curConnectDev.children;
		cameraList.addAll(subDevices);
		cameraAdapter = new CameraSelectAdapter(this);
		cameraListView.setAdapter(cameraAdapter);
		cameraListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(
					AdapterView<?> a,
					View v,
					int index,
					long id) {
				// Tapping the row that is already selected changes nothing but still redraws the
				// list.
				if(index != selectedIndex) {
					selectedIndex = index;
					Device device = (Device) cameraAdapter.getItem(index);
					if(WifiUtils.isIovConnected(device))
						frontCameraNameText.setText(DeviceUtils.getDisplayName(device.deviceLocale, device));
					else
						frontCameraNameText.setText(DeviceUtils.getDisplayName(device.ssid, device));
				}
				// The redraw lets getView move the selected icon to the new row.
				cameraAdapter.notifyDataSetChanged();
			}
			
		});
		
		// One non-matching device is enough to clear rebootOnly; for example, one matching device
		// plus one other gives false.
		for (Device camera : cameraList) {
			String model = DeviceUtils.formatModel(camera.model);
			if(!"BelteTix M6Plus".equals(model)) {
				rebootOnly = false;
			}
		}
	}
	
	private void checkAppInitialized(){
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Matching-model path: ask for reboot confirmation first; the full apply runs only
				// from the dialog's confirm button.
				if(rebootOnly) {
					CurrentCarmeraSettingActivity.this.startVerifyPhoneActivity();
				} else {
					// Other path: only front/back locations are sent, with no relationship change
					// and no reboot.
					TaskExecutor.execute(new AsyncTask(){
						@Override
						protected Object doInBackground(
								Object... params) {
							// Device calls run off the UI thread; the Boolean result comes back in
							// onPostExecute on the UI thread.
							return checkInBackground(params);
						}
						@Override
						protected void onPostExecute(Object result){
							showResult((Boolean) result);
						}
						protected Boolean checkInBackground(Object... params){
							return checkFrontBackModes();
						}
						protected void showResult(Boolean result){
							if(result)
								ToastUtil.showShortRes(R.string.setting_set_successed);
							else 
								ToastUtil.showShortRes(R.string.setting_set_failed);
						}
					});
				}
			}
		});
	}


	private void startVerifyPhoneActivity() {
		final BaseDialog dialog = new BaseDialog(this, "prompt_user_device_reboot");
		dialog.setButtonType(BaseDialog.ButtonType.TWO_BUTTON_VIEW);  
		dialog.setCancelText(getResources().getString(R.string.comm_btn_cancel));
		dialog.setConfirmText(getResources().getString(R.string.comm_btn_confirm));
		dialog.setMessage(getResources().getString(R.string.setting_double_prompt_user_device_reboot));
		dialog.setLeftButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.setRightButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// applySettings only queues the background task, so the dialog closes at once,
				// before any device has answered.
				applySettings();
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 应用设置
	 */
	private void applySettings() {
		// Three device steps run in order in the background; the first step that fails stops the
		// chain and shows the failure toast.
		TaskExecutor.execute(new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				return checkInBackground(params);
			}

			@Override
			protected void onPostExecute(Object result) {
				showResult((Boolean) result);
			}

			protected Boolean checkInBackground(Object... params) {
				// Locations are set before relationships, and both must succeed before any device
				// is rebooted.
				if(!checkFrontBackModes())
					return false;
				if(!checkMasterSlaveModes())
					return false;
				return rebootAllDevices();
			}

			protected void showResult(Boolean result) {
				if (result)
					ToastUtil.showShortRes(R.string.setting_set_successed);
				else
					ToastUtil.showShortRes(R.string.setting_set_failed);
			}
		});
	}
	
	/**
	 * 前后镜模式设置
	 */
	private boolean checkFrontBackModes(){
		// The front device is found by position in a snapshot of cameraList, and then matched to
		// each entry with equals.
		List<Device> devices = new ArrayList<Device>(cameraList);
		if (selectedIndex >= devices.size())
			return false;
		Device selectedDevice = devices.get(selectedIndex);
		Response rsp;
		for (Device camera : devices) {
			String location = "backside";
			if (selectedDevice.equals(camera)) {
				location = "forward";
			}
			// Devices are updated in list order; the first non-zero faultNo returns false, and
			// devices earlier in the list keep their new location.
			rsp = cameraService.setWifiLocation(camera, location);
			if (rsp.faultNo != 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 主从模式设置
	 */
	private boolean checkMasterSlaveModes(){
		// Same selection rule as checkFrontBackModes: the selected device becomes "master" and
		// every other device becomes "slave".
		List<Device> devices = new ArrayList<Device>(cameraList);
		if (selectedIndex >= devices.size())
			return false;
		Device selectedDevice = devices.get(selectedIndex);
		Response rsp;
		for(Device camera : devices){
			String relationship = "slave";
			if (selectedDevice.equals(camera)) {
				relationship = "master";
			}
			rsp = cameraService.setWifiRelationship(camera, relationship);
			// Every device's fault code is logged before it is checked.
			Logger.debug(tag, "rsp.faultNo:"+rsp.faultNo);
			if (rsp.faultNo != 0) {
				return false;
			}
		}
		return true; 
	}
	
	private boolean rebootAllDevices() {
		Response rsp;
		for(Device camera : cameraList){
			rsp = cameraService.reboot(camera);
			// A device that does not answer with faultNo 0 stops the loop and reports failure.
			if (rsp.faultNo != 0) {
				return false;
			}
		}
		return true;	
	}
	
	/**
	 * Reads the outer cameraList and selectedIndex directly, so list changes and selection changes
	 * show up on the next notifyDataSetChanged.
	 */
	private class CameraSelectAdapter extends BaseAdapter{
		private Context context;
		
		public CameraSelectAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return cameraList.size();
		}

		@Override
		public Object getItem(int position) {
			return cameraList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A recycled row keeps its ViewHolder in the view tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.setting_select_front_device_item_layout, null);
				viewHolder = new ViewHolder();
				
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.device_name_tv);
				viewHolder.stateIcon = (ImageView) convertView.findViewById(R.id.select_state_icon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			Device device=(Device) getItem(position);
			if(WifiUtils.isIovConnected(device))
				viewHolder.nameText.setText(DeviceUtils.getDisplayName(device.deviceLocale, device));
			else
				viewHolder.nameText.setText(DeviceUtils.getDisplayName(device.ssid, device));
			
			// Only the row at selectedIndex gets the selected icon; every other row has its icon
			// reset, because the row may be reused.
			if(position == selectedIndex)
				viewHolder.stateIcon.setBackgroundResource(R.drawable.setting_front_carmera_selected_icon);
			else
				viewHolder.stateIcon.setBackgroundResource(R.drawable.setting_front_carmera_select_icon);
			
			return convertView;
		}
	}
	
	private static class ViewHolder{
		TextView nameText;
		ImageView stateIcon;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// The list is emptied on destroy; the adapter reads the same list.
		cameraList.clear();
		super.onDestroy();
	}
	
	@Override
	protected boolean isDeviceConnectionRequired() {
		return false;
	}
}
