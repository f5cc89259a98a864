/*
 * Static feature gates that combine GlobalConfig switches with the app variant and, for some
 * features, the language. The mainland-only gates need GlobalConfig.overseas false, the feature
 * switch on, and a simplified Chinese locale. The remaining gates ignore their locale argument
 * entirely.
 */
package com.bririrex.app.sdk.service.locale;

import com.bririrex.app.sdk.GlobalConfig;

import java.util.Locale;

public class LocaleFeatures {
    /**
     * 非海外版、新手引导开启且语言为简体中文（locale为空时取当前语言）
     */
    public static boolean isNewGuideAvailable(Locale locale) {
        // A null argument means GlobalConfig.locale. equals needs language zh and country CN with
        // nothing else, so Locale("zh","CN") passes but Locale("zh") does not.
        return !GlobalConfig.overseas
                && GlobalConfig.isNewGuideEnabled()
                && (locale == null ? GlobalConfig.locale : locale).equals(Locale.SIMPLIFIED_CHINESE);
    }

    /**
     * 非海外版、美化翻译开启且语言为简体中文（locale为空时取当前语言）
     */
    public static boolean isBeautifyTranslateAvailable(Locale locale) {
        return !GlobalConfig.overseas
                && GlobalConfig.isBeautifyTranslateEnabled()
                && (locale == null ? GlobalConfig.locale : locale).equals(Locale.SIMPLIFIED_CHINESE);
    }

    /**
     * 积分功能：条件仍会计算，但始终返回false
     */
    public static boolean isIntegralAvailable(Locale locale) {
        if (!GlobalConfig.overseas
                && GlobalConfig.isIntegralEnabled()
                && (locale == null ? GlobalConfig.locale : locale).equals(Locale.SIMPLIFIED_CHINESE)) {
        }
        return false;
    }

    /**
     * 非海外版、商城开启且语言为简体中文（locale为空时取当前语言）
     */
    public static boolean isMarketAvailable(Locale locale) {
        return !GlobalConfig.overseas
                && GlobalConfig.isMarketEnabled()
                && (locale == null ? GlobalConfig.locale : locale).equals(Locale.SIMPLIFIED_CHINESE);
    }

    /**
     * 非海外版、举报开启且语言为简体中文（locale为空时取当前语言）
     */
    public static boolean isReportAvailable(Locale locale) {
        return !GlobalConfig.overseas
                && GlobalConfig.isReportEnabled()
                && (locale == null ? GlobalConfig.locale : locale).equals(Locale.SIMPLIFIED_CHINESE);
    }

    /**
     * 排除两个企业定制版
     */
    public static boolean isNotVolvoOrSaic(Locale locale) {
        // Does not read the locale argument; the result depends only on GlobalConfig.variant.
        return GlobalConfig.variant != GlobalConfig.AppVariant.Custom_volvo
                && GlobalConfig.variant != GlobalConfig.AppVariant.Custom_saic;
    }

    /**
     * 轨迹分享，某企业定制版不显示
     */
    public static boolean isTrackShareAvailable(Locale locale) {
        // Needs all three: not the first excluded variant, the track-share switch on, and
        // GlobalConfig.enabled.
        return GlobalConfig.variant != GlobalConfig.AppVariant.Custom_volvo
                && GlobalConfig.isTrackShareEnabled()
                && GlobalConfig.enabled;
    }

    /**
     * 美化功能
     */
    public static boolean isBeautifyAvailable(Locale locale) {
        // Returns the bare switch. The locale argument is unused here and in the two gates below.
        return GlobalConfig.isBeautifyEnabled();
    }

    /**
     * 帮助模块
     */
    public static boolean isHelpAvailable(Locale locale) {
        return GlobalConfig.isHelpEnabled();
    }

    /**
     * 第三方登录模块
     */
    public static boolean isThirdLoginAvailable(Locale locale) {
        return GlobalConfig.isThirdLoginEnabled();
    }
}
