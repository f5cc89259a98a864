/*
 * Holds process-wide static configuration for the app: the selected product variant, region and
 * map flags, debug switches, the length unit and many per-feature toggles. initialize(Context)
 * fills most of it once at startup: it guesses mainland China from the default time zone,
 * initializes the preference, time-format, phone-model and transport helpers, then reads the
 * custom_make_cfg asset to pick the variant, debug and player-log flags and an optional language
 * list, and finally loads the function registry and the stored length unit. The feature queries
 * read this state afterwards, most of them combining membership of variant in a fixed AppVariant
 * array with a FunctionRegistry lookup, so calling them before initialize sees only static
 * defaults. AppVariant constants are mutable: initialize may rewrite the chosen constant's product
 * id, languages and locale, and every later reader of that constant sees the change.
 */
package com.bririrex.app.sdk;

import android.content.Context;

import com.bririrex.app.sdk.bz.device2.PhoneBrand;
import com.bririrex.app.sdk.map.coord.PlayServicesChecker;
import com.bririrex.app.sdk.bz.usermgr.ServerApiConfig;
import com.bririrex.app.sdk.player.PlayerConfig;
import com.bririrex.app.sdk.service.locale.LanguageMgr;
import com.bririrex.app.sdk.service.locale.VTimeFormat;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.sync.SyncConfig;
import com.bririrex.app.sdk.transport.config.TransportConfig;
import com.bririrex.app.sdk.transport.core.setup.TransportSetup;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.function.FunctionRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

public class GlobalConfig {
    /* 界面方向: landspace / portrait / 空 */
    public static String orientation;
    public static boolean enabled = false;
    /** beta 版本 **/
    public static boolean beta = false;
    /** 开放给开发者使用的 **/
    public static boolean developers = false;
    /** 是否弹出流量卡激活对话框（开启时不做流量提醒） */
    public static boolean activationDialogEnabled = false;
    
    /** 调试版本 **/
    public static boolean debugBuild = developers;
    /** 调试模式 **/
    public static boolean debugMode = debugBuild;
    
    // is overseas version
    public static boolean overseas = true;
    // 使用谷歌地图
    public static boolean googleMap = overseas;
    public static boolean defaultOn = true;
    
    /**
     * Shared default prefix list; BelteTix, BelteTix_Car, Youmera, Autoculus, Custom_chery and
     * Custom_saic all hold this same array instance, so changing an element here changes it for
     * all of them.
     */
    public static final String[] tagPrefixes = {
        "vyou_", "philips_", "lifeng_", "ne_", "fpv_", "skyworth_", "fq01_", "roadeyes_",
        "volvo_", "dvr_", "wi-fi_", "wifi_", "kekejl_", "dvr-", "iov_", "beltetix_", "saic motor hdvr_",
        "盯盯拍", "youmera_", "sst_"};
    
    /**
     * Computed once when the class loads; initialize never reassigns it, so a lan entry in
     * custom_make_cfg changes only variant.locale, while isChineseMainland, isChineseMainlandOnly
     * and isLocaleCheckNoop keep reading this field.
     */
    public static Locale locale = LanguageMgr.pickLocale(LanguageMgr.getSupportedLanguages());

    /* 当前定制版本 */
    public static AppVariant variant = AppVariant.BelteTix;
    /* 是否是pad */
    public static boolean isPad = true;
    /**
     * Only initialize writes this, setting it to true for mfg beltetix or beltetix_overseas;
     * nothing shown sets it back to false.
     */
    public static boolean beltetixOverseas = false;
    /* 是否是93定制版本 */
    public static boolean isCustom93 = false;
    public static boolean isMomentEdition = true;
    // 0: Metric, 1: Imperial
    private static int lengthUnit = 0;

    // 客户类型, 自有为0, 其它非0
    public static int customerType = 1;
    // 是否不加默认前缀
    public static boolean noPrefix = false;
    /**
     * Evaluated once during static setup from the value noPrefix has at that moment, so assigning
     * noPrefix later does not change this prefix.
     */
    private static final String defaultPrefix = noPrefix ? "" : "vyou_";

    /**
     * Starts true; initialize clears it for the eroad, dod, ne, cameranow, fpvcam, gazer and
     * ddp_car mfg values and nothing shown sets it back.
     */
    public static boolean supportsSpecial = true;
    
