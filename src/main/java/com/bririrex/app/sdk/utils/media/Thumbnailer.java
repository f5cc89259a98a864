/*
 * Generates video thumbnails on a single worker thread. addJob and addJobs put each file into both
 * a primary and a backup queue under one lock and signal the worker. run drains the primary queue
 * first: it extracts a first frame into a temporary file and compresses it into the thumbnail
 * path. It drains the backup queue afterwards only to notify listeners again. start creates the
 * thread and registers for message 131074, whose screen on and off changes pause and resume the
 * work; stop interrupts the thread and unregisters.
 */
package com.bririrex.app.sdk.utils.media;

import android.content.Context;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.device2.ScreenLockInfo;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.settings.SingleFileManager;
import com.bririrex.app.sdk.settings.SingleFileManager.SingleFileInfo;
import com.bririrex.app.sdk.settings.SingleFileManager.SingleFileType;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 缩略图生成
 */
public class Thumbnailer implements MsgListener, Runnable {
    //任务队列
    private final Queue<VideoFile> jobQueue = new LinkedList<VideoFile>();
    /**
     * Holds the same files as jobQueue. run takes from it only once jobQueue is empty, and those
     * entries fire listeners without building thumbnails.
     */
    private final Queue<VideoFile> backupQueue = new LinkedList<VideoFile>();
    protected Thread workerThread;
    /**
     * Read by run on each loop pass and by onMessage. Setting it alone does not wake a waiting
     * worker, which is why stop also interrupts the thread.
     */
    public boolean stopped = false;
    private boolean screenLocked = false;
    private final Lock lock = new ReentrantLock();
    /**
     * Signalled by addJob, addJobs and a screen-on message. The worker waits on it both while the
     * queues are empty and while the screen is locked.
     */
    private final Condition notEmpty = lock.newCondition();
    /**
     * 还有多少待完成的任务
     */
    private int pendingCount;
    private final Context context;
    private List<ThumbnailListener> listeners = new ArrayList<>();

    public Thumbnailer(Context context) {
        this.context = context;
    }

    /**
     * 启动
     */
    public void start() {
        stopped = false;
        // A new thread is made only when none exists or the previous one has terminated, so
        // repeated start calls keep a live worker.
        if (workerThread == null || workerThread.getState() == Thread.State.TERMINATED) {
            workerThread = new Thread(this, "ThumbnailerUtils");
            workerThread.start();
        }
        // Registers for the screen lock message handled in onMessage.
        SdkCore.getInstance().phoneMgr.register(131074, this);
    }

    /**
     * 停止服务
     */
    public void stop() {
        stopped = true;
        if (workerThread != null) {
            workerThread.interrupt();
        }
        SdkCore.getInstance().videoOperateService.stopVideoLib();
        SdkCore.getInstance().phoneMgr.unregisterAll(this);
    }

    public void addJob(VideoFile file) {
        lock.lock();
        try {
            // contains uses VideoFile equality, so a file already waiting is not queued twice.
            // pendingCount rises by one for each queue the file enters, so a new file adds 2.
            if (!jobQueue.contains(file)) {
                jobQueue.add(file);
                pendingCount++;
            }
            if (!backupQueue.contains(file)) {
                backupQueue.add(file);
                pendingCount++;
            }

            // Wakes the worker if it is waiting for jobs or for the screen.
            notEmpty.signal();
        } finally {
            lock.unlock();
        }
        Logger.debug("Thumbnailerler", "Job added: " + file.localUrl);
    }

    public void addJobs(Collection<VideoFile> files) {
        lock.lock();
        try {
            for (VideoFile file : files) {
                if (!jobQueue.contains(file)) {
                    jobQueue.add(file);
                    pendingCount++;
                }
                if (!backupQueue.contains(file)) {
                    backupQueue.add(file);
                    pendingCount++;
                }
            }

            notEmpty.signal();
        } finally {
            lock.unlock();
        }
        Logger.debug("Thumbnailerler", "Job added: " + files.size());
    }

    /**
     * Returns the backup queue object itself, so callers see the files still waiting for their
     * listener pass.
     */
    public Queue<VideoFile> getJobQueue() {
        return backupQueue;
    }

