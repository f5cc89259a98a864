package com.bririrex.app.sdk.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsTest {

    @Before
    public void setUp() {
        PreferenceHelper.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void valuesAreStoredByTheTypeTheKeyNames() {
        assertEquals(true, PreferenceHelper.getValue("app_debug_mode_tagboolean", true));
        assertNull(PreferenceHelper.getValue("phone_id_tagstring", null));

        PreferenceHelper.putValue("app_debug_mode_tagboolean", false);
        PreferenceHelper.putValue("app_last_running_time_taglong", 5);
        PreferenceHelper.putValue("phone_id_tagstring", "randomImei1");
        Set<String> set = new HashSet<String>(Collections.singleton("aa:bb"));
        PreferenceHelper.putValue("associated_device_main_tagset", set);

        assertEquals(false, PreferenceHelper.getValue("app_debug_mode_tagboolean", true));
        assertEquals(5L, PreferenceHelper.getValue("app_last_running_time_taglong", 0L));
        assertEquals("randomImei1", PreferenceHelper.getValue("phone_id_tagstring", null));
        assertEquals(set, PreferenceHelper.getValue("associated_device_main_tagset", new HashSet<String>()));

        PreferenceHelper.putValue("phone_id_tagstring", null);
        assertEquals("dft", PreferenceHelper.getValue("phone_id_tagstring", "dft"));
    }

    @Test
    public void keyWithoutTypeIsRejected() {
        try {
            PreferenceHelper.getValue("app_debug_mode", true);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
