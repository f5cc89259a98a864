package com.bririrex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Another process of the app (a service's android:process in the manifest: BgProcessService's
 * ":sync"), as Android runs it: a JVM of its own, so its statics are its own, started when the app
 * first starts a service of it. Its Application is created under that process's name, on the
 * phone's storage and the app's data folder (the first process's: databases, preferences) and on
 * the same Wi-Fi; it reaches the same stand-ins on this machine. It then runs what the first
 * process hands it, a line each: "start" and an intent (the app started a service of it), "wifi"
 * or "scan" and the network that the phone is joined to (scan: a Wi-Fi scan just ended). It ends
 * with its input, as the test ends or the app starts afresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OtherProcess.App.class, shadows = PhoneHost.PhoneWifi.class)
public class OtherProcess {
    /** In the app's first process: the input of each other process that runs, by its name. */
    private static final Map<String, PrintStream> running = new HashMap<>();

    /** The app started a service of another process: the process gets the start, once it runs. */
    static void start(String process, Intent intent) {
        running.computeIfAbsent(process, OtherProcess::launch).println("start " + intent.toUri(0));
    }

    /** The phone's Wi-Fi in each other process: joined to ssid (bssid); scan: a scan just ended. */
    static void wifi(String ssid, String bssid, boolean scan) {
        for (PrintStream in : running.values()) in.println((scan ? "scan " : "wifi ") + ssid + " " + bssid);
    }

    /** The other processes end (the test ends, or the app starts afresh). */
    public static void endAll() {
        running.values().forEach(PrintStream::close);
        running.clear();
    }

    private static PrintStream launch(String process) {
        Application app = RuntimeEnvironment.getApplication();
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        System.getProperties().forEach((k, v) -> {
            if (k.toString().startsWith("gazer.") || k.equals("camlog")) cmd.add("-D" + k + "=" + v);
        });
        cmd.addAll(List.of("-Dgazer.process=" + process, "-Dgazer.process.data=" + app.getApplicationInfo().dataDir,
                "-Dgazer.process.storage=" + Environment.getExternalStorageDirectory(),
                "-Dgazer.process.mounted=" + Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()),
                OtherProcess.class.getName()));
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            Thread out = new Thread(() -> new BufferedReader(new InputStreamReader(p.getInputStream())).lines()
                    .forEach(line -> System.out.println(process + ": " + line)));
            out.setDaemon(true);
            out.start();
            PrintStream in = new PrintStream(p.getOutputStream(), true);
            String[] joined = PhoneHost.joined();
            if (joined != null) in.println("wifi " + joined[0] + " " + joined[1]);
            return in;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        JUnitCore.main(OtherProcess.class.getName());
    }

    /** The app's Application, created under the other process's name, on the first process's folders. */
    public static class App extends VApplication {
        @Override
        public void onCreate() {
            ShadowApplication.setProcessName(System.getProperty("gazer.process"));
            try {
                Path mine = Paths.get(getApplicationInfo().dataDir);
                try (var old = Files.walk(mine)) {
                    old.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
                }
                Files.createSymbolicLink(mine, Paths.get(System.getProperty("gazer.process.data")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("gazer.process.storage")));
            if (Boolean.getBoolean("gazer.process.mounted")) PhoneHost.mountStorage();
            super.onCreate();
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("camlog")) ShadowLog.stream = System.out;
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            System.exit(0); // even while the app holds the main thread
        }).start();
        for (String line = ""; ; line = lines.poll(20, TimeUnit.MILLISECONDS)) {
            String[] word = line == null ? new String[] {""} : line.split(" ");
            if ("start".equals(word[0])) app.startService(Intent.parseUri(word[1], 0));
            if ("wifi".equals(word[0]) || "scan".equals(word[0])) PhoneHost.join(word[1], word[2]);
            if ("scan".equals(word[0])) app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            PhoneHost.runStartedServices();
        }
    }
}