    @Override
    public void run() {
        Logger.debug("Thumbnailerler", "Thumbnailer started");
        int counter = 0;
        boolean interruption = false;
        try {
            while (stopped == false) {
                lock.lock();
                // pending only feeds the progress log; counter counts jobs taken since the queues
                // were last empty.
                int pending = pendingCount;
                Logger.debug("Thumbnailerler", String.format("Thumbnailer works %s/%s ", counter, pending));
                //如果任务队列为空，就停在此等待新任务唤起
                while (jobQueue.size() == 0 && backupQueue.size() == 0) {
                    // pendingCount returns to 0 before each wait because both queues are empty. An
                    // interrupt from stop releases the lock here and then leaves the outer loop.
                    try {
                        pendingCount = 0;
                        notEmpty.await();
                        counter = 0;
                    } catch (InterruptedException ie) {
                        interruption = true;
                        counter = 0;
                        Logger.debug("Thumbnailerler", "interruption probably " + "requested by stop()");
                        lock.unlock();
                        break;
                    }
                }

                if (interruption)
                    break;

                // The primary queue wins whenever it has items, so a file's backup entry is
                // handled only after every primary job is done.
                boolean isFromJobQueue = true;
                VideoFile job = null;
                if (jobQueue.size() > 0) {
                    job = jobQueue.poll();
                } else {
                    job = backupQueue.poll();
                    isFromJobQueue = false;
                }
                // With the screen off, the worker keeps the job it has already dequeued and waits
                // for the next signal, from a screen-on message or a new job, before processing
                // it.
                if (screenLocked) {
                    try {
                        notEmpty.await();
                    } catch (InterruptedException ie) {
                        Logger.debug("Thumbnailerler", "interruption probably " + "requested by stop()");
                        lock.unlock();
                        break;
                    }
                }

                // The lock is released before the slow frame extraction, so addJob callers are not
                // blocked while a thumbnail is built.
                lock.unlock();
                counter++;
                //视频可能出现移动或删除等问题。做为文件是否存在的校验
                if (!FileUtils.exists(job.localUrl)) {
                    // A missing file is dropped without firing onJobStart or onJobEnd.
                    Logger.debug("Thumbnailerler", "!FileUtils.isFileExist");
                    continue;
                } else {
                    for (ThumbnailListener listener : listeners) {
                        listener.onJobStart(job);
                    }
                    //如果缩略图不存在，进行缩略图的创建
                    if (job.getThumbIfExists() == null && isFromJobQueue) {
                        // qualityLevel grows by one on each attempt at this file. The status is
                        // stored only while it stays below Integer.MAX_VALUE / 2.
                        job.qualityLevel = job.qualityLevel + 1;
                        if (job.qualityLevel < Integer.MAX_VALUE / 2) {
                            SdkCore.getInstance().videoOperateService
                                    .setStatus(job.localUrl, job.qualityLevel);
                        }
                        String thumbPath = job.getThumbPath(true);
                        SingleFileInfo tmpFile = SingleFileManager.createInfo(SingleFileType.thumb_temp_video, ".jpg");
                        tmpFile.deleteOthers(true);
                        //获取首帧
                        VideoOperateService.extractFrameChecked(job.localUrl, tmpFile.filePath, 160 + "x" + 90, 0.0f, false);
                        // If no frame file appears, compression and prepare are skipped, but
                        // listeners still receive onJobEnd.
                        if (new File(tmpFile.filePath).exists()) {
                            // The frame was requested as "160x90" at offset 0.0. Math.max(160, 90)
                            // here evaluates to 160.
                            ImageUtils.compressImageTo(tmpFile.filePath, thumbPath, Math.max(160, 90),
                                    14400L);
                            job.prepare();
                        }
                    }
                    for (ThumbnailListener listener : listeners) {
                        listener.onJobEnd(job);
                    }
                    // Message 198657 is dispatched whenever the primary queue is empty after a
                    // primary job. A stop requested meanwhile ends the loop at this point.
                    if (jobQueue.size() == 0 && isFromJobQueue) {
                        SdkCore.getInstance().deviceMgr
                                .dispatch(198657, null);
                        if (stopped)
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // An exception from any job ends this worker thread. A later start call creates a new
            // one because this thread has then terminated.
            Logger.error("Thumbnailerler", e);
        }

        Logger.debug("Thumbnailerler", "Thumbnailer stopped");
    }

    @Override
    public boolean onMessage(int what, Object obj) {
        // Only message 131074 is handled. Screen-on clears screenLocked and signals the worker,
        // while screen-off only sets the flag, so the worker pauses at its next dequeue rather
        // than in the middle of a job. The method returns false in every case.
        switch (what) {
            case 131074:
                ScreenLockInfo screenLockInfo = (ScreenLockInfo) obj;
                if (!stopped) {
                    Logger.debug("Thumbnailerler", "PHONE_SCRREN_LOCK_CHANGE");
                    if (screenLockInfo.screenOn && screenLocked) {
                        screenLocked = false;
                        lock.lock();
                        try {
                            notEmpty.signal();
                        } finally {
                            lock.unlock();
                        }
                    }
                    if (!screenLockInfo.screenOn && !screenLocked) {
                        screenLocked = true;
                    }
                }
                break;
        }

        return false;
    }
}
