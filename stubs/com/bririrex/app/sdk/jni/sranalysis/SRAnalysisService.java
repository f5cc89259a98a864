// Stand-in for the native SR analysis library (the app's JNI sdk.jni.sranalysis, which the first commit calls but lacks): whether a clip has G-sensor (SR) data and its driving features, read here from the .gsx file in Java.
package com.bririrex.app.sdk.jni.sranalysis;

import com.bririrex.app.sdk.jni.model.input.SR_S_INPUT_INFO;
import com.bririrex.app.sdk.jni.model.output.SR_S_FEATURE_INFO;
import com.bririrex.app.sdk.jni.model.output.SR_S_RES_BUF;
import com.bririrex.app.sdk.jni.model.output.SR_S_RES_INFO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 设备 SR 数据（.gsx：$GSENSOR,x,y,z,时间 的加速度行，单位 mg；可带 1Hz 的 $GPRMC 行）的分析。
 * x 为横向、y 为纵向、z 为竖直方向。时间为毫秒，小于 1e12 时是相对文件开始的偏移。
 */
public class SRAnalysisService {
    private static final Pattern SR_FILE = Pattern.compile("([0-9]{14})_([0-9]{1,8})\\.gsx");
    /** 同 SensorData 的 $GSENSOR 行格式 */
    private static final Pattern GSENSOR = Pattern.compile("\\$GSENSOR,([+-]?[0-9]+),([+-]?[0-9]+),([+-]?[0-9]+),([0-9]+)");
    private static final Pattern TIME = Pattern.compile("(?:^|[^0-9])([0-9]{14})(?:[^0-9]|$)");
    /** 横向加速度阈值(g)：持续 1.5 秒以上为转弯，0.4~1.5 秒为变道 */
    static final float LATERAL_G = 0.2f;
    static final long TURN_MS = 1500, LANE_MS = 400;
    /** 纵向加速度阈值(g)：持续 0.5 秒以上为急加速/急减速 */
    static final float LONG_G = 0.25f;
    static final long ACC_MS = 500;

