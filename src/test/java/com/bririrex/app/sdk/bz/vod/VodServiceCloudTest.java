package com.bririrex.app.sdk.bz.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.devmgr.DeviceManager;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.bz.usermgr.LocalApiServer;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.bz.vod.api.VodCloudClient;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.bz.vod.request.RequestCallback;
import com.bririrex.app.sdk.bz.vod.request.VodService;
import com.bririrex.app.sdk.transport.message.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.List;

/**
 * The cloud camera account (the remote camera service) against a local server on 127.0.0.1: the
 * user's camera list and the cloud account that the login opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VodServiceCloudTest {
    private static LocalApiServer server;
    private VodService vod;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalApiServer.start();
    }

    @Before
    public void setUp() {
        SdkCore core = SdkCore.getInstance();
        core.userMgr = new AccountService(RuntimeEnvironment.getApplication());
        core.userMgr.cookie = "sid=9";
        core.phoneMgr = new PhoneManager(RuntimeEnvironment.getApplication());
        vod = new VodService(RuntimeEnvironment.getApplication());
        vod.api = new VodCloudClient();
    }

    @Test
    public void userCameraListIsParsedAndRearCamerasJoinTheirFrontCamera() throws Exception {
        server.answer(new URL(ServerUrls.termDevQueryUserDevsUrl).getPath(), 200,
                "[{\"model\":\"BelteTix X2Pro\",\"ssid\":\"cam1\",\"uuid\":\"u1\",\"cid\":\"c1\",\"simIccid\":\"8986\",\"simState\":\"ACTIVATED_NAME\"},"
                + "{\"model\":\"R1\",\"ssid\":\"cam1_ddp_rear\",\"uuid\":\"u2\",\"cid\":\"c2\"}]");

        List<Device> devs = vod.getRemoteDevices(5);
        assertEquals("sid=9", server.lastCookie);
        assertEquals(2, devs.size());
        Device front = devs.get(0), rear = devs.get(1);
        assertEquals("c1", front.vodDevice.deviceCId);
        assertEquals(1, front.simCardParamInfo.simSupport);
        assertEquals("ACTIVATED_NAME", front.simCardParamInfo.lifeState);
        assertEquals(0, rear.simCardParamInfo.simSupport);
        assertSame(rear, front.children.get(0));
        assertEquals(Device.devTypeRepeater, rear.deviceKind);
        // the listed cameras belong to this phone
        assertEquals(SdkCore.getInstance().phoneMgr.init(), front.bindedPhoneFlag);

        server.answer(new URL(ServerUrls.termDevQueryUserDevsUrl).getPath(), 500, "{}");
        assertTrue(vod.getRemoteDevices(5).isEmpty());
    }

    @Test
    public void cloudAccountIsOpenedOnlyWhenTheServerGivesItsName() throws Exception {
        String path = new URL(ServerUrls.yaccountUserUrl).getPath();
        User user = new User();
        user.serverUserId = 42;
        vod.setUser(user);

        server.answer(path, 500, "{\"error\":1}");
        assertEquals(-1, vod.registerUser());
        assertFalse(user.isRegisterTopvdn());

        server.answer(path, 200, "{\"cloudName\":\"null\"}");
        assertEquals(-1, vod.registerUser());

        server.answer(path, 200, "{\"cloudName\":\"cu42\",\"cloudPassword\":\"pw\"}");
        assertEquals(0, vod.registerUser());
        assertEquals(42, new JSONObject(server.lastBody).getLong("userId"));
        assertEquals("cu42", user.cloudName);
        assertEquals("pw", user.cloudPassword);
    }

    @Test
    public void startingALiveWhileTheCloudIsOfflineDoesNotStopTheConnectedCamerasLive() {
        final boolean[] stopped = new boolean[1];
        SdkCore core = SdkCore.getInstance();
        DeviceManager was = core.deviceMgr;
        core.deviceMgr = new DeviceManager(RuntimeEnvironment.getApplication()) {
            @Override
            public Response stopVodLive(Device dev) {
                stopped[0] = true;
                return new Response(); // the camera answers 0
            }
        };
        try {
            Device camera = new Device(); // the connected camera, its cloud id c1
            camera.isConnected = true;
            camera.vodDevice.deviceCId = "c1";
            core.deviceMgr.setCurConnectDev(camera);
            VodDevice live = new VodDevice();
            live.deviceCId = "c1";
            assertFalse(vod.isCloudConnected());
            assertTrue("no cloud, yet the start answered 0", vod.controlLive(live, false) != 0);
            assertFalse("asked to start, the camera's live was stopped", stopped[0]);
        } finally {
            core.deviceMgr = was;
        }
    }

    @Test
    public void switchCamResultWithZeroCodeReachesTheCallbackAsAResult() {
        final String[] got = new String[1];
        SdkCore core = SdkCore.getInstance();
        DeviceManager was = core.deviceMgr;
        core.deviceMgr = new DeviceManager(RuntimeEnvironment.getApplication());
        try {
            vod.onStart();
        } finally {
            core.deviceMgr = was;
        }
        vod.addTimedCallback("77", new RequestCallback() {
            public void onResult(String args) { got[0] = "result"; }
            public void onTimeout() { got[0] = "timeout"; }
            public void onCancel() { got[0] = "cancel"; }
        }, 5000, 1);
        vod.cloudMessageHandler.handleMessage("{\"msg\":\"{\\\"action\\\":\\\"switchCamRst\\\",\\\"msgid\\\":\\\"77\\\",\\\"rst\\\":0}\"}");
        assertEquals("result", got[0]);
    }
}
