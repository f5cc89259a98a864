package com.beltetix.upload.qiniu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.beltetix.transfer.LoadInfo;
import com.beltetix.transfer.QiniuToken;
import com.beltetix.transfer.TransferListener;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Uploads through the real Qiniu SDK to a Qiniu stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QiniuUploadManagerTest {
    private HttpServer server;
    private volatile String uploadedForm = "";

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream form = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            int b;
            while ((b = in.read()) >= 0) {
                form.write(b);
            }
            uploadedForm = form.toString("ISO-8859-1");
            byte[] body = "{\"key\":\"clips/a.jpg\",\"imageAve\":{\"RGB\":\"0x445566\"}}".getBytes("UTF-8");
            exchange.getResponseHeaders().add("X-Reqid", "req-1");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        com.qiniu.b.a_2.configuration = new Configuration.Builder().useHttps(false)
                .zone(new FixedZone(new String[]{"127.0.0.1:" + server.getAddress().getPort()})).build();
    }

    @After
    public void stopServer() {
        com.qiniu.b.a_2.configuration = null;
        server.stop(0);
    }

    private static class Recorder implements TransferListener {
        LoadInfo started, finished;
        int errorCode = -1;
        Exception error;
        volatile boolean currentAboveMax;

        public void onStart(LoadInfo info) { started = info; }
        public boolean onProgress(LoadInfo info, long current, long max) {
            currentAboveMax |= current > max;
            return true;
        }
        public void onFinish(LoadInfo info) { finished = info; }
        public void onError(int code, Exception e) { errorCode = code; error = e; }
    }

    private static String token() {
        String policy = "{\"scope\":\"clips\",\"deadline\":4102444800}";
        return "ak:sign:" + Base64.encodeToString(policy.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    @Test
    public void uploadsFileWithDescriptionAndKeepsAverageColour() throws Exception {
        File file = File.createTempFile("shot", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024]);
        }
        Recorder r = new Recorder();
        new QiniuUploadManager(RuntimeEnvironment.getApplication())
                .uploadFile(new QiniuToken(token(), "http://cdn.local/"), file, "my trip", "clips/a.jpg", r);

        assertEquals("http://cdn.local/clips/a.jpg", r.started.remotePath);
        long end = System.currentTimeMillis() + 20000;
        while (r.finished == null && r.errorCode < 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("upload did not finish: " + r.error, r.finished);
        assertEquals("0x445566", r.finished.extraInfo);
        assertFalse("progress gave the total as the current size", r.currentAboveMax);
        assertTrue(uploadedForm.contains("name=\"x:a\"") && uploadedForm.contains("my trip"));
    }

    @Test
    public void invalidTokenIsRejectedBeforeStart() {
        Recorder r = new Recorder();
        QiniuToken expired = new QiniuToken(token(), "http://cdn.local/");
        expired.expiresTime = 0;
        new QiniuUploadManager(RuntimeEnvironment.getApplication())
                .uploadFile(expired, new File("/no/such/file"), "d", "clips/a.jpg", r);
        assertEquals(256, r.errorCode);
        assertNull(r.started);
    }
}