    public static int roadeyesOnlyUnused = -1;

    /**
     * Each constant carries a base product id, its language tags, a locale and a tag prefix array;
     * the fields are non-final, so initialize tailors the selected constant in place rather than
     * picking a new object.
     */
    public enum AppVariant {
        BelteTix("camera_app_android", new String[] {"zh_CN"}, null, GlobalConfig.tagPrefixes),
        BelteTix_Car("camera_app_android_car", new String[] {"zh_CN"}, null,
            GlobalConfig.tagPrefixes),
        /**
         * Every constant passes a null locale, so all of them start with GlobalConfig.locale;
         * those not listed on the tagPrefixes field get their own smaller prefix arrays.
         */
        Youmera("camera_app_android_youmera", new String[] {"en_US"}, null,
            GlobalConfig.tagPrefixes), Autoculus("camera_app_android_autoculus",
            new String[] {"en_US"}, null, GlobalConfig.tagPrefixes), Custom_DOD(
            "camera_app_android_dod", new String[] {"en_US"}, null, new String[] {"*"}), Custom_eroad(
            "camera_app_android_eroad", new String[] {"en_US"}, null, new String[] {
                "vyou_", "lifeng_"}), Custom_NE("camera_app_android_nine_eagles",
            new String[] {"zh_CN"}, null, new String[] {"ne_", "fpv_"}), Custom_kupai(
            "camera_app_android_kupai", new String[] {"zh_CN"}, null, new String[] {"skyworth_"}), Custom_philips(
            "camera_app_android_philips", new String[] {"zh_CN"}, null, new String[] {"philips_"}), Custom_roadeyes(
            "camera_app_android_roadeyes", new String[] {"en_US"}, null, new String[] {
                "roadeyes_", "vyou_"}), Custom_volvo("camera_app_android_volvo",
            new String[] {"zh_CN"}, null, new String[] {"volvo_"}), Custom_gazer(
            "camera_app_android_gazer", new String[] {"ru_RU"}, null, new String[] {
                "vyou_", "wi-fi_", "wifi_"}), Custom_halo("camera_app_android_halo",
            new String[] {"en_US"}, null, new String[] {"vyou_", "wifi_"}), Custom_trendvision(
            "camera_app_android_trendvision", new String[] {"ru_RU"}, null, new String[] {
                "vyou_", "wi-fi_", "wifi_"}), Custom_silent_witness(
            "camera_app_android_silent_witness", new String[] {"en_US"}, null, new String[] {
                "vyou_", "wi-fi_", "wifi_"}), Custom_kpt_860("camera_app_android_kpt_860",
            new String[] {"en_US"}, null, new String[] {"vyou_", "wi-fi_", "wifi_"}), Custom_kedie(
            "camera_app_android_kedie", new String[] {"zh_CN"}, null, new String[] {"vyou_", "dvr-", "dvr"}), Custom_kedie_neutral(
            "camera_app_android_kedie_neutral", new String[] {"zh_CN"}, null, new String[] {
                "vyou_", "dvr-", "dvr"}), Custom_chery("camera_app_android_chery",
            new String[] {"zh_CN"}, null, GlobalConfig.tagPrefixes), Custom_saic(
            "camera_app_android_asic", new String[] {"zh_CN"}, null, GlobalConfig.tagPrefixes);
        /**
         * Changed only through setProductId; getBaseId returns the current value, so after a
         * rewrite the id the constant was declared with is no longer reachable.
         */
        private String productId;
        public String[] languages;
        public Locale locale;
        public String[] tagPrefixes;
        
        /**
         * Null or empty languages fall back to the full list from LanguageMgr and a null locale
         * falls back to GlobalConfig.locale; every constant declared here supplies a non-empty
         * language array, so only the locale fallback is taken.
         */
        private AppVariant(String productId, String[] languages, Locale locale,
                           String[] tagPrefixes) {
            this.productId = productId;
            if (languages != null && languages.length != 0)
                this.languages = languages;
            else {
                ArrayList<String> supported = LanguageMgr.getSupportedLanguages();
                this.languages = supported.toArray(new String[supported.size()]);
            }
            if (locale == null) {
                // When GlobalConfig's static setup first loads this enum at the variant field,
                // locale and tagPrefixes are declared above that field and already set; moved
                // below it, the constructors would read null.
                this.locale = GlobalConfig.locale;
            }
            else {
                this.locale = locale;
            }
            this.tagPrefixes = tagPrefixes;
        }

