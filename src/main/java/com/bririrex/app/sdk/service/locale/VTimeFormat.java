/*
 * Loads selectable date and time patterns from an asset file and tracks which one is current. init
 * must run before the other statics: it parses one JSON object per line into formats, makes sure
 * at least one entry exists, then calls setDefault with the saved preference. setDefault picks a
 * format by current language or by a chosen full pattern. It records an empty string for an
 * automatic choice or the pattern for a manual one, which LanguageMgr reads through
 * getCurrentTagString.
 */
package com.bririrex.app.sdk.service.locale;

import android.content.Context;

import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定制时间显示格式
 *<br>
 *     格式从assets/custom_time_format中按行读取；<br>
 *     未手动选择过格式时，根据当前语言匹配一个时间格式，匹配原则详见{@link #setDefault(String)}；<br>
 *     手动选择过具体格式时，按用户选择的来；<br>
 *
 */
public class VTimeFormat {

    /**
     * Filled by init in file order. setDefault falls back to its first entry.
     */
    public static final ArrayList<VTimeFormat> formats = new ArrayList<>();
    private static VTimeFormat current;

    public final String                        langTag;

    public final String        fullFormat;
    public final String        fullFormatRu;

    public final String        dateFormat;      //日期格式
    public final String        timeFormat;      //时间格式
    public final String        lessSecondFormat;          //未精确到秒的详细时间格式
    public final String        lessYearSecondFormat;     //未精确到秒、未精确到年的日期时间格式

    public final String        lessSecondTimeFormat;     //未精确到秒时间格式
    public final String        dayFormat;               //月日格式

    /**
     * Cleared by the constructor when the line is not valid JSON, so init skips that line.
     */
    @SuppressWarnings("all")
    private boolean valid = true;

    public static void init(Context context) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open("custom_time_format")));
            String line;
            while ((line = reader.readLine()) != null) {
                VTimeFormat format = new VTimeFormat(line);
                if (format.valid) {
                    formats.add(format);
                }
            }
        } catch (IOException e) {
            Logger.logException("VTimeFormat.init", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
        // Makes sure formats is not empty, so the formats.get(0) fallback in setDefault cannot
        // fail after init.
        if (formats.isEmpty()) {
            // assets/custom_time_format解析错误或不存在时，添加默认值
            formats.add(new VTimeFormat(
                    "{\"langStr\"=\"en_US\", \"full\"=\"M/d/yyyy h:mm:ss a\", \"date\"=\"M/d/yyyy\", \"time\"=\"h:mm:ss a\", \"less_second\"=\"M/d/yyyy h:mm a\", \"less_year_second\"=\"M/d h:mm a\", \"less_second_time\"=\"h:mm a\",\"day\"=\"M/d\"}"));
        }
        String tagString = (String) PreferenceHelper.getValue("time_format_current_tagstring", "");
        setDefault(tagString);
    }

    public VTimeFormat(String format) {
        JSONObject object = null;
        try {
            object = new JSONObject(format);
        } catch (JSONException e) {
            valid = false;
            object = new JSONObject();
        }
        // optString returns an empty string for missing keys, so no field is ever null. After a
        // parse failure, every field is empty.
        langTag = object.optString("langStr");
        fullFormat = object.optString("full");
        fullFormatRu = object.optString("full_ru");
        dateFormat = object.optString("date");
        timeFormat = object.optString("time");
        lessSecondFormat = object.optString("less_second");
        lessYearSecondFormat = object.optString("less_year_second");
        lessSecondTimeFormat = object.optString("less_second_time");
        dayFormat = object.optString("day");
    }

    public static VTimeFormat getCurrent() {
        return current;
    }


    /**
     * 设置使用的时间显示格式<br>
     * fullFormatStr是格式的规则名称：<br>
     *     1、此值不为空时，找以某个格式名称结尾的值，找到则设为当前格式并保存；<br>
     *     2、此值为空时，找当前语言标识以其langTag结尾的格式，找到则设为当前格式；<br>
     *     都找不到时返回false，若当前格式为空则设为第一个；<br>
     */
    public static boolean setDefault(String fullFormatStr) {
        if (StringUtils.isEmpty(fullFormatStr)) {
            for (VTimeFormat format : formats) {
                // Matches when the tag ends with langTag, such as zh_CN against zh_CN. A format
                // with an empty langTag matches any language, so list order decides.
                if (LanguageMgr.getCurrentLanguageTag().endsWith(format.langTag)) {
                    current = format;
                    PreferenceHelper.putValue("time_format_current_tagstring", ""); //说明是随语言自动初始化的时间格式
                    Logger.i("VTimeFormat.setDefault()", "set auto success");
                    return true;
                }
            }
        } else {
            for (VTimeFormat format : formats) {
                // The saved value is format.fullFormat itself, so passing it back from init
                // matches the same entry again.
                if (fullFormatStr.endsWith(format.fullFormat)) {
                    current = format;
                    PreferenceHelper.putValue("time_format_current_tagstring", format.fullFormat); //说明是手动选择的时间格式
                    Logger.i("VTimeFormat.setDefault()", "set manual success");
                    return true;
                }
            }
        }
        //没有合适的时间格式，暂设为第一个
        if (current == null) {
            current = formats.get(0);
        }
        Logger.i("VTimeFormat.setDefault()", fullFormatStr + " set fail");
        return false;
    }

    public static ArrayList<String> getFormatNames() {
        // A full pattern that appears more than once is listed only once. The set is then sorted
        // by StringUtils.sortStrings.
        HashSet<String> set = new HashSet<>();
        for (VTimeFormat f : formats) {
            set.add(f.fullFormat);
        }
        ArrayList<String> list = new ArrayList<>();
        list.addAll(set);
        StringUtils.sortStrings(list, true);
        return list;
    }

    public static ArrayList<String> getFullFormatNamesRu() {
        ArrayList<String> fullFormatNames = getFormatNames();
        ArrayList<String> fullFormatNamesRu = new ArrayList<>();
        // Follows getFormatNames order and takes full_ru from the first format sharing each name.
        // An empty name adds nothing, so indexes match getFormatNames only when no format has an
        // empty full pattern.
        for (String fullName : fullFormatNames) {
            for (VTimeFormat format : formats) {
                if (!StringUtils.isEmpty(fullName) && fullName.equals(format.fullFormat)) {
                    fullFormatNamesRu.add(format.fullFormatRu);
                    break;
                }
            }
        }
        return fullFormatNamesRu;
    }

    /**
     * Empty means the format follows the language; otherwise it holds the manually chosen full
     * pattern.
     */
    public static String getCurrentTagString() {
        return (String)PreferenceHelper.getValue("time_format_current_tagstring", "");
    }
}
