/*
 * Keeps a per-device cache of playback thumbnails on disk, plus an in-memory list of them sorted
 * by time, and downloads missing thumbnail packages from the device. refreshThumbs and
 * scanDirectories read folders named by 14-digit UTC timestamps into thumbInfos. Every change is
 * pushed through notifyListeners, which sorts that list before handing it to each registered
 * ThumbListener. startDownloadThumbs runs one background loop at a time: it picks the missing
 * package nearest the playback position, transfers it, unpacks it into cacheDir and rescans new
 * folders in batches. Stream type 1 instead fetches single JPEGs in device file-list order.
 * setThumbDir must run before paths are built, so that cacheDir points at the device's own folder.
 */
package com.bririrex.app.sdk.live.msg.event;

import android.annotation.SuppressLint;

import com.bririrex.app.sdk.bz.ddsport.sportfile.SportFileUtils;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.live.msg.file.DevFileInfo;
import com.bririrex.app.sdk.live.msg.file.PlaybackFileInfo;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.transport.Downloader;
import com.bririrex.app.sdk.transport.error.TransportError;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VersionUtil;
import com.bririrex.app.sdk.SdkCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * 视频应用缩略图的下载和保存
 */
@SuppressLint("SimpleDateFormat")
public class ThumbCacheManager {
    /**
     * One cached image: its canonical path and its time in epoch milliseconds, parsed from the
     * file name by parseTimeFromName.
     */
    public static class ThumbInfo {
        public String fullPath;
        public long time;
        public boolean live = false;
        public ThumbInfo(String _fullPath, long _time) {
            fullPath = _fullPath;
            time = _time;
        }
        
        @Override
        public String toString() {
            return "ThumbInfo [fullPath=" + fullPath + ", time=" + time + ", isLive=" + live + "]";
        }
    }

    /**
     * Receives the shared thumbInfos list itself, not a copy, already sorted by ascending time; it
     * is called while lock is held.
     */
    public interface ThumbListener {
        void onThumbsUpdated(List<ThumbInfo> thumbs);
    }

    /**
     * Folder names are appended to this with no separator, so every path built here depends on the
     * trailing "/" that setThumbDir adds.
     */
    public String cacheDir = StoreManager.appRootDir + "temp";
    /**
     * Kept in ascending time order by notifyListeners; findNearestThumb and indexOfNearest depend
     * on that order for their linear scans.
     */
    public List<ThumbInfo> thumbInfos = new LinkedList<ThumbInfo>();
    private ArrayList<ThumbListener> updateListeners = new ArrayList<ThumbListener>();
    private static final String[] NOMEDIA_FILTER = new String[]{".nomedia"};

    /**
     * Monitor for thumbInfos and for listener notification; deferral of deletions uses the
     * instance monitor instead.
     */
    public Object lock = new Object();
    /**
     * While true, deleteThumbsFor with tryNow false queues the segment rather than deleting;
     * refreshThumbs clears the flag and then flushes that queue.
     */
    public boolean busy = false;
    /** 回放列表就绪后置为 true，允许下载缩略图 */
    public boolean enabled = false;
    private List<PlaybackFileInfo> waitingSegments = new LinkedList<PlaybackFileInfo>();
    /**
     * Segments whose thumbnail deletion was postponed because busy was set; drained by
     * flushDeferredSegments.
     */
    private List<PlaybackFileInfo> deferredSegments = new LinkedList<PlaybackFileInfo>();
    /**
     * Guard so that only one download loop runs per manager; every exit path of both loops resets
     * it to false.
     */
    private boolean downloadingThumb = false;
    /**
     * Read at the top of each loop iteration and returned from isCancelled, so stopDownload ends
     * both the current transfer and the loop.
     */
    private boolean stopped = true;
    /**
     * Playback position in seconds, compared against segment start and end times; Long.MAX_VALUE
     * means no position, and the search then starts from the last segment.
     */
    private long currentTime = Long.MAX_VALUE;// 当前播放的时间点

    public ThumbCacheManager() {
    }

