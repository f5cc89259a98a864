package com.bririrex.app.sdk.service.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bririrex.app.sdk.config.DateFormats;
import com.bririrex.app.sdk.settings.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeFormatTest {

    @Test
    public void manualTimeFormatIsSavedAndUsed() {
        // No assets: init falls back to the built-in en_US format and picks it by language.
        PreferenceHelper.init(RuntimeEnvironment.getApplication());
        VTimeFormat.init(RuntimeEnvironment.getApplication());
        assertEquals("M/d/yyyy h:mm:ss a", VTimeFormat.getCurrent().fullFormat);
        assertEquals("M/d/yyyy h:mm a", DateFormats.getDateTimePattern());

        assertTrue(VTimeFormat.setDefault("M/d/yyyy h:mm:ss a"));
        assertEquals("M/d/yyyy h:mm:ss a", VTimeFormat.getCurrentTagString());

        assertFalse(VTimeFormat.setDefault("yyyy.MM.dd HH:mm:ss"));
        assertEquals("M/d/yyyy h:mm:ss a", VTimeFormat.getCurrent().fullFormat);
    }
}
