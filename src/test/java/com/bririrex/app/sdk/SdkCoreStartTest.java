package com.bririrex.app.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.VApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = VApplication.class)
public class SdkCoreStartTest {

    @Test
    public void applicationStartsAndSdkCoreCreatesItsManagers() {
        VApplication app = (VApplication) RuntimeEnvironment.getApplication();
        assertSame(app, VApplication.getInstance());
        assertNotNull(app.mainHandler);

        // Same order as SplashActivity: context and services first, then the managers.
        SdkCore core = SdkCore.getInstance();
        core.context = VApplication.getAppContext();
        core.initServices();
        core.handler = app.mainHandler;
        core.versionTag = "v1.0.0.1";
        core.initAll();

        assertTrue(core.isReady());
        assertNotNull(core.deviceMgr);
        assertNotNull(core.statisticMgr.countDao);
        assertSame(core.statisticMgr, AppLib.getInstance().statisticMgr);
    }
}
