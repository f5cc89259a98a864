/*
 * Keeps one shared ThreadPoolExecutor for NamedTask submissions, tracks which tasks are running
 * and recovers from rejections. getInstance builds the singleton lazily with double-checked
 * locking. createExecutor installs a pool whose hooks add each running task to a shared set and
 * remove it afterwards, and whose rejection handler throws an exception naming those tasks.
 * submitTask catches that exception and replaces the pool for the first two rejections; configure
 * changes the static sizes and rebuilds the pool.
 */
package com.bririrex.app.sdk.utils;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池管理
 *
 */
public class ThreadPoolManager {
    static String TAG = "VThreadPool";
    static volatile ThreadPoolManager instance = null;
    //线程池，优先创建线程，直到线程池中的线程数达到最小值
    static int corePoolSize = 15;
    //线程池最大线程数
    static int maxPoolSize = 45;
    //任务队列大小
    static int queueCapacity = 1;
    private ThreadPoolExecutor executor;
    /**
     * Holds the FutureTask wrappers that submit creates while they run, guarded by the set's own
     * monitor.
     */
    private HashSet<Runnable> runningTasks = new HashSet<Runnable>();
    /**
     * Counts rejections over the singleton's whole life and resets only when the instance is first
     * created, so after two rebuilds every later rejection is rethrown.
     */
    private static int rejectedCount = 0;

    private ThreadPoolManager() {
        createExecutor();
    }

    /**
     * 获取线程池单例
     *
     * @return
     */
    public static ThreadPoolManager getInstance() {
        if (instance == null) {
            synchronized (ThreadPoolManager.class) {
                if (instance == null) {
                    instance = new ThreadPoolManager();
                    rejectedCount = 0;
                }
            }
        }

        return instance;
    }

    /**
     * 提交任务到线程池中
     *
     * @param r
     */
    public static synchronized void submitTask(NamedTask r) {
        try {
            getInstance().executor.submit(r);
        } catch (RejectedExecutionException rejectedExecutionException) {
            rejectedCount++;
            Logger.warn(TAG, "errorTime:" + rejectedCount);
            if (rejectedCount > 2) {
                throw rejectedExecutionException;
            } else {
                // On the first and second rejection the pool is rebuilt with the current sizes and
                // the task is retried on it. The old pool is then shut down from a task on the new
                // one, which lets its queued and running work finish.
                final ThreadPoolExecutor oldExecutor = getInstance().executor;
                getInstance().createExecutor();
                Logger.logExecutor(getInstance().getExecutor());
                //重试
                getInstance().executor.submit(r);
                //后面不再用到旧线程池
                getInstance().executor.submit(new NamedTask("Stop oldthreadPool") {
                    // awaitTermination ties up one thread of the new pool for up to ten minutes
                    // while the old pool drains.
                    public void execute() {
                        try {
                            oldExecutor.shutdown();
                            oldExecutor.awaitTermination(10, TimeUnit.MINUTES);
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                    }
                });
            }
        }
    }

    /**
     * 配置参数以重新构建线程池
     */
    public static void configure(int coreSize, int maxSize, int queueSize) {
        corePoolSize = coreSize;
        maxPoolSize = maxSize;
        queueCapacity = queueSize;
        // Sizes are written before taking the lock. An existing instance swaps in a new executor
        // and shuts the old one down without waiting, and a missing instance is created by
        // getInstance below.
        synchronized (ThreadPoolManager.class) {
            if (instance != null) {
                ThreadPoolExecutor oldExecutor = instance.executor;
                instance.createExecutor();
                oldExecutor.shutdown();
            }
        }
        getInstance();
    }

    /**
     * 创建线程池
     */
    private void createExecutor() {
        // With 15 core threads, a queue of one and a maximum of 45 threads, the 16th concurrent
        // task waits in the queue and the 17th starts a new thread. The 47th task, arriving while
        // 45 run and one waits, is rejected. Threads above the core size exit after one idle
        // second.
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(queueCapacity)) {

            @Override
            protected void beforeExecute(Thread t, Runnable r) {
                synchronized (runningTasks) {
                    runningTasks.add(r);
                }
                super.beforeExecute(t, r);
            }

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                synchronized (runningTasks) {
                    runningTasks.remove(r);
                }
                super.afterExecute(r, t);
            }

        };
        executor.setRejectedExecutionHandler(new RejectHandler());
    }


    public static String getTaskName(Runnable futureTask) {
        String name = "*unknown*_getname_exception";
        try {
            if (futureTask == null) {
                name = "*unknown*_futureTask_null";
                return name;
            }

            // Reads FutureTask's private callable field and then the adapter's task field to
            // recover the submitted NamedTask. If either field is missing or inaccessible, the
            // exception is swallowed and the initial placeholder name is returned.
            Field callable = futureTask.getClass().getDeclaredField("callable");
            callable.setAccessible(true);
            Object runnableAdapter = callable.get(futureTask);
            if (runnableAdapter == null) {
                name = "*unknown*_runnableAdapter_null";
                return name;
            }

            Field task = runnableAdapter.getClass().getDeclaredField("task");
            task.setAccessible(true);
            Object runnable = task.get(runnableAdapter);
            if (runnable == null) {
                name = "*unknown*_vRunnable_null";
                return name;
            }

            if (runnable instanceof NamedTask) {
                name = ((NamedTask) runnable).getName();
            } else {
                name = "*unknown*_vRunnable_notFound";
            }

        } catch (Exception e) {
        }

        return name;
    }

    @Deprecated
    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    class RejectHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            StringBuilder runningTName = new StringBuilder("\n");
            try {
                synchronized (runningTasks) {
                    Iterator<Runnable> iterator = runningTasks.iterator();
                    while (iterator.hasNext()) {
                        Runnable next = iterator.next();
                        runningTName.append(getTaskName(next)).append("\n");
                    }
                }
            } catch (Exception e) {
            }
            // Lists each running task's name on its own line, then the rejected task, the pool
            // state and the count so far, which submitTask increments only after catching this
            // exception.
            throw new RejectedExecutionException(runningTName + "Task " + r.toString() + " rejected from " + executor.toString() + ",errorTime:" + rejectedCount);
        }
    }

}
