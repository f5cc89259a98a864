package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Stand-in for the extended Volley ImageLoader that the app was built with: besides what Volley
 * 1.2.1's own ImageLoader does, its cache takes the downloaded bytes and tells the file path of a
 * cached image, and it answers a cache-only lookup. Requests go through the real Volley
 * RequestQueue; results arrive on the main thread as Volley delivers them.
 */
public class ImageLoader {

    /** The cache behind the loader: memory and disk in the app's FileCache. */
    public interface ImageCache {
        Bitmap getBitmap(String url);

        void putBitmap(String url, Bitmap bitmap, byte[] data);

        String getDiskPaht(String url);
    }

    public interface ImageListener extends Response.ErrorListener {
        void onResponse(ImageContainer response, boolean isImmediate);
    }

    public class ImageContainer {
        private Bitmap bitmap;
        private final String requestUrl;
        private Request<?> request;

        ImageContainer(Bitmap bitmap, String requestUrl) {
            this.bitmap = bitmap;
            this.requestUrl = requestUrl;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getRequestUrl() {
            return requestUrl;
        }

        /** Path of the cached image file, null when it is not cached on disk. */
        public String getDiskPath() {
            return cache.getDiskPaht(requestUrl);
        }

        public void cancelRequest() {
            if (request != null) {
                request.cancel();
            }
        }
    }

    private final RequestQueue queue;
    private final ImageCache cache;

    public ImageLoader(RequestQueue queue, ImageCache cache) {
        this.queue = queue;
        this.cache = cache;
    }

    /** The cached image for url, or null; never starts a request. */
    public ImageContainer getCacheImageContainer(String url) {
        Bitmap cached = cache.getBitmap(url);
        return cached == null ? null : new ImageContainer(cached, url);
    }

    public ImageContainer get(String url, ImageListener listener) {
        return get(url, listener, false);
    }

    /**
     * A cached image answers at once (isImmediate true); otherwise the image is fetched, put into
     * the cache with its bytes, and handed to the listener. fullSize false scales it to at most
     * the screen's size.
     */
    public ImageContainer get(final String url, final ImageListener listener, boolean fullSize) {
        Bitmap cached = cache.getBitmap(url);
        if (cached != null) {
            ImageContainer container = new ImageContainer(cached, url);
            listener.onResponse(container, true);
            return container;
        }
        final ImageContainer container = new ImageContainer(null, url);
        int max = fullSize ? 0 : android.content.res.Resources.getSystem().getDisplayMetrics().heightPixels;
        final byte[][] data = new byte[1][];
        ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                cache.putBitmap(url, response, data[0]);
                container.bitmap = response;
                listener.onResponse(container, false);
            }
        }, max, max, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        }) {
            @Override
            protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
                data[0] = response.data;
                return super.parseNetworkResponse(response);
            }
        };
        container.request = request;
        queue.add(request);
        return container;
    }
}