    /**
     * Rebuilds thumbInfos from disk for the given playback segments, notifying listeners in
     * batches, then schedules removal of folders outside the list and runs any deferred deletions.
     */
    @SuppressLint("SimpleDateFormat")
    public void refreshThumbs(final Device device, List<PlaybackFileInfo> files) {
        // Runs first so cacheDir names this device's folder before any folder path is built.
        setThumbDir(device);
        long start = System.currentTimeMillis();
        synchronized (lock) {
            thumbInfos.clear();
            List<String> allDirs = new ArrayList<String>();
            // Each segment contributes its start folder and one folder per split time; times are
            // seconds, so a start of 0 gives "19700101000000".
            for (PlaybackFileInfo segment : files) {
                allDirs.add(formatFileName(segment.startTime));
                if (segment.splitTimeList!=null) {
                    for (Long part : segment.splitTimeList) {
                        allDirs.add(formatFileName(part));
                    }
                }    
            }
            StringUtils.sortStrings(allDirs, true);
            try {
                int count = 0;
                // Walks the sorted names from the last to the first; only folders that exist on
                // disk are read and counted.
                for (int i = allDirs.size() - 1; i >= 0; i--) {
                    String dir = allDirs.get(i);
                    File thumbDir = new File(cacheDir + dir);
                    if (thumbDir.exists() && thumbDir.isDirectory()) {
                        File[] files2 = thumbDir.listFiles();
                        if (files2 != null) {
                            
                            for (int j = 0; j < files2.length; j++) {
                                if(files2[j].isFile()) {
                                    // Names that do not parse as a timestamp return -1 and are
                                    // skipped.
                                    long thumbTime = parseTimeFromName(files2[j].getName());
                                    if (thumbTime != -1) {
                                        thumbInfos.add(new ThumbInfo(files2[j].getCanonicalPath(), thumbTime));
                                    }
                                }
                            }
                        }
                        // Post-increment compares the old value: folders one to fifty see count 0
                        // to 49, and the 51st sees 50, which triggers a partial notify and resets
                        // count. Listeners therefore get progress every 51 existing folders.
                        if (count++ >= 50) {
                            count = 0;
                            notifyListeners(thumbInfos);
                        }
                    }
                }
                // Sends the remainder; if the folder count is an exact multiple of 51, count is
                // already 0 and the last batch's notify stands as final.
                if (count > 0) {
                    notifyListeners(thumbInfos);
                }
                // Deletion runs on a pool thread with allDirs as the keep list; deleteStaleFolders
                // calls setThumbDir again on its own.
                ThreadPoolManager.submitTask(new NamedTask("delete_old_thumb_folder_thread") {
                    @Override
                    public void execute() {
                        deleteStaleFolders(device, allDirs);
                    }
                });
            } catch (Exception e) {
                Logger.error("PlaybackMgr", e);
            } finally {
                // Cleared even when reading fails, so the deferred deletions below are not queued
                // again.
                busy = false;
            }
        }
        // Runs outside lock; each deferred segment goes through deleteThumbsFor with tryNow true,
        // which takes lock per segment.
        flushDeferredSegments();

        Logger.info("PlaybackMgr", "update thumb time cost:" + (System.currentTimeMillis() - start));
    }

    private synchronized void flushDeferredSegments() {
        // Works on a copy and clears the queue first; calls made with tryNow true never add back
        // to the queue.
        List<PlaybackFileInfo> pending = new ArrayList<PlaybackFileInfo>(deferredSegments);
        deferredSegments.clear();
        for (PlaybackFileInfo segment : pending) {
            deleteThumbsFor(segment, true);
        }
    }

    /**
     * Empties the in-memory list and tells listeners, optionally wiping the cache folder while
     * keeping .nomedia.
     */
    public void clearAll(boolean clearDir) {
        synchronized (lock) {
            if (clearDir) {
                FileUtils.deleteDirectory(cacheDir, NOMEDIA_FILTER);
            }
            thumbInfos.clear();
            notifyListeners(thumbInfos);
        }
    }

    /**
     * Returns the shared list, not a copy, so later refreshes and deletions change what the caller
     * holds.
     */
    public synchronized List<ThumbInfo> getThumbInfos() {
        return thumbInfos;
    }

