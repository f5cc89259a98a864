/*
 * Sets up, once per process, the application context and a Volley ImageLoader backed by the
 * FileCache singleton. init must run before FileCache.getInstance is first called, because
 * FileCache's constructor reads the context stored here.
 */
package com.beltetix.filecache;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * VolleyImageLoader 管理
 */
public class ImageLoaderHolder {

    public static ImageLoader imageLoader;

    private static ImageLoaderHolder instance;

    private static Context appContext;

    /**
     * Checked before and inside the class lock so that init's body runs once; later calls, even
     * with another context, do nothing.
     */
    private static boolean initialized = false;

    public static Context getAppContext() {
        return appContext;
    }

    private ImageLoaderHolder() {
        super();
    }

    public static void init(Context appContext) {

        if (!initialized) {
            synchronized (ImageLoaderHolder.class) {
                if (!initialized) {
                    instance = new ImageLoaderHolder();
                    // Assigned before FileCache.getInstance runs, since that constructor reads it.
                    ImageLoaderHolder.appContext = appContext;

                    RequestQueue queue = Volley.newRequestQueue(appContext);
                    imageLoader = new ImageLoader(queue, FileCache.getInstance());
                    initialized = true;
                }
            }
        }

    }
}
