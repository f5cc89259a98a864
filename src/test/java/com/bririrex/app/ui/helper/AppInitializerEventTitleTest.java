package com.bririrex.app.ui.helper;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Title of a shared traffic event: the area's rule text first, else the local report reason of its type. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppInitializerEventTitleTest {

    @Test
    public void areaRuleTextWinsElseLocalReasonOfType() {
        AppInitializer.init(RuntimeEnvironment.getApplication());
        assertEquals("Running a red light", AppInitializer.formatEventTitle(null, 1));
        assertEquals("Speeding", AppInitializer.formatEventTitle("", 4));
        assertEquals("Red light, city rule 1625", AppInitializer.formatEventTitle("Red light, city rule 1625", 1));
    }
}
