/*
 * Trips of the dashcam stand-in (part of DashcamServer): what its GPS logger and G-sensor leave
 * on the card. At start the camera drives a route (ROUTE: points along a road, each with the speed
 * driven there and how long it stands there each way) there and back, starting two hours and an
 * hour ago, and writes each trip as the camera's files, named by the trip's start (yyyyMMddHHmmss,
 * camera time) and length in seconds:
 *   <start>_<s>.txt  the whole trip, listed by API_TrackList;
 *   <start>_<s>.git  a tar of its minutes as <start>_<s>.gpx, listed by API_GpsFileListReq;
 *   <start>_<s>.gst  a tar of its minutes as <start>_<s>.gsx, listed by API_GsensorFileListReq.
 * A GPS text has per second the NMEA $GPRMC and $GPGGA sentences (UTC) and a $GSENSOR,x,y,z,ms
 * line, with $SENSOR,D,ms / $SENSOR,U,ms before the second where it brakes or speeds up hard
 * (0.3 g or more); a G-sensor text has ten $GSENSOR lines a second (mg: x across, y along the
 * road, z up) and the second's $GPRMC. The files are served from the card like its recordings.
 */
package gazer.standin;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class DashcamTrips {
    /** latitude, longitude, km/h there, seconds standing there on the way there, and on the way back */
    static final double[][] ROUTE = {
            {31.23040, 121.47370, 0, 0, 0}, {31.23020, 121.47700, 50, 0, 0}, {31.22990, 121.48350, 50, 0, 0},
            {31.22988, 121.48380, 0, 30, 50}, {31.22960, 121.48800, 60, 0, 0}, {31.22900, 121.49900, 60, 0, 0},
            {31.22600, 121.50200, 40, 0, 0}, {31.22200, 121.50300, 0, 0, 0}};
    static final double HARD = 0.3 * 9.81, EARTH = 6371000;

    private final File card;
    /** The trips' names without extension: start and length. */
    final List<String> trips = new ArrayList<>();

    DashcamTrips(File card) throws IOException {
        this.card = card;
        long now = System.currentTimeMillis() / 1000 * 1000;
        drive(ROUTE, 3, now - 2 * 3600_000L);
        double[][] back = new double[ROUTE.length][];
        for (int i = 0; i < ROUTE.length; i++) back[i] = ROUTE[ROUTE.length - 1 - i];
        drive(back, 4, now - 3600_000L);
    }

    ObjectNode trackList() {
        ArrayNode names = DashcamServer.JSON.createArrayNode();
        for (String t : trips) names.add(t + ".txt");
        ObjectNode out = DashcamServer.ok();
        out.set("files", names);
        return out;
    }

    /** The GPS (".git") or G-sensor (".gst") archives. */
    ObjectNode fileList(String ext) {
        ArrayNode list = DashcamServer.JSON.createArrayNode();
        for (String t : trips) list.addObject().put("name", t + ext);
        ObjectNode out = DashcamServer.ok();
        out.set("file", list);
        return out;
    }

    /** One second of a drive. */
    private static final class Fix {
        long time;
        double lat, lon, speed, course, accel; // m/s, degrees, m/s²
    }

    /** Drives the route from start (ms), standing as its column stand says, one fix a second; writes the trip's files. */
    private void drive(double[][] route, int stand, long start) throws IOException {
        List<Fix> fixes = new ArrayList<>();
        long t = start;
        for (int i = 0; i + 1 < route.length; i++) {
            double[] a = route[i], b = route[i + 1];
            double v1 = a[2] / 3.6, v2 = b[2] / 3.6, d = distance(a, b), course = bearing(a, b);
            for (int s = 0; s < a[stand]; s++, t += 1000) fixes.add(fix(t, a, b, 0, 0, course, 0));
            double legTime = 2 * d / (v1 + v2), accel = (v2 * v2 - v1 * v1) / (2 * d);
            for (double s = 0; s < legTime; s += 1, t += 1000) {
                fixes.add(fix(t, a, b, (v1 * s + accel * s * s / 2) / d, v1 + accel * s, course, accel));
            }
        }
        fixes.add(fix(t, route[route.length - 2], route[route.length - 1], 1, 0, fixes.get(fixes.size() - 1).course, 0));
        String name = DashcamServer.time(start) + "_" + (fixes.size() - 1);
        trips.add(name);
        Files.write(new File(card, name + ".txt").toPath(), gps(fixes).getBytes(StandardCharsets.US_ASCII));
        List<String[]> gpx = new ArrayList<>(), gsx = new ArrayList<>();
        for (int from = 0; from < fixes.size(); from += 60) {
            List<Fix> minute = fixes.subList(from, Math.min(from + 60, fixes.size()));
            String part = DashcamServer.time(minute.get(0).time) + "_" + minute.size();
            gpx.add(new String[]{part + ".gpx", gps(minute)});
            gsx.add(new String[]{part + ".gsx", gsensor(minute)});
        }
        tar(new File(card, name + ".git"), gpx);
        tar(new File(card, name + ".gst"), gsx);
    }

    private static Fix fix(long time, double[] a, double[] b, double part, double speed, double course, double accel) {
        Fix f = new Fix();
        f.time = time;
        f.lat = a[0] + (b[0] - a[0]) * part;
        f.lon = a[1] + (b[1] - a[1]) * part;
        f.speed = Math.max(0, speed);
        f.course = course;
        f.accel = accel;
        return f;
    }

    private static String gps(List<Fix> fixes) {
        StringBuilder out = new StringBuilder();
        Fix last = null;
        for (Fix f : fixes) {
            if (last != null && Math.abs(f.accel) >= HARD && Math.abs(last.accel) < HARD) {
                out.append("$SENSOR,").append(f.accel < 0 ? "D" : "U").append(',').append(f.time).append('\n');
            }
            out.append(rmc(f)).append('\n').append(gga(f)).append('\n').append(gsensorLine(f, f.time)).append('\n');
            last = f;
        }
        return out.toString();
    }

    private static String gsensor(List<Fix> fixes) {
        StringBuilder out = new StringBuilder();
        for (Fix f : fixes) {
            out.append(rmc(f)).append('\n');
            for (int i = 0; i < 10; i++) out.append(gsensorLine(f, f.time + i * 100)).append('\n');
        }
        return out.toString();
    }

    private static String gsensorLine(Fix f, long time) {
        return "$GSENSOR,0," + Math.round(f.accel / 9.81 * 1000) + ",1000," + time;
    }

    private static String rmc(Fix f) {
        String[] t = utc(f.time);
        return nmea(String.format(Locale.US, "GPRMC,%s,A,%s,%s,%.2f,%.2f,%s,,,A", t[1], dm(f.lat, 2, 'N', 'S'),
                dm(f.lon, 3, 'E', 'W'), f.speed * 3.6 / 1.852, f.course, t[0]));
    }

    private static String gga(Fix f) {
        return nmea(String.format(Locale.US, "GPGGA,%s,%s,%s,1,08,1.0,12.0,M,0.0,M,,", utc(f.time)[1], dm(f.lat, 2, 'N', 'S'),
                dm(f.lon, 3, 'E', 'W')));
    }

    /** ddmm.mmmm,N (or dddmm.mmmm,E) */
    private static String dm(double deg, int digits, char pos, char neg) {
        double a = Math.abs(deg);
        int d = (int) a;
        return String.format(Locale.US, "%0" + digits + "d%07.4f,%c", d, (a - d) * 60, deg < 0 ? neg : pos);
    }

    /** {ddMMyy, HHmmss.SSS} in UTC */
    private static String[] utc(long time) {
        SimpleDateFormat day = new SimpleDateFormat("ddMMyy"), clock = new SimpleDateFormat("HHmmss.SSS");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        clock.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new String[]{day.format(new Date(time)), clock.format(new Date(time))};
    }

    private static String nmea(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return String.format("$%s*%02X", body, sum);
    }

    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH * Math.asin(Math.sqrt(h));
    }

    private static double bearing(double[] a, double[] b) {
        double y = Math.sin(Math.toRadians(b[1] - a[1])) * Math.cos(Math.toRadians(b[0]));
        double x = Math.cos(Math.toRadians(a[0])) * Math.sin(Math.toRadians(b[0]))
                - Math.sin(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.cos(Math.toRadians(b[1] - a[1]));
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    private static void tar(File to, List<String[]> entries) throws IOException {
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(to))) {
            for (String[] e : entries) Cars.put(tar, e[0], e[1].getBytes(StandardCharsets.US_ASCII));
        }
    }
}
