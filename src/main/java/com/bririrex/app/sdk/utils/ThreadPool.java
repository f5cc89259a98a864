package com.bririrex.app.sdk.utils;

/**
 * 后台线程池入口，任务交给ThreadPoolManager的共享线程池
 */
public class ThreadPool {
    public static void submit(NamedTask task) {
        ThreadPoolManager.submitTask(task);
    }
}
