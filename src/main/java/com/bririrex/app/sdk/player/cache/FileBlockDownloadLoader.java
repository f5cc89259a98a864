/*
 * Downloads one remote file into a local cache file over several concurrent HTTP range requests,
 * each block task writing its own byte span at its own offset. One current loader is kept:
 * creating a new one stops the old one and starts a head task at offset 0, which learns the file
 * size and sizes the file. Callers poll ensureRange for the span they need, which answers from the
 * task list and may start tasks at gaps, while each task trims itself when it runs into the next
 * task's data. All tasks share the sorted task list, downloadedSize, removedBytes and the
 * listeners. stop finally moves the finished file, or a cut or whole partial copy, into the save
 * directory and notifies the listener.
 */
package com.bririrex.app.sdk.player.cache;

import android.text.TextUtils;
import android.util.Log;

import com.bririrex.app.sdk.player.PlayerConfig;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.video.VideoLib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class FileBlockDownloadLoader {
    /**
     * Current loader; create replaces it under the class lock, stopping the old one first.
     */
    private static FileBlockDownloadLoader instance = null;
    /**
     * Block tasks, put in ascending start order by addTask and isFileCacheFinish; each task covers
     * [start, start + written). After construction, iteration and changes happen in code that
     * holds this loader's lock.
     */
    private ArrayList<BlockDownloadTask> tasks = new ArrayList<>();
    private String url;
    /**
     * Used as the path of the random-access file that every task writes into.
     */
    private String cacheId; 
    private BasePlayer.DownloadListener progressListener;
    /**
     * Set at construction and cleared at the start of stopInternal.
     */
    private boolean running = false;
    /**
     * -1 until the head task reads the content length; the size checks that need a known size
     * first test for a positive or non-negative value.
     */
    private long fileSize = -1;
    /**
     * Bytes reported by all tasks, less any overlap a task trims off; updated under this loader's
     * lock and compared with fileSize to decide when to check for completion.
     */
    private long downloadedSize;
    private BasePlayer.CompleteCallback completeListener;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Filled by the head task: the status line, then one "Name: value" line per header, each
     * ending in a newline, then an empty line.
     */
    public StringBuffer responseHeaders = new StringBuffer();
    /**
     * Cache directory that finished and partial files are moved into; set by the head task or, if
     * still null, by stopInternal.
     */
    private File saveDir;
    /**
     * Set when a task has already renamed the finished temp file into saveDir, so stopInternal
     * then only deletes a leftover temp file and reports success.
     */
    private boolean savedWhenFinished;
    
    /**
     * Written bytes of fragments dropped by treatBoundaryFragment; added to live totals for the
     * three-times-file-size cap, so repeated re-downloading of one region still comes to an end.
     */
    private long removedBytes;

    /**
     * Built only through create, which holds the class lock; it marks the loader running and at
     * once starts the head task, the only task created with main set, so file sizing begins before
     * create returns.
     */
    private FileBlockDownloadLoader(String url, String cacheId, BasePlayer.CompleteCallback completeCb) {
        this.running = true;
        setUrl(url);
        setCacheId(cacheId);
        setCompleteListener(completeCb);
        
        // 起始为0的头部线程
        BlockDownloadTask btask = new BlockDownloadTask(0, true, false, -1);
        tasks.add(btask);
        // running is set before submit, so the pooled thread's while (isRunning()) loop sees it.
        btask.setRunning(true);
        executor.execute(btask);
    }
    
    /**
     * The old loader is stopped with isSaveTempFile false, which runs stopInternal on this thread,
     * so its tasks are flagged to stop and its listener gets a cancel (or its temp-file delete is
     * queued) before the new head task starts.
     */
    public static FileBlockDownloadLoader create(String url, String cacheId, BasePlayer.CompleteCallback completeCb) {
        synchronized (FileBlockDownloadLoader.class) {
            if(instance != null){
                instance.stop(false,0);
                instance = null;
            }
            instance =   new FileBlockDownloadLoader(url, cacheId, completeCb);
            return instance;
        }
    }
    
    /**
     * Returns true when bytes [clientMaxByte+requestOffset, that+out) are already on disk.
     * Otherwise it may start a task to fetch them and returns false, so the caller waits and asks
     * again. The end is clamped to fileSize once fileSize is known; while it is still -1 the end
     * is left as requested.
     */
    public synchronized boolean ensureRange(long clientMaxByte, long requestOffset, long out) {  
        // The requested span is in absolute file offsets; for example clientMaxByte 1000,
        // requestOffset 24 and out 4096 give [1024, 5120), and with fileSize 3000 the end is cut
        // to 3000.
        long positionFileStart = clientMaxByte + requestOffset;
        long positionFileEnd = positionFileStart + out;
        if (getFileSize() >= 0 && positionFileEnd > getFileSize()) {
            positionFileEnd = getFileSize();
        }
        if(PlayerConfig.enableLog) {
            Log.v("FileBlockDownloadLoader", "positionFileStart=" + positionFileStart +",positionFileEnd=" + positionFileEnd);
        }
        
        // 1.检查是否有连续区间已越过查询区间
        for (BlockDownloadTask t : tasks) {
            if(PlayerConfig.enableLog) {
                Log.v("FileBlockDownloadLoader", "isExistLocalFileDate:t{" + "Start=" + t.getStart() + ",Write=" + t.getWritten() + ",isRunning" + t.running + "}");
           }
            
           // Tasks are checked in list order, so the first task whose span holds the requested
           // start decides; this branch is the case where one task has already written the whole
           // span.
           if (t.getStart() <= positionFileStart && positionFileEnd <= t.getEnd()) {
               // A stopped task that ends short of the file end gets a follow-on task at its end,
               // unless some task already starts there. While fileSize is -1 this test is false
               // and nothing is added. True is returned either way because the requested bytes are
               // present.
               if (!t.isRunning() && t.getEnd() < getFileSize()) {
                   boolean toEnd = true;
                   for(BlockDownloadTask tas : tasks) {
                       if(tas.getStart() == t.getEnd())    {
                           toEnd = false;
                           break;
                       }
                   }
                   if(toEnd) {
                       Logger.debug("FileBlockDownloadLoader", "完全落在已下区间，且没有后续的下载任务，顺序补齐后续 ："+ t.getEnd());
                       addTask(t.getEnd(), true, clientMaxByte);
                   }
               }
               return true;
           } else if (t.getStart() <= positionFileStart && positionFileStart < t.getEnd() && t.getEnd() < positionFileEnd) {
               // The start is inside this task, but the span runs past the task's end.
               if(positionFileEnd > getFileSize() && t.getEnd() == getFileSize()) {
                   Logger.debug("FileBlockDownloadLoader", "文件已经下载完");
                   return true;
               }
               // A running task will keep extending its end, so the caller just waits; for a
               // stopped one the tail has to be checked or refilled.
               if(!t.isRunning()) {
                   return treatBoundaryFragment(clientMaxByte, positionFileStart, positionFileEnd, t);
               }
               return false;
           }
        }

        // 2.判断positionFileStart是否在第一个区间末尾0.5M内
        Iterator<BlockDownloadTask> it = tasks.iterator();
        // No task holds the requested start; only the first task in the list is looked at from
        // here on.
        if (it.hasNext()) {
            BlockDownloadTask t = it.next();
            // If the first task is running and the start is at most 524288 bytes past its end, the
            // caller waits for it instead of a new task being opened; e.g. a task at [0, 1000000)
            // and a start of 1300000 give false with no new task.
            if (t.isRunning() && t.getStart() <= positionFileStart && (t.getEnd() + 524288L) >= positionFileStart) {
                Logger.debug("FileBlockDownloadLoader", "无交集，距离近等待 : " + positionFileStart);
                return false;
            }

            // 最后，单独发起一条新下载
            Logger.debug("FileBlockDownloadLoader", "无交集，发起一条新的连接进行下载 : " + positionFileStart);
            // addTask refuses a start that an existing task already has, so repeated polls for the
            // same offset open at most one task.
            addTask(positionFileStart, false, -1);
            return false;
        }

        // Reached only with an empty task list; no task is started.
        Logger.debug("FileBlockDownloadLoader", "no match thread task . error .");
        return false;
    }

    /**
     * @Description: 请求部分落在已下区间：有区间连续覆盖超出部分时返回true，否则清除超出部分内的碎片并补充下载
     */
    private boolean treatBoundaryFragment(long clientMaxByte, long positionFileStart, long positionFileEnd,
            BlockDownloadTask t) {
        // The tail still to cover is [positionOut, positionFileEnd), where positionOut is the end
        // of the stopped task that holds the start.
        long positionOut = t.getEnd();
        Logger.debug("FileBlockDownloadLoader", "部分数据存在区间，超出部分大小 " + (positionFileEnd - positionOut) + "  文件请求start: " + positionFileStart + "   超出部分start: " + positionOut + "   超出部分end : " + positionFileEnd);
        boolean combine = false;
        // If any single task spans the whole tail, the bytes are all present, so true is returned
        // and nothing is changed.
        for (BlockDownloadTask t2 : tasks) {
            if (t2.getStart() <= positionOut && positionFileEnd <= t2.getEnd())  {
                Logger.debug("FileBlockDownloadLoader", "有区间连续覆盖，继续！");
                combine = true;
                break;
            }
        }

        if (!combine) {
            //非连续区间覆盖，清除超出部分内的碎片
            synchronized (tasks) {
                // This runs inside ensureRange's lock on this loader; the extra lock is taken on
                // the list object itself.
                Logger.debug("FileBlockDownloadLoader", "没有连续区间覆盖，清除超出部分内的碎片");
                Iterator<BlockDownloadTask> it3 = tasks.iterator();
                while (it3.hasNext()) {
                    BlockDownloadTask t_it = it3.next();
                    // Stopped fragments lying wholly inside the tail are dropped, and their bytes
                    // still count toward the cap through removedBytes.
                    if (positionOut <= t_it.getStart() && t_it.getEnd() < positionFileEnd && !t_it.isRunning()) {
                        Logger.debug("FileBlockDownloadLoader", "发现并删除连接区间内碎片：" + t_it.getStart() + "--" + t_it.getEnd());
                        removedBytes += t_it.getWritten(); //计入移除的大小，用于3倍文件大小的检查
                        it3.remove();
                    }
                    // This runs even for a fragment just removed above. Written shrinks by the
                    // amount the start moves, so getEnd() stays where the downloaded bytes end.
                    if (positionOut <= t_it.getStart() && t_it.getStart() < positionFileEnd && t_it.getEnd() > positionFileEnd) {
                        Logger.debug("FileBlockDownloadLoader", "强行修改不完全碎片：" + t_it.getStart() + "  为  : " + positionFileEnd);
                        // For example, a fragment [6000, 9000) with positionFileEnd 7000 becomes
                        // start 7000 and written 2000, with its end still at 9000.
                        t_it.written = t_it.getEnd() - positionFileEnd;
                        t_it.setStart(positionFileEnd);
                    }
                }
                // The refill starts at the tail start, yet false is still returned, so the caller
                // polls again; addTask skips the refill if a task already starts there or the cap
                // is reached.
                Logger.debug("FileBlockDownloadLoader", "部分数据存在区间，启动一条任务补充超出部分:" + positionOut);
                //新启一条线程补充超出部分
                addTask(positionOut, true, clientMaxByte);
            }
        }
        return combine;
    }

    /**
     * Starts a task at start unless one already starts at exactly that offset or the written total
     * passes three times the file size. The cap is checked on a running sum as tasks are visited:
     * with fileSize 10 MB and removedBytes 5 MB, the request is refused once the sum passes 25 MB.
     * The list is re-sorted after the add, and running is set before the pool runs the task.
     */
    private synchronized boolean addTask(long start, boolean ignoreDupilidate, long writenNum) {
        long writenSum = 0;
        Iterator<BlockDownloadTask> it = tasks.iterator();
        //检测区间，看是否已经有范围内任务
        while (it.hasNext()) {
            BlockDownloadTask downTask = it.next();
            //只对特别完全一致的进行过滤
            if (start == downTask.getStart()) {
                return false;
            }
            writenSum = writenSum + downTask.getWritten();
            if (( getFileSize() > 0 ) && (removedBytes + writenSum > 3 * getFileSize())) {
                Logger.info("FileBlockDownloadLoader", "addThreadDownloadTask check writenNum larger than the file size : " + start + ",writenNum=" + writenSum);
                return false;
            }
        }
        Logger.debug("FileBlockDownloadLoader", "addThreadDownloadTask  : " + start + ",size :" + tasks.size());
        BlockDownloadTask downTask = new BlockDownloadTask(start, false, ignoreDupilidate, writenNum);
        tasks.add(downTask);
        Collections.sort(tasks);
        downTask.setRunning(true);
        executor.execute(downTask);
        return true;
    }

    /**
     * A task calls this after each write with its start and written count. It finds the first
     * other task, in list order, whose start falls in (startOffset, startOffset + readNum]. If
     * that task is running or has data, it returns how far this task has run into it; e.g. start
     * 0, 1500000 written and another task at 1200000 give 300000. An idle, empty match or no match
     * gives -1. An exact meet gives 0, which the caller ignores.
     */
    private synchronized long findOverlapEnd(BlockDownloadTask downTask, long startOffset, long readNum) {
        Iterator<BlockDownloadTask> it = tasks.iterator();
        while (it.hasNext()) {
            BlockDownloadTask otherTask = it.next();
            if (otherTask == downTask)
                continue;
            if (startOffset < otherTask.getStart() && (startOffset + readNum >= otherTask.getStart())) {
                if (otherTask.isRunning() || otherTask.getWritten() > 0) {
                    Logger.debug("FileBlockDownloadLoader", "isSingleThreadDownloadComplete find : " + otherTask.getStart());
                    return (startOffset + readNum - otherTask.getStart());
                } else {
                    return -1;
                }
            }
        }
        return -1;
    }

    /***
     * 停止下载
     * @param isSaveTempFile 是否保存
     * @param stopDurtion 关闭时播放器时长，如果保存，但又希望保存指定时长的可设置，不然保存整个时长
     */
    void stop(boolean isSaveTempFile, long stopDurtion) {
        // When saving, stopInternal runs on a NamedTask with isSync true, so the deletes inside it
        // happen on that task; without saving it runs on the calling thread with isSync false, and
        // deletes are handed to further NamedTasks.
        Logger.debug("FileBlockDownloadLoader", "isSaveTempFile:" + isSaveTempFile+",stopDurtion=" + stopDurtion);
        if (isSaveTempFile) {
            new NamedTask("stop proxy") {
                @Override
                public void execute() {
                    stopInternal(isSaveTempFile, stopDurtion,true);
                }
            }.submit();
        } else {
            stopInternal(isSaveTempFile, stopDurtion,false);
        }
    }
 
    /**
     * Flags every task to stop. A complete download is then moved to its final name; a partial one
     * is saved, cancelled or deleted depending on isSaveTempFile and on whether a listener is set.
     * Both listeners are cleared at the end.
     */
    private void stopInternal(final boolean isSaveTempFile, long stopDurtion,boolean isSync) {
        Logger.debug("FileBlockDownloadLoader", "stop");
        //关闭running，使一切不在继续增加内容
        this.running = false;

        //停止所有区间任务并统计已写入大小
        long writenNum = 0;
        // Tasks check their flag between reads, so each one finishes its current read before
        // leaving its loop; the written total here is only logged.
        synchronized (this) {
            Iterator<BlockDownloadTask> it = tasks.iterator();
            while (it.hasNext()) {
                BlockDownloadTask t1 = it.next();
                t1.setRunning(false);
                writenNum += t1.getWritten();
            }
        }
        Logger.info("FileBlockDownloadLoader", "stop writenNum : " + writenNum);

        // Falls back to the cache path when no head task got far enough to set saveDir.
        if (saveDir == null) {
            saveDir = new File(PlayerConfig.getCachePath());
            if (saveDir != null && (!saveDir.exists())) {
                boolean re = saveDir.mkdirs();
                if (!re) {
                    Logger.debug("FileBlockDownloadLoader", "save Foler not exits, reMkDirs = " + re);
                }
            }
        }

        long start = System.currentTimeMillis();
        // This call also sorts the list and prunes stopped tasks that wrote nothing.
        if (isFileCacheFinish()) {
            //1.关闭时已经是下载完成状态：已提前保存则只删除临时文件，否则移动到保存目录
            Logger.info("FileBlockDownloadLoader", "Download file complete success url : " + url + "  fileSize : " + getFileSize());
            // The final name is the MD5 hex of the url, inside saveDir.
            File mp4File = new File(saveDir, md5Hash(url));
            File tempFile = getTempFile();
            boolean re = false;
            boolean isCacheExist = false;
            if (tempFile.exists()) {
                isCacheExist = true;
                if (savedWhenFinished) {
                    Logger.info("FileBlockDownloadLoader", "file bas been saved when download finish !");
                    if(isSync) {
                        tempFile.delete();
                    }else {
                        new NamedTask("dele temp file") {
                            @Override
                            public void execute() {
                                tempFile.delete();
                            };
                        }.submit();
                    }
                    re = true;
                } else {
                    // A failed rename leaves re false, which leads to onError below.
                    re = tempFile.renameTo(mp4File);
                }
            }

            // The third argument, true, marks the file as complete.
            if (re) {
                Logger.info("FileBlockDownloadLoader", "Set file write complete success !");
                if (progressListener != null) {
                    progressListener.onFinish(getUrl(), mp4File.getAbsolutePath(), true);
                }
            } else {
                Logger.info("FileBlockDownloadLoader", "remove video file to save Foler failed! isCacheExist=" + isCacheExist);
                if (progressListener != null) {
                    progressListener.onError(getUrl());
                }
            }
        } else {
            //2.肯定是还没有下完，分析是否需要保存
            Logger.info("FileBlockDownloadLoader", "Download file not complete url : " + url + "  fileSize : " + getFileSize());
            
            String loadFileName  =getTempFile().getAbsolutePath();
            File sameNameTempFile = new File(loadFileName);
            if (progressListener != null) {
                if (isSaveTempFile) {
                    // The temp file is first renamed to the url hash plus "_temp"; then all of it,
                    // or its first stopDurtion milliseconds, ends up as the hash plus "_part".
                    File mp4File = new File(saveDir, md5Hash(url) + "_temp");
                    File partVideoFile = new File(saveDir, md5Hash(url) + "_part");
                    boolean re = false;
                    boolean isCacheExist = false;

                    if (sameNameTempFile.exists()) {
                        isCacheExist = true;
                        re = sameNameTempFile.renameTo(mp4File);
                    }
                    if (re) {
                        // stopDurtion is in milliseconds and is passed as seconds, so 15000
                        // becomes 15.0. A splitVideo result of 0 counts as success; on any other
                        // result the whole file is renamed instead.
                        if (stopDurtion > 0) {
                            Logger.info("FileBlockDownloadLoader", "split begin:--");
                            long time = System.currentTimeMillis();
                            float durtion =stopDurtion /1000f;
                            re = (0 == VideoLib.getInstance().splitVideo(0, durtion, mp4File.getAbsolutePath(), partVideoFile.getAbsolutePath())) ? true : false;
                            Logger.info("FileBlockDownloadLoader", "split end:" + re+",stopDurtion:" + stopDurtion+",durtion="+ durtion +",cost:" + (System.currentTimeMillis() - time));
                            if(!re) {
                                re = mp4File.renameTo(partVideoFile);
                            }
                        } else {
                            re = mp4File.renameTo(partVideoFile);
                        }
                    }
                    
                    if (re) {
                        Logger.info("FileBlockDownloadLoader", "Set part video file write success !");
                        if (progressListener != null) {
                            progressListener.onFinish(getUrl(), partVideoFile.getAbsolutePath(), false);
                        }
                    } else {
                        Logger.info("FileBlockDownloadLoader", "remove part video file to save Foler failed! isCacheExist=" + isCacheExist);
                        if (progressListener != null) {
                            progressListener.onError(getUrl());
                        }
                    }
                } else {
                    // Without saving, the listener is told of a cancel and the temp file is left
                    // in place.
                    progressListener.onCancel(getUrl());
                }
            } else {
                // With no listener set, the temp file is deleted: inline when isSync is true,
                // otherwise on a NamedTask.
                if (sameNameTempFile.exists()) {
                    if(isSync) {
                        sameNameTempFile.delete();
                    }else {
                        new NamedTask("dele temp file") {
                            @Override
                            public void execute() {
                                sameNameTempFile.delete();
                            };
                        }.submit();
                    }
                }
            }
        }

        // The complete callback is dropped without being called.
        if (completeListener != null) {
            setCompleteListener(null);
        }

        long end = System.currentTimeMillis();
        Logger.debug("FileBlockDownloadLoader", "stop use time : " + (end - start));
        // With the field cleared, later progress, finish or error calls from tasks still running
        // skip the listener.
        progressListener = null;
    }

    /**
     * The temp path is the cache path plus "tmp/", named by the url's MD5 hex; this is the file
     * renamed on completion or stop.
     */
    private File getTempFile() {
        File tempFile = new File( PlayerConfig.getCachePath() + "tmp/" , md5Hash(url));
        return tempFile;
    }

    /**
     * Sorts tasks, removes stopped ones that wrote nothing, then returns true only if the blocks chain
     * without gaps and the last ends exactly at fileSize. Overlaps are allowed. An empty list
     * gives false.
     */
    public synchronized boolean isFileCacheFinish() {
        Logger.debug("FileBlockDownloadLoader", "--isFileCacheFinish--");
        Collections.sort(tasks);

        Iterator<BlockDownloadTask> it = tasks.iterator();
        while (it.hasNext()) {
            BlockDownloadTask downTask = it.next();
            Logger.debug("FileBlockDownloadLoader", "checkFileCache :  [" +  downTask.getStart() + "--" + (downTask.getEnd()) + "]");
            long downNum = downTask.getWritten();
            if (downNum <= 0 && !downTask.isRunning()) {
                it.remove();
            }
        }

        if (tasks.size() <= 0) {
            return false;
        }
        
        // Each block must reach the next one's start, and the last must end at fileSize. For
        // example, [0, 500) and [400, 1000) with fileSize 1000 give true, while [0, 500) and [600,
        // 1000) give false.
        for (int i = 0; i < tasks.size(); i++) {
            if (i == tasks.size() - 1) {
                if (tasks.get(i).getEnd() != getFileSize()) {
                    return false;
                }
            } else if ((tasks.get(i).getEnd()) < tasks.get(i + 1).getStart()) {
                return false;
            }
        }
        return true;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCacheId() {
        return cacheId;
    }

    public void setCacheId(String fileId) {
        this.cacheId = fileId;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        Logger.debug("FileBlockDownloadLoader", "===setFileSize : " + fileSize);
        this.fileSize = fileSize;
    }

    public BasePlayer.CompleteCallback getCompleteListener() {
        return completeListener;
    }

    public void setCompleteListener(BasePlayer.CompleteCallback complete) {
        this.completeListener = complete;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the key's bytes in the platform default
     * charset, writing the high and then the low four bits of each byte. An empty or null key, or
     * a missing MD5 provider, gives null.
     */
    public static String md5Hash(final String key) {
        String ret = null;
        try {
            if (TextUtils.isEmpty(key)) {
                Logger.error("FileBlockDownloadLoader", "md5Hash input key is null");
                return ret;
            }

            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(key.getBytes());
            byte[] hash = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(Integer.toHexString((b >> 4) & 0xf));
                sb.append(Integer.toHexString((b >> 0) & 0xf));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return ret;
    }

    /**
     * Removes stopped tasks that wrote nothing while summing written bytes. It returns true as
     * soon as removedBytes plus the sum so far passes three times a known file size, and the
     * calling task then stops itself.
     */
    private synchronized boolean checkDownloadedSize() {
        Iterator<BlockDownloadTask> it = tasks.iterator();
        long downNum = 0;
        while (it.hasNext()) {
            BlockDownloadTask downTask = it.next();
            downNum = downNum + downTask.getWritten();

            if ( !downTask.isRunning() && downTask.getWritten() <= 0) {
                Logger.info("FileBlockDownloadLoader", "checkDownNum Write=0 remove : " + downTask.getStart());
                it.remove();
            }
            if ((getFileSize() > 0) && (removedBytes + downNum > 3 * getFileSize())) {
                Logger.info("FileBlockDownloadLoader", "checkDownNum larger than the file size : " + downNum);
                return true;
            }
        }
        return false;
    }

    /**
     * Package-private. Task threads and stopInternal read this field without locking and clear it
     * after reporting a finish or an error.
     */
    void setProgressListener(BasePlayer.DownloadListener listener) {
        progressListener = listener;
    }

    /**
     * One HTTP range download from start to the end of the response, written at start into the
     * shared cache file. It covers [start, start + written) and compares by start so the list can
     * be sorted.
     */
    private class BlockDownloadTask implements Comparable, Runnable {
        /**
         * Each task opens its own handle on the cacheId path and closes it when run ends.
         */
        private RandomAccessFile file;
        private long start = 0;
        /**
         * Bytes kept by this task; may be cut back after an overlap or by treatBoundaryFragment.
         */
        private long written = 0;
        private boolean running = false;
        /**
         * True only for the head task made in the constructor, which sizes the file and sets
         * fileSize.
         */
        private boolean newTask = false;
        private boolean resumed = false;
        private long rangeEnd = -1;
       
        public BlockDownloadTask(long start, boolean main, boolean ignoreDupilidate, long rangeEnd) {
            this.start = start;
            this.newTask = main;
            this.resumed = ignoreDupilidate;
            this.rangeEnd = rangeEnd;
        }

        public long getStart() {
            return start;
        }
        
        /**
         * Used by treatBoundaryFragment, which lowers written at the same time so getEnd stays
         * put.
         */
        public void setStart(long start){
        	this.start = start;
        }
        
        public long getWritten() {
            return written;
        }

        public long getEnd() {
            return ( start + written);
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
        public boolean isNewTask(){
            return newTask;
        }

        /**
         * run opens a range request from start, rejects bad replies and prepares the file. It then
         * copies the body to disk until the stream ends, the task is stopped, it reaches another
         * task's data or the size cap is hit. Afterwards it may finish the whole download.
         */
        @Override
        public void run() {
            HttpResponse httpResponse;
            HttpEntity httpEntity;
            StatusLine statusLine;
            InputStream inputStream = null;


            BasicHttpParams httpParams = new BasicHttpParams();
            // Sets 20-second connect and read timeouts and a 16384-byte socket buffer.
            HttpConnectionParams.setConnectionTimeout(httpParams, (20 * 1000));
            HttpConnectionParams.setSoTimeout(httpParams, (20 * 1000));
            HttpConnectionParams.setSocketBufferSize(httpParams, ( 8 * 2048));
            Logger.info("FileBlockDownloadLoader", "[Thread " + Thread.currentThread().getName() + "] start download file range : " + start);
            DefaultHttpClient defaultHttpClient = new DefaultHttpClient(httpParams);

            HttpGet httpGet = new HttpGet(getUrl());
            // The range is open-ended: the server sends from start to the file end, and the task
            // decides for itself when to stop.
            httpGet.setHeader("Range", ("bytes=" + String.valueOf(start) + "-"));
            httpGet.setHeader("User-Agent", "ddp/5.0.0");

            try {
                httpResponse = defaultHttpClient.execute(httpGet);
                // Each early failure below takes the same path: mark the task stopped, send
                // onError and clear the listener, then call the complete callback.
                if (httpResponse == null) {
                    Logger.debug("FileBlockDownloadLoader", "httpResponse is null");
                    setRunning(false);
                    if (progressListener != null) {
                        progressListener.onError(getUrl());
                        progressListener = null;
                    }

                    if (getCompleteListener() != null)
                        getCompleteListener().onComplete();
                    return;
                }

                // 得到应答的状态行
                statusLine = httpResponse.getStatusLine();
                if (statusLine == null) {
                    Logger.debug("FileBlockDownloadLoader", "statusLine is null");
                    setRunning(false);
                    if (progressListener != null) {
                        progressListener.onError(getUrl());
                        progressListener = null;
                    }

                    if (getCompleteListener() != null)
                        getCompleteListener().onComplete();
                    return;
                }
                // A 200 reply carries the file from byte 0, so it is accepted only for a task
                // starting at 0.
                if (( statusLine.getStatusCode() != 200 || start > 0 ) && ( statusLine.getStatusCode() != 206)) {
                    Logger.debug("FileBlockDownloadLoader", "statecode is :" + statusLine.getStatusCode());
                    setRunning(false);
                    if (progressListener != null) {
                        progressListener.onError(getUrl());
                        progressListener = null;
                    }

                    if (getCompleteListener() != null)
                        getCompleteListener().onComplete();
                    return;
                }

                // 得到应答的实体信息
                httpEntity = httpResponse.getEntity();
                // An unknown (negative) length counts as a failure, since the head task sizes the
                // file from it; the head task's range starts at 0, so for it this length is the
                // whole file.
                if (httpEntity == null || httpEntity.getContentLength() < 0) {
                    Logger.debug("FileBlockDownloadLoader", "httpEntity is null");
                    setRunning(false);
                    if (progressListener != null) {
                        progressListener.onError(getUrl());
                        progressListener = null;
                    }

                    if (getCompleteListener() != null)
                        getCompleteListener().onComplete();
                    return;
                }
                
                // Head task only: makes sure the cache directory exists, opens and sizes the cache
                // file, records the headers, publishes fileSize and calls onStart.
                if(isNewTask()) {
                    saveDir = new File(PlayerConfig.getCachePath());
                    if (saveDir != null && (!saveDir.exists())) {
                        boolean re = saveDir.mkdirs();
                        if (!re) {
                            Logger.debug("FileBlockDownloadLoader", "save Foler not exits, reMkDirs = " + re);
                        }
                    }
                    file = new RandomAccessFile(getCacheId(), "rw");
                    file.setLength(httpEntity.getContentLength());
                    
                    responseHeaders.append(statusLine.toString()).append("\n");
                    for (Header header : httpResponse.getAllHeaders()) {
                        responseHeaders.append(header.getName()).append(": ").append(header.getValue()).append("\n");
                    }
                    responseHeaders.append("\n");
                    
                    setFileSize(httpEntity.getContentLength());
                    if (progressListener != null) {
                        progressListener.onStart(getUrl(), getFileSize());
                    }
                    Logger.info("FileBlockDownloadLoader", "mainTask setFileSize : " + httpEntity.getContentLength());
                }
                
                
                //可能因为MainTask线程还没有初始化，Task就已经开始下载，所以盘符可能还没有创建。
                if(file == null) {
                    file = new RandomAccessFile(getCacheId(), "rw");
                    // Only an empty file is sized, and only once the size is known.
                    if(0 == file.length() && getFileSize() > 0) {
                        Logger.info("FileBlockDownloadLoader", "set randomaccessfile length : " + getFileSize());
                        file.setLength(getFileSize());
                    }
                }
               

                inputStream = httpEntity.getContent();
                if (inputStream == null) {
                    Logger.debug("FileBlockDownloadLoader", "inputStream is null");
                    setRunning(false);
                    if (progressListener != null) {
                        progressListener.onError(getUrl());
                        progressListener = null;
                    }

                    if (getCompleteListener() != null)
                        getCompleteListener().onComplete();
                    return;
                }

                // Writes go at this task's own offset through its own handle, so tasks never share
                // a file position; each task reads into its own 1310720-byte (1.25 MiB) buffer.
                file.seek(start); // 移动指定位置开始写入

                // 每次读取的缓冲区
                byte[] buf = new byte[1310720];
                int readNum = -1;
                boolean notcomplete = false;
                // 循环读取数据
                while (isRunning()) {
                    // The running flag is checked once per read, so a stop takes effect after the
                    // current read and write.
                    if ((readNum = inputStream.read(buf)) == -1) {
                        break;
                    }
                    if(PlayerConfig.enableLog) {
                        Log.v("FileBlockDownloadLoader", "start" + start+",--------------------------------read="+readNum);
                    }
                    file.write(buf, 0, readNum); // 写入本地文件
                    written = written + readNum;
                    long readByteLength = readNum;

                    //与后续已下载区间重叠时截掉重叠部分并停止本任务
                    long overlapOff = findOverlapEnd(this, start, written);
                    // Bytes already written past another task's start stay in the file but are
                    // dropped from this task's count.
                    if (overlapOff > 0) {
                        // E.g. start 0, written 1500000 and overlap 300000 leave written at
                        // 1200000, so this task now ends exactly where the other one begins.
                        written = written - overlapOff;
                        Logger.debug("FileBlockDownloadLoader", "最终完成区间：" + "[" + start + "--" + (start + written) + "--over=" + overlapOff + "]");
                        setRunning(false);
                        notcomplete = true;
                        // The progress total is raised only by the bytes this task keeps.
                        readByteLength -=  overlapOff;
                    }

                    // The cap is checked only when no overlap was found on this read.
                    if (!notcomplete && checkDownloadedSize()) {
                        setRunning(false);
                        notcomplete = true;
                    }

                    long progressSize;
                    // Several tasks add to downloadedSize at once, so the sum and its snapshot are
                    // taken under this loader's lock.
                    synchronized (FileBlockDownloadLoader.this) {
                        downloadedSize = downloadedSize + readByteLength;
                        progressSize = downloadedSize;
                    }
                    // Read once into a local, since other threads can set the field to null
                    // between the check and the call.
                    BasePlayer.DownloadListener listener = progressListener;
                    if (listener != null) {
                        listener.onProgress(getUrl(), progressSize);
                    }

                    if (notcomplete) {
                        break;
                    }
                }

                Logger.debug("FileBlockDownloadLoader", "====download file finish range====: "  + start  + ",write="+written +",isRunning()="+isRunning() + ",read=" + readNum + " ,downSize=" +  downloadedSize + " ,fileSize=" + fileSize);


                // Once the progress total reaches fileSize, the block list is checked for full
                // coverage. If it holds and the temp file renames into saveDir, savedWhenFinished
                // is set, the listener gets onFinish with true, and the listener is cleared.
                if (( downloadedSize >= getFileSize()) && ( progressListener != null)) {
                    boolean re = false;
                    //文件下载完成后移动到保存目录，并通知
                    if (isFileCacheFinish()) {
                        File mp4File = new File(saveDir, md5Hash(url));
                        File tempFile = getTempFile();
                        if (tempFile.exists()) {
                            re = tempFile.renameTo(mp4File);
                        }
                        
                        if (re) {
                            savedWhenFinished = true;
                            Logger.debug("FileBlockDownloadLoader", "video temp file has been save to :" + mp4File.getAbsolutePath());
                            progressListener.onFinish(getUrl(), mp4File.getAbsolutePath(), true);
                            progressListener =null;
                        }
                    }
                }
            } catch (ClientProtocolException e) {
                // Protocol and I/O errors take the same onError and complete-callback path as the
                // early failures.
                Logger.exception("FileBlockDownloadLoader", e);
                if (progressListener != null) {
                    progressListener.onError(getUrl());
                    progressListener = null;
                }
                if (getCompleteListener() != null)
                    getCompleteListener().onComplete();

            } catch (IOException e) {
                Logger.exception("FileBlockDownloadLoader", e);
                if (progressListener != null) {
                    progressListener.onError(getUrl());
                    progressListener = null;
                }
                if (getCompleteListener() != null)
                    getCompleteListener().onComplete();

            } finally {
                // This runs on every exit: the task is marked stopped, the stream and file are
                // closed, and the request is aborted to release its connection.
                setRunning(false);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Logger.exception("FileBlockDownloadLoader", e);
                    }
                }

                try {
                    if (file != null) {
                        file.close();
                    }
                } catch (IOException e) {
                    Logger.exception("FileBlockDownloadLoader", e);
                }

                httpGet.abort();
            }
        }

        /**
         * Orders tasks by ascending start; equal starts compare as 0.
         */
        public int compareStart(BlockDownloadTask another) {
            if (start > another.getStart()) {
                return 1;
            } else if (start == another.getStart()) {
                return 0;
            } else if (start < another.getStart()) {
                return -1;
            }
            return 0;
        }

        @Override
        public int compareTo(Object another) {
            return compareStart((BlockDownloadTask) another);
        }
    }
}
