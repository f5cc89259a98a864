package com.bririrex.app.sdk.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.command.CameraCommand;
import com.bririrex.app.sdk.messages.StatusParser;
import com.bririrex.app.sdk.messages.WifiMsgCode;
import com.bririrex.app.sdk.transport.callback.UrlFilterListener;
import com.bririrex.app.sdk.transport.handler.RawResponseHandler;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.transport.message.JsonResponse;
import com.bririrex.app.sdk.transport.message.XmlResponse;
import com.bririrex.app.sdk.transport.xml.XmlResponseHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Device commands to a stand-in camera on 127.0.0.1, and the parsing of its replies. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceCommandTest {
    private HttpServer server;
    private String base;
    private String lastRequest;
    private String lastBody;
    private String reply;

    @Before
    public void startCamera() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            lastBody = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            byte[] out = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopCamera() {
        server.stop(0);
    }

    /** A camera is keyed by its bssid: one keyed before its status reply sets its uuid is still found after. */
    @Test
    public void aCameraKeyedBeforeItsUuidIsFoundAfter() {
        Device dev = new Device();
        dev.bssid = "00:11:22:33:44:55";
        HashMap<Device, Integer> failures = new HashMap<Device, Integer>();
        failures.put(dev, 1);
        dev.devUuid = "uuid-1";
        assertEquals(Integer.valueOf(1), failures.get(dev));
    }

    /** An NVT command is a GET of custom=1&cmd=N&par=value; the XML Status is the device's result. */
    @Test
    public void nvtCommandStatusIsTheResult() {
        reply = "<?xml version=\"1.0\"?><Function><Cmd>2007</Cmd><Status>-5</Status></Function>";
        HttpRequest request = HttpRequest.get(base + "/?" + CameraCommand.DEV_MIC_SWITCH.queryParams + "1");
        XmlResponse rsp = (XmlResponse) new XmlResponseHandler().parse(request.body(), request.code());

        assertEquals("GET /?custom=1&cmd=2007&par=1", lastRequest);
        assertEquals(0, rsp.faultNo);
        assertEquals(-5, StatusParser.parseStatus(rsp));
    }

    /** A vyou command posts JSON; errcode is the result and a nested data string is the payload. */
    @Test
    public void vyouCommandPostsParamsAndReadsErrcode() {
        reply = "{\"errcode\":0,\"data\":\"{\\\"model\\\":\\\"X1\\\"}\"}";
        List<String> seen = new ArrayList<String>();
        HttpRequest.addUrlFilter(new UrlFilterListener(Collections.singletonList(base + "/vcam")) {
            public void onFailure(int index, String url, String method) { seen.add("start " + method); }
            public void onResponse(int index, String url, String method, int code, HttpURLConnection c) { seen.add("code " + code); }
            public void onSuccess(int index, String url, String method, String body) { seen.add("body"); }
        });
        HttpRequest request = HttpRequest.post(base + "/vcam/cmd.cgi?cmd=API_GetBaseInfo");
        request.header("Cookie", "SessionID=s1");
        request.send("{\"keys\":[\"model\"]}");
        JsonResponse rsp = (JsonResponse) new RawResponseHandler().parse(request.body(), request.code());

        assertEquals("POST /vcam/cmd.cgi?cmd=API_GetBaseInfo", lastRequest);
        assertEquals("{\"keys\":[\"model\"]}", lastBody);
        assertEquals(0, rsp.faultNo);
        assertEquals("X1", rsp.json.optString("model"));
        assertEquals("[start POST, code 200, body]", seen.toString());
        HttpRequest.get(base + "/other").code();
        assertEquals(3, seen.size());
    }

    /** Reply rules: HTTP error without body 4114, device errcode kept, unreadable JSON 4115. */
    @Test
    public void jsonReplyFaults() {
        RawResponseHandler h = new RawResponseHandler();
        assertEquals(4114, h.parse("", 500).faultNo);
        assertEquals(12, h.parse("{\"errcode\":12}", 200).faultNo);
        assertEquals(4115, h.parse("not json", 200).faultNo);
    }

    /** XML replies: version (3012) in data, bad XML 4116, no Status 0, notifications by code. */
    @Test
    public void xmlReplyAndNotifications() {
        XmlResponseHandler h = new XmlResponseHandler();
        assertEquals("FW_1.2", h.parse("<Function><Cmd>3012</Cmd><Status>FW_1.2</Status></Function>", 200).data);
        assertEquals(4116, h.parse("<Function>", 200).faultNo);
        assertEquals(0, StatusParser.parseStatus((XmlResponse) h.parse("<Function><Cmd>1</Cmd></Function>", 200)));
        XmlResponse notice = (XmlResponse) h.parse("<Function><Cmd>3020</Cmd><Status>2</Status></Function>", 200);
        assertEquals(WifiMsgCode.RECORD_STOPPED, WifiMsgCode.fromCode(StatusParser.parseStatus(notice)));
        assertNull(WifiMsgCode.fromCode(99));
    }
}
