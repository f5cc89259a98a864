package com.beltetix.upload.aliyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beltetix.transfer.LoadInfo;
import com.beltetix.transfer.AliyunStorage;
import com.beltetix.transfer.TransferListener;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Uploads through the real Aliyun OSS SDK to an OSS stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AliyunUploadManagerTest {
    private HttpServer server;
    private final List<String> requests = new ArrayList<String>();
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            }
            InputStream in = exchange.getRequestBody();
            while (in.read() >= 0) {
                // drain the upload
            }
            byte[] body = exchange.getRequestURI().getPath().endsWith("@imageAve")
                    ? "{\"RGB\":\"0x112233\"}".getBytes("UTF-8") : new byte[0];
            exchange.getResponseHeaders().add("ETag", "\"0123456789abcdef\"");
            exchange.getResponseHeaders().add("x-oss-request-id", "req-1");
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static class Recorder implements TransferListener {
        LoadInfo started, finished;
        int errorCode = -1;
        volatile boolean currentAboveMax;

        public void onStart(LoadInfo info) { started = info; }
        public boolean onProgress(LoadInfo info, long current, long max) {
            currentAboveMax |= current > max;
            return true;
        }
        public void onFinish(LoadInfo info) { finished = info; }
        public void onError(int code, Exception e) { errorCode = code; }
    }

    private AliyunUploadManager manager() {
        TokenSupplier sts = () -> "{\"AccessKeyId\":\"ak\",\"AccessKeySecret\":\"sk\",\"SecurityToken\":\"st\","
                + "\"Expiration\":\"2099-01-01T00:00:00Z\"}";
        return new AliyunUploadManager(RuntimeEnvironment.getApplication(), base, base, sts);
    }

    @Test
    public void uploadsImageAndReadsItsAverageColour() throws Exception {
        File file = File.createTempFile("shot", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        AliyunUploadManager m = manager();
        m.setCdnUrls(base + "/cdn", null, null);
        Recorder r = new Recorder();
        m.uploadFile(AliyunStorage.imageDir, "a b.jpg", file, r);

        assertEquals(base + "/cdn/a%20b.jpg", r.started.remotePath);
        long end = System.currentTimeMillis() + 20000;
        while (r.finished == null && r.errorCode < 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("upload did not finish, error " + r.errorCode, r.finished);
        assertEquals("0x112233", r.finished.extraInfo);
        assertEquals(file.length(), r.finished.loadSize);
        assertFalse("progress gave the total as the current size", r.currentAboveMax);
        assertTrue(requests.toString(), requests.contains("PUT /" + AliyunStorage.imageDir + "/a b.jpg"));
    }

    @Test
    public void imageUploadFinishesWhenItsAverageColourCannotBeRead() throws Exception {
        File file = File.createTempFile("shot", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String cdn = "http://127.0.0.1:" + closed.getLocalPort() + "/cdn";
        closed.close();
        AliyunUploadManager m = manager();
        m.setCdnUrls(cdn, null, null);
        Recorder r = new Recorder();
        m.uploadFile(AliyunStorage.imageDir, "b.jpg", file, r);

        long end = System.currentTimeMillis() + 20000;
        while (r.finished == null && r.errorCode < 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("upload did not finish, error " + r.errorCode, r.finished);
        assertNull(r.finished.extraInfo);
    }

    @Test
    public void missingFileIsReportedWithoutStarting() {
        Recorder r = new Recorder();
        manager().uploadFile(AliyunStorage.videoDir, "clip.mp4", new File("/no/such/clip.mp4"), r);
        assertEquals(256, r.errorCode);
        assertNull(r.started);
    }
}
