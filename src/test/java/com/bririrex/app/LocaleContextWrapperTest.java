package com.bririrex.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocaleContextWrapperTest {

    @Test
    public void wrapSwitchesTheResourcesLocale() {
        Locale before = Locale.getDefault();
        try {
            Context app = RuntimeEnvironment.getApplication();
            ContextWrapper wrapped = LocaleContextWrapper.wrap(app, Locale.GERMANY);
            assertEquals(Locale.GERMANY,
                    wrapped.getResources().getConfiguration().getLocales().get(0));
            assertEquals(Locale.GERMANY, Locale.getDefault());
        } finally {
            Locale.setDefault(before);
        }
    }
}
