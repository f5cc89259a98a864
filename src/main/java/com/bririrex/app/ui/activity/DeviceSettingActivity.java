package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.ui.fragment.AbsFragment;
import com.bririrex.app.ui.fragment.CurrentCameraSetFragment;
import com.bririrex.app.ui.fragment.SettingDeviceAccountFragment;
import com.bririrex.app.ui.fragment.SettingDeviceAdvancedFragment;
import com.bririrex.app.ui.fragment.SettingDeviceBindIOVFragment;

/**
 * Settings of one camera ("extra_uuid", "extra_bssid"): its setting pages (advanced, Wi-Fi name,
 * Wi-Fi password, IOV binding, front camera) and the router setup. "key_setting_h265" opens the
 * advanced page at once (the players send the user there to switch H.265).
 */
public class DeviceSettingActivity extends AbsActionbarActivity implements AdapterView.OnItemClickListener {
    static final int[] TITLES = {R.string.setting_title_advanced, R.string.setting_title_camera_authname,
            R.string.setting_title_camera_password, R.string.iov_bind_cam,
            R.string.setting_double_currentFollow_front_carmera_title, R.string.setting_lable_device_router};
    private Device device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.activity_title_device_account_setting);
        setContentView(R.layout.setting_entry_list_layout);
        device = SdkCore.getInstance().deviceMgr.getDevByUuidAndBssid(
                getIntent().getStringExtra("extra_uuid"), getIntent().getStringExtra("extra_bssid"));
        if (device == null) {
            finish();
            return;
        }
        ListView list = (ListView) findViewById(R.id.setting_entry_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.comm_spinner_simple_item);
        for (int title : TITLES) adapter.add(getString(title));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        if (getIntent().getBooleanExtra("key_setting_h265", false)) {
            onItemClick(list, null, 0, 0);
        }
    }

    AbsFragment createPage(int position) {
        switch (position) {
            case 0: {
                SettingDeviceAdvancedFragment page = new SettingDeviceAdvancedFragment();
                page.onDataError(device);
                return page;
            }
            case 1:
            case 2: {
                SettingDeviceAccountFragment page = new SettingDeviceAccountFragment();
                page.setDeviceAndMode(device, position == 1 ? "setting_username" : "setting_password");
                return page;
            }
            case 3: {
                SettingDeviceBindIOVFragment page = new SettingDeviceBindIOVFragment();
                page.onDataError(device);
                return page;
            }
            case 4:
                return new CurrentCameraSetFragment();
            default:
                return null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AbsFragment page = createPage(position);
        if (page == null) {
            Intent intent = new Intent(this, RouterCfgActivity.class);
            intent.putExtra("extra_uuid", device.devUuid);
            intent.putExtra("extra_bssid", device.bssid);
            startActivity(intent);
        } else {
            SlideSettingActivity.showPage(this, page);
        }
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                findViewById(R.id.setting_container).setVisibility(View.GONE);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
}
