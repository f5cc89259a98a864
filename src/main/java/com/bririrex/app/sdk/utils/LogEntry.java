/*
 * Holds one log record with the time, the name of the thread that built it, the level, tag,
 * message and an optional throwable, all captured when the constructor runs.
 */
package com.bririrex.app.sdk.utils;

/**
 * 日志条目
 */
public class LogEntry {
    /** 日志发生时间 */
    long timeMillis = System.currentTimeMillis();
    String threadName;
    int level;
    String tag;
    String message;
    // 日志附带的异常
    Throwable throwable;

    public LogEntry(int level, String tag, String message, Throwable throwable) {
        super();
        timeMillis = System.currentTimeMillis();
        threadName = Thread.currentThread().getName();
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.throwable = throwable;
    }


}
