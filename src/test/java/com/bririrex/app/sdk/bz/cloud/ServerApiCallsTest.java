package com.bririrex.app.sdk.bz.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.report.api.ViolationApi;
import com.bririrex.app.sdk.bz.usermgr.LocalApiServer;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Server calls of the cloud and violation jobs against a local server on 127.0.0.1, to which the
 * server prefix setting points.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServerApiCallsTest {
    private static LocalApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalApiServer.start();
    }

    @Test
    public void transcodeRequestSendsTheSourceAndReturnsTheOutputKey() throws Exception {
        CloudManager cloud = new CloudManager(RuntimeEnvironment.getApplication());
        server.answer("/api/v1/phoneAbility/transcodingVideo", 200, "{\"outputKey\":\"video/a_h264.mp4\"}");

        assertEquals("video/a_h264.mp4", cloud.convertCodec("ddp-video", "video/a.mp4", "H.264", 2048));
        assertEquals("POST", server.lastMethod);
        assertEquals("/api/v1/phoneAbility/transcodingVideo", server.lastPath);
        JSONObject sent = new JSONObject(server.lastBody);
        assertEquals("ddp-video", sent.getString("bucketName"));
        assertEquals("video/a.mp4", sent.getString("inputKey"));
        assertEquals("2048", sent.getString("bitrate"));

        server.answer("/api/v1/phoneAbility/transcodingVideo", 200, "{}");
        assertEquals("", cloud.convertCodec("ddp-video", "video/a.mp4", "H.264", 2048));
        server.answer("/api/v1/phoneAbility/transcodingVideo", 500, "{\"error\":1}");
        assertNull(cloud.convertCodec("ddp-video", "video/a.mp4", "H.264", 2048));
    }

    @Test
    public void supportAreasFailWithoutNewCars() throws Exception {
        // the areas the server gives are read in CarOwnerJobTest, against the backend stand-in, whose table always has them
        SdkCore.getInstance().userMgr = new AccountService(RuntimeEnvironment.getApplication());
        server.answer("/api/v1/traffic/querySupportArea", 200, "{\"commonCar\":[]}");
        assertNull(new ViolationApi().getTrafficSupportArea());
    }
}
