/*
 * Saves and prunes logcat dumps and formats stack traces for logging. dumpLogcat writes a
 * timestamped .log file into a directory. cleanOldLogs keeps only the newest .log files in a
 * directory. logMessage and threadDump render stack frames as 'Class.method(File:line)' lines.
 */
package com.bririrex.app.sdk.utils;

import com.bririrex.app.sdk.GlobalConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * log捕捉辅助类
 */
public class LogcatUtils {
    public final static String LINE_SEPARATOR = System.getProperty("line.seperator", "\n");

    /**
     * dump保存logcat的日志
     * 
     * @param dirPath
     */
    public static void dumpLogcat(String dirPath) {
        Process process = null;
        // Names the file by the current time to the second, so a second dump within the same
        // second replaces the earlier file through the delete below.
        String logPath = dirPath + "/" + TimeUtils.formatTime(System.currentTimeMillis(), "yyyyMMddHHmmss", true) + ".log";
        File logFile = new File(logPath);
        if (logFile.exists()) {
            logFile.delete();
        }
        try {
            // logcat -d dumps the current buffer to the file and exits, and waitFor blocks until
            // it does. The finally block destroys the process even after an error.
            process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-f", logPath });
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * 清理旧日志
     * 
     * @param logPath 日志路径
     * @param cntSave 保留日志数量
     */
    public static final void cleanOldLogs(String logPath, int cntSave) {
        try {
            File file = new File(logPath);
            if (file == null || !file.exists() || !file.isDirectory()) return;

            // 排序
            File[] logfiles = file.listFiles();
            if (logfiles == null || logfiles.length == 0) return;

            List<File> list = new ArrayList<File>();
            for (File f : logfiles) {
                // Only names ending in .log are counted or deleted; other files are left alone.
                if (f.getName().endsWith(".log")) list.add(f);
            }

            // Sorted newest first by last-modified time, so the files at indexes below cntSave are
            // kept. Example: five .log files with cntSave 3 lose the two oldest, and cntSave 0
            // deletes them all.
            Collections.sort(list, new Comparator<File>() {
                public int compare(File arg0, File arg1) {
                    if (arg0.lastModified() > arg1.lastModified()) {
                        return -1;
                    } else if (arg0.lastModified() < arg1.lastModified()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            // 清除
            for (int i = cntSave; i < list.size(); i++) {
                File fileChild = list.get(i);
                fileChild.delete();
            }
        } catch (Exception ex) {
            Logger.errorWithException("LogcatUtils", "cleanLogcatFile", ex);
        }
    }

    /**
     * 输出信息、行号及调用过程
     * 
     * @param head 功能标题
     * @param msg 内容
     */
    public static final void logMessage(String head, Object msg) {
        StringBuilder strBdlLog = new StringBuilder("msg: " + msg);
        // 增加调试详细跟踪信息
        if (GlobalConfig.debugMode) {
            // Frames are appended only in debug mode. The loop starts at index 3, leaving the
            // first three elements of the array out of the trace.
            StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
            if (traceElements != null) {
                for (int i = 3; i < traceElements.length; i++) {
                    strBdlLog.append("\n");
                    strBdlLog.append(traceElements[i].getClassName()).append(".");
                    strBdlLog.append(traceElements[i].getMethodName());
                    strBdlLog.append("(");
                    strBdlLog.append(traceElements[i].getFileName());
                    strBdlLog.append(":").append(traceElements[i].getLineNumber());
                    strBdlLog.append(")");
                }
            }
        }

        Logger.info(head, strBdlLog.toString());
    }

    /**
     * 输出获取线程信息（名称、状态及调用过程）
     * 
     * @param thread
     * @return
     */
    public static final String threadDump(Thread thread) {
        if (thread == null) {
            // A null argument dumps the calling thread; unlike logMessage, every frame is
            // included.
            thread = Thread.currentThread();
        }

        String msg = "Thread.State: " + thread.getState() + "   Thread.Name: " + thread.getName();
        StringBuilder strBdlLog = new StringBuilder(msg);
        StackTraceElement[] traceElements = thread.getStackTrace();
        if (traceElements != null) {
            for (int i = 0; i < traceElements.length; i++) {
                strBdlLog.append("\n");
                strBdlLog.append(traceElements[i].getClassName()).append(".");
                strBdlLog.append(traceElements[i].getMethodName());
                strBdlLog.append("(");
                strBdlLog.append(traceElements[i].getFileName());
                strBdlLog.append(":").append(traceElements[i].getLineNumber());
                strBdlLog.append(")");
            }
        }
        return strBdlLog.toString();
    }
}
