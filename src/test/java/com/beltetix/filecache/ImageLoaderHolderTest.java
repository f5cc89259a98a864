package com.beltetix.filecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Loads an image over HTTP from 127.0.0.1 through the app's loader, then serves it from the cache. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageLoaderHolderTest {
    @Test
    public void downloadedImageIsCachedInMemoryAndOnDisk() throws Exception {
        Bitmap src = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();
        final AtomicInteger hits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            ex.getResponseHeaders().add("Content-Type", "image/png");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            ImageLoaderHolder.init(RuntimeEnvironment.getApplication());
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png";
            final ImageLoader.ImageContainer[] got = new ImageLoader.ImageContainer[1];
            ImageLoaderHolder.imageLoader.get(url, new ImageLoader.ImageListener() {
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    got[0] = response;
                }

                public void onErrorResponse(VolleyError error) {
                    throw new AssertionError(error);
                }
            }, true);
            long end = System.currentTimeMillis() + 20000;
            while (got[0] == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertNotNull("no image arrived", got[0]);
            assertEquals(8, got[0].getBitmap().getWidth());

            ImageLoader.ImageContainer cached = ImageLoaderHolder.imageLoader.getCacheImageContainer(url);
            assertNotNull(cached);
            assertTrue(new File(cached.getDiskPath()).length() > 0);
            assertEquals(1, hits.get());
        } finally {
            server.stop(0);
        }
    }
}
