/*
 * Pulls new media files from the current device into local storage in the background, and asks the
 * device to delete each file once it has been fetched. A listing passed to addFiles is filtered
 * against processedIds and the image and video DAOs, and the new files go into sorted video and
 * image queues. startDownloadAfter then runs one round task, which starts at most one worker per
 * queue; each worker downloads the head of its queue until the queue is empty or canDownload
 * fails. listLock guards the queues and thumbNames, delayLock guards scheduled, and switchDevice
 * or addDevice must run before addFiles because the device and currentAlbum fields are read there.
 */
package com.bririrex.app.sdk.sync.bgdownload;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.task.Task;
import com.bririrex.app.sdk.bz.cache.model.AlbumRegistry;
import com.bririrex.app.sdk.bz.cache.model.DownloadProgress;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.command.CameraCommand;
import com.bririrex.app.sdk.command.RemoteOptor;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.sync.BgProcessService;
import com.bririrex.app.sdk.sync.msghandler.BgMsgHandler;
import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.transport.error.TransportError;
import com.bririrex.app.sdk.transport.http2.HttpDownloader;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * 设备文件下载
 */
public class DownloadMgr {
    /**
     * Album row of the current device, found or created by loadRecord; its id is stamped on each
     * newly listed item.
     */
    private AlbumRegistry currentAlbum;
    private BgProcessService service;
    private Device device;
    /**
     * True from the moment a round task is submitted until that task ends; read and written under
     * delayLock so that only one round runs at a time.
     */
    private boolean scheduled = false;
    /**
     * localUrls already listed since the last clearQueues; a failed add marks a repeat, and
     * deleteItem removes an entry so the same path counts as new again.
     */
    private HashSet<String> processedIds = new HashSet<String>();
    /**
     * Pending downloads, kept sorted by FileItem order; workers read index 0 but do not remove it,
     * since an item leaves only through cancelDownload or clearPending.
     */
    private ArrayList<FileItem> imageQueue, videoQueue;
    /**
     * Base names still waiting for a thumbnail, filled under listLock by downloadThumbs and used
     * up by its worker.
     */
    private ArrayList<String> thumbNames;
    /**
     * True while a thumbnail worker runs; it is cleared under listLock when thumbNames is empty,
     * so a name added under the same lock always finds a running worker or starts a new one.
     */
    private boolean thumbLoading = false;
    /**
     * Optional receiver of progress callbacks; every call site checks it for null.
     */
    public Task listener;
    private Object listLock = new Object();
    /**
     * One flag per media kind that keeps runDownloadLoop from starting a second worker for that
     * queue.
     */
    private boolean videoLoading = false, imageLoading = false;

    public DownloadMgr(BgProcessService service) {
        this.service = service;
        imageQueue = new ArrayList<FileItem>();
        videoQueue = new ArrayList<FileItem>();
        thumbNames = new ArrayList<String>();
        // Empty progress objects so that getProgress and onFileReady have something to read before
        // the first download.
        videoProgress = new DownloadProgress();
        imageProgress = new DownloadProgress();
    }

    /**
     * 切换设备，清空相关文件信息 并 加载该设备相关已下载文件信息
     */
    public void switchDevice(Device device) {
        // The device is set before the reload because clearQueues and loadRecord work on it, and
        // the service is told only after the album is known.
        this.device = device;
        clearQueues();
        loadRecord(this.device);
        service.onDeviceSwitch(this.device);
    }

    private void clearQueues() {
        synchronized (listLock) {
            // Turning autoDownload off makes canDownload false, so any running loop and workers
            // stop after their current file.
            setAutoDownload(false);
            thumbNames.clear();
            imageQueue.clear();
            videoQueue.clear();
            // With processedIds cleared, every file in the next listing is treated as new for this
            // device.
            processedIds.clear();
        }
    }

