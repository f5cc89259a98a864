package com.bririrex.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.activity.DeviceSearchActivity;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.activity.PwdInputActivity;
import com.bririrex.app.ui.helper.DeviceConnector;
import com.bririrex.app.ui.widget.dialog.ValueFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera tab of the main screen: the user's cameras; a tap connects to one and opens its live
 * view (or the password screen when the camera refuses the password), the empty view and the
 * tab's add item (action_add_camera, which MainActivity handles) open the device search
 * (request 6, whose result MainActivity routes back through onDeviceSearchResult).
 */
public class CamerasFragment extends AbsTabFragment implements AdapterView.OnItemClickListener {
    /** Set when the user asks to play; DeviceConnector then checks for a camera update once. */
    public static boolean isUserClickPlayBtn = false;
    public static boolean checkUpdateRequested = false;

    private final List<Device> devices = new ArrayList<Device>();
    private ArrayAdapter<String> adapter;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.cameras_fragment_layout, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.camera_list);
        emptyView = rootView.findViewById(R.id.camera_add_layout);
        adapter = new ArrayAdapter<String>(getContext(), R.layout.comm_spinner_simple_item, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivityForResult(new Intent(getActivity(), DeviceSearchActivity.class), 6);
            }
        });
        refreshDevices();
        return rootView;
    }

    /** Reloads the camera list from the device manager. */
    private void refreshDevices() {
        if (adapter == null) return;
        devices.clear();
        List<Device> list = SdkCore.getInstance().deviceMgr.getDevList();
        if (list != null) devices.addAll(list);
        adapter.clear();
        for (Device dev : devices) {
            adapter.add(StringUtils.isEmpty(dev.displayName) ? dev.deviceName : dev.displayName);
        }
        emptyView.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Device dev = devices.get(position);
        isUserClickPlayBtn = true;
        DeviceConnector.connectDevice(getActivity(), dev, new ValueFilter() {
            @Override
            public boolean accept(Object level, boolean fromUser) {
                // level is the connect error (0 when connected). A password that the camera or its
                // Wi-Fi refused opens the password screen, which plays the live view (1) once it
                // connects.
                int error = (Integer) level;
                if (activity != null && !activity.isFinishing() && (error == 0 || error == 131332 || error == 65794)) {
                    Intent intent = new Intent(activity, error == 0 ? LivePlayerActivity.class : PwdInputActivity.class);
                    intent.putExtra("extra_uuid", dev.devUuid);
                    intent.putExtra("extra_bssid", dev.bssid);
                    intent.putExtra("key_into_view", 1);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                }
                return error == 0;
            }
        }, true, true);
    }

    @Override
    public void onTabAppear(boolean visible) {
        if (visible) refreshDevices();
    }

    @Override
    public void onDeviceSearchResult(Intent data) {
        checkUpdateRequested = data != null;
        refreshDevices();
    }

    @Override
    public void onDeviceMsg(Object data) {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                refreshDevices();
            }
        });
    }

    @Override
    public int getMenuRes() {
        return R.menu.menu_action_add_camera;
    }

    @Override
    public void prepareTabMenu(Menu menu, boolean visible) {
        menu.findItem(R.id.action_add_camera).setVisible(visible);
    }

    @Override
    public String getTitle() {
        return getLocalizedString(R.string.main_fragment_cameras);
    }
}
