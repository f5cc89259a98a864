package com.bririrex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.net.wifi.WifiManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.ui.startup.CrashHandler;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * The phone's side (the host, not the app): Wi-Fi on, the camera's network and a home router's
 * in the scan results and the phone joined to the camera's, as a user's phone is after joining the camera's Wi-Fi; and the
 * phone's media player, which plays a network stream that answers (Robolectric's MediaPlayer
 * plays only what it is told about).
 */
public final class PhoneHost {
    public static final String SSID = "vyou_Gazer", BSSID = "02:1a:11:30:00:01", HOME_SSID = "HomeWiFi", HOME_BSSID = "02:1a:11:30:00:99";

    private PhoneHost() {
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application servicesOf;
    private static int startId;

    /**
     * Android's part in startService, which Robolectric only records: a service of this process
     * that the app started is created once, then handed each start command with its intent; one that the app
     * stopped, or that stopped itself, is destroyed. A service that the manifest puts in another
     * process runs there (OtherProcess), started by the app's first process. The host's wait loops call it.
     */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        if (servicesOf != app) {
            services.clear();
            OtherProcess.endAll();
            servicesOf = app;
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName(), process = processOf(app, intent);
            if (!Application.getProcessName().equals(process)) {
                if (app.getPackageName().equals(Application.getProcessName())) OtherProcess.start(process, intent);
                continue;
            }
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(ReflectionHelpers.loadClass(app.getClassLoader(), name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
    }

    /** Whether a service of this process runs (the app started it, and it has not stopped). */
    public static boolean running(Class<? extends Service> service) {
        return services.containsKey(service.getName());
    }

    /**
     * The app's processes end, as before a fresh start of the app: the services that ran in them
     * go with them (not destroyed: a process that ends calls nothing), and so do the starts that
     * they had yet to run.
     */
    public static void endProcesses() {
        services.clear();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the ended process's
        }
        OtherProcess.endAll();
    }

    /**
     * The app's process ends with the test, as at the end of a process on a phone, where nothing of
     * it runs on: Robolectric ends the Application (onTerminate) before it resets its state for the
     * next test. The crash handler that the app installed goes, its services and other processes end,
     * its thread pool takes no more work, and its threads end: its timers' and those that still run
     * its code (none while it loads or initialises a class, which would stay broken for the next test).
     */
    @Implements(Application.class)
    public static class AppProcess extends ShadowApplication {
        @Implementation
        @SuppressWarnings("deprecation") // Thread.stop: a process's end ends its threads wherever they are
        protected void onTerminate() throws InterruptedException {
            Thread.UncaughtExceptionHandler crash = Thread.getDefaultUncaughtExceptionHandler();
            if (crash instanceof CrashHandler) Thread.setDefaultUncaughtExceptionHandler(ReflectionHelpers.getField(crash, "previous"));
            endProcesses();
            ThreadPoolManager pool = ReflectionHelpers.getStaticField(ThreadPoolManager.class, "instance");
            if (pool != null) pool.getExecutor().shutdownNow();
            ReflectionHelpers.setStaticField(ThreadPoolManager.class, "instance", null);
            long end = System.currentTimeMillis() + 1000;
            for (List<Thread> left; !(left = appThreads()).isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10)) {
                for (Thread thread : left) {
                    StackTraceElement[] at = thread.getStackTrace();
                    thread.setUncaughtExceptionHandler((t, e) -> { }); // the ended process's: nobody hears of it
                    if (Arrays.stream(at).noneMatch(f -> f.getMethodName().equals("<clinit>") || f.getClassName().endsWith("ClassLoader"))) thread.stop();
                }
            }
        }

        /** The threads of the app's process: its timers' (the stand-in servers' idle timer aside) and those that run its code. */
        private static List<Thread> appThreads() {
            List<Thread> app = new ArrayList<>();
            Thread.getAllStackTraces().forEach((thread, at) -> {
                boolean timer = thread.getClass().getName().equals("java.util.TimerThread") && !thread.getName().equals("idle-timeout-task");
                if (thread != Thread.currentThread() && (timer || Arrays.stream(at).anyMatch(f -> f.getClassName().matches("com\\.(bririrex|beltetix|fennera|lenovo|tencent)\\..*"))
                        && Arrays.stream(at).noneMatch(f -> f.getClassName().startsWith(OtherProcess.class.getName())))) app.add(thread);
            });
            return app;
        }
    }

    /** The process that the manifest gives a service: the app's own, or another. */
    private static String processOf(Application app, Intent intent) {
        try {
            return app.getPackageManager().getServiceInfo(intent.getComponent(), 0).processName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** A user's phone by the camera: joined to its Wi-Fi, storage mounted, media playing, its GPU on. */
    public static void besideCamera() {
        joinCamera();
        mountStorage();
        playsMedia();
        hasGpu();
    }

    /** The phone's GPU: it reports OpenGL ES 2.0, which GPUImage asks for; DeviceGpu draws for it. */
    public static void hasGpu() {
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
    }

    /** A plain stand-in for the phone's GPU, no filter effects: GPUImage's picture comes back as it went in. */
    @Implements(GPUImage.class)
    public static class DeviceGpu {
        @Implementation
        protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap, boolean recycle) {
            return bitmap.copy(bitmap.getConfig(), false);
        }
    }

    /**
     * The media player plays a local file that exists, for its length, and a network stream that
     * answers (a live stream, which has no length, plays on for a day); it reports the picture size once prepared,
     * as a device's MediaPlayer does. Robolectric's own plays only what it is told about.
     */
    public static void playsMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String[] probe = probe(ReflectionHelpers.getField(source, "dataSource"));
            if (probe == null) return null;
            boolean live = !probe[3].matches("[0-9.]+");
            return new ShadowMediaPlayer.MediaInfo(live ? 24 * 3600 * 1000 : (int) (Double.parseDouble(probe[3]) * 1000), 0);
        });
    }

    /** What ffprobe finds at a source: its path or address, width, height, length in seconds (N/A for a live stream); null when nothing plays. */
    static String[] probe(String source) {
        String at = source.startsWith("/") || source.startsWith("file://") ? source.replaceFirst("^file://", "")
                : "http://" + source.replaceFirst("^\\w+://", "");
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                    "stream=width,height:format=duration", "-of", "csv=p=0", at).start();
            String[] out = new String(p.getInputStream().readAllBytes()).trim().split("\\s+");
            if (p.waitFor() != 0 || out.length < 2) return null;
            String[] wh = out[0].split(",");
            return new String[] {at, wh[0], wh[1], out[1]};
        } catch (Exception e) {
            return null;
        }
    }

    /** The phone's MediaPlayer: tells the picture size after it has prepared. */
    @Implements(MediaPlayer.class)
    public static class DevicePlayer extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void prepareAsync() {
            super.prepareAsync();
            postEvent((mp, shadow) -> {
                String[] probe = probe(ReflectionHelpers.getField(shadow.getDataSource(), "dataSource"));
                MediaPlayer.OnVideoSizeChangedListener l = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
                if (probe != null && l != null) l.onVideoSizeChanged(mp, Integer.parseInt(probe[1]), Integer.parseInt(probe[2]));
            });
        }
    }

    /** The phone's shared storage is mounted and has room: 32 GB, half of it free. */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int blocks = (int) (32L * 1024 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats("/", blocks, blocks / 2, blocks / 2);
    }

    /**
     * The phone's gallery: MediaStore's image table, which Robolectric lacks, answered from the
     * images really on the shared storage, as Android's media scanner lists them (folders with a
     * .nomedia file left out; path, name, size, type, dates, the folder as bucket, the EXIF's GPS).
     * The caller's columns, selection and order run on them in SQLite, as on a phone.
     */
    public static void hasGallery() {
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    /** The gallery app's answer to a pick (ACTION_PICK) of the photo at path: its row in MediaStore. */
    public static Intent picked(String path) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, "_data = ?", new String[] {path}, null)) {
            c.moveToFirst();
            return new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)));
        }
    }

    /** The phone's crop app (com.android.camera.action.CROP): the picture's centre square, scaled to outputX x outputY, written to the output asked for. */
    public static void crop(Intent request) throws IOException {
        BufferedImage in = ImageIO.read(new File(request.getData().getPath()));
        int side = Math.min(in.getWidth(), in.getHeight()), x = (in.getWidth() - side) / 2, y = (in.getHeight() - side) / 2;
        BufferedImage out = new BufferedImage(request.getIntExtra("outputX", side), request.getIntExtra("outputY", side), BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(in, 0, 0, out.getWidth(), out.getHeight(), x, y, x + side, y + side, null);
        ImageIO.write(out, "jpg", new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
    }

    /** MediaStore's provider for images; other media (videos, audio) are not scanned here and answer nothing, as before. */
    public static class Gallery extends ContentProvider {
        private final Map<String, Long> ids = new HashMap<>(); // a file keeps its row id from query to query (the app queries from two loaders at once)

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (!uri.getPath().startsWith("/external/images/media")) return null;
            SQLiteDatabase db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER, mime_type TEXT,"
                    + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
                    + " latitude REAL, longitude REAL)");
            scan(Environment.getExternalStorageDirectory(), db);
            if (uri.getPathSegments().size() > 3) { // .../media/N: that row alone
                selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
                args = DatabaseUtils.appendSelectionArgs(args, new String[] {uri.getLastPathSegment()});
            }
            return db.query("images", projection, selection, args, null, null, order);
        }

        private void scan(File dir, SQLiteDatabase db) {
            File[] files = dir.listFiles();
            if (files == null || new File(dir, ".nomedia").exists()) return;
            for (File f : files) {
                String type = URLConnection.guessContentTypeFromName(f.getName().toLowerCase(Locale.ROOT));
                if (f.isDirectory()) {
                    scan(f, db);
                } else if (type != null && type.startsWith("image/")) {
                    ContentValues row = new ContentValues();
                    Long id = ids.computeIfAbsent(f.getAbsolutePath(), path -> ids.size() + 1L);
                    row.put("_id", id);
                    row.put("_data", f.getAbsolutePath());
                    row.put("_display_name", f.getName());
                    row.put("_size", f.length());
                    row.put("mime_type", type);
                    row.put("date_added", f.lastModified() / 1000);
                    row.put("date_modified", f.lastModified() / 1000);
                    row.put("datetaken", f.lastModified());
                    row.put("bucket_id", dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
                    row.put("bucket_display_name", dir.getName());
                    try {
                        float[] at = new float[2];
                        if (new ExifInterface(f.getAbsolutePath()).getLatLong(at)) {
                            row.put("latitude", at[0]);
                            row.put("longitude", at[1]);
                        }
                    } catch (IOException e) {
                        // no EXIF to read: no place
                    }
                    db.insert("images", null, row);
                }
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public static void joinCamera() {
        join(SSID, BSSID);
    }

    /** The phone at home, on its home Wi-Fi, the camera (in the car outside) in range. */
    public static void joinHome() {
        join(HOME_SSID, HOME_BSSID);
    }

    /** The phone's Wi-Fi scans: each of the app's processes hears of its results. */
    public static void scan() {
        String[] on = joined();
        OtherProcess.wifi(on[0], on[1], true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /** The network that the phone is joined to: its SSID and BSSID; null when it is joined to none. */
    static String[] joined() {
        WifiInfo info = ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        return info == null || info.getBSSID() == null ? null : new String[] {info.getSSID().replace("\"", ""), info.getBSSID()};
    }

    /** The phone's Wi-Fi on and joined to ssid (bssid), the camera's network and the home router's in range. */
    static void join(String ssid, String bssid) {
        Context c = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        ShadowWifiManager sw = shadowOf(wifi);
        sw.setScanResults(Arrays.asList(ShadowScanResult.newInstance(SSID, BSSID, "[WPA2-PSK-CCMP][ESS]", -40, 2412),
                ShadowScanResult.newInstance(HOME_SSID, HOME_BSSID, "[WPA2-PSK-CCMP][ESS]", -60, 2437)));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setNetworkId(1);
        sw.setConnectionInfo(info);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(net);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
    }

    /** The phone's Wi-Fi joins a network that the app enables, when it is in range (in the scan results). */
    @Implements(WifiManager.class)
    public static class PhoneWifi extends ShadowWifiManager {
        @Implementation
        @Override
        protected boolean enableNetwork(int netId, boolean attemptConnect) {
            for (WifiConfiguration c : getConfiguredNetworks()) {
                for (ScanResult r : getScanResults()) {
                    if (attemptConnect && c.networkId == netId && c.SSID.equals("\"" + r.SSID + "\"")) join(r.SSID, r.BSSID);
                }
            }
            return super.enableNetwork(netId, attemptConnect);
        }
    }
}