    /**
     * A null device leaves currentAlbum unchanged. When no album exists for the bssid, one is
     * inserted and then read back so currentAlbum is the stored row; if that read finds nothing,
     * the unsaved object is kept.
     */
    private void loadRecord(Device device) {
        if(device != null) {
            List<AlbumRegistry> albums = service.albumDao.queryByDeviceName(device.bssid);
            if (albums.isEmpty()) {
                currentAlbum = new AlbumRegistry();
                currentAlbum.name = DeviceUtils.getDisplayName(device.ssid, device);
                currentAlbum.devName = device.bssid;
                currentAlbum.createTime = System.currentTimeMillis();
                service.albumDao.insert(currentAlbum);
                List<AlbumRegistry> _albums = service.albumDao.queryByDeviceName(device.bssid);
                if (!_albums.isEmpty()) {
                    currentAlbum = _albums.get(0);
                }
            } else {
                currentAlbum = albums.get(0);
            }
        }
    }

    /**
     * 下载设备上的新文件
     * @param remoteItems 设备上 除去有本地相关文件信息外的新文件信息
     */
    public void addDownloadItems(List<FileItem> remoteItems, boolean deviceDel, boolean videoDownScanning) {
        synchronized (listLock) {
            // Sorts the caller's list in place, so new items are checked and queued in FileItem
            // order.
            Collections.sort(remoteItems);
            // 完全下载到本地的剔除
            ArrayList<FileItem> needDoneload = new ArrayList<FileItem>();
            for (FileItem item : remoteItems) {
                // Repeat path: nothing is queued, but a repeated image whose listing carries an
                // attachVideoUrl updates the stored row when the value changed.
                if (!processedIds.add(item.localUrl)) {
                    if (!item.isVideo()) {
                        ImageFile ni = (ImageFile) item;
                        if (!StringUtils.isEmpty(ni.attachVideoUrl)) {
                            ImageFile oni = service.imageDao.findImageByPath(item.localUrl, false);
                            if (oni != null && !ni.attachVideoUrl.equals(oni.attachVideoUrl)) {
                                oni.attachVideoUrl = ni.attachVideoUrl;
                                service.imageDao.update(oni);
                            }
                        }
                    }
                } else {
                    // First sighting: the item is tied to the current album and checked against
                    // the DAO. A missing row is inserted and queued, while a row that is deleted
                    // or hidden is skipped. Successful downloads set isHidden, so files already
                    // fetched are not queued again.
                    item.albumsId = currentAlbum.id;
                    item.isCheck = true;
                    if (item.isVideo()) {
                        VideoFile nv = (VideoFile) item;
                        VideoFile ov = service.videoDao.findByPathChecked(item.localUrl, false);
                        if (ov == null) {
                            service.videoDao.insert(nv);
                            needDoneload.add(item);
                        } else if (!ov.isDeleted && !ov.isHidden) {
                            needDoneload.add(item);
                        }
                    } else {
                        ImageFile ni = (ImageFile) item;
                        ImageFile oi = service.imageDao.findImageByPath(item.localUrl, false);
                        if (oi == null) {
                            service.imageDao.insert(ni);
                            needDoneload.add(item);
                        } else if (!oi.isDeleted && !oi.isHidden) {
                            needDoneload.add(item);
                        }
                    }
                }
            }
            // Called even when the count is zero. For example, a listing of A (seen before), B
            // (not in the DAO) and C (hidden in the DAO) queues only B and sets the count to 1.
            service.newFileMgr.setNewCount(device.bssid, needDoneload.size());
            Logger.debug("DownloadMgr", "new need Down size: " + needDoneload.size());
            if (!needDoneload.isEmpty()) {
                // 加入队列
                enqueue(needDoneload);
                // Thumbnails are fetched only when the caller passes deviceDel.
                if (deviceDel) {
                    downloadThumbs(needDoneload);
                }
            }
        }
    }