        /**
         * beta is read on every call, so the id follows it immediately; e.g. BelteTix after mfg
         * beltetix with beta true gives camera_app_android_overseas_beta.
         */
        public String getFullId() {
            return beta ? productId + "_beta" : productId;
        }

        public String getBaseId() {
            return productId;
        }

        /**
         * Mutates the shared enum constant, so the new id is seen through every reference to that
         * constant for the rest of the process.
         */
        private void setProductId(String productId) {
            this.productId = productId;
        }
    }

    /* 是否是车联版本 */
    public static boolean isBeltetixCar() {
        return variant == AppVariant.BelteTix_Car;
    }
    public static boolean isGazer() {
        return variant == AppVariant.Custom_gazer;
    }

    public static boolean isRoadeyes() {
        return variant == AppVariant.Custom_roadeyes;
    }

    public static boolean isVolvo() {
        return variant == AppVariant.Custom_volvo;
    }

    /**
     * Feature gates below return true outright when the current variant appears in their array;
     * the arrays are public and non-final, so reassigning one changes its gate at runtime.
     */
    public static AppVariant[] mainVariants = {AppVariant.BelteTix, AppVariant.Custom_roadeyes,
        AppVariant.BelteTix_Car};

    public static AppVariant[] mainVariantsWithVolvo = {AppVariant.BelteTix, AppVariant.Custom_roadeyes,
        AppVariant.Custom_volvo, AppVariant.BelteTix_Car};

    public static AppVariant[] backgroundChangeVariants = {AppVariant.BelteTix, AppVariant.Custom_roadeyes,
        AppVariant.BelteTix_Car};

    public static AppVariant[] updateDialogVariants = {AppVariant.BelteTix, AppVariant.Custom_volvo,
        AppVariant.BelteTix_Car};

    public static AppVariant[] beltetixShareVariants = {AppVariant.BelteTix, AppVariant.Custom_roadeyes};

    public static AppVariant[] wechatShareVariants = {AppVariant.BelteTix, AppVariant.Custom_roadeyes,
        AppVariant.Custom_volvo};

    public static AppVariant[] weiboShareVariants = {AppVariant.BelteTix, AppVariant.Custom_roadeyes,
        AppVariant.Custom_volvo};

    public static AppVariant[] albumScanVariants = {AppVariant.BelteTix, AppVariant.Custom_roadeyes};

    public static AppVariant[] roadeyesOnlyVariants = {AppVariant.Custom_roadeyes};

    /**
     * Nine variants count here; BelteTix, BelteTix_Car, Youmera, Autoculus and every other
     * constant not named return false.
     */
    public static boolean isCustomDevice() {
        return variant == AppVariant.Custom_halo || variant == AppVariant.Custom_gazer
            || variant == AppVariant.Custom_trendvision
            || variant == AppVariant.Custom_silent_witness || variant == AppVariant.Custom_kpt_860
            || variant == AppVariant.Custom_kedie || variant == AppVariant.Custom_kedie_neutral
            || variant == AppVariant.Custom_chery || variant == AppVariant.Custom_saic;
    }

