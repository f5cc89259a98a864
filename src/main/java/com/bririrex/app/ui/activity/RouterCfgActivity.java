/*
 * Lets the user pick a Wi-Fi network from a scan and send its SSID and password to the router
 * found from the launching intent. Scan results are filtered to drop networks whose BSSID belongs
 * to an already known router. The filtered list is kept in devices and shown through
 * DeviceListAdapter; selectedIndex marks the checked row, and selectDevice copies that row's SSID
 * into the username field. Confirming runs configRouter on a background task. The outcome arrives
 * later as router message 262914, which onMessage forwards through handler to onConfigResult. The
 * list, the adapter and the scan callback all share devices, selectedIndex and lastUsername.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.wifi.WifiHandler.ScanResultItem;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.WaitingCancelDialog;

import java.util.ArrayList;
import java.util.List;

public class RouterCfgActivity extends AbsActionbarActivity  implements MsgListener{
    /**
     * Looked up by the uuid and BSSID extras of the launching intent; it is the target handed to
     * configRouter.
     */
    private Device router;
    /**
     * SSID of the last selected row. It keeps the same network selected after a rescan and decides
     * whether an old password error still applies.
     */
    private String lastUsername = "";
    /**
     * Row whose checkbox is drawn filled; the confirm button accepts it only while it lies inside
     * devices.
     */
    private int selectedIndex = 0;
    private InputMethodManager inputMethodManager;
    private TextView confirmButton;

    private EditText pwdInput;
    private EditText usernameInput;
    private ListView devsList;

    /**
     * Current filtered scan list, replaced whole after each scan and read directly by the adapter,
     * so every replacement is followed by an adapter notify.
     */
    private List<ScanResultItem> devices;
    private LayoutInflater inflater;
    private DeviceListAdapter adapter;
    /**
     * Dialog of the running configuration task; onConfigResult acts only while it is showing.
     */
    private WaitingCancelDialog progressDialog = null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.setting_lable_device_router);
        router = SdkCore.getInstance().deviceMgr.getDevByUuidAndBssid(getIntent().getStringExtra("extra_uuid"), getIntent().getStringExtra("extra_bssid"));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.router_activity_conf_layout);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Seeds the list from the cached scan results before the views are bound, because
        // onDeviceConfirmed ends in saveRunningTime, which reads devices.
        devices = filterDevices(networkManager.controller.getScanList(), SdkCore.getInstance().deviceMgr.getDevList());
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        onDeviceConfirmed();
        checkAppInitialized();
        // Subscribes to the router message that carries the configuration result; onDestroy
        // removes the subscription.
        SdkCore.getInstance().deviceMgr.register(262914,this);

        // Starts a fresh scan whose results replace the cached list seeded above.
        startVerifyPhoneActivity();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.refresh_menu:
                // Refresh reruns the same scan task used at startup.
                startVerifyPhoneActivity();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Binds the views, attaches the adapter and then shows or hides the list for the seeded
     * devices, so devices must already be set.
     */
    private void onDeviceConfirmed() {
        confirmButton = (TextView) findViewById(R.id.confirm_button);
        pwdInput = (EditText) findViewById(R.id.pwd_input);
        usernameInput = (EditText) findViewById(R.id.username_input);
        devsList = (ListView) findViewById(R.id.devs_list);

        adapter = new DeviceListAdapter();
        devsList.setAdapter(adapter);
        // Keeps the password field in place instead of letting the keyboard open a full-screen
        // extract editor.
        pwdInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        saveRunningTime();
    }


    /**
     * Keeps each scan item whose bssid matches no bssid in existDevs: isFound starts true and
     * turns false at the first match. For example, scan [a1, b2] with existing [b2] gives [a1]. An
     * empty existDevs returns every item in scan order. The result is always a new list.
     */
    public List<ScanResultItem> filterDevices(List<ScanResultItem> originalDevs, List<Device> existDevs) {
        List<ScanResultItem> filteredDevs = new ArrayList<ScanResultItem>();
        for (ScanResultItem dev : originalDevs) {
            boolean isFound=true;
            for(Device exist:existDevs){
                isFound=!dev.bssid.equals(exist.bssid)&&isFound;
            }
            if (isFound) {
                filteredDevs.add(dev);
            }
        }
        return filteredDevs;
    }

    /**
     * When the list is non-empty, selectedIndex is 0 or an index found in the current list, so
     * selectDevice's lookup stays in range. An empty list is hidden and nothing is selected.
     */
    private void saveRunningTime() {
        if (devices.size() > 0) {
            devsList.setVisibility(View.VISIBLE);
            devsList.setSelection(0);
            selectDevice(selectedIndex);
        } else {
            devsList.setVisibility(View.GONE);
        }
    }

    /**
     * Wires row taps to selectDevice and the confirm button to the configuration task.
     */
    private void checkAppInitialized() {
        devsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectDevice(position);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                // On an empty list selectedIndex is still 0, so this bounds check is what turns a
                // confirm into the no-selection toast.
                if(selectedIndex >=0 && selectedIndex<devices.size()){
                    showWriteSettingsPrompt(selectedIndex);
                }else{
                    ToastUtil.showShortRes(R.string.device_msg_noselect);
                }
            }
        });
        final IntentFilter mWifiStateFilter = new IntentFilter();
        mWifiStateFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
    }

    /**
     * Builds the access point from the text fields rather than from the list entry, so whatever
     * SSID and password are typed are what gets sent.
     */
    protected void showWriteSettingsPrompt(int index) {
        final ScanResultItem selectedAP = new ScanResultItem();
        selectedAP.ssid = usernameInput.getText().toString();
        selectedAP.defaultKey = pwdInput.getText().toString();

        TaskExecutor.execute(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return configInBackground(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onConfigDone((Integer) result);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = new WaitingCancelDialog(RouterCfgActivity.this,
                        getString(R.string.device_con_router_confing));
                // Waiting dialog timeout of 40, the same value the scan dialog uses.
                progressDialog.setTimeout(40);
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Closing the dialog routes through onConfigResult with -1, which takes
                        // the failure branch.
                        onConfigResult(-1);
                    }
                });
            }

            protected Integer configInBackground(Object... params) {
                return SdkCore.getInstance().deviceMgr.setRouterAuth(router,selectedAP);
            }

            // 配置结果通过消息回调处理；命令未被设备接受时直接失败
            protected void onConfigDone(Integer result) {
                if (result != 0) onConfigResult(result);
            }
        });
    }

    /**
     * Example: result 0 dismisses the dialog, shows the success toast and closes the screen; any
     * other value, such as -1, shows the failure toast and stays. Once the dialog is no longer
     * showing, later results are ignored.
     */
    private void onConfigResult(int result) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            if (result == 0) {
                ToastUtil.showShortRes(R.string.device_con_router_conf_success);
               this.finish();
            } else {
                ToastUtil.showShortRes(R.string.device_con_router_conf_failed);
            }
        }
    }

    /**
     * Scans for networks in the background and replaces the list with the filtered results.
     */
    private void startVerifyPhoneActivity() {
        TaskExecutor.execute(new AsyncTask() {
            WaitingCancelDialog dialog = null;

            @Override
            protected Object doInBackground(Object[] params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onDevicesLoaded((List) result);
            }

            @Override
            protected void onPreExecute() {
                hideKeyboard();
                dialog = new WaitingCancelDialog(RouterCfgActivity.this,
                        getString(R.string.device_con_devcice_searching));
                dialog.setTimeout(40);
            }

            protected List<ScanResultItem> loadInBackground(Object... params) {
                // Runs on the worker thread with the argument 15000 and returns the raw scan list.
                return networkManager.controller.scanForNetworks(15000);
            }

            protected void onDevicesLoaded(List<ScanResultItem> result) {
                // Results are applied only if the searching dialog is still showing, so a scan
                // that finishes after the dialog has closed leaves the list unchanged.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    Logger.info("RouterCfgActivity","wifiList size:"+result.size());
                    adapter.notifyDataSetInvalidated();
                    devices = filterDevices(result, SdkCore.getInstance().deviceMgr.getDevList());
                    selectedIndex = 0;
                    // Reselects the previous network by SSID, ignoring case; the last match wins.
                    // Example: lastUsername "Home" with new list [A, home, B] gives selectedIndex
                    // 1; with no match it stays 0.
                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).ssid.equalsIgnoreCase(lastUsername)) {
                            selectedIndex = i;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    saveRunningTime();
                }
            }
        });
    }

    /**
     * Fills the username field from the chosen row and moves the checkmark. For example, tapping
     * row 2 after row 0 with a different SSID also clears the password error.
     */
    private void selectDevice(int index) {
        ScanResultItem scanResultItem = devices.get(index);
        // The password error is cleared only when a different network is chosen, so re-tapping the
        // same row keeps it.
        if (!lastUsername.equals(scanResultItem.ssid)) {
            pwdInput.setError(null);
        }
        usernameInput.setText(scanResultItem.ssid);
        lastUsername = scanResultItem.ssid;
        selectedIndex = index;

        // Redraws the rows so the filled checkbox follows selectedIndex.
        adapter.notifyDataSetChanged();
    }


    private void hideKeyboard() {
        pwdInput.setError(null);
        inputMethodManager.hideSoftInputFromWindow(pwdInput.getWindowToken(), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SdkCore.getInstance().deviceMgr.unregisterAll(this);
        // Drops queued result messages so onConfigResult is not reached after the activity is
        // destroyed.
        handler.clearMessages();
    }

    static class DeviceViewHolder {
        ImageView icon;
        TextView nameText;
    }

    /**
     * Reads devices and selectedIndex straight from the activity, so each notify shows their
     * current values without copying.
     */
    public class DeviceListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            DeviceViewHolder viewHolder = null;
            if (view == null) {
                // New rows cache their icon and text views in a holder stored as the tag; recycled
                // rows reuse it instead of looking the views up again.
                view = inflater.inflate(R.layout.device_listitem_search_line, null);
                viewHolder = new DeviceViewHolder();
                viewHolder.icon = ((ImageView) view.findViewById(R.id.dev_choice_cb));
                viewHolder.nameText = ((TextView) view.findViewById(R.id.dev_line_text));
                view.setTag(viewHolder);
            } else {
                viewHolder = (DeviceViewHolder) view.getTag();
            }

            ScanResultItem dev = devices.get(index);
            // The display name is derived from the SSID alone, with no Device passed.
            viewHolder.nameText.setText(DeviceUtils.getDisplayName(dev.ssid, (Device) null));

            if (selectedIndex == index) {
                viewHolder.icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.comm_img_checkbox_full));
            } else {
                viewHolder.icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.comm_img_checkbox_empty_gray));
            }
            return view;
        }

    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return true;
    }

    /**
     * Message what 1 carries the configuration result in obj, unboxed by the int cast.
     */
    public WeakHandler<RouterCfgActivity> handler = new WeakHandler<RouterCfgActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    RouterCfgActivity.this.onConfigResult((int)msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean onMessage(int what, Object arg) {
        switch(what){
            case 262914:
                // Wraps the listener argument as message 1 and queues it on handler, so
                // onConfigResult runs from handleMessage rather than inside the listener callback.
                Message msg = handler.obtainMessage(1,arg);
                handler.sendMessage(msg);
                break;
            default:
                break;
        }
        return false;
    }
}