    /**
     * Removes a downloaded file from the queues and asks the device to delete it unless its type is 3.
     */
    private void deleteItem(FileItem file) {
        // The single file is wrapped in a list so it goes through the same batch path as
        // notifyDeleted.
        if(file == null) {
            return;
        }
        ArrayList<FileItem> items = new ArrayList<FileItem>();
        items.add(file);
        ArrayList<FileItem> delitems = new ArrayList<FileItem>();
        for (FileItem item : items) {
            item.isCheck = false;
            // Stops the transfer if this is the file in progress and takes it out of its queue;
            // dropping its localUrl from processedIds lets a later listing treat it as new.
            cancelDownload(item.name);
            processedIds.remove(item.localUrl);
            if (item.type != 3) {
                delitems.add(item);
            }
        }
        // 删除远程对应的事件
        notifyDeleted(delitems);
    }

    /**
     * The list is copied before the pooled task runs, so later changes to the caller's list do not
     * reach the device command. connectType 0 sends the whole list in one RES_EVENT_DEL,
     * connectType 1 sends one command per file, and any other value sends nothing.
     */
    private void notifyDeleted(List<FileItem> delitems) {
        final List<FileItem> DelItems = new ArrayList<FileItem>();
        DelItems.addAll(delitems);
        ThreadPoolManager.submitTask(new NamedTask("res_event_del") {
            @Override
            public void execute() {
                if (device.connectType == 0) {
                    RemoteOptor.execute(device, CameraCommand.RES_EVENT_DEL, DelItems);
                } else if(device.connectType == 1) {
                    for(FileItem fi : DelItems) {
                        RemoteOptor.execute(device, CameraCommand.RES_EVENT_DEL, fi);
                    }
                }
            }
        });
    }

    private DownloadProgress videoProgress, imageProgress;

    /**
     * startDownloadAfter sets this to true, and clearQueues or setChecking(false) on an inactive
     * manager sets it to false.
     */
    public void setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    /** 后台检查为该设备激活了下载 */
    private volatile boolean active = false, checking = false;

    /** 设备上的文件由它查询（BgMsgHandler把查到的文件交给addFiles） */
    private final BgMsgHandler msgHandler = new BgMsgHandler();

    /** 切换到该设备（与当前不同时）并激活自动下载 */
    public void addDevice(Device device) {
        // A different or first device resets the queues and the album; the same device keeps its
        // queues and processedIds.
        if (this.device == null || !this.device.equals(device)) {
            switchDevice(device);
        }
        setActive(true);
        // 向设备要会话、登录，取基本信息（连接类型决定文件怎么取），再查询它的文件
        RemoteOptor.execute(device, CameraCommand.DEV_LOGIN_SESSION_REQ, null, msgHandler);
        RemoteOptor.execute(device, CameraCommand.DEV_LOGIN_AUTH, null);
        RemoteOptor.execute(device, CameraCommand.DEV_GET_BASE_INFO, null);
        RemoteOptor.execute(device, CameraCommand.RES_EVENT_QUERY, null, msgHandler);
        // Starts no round while the queues are still empty, but it sets autoDownload to true, so
        // the enqueue that follows the query reply can start one.
        startDownloadAfter(0);
    }