    /**
     * A null context returns before anything runs, which leaves every flag at its static default.
     * Order matters: the time zone picks overseas and googleMap first, so that mfg branches such
     * as roadeyes and beltetix can override them afterwards.
     */
    public static void initialize(Context c) {
        if (c == null) {
            return;
        }
        
        // 初始化网络设置
        if (isChinaTimeZone()) {
            // A mainland time zone turns both flags off with no PlayServicesChecker call.
            overseas = false;
            googleMap = overseas;
        }
        else {
            overseas = true;
            // Outside China the map flag depends on PlayServicesChecker, so a device where it
            // reports false gets googleMap false even though overseas is true.
            googleMap = PlayServicesChecker.isPlayServicesAvailable(c);
            Logger.info("GlobalConfig", "GlobalConfig.IS_GOOGLE_MAP:" + googleMap);
        }
        
        // Initialized here, ahead of the getValue reads for debugMode and lengthUnit further down.
        PreferenceHelper.init(c);
        VTimeFormat.init(c);
        PhoneBrand.loadSupportedModels(c);
        TransportSetup.init();
        // is stays null if opening the asset throws, and the finally block still passes it to
        // IoUtils.close.
        InputStream is = null;
        try {
            is = c.getAssets().open("custom_make_cfg");
            Properties props = new Properties();
            // A missing asset or failing read jumps to the catch: the variant, debug, player and
            // language steps below are then skipped and keep their prior values, while the
            // registry and length unit after the try still load.
            props.load(is);
            // Properties gives null for absent keys; each value below is either defaulted, checked
            // with StringUtils.isEmpty or compared with a constant on the left before use.
            String mfg = props.getProperty("mfg");
            String lan = props.getProperty("lan");
            String release_type = props.getProperty("release_type");
            String developers_flag = props.getProperty("developers");
            String app_platform = props.getProperty("app_platform");
            String app_oriention = props.getProperty("app_oriention");

            if (StringUtils.isEmpty(mfg)) {
                // With no mfg the build is treated as ddp, which selects BelteTix and turns sync
                // off.
                mfg = "ddp";
            }
            if (StringUtils.isEmpty(lan)) {
                // dft stands for the default language set and skips the language matching at the
                // end of the try.
                lan = "dft";
            }
            // An absent app_platform makes isPad false, overriding its static true; only the exact
            // value pad gives true.
            isPad = StringUtils.isEmpty(app_platform) ? false : "pad".equals(app_platform);
            if (StringUtils.isEmpty(mfg)) {
                orientation = "";
            }
            else {
                // Only the exact strings landspace and portrait are kept; any other value,
                // including an absent key, yields the empty string.
                orientation = "landspace".equals(app_oriention) ? "landspace"
                    : ("portrait".equals(app_oriention) ? "portrait" : "");
            }
            // Only true in any letter case turns developers on; an absent key or other text leaves
            // it false.
            developers = StringUtils.isEmpty(developers_flag) ? false
                : developers_flag.equalsIgnoreCase("true");
            // A missing release_type counts as a debug build; e.g. release gives false and DEBUG
            // gives true.
            debugBuild = StringUtils.isEmpty(release_type) ? true
                : release_type.equalsIgnoreCase("debug");
            // The stored preference wins over debugBuild; with no value stored the default is
            // debugBuild.
            debugMode = (Boolean) PreferenceHelper.getValue("app_debug_mode_tagboolean", debugBuild);
            // 控制demo输出的log
            Logger.setDebug(debugMode);
            // 控制player模块输出log的范围
            PlayerConfig.enableLog = debugBuild;
            // The verbose, record and sound player switches follow developers rather than
            // debugBuild, so a debug build without the developers flag only gets enableLog.
            PlayerConfig.verboseLog = developers;
            PlayerConfig.enableRecord = developers;
            PlayerConfig.enableSound = developers;
            PlayerConfig.setShowLog(developers);

            TransportConfig.developers = developers;

            // Keys are compared case-sensitively. An unrecognized mfg leaves variant at whatever
            // it held before, BelteTix on the first run.
            if (mfg.equals("ddp") || mfg.equals("beltetix") || mfg.equals("beltetix_overseas")) {
                // SyncConfig is switched off only in this branch; every other mfg leaves it as it
                // was.
                variant = AppVariant.BelteTix;
                // 默认不启用同步
                SyncConfig.enabled = false;
                // ddp keeps the plain id, while these two names force overseas on regardless of
                // the time zone and add the _overseas suffix.
                if (mfg.equals("beltetix") || mfg.equals("beltetix_overseas")) {
                    beltetixOverseas = true;
                    overseas = true;
                    // Appends to the current base id, e.g. camera_app_android becomes
                    // camera_app_android_overseas.
                    variant.setProductId(variant.getBaseId() + "_overseas");
                }
            }
            else if (mfg.equals("youmera") || mfg.equals("youmera_neutral")) {
                variant = AppVariant.Youmera;
                // Youmera forces overseas on but leaves googleMap as the time-zone step set it.
                overseas = true;
                if (mfg.equals("youmera_neutral")) {
                    // e.g. camera_app_android_youmera becomes camera_app_android_youmera_neutral.
                    variant.setProductId(variant.getBaseId() + "_neutral");
                }
            }
            else
                if (mfg.equals("autoculus")) {
                    variant = AppVariant.Autoculus;
                }
                else if (mfg.equals("jwd")) {
                    variant = AppVariant.Custom_philips;
                }
                else if (mfg.equals("eroad")) {
                    variant = AppVariant.Custom_eroad;
                    supportsSpecial = false;
                }
                else if (mfg.equals("dod")) {
                    variant = AppVariant.Custom_DOD;
                    supportsSpecial = false;
                }
                else if (mfg.equals("ne")) {
                    variant = AppVariant.Custom_NE;
                    supportsSpecial = false;
                }
                else if (mfg.equals("cameranow")) {
                    // cameranow and fpvcam reuse the Custom_NE constant with a replaced id, so
                    // identity checks such as isCustomDevice and the gate arrays treat them
                    // exactly like ne.
                    variant = AppVariant.Custom_NE;
                    variant.setProductId("camera_app_android_cameranow");
                    supportsSpecial = false;
                }
                else if (mfg.equals("fpvcam")) {
                    variant = AppVariant.Custom_NE;
                    variant.setProductId("camera_app_android_fpvcam");
                    supportsSpecial = false;
                }
                else if (mfg.equals("kupai")) {
                    variant = AppVariant.Custom_kupai;
                }
                else if (mfg.equals("roadeyes")) {
                    variant = AppVariant.Custom_roadeyes;
                    overseas = true;
                    // This is the only branch that forces googleMap on, even when the time zone
                    // looked like mainland China or PlayServicesChecker reported false.
                    googleMap = true;
                }
                else if (mfg.equals("volvo")) {
                    variant = AppVariant.Custom_volvo;
                }
                else if (mfg.equals("gazer")) {
                    variant = AppVariant.Custom_gazer;
                    supportsSpecial = false;
                }
                else if (mfg.equals("halo")) {
                    variant = AppVariant.Custom_halo;
                }
                else if (mfg.equals("trendvision")) {
                    variant = AppVariant.Custom_trendvision;
                }
                else if (mfg.equals("ddp_car")) {
                    // ddp_car maps to BelteTix_Car, which also excludes video crop and is listed
                    // in several gate arrays.
                    variant = AppVariant.BelteTix_Car;
                    supportsSpecial = false;
                }
                else if (mfg.equals("silent_witness")) {
                    variant = AppVariant.Custom_silent_witness;
                }
                else if (mfg.equals("kpt_860")) {
                    variant = AppVariant.Custom_kpt_860;
                }
                else if (mfg.equals("kedie")) {
                    variant = AppVariant.Custom_kedie;
                }
                else if (mfg.equals("kedie_neutral")) {
                    variant = AppVariant.Custom_kedie_neutral;
                }
                else if (mfg.equals("chery")) {
                    variant = AppVariant.Custom_chery;
                }
                else if (mfg.equals("saic")) {
                    variant = AppVariant.Custom_saic;
                }

            // 默认语言时跳过语言匹配
            if (!lan.equals("dft")) {
            // Runs after the mfg switch so the matched tags land on whichever variant was chosen;
            // tags are split on / and kept only if supported, in the given order, e.g. en_US/ru_RU
            // with only en_US supported yields [en_US].
            ArrayList<String> matched = new ArrayList<>();
            ArrayList<String> supported = LanguageMgr.getSupportedLanguages();
            String[] splits = lan.split("/");
            for (String string : splits) {
                if (supported.contains(string)) {
                    matched.add(string);
                }
            }
            // If nothing matched, the variant keeps its constructor languages and locale;
            // otherwise both are overwritten on the enum constant, with the locale picked from the
            // matched list.
            if (!matched.isEmpty()) {
                variant.languages = matched.toArray(new String[matched.size()]);
                variant.locale = LanguageMgr.pickLocale(matched);
            }
            }
        } catch (IOException e) {
            // Logged and swallowed so startup continues; fields assigned before the failure keep
            // their new values.
            Logger.error("GlobalConfig", e);
        } finally {
            IoUtils.close(is);
        }

        // Runs whether or not the config asset was read, so the feature queries have registry data
        // after initialize returns.
        FunctionRegistry.loadFromAssets("function", c);
        // Placed after the mfg switch because the default depends on the chosen variant: with no
        // stored value Custom_silent_witness starts imperial (1), every other variant metric (0).
        lengthUnit = (Integer) PreferenceHelper.getValue("length_unit_tagint",
            isSilentWitness() ? 1 : 0);
    }