    /** 名字里 yyyyMMddHHmmss 的时间，没有为 -1 */
    static long parseTime(String name) {
        Matcher m = name == null ? null : TIME.matcher(name);
        if (m == null || !m.find()) {
            return -1;
        }
        try {
            return new SimpleDateFormat("yyyyMMddHHmmss").parse(m.group(1)).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /** 目录中时间段包含视频开始时间的 SR 文件，没有为 null */
    static File findSrFile(String videoName, String srPath) {
        long videoTime = parseTime(new File(videoName == null ? "" : videoName).getName());
        File[] files = srPath == null ? null : new File(srPath).listFiles();
        if (videoTime < 0 || files == null) {
            return null;
        }
        for (File f : files) {
            Matcher m = SR_FILE.matcher(f.getName());
            if (m.matches()) {
                long start = parseTime(m.group(1));
                long end = start + Long.parseLong(m.group(2)) * 1000;
                if (videoTime >= start && videoTime < end) {
                    return f;
                }
            }
        }
        return null;
    }

    /** 视频有重叠的 SR 数据返回 1，否则 0 */
    public static int SRHasIntersectSRDataFile(String fileName, String srPath) {
        return findSrFile(fileName, srPath) != null ? 1 : 0;
    }

    /** 分析视频对应的 SR 数据，没有数据为 null */
    public static SR_S_FEATURE_INFO SRAnalysisAllFeature(SR_S_INPUT_INFO input) {
        File file = findSrFile(input.videoName, input.srFilePath);
        if (file == null) {
            return null;
        }
        long fileStart = parseTime(file.getName());
        long offset = parseTime(new File(input.videoName).getName()) - fileStart;
        List<long[]> samples = new ArrayList<long[]>();
        List<double[]> gps = new ArrayList<double[]>();
        try {
            read(file, samples, gps);
        } catch (IOException e) {
            return null;
        }
        SR_S_FEATURE_INFO info = analyze(samples, gps, fileStart, offset, input.dataRate);
        if (info != null && input.dataSavePath != null) {
            save(info, input.dataSavePath);
        }
        return info;
    }

    static void read(File file, List<long[]> samples, List<double[]> gps) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                Matcher m = GSENSOR.matcher(line);
                if (m.matches()) {
                    samples.add(new long[]{Long.parseLong(m.group(4)), Long.parseLong(m.group(1)),
                            Long.parseLong(m.group(2)), Long.parseLong(m.group(3))});
                } else if (line.startsWith("$GPRMC")) {
                    double[] p = parseRmc(line);
                    if (p != null) {
                        gps.add(p);
                    }
                }
            }
        } finally {
            reader.close();
        }
    }

    /** $GPRMC 的有效定位为 {纬度, 经度}（度），否则 null */
    static double[] parseRmc(String line) {
        String[] v = line.split(",");
        if (v.length < 7 || !"A".equals(v[2]) || v[3].length() < 4 || v[5].length() < 5) {
            return null;
        }
        try {
            double lat = Integer.parseInt(v[3].substring(0, 2)) + Double.parseDouble(v[3].substring(2)) / 60;
            double lon = Integer.parseInt(v[5].substring(0, 3)) + Double.parseDouble(v[5].substring(3)) / 60;
            return new double[]{"S".equals(v[4]) ? -lat : lat, "W".equals(v[6]) ? -lon : lon};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 从 offset 毫秒（相对文件开始）起按 rate 帧/秒取样：每帧为帧内样本的平均，无样本的帧沿用上一帧
     */
    static SR_S_FEATURE_INFO analyze(List<long[]> samples, List<double[]> gps, long fileStart, long offset, int rate) {
        if (samples.isEmpty()) {
            return null;
        }
        double frameMs = 1000.0 / (rate > 0 ? rate : 10);
        long last = rel(samples.get(samples.size() - 1)[0], fileStart);
        int n = (int) Math.floor((last - Math.max(offset, 0)) / frameMs) + 1;
        if (n <= 0) {
            return null;
        }
        float[][] sum = new float[n][3];
        int[] count = new int[n];
        for (long[] d : samples) {
            int i = (int) Math.floor((rel(d[0], fileStart) - Math.max(offset, 0)) / frameMs);
            if (i >= 0 && i < n) {
                sum[i][0] += d[1];
                sum[i][1] += d[2];
                sum[i][2] += d[3];
                count[i]++;
            }
        }
        SR_S_FEATURE_INFO info = new SR_S_FEATURE_INFO();
        info.length = n;
        info.gx = new float[n];
        info.gy = new float[n];
        info.pitch = new float[n];
        info.bend = new float[n];
        info.sx = new float[n];
        info.sy = new float[n];
        float gx = 0, gy = 0, gz = 1;
        for (int i = 0; i < n; i++) {
            if (count[i] > 0) {
                gx = sum[i][0] / count[i] / 1000f;
                gy = sum[i][1] / count[i] / 1000f;
                gz = sum[i][2] / count[i] / 1000f;
            }
            info.gx[i] = gx;
            info.gy[i] = gy;
            info.pitch[i] = (float) Math.toDegrees(Math.atan2(gy, gz));
            info.bend[i] = (float) Math.toDegrees(Math.atan2(gx, gz));
            // 轨迹：1Hz 定位点换算为相对第一个点的米数（东向 x，北向 y）
            int k = (int) ((Math.max(offset, 0) + i * frameMs) / 1000);
            if (!gps.isEmpty()) {
                double[] p = gps.get(Math.min(k, gps.size() - 1));
                double[] o = gps.get(0);
                info.sx[i] = (float) ((p[1] - o[1]) * 111320 * Math.cos(Math.toRadians(o[0])));
                info.sy[i] = (float) ((p[0] - o[0]) * 110540);
            }
        }
        long startMs = fileStart + Math.max(offset, 0);
        info.turnBuf = new SR_S_RES_BUF();
        info.changeLaneBuf = new SR_S_RES_BUF();
        info.accXBuf = new SR_S_RES_BUF();
        for (int[] run : runs(info.gx, LATERAL_G)) {
            double ms = run[1] * frameMs;
            boolean right = run[2] > 0;
            if (ms >= TURN_MS) {
                info.turnBuf.add(event(right ? 3 : 4, run, startMs, frameMs));
            } else if (ms >= LANE_MS) {
                info.changeLaneBuf.add(event(right ? 7 : 8, run, startMs, frameMs));
            }
        }
        for (int[] run : runs(info.gy, LONG_G)) {
            if (run[1] * frameMs >= ACC_MS) {
                info.accXBuf.add(event(run[2] > 0 ? 1 : 2, run, startMs, frameMs));
            }
        }
        return info;
    }

    private static long rel(long time, long fileStart) {
        return time >= 1000000000000L ? time - fileStart : time;
    }

    /** 连续 |v| >= limit 且同号的帧段：{开始帧, 帧数, 符号} */
    static List<int[]> runs(float[] v, float limit) {
        List<int[]> list = new ArrayList<int[]>();
        int start = -1, sign = 0;
        for (int i = 0; i <= v.length; i++) {
            int s = i < v.length && Math.abs(v[i]) >= limit ? (v[i] > 0 ? 1 : -1) : 0;
            if (s != sign) {
                if (sign != 0) {
                    list.add(new int[]{start, i - start, sign});
                }
                start = i;
                sign = s;
            }
        }
        return list;
    }

    private static SR_S_RES_INFO event(int type, int[] run, long startMs, double frameMs) {
        SR_S_RES_INFO e = new SR_S_RES_INFO();
        e.type = type;
        e.start = run[0];
        e.length = run[1];
        e.startTime = startMs + run[0] * frameMs;
        return e;
    }

    /** 逐帧写出：$SRFRAME,帧,sx,sy,gx,gy,pitch,bend */
    static void save(SR_S_FEATURE_INFO info, String path) {
        FileWriter fw = null;
        try {
            fw = new FileWriter(path);
            for (int i = 0; i < info.length; i++) {
                fw.write("$SRFRAME," + i + "," + info.sx[i] + "," + info.sy[i] + "," + info.gx[i] + ","
                        + info.gy[i] + "," + info.pitch[i] + "," + info.bend[i] + "\n");
            }
        } catch (IOException e) {
            new File(path).delete();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
