package com.bririrex.app.sdk.prefs;

import com.bririrex.app.sdk.settings.PreferenceHelper;

/**
 * 设置存取（同PreferenceHelper，键名以值类型结尾）
 */
public class PreferenceStore {
    public static Object get(String key, Object def) { return PreferenceHelper.getValue(key, def); }
    public static void put(String key, Object value) { PreferenceHelper.putValue(key, value); }
}
