package com.bririrex.app.sdk.bz.usermgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.GlobalConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The server prefix setting: values from the local config file (StoreManager passes them to
 * setServerPre) and from the app's resources (setAppUrls).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServerApiConfigTest {
    private String http, https, mic, micHttps, secondary, secondaryHttps;
    private boolean httpsEnabled, overridden, debugBuild, beta;

    @Before
    public void save() {
        http = ServerApiConfig.apiHttpPre;
        https = ServerApiConfig.apiHttpsPre;
        mic = ServerApiConfig.apiMicHttpPre;
        micHttps = ServerApiConfig.apiMicHttpsPre;
        secondary = ServerApiConfig.apiSecondaryPre;
        secondaryHttps = ServerApiConfig.apiSecondaryHttpsPre;
        httpsEnabled = ServerApiConfig.httpsEnabled;
        overridden = ServerApiConfig.apiOverridden;
        debugBuild = GlobalConfig.debugBuild;
        beta = GlobalConfig.beta;
        GlobalConfig.debugBuild = false;
        GlobalConfig.beta = false;
    }

    @After
    public void restore() {
        ServerApiConfig.apiHttpPre = http;
        ServerApiConfig.apiHttpsPre = https;
        ServerApiConfig.apiMicHttpPre = mic;
        ServerApiConfig.apiMicHttpsPre = micHttps;
        ServerApiConfig.apiSecondaryPre = secondary;
        ServerApiConfig.apiSecondaryHttpsPre = secondaryHttps;
        ServerApiConfig.httpsEnabled = httpsEnabled;
        ServerApiConfig.apiOverridden = overridden;
        GlobalConfig.debugBuild = debugBuild;
        GlobalConfig.beta = beta;
    }

    @Test
    public void configPrefixesApplyOnlyWhenBothMainPrefixesAreGiven() {
        ServerApiConfig.setServerPre("http://127.0.0.1:9001", null, null, null, "http://127.0.0.1:9003", null, null, null, true, true);
        assertEquals(http, ServerApiConfig.apiHttpPre);
        assertEquals(mic, ServerApiConfig.apiMicHttpPre);

        ServerApiConfig.setServerPre("http://127.0.0.1:9001", "http://127.0.0.1:9002", "", "http://127.0.0.1:9009",
                "http://127.0.0.1:9003", "", null, null, true, true);
        assertEquals("http://127.0.0.1:9001", ServerApiConfig.apiHttpPre);
        assertEquals("http://127.0.0.1:9002", ServerApiConfig.apiHttpsPre);
        // an empty secondary prefix keeps both secondary values; a mic prefix brings its https along
        assertEquals(secondaryHttps, ServerApiConfig.apiSecondaryHttpsPre);
        assertEquals("http://127.0.0.1:9003", ServerApiConfig.apiMicHttpPre);
        assertEquals("", ServerApiConfig.apiMicHttpsPre);
        assertTrue(ServerApiConfig.isHttpsEnabled());
        assertTrue(ServerApiConfig.apiOverridden);
    }

    @Test
    public void resourcePrefixesFollowTheBuildAndEmptyOnesChangeNothing() {
        ServerApiConfig.setAppUrls("http://127.0.0.1:9101", "http://127.0.0.1:9102", null, null, false,
                "", "", false);
        assertEquals("http://127.0.0.1:9101", ServerApiConfig.apiHttpPre);

        GlobalConfig.beta = true;
        ServerApiConfig.setAppUrls("http://127.0.0.1:9101", "http://127.0.0.1:9102", null, null, false,
                "", "", false);
        assertEquals("http://127.0.0.1:9101", ServerApiConfig.apiHttpPre);
        ServerApiConfig.setAppUrls("", "", null, null, false, "http://127.0.0.1:9201", "http://127.0.0.1:9202", true);
        assertEquals("http://127.0.0.1:9202", ServerApiConfig.apiHttpsPre);
        assertTrue(ServerApiConfig.httpsEnabled);
    }
}