    @SuppressLint("SimpleDateFormat")
    private long parseTimeFromName(String fileName) {
        long mills = -1;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            Date date = format.parse(FileUtils.getBaseName(fileName));
            mills = date.getTime();

        } catch (Exception e) {
        }
        return mills;
    }

    /**
     * Takes seconds, not milliseconds, and uses the same pattern and zone as parseTimeFromName so
     * that names round-trip; for example, 86400 gives "19700102000000".
     */
    public static String formatFileName(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        Date date = new Date(seconds * 1000);
        String formatted = format.format(date);
        return formatted;
    }

    /**
     * Returns the path of the thumb whose time is closest to timeMillis, or null when the list is
     * empty; the scan stops at the first thumb at or after the target.
     */
    public String findNearestThumb(long timeMillis) {
        synchronized (lock) {
            ThumbInfo greater = null;
            ThumbInfo lesser = null;
            if (thumbInfos == null || thumbInfos.isEmpty()) {
                return null;
            }
            for (ThumbInfo thumbnail : thumbInfos) {
                if (timeMillis > thumbnail.time) {
                    lesser = thumbnail;
                } else {
                    greater = thumbnail;
                    break;
                }
            }

            // No greater thumb means every thumb is earlier, so the last one wins; no lesser thumb
            // means the first thumb is already at or after the target.
            if (greater == null) {
                return lesser.fullPath;
            } else if (lesser == null) {
                return greater.fullPath;
            } else {
                // A tie goes to the earlier thumb: with thumbs at 1000 and 3000, a query of 2000
                // gives 1000, while 2500 gives 3000.
                if (Math.abs(greater.time - timeMillis) < Math.abs(lesser.time - timeMillis)) {
                    return greater.fullPath;
                } else {
                    return lesser.fullPath;
                }
            }

        }
    }

    /**
     * Returns the index of the nearest thumb, or Integer.MAX_VALUE when the list is empty or every
     * thumb is earlier. For times [1000, 3000, 5000] and a query of 3500, the loop breaks at index
     * 2; 1500 is not less than 500, so it returns 1.
     */
    public int indexOfNearest(long thumbTime) {
        synchronized (lock) {
            ThumbInfo greater = null;
            ThumbInfo lesser = null;
            int idx = -1;

            for (Iterator<ThumbInfo> iterator = thumbInfos.iterator(); iterator.hasNext();) {
                ThumbInfo thumbnail = iterator.next();
                idx++;
                if (thumbTime > thumbnail.time) {
                    lesser = thumbnail;
                } else {
                    greater = thumbnail;
                    break;
                }
            }

            if (greater == null) {
                return Integer.MAX_VALUE;
            } else if (lesser == null) {
                return idx;
            } else {
                if (Math.abs(greater.time - thumbTime) < Math.abs(lesser.time - thumbTime)) {
                    return idx;
                } else {
                    return idx - 1;
                }
            }
        }
    }

    /**
     * Removes a segment's thumbnail folder and its entries in thumbInfos, or, when busy is set and
     * tryNow is false, queues the segment for flushDeferredSegments.
     */
    public synchronized void deleteThumbsFor(PlaybackFileInfo segment, boolean tryNow) {
        if (busy && !tryNow) {
            deferredSegments.add(segment);
        } else {
            // Only the folder named for segment.startTime is removed here; thumbs from split
            // folders are still dropped from the list by the time range below.
            deleteThumbFolder(segment.startTime);
            synchronized (lock) {
                for (Iterator<ThumbInfo> iterator = thumbInfos.iterator(); iterator.hasNext();) {
                    ThumbInfo thumb = iterator.next();
                    // Segment times are seconds and thumb times are milliseconds, hence the factor
                    // of 1000; both ends are inclusive, so a segment of 10 to 20 s removes thumbs
                    // from 10000 to 20000 ms.
                    if (thumb.time >= segment.startTime * 1000 && thumb.time <= segment.endTime * 1000) {
                        iterator.remove();
                    }
                }
                notifyListeners(thumbInfos);
            }
        }
    }

    /**
     * Appends thumbs from the named folders without clearing the list, then sorts and notifies
     * once; the download loops call it with folders unpacked since their last scan.
     */
    public void scanDirectories(List<String> dirs) {

        synchronized (lock) {
            for (Iterator<String> iterator = dirs.iterator(); iterator.hasNext();) {
                String dir = iterator.next();
                File thumbDir = new File(cacheDir + dir);
                if (!thumbDir.exists() || !thumbDir.isDirectory()) {
                    continue;
                }
                File[] files = thumbDir.listFiles();
                if (files != null) {
                    // An exception stops reading the current folder only; the remaining folders
                    // are still scanned.
                    try {
                        for (int i = 0; i < files.length; i++) {
                            long thumbTime = parseTimeFromName(files[i].getName());
                            if (thumbTime != -1) {
                                thumbInfos.add(new ThumbInfo(files[i].getCanonicalPath(), thumbTime));
                            }
                        }
                    } catch (Exception e) {
                        Logger.error("PlaybackMgr", e);
                    }
                }
            }
            notifyListeners(thumbInfos);
        }
    }

    @SuppressLint("SimpleDateFormat")
    public void deleteThumbFolder(long segmentStart) {
        FileUtils.deleteDirectory(cacheDir + formatFileName(segmentStart), NOMEDIA_FILTER);
    }

    /**
     * 删除过时的缩略图文件夹
     */
    public void deleteStaleFolders(Device device, List<String> needExistDirList) {
        // Deletes cached folders that fall before the range in the keep list; it repoints cacheDir
        // at the device folder first.
        Logger.info("PlaybackMgr", new StringBuilder("delete old thumb group begin. need exist list: ")
                .append(needExistDirList == null ? "null" : "" + needExistDirList.size()).toString());
        setThumbDir(device);
        File thumbCacheDir = new File(cacheDir);
        File[] cached = thumbCacheDir.listFiles();
        // listFiles returns null when the folder is missing or cannot be listed, and then nothing
        // is deleted.
        if (cached == null) {
            return;
        }

        // A null or empty keep list removes every subfolder except .nomedia, passing no filter.
        if (needExistDirList == null || needExistDirList.isEmpty()) {
            // delete all
            for (File old : cached) {
                if (old.exists() && old.isDirectory() && !".nomedia".equals(old.getName())) {
                    FileUtils.deleteDirectory(old.getAbsolutePath(), null);
                }
            }
        } else {
            // The keep list's last entry is the bound: only folders whose name sorts below it and
            // that are not listed get deleted. Fixed-width timestamp names compare in time order,
            // and folders at or above the bound stay even when unlisted.
            String earliestSegment = needExistDirList.get(needExistDirList.size() - 1);
            for (File old : cached) {
                String oldName = old.getName();
                if (old.exists() && old.isDirectory() && !".nomedia".equals(oldName) && oldName.compareTo(earliestSegment) < 0) {
                    if (!needExistDirList.contains(oldName)) {
                        FileUtils.deleteDirectory(old.getAbsolutePath(), NOMEDIA_FILTER);
                    }
                    // Pauses 1 ms after each folder below the bound, whether or not it was
                    // deleted.
                    TimeUtils.sleep(1);
                }
            }
        }
    }

    /**
     * Takes effect at the next loop check or isCancelled poll; it does not wait for the loop to
     * finish.
     */
    public void stopDownload() {
        stopped = true;
    }

    /**
     * Starts the background download of missing thumbnails for the device; it returns at once if
     * thumbs are disabled or a loop is already running.
     */
    public void startDownloadThumbs(final Device device) {
        // downloadingThumb stops a second loop from starting. It is cleared whenever the loop
        // ends or cannot start.
        if (device == null || !device.enabled || !device.streamConfig.thumbEnabled || downloadingThumb) {
            return;
        }
        // stopped is reset before the guard is set, so an earlier stopDownload does not cancel the
        // new run.
        stopped = false;
        downloadingThumb = true;
        // 小视频缩略图下载
        final int streamModel = device.params.streamType;
        // Stream type 1 uses the single-image path, which shares the guard and the stop flag.
        if (streamModel == 1) {
            downloadMiniThumbs(device);
            return;
        }

        ThreadPoolManager.submitTask(new NamedTask("download_thumb_thread:" + device.threadKey) {
            // Per-run state: failure counts per package name, the package in transfer, and folders
            // unpacked since the last scan.
            HashMap<String, Integer> failedThumbs = new HashMap<String, Integer>();
            String currentFile;// 当前下载的文件
            ArrayList<String> basesList = new ArrayList<String>();

            @Override
            public void execute() {
                TimeUtils.sleep(100);
                Downloader liveTransport = null;
                try {

                    setThumbDir(device);
                    // If no transport is available the guard is reset, so a later call can try
                    // again.
                    liveTransport = device.getTransport(Device.defaultChannel);
                } catch (TransportException e) {
                    Logger.error("PlaybackMgr", e);
                    downloadingThumb = false;
                    return;
                }

                TransferListener listener = new TransferListener() {

                    @Override
                    public void onTotal(long total) {

                    }

                    @Override
                    public void onProgress(long current) {

                    }

                    @Override
                    public boolean isCancelled() {
                        return stopped;
                    }

                    @Override
                    public void onSuccess(String filePath) {
                        // 解压缩出图片文件
                        boolean isValid = new File(filePath).length() >= 100;
                        // Files under 100 bytes are not unpacked; the short-circuit skips unTar
                        // for them.
                        boolean untared = isValid && VersionUtil.unTar(filePath, cacheDir, true);
                        // A rejected package is logged as text, deleted, and counted as a failure
                        // through onError(null).
                        if (!untared) {
                            logTarFile(filePath);

                            FileUtils.deleteFile(filePath);
                            onError(null);
                            Logger.warn("PlaybackMgr", filePath + " untar error, please check.");
                            return;
                        }
                        // Sport packages carry an "_A" suffix (see appendTarSuffix); removing it
                        // gives the timestamp folder the archive should unpack to, so
                        // "20200101000000_A.tar" maps to "20200101000000".
                        String name = FileUtils.getBaseName(filePath).replace("_A", "");
                        File thumbDir = new File(cacheDir + name);
                        // The download counts only if that folder now exists; otherwise it is
                        // recorded as a failure.
                        if (thumbDir.exists() && thumbDir.isDirectory()) {
                            basesList.add(name);
                        } else {
                            onError(null);
                        }
                        Logger.info("PlaybackMgr", "thumb tar download  untar ok:" + filePath + "===" + basesList.size());
                    }

                    @Override
                    public void onError(TransportError error) {
                        // Counts are keyed by currentFile; a package reaching 3 failures is
                        // excluded from later picks by collectFailedPaths. Each error pauses 333
                        // ms.
                        if (failedThumbs.containsKey(currentFile)) {
                            failedThumbs.put(currentFile, failedThumbs.get(currentFile) + 1);
                        } else {
                            failedThumbs.put(currentFile, 1);
                        }
                        TimeUtils.sleep(333);
                    }

                    @Override
                    public void onFailure(String desc) {
                    }
                };

                // The first pick uses the current playback position and the packages that have
                // already failed three times.
                currentFile = findNoDownloadThumb(device, getCurrentTime(), collectFailedPaths());
                while (true) {
                    if (currentFile == null || stopped || !device.enabled) {
                        downloadingThumb = false;
                        break;
                    }
                    // The package is transferred to cacheDir plus its name; the listener above
                    // unpacks it on success.
                    liveTransport.upload(currentFile, new File(cacheDir + currentFile), listener, device.isSupportedModel());
                    // 获取后一个文件
                    currentFile = findNoDownloadThumb(device, getCurrentTime(), collectFailedPaths());
                    if (basesList.size() >= 10) {// 下载满10个文件夹刷新一次
                        scanDirectories(basesList);
                        basesList.clear();
                    } else if (currentFile == null || stopped || thumbInfos.size() == 0 && basesList.size() >= 2) {// 还没有缩略图的,下载两个先刷新
                        scanDirectories(basesList);
                        basesList.clear();
                    }
                }
            }

            // Builds the exclusion set passed to findNoDownloadThumb: names with three or more
            // recorded failures.
            private Set<String> collectFailedPaths() {
                Set<String> failedThumbs1 = new HashSet<String>();
                for (Map.Entry<String, Integer> entry : failedThumbs.entrySet()) {
                    if (entry.getValue() >= 3)// 失败3次的不再下载
                        failedThumbs1.add(entry.getKey());
                }
                return failedThumbs1;
            }

        });
    }

    /** 下载小视频缩略图 */
    private void downloadMiniThumbs(final Device device) {
        // Single-image variant of the download loop: it walks the device's video file list rather
        // than playback segments, and stores one JPEG per file.
        ThreadPoolManager.submitTask(new NamedTask("download_thumb_thread:" + device.threadKey) {
            HashMap<String, Integer> failedThumbs = new HashMap<>();
            String currentFile;// 当前下载的文件
            ArrayList<String> basesList = new ArrayList<>();

            @Override
            public void execute() {
                TimeUtils.sleep(100);
                Downloader liveTransport = null;
                try {

                    setThumbDir(device);
                    liveTransport = device.getTransport(Device.defaultChannel);
                } catch (TransportException e) {
                    Logger.error("PlaybackMgr", e);
                    downloadingThumb = false;
                    return;
                }

                TransferListener listener = new TransferListener() {

                    @Override
                    public void onTotal(long total) {

                    }

                    @Override
                    public void onProgress(long current) {

                    }

                    @Override
                    public boolean isCancelled() {
                        return stopped;
                    }

                    @Override
                    public void onSuccess(String filePath) {
                        // Only a size check here; these files are images, not archives, so nothing
                        // is unpacked.
                        boolean isValid = new File(filePath).length() >= 100;
                        Logger.info("PlaybackMgr", "is Valid = "+isValid+", file name = "+filePath);
                        if (!isValid){
                            logTarFile(filePath);
                            FileUtils.deleteFile(filePath);
                            onError(null);
                            Logger.warn("PlaybackMgr", filePath + "  error, please check.");
                            return;
                        }
                        String name =  FileUtils.getBaseName(filePath);
                        File thumbDir = new File(cacheDir + name);
                        if (thumbDir.exists() && thumbDir.isDirectory()) {
                            basesList.add(name);
                            Logger.info("PlaybackMgr", "thumb  download name = " + name + basesList.size()+" filePath = "+filePath);
                        } else {
                            onError(null);
                        }
                    }

                    @Override
                    public void onError(TransportError error) {
                        if (failedThumbs.containsKey(currentFile)) {
                            failedThumbs.put(currentFile, failedThumbs.get(currentFile) + 1);
                        } else {
                            failedThumbs.put(currentFile, 1);
                        }
                        TimeUtils.sleep(333);
                    }

                    @Override
                    public void onFailure(String desc) {
                    }
                };
                // The "fist" sentinel makes nextPackageName return the newest entry in the device
                // file list.
                currentFile = nextPackageName("fist", device, failedThumbs);

                String savePath;
                while (true) {
                    if (currentFile == null || stopped || !device.enabled) {
                        downloadingThumb = false;
                        break;
                    }
                    // The device is asked for the file's base name plus "_T.jpg", and the result
                    // is written to the path from buildThumbPath, whose folder is created first.
                    String saveName =  FileUtils.getBaseName(currentFile) + "_T.jpg";
                    savePath = buildThumbPath(currentFile, true);
                    Logger.info("PlaybackMgr", " miniOne 1111 download downName:"+ currentFile+" savePath:"+savePath);
                    if (DeviceUtils.isSpecialModel(device.model)) {
                        TimeUtils.sleep(100);
                    }
                    liveTransport.upload(saveName, new File(savePath), listener, device.isSupportedModel());
                    // 获取后一个文件
                    currentFile = nextPackageName(currentFile, device, failedThumbs);
                    // Refreshes after every 3 folders rather than 10.
                    if (basesList.size() >= 3) {// 下载满3个文件夹刷新一次
                        scanDirectories(basesList);
                        basesList.clear();
                    } else if (currentFile == null || stopped || thumbInfos.size() == 0 && basesList.size() >= 2) {// 还没有缩略图的,下载两个先刷新
                        scanDirectories(basesList);
                        basesList.clear();
                    }
                }
            }
        });
    }

    /** 小缩略图路径
     * @param autoCreate 是否在创建路径的时候自动创建路径目录
     * @param saveName 保存缩略图的名字 */
    private String buildThumbPath(String saveName,boolean autoCreate) {
        // Uses one formatted name for both the folder and the file: cacheDir + X + "/" + X +
        // ".jpg". With autoCreate false it only builds the path, for existence checks.
        String dirName =  SportFileUtils.formatFileTimestamp(saveName);
        String dirDoc = cacheDir + dirName;
        if (autoCreate)FileUtils.createDir(dirDoc);
        return dirDoc + "/" +dirName + ".jpg";
    }

    /** 取下一个文件的包名
     * @param currentFile 起始包名，"fist" 表示取最新文件
     * @return null 表示没有可下载的文件，否则返回文件包名 */
    private String nextPackageName(String currentFile, Device device, HashMap<String, Integer> failedThumbs) {
        // Searches outward from currentFile in the device file list; an empty name returns null.
        if (StringUtils.isEmpty(currentFile)) return null;
        List<DevFileInfo> devFileInfoList = SdkCore.getInstance().liveMgr.getDevVideoFiles(device);
        // The list's last entry is taken as the newest file.
        if ("fist".equals(currentFile) && devFileInfoList.size() > 0) {
            return devFileInfoList.get(devFileInfoList.size() - 1).url;
        }
        // Finds the current entry by case-insensitive url match, scanning from the end.
        for (int i = devFileInfoList.size() - 1; i >= 0; i--) {// 时间从大到小查找
            int curIndex = devFileInfoList.get(i) != null && devFileInfoList.get(i).url.equalsIgnoreCase(currentFile) ? i : -1;
            if (curIndex != -1) {
                // Earlier entries, nearest first, are tried before any later entry.
                for (int j = curIndex -1; j >=0; j--) {
                    String saveName = devFileInfoList.get(j).url;
                    File thumFile = new File(buildThumbPath(saveName, false));
                    // An entry is skipped if its JPEG exists, it has failed three times, or its
                    // state equals failDownloadState.
                    if (!thumFile.exists() &&
                            (!failedThumbs.containsKey(saveName) || failedThumbs.get(saveName) < 3) &&
                            devFileInfoList.get(j).state != devFileInfoList.get(j).failDownloadState) {// 先查找低于当前的文件包名文件
                        return saveName;
                    }
                }
                for (int j = curIndex + 1; j < devFileInfoList.size(); j++) {
                    String saveName = devFileInfoList.get(j).url;
                    File thumFile = new File(buildThumbPath(saveName, false));
                    if (!thumFile.exists() &&
                            (!failedThumbs.containsKey(saveName) || failedThumbs.get(saveName) < 3) &&
                            devFileInfoList.get(j).state != devFileInfoList.get(j).failDownloadState) {// 后查找高于当前的文件包名文件
                        return saveName;
                    }
                }
            }
        }
        // Reached when currentFile is not in the list or every other entry is skipped.
        return null;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    /**
     * Expects seconds; the download loop reads it before each pick, so it steers the next package
     * chosen.
     */
    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    /**
     * Returns the package name of a missing folder in this segment, starting from the split
     * nearest after position and moving outward. The segment's own start folder is the fallback;
     * null means nothing is missing or every candidate has failed.
     */
    private String findMissingInSegment(Device device, PlaybackFileInfo segment, long position, Set<String> failedThumbs) {
        if (segment.splitTimeList != null && !segment.splitTimeList.isEmpty()) {
            String segmentName = null;
            int segStartIndex = -1;
            int segLast = segment.splitTimeList.size() - 1;
            // 从第一个晚于当前点的分段开始，没有则从最后一段开始
            for (int i = 0; i < segment.splitTimeList.size(); i++) {
                if (position < segment.splitTimeList.get(i)) {
                    segStartIndex = i;
                    break;
                }
            }
            // If no split time is after position, the search starts from the last split.
            segStartIndex = segStartIndex == -1 ? segLast : segStartIndex;

            // Offset 0 checks the same index twice. For splits [100, 200, 300] and position 150
            // the start index is 1, giving the order 200, 100, 300.
            for (int offset = 0; (segStartIndex - offset > -1 || segStartIndex + offset < segment.splitTimeList.size()); offset++) {
                if (segStartIndex - offset > -1) {
                    long segStart = segment.splitTimeList.get(segStartIndex - offset);
                    segmentName = cacheDir + formatFileName(segStart);
                    File thumbDir = new File(segmentName);
                    if (!thumbDir.exists()) {
                        String packageName = appendTarSuffix(device, thumbDir.getName() + ".tar");
                        if (!failedThumbs.contains(packageName)) {
                            return packageName;
                        }
                    }
                }
                if (segStartIndex + offset < segment.splitTimeList.size()) {
                    long segStart = segment.splitTimeList.get(segStartIndex + offset);
                    segmentName = cacheDir + formatFileName(segStart);
                    File thumbDir = new File(segmentName);
                    if (!thumbDir.exists()) {
                        String packageName = appendTarSuffix(device, thumbDir.getName() + ".tar");
                        if (!failedThumbs.contains(packageName)) {
                            return packageName;
                        }
                    }
                }
            }
        }
        // Also the only check for segments without split times.
        String segmentName = cacheDir + formatFileName(segment.startTime);
        File thumbDir = new File(segmentName);
        if (!thumbDir.exists()) {
            String packageName = appendTarSuffix(device, thumbDir.getName() + ".tar");
            if (!failedThumbs.contains(packageName)) {
                return packageName;
            }
        }
        return null;
    }

    /**
     * 
     * @param position:当前点
     * @return 返回下个点文件名称
     */
    private String findNoDownloadThumb(Device device, long position, Set<String> failedThumbs) {
        // Chooses the next package to download, given a playback position in seconds; returns null
        // when the playback list is empty, nothing is missing, or an exception occurs.
        List<PlaybackFileInfo> segmentsList = SdkCore.getInstance().liveMgr.getPlaybackList(device);
        if (segmentsList == null || segmentsList.isEmpty()) {
            return null;
        }

        try {
            int segCount = segmentsList.size(), cur = 0;
            PlaybackFileInfo segment = segmentsList.get(segCount - 1);
            if (position != Long.MAX_VALUE) {
                for (int i = 0; i < segCount; i++) {
                    segment = segmentsList.get(i);
                    if (position >= segment.startTime && position <= segment.endTime) {
                        cur = i;
                        break;
                    }
                    // If no segment contains position, the loop ends on the last segment, with cur
                    // as its index.
                    cur = i;
                }
            }

            // The segment around the position is tried first, from the position itself.
            String segmentName = findMissingInSegment(device, segment, position, failedThumbs);
            if (segmentName != null)
                return segmentName;

            // Then it alternates outward from cur; earlier segments are searched from their end
            // and later ones from their start, so each side starts from the times closest to cur.
            for (int offset = 0; (cur - offset > -1 || cur + offset < segCount); offset++) {// 从当前段向前后两侧交替查找
                String backward = null, forward = null;
                if (cur - offset > -1) {
                    segment = segmentsList.get(cur - offset);
                    backward = findMissingInSegment(device, segment, segment.endTime, failedThumbs);
                }
                if (cur + offset < segCount) {
                    segment = segmentsList.get(cur + offset);
                    forward = findMissingInSegment(device, segment, segment.startTime, failedThumbs);
                }
                if (backward == null && forward == null) {
                    continue;
                } else if (backward == null) {
                    return forward;
                } else if (forward == null) {
                    return backward;
                }

                // Package names parse to milliseconds; dividing by 1000 gives seconds, matching
                // position.
                long backwardGap = Math.abs(position - parseTimeFromName(backward) / 1000);
                long forwardGap = Math.abs(parseTimeFromName(forward) / 1000 - position);
                // When both sides have a candidate, they are compared by their time distance from
                // the position; a tie picks the earlier one.
                if (backwardGap <= forwardGap) {
                    return backward;
                } else {
                    return forward;
                }
            }
        } catch (Exception e) {
            Logger.error("PlaybackMgr", "getNoDownThumbPackeNameByPlayTime()", e);
        }
        return null;
    }

    /**
     * For sport devices the name becomes base name plus "_A.tar", e.g. "20200101000000.tar"
     * becomes "20200101000000_A.tar"; any other name is returned unchanged.
     */
    private String appendTarSuffix(Device device, String fileName) {
        if (device != null && device.isSportDevice() && !StringUtils.isEmpty(fileName)) {
            String name = FileUtils.getBaseName(fileName);
            if (!StringUtils.isEmpty(name)) {
                String newName = name + "_A.tar";
                Logger.info("PlaybackMgr", "fileName:" + fileName + "--->" + newName);
                return newName;
            }
        }
        return fileName;
    }

    public void setThumbDir(Device device) {
        // Each device gets its own folder, named from its bssid; the trailing "/" lets folder
        // names be appended directly.
        this.cacheDir = StoreManager.appRootDir + FileUtils.toFileName(device.bssid) + "/";
        FileUtils.createDir(cacheDir);
    }

    /**
     * Adds a listener at most once; with initData it also sends the current list after a 500 ms
     * delay on a pool thread.
     */
    public void addListener(ThumbListener lis, boolean initData) {
        if (lis == null)
            return;
        synchronized (updateListeners) {
            if (!updateListeners.contains(lis)) {
                updateListeners.add(lis);
            }
        }
        if (initData) {
            ThreadPoolManager.submitTask(new NamedTask("register_responese_thread") {
                @Override
                public void execute() {
                    TimeUtils.sleep(500);
                    notifyListeners(thumbInfos);
                }
            });
        }

    }

    public void removeListener(ThumbListener lis) {
        synchronized (updateListeners) {
            if (updateListeners.contains(lis)) {
                updateListeners.remove(lis);
            }
        }

    }

    /**
     * Sorts the given list in place by time, then passes that same list to each listener while
     * holding lock and the listener-list monitor.
     */
    public void notifyListeners(List<ThumbInfo> thumbs) {
        synchronized (lock) {
            Collections.sort(thumbs, timeComparator);
            Logger.info("PlaybackMgr", "notify updateThumb ,size:" + thumbs.size());
            synchronized (updateListeners) {
                for (Iterator<ThumbListener> iterator = updateListeners.iterator(); iterator.hasNext();) {
                    ThumbListener listener = iterator.next();
                    listener.onThumbsUpdated(thumbs);
                }
            }
        }
    }

    /**
     * Orders thumbs by ascending time; explicit comparison rather than subtracting longs, so no
     * overflow is possible.
     */
    private Comparator<ThumbInfo> timeComparator = new Comparator<ThumbInfo>() {
        @Override
        public int compare(ThumbInfo o1, ThumbInfo o2) {
            return compareThumbs(o1, o2);
        }

        private int compareThumbs(ThumbInfo thumb0, ThumbInfo thumb1) {
            if (thumb0.time > thumb1.time) {
                return 1;
            } else if (thumb0.time < thumb1.time) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    /**
     * On a pool thread, empties the shared temp folder, then clears appRootDir, using the names in
     * existNames as the filter for both calls.
     */
    public static void clearInexistentFolders(final List<Device> atthachedDevices) {
        ThreadPoolManager.submitTask(new NamedTask("clear_inexistent_device_folder") {
            @Override
            public void execute() {
                List<String> existNames = new ArrayList<String>();
                // .nomedia and temp are named in the filter for both deletions.
                existNames.add(".nomedia");
                existNames.add("temp");
                FileUtils.deleteDirectory(StoreManager.appRootDir + "temp",
                        existNames.toArray(new String[existNames.size()]));
                if (atthachedDevices != null && !atthachedDevices.isEmpty()) {
                    for (Device dev : atthachedDevices) {
                        // Adds each attached device's folder name, built as setThumbDir builds it,
                        // to the filter used for the second call only.
                        String safeName = FileUtils.toFileName(dev.bssid);
                        existNames.add(safeName);
                    }
                }
                FileUtils.deleteDirectory(StoreManager.appRootDir, existNames.toArray(new String[existNames.size()]));
            }
        });
    }

    /**
     * Writes a rejected download to the log line by line as text; read errors are only printed.
     */
    private void logTarFile(String filePath) {
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(filePath)))) {
            String line = "";
            while ((line = reader.readLine()) != null) {
                Logger.info("PlaybackMgr", "contentErrorTar = "+line);
            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }
}
