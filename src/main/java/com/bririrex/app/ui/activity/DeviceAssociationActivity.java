/*
 * Abstract base for screens tied to one device: as a CommandCallback, its onSuccess closes the
 * screen with a disconnect toast when the reported device matches the one the subclass returns
 * from onDeviceConfirmed. onCreate adds it as a device state listener, and onDestroy removes it
 * with removeDeviceStateListener.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device3.CommandCallback;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.ui.helper.ToastUtil;

import java.text.MessageFormat;

public abstract class DeviceAssociationActivity extends AbsActionbarActivity implements CommandCallback {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkCore.getInstance().deviceMgr.addDeviceStateListener(this);
    }
    
    @Override
    public void onSuccess(final Device device) {
        // The match uses devUuid, ignoring case; a null device or a null subclass device means
        // nothing happens.
        if (device != null && onDeviceConfirmed() != null && device.devUuid.equalsIgnoreCase(onDeviceConfirmed().devUuid)) {
            // The toast and finish are posted to the UI thread, because the callback's thread is
            // not fixed here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showLong(MessageFormat.format(getString(R.string.device_msg_disconncet), device.getDisplayHost()));
                    finish();
                }
            });
        }
    }
    
    public abstract Device onDeviceConfirmed();
    
    @Override
    public void onFailure(Device device) {
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SdkCore.getInstance().deviceMgr.removeDeviceStateListener(this);
    }
}
