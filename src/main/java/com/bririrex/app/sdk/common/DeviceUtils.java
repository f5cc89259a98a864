package com.bririrex.app.sdk.common;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.utils.function.FunctionRegistry;

import java.util.Locale;

/**
 * 设备名称与设备能力。能力按设备型号从功能配置（assets/function，FunctionRegistry中以型号为mode）读取：
 * 型号配置了该功能且启用时为true，否则为false。
 */
public class DeviceUtils {
    /** 默认给设备热点名加的前缀 */
    public static final String DEFAULT_PREFIX = "vyou_";
    /** 画质切换后需间隔的时间 */
    public static final long QUALITY_SWITCH_INTERVAL_MS = 3000L;
    /** 设备对时的最小间隔 */
    public static final long SYNC_TIME_INTERVAL_MS = 24 * 3600 * 1000L;

    private static long qualitySwitchTime;

    /* ---------- 名称 ---------- */

    /** 热点名去掉当前版本认可的品牌前缀后的显示名；ssid为空时用设备bssid */
    public static String getDisplayName(String ssid, Device device) {
        if (ssid == null || ssid.isEmpty()) return device == null || device.bssid == null ? "" : device.bssid;
        String lower = ssid.toLowerCase(Locale.US);
        for (String p : GlobalConfig.variant.tagPrefixes) {
            if (!"*".equals(p) && lower.startsWith(p.toLowerCase(Locale.US)) && ssid.length() > p.length()) {
                return ssid.substring(p.length());
            }
        }
        return ssid;
    }

    /** 显示名转回热点名：没有品牌前缀时加上默认前缀（noPrefix版本不加） */
    public static String toSsid(String name, Device device) {
        if (name == null) return null;
        if (GlobalConfig.noPrefix || !getDisplayName(name, device).equals(name)) return name;
        return DEFAULT_PREFIX + name;
    }

    /** 热点名带有当前版本认可的品牌前缀（prefix非空时还须以它开头） */
    public static boolean isMatch(String ssid, String prefix) {
        if (ssid == null) return false;
        if (prefix != null && !prefix.isEmpty() && !ssid.toLowerCase(Locale.US).startsWith(prefix.toLowerCase(Locale.US))) return false;
        for (String p : GlobalConfig.variant.tagPrefixes) {
            if ("*".equals(p) || ssid.toLowerCase(Locale.US).startsWith(p.toLowerCase(Locale.US))) return true;
        }
        return false;
    }

    /** 应用自己添加的设备网络（带默认前缀） */
    public static boolean isSpecialSsid(String ssid) {
        return ssid != null && ssid.toLowerCase(Locale.US).startsWith(DEFAULT_PREFIX);
    }

    /* ---------- 型号 ---------- */

    public static String formatModel(String model) {
        return model == null ? "" : model.trim();
    }

    public static String getModelName(Device device) {
        return device == null ? "" : formatModel(device.model);
    }

    /** 型号标记：型号中第一个'_'前的部分，无则为空 */
    public static String getModelTag(String model) {
        model = formatModel(model);
        int i = model.indexOf('_');
        return i <= 0 ? "" : model.substring(0, i);
    }

    private static boolean has(String model, String function) {
        return FunctionRegistry.contains(formatModel(model), function);
    }

    private static boolean has(Device device, String function) {
        return device != null && has(device.model, function);
    }

    /** 1车机型，0普通记录仪 */
    public static int getDeviceType(String model) { return has(model, "device_type_car") ? 1 : 0; }
    public static int getModelType(Object deviceBase) { return deviceBase instanceof Device ? getDeviceType(((Device) deviceBase).model) : 0; }
    /** 1带运动数据（SR）的型号 */
    public static int getSportDataType(String model) { return has(model, "function_sport_data") ? 1 : 0; }
    /** 1单镜头 */
    public static int getLensType(String model) { return has(model, "function_single_lens") ? 1 : 0; }

    public static boolean isModelTypeA(String model) { return has(model, "model_type_a"); }
    public static boolean isModelTypeB(String model) { return has(model, "model_type_b"); }
    public static boolean isModelTypeC(String model) { return has(model, "model_type_c"); }
    public static boolean isFlaggedModel(String model) { return has(model, "model_flagged"); }
    public static boolean isModelExcluded(String model) { return has(model, "function_track_sync_excluded"); }
    public static boolean isSpecialModel(String model) { return has(model, "model_special"); }
    public static boolean isSpecialType(String model) { return has(model, "model_special_type"); }
    public static boolean isSupportDataNet(String model) { return has(model, "function_data_net"); }
    public static boolean isSupportedModel(String model) { return has(model, "function_supported_model"); }
    public static boolean needsVersionCheck(String model) { return has(model, "function_version_check"); }

    /* ---------- 设备能力 ---------- */

    public static boolean isDdpDevice(Device d) { return has(d, "device_ddp"); }
    public static boolean isLite(Device d) { return has(d, "device_lite"); }
    public static boolean isMiniOne(Device d) { return has(d, "device_mini_one"); }
    public static boolean isRemote(Device d) { return has(d, "device_remote"); }
    public static boolean isMultiLens(Device d) { return has(d, "function_multi_lens"); }
    public static boolean isMultiSideSupported(Device d) { return has(d, "function_multi_side"); }
    public static boolean isCaptureUnsupported(Device d) { return has(d, "function_capture_unsupported"); }
    public static boolean isFrequencySwitchable(Device d) { return has(d, "function_frequency_switch"); }
    public static boolean isGlobalDownloadEnabled(Device d) { return has(d, "function_global_download"); }
    public static boolean isPlaybackQualityLocked(Device d) { return has(d, "function_playback_quality_locked"); }
    public static boolean isTrackSkipped(Device d) { return has(d, "function_track_skipped"); }
    public static boolean isUpdateDisabled(Device d) { return has(d, "function_update_disabled"); }
    public static boolean keepsSuperDownload(Device d) { return has(d, "function_keep_super_download"); }
    public static boolean showsPlaybackDuration(Device d) { return has(d, "function_playback_duration"); }
    public static boolean supportsModeSwitch(Device d) { return has(d, "function_mode_switch"); }
    public static boolean supportsMultiThread(Device d) { return has(d, "function_multi_thread_download"); }
    /** 使用第3版ddp协议的设备 */
    public static boolean needsDdpV3(Device d) { return has(d, "device_ddp_v3"); }
    public static boolean isApiFeatureRestricted(Device d) { return has(d, "function_api_restricted"); }

    /** 多镜头设备切换画质后需等待一段时间才能再切换 */
    public static boolean canSwitchQuality(Device d) {
        return !isMultiLens(d) || System.currentTimeMillis() - qualitySwitchTime >= QUALITY_SWITCH_INTERVAL_MS;
    }

    public static void setQualitySwitchTime(long time) {
        qualitySwitchTime = time;
    }

    /** 距上次对时超过一天 */
    public static boolean needSyncTime(Device d) {
        long last = (Long) PreferenceHelper.getValue("device_sync_time_taglong", 0L);
        return System.currentTimeMillis() - last >= SYNC_TIME_INTERVAL_MS;
    }

    public static void saveSyncTime(long time) {
        PreferenceHelper.putValue("device_sync_time_taglong", time);
    }

    /** 当前版本支持的设备功能（地图、分享、推送等SDK）是否可用 */
    public static boolean isDeviceSupported() {
        return FunctionRegistry.isFunctionEnabled("app", "function_device_support");
    }
}
