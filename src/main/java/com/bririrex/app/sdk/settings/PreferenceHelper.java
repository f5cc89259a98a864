package com.bririrex.app.sdk.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * 应用设置存取。键名以值类型结尾："..._tagboolean"、"_tagint"、"_taglong"、"_tagfloat"、"_tagstring"、"_tagset"，
 * 读写按该类型进行；未初始化时读取返回默认值，写入被忽略。
 */
public class PreferenceHelper {
    public static final String PREFS_NAME = "app_settings";
    private static SharedPreferences prefs;

    public static void init(Context c) {
        prefs = c.getApplicationContext() != null ? c.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                : c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String typeOf(String key) {
        int i = key.lastIndexOf("tag");
        if (i < 0) throw new IllegalArgumentException("key without type suffix: " + key);
        return key.substring(i + 3);
    }

    @SuppressWarnings("unchecked")
    public static Object getValue(String key, Object def) {
        String type = typeOf(key);
        if (prefs == null || !prefs.contains(key)) return def;
        try {
            switch (type) {
                case "boolean": return prefs.getBoolean(key, false);
                case "int": return prefs.getInt(key, 0);
                case "long": return prefs.getLong(key, 0L);
                case "float": return prefs.getFloat(key, 0f);
                case "string": return prefs.getString(key, (String) def);
                case "set": return new HashSet<String>(prefs.getStringSet(key, new HashSet<String>()));
                default: throw new IllegalArgumentException("unknown type " + type + " of key " + key);
            }
        } catch (ClassCastException e) {
            // 存储的类型与键名不符，按默认值处理
            return def;
        }
    }

    @SuppressWarnings("unchecked")
    public static void putValue(String key, Object value) {
        String type = typeOf(key);
        if (prefs == null) return;
        SharedPreferences.Editor e = prefs.edit();
        if (value == null) {
            e.remove(key);
        } else {
            switch (type) {
                case "boolean": e.putBoolean(key, (Boolean) value); break;
                case "int": e.putInt(key, ((Number) value).intValue()); break;
                case "long": e.putLong(key, ((Number) value).longValue()); break;
                case "float": e.putFloat(key, ((Number) value).floatValue()); break;
                case "string": e.putString(key, value.toString()); break;
                case "set": e.putStringSet(key, new HashSet<String>((Set<String>) value)); break;
                default: throw new IllegalArgumentException("unknown type " + type + " of key " + key);
            }
        }
        e.apply();
    }
}
