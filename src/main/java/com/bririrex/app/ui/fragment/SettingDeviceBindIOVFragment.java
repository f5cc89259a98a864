/*
 * Sends the SSID, password and verification code typed by the user to the device as one JSON
 * command when the save menu item is pressed. If the device reports no fault, it marks the
 * device's params as bound. The device must be supplied through onDataError before saving, and the
 * loading dialog opened in onPreExecute is kept in waitDialog so that handleResult can close it.
 */
package com.bririrex.app.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.command.CameraCommand;
import com.bririrex.app.sdk.command.RemoteOptor;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingDeviceBindIOVFragment extends AbsFragment{
	private View rootView;
	private EditText ssidEdit;
	private EditText passwordEdit;
	private EditText verCodeEdit;
	private Device device;
	private LoadingDialog waitDialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.setting_fragment_device_bind_iov_layout, null);
		updateTitle();
		return rootView;
	}

	/**
	 * Despite its name, it only binds the three edit fields, so it must run after rootView is
	 * inflated.
	 */
	private void updateTitle(){
		ssidEdit = (EditText) rootView.findViewById(R.id.et_ssid);
		passwordEdit = (EditText) rootView.findViewById(R.id.et_password);
		verCodeEdit = (EditText) rootView.findViewById(R.id.et_ver_code);
	}

	@Override
	protected boolean isLoginRequired() {
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_save, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_save_btn:
				checkAppInitialized();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * Runs the bind request; it does not check initialization.
	 */
	private void checkAppInitialized(){
		TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {

			@Override
			protected Integer doInBackground(Object... params) {
				return sendRequest(params);
			}

			@Override
			protected void onPostExecute(Integer result) {
				handleResult(result);
			}

			@Override
			protected void onPreExecute() {
				waitDialog = LoadingDialog.create(getActivity(), getLocalizedString(R.string.comm_waiting));
				waitDialog.show();
			}

			protected Integer sendRequest(Object... params) {

				JSONObject datas = new JSONObject();
				try {
					// All three values are trimmed. A JSONException is only logged, and the
					// command is still sent with whatever fields were added.
					datas.put("ssid",ssidEdit.getText().toString().trim());
					datas.put("password",passwordEdit.getText().toString().trim());
					datas.put("verification",verCodeEdit.getText().toString().trim());
				} catch (JSONException e) {
					Logger.error("SettingDeviceBindIOVFragment",e.toString());
				}
				return RemoteOptor.execute(device, CameraCommand.DEV_GET_BANMASYNC,datas).faultNo;
			}

			protected void handleResult(Integer result) {
				waitDialog.dismiss();
				// A fault number of 0 means success: the device is marked bound and the action bar
				// is restored. Any other value only shows a failure toast.
				if (result == 0) {
					device.params.iovBound = true;
					ToastUtil.showShort(getLocalizedString(R.string.comm_msg_save_success));
					restoreActionBar();
				} else {
					ToastUtil.showShort(getLocalizedString(R.string.comm_msg_save_failed));
				}
			}
		});
	}

	@Override
	public String getTitle() {
			return getLocalizedString(R.string.iov_bind_cam);
	}

	@Override
	public void onDataError(Object data) {
		// The incoming object is cast to Device and becomes the target of the next bind request.
		this.device = (Device) data;
	}
}
