/*
 * Plain settings record written and read by VConfigDao and held by VConfigManager. The field
 * defaults are the values a newly inserted row receives.
 */
package com.bririrex.app.sdk.bz.d.model;

import com.bririrex.app.sdk.GlobalConfig;

public class VConfig {
    /**
     * -1 until the object is filled from a stored row; updates keyed on -1 match nothing.
     */
    public int id = -1;
    public String language = null;
    public String country = null;
    /**
     * The default comes from GlobalConfig.supportsSpecial at construction time.
     */
    public boolean isAutoDownFileOnWifi = GlobalConfig.supportsSpecial; // 是否自动下载数据
    public boolean isAutoDownFileOnBgRun = false; // APP切换到后台运行时是否自动下载数据
    public boolean isShowPlayerDial = true; // 是否显示播放画面仪表盘
    public long appStorageSize = 500L;
    /**
     * VConfigDao neither writes nor reads this field, so loaded objects always keep 100.
     */
    public long minFreeSpace = 100L; // 手机剩余空间低于此值(MB)时清空缓存
    public String appStoragePath = null;
    public boolean isDownFull1080p = false;
    public int isSupportNativePlay = -1;
    public boolean isSupportThumb = false;
    public int appUseTimes = 0; // app使用次数
    public int crashNum = 0; //崩溃次数
    public boolean autoWifiCtrl = true;
    public boolean allowCollectData = true; //是否允许收集汽车数据
    public boolean allowCollectDataAlt = false; //是否允许收集汽车数据(备用值)

    @Override
    public String toString() {
        // minFreeSpace and both collect-data flags are left out of this text.
        return "VConfig [id=" + id + ", language=" + language + ", country=" + country + ", isAutoDownFileOnWifi="
                + isAutoDownFileOnWifi + ", isAutoDownFileOnBgRun=" + isAutoDownFileOnBgRun + ", isShwoPlayerDial="
                + isShowPlayerDial + ", appStorageSize=" + appStorageSize + ", appStoragePath=" + appStoragePath
                + ", isDownFull1080p=" + isDownFull1080p + ", isSupportNativePlay=" + isSupportNativePlay
                + ", isSupportThumb=" + isSupportThumb + ", appUseTimes=" + appUseTimes + ", crashNum=" + crashNum +", autoWifiCtrl=" + autoWifiCtrl +"]";
    }

}
