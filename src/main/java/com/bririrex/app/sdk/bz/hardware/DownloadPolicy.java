package com.bririrex.app.sdk.bz.hardware;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.d.model.VConfig;

/**
 * 自动下载策略：按用户设置（wifi 下自动下载、后台运行时下载）和当前前后台状态判断能否自动下载
 */
public class DownloadPolicy {
    private final PhoneManager phone;

    public DownloadPolicy(PhoneManager phone) {
        this.phone = phone;
    }

    /** 用户打开了自动下载 */
    public boolean isDownloadAllowed() {
        VConfig config = SdkCore.getInstance().dataMgr.config;
        return config != null && config.isAutoDownFileOnWifi;
    }

    /** 现在能否自动下载：前台时看自动下载开关，后台时还要打开后台下载 */
    public boolean checkAutoDownload() {
        if (!isDownloadAllowed()) return false;
        boolean background = phone.statusMgr != null && phone.statusMgr.isBackground();
        return !background || SdkCore.getInstance().dataMgr.config.isAutoDownFileOnBgRun;
    }
}
