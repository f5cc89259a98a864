package com.bririrex.app.sdk.bz.ap.service;

import android.content.Context;

import com.bririrex.app.sdk.bz.ap.dao.ApDao;
import com.bririrex.app.sdk.bz.ap.model.ApInfo;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.service.AbsService;

/**
 * 摄像头热点服务：连接设备后记录其热点信息
 */
public class ApService extends AbsService {
    public ApDao apDao = new ApDao();

    public ApService(Context context) {
        super(context);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRelease() {
    }

    /** 用设备当前的 ssid 更新其热点记录 */
    public void sync(Device device) {
        if (device == null || device.bssid == null) return;
        ApInfo ap = new ApInfo();
        ap.bssid = device.bssid;
        ap.ssid = device.ssid;
        ap.displayName = DeviceUtils.getDisplayName(device.ssid, device);
        apDao.update(ap);
    }
}
