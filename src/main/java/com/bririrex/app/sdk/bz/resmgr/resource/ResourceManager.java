package com.bririrex.app.sdk.bz.resmgr.resource;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.bririrex.app.sdk.bz.resmgr.ImageResourceNames;
import com.bririrex.app.sdk.bz.resmgr.model.ResourceModel;
import com.bririrex.app.sdk.bz.resmgr.query.ResourceQuery;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.Md5Utils;
import com.fennera.gazer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Festival/theme resources: a tar package of icons, a navigation bar background and a theme
 * colour that the server offers for a time window. A package is downloaded and unpacked into
 * resourceDir/beltetix_resource/; at the next start promoteNewResource moves it to
 * resourceDir/old_resource/NAME/, where the screens load it from. When the package has been removed
 * (expired), the set in use is removed at the next start too.
 */
public class ResourceManager {
    private static final String TAG = "ResourceManager";
    private static final String NEW_DIR = "beltetix_resource/";
    private static final String OLD_DIR = "old_resource/";

    private final Context context;
    private final SharedPreferences prefs;

    /** a resource set is in use */
    public boolean enabled;
    /** the set in use holds every icon */
    public boolean festivalEnabled;
    /** init has asked the server */
    public boolean initialized;
    /** the screens have loaded the set's icons */
    public boolean resourceReady;
    public Drawable navBarBackground;
    public String themeColor;
    public String updateColor;