    /**
     * 是否开启修改背景功能 默认：true
     * 
     * @return
     */
    public static boolean isBackgroundChangeEnabled() {
        // Membership wins over the registry: a listed variant gets true even if
        // function_change_background is disabled there.
        for (AppVariant v : backgroundChangeVariants) {
            if (variant == v) {
                return true;
            }
        }
        // Unlisted variants stay enabled unless the registry reports the function disabled.
        return FunctionRegistry.isFunctionDisabled("app", "function_change_background") ? false
            : true;
    }

    /**
     * 按钮下方的文字说明：功能配置明确打开时显示，默认false
     */
    public static boolean isButtonTextEnabled() {
        return FunctionRegistry.isFunctionEnabled("app", "function_button_text");
    }

    /**
     * 是否开启更新提示框，默认true
     * 
     * @return
     */
    public static boolean isUpdateDialogEnabled() {
        // e.g. Custom_volvo returns true here with no registry lookup, while Custom_roadeyes
        // depends on function_display_update_dialog.
        for (AppVariant v : updateDialogVariants) {
            if (variant == v) {
                return true;
            }
        }
        return FunctionRegistry.isFunctionDisabled("app", "function_display_update_dialog") ? false
            : true;
    }

    /**
     * 是否允许平台分享，默认true
     * 
     * @return
     */
    public static boolean isBeltetixShareEnabled() {
        // Only BelteTix and Custom_roadeyes bypass the registry; BelteTix_Car, unlike in most
        // other lists, is checked against function_share_beltetix.
        for (AppVariant v : beltetixShareVariants) {
            if (variant == v) {
                return true;
            }
        }
        return FunctionRegistry.isFunctionDisabled("app", "function_share_beltetix") ? false : true;
    }

