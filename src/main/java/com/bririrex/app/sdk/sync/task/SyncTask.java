package com.bririrex.app.sdk.sync.task;

/**
 * 一轮后台同步任务的状态：可取消、有超时、结束标志
 */
public class SyncTask {
    /** 一轮检查最长时间 */
    public static final long TIMEOUT_MS = 30 * 60 * 1000L;
    private final long startTime = System.currentTimeMillis();
    private volatile boolean cancelled;
    private volatile boolean end;

    public SyncTask() {
    }

    public SyncTask(boolean end, boolean cancelled) {
        this.end = end;
        this.cancelled = cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    public void finish() {
        end = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isEnd() {
        return end;
    }

    public boolean isTimeout() {
        return System.currentTimeMillis() - startTime > TIMEOUT_MS;
    }
}