    public ResourceManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("resource_mgr", Context.MODE_PRIVATE);
    }

    /**
     * Asks the server for the current resource package; null when the query failed.
     */
    public ResourceModel init() {
        ValueHolder<ResourceModel> holder = new ResourceQuery().queryResource();
        initialized = true;
        return holder.tag == 0 ? holder.value : null;
    }

    public boolean isTarExists(String url) {
        return new File(StoreManager.resourceDir + fileName(url)).exists();
    }

    /** The server's package is newer than the one downloaded. */
    public boolean shouldUpdateTar(long uploadTime) {
        return uploadTime > prefs.getLong("uploadTime", 0);
    }

    /**
     * Downloads the package on a worker thread, checks its md5 and unpacks it into
     * beltetix_resource/. A failed download or md5 mismatch leaves no package behind.
     */
    public void downloadResource(final ResourceModel resource, final boolean update) {
        new Thread("resource-download") {
            @Override
            public void run() {
                File tar = new File(StoreManager.resourceDir + fileName(resource.url));
                try {
                    download(resource.url, tar);
                    if (resource.md5 != null && resource.md5.length() > 0
                            && !resource.md5.equalsIgnoreCase(Md5Utils.md5OfFile(tar))) {
                        throw new IOException("md5 mismatch");
                    }
                    File dir = new File(StoreManager.resourceDir + NEW_DIR);
                    deleteAll(dir);
                    untar(tar, dir);
                    prefs.edit().putLong("uploadTime", resource.uploadTime)
                            .putString("pendingName", baseName(resource.url))
                            .putString("tarName", fileName(resource.url))
                            .putString("color", resource.color)
                            .putString("minVersion", resource.androidMinVersion).apply();
                    Logger.debug(TAG, "resource ready for next start, update=" + update);
                } catch (IOException e) {
                    Logger.error(TAG, e.toString());
                    tar.delete();
                }
            }
        }.start();
    }

    /**
     * Puts a newly unpacked package in place of the set in use, or removes the set in use when its
     * package is gone; then loads the state of the set in use.
     */
    public void promoteNewResource() {
        File newDir = new File(StoreManager.resourceDir + NEW_DIR);
        File oldRoot = new File(StoreManager.resourceDir + OLD_DIR);
        if (newDir.isDirectory()) {
            File[] children = newDir.listFiles();
            File src = children != null && children.length == 1 && children[0].isDirectory() ? children[0] : newDir;
            String name = prefs.getString("pendingName", "resource");
            deleteAll(oldRoot);
            oldRoot.mkdirs();
            if (src.renameTo(new File(oldRoot, name))) {
                prefs.edit().putString("name", name).apply();
            }
            deleteAll(newDir);
        } else if (!new File(StoreManager.resourceDir + prefs.getString("tarName", "")).isFile()) {
            deleteAll(oldRoot);
        }
        enabled = isOldResourceExists();
        festivalEnabled = enabled && isAllIconExists();
        themeColor = updateColor = enabled ? prefs.getString("color", null) : null;
        navBarBackground = enabled ? loadDrawable(context, oldResPath() + "navBar_background.png") : null;
    }

    public String getOldResDir() {
        return prefs.getString("name", "");
    }

    public String getResourceName() {
        return getOldResDir();
    }

    public boolean isOldResourceExists() {
        return getOldResDir().length() > 0 && new File(oldResPath()).isDirectory();
    }

    public boolean isAllIconExists() {
        if (!isOldResourceExists()) {
            return false;
        }
        for (String name : ImageResourceNames.imageFileNames) {
            if (!new File(oldResPath() + name).isFile()) {
                return false;
            }
        }
        return true;
    }

    public boolean isResourceReady() {
        return resourceReady;
    }

    /** An empty or malformed colour gives the app's theme colour. */
    public int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return context.getResources().getColor(R.color.comm_theme_color);
        }
    }

    public Drawable loadDrawable(Context context, String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /** Scaled to width x height pixels. */
    public Drawable loadDrawableSized(Context context, String path, int width, int height) {
        Bitmap bitmap = scaled(BitmapFactory.decodeFile(path), width, height);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /** Scaled to width x height dp. */
    public Bitmap loadBitmap(Context context, String path, int widthDp, int heightDp) {
        float d = context.getResources().getDisplayMetrics().density;
        return scaled(BitmapFactory.decodeFile(path), Math.round(widthDp * d), Math.round(heightDp * d));
    }

    public Bitmap loadBitmapSized(Context context, String path, int widthDp, int heightDp) {
        return loadBitmap(context, path, widthDp, heightDp);
    }

    /** A square icon of sizeDp. */
    public Bitmap loadIcon(Context context, String path, int sizeDp) {
        return loadBitmap(context, path, sizeDp, sizeDp);
    }

    /** The second image shows while the view is selected. */
    public Drawable createStateDrawable(Context context, String normalPath, String selectedPath) {
        return stateDrawable(context, android.R.attr.state_selected, normalPath, selectedPath);
    }

    /** The second image shows while the view is focused. */
    public Drawable createStateDrawableFocus(Context context, String normalPath, String focusedPath) {
        return stateDrawable(context, android.R.attr.state_focused, normalPath, focusedPath);
    }

    /** The second image shows while the view is pressed. */
    public Drawable createPressedStateDrawable(Context context, String normalPath, String pressedPath) {
        return stateDrawable(context, android.R.attr.state_pressed, normalPath, pressedPath);
    }

    public boolean areDrawablesNotNull(Drawable... drawables) {
        for (Drawable d : drawables) {
            if (d == null) return false;
        }
        return true;
    }

    public boolean allNotNull(Bitmap... bitmaps) {
        for (Bitmap b : bitmaps) {
            if (b == null) return false;
        }
        return true;
    }

    /** Enables the first launcher component and disables the others. */
    public void resetComponentNames(PackageManager pm, String enabledName, String... disabledNames) {
        setComponentEnabled(pm, enabledName, true);
        for (String name : disabledNames) {
            setComponentEnabled(pm, name, false);
        }
    }

    /**
     * Shows the launcher icon of the resource set while a complete set is in use and this app
     * version is not below the set's minimum Android version; the default icon otherwise.
     */
    public void enableComponentsByVersion(PackageManager pm, String defaultName, String updateIconName) {
        boolean useUpdateIcon = festivalEnabled && !isBelow(appVersion(pm), prefs.getString("minVersion", ""));
        setComponentEnabled(pm, updateIconName, useUpdateIcon);
        setComponentEnabled(pm, defaultName, !useUpdateIcon);
    }

    private String oldResPath() {
        return StoreManager.resourceDir + OLD_DIR + getOldResDir() + "/";
    }

    private Drawable stateDrawable(Context context, int state, String normalPath, String statePath) {
        Drawable normal = loadDrawable(context, normalPath);
        Drawable other = loadDrawable(context, statePath);
        if (normal == null || other == null) {
            return null;
        }
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{state}, other);
        d.addState(new int[]{}, normal);
        return d;
    }

    private static Bitmap scaled(Bitmap bitmap, int width, int height) {
        return bitmap == null || width <= 0 || height <= 0 ? bitmap : Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private void setComponentEnabled(PackageManager pm, String className, boolean enable) {
        try {
            pm.setComponentEnabledSetting(new ComponentName(context, className),
                    enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (RuntimeException e) {
            Logger.error(TAG, "component " + className + ": " + e);
        }
    }

    private String appVersion(PackageManager pm) {
        try {
            return pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Compares dotted numbers: "2.1" is below "2.10"; an empty minimum is never above. */
    static boolean isBelow(String version, String min) {
        String[] v = version == null ? new String[0] : version.replaceAll("[^0-9.]", "").split("\\.");
        String[] m = min == null ? new String[0] : min.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < m.length; i++) {
            int a = i < v.length && v[i].length() > 0 ? Integer.parseInt(v[i]) : 0;
            int b = m[i].length() > 0 ? Integer.parseInt(m[i]) : 0;
            if (a != b) return a < b;
        }
        return false;
    }

    private static String fileName(String url) {
        String name = url == null ? "" : url;
        int q = name.indexOf('?');
        if (q >= 0) name = name.substring(0, q);
        return name.substring(name.lastIndexOf('/') + 1);
    }

    private static String baseName(String url) {
        String name = fileName(url);
        int dot = name.indexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static void download(String url, File target) throws IOException {
        target.getParentFile().mkdirs();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("http " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                copy(in, out, Long.MAX_VALUE);
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Unpacks a plain (ustar) tar archive; entries that would leave dir are refused.
     */
    static void untar(File tar, File dir) throws IOException {
        dir.mkdirs();
        String root = dir.getCanonicalPath() + File.separator;
        try (InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(tar))) {
            byte[] header = new byte[512];
            while (readFully(in, header) && header[0] != 0) {
                String name = field(header, 0, 100);
                String prefix = field(header, 345, 155);
                if (prefix.length() > 0) name = prefix + "/" + name;
                long size = Long.parseLong("0" + field(header, 124, 12).trim(), 8);
                char type = (char) header[156];
                File out = new File(dir, name);
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("bad entry " + name);
                }
                if (type == '5') {
                    out.mkdirs();
                } else if (type == '0' || type == 0) {
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        copy(in, os, size);
                    }
                } else {
                    in.skip(size);
                }
                long pad = (512 - size % 512) % 512;
                while (pad > 0) pad -= in.skip(pad);
            }
        }
    }

    private static String field(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && b[end] != 0) end++;
        return new String(b, off, end - off, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static boolean readFully(InputStream in, byte[] buf) throws IOException {
        int n = 0;
        while (n < buf.length) {
            int r = in.read(buf, n, buf.length - n);
            if (r < 0) return false;
            n += r;
        }
        return true;
    }

    private static void copy(InputStream in, OutputStream out, long max) throws IOException {
        byte[] buf = new byte[8192];
        long left = max;
        int r;
        while (left > 0 && (r = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
            out.write(buf, 0, r);
            left -= r;
        }
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteAll(c);
        }
        f.delete();
    }
}
