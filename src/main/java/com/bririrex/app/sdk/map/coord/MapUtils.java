/*
 * Static helpers for GPS tracks and maps: they format distances, times and coordinates, parse
 * track log files into GpsRmcInfo fixes, read and write EXIF GPS tags, save and restore
 * CameraState as JSON, capture views as bitmaps, convert point lists to Baidu or Google LatLng
 * types, and thin tracks. isMoveAboveThreshold is the shared change test behind isSignificantMove,
 * thinTrackPointsByDistance, reduceTrackPoints and simplifyPath, and it relies on distanceMeters.
 * distanceMeters picks Android Location or Baidu DistanceUtil from GlobalConfig.googleMap. The
 * class holds no fields, and every date format is built fresh inside the call that uses it, so no
 * SimpleDateFormat instance is shared between callers or threads.
 */
package com.bririrex.app.sdk.map.coord;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.util.Log;
import android.view.View;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cluster.CameraState;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.gps.model.GpsGgaInfo;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.gps.model.JpegGpsInfo;
import com.bririrex.app.sdk.bz.gps.model.SensorData;
import com.bririrex.app.sdk.bz.gps.model.TrackPair;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.bz.video.StatusListener;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MapUtils {
    /**
     * Builds a new formatter with its zone forced to UTC on each call, so a caller never sees
     * another thread's formatter state.
     */
    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat("");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static SimpleDateFormat defaultTimeFormat() {
        return new SimpleDateFormat("");
    }

    public static String formatDistance(long distanceDm) {
        return formatDistanceScaled(distanceDm, false);
    }

    /**
     * Three output scales are chosen by the input size and the flag; long division truncates
     * before the float division. Without the flag, 1234567 (above 999999) gives 1234567/1000 =
     * "1234", 123456 gives 123456/100 = 1234, then /10f = "123.4", and 12345 gives 12345/10 =
     * 1234, then /100f = "12.34". With the flag, 12345 gives 12345/100 = 123, then /10f = "12.3".
     */
    public static String formatDistanceScaled(long distanceDm, boolean bubbleScale) {
        return bubbleScale ? "" + distanceDm / 100 / 10f :
                (distanceDm > 999999 ? "" + (distanceDm / 1000) :
                        (distanceDm > 99999 ? "" + (distanceDm / 100 / 10f) : "" + (distanceDm / 10 / 100f)));
    }

    // --- Distance Formatting ---
    public static String formatDistanceText(long distanceDm) {
        // Gives the same result as formatDistance, which is the non-bubble form of
        // formatDistanceScaled.
        return formatDistance(distanceDm);
    }

    public static boolean isSignificantMove(GpsRmcInfo a, GpsRmcInfo b) {
        return isMoveAboveThreshold(a, b, 1);
    }

    /**
     * Returns true as soon as any one measure differs by more than its limit times scale:
     * direction by 3, altitude by 1 (only when neither altitude is 10000f), speed by 1, sensor x
     * or y by 30 (only when both fixes carry extraInfo), distance by 300 metres, or time by 30
     * seconds. With scale 2, a direction change of 7 is above 6, so it returns true. Null or
     * invalid fixes return false.
     */
    public static boolean isMoveAboveThreshold(GpsRmcInfo a, GpsRmcInfo b, int scale) {
        if (a == null || b == null || !a.valid || !b.valid) return false;
        return Math.abs(a.direction - b.direction) > 3 * scale ||
                (a.altitude != 10000f && b.altitude != 10000f && Math.abs(a.altitude - b.altitude) > 1 * scale) ||
                Math.abs(a.speed - b.speed) > 1 * scale ||
                ((a.extraInfo != null && b.extraInfo != null) &&
                        (Math.abs(a.extraInfo.x - b.extraInfo.x) > 30 * scale ||
                                Math.abs(a.extraInfo.y - b.extraInfo.y) > 30 * scale)) ||
                distanceMeters(a, b) > 300 * scale ||
                Math.abs(a.timeMillis - b.timeMillis) > 30 * 1000 * scale;
    }

    /**
     * If formatting throws, the result falls back to the UTC formatting of time 0, so the caller
     * always gets a string.
     */
    public static String formatTime(long timeMillis, boolean useUtc) {
        String result;
        try {
            result = useUtc ? utcFormat().format(timeMillis) : defaultTimeFormat().format(timeMillis);
        } catch (Exception e) {
            result = utcFormat().format(0);
        }
        return result;
    }

    /**
     * A ParseException is logged and 0 is returned, so callers can't tell an unparsable string
     * from the epoch itself. Other exceptions are not caught.
     */
    public static long parseTime(String timeText, boolean useUtc) {
        long timeMillis = 0;
        try {
            timeMillis = useUtc ? defaultTimeFormat().parse(timeText).getTime() :
                    utcFormat().parse(timeText).getTime();
        } catch (ParseException e) {
            Logger.error("MapUtils", e);
        }
        return timeMillis;
    }

    /** 将ddmm.mmmm和dddmm.mmmm格式的经纬度转换为十进制度数 */
    public static String convertDmsToDecimal(String gpsLat, String gpsLon) {
        double posLat = 0;
        double posLon = 0;
        int symbolLat = 1;
        int symbolLon = 1;
        try {
            // A minus sign anywhere in the text is stripped and kept as a factor of -1, which is
            // applied after conversion.
            if (gpsLat.contains("-")) {
                gpsLat = gpsLat.replace("-", "");
                symbolLat = -1;
            }
            if (gpsLon.contains("-")) {
                gpsLon = gpsLon.replace("-", "");
                symbolLon = -1;
            }
            // Latitude uses two degree digits and longitude uses three, and the rest of each
            // string is minutes divided by 60. For example, "3130.5000" gives 31 + 30.5/60 =
            // 31.50833….
            posLat = Double.parseDouble(gpsLat.substring(0, 2)) +
                    Double.parseDouble(gpsLat.substring(2)) / 60;
            posLon = Double.parseDouble(gpsLon.substring(0, 3)) +
                    Double.parseDouble(gpsLon.substring(3)) / 60;
        } catch (Exception e) {
            posLat = 0;
        }
        // Builds the result through formatCoordinate, so the output is truncated text and not a
        // full double.
        return formatCoordinate(posLat * symbolLat, posLon * symbolLon);
    }

    public static String formatCoordinate(double posLat, double posLon) {
        //纬度截取前6位、经度截取前7位，不足的补0
        String posLatTemp = "";
        String posLonTemp = "";
        try {
            // The zeros are padded on before the cut, so short values still fill the width.
            // 31.50833 becomes "31.508", and 5.0 becomes "5.0000".
            posLatTemp = "" + (posLat + "000000").substring(0, 6) + "";
            if (posLat < 0) {//负数取绝对值
                posLatTemp = "" + (-posLat + "000000").substring(0, 6) + "";
            }
            // The longitude width is 7 to leave room for three degree digits. For example, 121.5
            // becomes "121.500".
            posLonTemp = "" + (posLon + "0000000").substring(0, 7) + "";
            if (posLon < 0) {
                posLonTemp = "" + (-posLon + "0000000").substring(0, 7) + "";
            }
        } catch (Exception e) {
            posLatTemp = "";
            posLonTemp = "";
        }
        return posLatTemp + "," + posLonTemp;
    }

    /**
     * Returns 0 when either fix is null. Otherwise it converts both fixes through toLocation and
     * measures the distance in metres with the engine chosen by GlobalConfig.googleMap.
     */
    public static double distanceMeters(GpsRmcInfo a, GpsRmcInfo b) {
        double meters = 0;
        if (a != null && b != null) {
            VLatLng p1 = a.toLocation();
            VLatLng p2 = b.toLocation();
            if(GlobalConfig.googleMap){
                float[] result = new float[1];
                Location.distanceBetween(p1.latitude, p1.longitude,
                        p2.latitude, p2.longitude, result);
                meters = result[0];
            }else{
                meters = DistanceUtil.getDistance(p1.toBaidu(), p2.toBaidu());
            }
        }
        return meters;
    }

    public static List<GpsRmcInfo> loadTrackPoints(Device device, File file) {
        // Parses the whole file with device info and a new internal list for the track points, and
        // returns only the fixes.
        return loadTrackPointsInto(device, file, null);
    }

    public static List<GpsRmcInfo> loadTrackPointsInto(Device device, File file, List<TrackPointData> tpList) {
        // Points parsed into tpList are appended to the caller's list, so the caller can read them
        // together with the returned fixes.
        return parseTrackFile(device, file, tpList, false);
    }

    /**
     * Makes two passes. The first reads every line once and routes it to the first branch whose
     * test matches, so branch order decides which parser sees a line. The second walks the valid
     * fixes in file order, adds matching GGA and sensor data to each, and spreads the track points
     * across them. A missing or null file gives an empty list. An IOException is logged and the
     * fixes gathered so far are returned.
     */
    public static List<GpsRmcInfo> parseTrackFile(Device device, File file, List<TrackPointData> tpList, boolean ignoreDeviceInfo) {
        List<GpsRmcInfo> gpsArray = new ArrayList<>();
        if (file == null || !file.exists()) {
            return gpsArray;
        }
        BufferedReader br = null;
        try {
            Map<String, GpsGgaInfo> gpsggaMap = new HashMap<>();
            Map<Long, SensorData> sensorDataMap = new HashMap<>();
            String line;
            boolean endwithGpsInfo = false, endwithSersorInfo = false;
            String timedataKey;

            br = new BufferedReader(new FileReader(file));
            SimpleDateFormat format = GpsRmcInfo.createDateFormat();
            Pattern sensorDataPattern = SensorData.compilePattern();
            // Entries already in a caller's list take part in the time matching below, just like
            // newly parsed ones.
            if(tpList == null){
                tpList = new ArrayList<>();
            }
            while ((line = br.readLine()) != null) {
                if (!endwithGpsInfo && line.startsWith("")) {
                    GpsRmcInfo gpsInfo = new GpsRmcInfo(line, format);
                    if (gpsInfo.valid) {
                        gpsArray.add(gpsInfo);
                    }
                } else if (!endwithGpsInfo && line.startsWith("")) {
                    GpsGgaInfo ggaInfo = GpsGgaInfo.parse(line);
                    // The key is the plain concatenation of time, latitude and longitude text. A
                    // fix finds its GGA record only when its raw strings match exactly.
                    timedataKey = ggaInfo.time + ggaInfo.latitude + ggaInfo.longitude;
                    gpsggaMap.put(timedataKey, ggaInfo);
                } else if (line.startsWith("$GPSENDTIME")) {
                    // After this marker, the two GPS branches above are turned off, so later lines
                    // fall through to the other branches.
                    endwithGpsInfo = true;
                } else if (!endwithSersorInfo && line.startsWith("$GSENSOR")) {
                    SensorData sensorData = SensorData.parse(sensorDataPattern, line);
                    sensorDataMap.put(sensorData.time, sensorData);
                } else if (line.startsWith("$GSENSORENDTIME")) {
                    endwithSersorInfo = true;
                } else {
                    // Any line that no earlier branch handled is offered to TrackPointData.build,
                    // and a null result is dropped.
                    TrackPointData point = ignoreDeviceInfo ? TrackPointData.build(line) : TrackPointData.build(line, device);
                    if (point != null) {
                        tpList.add(point);
                    }
                }
            }
            int tpIndex = 0;
            // Skips the key building and lookups when the file has no GGA records.
            boolean findGga = !gpsggaMap.isEmpty();
            for (GpsRmcInfo gpsInfo : gpsArray) {
                if (findGga) {
                    timedataKey = gpsInfo.time + gpsInfo.latitudeRaw + gpsInfo.longitudeRaw;
                    GpsGgaInfo ggaInfo = gpsggaMap.get(timedataKey);
                    if (ggaInfo != null && ggaInfo.valid) {
                        gpsInfo.applyGga(ggaInfo);
                    }
                }
                // The sample is removed and not just read, so one sensor sample can attach to at
                // most one fix, even if two fixes share a timestamp.
                SensorData sensorData = sensorDataMap.remove(gpsInfo.timeMillis);
                gpsInfo.extraInfo = sensorData;

                // tpIndex only moves forward, so tpList must be sorted by time. Each point goes to
                // the first fix whose time is at or after its own. With fixes at 1000 and 2000 and
                // points at 500, 1500 and 2500, the point at 500 goes to 1000 and the point at
                // 1500 goes to 2000. The point at 2500 is left for the loop below.
                while(tpIndex < tpList.size()) {
                    TrackPointData tp = tpList.get(tpIndex);
                    if(gpsInfo.timeMillis >= tp.time){
                        tp.setGps(gpsInfo);
                        if(gpsInfo.trackPoints == null){
                            gpsInfo.trackPoints = new ArrayList<>();
                        }
                        gpsInfo.trackPoints.add(tp);
                        tpIndex++;
                    }else{
                        break;
                    }
                }
            }
            //赋值剩下来的点到最后
            GpsRmcInfo lastGps = gpsArray.isEmpty() ? null : gpsArray.get(gpsArray.size()-1);
            // Points later than every fix are given to the final fix. When the file has no valid
            // fix, the points stay in tpList with no fix set.
            if(lastGps != null){
                while(tpIndex < tpList.size()) {
                    TrackPointData tp = tpList.get(tpIndex);
                    tp.setGps(lastGps);
                    if(lastGps.trackPoints == null){
                        lastGps.trackPoints = new ArrayList<>();
                    }
                    lastGps.trackPoints.add(tp);
                    tpIndex++;
                }
            }

        } catch (IOException e) {
            Logger.error("MapUtils", e);
        } finally {
            IoUtils.closeQuietly(br);
        }
        return gpsArray;
    }

    public static List<VLatLng> loadLatLngs(File file) {
        return loadLatLngsWithBounds(file, null);
    }

    /**
     * Collects a VLatLng for each line that passes the prefix check, has exactly 13
     * comma-separated fields and passes the field-2 check. Fields 3 and 4 give the latitude with
     * its hemisphere, and fields 5 and 6 give the longitude. The first and last accepted lines are
     * remembered and, when pair is non-null, parsed into pair.first and pair.second. Missing files
     * give an empty list, and IO errors are logged.
     */
    public static List<VLatLng> loadLatLngsWithBounds(File file, TrackPair pair) {
        List<VLatLng> pointList = new ArrayList<>();
        if(file == null || !file.exists()){
            return pointList;
        }
        BufferedReader br = null;
        try {
            String line;
            String firstLine = null, lastLine = null;
            br = new BufferedReader(new FileReader(file));
            while ((line = br.readLine()) != null) {
                if (line.startsWith("")) {
                    String[] blocks = line.split(",");
                    if (blocks.length == 13 && blocks[2].equals("")) {
                        if (firstLine == null) {
                            firstLine = line;
                        }
                        VLatLng p = new VLatLng(GpsRmcInfo.parseLatitude(blocks[3], GpsRmcInfo.isNorth(blocks[4])),
                                GpsRmcInfo.parseLongitude(blocks[5], GpsRmcInfo.isEast(blocks[6])), 0);
                        pointList.add(p);
                        lastLine = line;
                    }
                }
            }
            if (pair != null) {
                pair.first = new GpsRmcInfo(firstLine);
                pair.second = new GpsRmcInfo(lastLine);
            }
        } catch (IOException e) {
            Logger.error("MapUtils", e);
        } finally {
            IoUtils.closeQuietly(br);
        }
        return pointList;
    }

    /**
     * @param file 文件
     * @return 图片的经纬度，读取失败返回null
     */
    public static VLatLng readExifLatLng(File file) {
        VLatLng ll = null;
        JpegGpsInfo gpsif = readExifGps(file.getAbsolutePath());
        if (gpsif != null) {
            ll = new VLatLng(gpsif.latitude, gpsif.longitude, 0);
        }
        return ll;
    }

    /**
     * Returns silently on a null or empty path, a null info object, or a missing latitude or
     * longitude. Otherwise it writes the GPS reference, value, date and time tags, saves them, and
     * asks the media scanner to rescan the file. IO errors are logged and not thrown.
     */
    public static void writeExifGps(Context context, String absolutePath, JpegGpsInfo gpsif){
        if (gpsif == null || absolutePath == null || absolutePath.isEmpty()
                || gpsif.latitude == null || gpsif.longitude == null) {
            return;
        }
        try {
            ExifInterface exif = new ExifInterface(absolutePath);//获取图片的属性信息

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd H:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            String latRef = gpsif.latitude.contains("-") ? "" : "";
            String lngRef = gpsif.longitude.contains("-") ? "" : "";
            // The inputs must be in the degree-minute text form, with two degree digits for
            // latitude and three for longitude, after the sign is removed.
            String lat = toExifRational(gpsif.latitude.replace("-", ""), 2);
            String lng = toExifRational(gpsif.longitude.replace("-", ""), 3);
            // A missing or non-positive time falls back to the current clock.
            long time = gpsif.time > 0 ? gpsif.time : new Date().getTime();
            // The date is formatted in UTC and split at its single space. Part 0 goes to the GPS
            // date stamp and part 1 to the GPS time stamp.
            String dateTimeString = dateFormat.format(time);
            Logger.debug("MapUtils", "gpsif.latitude=" + gpsif.latitude + ",gpsif.longitude=" + gpsif.longitude + ",timeStr=" + dateTimeString + "-->" +
                    "latRef=" + latRef + ",lat=" + lat +
                    ",lngRef=" + lngRef + ",latLong=" + lng);

            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latRef);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lngRef);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lng);
            exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, dateTimeString.split(" ")[0]);
            exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, dateTimeString.split(" ")[1]);
            exif.saveAttributes();//保存修改后的   信息

            MediaScannerConnection.scanFile(context, new String[]{absolutePath}, null, null);
        } catch (IOException e) {
            Logger.error("MapUtils", e);
        }
    }

    /**
     * 读取图像的Exif信息
     *
     * @param absolutePath 图片路径
     * @return 图片的GPS信息，无效时返回null
     */
    public static JpegGpsInfo readExifGps(String absolutePath) {
        if (absolutePath == null || absolutePath.isEmpty()) {
            return null;
        }
        JpegGpsInfo gpsif = null;
        try {
            ExifInterface exif = new ExifInterface(absolutePath);//获取图片的属性信息
            String lat = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String latRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            String lng = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String lngRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            // The GPS date and time stamps are used first. When they give no positive time, the
            // file's last-modified time is used if the file exists.
            long time = readExifTime(exif);
            if(time<=0){
                File file = new File(absolutePath);
                if(file.exists()){
                    time = file.lastModified();
                }
            }
            Logger.debug("MapUtils", "latRef=" + latRef + ",lat=" + lat +
                            ",lngRef=" + lngRef + ",latLong=" + lng +
                            ",dateTimeString=" + time + ":-->" +
                            ",lat=" + lat +
                            ",lon=" + lng);
            if(lat != null && latRef != null && lng != null && lngRef != null) {
                String latDms = parseExifDms(lat, latRef, 2);
                String lonDms = parseExifDms(lng, lngRef, 3);
                gpsif = new JpegGpsInfo(latDms, lonDms, time);
                if(!gpsif.isValid()){
                    gpsif = null;
                }
            }
        } catch (IOException e) {
            Logger.error("MapUtils", e);
        }
        return gpsif;
    }

    /**
     * Returns -1 when exif is null, when either stamp is missing, or when parsing fails. The
     * stamps are joined with a space and read as UTC. Parsing with a ParsePosition returns null on
     * bad input instead of throwing, and an IllegalArgumentException from the tags is swallowed.
     */
    public static long readExifTime(ExifInterface exif) {
        if(exif == null){
            return -1;
        }
        long time = -1;
        try {
            String dateStamp = exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
            String timeStamp = exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
            if(dateStamp != null && timeStamp != null){
                String dateTimeString = dateStamp + " " + timeStamp;
                ParsePosition position = new ParsePosition(0);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                //gps时间都是0时区的时间
                Date date = dateFormat.parse(dateTimeString, position);
                if (date != null) {
                    time = (date.getTime());
                }
            }
        }catch (IllegalArgumentException e){

        }
        return time;
    }

    /**
     * Splits degree-minute text into three EXIF rationals. Seconds come from the fractional
     * minutes times 60, with a denominator of 10000. For example, "3130.5000" with 2 degree digits
     * gives 31/1, 30/1 and 0.5*60*10000 = 300000, so the result is "31/1,30/1,300000/10000".
     */
    private static String toExifRational(String gpsLat, int searchPosition) {
        if (gpsLat == null) {
            return null;
        } else {
            int multiplier = 1;

            double d = Double.parseDouble(gpsLat.substring(0, searchPosition));
            int ld = (int) d;

            double dm = Double.parseDouble(gpsLat.substring(searchPosition));
            int lm = (int) dm;

            // The int cast truncates, so any fraction of a second smaller than 1/10000 is lost.
            int ls = (int) ((Double.parseDouble(gpsLat.substring(searchPosition)) - lm) * 60 * (10000 * multiplier));
            return String.valueOf(ld) + "/" + multiplier +
                    "," + String.valueOf(lm) + "/" + multiplier +
                    "," + String.valueOf(ls) + "/" + (10000 * multiplier);

        }
    }

    /**
     * Reads three "num/den" rationals as degree, minute and second, and rebuilds degree-minute
     * text. The degrees are zero-padded to degLength digits, and minutes below 10 get a leading
     * zero. For example, "31/1,30/1,30/1" gives 31, 30 and 30. Then 30/60 = 0.5 is added to the
     * minutes, so the result is "3130.5". A zero or negative sum gives an empty result.
     */
    private static String parseExifDms(String s, String latlon, int degLength) {
        String lat = s;
        try {
            String[] l = lat.split(",");
            String[] c = l[0].split("/");
            double lls = Double.parseDouble(c[0].trim());
            double llss = Double.parseDouble(c[1].trim());
            double degree = lls / llss;
            c = l[1].split("/");
            lls = Double.parseDouble(c[0].trim());
            llss = Double.parseDouble(c[1].trim());
            double minute = lls / llss;
            c = l[2].split("/");
            lls = Double.parseDouble(c[0].trim());
            llss = Double.parseDouble(c[1].trim());
            double second = lls / llss;

            double sum = degree + minute + second;
            if (sum <= 0) {
                return "";
            } else {
                lat = String.valueOf((int) degree);
                for(int i = lat.length(); i < degLength; i++){
                    lat = "0"+lat;
                }
                // Divides the seconds by 10 until second/60 is no more than 1. For example, 90
                // becomes 9 before the conversion to minutes.
                while (second / 60 > 1) {
                    second = second / 10;
                }
                second = second / 60;
                minute = second + minute;
                lat = minute < 10 ? lat + "0" + String.valueOf(minute) : lat + String.valueOf(minute);
                if (latlon.equals("")||latlon.equals("")) {
                    lat = "" + lat;
                }
            }
        } catch (Exception ex) {
            Logger.error("MapUtils", ex);
            // Failures here come from parsing before lat is reassigned, so the raw input string is
            // returned.
            return lat;
        }
        return lat;
    }

    /**
     * Builds a list of the installed package names and fills a four-flag array by exact
     * package-name matches. Index 0 checks the Baidu map package, and index 1 checks
     * com.autonavi.minimap. If the lookup throws, the error is logged and the flags not yet set
     * stay false.
     */
    public static boolean[] detectMapApps() {
        boolean[] apps = new boolean[4];
        try {
            Context context = SdkCore.getInstance().context;
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packInfos = pm.getInstalledPackages(0);
            List<String> strList = new ArrayList<>();
            if (packInfos != null) {
                for (int i = 0; i < packInfos.size(); i++) {
                    String strName = packInfos.get(i).packageName;
                    strList.add(strName);
                }
            }
            apps[0] = strList.contains("com.baidu.BaiduMap");
            apps[1] = strList.contains("com.autonavi.minimap");
            apps[2] = strList.contains("");
            apps[3] = strList.contains("");
        } catch (Exception e) {
            Logger.error("MapUtils", e);
        }
        return apps;
    }

    /**
     * The same reference, or both null, counts as equal. Otherwise only zoom and the center
     * coordinates are compared, with exact float and double equality, so tilt and bearing are
     * ignored. Both centers must be non-null.
     */
    public static boolean isSameMapStatus(CameraState mapStatus1, CameraState mapStatus2) {
        if (mapStatus1 == mapStatus2) {
            return true;
        }
        if (mapStatus1 == null || mapStatus2 == null) {
            return false;
        }
        if (mapStatus1.getZoom() != mapStatus2.getZoom()
                || mapStatus1.getCenter().latitude != mapStatus2.getCenter().latitude
                || mapStatus1.getCenter().longitude != mapStatus2.getCenter().longitude) {
            return false;
        }
        return true;
    }

    /**
     * msTemp must be non-null. The keys written here are the same ones jsonToMapStatus reads back,
     * and a JSONException gives an empty string.
     */
    public static String mapStatusToJson(CameraState msTemp) {
        String jsonString = "";
        try {
            JSONObject obj = new JSONObject();
            obj.put("overlook", msTemp.getTilt());
            obj.put("rotate", msTemp.getBearing());
            obj.put("zoom", msTemp.getZoom());
            VLatLng center = msTemp.getCenter();
            obj.put("latitude", center.latitude);
            obj.put("longitude", center.longitude);
            obj.put("gpstype", center.gpsType);
            jsonString = obj.toString();
        } catch (JSONException e) {
            //ignore
        }
        return jsonString;
    }

    /**
     * Returns null for null, empty or malformed JSON. Missing numeric keys become NaN through
     * optDouble, and a missing gpstype becomes 0 through optInt.
     */
    public static CameraState jsonToMapStatus(String jsonString) {
        CameraState ms = null;
        if(jsonString == null || jsonString.equals("")){
            return ms;
        }
        try {
            JSONObject obj = new JSONObject(jsonString);
            float tilt = (float) obj.optDouble("overlook");
            float bearing = (float) obj.optDouble("rotate");
            float zoom = (float) obj.optDouble("zoom");
            double latitude = obj.optDouble("latitude");
            double logitude = obj.optDouble("longitude");
            int gpstype = obj.optInt("gpstype");
            ms = CameraState.of(zoom, tilt, bearing, new VLatLng(latitude, logitude, gpstype));
        } catch (JSONException e) {
            //ignore
        }
        return ms;
    }

    /**
     * Renders the view into its drawing cache and returns a copy scaled to crtWidth by crtHeight.
     * It returns null for a null view, a null cache or an exception while building the cache.
     */
    public static Bitmap captureViewBitmap(View view, int crtWidth, int crtHeight, StatusListener listener) {
        Bitmap bitmap = null;
        if (view != null) {
            long t0 = System.currentTimeMillis();
            view.setDrawingCacheEnabled(true);
            Bitmap newBitmap;
            try {
                view.buildDrawingCache();
                newBitmap = view.getDrawingCache();
                if (null == newBitmap) {
                    Log.v("", "makeBitmapFromView null == newBitmap");
                    view.setDrawingCacheEnabled(false);
                    return bitmap;
                }
            } catch (Exception e) {
                if (null != listener) {
                    view.setDrawingCacheEnabled(false);
                }
                return bitmap;
            }
            // The scaled copy has to be made while the cache is still enabled, because turning it
            // off discards the cached bitmap.
            bitmap = Bitmap.createScaledBitmap(newBitmap, crtWidth, crtHeight, true);
            view.setDrawingCacheEnabled(false);
            long t1 = System.currentTimeMillis();
            Log.v("MapUtils", "makeBitmapFrom time=" + (t1 - t0) +
                    " dstWidth:" + crtWidth + " dstHeight:" + crtHeight);
            Log.v("MapUtils", "makeBitmapFrom bitmap w/h:" +
                    bitmap.getWidth() + "/" + bitmap.getHeight() + "view w/h:" + view.getWidth() + "/" + view.getHeight());
        }
        return bitmap;
    }
    //////////////////////////////视图截屏开始////////////////////////////////
    public static Bitmap viewToBitmap(View view){
        Bitmap bitmap = null;
        if(view != null){
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(widthMeasureSpec, heightMeasureSpec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.setDrawingCacheEnabled(true);
            Bitmap  viewBmp = view.getDrawingCache();
            if(viewBmp != null){
                // Copies the cache bitmap before the cache is turned off, so the returned bitmap
                // stays usable afterwards.
                bitmap = Bitmap.createBitmap(viewBmp);
                view.setDrawingCacheEnabled(false);
                Log.v("MapUtils", "isRecycled" + bitmap.isRecycled() + "" + bitmap.getWidth()
                + "/"+ bitmap.getHeight());
            }
        }
        return bitmap;
    }
    //////////////////////////////视图截屏结束////////////////////////////////


    public static List<LatLng> toBaiduLatLngs(List<VLatLng> points) {
        List<LatLng> baiduList = new ArrayList<>();
        for (VLatLng data : points) {
            baiduList.add(data.toBaidu());
        }
        return baiduList;
    }
    /**
     * This is the Google counterpart of toBaiduLatLngs, with the same order and a non-null
     * requirement.
     */
    public static List<com.google.android.gms.maps.model.LatLng> toGoogleLatLngs(List<VLatLng> points) {
        List<com.google.android.gms.maps.model.LatLng> googleList = new ArrayList<>();
        for (VLatLng data : points) {
            googleList.add(data.toGoogle());
        }
        return googleList;
    }

    /**
     * 以一定距离抽取轨迹的点
     *
     * @param source 轨迹点
     * @param scale  距离数的比例尺
     * @return 抽取后的轨迹点
     */
    private static List<GpsRmcInfo> thinTrackPointsByDistance(List<GpsRmcInfo> source, int scale) {
        // Scales below 1 are raised to 1, so the thresholds are never reduced or set to zero.
        if (scale < 1) {
            scale = 1;
        }
        List<GpsRmcInfo> result = new ArrayList<>();
        GpsRmcInfo sample = null;
        for (GpsRmcInfo p : source) {
            // Each point is compared with the last kept point, not with its neighbour. A slow
            // drift therefore builds up until it crosses a threshold.
            if (sample == null || isMoveAboveThreshold(sample, p, scale)) {
                result.add(p);
                sample = p;
            }
        }
        // source must not be empty, because its last element is read without a check. The last
        // point is always kept, even when it is close to the last sample.
        GpsRmcInfo endCity = source.get(source.size() - 1);
        if (sample != endCity) {
            result.add(endCity);
        }
        return result;
    }

    /** 将点集压缩到小于minNum */
    public static List<GpsRmcInfo> reduceTrackPoints(List<GpsRmcInfo> source, int minNum) {
        // Each pass thins the previous result with the next larger scale, and the loop stops as
        // soon as the size drops below minNum. A source already smaller than minNum is returned as
        // the same list object.
        int scale = 1;
        List<GpsRmcInfo> result = source;
        while (result.size() >= minNum) {
            result = thinTrackPointsByDistance(result, scale);
            scale++;
        }
        return result;
    }

    /**
     * Returns an empty path for fewer than two points. The first point is always included,
     * followed by each point that moves significantly from the last kept one, then the final point
     * if it is not the last kept one.
     */
    public static List<VLatLng> simplifyPath(List<GpsRmcInfo> trackPoints) {
        List<VLatLng> path = new ArrayList<>();
        if(trackPoints == null || trackPoints.size()<2){
            return path;
        }
        GpsRmcInfo city = trackPoints.get(0);
        GpsRmcInfo lastCity = null;
        path.add(city.toLocation());
        // The loop starts again at index 0, so the first point is compared with itself, and those
        // fields can't differ.
        for (GpsRmcInfo p : trackPoints) {
            if (isSignificantMove(city, p)) {
                path.add(p.toLocation());
                city = p;
            }
            lastCity = p;
        }
        // Uses GpsRmcInfo.equals and not reference identity to decide whether the final point was
        // already added.
        if(lastCity != null && !city.equals(lastCity)){
            path.add(lastCity.toLocation());
        }
        return path;
    }

    public static String[] parseFields(String content) {
        if(content != null && content.isEmpty()){

        }
        return null;
    }
}