    /**
     * 是否允许微信分享，默认true
     * 
     * @return
     */
    public static boolean isWechatShareEnabled() {
        // Custom_volvo is listed here while BelteTix_Car is not, so for BelteTix_Car the registry
        // decides.
        for (AppVariant v : wechatShareVariants) {
            if (variant == v) {
                return true;
            }
        }
        return FunctionRegistry.isFunctionDisabled("app", "function_share_wechat") ? false : true;
    }

    /**
     * 是否允许微博分享，默认true
     * 
     * @return
     */
    public static boolean isWeiboShareEnabled() {
        for (AppVariant v : weiboShareVariants) {
            if (variant == v) {
                return true;
            }
        }
        return FunctionRegistry.isFunctionDisabled("app", "function_share_weibo") ? false : true;
    }

    /**
     * 是否开启相册扫描功能 默认：true
     * 
     * @return
     */
    public static boolean isAlbumScanEnabled() {
        // BelteTix and Custom_roadeyes scan regardless; others follow function_scan_album.
        for (AppVariant v : albumScanVariants) {
            if (variant == v) {
                return true;
            }
        }
        return FunctionRegistry.isFunctionDisabled("app", "function_scan_album") ? false : true;
    }

    /**
     * 是否开启相册扫描功能 默认：true
     * 
     * @return
     */
    public static AppVariant[] albumScanVariants2 = {AppVariant.BelteTix, AppVariant.Custom_roadeyes};

    public static boolean isAlbumScanEnabled2() {
        // Same rule and registry key as isAlbumScanEnabled but reads albumScanVariants2, so the
        // two results differ only if one of the arrays is reassigned.
        for (AppVariant v : albumScanVariants2) {
            if (variant == v) {
                return true;
            }
        }
        return FunctionRegistry.isFunctionDisabled("app", "function_scan_album") ? false : true;
    }

    public static boolean isUpdateEnabled() {
        return FunctionRegistry.isFunctionEnabled("app", "function_update");
    }

    public static boolean isLogCollectEnabled() {
        return FunctionRegistry.isFunctionEnabled("app", "function_collect_log");
    }

    // 条件仍会计算, 但结果始终为false
    public static boolean isYouzanEnabled() {
        if (!overseas && variant == AppVariant.BelteTix
            && FunctionRegistry.isFunctionEnabled("app", "function_youzan")) {
        }
        return false;
    }

    public static boolean isMsgPushEnabled() {
        return FunctionRegistry.isFunctionEnabled("app", "function_msg_push");
    }

    /** 已发现过特殊设备（只置true） */
    public static boolean hasSpecialDevice = false;
    /** 行程采集提示已显示过 */
    public static boolean collectTipShown = false;