    /** 设备上查询到的文件列表 */
    public void addFiles(List<FileItem> remoteItems, boolean deviceDel, boolean videoDownScanning) {
        addDownloadItems(remoteItems, deviceDel, videoDownScanning);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isDownloading() {
        return isScheduled();
    }

    /** 一次检查结束（checking置false）且未激活时停止自动下载 */
    public void setChecking(boolean checking) {
        // A check that ends while the manager is inactive turns off autoDownload, and with it any
        // download loop.
        this.checking = checking;
        if (!checking && !active) {
            setAutoDownload(false);
        }
    }

    public DownloadProgress getProgress(boolean video) {
        return video ? videoProgress : imageProgress;
    }

    /**
     * All five conditions must hold. For example, with autoDownload on, downloads allowed,
     * isAutoDown set and one video queued, a connectType 1 device whose module is busy still gives
     * false.
     */
    public boolean canDownload() {
        return autoDownload && service.configMgr.config.isDownloadAllowed() && device.isAutoDown
                && !(imageQueue.isEmpty() && videoQueue.isEmpty())
                && !(device.connectType == 1 && device.deviceModuleState.busy);
    }

    /**
     * Main switch checked first in canDownload; read by pool threads while other threads change
     * it.
     */
    private boolean autoDownload = false;

    /**
     * Returns true only when type is neither 3 nor 0 and the app variant is not Custom_NE; a true
     * result sends the fetched file to deleteItem.
     */
    private boolean isDownloadable(FileItem file) {
        if (file == null) {
            return false;
        } else if (file.type == 3) {
            return false;
        } else if (file.type == 0) {
            return false;
        } else if (GlobalConfig.variant == GlobalConfig.AppVariant.Custom_NE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Called under listLock from addDownloadItems. Duplicates are detected with FileItem equality,
     * both queues are sorted again, and a round is requested; any non-null collection returns
     * true.
     */
    private boolean enqueue(Collection<FileItem> files) {
        if (files == null) {
            return false;
        }

        for (FileItem file : files) {
            file.isCheck = true;
            if (file.isVideo()) {
                if (!videoQueue.contains(file)) {
                    videoQueue.add(file);
                }
            } else {
                if (!imageQueue.contains(file)) {
                    imageQueue.add(file);
                }
            }
        }
        Collections.sort(videoQueue);
        Collections.sort(imageQueue);
        startDownloadAfter(0);
        return true;
    }

    /**
     * Matches a bare file name against the name in each current progress path; a match sets that
     * kind's stop flag, which the active listener returns from isCancelled. Nothing happens unless
     * a round is scheduled.
     */
    public void onFileReady(String file) {
        if (isScheduled() && file != null) {
            if (file.equals(FileUtils.getFileName(getProgress(true).path))) {
                stopDownload(true);
            } else if (file.equals(FileUtils.getFileName(getProgress(false).path))) {
                stopDownload(false);
            }
        }
    }

    /**
     * Stop flags read by isCancelled; each download resets its flag at the start, so a stop
     * affects only the transfer in progress.
     */
    private boolean videoStopped = false, imageStopped = false;
    /**
     * Guards scheduled, so that the check and the set in startDownloadAfter happen as one step.
     */
    private Object delayLock = new Object();

    public void stopDownload(boolean isVideo) {
        if (isVideo) {
            videoStopped = true;
        } else {
            imageStopped = true;
        }
    }

    /**
     * Drops every pending item of both kinds; the busy-device check in isCancelled calls it.
     */
    private void clearPending() {
        synchronized (listLock) {
            for(FileItem item:videoQueue) item.isCheck = false;
            for(FileItem item:imageQueue) item.isCheck = false;
            videoQueue.clear();
            imageQueue.clear();
        }
    }

    /**
     * Stops the matching transfer first, then removes the first item with that name from the video
     * queue, or else from the image queue. The new-file count becomes the number of items still
     * queued.
     */
    public void cancelDownload(final String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return;
        }
        onFileReady(fileName);
        synchronized (listLock) {
            if (removeByName(videoQueue, fileName, false) == null) {
                removeByName(imageQueue, fileName, false);
            }
        }
        service.newFileMgr.setNewCount(device.bssid, videoQueue.size() + imageQueue.size());
    }

    /**
     * Removes only the first item whose name matches and sets its isCheck to the cancel flag. With
     * no match, remove(null) changes nothing in the list and the method returns null.
     */
    private FileItem removeByName(List<FileItem> queue, String name, boolean cancel) {
        if (queue == null || queue.isEmpty()) {
            return null;
        }
        FileItem theOne = null;
        Iterator<FileItem> it = queue.iterator();
        while (it.hasNext()) {
            FileItem item = it.next();
            if (item.name.equals(name)) {
                theOne = item;
                theOne.isCheck = cancel;
                break;
            }
        }
        queue.remove(theOne);
        return theOne;
    }

    /**
     * autoDownload is set even when no round starts, so a later enqueue can start one. Setting
     * scheduled before the submit makes concurrent callers return false.
     */
    public boolean startDownloadAfter(final int delay) {
        setAutoDownload(true);
        boolean canStart = false;
        synchronized (delayLock) {
            if (device != null && !isScheduled() && canDownload()) {
                Logger.info("DownloadMgr", "start download remote file after delay " + delay + " millisecond.");
                canStart = true;
                scheduled = true;
                String name = device.deviceName + "_download_thread";
                ThreadPoolManager.submitTask(new NamedTask(name) {
                    @Override
                    public void execute() {
                        TimeUtils.sleep(delay);
                        // After the loop ends, scheduled is cleared and canDownload is checked
                        // again, so items queued while the round was ending start a new round at
                        // once.
                        runDownloadLoop();
                        synchronized (delayLock) {
                            scheduled = false;
                        }
                        if (canDownload()) {
                            startDownloadAfter(0);
                        }
                        Logger.info("DownloadMgr", "one round download is finish.");
                    }
                });
            }
        }
        return canStart;
    }

    private boolean runDownloadLoop() {
        // Starts at most one worker per queue, as guarded by the loading flags, and waits one
        // second per pass while a worker is busy so the loop does not spin.
        while (canDownload()) {
            if (videoLoading || imageLoading) {
                TimeUtils.sleep(1000);
            }
            if (!videoLoading && !videoQueue.isEmpty()) {
                videoLoading = true;
                ThreadPoolManager.submitTask(new NamedTask("doAutoDownload_video_thread") {

                    @Override
                    public void execute() {
                        // The head is read under listLock but stays in the queue, so a failed file
                        // is tried again until its callbacks cancel it. Each error raises
                        // sourceType by one, and the third error makes it reach 3 if it started at
                        // 0, which removes the file.
                        while (!videoQueue.isEmpty() && canDownload()) {
                            VideoFile file = null;
                            synchronized (listLock) {
                                if (!videoQueue.isEmpty()) {
                                    file = (VideoFile) videoQueue.get(0);
                                }
                            }
                            downloadVideo(file);
                        }
                        videoLoading = false;
                    }
                });
            }
            if (!imageLoading && !imageQueue.isEmpty()) {
                imageLoading = true;
                ThreadPoolManager.submitTask(new NamedTask("doAutoDownload_img_thread") {

                    @Override
                    public void execute() {
                        while (!imageQueue.isEmpty() && canDownload()) {
                            ImageFile file = null;
                            synchronized (listLock) {
                                if (!imageQueue.isEmpty()) {
                                    file = (ImageFile) imageQueue.get(0);
                                }
                            }
                            downloadImage(file);
                        }
                        imageLoading = false;
                    }
                });
            }
        }
        return false;
    }

    /**
     * Lets only one video transfer run at a time; the shared videoProgress and videoStopped depend
     * on this.
     */
    private Object videoLock = new Object();

    /**
     * Downloads one video file from the device.
     */
    public VideoFile downloadVideo(final VideoFile file) {
        // Returns the stored or newly built VideoFile when a local file exists after the attempt,
        // and null for a null input, a busy device or a failed fetch.
        VideoFile downloaded = null;
        if (file == null) {
            return downloaded;
        }
        synchronized (videoLock) {
            if (device.connectType == 1 && device.deviceModuleState.busy) {
                return downloaded;
            }
            videoStopped = false;
            final File videoFile = new File(file.localUrl);
            // A fresh progress object per file, so getProgress(true) and onFileReady refer to the
            // current transfer.
            videoProgress = new DownloadProgress(file.localUrl, file.name);
            TransferListener listemer = new TransferListener() {
                // Filled by onProgress; onSuccess uses it, so it needs at least one onProgress
                // call first.
                VideoFile videoFileInDb = null;

                // A fetch is accepted only when the local file has at least 1000 bytes and at
                // least the reported fileSize. For example, a reported 5000000 bytes with 4990000
                // on disk goes to onError, which deletes the file and counts a failed attempt.
                @Override
                public void onSuccess(String _localUrl) {
                    if (videoFile.length() >= 1000 && videoFile.length() >= file.fileSize) {
                        cancelDownload(file.name);
                        // Marking the row hidden keeps later listings from queueing this file
                        // again.
                        videoFileInDb.isHidden = true;
                        service.videoDao.update(videoFileInDb);
                        service.videoDao.scanFiles(new String[]{videoFileInDb.localUrl});
                        Logger.debug("DownloadMgr", file.name + " download finish, downSize = " + videoFile.length());
                        if (isDownloadable(file)) {
                            deleteItem(file);
                        }
                        if (listener != null) {
                            listener.onFinished(videoProgress);
                        }
                    } else {
                        // Debug builds copy the rejected file to an errorFile folder before
                        // onError deletes it.
                        if (GlobalConfig.debugBuild) {
                            String dirPath = StoreManager.rootDir + "/errorFile/";
                            FileUtils.createDir(dirPath);
                            FileUtils.copyFile(_localUrl, dirPath + FileUtils.getFileName(_localUrl));
                        }
                        onError(null);
                    }
                }

                @Override
                public void onProgress(long p) {
                    // The value p is stored both as the progress total and as fileSize, the size
                    // onSuccess compares against. The row is inserted or updated on every call.
                    videoProgress.totalBytes = p;
                    file.fileSize = p;
                    videoFileInDb = service.videoDao.findByPathChecked(file.localUrl, false);
                    if (videoFileInDb == null) {
                        videoFileInDb = file;
                        service.videoDao.insert(file);
                    } else {
                        videoFileInDb.fileSize = p;
                        service.videoDao.update(videoFileInDb);
                    }
                    if (listener != null) {
                        listener.onAdded(videoProgress);
                    }
                }

                @Override
                public void onTotal(long doneBytes) {
                    videoProgress.doneBytes = doneBytes;
                    if (listener != null) {
                        listener.onUpdated(videoProgress);
                    }
                }

                @Override
                public boolean isCancelled() {
                    // A busy module drops every pending item, not only this one, and cancels the
                    // transfer.
                    if (device.connectType == 1 && device.deviceModuleState.busy) {
                        clearPending();
                        return true;
                    }
                    return videoStopped;
                }

                @Override
                public void onError(TransportError error) {
                    // sourceType counts failed attempts here; when it reaches 3 the file leaves
                    // the queue. The partial file is deleted so the next attempt does not see it
                    // as already fetched.
                    file.sourceType++;
                    if (file.sourceType >= 3) {
                        cancelDownload(file.name);
                    }
                    Logger.warn("DownloadMgr", file.name + " download error, downSize = " + videoFile.length());
                    videoFile.delete();
                    if (listener != null) {
                        listener.onFailed(videoProgress);
                    }
                }

                @Override
                public void onFailure(String _localUrl) {
                    // The partial file is deleted, but this callback does not remove the item from
                    // its queue.
                    Logger.warn("DownloadMgr", file.name + " download stopped, downSize = " + videoFile.length());
                    videoFile.delete();
                    if (listener!= null) {
                        listener.onRemoved(videoProgress);
                    }
                }
            };

            // An existing local file is taken as already fetched and reported finished at its
            // current length, with no size check.
            if (!videoFile.exists()) {
                try {
                    if (device.connectType == 0) {
                        device.getTransport(Device.defaultChannel).upload(file.name, videoFile, listemer, device.isSupportedModel());
                    } else if (device.connectType == 1) {
                        HttpDownloader downloader = new HttpDownloader();
                        // Backslashes in remoteUrl are turned into slashes before the path is
                        // appended after the device host.
                        downloader.download("http://" + device.host + FileUtils.toUrlPath(file.remoteUrl.replace("\\", "/")),
                                videoFile, listemer, false);
                    }
                } catch (Exception e) {
                    // Any exception deletes the partial file and goes through onError, so the
                    // three-attempt limit still applies.
                    if (videoFile.exists()) {
                        videoFile.delete();
                    }
                    listemer.onError(null);
                }
            } else {
                cancelDownload(file.name);
                if (listener != null) {
                    videoProgress.totalBytes = videoProgress.doneBytes = videoFile.length();
                    listener.onFinished(videoProgress);
                }
                Logger.debug("DownloadMgr", "file " + file.name + " has exist.");
            }
            if (videoFile.exists()) {
                downloaded = service.videoDao.findByPathChecked(file.localUrl, false);
                if (downloaded == null) {
                    downloaded = new VideoFile(videoFile);
                }
                // prepare runs on the stored row when there is one, otherwise on a VideoFile built
                // from the local file.
                downloaded.prepare();
            }
        }
        return downloaded;
    }

    /**
     * Lets only one image transfer run at a time, which protects imageProgress and imageStopped.
     */
    private Object imageLock = new Object();

    /**
     * Downloads one image file from the device.
     */
    public ImageFile downloadImage(final ImageFile file) {
        // Follows the same steps as downloadVideo, but with imageDao, imageLock, imageStopped and
        // imageProgress.
        ImageFile downloaded = null;
        if (file == null) {
            return downloaded;
        }
        synchronized (imageLock) {
            if (device.connectType == 1 && device.deviceModuleState.busy) {
                return downloaded;
            }
            imageStopped = false;
            final File imageFile = new File(file.localUrl);
            imageProgress = new DownloadProgress(file.localUrl, file.name);
            TransferListener listemer = new TransferListener() {
                ImageFile imageFileInDb = null;

                @Override
                public void onSuccess(String _localUrl) {
                    // Same acceptance rule as for video: at least 1000 bytes and at least the
                    // reported fileSize.
                    if (imageFile.length() >= 1000 && imageFile.length() >= file.fileSize) {
                        cancelDownload(file.name);
                        imageFileInDb.isHidden = true;
                        service.imageDao.update(imageFileInDb);
                        service.imageDao.scanFiles(new String[]{imageFileInDb.localUrl});
                        Logger.warn("DownloadMgr", file.name + " download finish, downSize = " + imageFile.length());
                        if (isDownloadable(file)) {
                            deleteItem(file);
                        }
                        if (listener != null) {
                            listener.onFinished(imageProgress);
                        }
                    } else {
                        if (GlobalConfig.debugBuild) {
                            String dirPath = StoreManager.rootDir + "/errorFile/";
                            FileUtils.createDir(dirPath);
                            FileUtils.copyFile(_localUrl, dirPath + FileUtils.getFileName(_localUrl));
                        }
                        onError(null);
                    }
                }

                @Override
                public void onProgress(long p) {
                    // As for video, p becomes both fileSize and the total, and the DAO row is
                    // inserted or updated.
                    file.fileSize = p;
                    imageProgress.totalBytes = p;
                    imageFileInDb = service.imageDao.findImageByPath(file.localUrl, false);
                    if (imageFileInDb == null) {
                        imageFileInDb = file;
                        service.imageDao.insert(file);
                    } else {
                        imageFileInDb.fileSize = p;
                        service.imageDao.update(imageFileInDb);
                    }
                    if (listener != null) {
                        listener.onAdded(imageProgress);
                    }
                }

                @Override
                public void onTotal(long doneBytes) {
                    imageProgress.doneBytes = doneBytes;
                    if (listener != null) {
                        listener.onUpdated(imageProgress);
                    }
                }

                @Override
                public boolean isCancelled() {
                    // A busy module clears both queues and cancels this transfer.
                    if (device.connectType == 1 && device.deviceModuleState.busy) {
                        clearPending();
                        return true;
                    }
                    return imageStopped;
                }

                @Override
                public void onError(TransportError error) {
                    // Three failed attempts remove the image from its queue, and each failure
                    // deletes the partial file.
                    file.sourceType++;
                    if (file.sourceType >= 3) {
                        cancelDownload(file.name);
                    }
                    Logger.warn("DownloadMgr", file.name + " download error, downSize = " + imageFile.length());
                    imageFile.delete();
                    if (listener != null) {
                        listener.onFailed(imageProgress);
                    }
                }

                @Override
                public void onFailure(String _localUrl) {
                    Logger.warn("DownloadMgr", file.name + " download stopped, downSize = " + imageFile.length());
                    imageFile.delete();
                    if (listener != null) {
                        listener.onRemoved(imageProgress);
                    }
                }

            };
            // An image already on disk is removed from the queue and reported finished.
            if (!imageFile.exists()) {
                try {
                    if (device.connectType == 0) {
                        device.getTransport(Device.defaultChannel).upload(file.name, imageFile, listemer, device.isSupportedModel());
                    } else if (device.connectType == 1) {
                        HttpDownloader downloader = new HttpDownloader();
                        downloader.download("http://" + device.host + FileUtils.toUrlPath(file.remoteUrl.replace("\\", "/")),
                                imageFile, listemer, false);
                    }
                } catch (Exception e) {
                    if (imageFile.exists()) {
                        imageFile.delete();
                    }
                    listemer.onError(null);
                }
            } else {
                cancelDownload(file.name);
                if (listener != null) {
                    imageProgress.totalBytes = imageProgress.doneBytes = imageFile.length();
                    listener.onFinished(imageProgress);
                }
                Logger.debug("DownloadMgr", "file " + file.name + " has exist.");
            }
            // Returns the stored row or a new ImageFile, after prepare, only when the local file
            // exists.
            if (imageFile.exists()) {
                downloaded = service.imageDao.findImageByPath(file.localUrl, false);
                if (downloaded == null) {
                    downloaded = new ImageFile(imageFile);
                }
                downloaded.prepare();
            }
        }
        return downloaded;
    }

    /**
     * Downloads the device's "_T.jpg" thumbnails of the given files into the local thumb files.
     *
     * @param downloadFiles
     */
    private void downloadThumbs(ArrayList<FileItem> downloadFiles) {
        // Called under listLock from addDownloadItems, so adding names and checking thumbLoading
        // happen as one step.
        for (FileItem item : downloadFiles) {
            thumbNames.add(FileUtils.getBaseName(item.localUrl));
        }
        if (!thumbLoading) {
            thumbLoading = true;
            ThreadPoolManager.submitTask(new NamedTask("downloadThumb") {
                long thumbSize;
                // Its only side effect is keeping the last size reported by onProgress in
                // thumbSize; the other callbacks only log or do nothing.
                final TransferListener thumbListener = new TransferListener() {

                    @Override
                    public void onProgress(long progress) {
                        thumbSize = progress;
                    }

                    @Override
                    public void onTotal(long progress) {
                    }

                    @Override
                    public void onSuccess(String localPath) {
                        Logger.debug("DownloadMgr", "onFinish " + localPath);
                    }

                    @Override
                    public boolean isCancelled() {
                        return false;
                    }

                    @Override
                    public void onError(TransportError error) {
                        Logger.error("DownloadMgr", error);
                    }

                    @Override
                    public void onFailure(String _localUrl) {
                    }
                };

                @Override
                public void execute() {
                    // Takes names one at a time under listLock and fetches each over the device's
                    // default transport whatever the connectType; a thumbnail already on disk is
                    // skipped.
                    while (true) {
                        String _name;
                        synchronized (listLock) {
                            if (thumbNames.isEmpty()) {
                                thumbLoading = false;
                                break;
                            }
                            _name = thumbNames.remove(0);
                        }
                        // A local base name "X" maps to "X_thumb.JPG" in the device's thumb folder
                        // and to the remote name "X_T.jpg".
                        String thumbPath = StoreManager.getThumbDir(device, 0) + _name + "_thumb.JPG";
                        File thumb = new File(thumbPath);
                        String remoteThumbName = _name + "_T.jpg";
                        if (thumb.exists()) {
                            continue;
                        }
                        try {
                            device.getTransport(Device.defaultChannel).upload(remoteThumbName, thumb, thumbListener, device.isSupportedModel());
                            // The file is kept only when it has at least 1000 bytes and its length
                            // equals the last reported size; for example, 20480 bytes reported and
                            // 20480 on disk is kept.
                            if (thumb.length() < 1000 || thumb.length() != thumbSize) {
                                thumb.delete();
                            }
                        } catch (Exception e) {
                            thumb.delete();
                            Logger.error("DownloadMgr", e);
                        }
                    }
                }
            });
        }
    }


}
