package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.wifi.WifiHandler.ScanResultItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the Wi-Fi networks for cameras not yet added; a tap adds the chosen camera (with the
 * scan's bssid and Wi-Fi name) and returns its "extra_uuid" and "extra_bssid" with RESULT_OK.
 */
public class DeviceSearchActivity extends AbsActionbarActivity implements AdapterView.OnItemClickListener {
    private final List<ScanResultItem> found = new ArrayList<ScanResultItem>();
    private ArrayAdapter<String> adapter;
    private TextView headView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comm_list_layout);
        headView = (TextView) findViewById(R.id.comm_list_head);
        ListView list = (ListView) findViewById(R.id.comm_list);
        adapter = new ArrayAdapter<String>(this, R.layout.comm_spinner_simple_item);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        headView.setText(R.string.device_con_devcice_searching);
        TaskExecutor.execute(new AsyncTask<Object, Integer, List<ScanResultItem>>() {
            @Override
            protected List<ScanResultItem> doInBackground(Object... params) {
                return networkManager.controller.scanForNetworks(15000);
            }

            @Override
            protected void onPostExecute(List<ScanResultItem> result) {
                showCameras(result, SdkCore.getInstance().deviceMgr.getDevList());
            }
        });
    }

    /** Keeps the camera networks whose bssid is not one of the added devices'. */
    static List<ScanResultItem> filterCameras(List<ScanResultItem> scan, List<Device> added) {
        List<ScanResultItem> cameras = new ArrayList<ScanResultItem>();
        if (scan == null) return cameras;
        for (ScanResultItem item : scan) {
            if (!DeviceUtils.isMatch(StringUtils.trimQuotes(item.ssid), "")) continue;
            boolean known = false;
            if (added != null) {
                for (Device dev : added) known |= item.bssid != null && item.bssid.equals(dev.bssid);
            }
            if (!known) cameras.add(item);
        }
        return cameras;
    }

    void showCameras(List<ScanResultItem> scan, List<Device> added) {
        found.clear();
        found.addAll(filterCameras(scan, added));
        adapter.clear();
        for (ScanResultItem item : found) adapter.add(item.ssid);
        headView.setText(found.isEmpty() ? getString(R.string.device_msg_noselect) : "");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ScanResultItem item = found.get(position);
        TaskExecutor.execute(new AsyncTask<Object, Integer, Device>() {
            @Override
            protected Device doInBackground(Object... params) {
                List<Device> devices = networkManager.searchDevice(false, item);
                if (devices.isEmpty()) return null;
                Device dev = devices.get(0);
                dev.bssid = item.bssid;
                dev.ssid = item.ssid;
                return SdkCore.getInstance().deviceMgr.addDevice(dev) == 0 ? dev : null;
            }

            @Override
            protected void onPostExecute(Device dev) {
                if (dev == null) {
                    headView.setText(R.string.comm_msg_net_connected_fail);
                    return;
                }
                Intent data = new Intent();
                data.putExtra("extra_uuid", dev.devUuid);
                data.putExtra("extra_bssid", dev.bssid);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
}