    public static boolean needsDeviceStateCheck() { return FunctionRegistry.isFunctionEnabled("app", "function_device_state_check"); }
    public static boolean isUuidCheckEnabled() { return FunctionRegistry.isFunctionEnabled("app", "function_uuid_check"); }
    /** 设备水印速度单位：0公制，1英制 */
    public static int getSpeedUnit() { return isLengthUnitImperial() ? 1 : 0; }

    /** 下载后保留设备上的文件（默认下载后从设备删除） */
    public static boolean keepsDeviceFiles() { return FunctionRegistry.contains("app", "function_keep_device_files"); }
    public static boolean isOnroadShareEnabled() { return FunctionRegistry.isFunctionEnabled("app", "function_onroad_share"); }
    /** 未登录时先显示登录引导页 */
    public static boolean requiresLoginIntro() { return FunctionRegistry.contains("app", "function_login_intro"); }
    /** 时间轴刻度标签显示在上方 */
    public static boolean isTopLabelStyle() { return FunctionRegistry.contains("app", "function_top_label"); }
    /** 部分产品屏蔽镜像设置 */
    public static boolean isMirrorSettingHidden() { return FunctionRegistry.contains("app", "function_mirror_setting_hidden"); }
    /** Products that keep the report entry out of the playback screens set this. */
    public static boolean reportHidden;

    /** 开屏广告是否启用 */
    public static boolean isBootAdEnabled() {
        return FunctionRegistry.isFunctionEnabled("app", "function_boot_ad");
    }

    /**
     * 引导页是否启用
     * 
     * @return
     */
    public static AppVariant[] newGuideVariants = {AppVariant.BelteTix};

    public static boolean isNewGuideEnabled() {
        // Only BelteTix skips the registry check for function_new_guide.
        for (AppVariant v : newGuideVariants) {
            if (v == variant) {
                return true;
            }
        }
        return FunctionRegistry.isFunctionDisabled("app", "function_new_guide") ? false : true;
    }

    public static boolean isTrackShareEnabled() {
        return FunctionRegistry.isFunctionEnabled("app", "function_track_share");
    }

    public static boolean isReportEnabled() {
        return FunctionRegistry.isFunctionEnabled("app", "function_report");
    }

    public static boolean isBeautifyEnabled() {
        return FunctionRegistry.isFunctionEnabled("app", "function_beautify");
    }

    public static boolean isBeautifyTranslateEnabled() {
        return FunctionRegistry.isFunctionEnabled("app", "function_beautify_translate");
    }

    public static boolean isIntegralEnabled() {
        return FunctionRegistry.isFunctionEnabled("app", "function_integral");
    }

    public static boolean isMarketEnabled() {
        return FunctionRegistry.isFunctionEnabled("app", "function_market");
    }

    public static boolean isThirdLoginEnabled() {
        return FunctionRegistry.isFunctionEnabled("app", "function_third_login");
    }

    public static boolean isHelpEnabled() {
        return FunctionRegistry.isFunctionEnabled("app", "function_help");
    }

    public static boolean isVideoCropEnabled() {
        // BelteTix_Car is always excluded, whatever the registry says.
        return variant == AppVariant.BelteTix_Car ? false : FunctionRegistry.isFunctionEnabled("app", "function_video_crop");
    }

    public static boolean isVideoRecordDisabled() {
        return !FunctionRegistry.isFunctionDisabled("app", "function_video_record");
    }
    
    public static boolean isUserBindDisabled() {
        return !FunctionRegistry.isFunctionDisabled("app", "function_user_bind");
    }

    public static boolean isInsuranceLinkEnabled() {
        return FunctionRegistry.isFunctionEnabled("app", "function_insurance_link");
    }

    public static boolean isOnroadSupported() {
        return FunctionRegistry.isFunctionEnabled("app", "function_support_onroad");
    }

    public static boolean isChineseMainland() {
        // Reads overseas and GlobalConfig.locale, not variant.locale; e.g. a mainland time zone
        // with locale zh_CN gives true, while mfg roadeyes forces overseas on and makes it false.
        return !overseas && locale.equals(Locale.SIMPLIFIED_CHINESE);
    }

    // 条件仍会计算, 但结果始终为false
    public static boolean isLocaleCheckNoop() {
        if (overseas || !locale.equals(Locale.SIMPLIFIED_CHINESE)) {
        }
        return false;
    }

