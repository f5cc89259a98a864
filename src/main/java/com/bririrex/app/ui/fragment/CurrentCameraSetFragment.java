/*
 * Lets the user choose which device acts as the front camera, from the connected device and its
 * sub-devices. onCreateView looks up the views, builds deviceList from the device manager and
 * marks the current front device as selectedIndex, then wires the confirm button. The list adapter
 * and row clicks both read and update selectedIndex. On confirm, if every device has the one model
 * name checked in checkAppInitialized, a dialog leads to saving front and master roles and then
 * rebooting each device; otherwise only the front/back roles are saved. Each save sends the role
 * to every device first, and writes the pairing to preferences only if all of them accept.
 */
package com.bririrex.app.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.devmgr.DeviceManager;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.udp.WifiUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 当前行车记录仪具体见设置页面
 */
public class CurrentCameraSetFragment extends AbsFragment {

    private String logTag = "CurrentCameraSetFragment";

    private View rootView;
    
    private ListView deviceListView;
    private Button confirmButton;
    private TextView frontCameraNameText;
    
    private DeviceManager deviceManager;
    private DeviceListAdapter deviceAdapter;
    /**
     * Holds the connected device first, then its children. The adapter rows, selectedIndex and
     * every save and reboot loop all walk this list in this order.
     */
    private List<Device> deviceList = new ArrayList<Device>();
    /**
     * Index into deviceList of the row chosen as front camera. It stays 0, the connected device,
     * when no entry equals the device manager's current front device.
     */
    private int selectedIndex = 0;
    private Context context;
    /**
     * Starts true and is cleared in checkAppInitialized as soon as any device's model name
     * differs; the confirm button uses it to pick its path.
     */
    private boolean allM6Plus=true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.setting_current_carmera_layout, null);

        // updateTitle must run first, because checkAppInitialized and setupConfirmButton use the
        // views it looks up and would find null fields otherwise.
        updateTitle();
        checkAppInitialized();
        setupConfirmButton();
        
        return rootView;
    }

    /**
     * Only looks up the three views used by the later setup steps; it sets no text.
     */
    private void updateTitle() {
        deviceListView = (ListView) rootView.findViewById(R.id.device_for_select);
        confirmButton = (Button) rootView.findViewById(R.id.btn_confirm);
        frontCameraNameText = (TextView) rootView.findViewById(R.id.front_carmera_name);
    }
    
    @Override
    protected boolean showBackButton() {
        return false;
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    private void checkAppInitialized() {
        deviceManager = SdkCore.getInstance().deviceMgr;
        // Requires a connected device with a non-null children list, since both are used directly.
        Device device = deviceManager.getCurConnectDev();
        deviceList.add(device);
        List<Device> slaveDevs = device.children;
        deviceList.addAll(slaveDevs);

        Device frontDevice = deviceManager.init();
        // indexOf returns the first equal entry, so the result is the first row matching
        // frontDevice; if none matches, selectedIndex keeps 0.
        for (Device dev : deviceList) {
            if (dev.equals(frontDevice)) {
                selectedIndex = deviceList.indexOf(dev);
            }
        }
        // The ssid is shown when isIovConnected is true for the connected device (not for
        // frontDevice), else deviceName. With no front device the connected device's own name is
        // shown, which matches the default row 0.
        if (frontDevice != null) {
            if (WifiUtils.isIovConnected(device)) {
                frontCameraNameText.setText(DeviceUtils.getDisplayName(frontDevice.ssid, device));
            } else {
                frontCameraNameText.setText(DeviceUtils.getDisplayName(frontDevice.deviceName, device));
            }
        } else {
            if (WifiUtils.isIovConnected(device)) {
                frontCameraNameText.setText(DeviceUtils.getDisplayName(device.ssid, device));
            } else {
                frontCameraNameText.setText(DeviceUtils.getDisplayName(device.deviceName, device));
            }
        }

        deviceAdapter = new DeviceListAdapter(activity);
        deviceListView.setAdapter(deviceAdapter);
        // Positions map directly to deviceList indices, since the adapter reads that list.
        // Choosing a different row moves selectedIndex and updates the front name text, and
        // notifyDataSetChanged then redraws the rows so that only the new row shows the selected
        // icon.
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != selectedIndex) {
                    selectedIndex = position;
                    Device dev = (Device) deviceAdapter.getItem(position);
                    if (WifiUtils.isIovConnected(dev)) {
                        frontCameraNameText.setText(DeviceUtils.getDisplayName(dev.ssid, dev));
                    } else {
                        frontCameraNameText.setText(DeviceUtils.getDisplayName(dev.deviceName, dev));
                    }
                }
                deviceAdapter.notifyDataSetChanged();
            }
        });
        
        // Every device must report exactly this model name. A single mismatch, such as a child of
        // another model, sends confirm down the save-only path.
        for (Device dev : deviceList) {
            if (!"BelteTix M6Plus".equals(DeviceUtils.getModelName(dev))) {
                allM6Plus = false;
            }
        }
    }

    private void setupConfirmButton() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(logTag, "isAllM6p:" + allM6Plus);
                if (allM6Plus) {
                    // 所有设备型号都是M6Plus，需要弹出dialog告知用户相关讯息
                    showRebootDialog();
                } else {
                    // 其他机型，保存后提示保存结果。
                    TaskExecutor.execute(new AsyncTask<Object, Object, Boolean>() {
                        
                        // saveFrontDevice sends one request per device, so it runs in
                        // doInBackground, and the toast is shown from onPostExecute on the main
                        // thread.
                        @Override
                        protected Boolean doInBackground(Object... params) {
                            return doWork(params);
                        }
                        
                        @Override
                        protected void onPostExecute(Boolean result) {
                            showResult(result);
                        }
                        
                        protected Boolean doWork(Object... params) {
                            boolean res = saveFrontDevice();
                            return (res);
                        }

                        protected void showResult(Boolean result) {
                            if (result) {
                                ToastUtil.showShortRes(R.string.setting_set_successed);
                            } else {
                                ToastUtil.showShortRes(R.string.setting_set_failed);
                            }
                        }

                    });
                }
            }
        });
    }

    /**
     * Nothing is sent to the devices while the dialog is open; only its confirm button starts
     * saveAndReboot.
     */
    private void showRebootDialog() {
        // The dialog is created with the hosting activity as its context.
        final TwoButtonDialog dialogView = DialogFactory.createInfoDialog(activity, getLocalizedString(R.string.setting_double_prompt_user_device_reboot));
        dialogView.cancelable = true;
        dialogView.setConfirmClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveAndReboot();
                dialogView.dismiss();
            }
        });
        dialogView.show();
    }
    
    /**
     * Runs three steps in order off the main thread: front/back roles, then master/slave roles,
     * then reboots. Each step runs only if the previous one returned true, so any failure stops
     * the chain and the toast reports failure. Roles already sent to devices in an earlier step
     * are not undone.
     */
    private void saveAndReboot() {
        TaskExecutor.execute(new AsyncTask<Object, Object, Boolean>() {

            @Override
            protected Boolean doInBackground(Object... params) {
                return doWork(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                showResult(result);
            }

            protected Boolean doWork(Object... params) {
                boolean res = saveFrontDevice();
                if (res) {
                    res = saveMainDevice();
                    if (res) {
                        return restartDevices();
                    }
                }
                return false;
            }

            protected void showResult(Boolean result) {
                if (result) {
                    ToastUtil.showShortRes(R.string.setting_set_successed);
                } else {
                    ToastUtil.showShortRes(R.string.setting_set_failed);
                }
            }

        });
    }

    /**
     * Sends "forward" to the selected device and "backside" to every other one, in list order. The
     * first nonzero faultNo returns false at once; devices earlier in the list have already been
     * given their new location, but setCurFrontDev and the preference write are skipped.
     */
    private boolean saveFrontDevice() {
        Device frontDevice = (Device) deviceAdapter.getItem(selectedIndex);
        for (Device device : deviceList) {

            String cameraDirect = "backside";
            if (frontDevice.equals(device)) {
                cameraDirect = "forward";
            }

            Response rsp = deviceManager.setWifiLocation(device, cameraDirect);
            if (rsp.faultNo != 0) {
                return false;
            }

        }
        deviceManager.setCurFrontDev(frontDevice);
        // 记录设备前后摄对应关系到sp，格式如：front_dev_id/back_dev_id

        Set<String> frontTagSet = (Set<String>) PreferenceHelper.getValue("associated_device_front_tagset", new HashSet<String>());
        if (frontTagSet == null) {
            frontTagSet = new HashSet<String>();
        }

        // Picks the device paired with the front: the first child for a dual-camera device, the
        // parent for a device where isAssociaChildSelf is true, otherwise the front device itself.
        Device backDevice;
        if (frontDevice.isDualCam()) {
            backDevice = frontDevice.children.get(0);
        } else if (frontDevice.isAssociaChildSelf()) {
            backDevice = frontDevice.getParentDevice();
        } else {
            backDevice = frontDevice;
        }
        // Keeps one direction per pair. Choosing A with back B stores "A/B" and drops "B/A" if
        // present; a self-paired device gives "A/A" for both strings, so it is removed and then
        // added back.
        String positive = frontDevice.devUuid + "/" + backDevice.devUuid;
        String negative = backDevice.devUuid + "/" + frontDevice.devUuid;
        if (frontTagSet.contains(negative)) {
            frontTagSet.remove(negative);
        }
        frontTagSet.add(positive);
        Logger.info(logTag, "after save front dev sets:" + frontTagSet.toString());
        PreferenceHelper.putValue("associated_device_front_tagset", frontTagSet);

        // 保存前后摄，成功后存储数据
        return true;
    }
    
    /**
     * Follows the same pattern as saveFrontDevice but calls setWifiRelationship, sending "master"
     * to the selected device and "slave" to the rest. It stops at the first nonzero faultNo,
     * before any preference write, and stores its pairs under a separate key in master/slave
     * order.
     */
    private boolean saveMainDevice() {
        Device mainDevice = (Device) deviceAdapter.getItem(selectedIndex);
        for (Device device : deviceList) {

            String cameraDirect = "slave";
            if (mainDevice.equals(device)) {
                cameraDirect = "master";
            }

            Response rsp = deviceManager.setWifiRelationship(device, cameraDirect);
            Logger.debug(logTag, "rsp.faultNo:" + rsp.faultNo);
            if (rsp.faultNo != 0) {
                return false;
            }
        }

        // 记录设备主从摄对应关系到sp，格式如：master_dev_id/slave_dev_id
        Set<String> mainTagSet = (Set<String>) PreferenceHelper.getValue("associated_device_main_tagset", new HashSet<String>());
        if (mainTagSet == null) {
            mainTagSet = new HashSet<String>();
        }

        // A device with no parent and no sub-devices is paired with itself, as in saveFrontDevice.
        // This path is reached only through the M6Plus reboot flow.
        Device slaveDevice = null;
        if (mainDevice.isDualCam()) {
            slaveDevice = mainDevice.children.get(0);
        } else if (mainDevice.isAssociaChildSelf()) {
            slaveDevice = mainDevice.getParentDevice();
        } else {
            slaveDevice = mainDevice;
        }
        String positive = mainDevice.devUuid + "/" + slaveDevice.devUuid;
        String negative = slaveDevice.devUuid + "/" + mainDevice.devUuid;
        if (mainTagSet.contains(negative)) {
            mainTagSet.remove(negative);
        }
        mainTagSet.add(positive);
        Logger.info(logTag, "after save main dev sets:" + mainTagSet.toString());
        PreferenceHelper.putValue("associated_device_main_tagset", mainTagSet);

        // 保存主从摄，成功后存储数据
        return true;
    }
    
    /**
     * Each device is rebooted in list order. A nonzero faultNo is retried once right away; if the
     * retry also fails this returns false, otherwise it returns true after every device accepts.
     */
    private boolean restartDevices() {
        for (Device device : deviceList) {
            Response rsp = deviceManager.reboot(device);
            // 重启失败时重试
            if (rsp.faultNo != 0) {
                rsp = deviceManager.reboot(device);
                if (rsp.faultNo != 0) {
                    // Stops here, so later devices in the list get no reboot request while earlier
                    // ones already got one.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Keeps a row's name and icon views in the row's tag, so recycled rows skip findViewById.
     */
    private static class DeviceViewHolder {
        TextView nameText;
        ImageView stateIcon;
    }

    /**
     * Reads deviceList and selectedIndex straight from the fragment, so the fragment must call
     * notifyDataSetChanged after changing either of them.
     */
    private class DeviceListAdapter extends BaseAdapter {

        private Context context;

        public DeviceListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return deviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return deviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceViewHolder viewHolder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.setting_select_front_device_item_layout, null);
                viewHolder = new DeviceViewHolder();
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.device_name_tv);
                viewHolder.stateIcon = (ImageView) convertView.findViewById(R.id.select_state_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DeviceViewHolder) convertView.getTag();
            }

            // Uses the same ssid-or-deviceName rule as the front name text, but tests the row's
            // own device.
            Device device = (Device) getItem(position);
            if (WifiUtils.isIovConnected(device)) {
                viewHolder.nameText.setText(DeviceUtils.getDisplayName(device.ssid, device));
            } else {
                viewHolder.nameText.setText(DeviceUtils.getDisplayName(device.deviceName, device));
            }

            // Only the row at selectedIndex gets the selected icon. The else branch resets
            // recycled rows to the unselected icon, so a stale icon is never kept.
            if (position == selectedIndex) {
                viewHolder.stateIcon.setBackgroundResource(R.drawable.setting_front_carmera_selected_icon);
            } else {
                viewHolder.stateIcon.setBackgroundResource(R.drawable.setting_front_carmera_select_icon);
            }

            return convertView;
        }

    }

    @Override
    public String getTitle() {
        return getLocalizedString(R.string.setting_double_currentFollow_front_carmera_title);
    }

}
