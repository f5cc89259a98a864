/*
 * Keeps the app's display language and announces changes to it. The lazily created AbsService
 * singleton only carries two broadcast messages. The static helpers list the supported languages,
 * choose a locale, apply it, and build picker items. setLanguage updates resources and
 * GlobalConfig.locale, lets VTimeFormat follow the language when no format was picked by hand,
 * then dispatches both messages.
 */
package com.bririrex.app.sdk.service.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 *语言管理类
 */
public class LanguageMgr extends AbsService {
    public final static int IMsgArrival_LanguageChanged = 0x10001;
    public final static int IMsgArrival_TimeFormatChanged = 0x10002;

    private static LanguageMgr instance;

    /**
     * Creates the singleton under the class lock with the SdkCore context on the first call. Later
     * calls return the same instance.
     */
    public static LanguageMgr init() {

        synchronized (LanguageMgr.class) {
            if (instance == null) {
                instance = new LanguageMgr(SdkCore.getInstance().context);
            }
        }
        return instance;
    }

    private LanguageMgr(Context context) {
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

    /**
     * Returns a new list on each call. Its first entry, en_US, is what pickLocale falls back to
     * when given this list.
     */
    public static ArrayList<String> getSupportedLanguages() {
        ArrayList<String> list = new ArrayList<>();
        list.add("en_US");
        list.add("zh_CN");
        list.add("zh_TW");
        list.add("ru_RU");
        list.add("pt_PT");
        list.add("es_ES");
        list.add("de_DE");
        list.add("it_IT");
        list.add("ko_KR");
        list.add("fr_FR");
        list.add("th_TH");
        return list;
    }

    /**
     * Builds language_country from GlobalConfig.locale, such as zh_CN. A locale without a country
     * gives a trailing underscore, as in en_.
     */
    public static String getCurrentLanguageTag() {
        Locale locale = GlobalConfig.locale;
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /**
     * 从list中选择一个与当前语言环境相匹配的<br>
     *     当list中有与当前语言环境相匹配时，返回当前语言环境的locale<br>
     *     没有相匹配的，返回list中的第一个语言环境的locale，eg:list有 en_US，ko_KR，当前环境是de_DE，返回en_US<br>
     */
    public static Locale pickLocale(ArrayList<String> supported) {
        Locale locale = Locale.getDefault();
        if (supported == null || supported.isEmpty()) {
            return locale;
        }
        String langTag = locale.getLanguage() + "_" + locale.getCountry();
        for (String t : supported) {
            if (t.equalsIgnoreCase(langTag)) {
                return new Locale(locale.getLanguage(), locale.getCountry());
            }
        }
        // The fallback needs the first entry in language_country form. An entry without an
        // underscore makes index 1 throw ArrayIndexOutOfBoundsException.
        String[] superiorDefault = supported.get(0).split("_");
        return new Locale(superiorDefault[0], superiorDefault[1]);
    }

    public static boolean setLanguage(Context context, Locale intanceLocale) {
        boolean success = true;
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();

        // Compares Locale references, so an equal but distinct Locale object still rewrites the
        // configuration.
        if (config.locale != intanceLocale) {
            if (intanceLocale == null) {
                Logger.e("LanguageMgr", "setting language Locale instance can not find.");
                return false;
            }
            config.locale = intanceLocale;
            Logger.d("LanguageMgr", "new Language  is : " + intanceLocale.getLanguage().toString());
            resources.updateConfiguration(config, null);
            Resources.getSystem().updateConfiguration(config, null);
        }
        // Stored before VTimeFormat.setDefault runs, because its automatic match reads the
        // language tag from GlobalConfig.locale.
        GlobalConfig.locale = intanceLocale;

        // An empty saved tag means the format follows the language, so it is chosen again for the
        // new locale. A manually chosen format is left alone.
        if (StringUtils.isEmpty(VTimeFormat.getCurrentTagString())) {
            VTimeFormat.setDefault("");//此方法会把新更改后的语言对应的时间格式也初始化好
        }
        /** 语言有变化，发出消息通知，做一些反应 */
        init().dispatch(IMsgArrival_LanguageChanged, intanceLocale);
        init().dispatch(IMsgArrival_TimeFormatChanged, VTimeFormat.getCurrent());
        return success;
    }

    public static ArrayList<LanguageItem> getLanguageItems(HashMap<String, String> names) {
        String[] langs = GlobalConfig.variant.languages;
        ArrayList<LanguageItem> list = new ArrayList<LanguageItem>();
        for (String l : langs) {
            // Only five-character tags are used, split into language and country, so pt_PT becomes
            // Locale("pt","PT"). A name from the map wins, then the fixed ko_KR label, then the
            // locale's own display name.
            if (l.length() == 5) {
                Locale locale = new Locale(l.substring(0, 2), l.substring(3, 5));
                if (names != null && names.containsKey(l)) {
                    list.add(new LanguageItem(names.get(l), locale));
                    continue;
                } else if (l.equalsIgnoreCase("ko_KR")) {
                    list.add(new LanguageItem("한국(대한민국)", locale));
                    continue;
                }
                list.add(new LanguageItem(locale.getDisplayName(locale), locale));
            }
        }
        return list;
    }

    public static class LanguageItem implements Comparable {
        /**
         * Compares with a Collator for the default locale in effect when this class is first
         * initialised.
         */
        static final Collator collator = Collator.getInstance();
        String                name;
        Locale                locale;

        @Override
        public int compareTo(Object another) {
            return compareName((LanguageItem) another);
        }

        public LanguageItem(String name, Locale locale) {
            // Capitalises the first character, so "français (France)" becomes "Français (France)".
            // An empty name is kept as is.
            if (name.length() > 0) name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            this.name = name;
            this.locale = locale;
        }

        public String getName() {
            return name;
        }

        public Locale getLocale() {
            return locale;
        }

        public int compareName(LanguageItem another) {
            return collator.compare(name, another.name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