    public static boolean isChineseMainlandOnly() {
        return !overseas && locale.equals(Locale.SIMPLIFIED_CHINESE);
    }

    public static boolean isNotGoogleMap() {
        return !googleMap;
    }

    private static boolean isChinaTimeZone() {
        boolean isInChina = false;
        // The name is rendered in Simplified Chinese whatever the device language, so the
        // comparison with the literal below behaves the same under any UI locale; the default zone
        // is read at call time.
        String displayName = TimeZone.getDefault().getDisplayName(Locale.SIMPLIFIED_CHINESE);
        String id = TimeZone.getDefault().getID();

        Logger.debug("GlobalConfig", displayName + " " + id);

        // Zones carrying the China Standard Time name count as mainland unless their id is a Hong
        // Kong, Macau or Taipei id; e.g. Asia/Shanghai gives true, while Asia/Hong_Kong gives
        // false and leaves overseas on.
        if ("中国标准时间".equals(displayName)) {
            // Hong Kong, Macau and Taipei have their own TimeZone id
            if ("Hongkong".equals(id) || "Asia/Hong_Kong".equals(id)) {
                isInChina = false;
            }
            else if ("Asia/Macao".equals(id) || "Asia/Macau".equals(id)) {
                isInChina = false;
            }
            else if ("Asia/Taipei".equals(id)) {
                isInChina = false;
            }
            else {
                isInChina = true;
            }
        }
        else {
            // Used when the display name differs: a fixed set of mainland ids and Beijing
            // spellings still counts as China, and any other id, e.g. Asia/Tokyo, gives false.
            if ("Asia/Chongqing".equals(id) || "Asia/Chungking".equals(id)) {
                isInChina = true;
            }
            else {
                if ("Asia/Harbin".equals(id) || "Asia/Kashgar".equals(id)) {
                    isInChina = true;
                }
                else {
                    if ("Asia/Shanghai".equals(id) || "Asia/Urumqi".equals(id)) {
                        isInChina = true;
                    }
                    else {
                        if ("PRC".equals(id) || "CTT".equals(id)) {
                            isInChina = true;
                        }
                        else {
                            if ("Asia/BeiJing".equals(id) || "Asia/Beijing".equals(id)
                                    || "Asia/Bei_Jing".equals(id) || "Asia/Bei_jing".equals(id)) {
                                isInChina = true;
                            }
                            else {
                                if ("BeiJing".equals(id) || "Beijing".equals(id)
                                        || "Bei_Jing".equals(id) || "Bei_jing".equals(id)) {
                                    isInChina = true;
                                }
                                else {
                                    isInChina = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return isInChina;
    }

    public static boolean isNotBeltetixCar() {
        boolean isNot;
        // Unlike the == checks elsewhere, switching on a null variant throws NullPointerException
        // instead of returning a value.
        switch (variant) {
            case BelteTix_Car:
                isNot = false;
                break;
            default:
                isNot = true;
                break;
        }
        return isNot;
    }

    public static boolean isLoggedInOrGazer() {
        // True when ServerApiConfig reports HTTPS enabled or the variant is Custom_gazer; no login
        // state is read here.
        return ServerApiConfig.isHttpsEnabled() || isGazer();
    }

    public static void setLengthUnit(int unit) {
        // No range check and no write to preferences: e.g. 2 is stored, after which
        // isLengthUnitMetric and isLengthUnitImperial both return false and getSpeedUnit reports
        // 0, and the next initialize reloads the stored value.
        lengthUnit = unit;
    }

    public static int getLengthUnit() {
        return lengthUnit;
    }

    public static boolean isLengthUnitMetric() {
        return lengthUnit == 0;
    }

    public static boolean isLengthUnitImperial() {
        return lengthUnit == 1;
    }
    
    /**
     * True for BelteTix, and for any other variant unless the registry disables
     * function_support_new_album.
     */
    public static boolean usesLegacyAlbum() {
        return variant == AppVariant.BelteTix || 
            !FunctionRegistry.isFunctionDisabled("app", "function_support_new_album");
    }

    private static boolean isSilentWitness() {
        // Read in the shown code only by initialize, to choose the default length unit.
        return variant == AppVariant.Custom_silent_witness;
    }
    
    public static boolean isBeltetix() {
        return variant == AppVariant.BelteTix;
    }
}
