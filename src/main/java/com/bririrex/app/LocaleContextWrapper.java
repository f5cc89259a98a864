/*
 * Wraps a context so that its resources use a chosen locale. The static wrap method reads the
 * current first locale from the context's configuration. It does this through the list-based
 * getter on Android N and later, or the single locale field before that. When the requested locale
 * differs, wrap sets it as the JVM default and writes it into the configuration with the matching
 * setter. It then applies the configuration by creating a configuration context on API 17 and
 * later, or by updating the existing resources in place on older versions.
 */
package com.bririrex.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper {

    public LocaleContextWrapper(Context base) {
        super(base);
    }

    /**
     * Returns a LocaleContextWrapper in every case. When newLocale is null or equal to the current
     * first locale, the wrapper simply holds the original context.
     */
    @SuppressWarnings("deprecation")
    public static ContextWrapper wrap(Context context, Locale newLocale) {
        Configuration config = context.getResources().getConfiguration();
        Locale sysLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sysLocale = getFirstLocale(config);
        } else {
            sysLocale = getConfigLocale(config);
        }
        if (newLocale != null && !sysLocale.equals(newLocale)) {
            Locale.setDefault(newLocale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setConfigLocales(config, newLocale);
            } else {
                setConfigLocale(config, newLocale);
            }
            // createConfigurationContext gives back a new context and leaves the caller's context
            // as it was. The pre-17 path instead changes the shared Resources object that other
            // users of this context also see.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                context = context.createConfigurationContext(config); 
            } else {
                context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
            }
        }
        return new LocaleContextWrapper(context);
    }

    @SuppressWarnings("deprecation")
    public static Locale getConfigLocale(Configuration config) {
        return config.locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getFirstLocale(Configuration configuration){
        LocaleList localeList = configuration.getLocales();
        return localeList.get(0);
    }

    @SuppressWarnings("deprecation")
    public static void setConfigLocale(Configuration config, Locale locale) {
        config.locale = locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static void setConfigLocales(Configuration configuration, Locale locale){
        configuration.setLocale(locale);
    }

}
