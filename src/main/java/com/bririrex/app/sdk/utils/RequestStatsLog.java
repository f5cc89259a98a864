package com.bririrex.app.sdk.utils;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 网络请求统计日志：prepareDir设置的目录下按天追加写入请求记录
 */
public class RequestStatsLog {
    private static String dir;

    public static class RequestLog {
        public String url;
        public int hostType;
        public int connected;
        public int success;
        public int responseCode;
        public long startTime;
        public long duration;
    }

    public static void prepareDir(String path) {
        if (path == null) return;
        new File(path).mkdirs();
        dir = path;
    }

    public static synchronized void addRequestLog(RequestLog log) {
        if (dir == null || log == null) return;
        File file = new File(dir, "request_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(log.startTime)) + ".log");
        FileWriter out = null;
        try {
            out = new FileWriter(file, true);
            out.write(log.startTime + "," + log.hostType + "," + log.connected + "," + log.success + ","
                    + log.responseCode + "," + log.duration + "," + log.url + "\n");
        } catch (Exception e) {
            Logger.warn("FileUtils2", e);
        } finally {
            IoUtils.closeQuietly(out);
        }
    }
}
