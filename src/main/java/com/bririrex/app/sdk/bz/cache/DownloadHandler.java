/*
 * Downloads media files from a connected device into local storage and records them in the cache
 * database. Videos and photos each download one at a time under separate locks, and a background
 * task drains a queue of thumbnail keys. Each download builds a TransferListener whose callbacks
 * update a DownloadProgress, the DAO row and the progress recorder. A finished file that is too
 * short is sent to onError, which bumps sourceType, deletes the file and asks the listener to
 * retry. For dual-lens photos, attachImageUrl links each photo with its counterpart and saves a
 * composed image.
 */
package com.bririrex.app.sdk.bz.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.task.Task;
import com.bririrex.app.sdk.bz.cache.model.DownloadProgress;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.gps.model.JpegGpsInfo;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.transport.config.TransportConstants;
import com.bririrex.app.sdk.transport.error.TransportError;
import com.bririrex.app.sdk.transport.http2.HttpDownloader;
import com.bririrex.app.sdk.transport.download.parallel.FwDownloader;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class DownloadHandler {

    /**
     * 下载进度
     */
    public DownloadProgress mainTask = new DownloadProgress();
    /**
     * Progress for the photo being handled by downloadPhoto, not for thumbnails; downloadPhoto
     * replaces this object at the start of each photo.
     */
    public DownloadProgress thumbTask = new DownloadProgress();

    /**
     * Read by the photo listener's isCancelled. downloadPhoto resets it to false on entry, so a
     * value set before the call does not stop the next photo.
     */
    protected boolean           thumbCancelled = false;
    /**
     * Read by the main video listener, the thumbnail-video listener and the thumbnail-video retry
     * loop. downloadVideo resets it to false on entry.
     */
    protected boolean           cancelled = false;

    /**
     * Separate monitors let one video and one photo download run at the same time, while downloads
     * of the same kind wait for each other.
     */
    private Object mainLock = new Object();//对主文件下载加锁
    private Object thumbLock = new Object();
    /**
     * Queue of file keys taken from FileUtils.getBaseName of each localUrl. It also serves as the
     * monitor that guards thumbWorking and the queue itself.
     */
    protected ArrayList<String>                   pendingThumbs    = new ArrayList<>();

    /**
     * The worker loop stops as soon as this is false, even if keys remain. queueThumbnails sets it
     * to true whenever the queue is non-empty.
     */
    protected volatile boolean                    thumbsPending    = false;
    /**
     * Read and written only while holding pendingThumbs, so at most one thumbnail worker task runs
     * at a time.
     */
    protected boolean                             thumbWorking     = false;

    private MediaCacheManager cacheManager;
    private DeviceDownloadMgr listener;
    private final Device device;
    private final int sessionId;
    /**
     * Receives onAdded, onUpdated, onRemoved, onFinished or onFailed for the current
     * DownloadProgress as each transfer moves along.
     */
    private Task                progressRecorder;//进度记录

    public DownloadHandler(MediaCacheManager cacheManager, DeviceDownloadMgr listener, Device device, int sessionId, Task progressRecorder){
        this.cacheManager = cacheManager;
        this.listener = listener;
        this.device = device;
        this.sessionId = sessionId;
        this.progressRecorder = progressRecorder;
    }

    /**
     * 判断文件是否为当前选中的下载任务
     * @param file
     * @return
     */
    public boolean isSameTask(FileItem file){
        // Videos are matched against mainTask and all other files against thumbTask, by localUrl.
        // The result is true only while the matching download method is running, because selected
        // is cleared when it returns.
        boolean isSame = true;
        if(file == null){
            return false;
        }
        if(file.isVideo()){
            if(!mainTask.selected || !mainTask.path.equals(file.localUrl)){
                isSame = false;
            }
        }
        else{
            if(!thumbTask.selected || !thumbTask.path.equals(file.localUrl)){
                isSame = false;
            }
        }

        return isSame;
    }

    /**
     * True for uploaded videos, or for any video under the Custom_NE variant. downloadVideo then
     * enables the device before it transfers anything.
     */
    private boolean shouldForceDownload(VideoFile video) {
        return video != null && (video.isUploaded || GlobalConfig.variant == GlobalConfig.AppVariant.Custom_NE);
    }

    public void downloadVideo (final VideoFile video) {
        synchronized (mainLock) {
            // When connectType is 1 and the device module is busy, the method returns before
            // mainTask or the progress recorder is touched.
            if (device.connectType == 1 && device.deviceModuleState.busy) {
                return;
            }

            if (shouldForceDownload(video)) {
                SdkCore.getInstance().deviceMgr.setDeviceEnabled(device, true);
            }

            // Resetting here lets a new video start after an earlier one was cancelled. It must
            // come before downloadThumbnailVideo, which also reads this flag.
            cancelled = false;
            final File file = new File(video.localUrl);
            mainTask = new DownloadProgress(video.localUrl, video.name);
            mainTask.selected = true;
            // onSuccess reads current, which only onProgress assigns. The transport is therefore
            // expected to call onProgress before onSuccess.
            final TransferListener callback = new TransferListener() {
                VideoFile current = null;

                @Override
                public void onProgress(long size) {
                    // The size passed here is the total file size. It is kept in both mainTask and
                    // video.fileSize, so onSuccess can later compare the file's length against it.
                    mainTask.totalBytes = size;
                    video.fileSize = size;
                    // Upserts the database row: the existing row is updated with the new size, or
                    // the video itself is inserted when no row is found for its path.
                    current = cacheManager.videoDao.findByPathChecked(video.localUrl, false);
                    if (current == null) {
                        current = video;
                        cacheManager.videoDao.insert(current);
                    } else {
                        current.fileSize = size;
                        cacheManager.videoDao.update(current);
                    }
                    progressRecorder.onAdded(mainTask);
                }

                @Override
                public void onTotal(long size) {
                    // onTotal receives the number of bytes received so far, not the total.
                    mainTask.doneBytes = size;
                    progressRecorder.onUpdated(mainTask);
                }

                @Override
                public void onSuccess(String localUrl) {
                    // The file is accepted only if it is at least 1000 bytes and no shorter than
                    // the size reported in onProgress. For example, with fileSize 5,000,000 and a
                    // file of 4,990,000 bytes, it goes to onError and is retried.
                    if ((file.length() < 1000) || (file.length() < video.fileSize)) {
                        // Debug builds keep a copy of the rejected file in the errorFile directory
                        // before onError deletes it.
                        if (GlobalConfig.debugBuild) {
                            String dir = StoreManager.appDir + "errorFile/";
                            FileUtils.createDir(dir);
                            FileUtils.copyFile(localUrl,dir+FileUtils.getFileName(localUrl));
                        }
                        onError(null);
                    } else {
                        // When parseFields returns non-null, element 0 is stored as latitude and
                        // element 1 as longitude.
                        String[] fields = MapUtils.parseFields(current.localUrl);
                        if (fields != null) {
                            current.latitude = fields[0];
                            current.longitude = fields[1];
                        }
                        current.isHidden = true;
                        // The row is looked up again by path, because onProgress may have inserted
                        // it or a row may already exist. It is then inserted or updated.
                        VideoFile tmpVideo = cacheManager.videoDao.findByPath(current.localUrl);
                        Logger.info("DownloadHandler", "onFinish tmpVideo = "+tmpVideo);
                        if (null == tmpVideo) {
                            cacheManager.videoDao.insert(current);
                        } else {
                            cacheManager.videoDao.updateFileByPath(current);
                        }
                        cacheManager.videoDao.scanFiles(new String[]{current.localUrl});

                        if (SdkCore.getInstance().mediaCacheManager.callback != null) {
                            SdkCore.getInstance().mediaCacheManager.callback.onVideoFinished(current);
                        }

                        Logger.info("DownloadHandler", video.name + " download finish, downSize = " + file.length());
                        listener.onFileDownloaded(video);
                        progressRecorder.onRemoved(mainTask);
                        // Runs only on a successful finish, after the listener and recorder have
                        // been told about it.
                        SdkCore.getInstance().ddsportMgr.init();
                    }
                }

                @Override
                public void onError(TransportError error) {
                    // sourceType is incremented before retryFile, so the retry sees the new count.
                    // Deleting the partial file matters, because downloadVideo treats any existing
                    // file as already downloaded.
                    video.sourceType ++;

                    Logger.debug("DownloadHandler", video.name + " download error, downSize = " + file.length());
                    file.delete();
                    listener.retryFile(video);
                    progressRecorder.onFinished(mainTask);
                }

                @Override
                public void onFailure(String localUrl) {
                    Logger.debug("DownloadHandler", video.name + " download stopped, downSize = " + file.length());
                    // A stopped transfer deletes the partial file and reports onFailed, but it
                    // does not request a retry.
                    file.delete();
                    progressRecorder.onFailed(mainTask);
                }

                @Override
                public boolean isCancelled() {
                    // When connectType is 1 and the module is busy, the listener's queues are
                    // cleared and the transfer is reported as cancelled.
                    if (device.connectType == 1 && device.deviceModuleState.busy) {
                        listener.clearQueues();
                        return true;
                    }
                    return cancelled;
                }
            };
            // The thumbnail video is fetched synchronously first, still under mainLock. If
            // cancelled becomes true during that step, the main file is skipped and reported as
            // failed.
            downloadThumbnailVideo(video);
            if (cancelled) {
                progressRecorder.onFailed(mainTask);
                mainTask.selected = false;
                return;
            }
            // Only a missing file is fetched. An existing file is counted as complete at its
            // current length, without any size check.
            if (!file.exists()) {
                try {
                    // With connectType 0, a type 3 video is fetched over HTTP from port 80 of
                    // device.host. The multi-threaded FwDownloader is used when the device
                    // supports it, otherwise a single HttpDownloader with bufferMode 1.
                    if (device.connectType == 0) {
                        if (video.type == 3) {
                            if(DeviceUtils.supportsMultiThread(device)){
                                String url = "http://" + device.host + ":80/" + video.getFileName();
                                Logger.info("DownloadHandler", "Multi tread Download: " + url);
                                new FwDownloader(url, file, TransportConstants.MULTI_THREAD).download(callback);
                            }
                            else {
                                StringBuilder sb = new StringBuilder();
                                sb.append("http://").append(device.host);
                                sb.append(":80/").append(video.getFileName());
                                String url = sb.toString();
                                Logger.info("DownloadHandler", "Single tread download: " + url);
                                HttpDownloader downloader = new HttpDownloader();
                                downloader.bufferMode = 1;
                                downloader.download(url, file, callback, device.isSupportedModel());
                            }
                        } else {
                            // Other video types are fetched through the default-channel transport,
                            // which gets the remote file name and the local destination file.
                            device.getTransport(Device.defaultChannel).upload(video.getFileName(), file, callback, device.isSupportedModel());
                        }
                    } else if (device.connectType == 1) {
                        // With connectType 1, backslashes in remoteUrl become slashes before
                        // FileUtils.toUrlPath, so "\DCIM\a.mp4" is passed on as "/DCIM/a.mp4".
                        String url = "http://" + device.host + FileUtils.toUrlPath(video.remoteUrl.replace("\\", "/"));
                        new HttpDownloader().download(url, file, callback, false);
                    }
                } catch (Exception e) {
                    Logger.exception("DownloadHandler", e);
                    // Exceptions go through the same onError path, so the partial file is deleted
                    // and a retry is requested.
                    callback.onError(new TransportError(e));
                }
            } else {
                mainTask.totalBytes = file.length();
                mainTask.doneBytes = file.length();
                Logger.info("DownloadHandler", "file " + video.name + " has exist.");
                listener.onFileDownloaded(video);
                progressRecorder.onRemoved(mainTask);
            }
            // The cache event is sent only if the file is still present, so it is not sent when
            // onError or onFailure deleted the file.
            if (file.exists()) {
                cacheManager.dispatch(196611, null);
            }
            // Clearing selected here makes isSameTask return false for this video once the method
            // has returned.
            mainTask.selected = false;
        }
    }

    /**
     * 下载缩略视频，最多尝试3次
     * @param video
     */
    private void downloadThumbnailVideo(final VideoFile video){
        // Skipped when connectType is 1, when the device has no small-stream support, or when the
        // video is already uploaded.
        if(device.connectType == 1 || !device.isSmallStreamSupported() || video.isUploaded){
            return;
        }
        final File thumbFile = new File(video.getThumbVideoPath());
        final TransferListener callback = new TransferListener() {
            @Override
            public void onProgress(long size) {
                Logger.info("DownloadHandler", video.name + ":onStart thumnailVideo");
            }

            @Override
            public void onTotal(long size) {}

            @Override
            public void onSuccess(String localUrl) {
                // Only the 1000-byte minimum is checked, because this listener does not record the
                // expected size in onProgress.
                if(thumbFile.length() < 1000){
                    if(GlobalConfig.debugBuild){
                        String dir = StoreManager.appDir + "errorFile/";
                        FileUtils.createDir(dir);
                        FileUtils.copyFile(localUrl,dir+FileUtils.getFileName(localUrl));
                    }
                    onError(null);
                }
                else{
                    Logger.info("DownloadHandler", video.name + " download thumnailVideo finish, downSize = " + thumbFile.length());
                }
            }

            @Override
            public void onError(TransportError error) {
                Logger.debug("DownloadHandler", video.getThumbVideoName() + " download thumnailVideo error, downSize = " + thumbFile.length());
                // Deleting the file lets the next pass of the retry loop, which checks whether the
                // file exists, fetch it again.
                thumbFile.delete();
            }

            @Override
            public void onFailure(String localUrl) {
                Logger.debug("DownloadHandler", video.getThumbVideoName() + " download thumnailVideo stopped, downSize = " + thumbFile.length());
                thumbFile.delete();
            }

            @Override
            public boolean isCancelled() {
                return cancelled;
            }
        };

        // The loop makes at most 3 passes and stops early once cancelled. Each pass fetches only
        // if the file is missing. For example, if pass one fails and deletes the file and pass two
        // succeeds, pass three just logs that the file exists.
        for(int i = 0 ; i < 3 && !cancelled ; i++){
            if (!thumbFile.exists()) {
                try {
                    device.getTransport(Device.defaultChannel).upload(video.getThumbVideoName(), thumbFile, callback, device.isSupportedModel());
                } catch (Exception e) {
                    Logger.exception("DownloadHandler", e);
                    callback.onError(new TransportError(e));
                }
            } else {
                Logger.info("DownloadHandler", "file "+video.getThumbVideoName()+" has exist.");
            }
        }
    }

    public void downloadPhoto (final ImageFile image) {
        synchronized (thumbLock) {
            // Same busy guard as for videos: the method returns before thumbTask is replaced.
            if (device.connectType == 1 && device.deviceModuleState.busy) {
                return;
            }
            thumbCancelled = false;
            final File file = new File(image.localUrl);
            thumbTask = new DownloadProgress(image.localUrl, image.name);
            thumbTask.selected = true;
            final TransferListener callback = new TransferListener() {
                ImageFile current = null;
                @Override
                public void onProgress(long size) {
                    // As for videos, this records the total size and upserts the image row.
                    // onSuccess relies on current having been set here.
                    image.fileSize = size;
                    thumbTask.totalBytes = size;
                    current = cacheManager.imageDao.findImageByPath(image.localUrl, false);
                    if (current == null) {
                        current = image;
                        cacheManager.imageDao.insert(current);
                    } else {
                        current.fileSize = size;
                        cacheManager.imageDao.update(current);
                    }
                    progressRecorder.onAdded(thumbTask);
                }

                @Override
                public void onTotal(long size) {
                    thumbTask.doneBytes = size;
                    progressRecorder.onUpdated(thumbTask);
                }

                @Override
                public void onSuccess(String localUrl) {
                    // Same acceptance rule as for videos: the file must be at least 1000 bytes and
                    // no shorter than the size reported in onProgress.
                    if (file.length()<1000 || file.length() < image.fileSize) {
                        if(GlobalConfig.debugBuild){
                            String dir = StoreManager.appDir + "errorFile/";
                            FileUtils.createDir(dir);
                            FileUtils.copyFile(localUrl,dir+FileUtils.getFileName(localUrl));
                        }
                        onError(null);
                    } else {
                        // GPS from the JPEG's EXIF data overrides the coordinates only when it can
                        // be read.
                        JpegGpsInfo gps = MapUtils.readExifGps(file.getAbsolutePath());
                        if(gps != null){
                            current.latitude = gps.latitude;
                            current.longitude = gps.longitude;
                        }
                        // Pairing runs before the row is saved, so the extraInfo it sets is
                        // included in updateByFilePath.
                        attachImageUrl(current, gps);
                        current.isHidden = true;

                        // The row is updated by path rather than inserted, because onProgress has
                        // already inserted or updated it.
                        cacheManager.imageDao.updateByFilePath(current);
                        cacheManager.imageDao.scanFiles(new String[]{current.localUrl});
                        Logger.debug("DownloadHandler", image.name + " download finish, downSize = " + file.length() + " " + current.createTime + " " + current.albumsId);
                        listener.onFileDownloaded(image);
                        progressRecorder.onRemoved(thumbTask);
                    }
                }

                @Override
                public void onError(TransportError error) {
                    // The retry is requested before the file is deleted, which is the reverse of
                    // the video order. Both paths still delete the file before the method returns.
                    image.sourceType ++;

                    listener.retryFile(image);

                    Logger.debug("DownloadHandler", image.name + " download error, downSize = " + file.length());
                    file.delete();
                    progressRecorder.onFinished(thumbTask);
                }

                @Override
                public void onFailure(String localUrl) {
                    Logger.debug("DownloadHandler", image.name + " download stopped, downSize = " + file.length());
                    file.delete();
                    progressRecorder.onFailed(thumbTask);
                }

                @Override
                public boolean isCancelled() {
                    if (device.connectType == 1 && device.deviceModuleState.busy) {
                        listener.clearQueues();
                        return true;
                    }
                    return thumbCancelled;
                }
            };
            if (!file.exists()) {
                try {
                    if (device.connectType == 0) {
                        // With connectType 0, the image name itself is used as the remote name on
                        // the default-channel transport.
                        device.getTransport(Device.defaultChannel).upload(image.name, file, callback, device.isSupportedModel());
                    } else if (device.connectType == 1) {
                        String url = "http://" + device.host + FileUtils.toUrlPath(image.remoteUrl.replace("\\", "/"));
                        new HttpDownloader().download(url, file, callback, false);
                    }
                } catch (Exception e) {
                    Logger.exception("DownloadHandler", e);
                    callback.onError(new TransportError(e));
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } else {
                thumbTask.totalBytes = file.length();
                thumbTask.doneBytes = file.length();
                listener.onFileDownloaded(image);
                progressRecorder.onRemoved(thumbTask);
                Logger.info("DownloadHandler", "file "+image.name+" has exist.");
            }
            if (file.exists()) {
                // Two cache events are sent: one carries the image path and one carries no
                // payload, both only when the file is present.
                cacheManager.dispatch(198145, image.localUrl);
                cacheManager.dispatch(196611, null);
            }
            // Cleared when the method ends, like mainTask, so isSameTask is false for a finished
            // photo.
            thumbTask.selected = false;
        }
    }

    /**
     * 下载缩略图
     * @param files
     */
    public void queueThumbnails(Collection<FileItem> files) {
        // The whole method holds pendingThumbs, so adding keys and starting the worker cannot
        // interleave with the worker's exit check. A null collection adds nothing but may still
        // start a worker for keys already queued.
        synchronized (pendingThumbs) {
        if(files != null){
            for(FileItem f : files){
                pendingThumbs.add(FileUtils.getBaseName(f.localUrl));
            }
        }

        if(!pendingThumbs.isEmpty()){
            thumbsPending = true;

            if (!thumbWorking) {
                thumbWorking = true;

                new NamedTask("res_down_thumb") {
                    // Set by onProgress during a transfer and compared with the file length after
                    // it.
                    long totalSize;
                    TransferListener thumbListener = new TransferListener() {

                        @Override
                        public void onTotal(long size) {
                        }

                        @Override
                        public void onSuccess(String localUrl) {
                            Logger.info("DownloadHandler", "onFinish " + localUrl);
                        }

                        @Override
                        public void onProgress(long size) {
                            totalSize = size;
                        }

                        @Override
                        public void onFailure(String url) {
                        }

                        @Override
                        public void onError(TransportError error) {
                            Logger.exception("DownloadHandler", error);
                        }

                        @Override
                        public boolean isCancelled() {
                            // Thumbnail transfers are never cancelled through the listener. The
                            // loop only stops through thumbsPending or an empty queue.
                            return false;
                        }
                    };

                    @Override
                    public void execute() {
                        // thumbWorking is cleared under the same lock that queueThumbnails holds.
                        // A concurrent call therefore either adds a key the loop still takes, or
                        // sees thumbWorking false and starts a new worker.
                        while(true){
                            String fileKey;
                            // pendingThumbs is an ArrayList shared with queueThumbnails; both
                            // sides lock on it.
                            synchronized (pendingThumbs) {
                                if (pendingThumbs.isEmpty() || !thumbsPending) {
                                    thumbWorking = false;
                                    break;
                                }
                                // Keys are taken from the front of the list, so thumbnails
                                // download in the order they were queued.
                                fileKey = pendingThumbs.remove(0);
                            }
                            // For a key ABC, the local file is ABC_thumb.JPG in the device's
                            // thumbnail directory, and the remote name is ABC_T.jpg.
                            String localPath = StoreManager.getThumbDir(device, 0) + fileKey + "_thumb.JPG";
                            File local = new File(localPath);

                            String remotePath = fileKey + "_T.jpg";

                            if(!local.exists()){
                                try {
                                    // miniOne devices get a 200 ms pause before each thumbnail
                                    // request.
                                    if(DeviceUtils.isMiniOne(device)){
                                        Logger.info("DownloadHandler","miniOne down res thumb.  sleep 200");
                                        TimeUtils.sleep(200L);
                                    }
                                    device.getTransport(Device.defaultChannel).upload(remotePath, local, thumbListener, device.isSupportedModel());
                                    // A thumbnail is kept only if it is at least 1000 bytes and
                                    // exactly the size reported in onProgress. For example, 19,500
                                    // bytes against a reported 20,000 is deleted.
                                    if(local.length() < 1000 || local.length() != totalSize){
                                        // 下载失败则删除文件
                                        local.delete();
                                    }
                                } catch (Exception e) {
                                    local.delete();
                                    Logger.exception("DownloadHandler", e);
                                }
                            }
                        }

                        // Sent once each time the worker's loop ends.
                        cacheManager.dispatch(197635, null);
                    }
                }.submit();
            }
        }
        }
    }

    /**
     * Builds a new path in the same directory, named f_img_ followed by the current milliseconds
     * and .jpg. Two calls in the same millisecond would produce the same name.
     */
    private String buildSavePath(String localPath){
        Logger.info("DownloadHandler", "imageUrl = "+localPath);
        String imgPath = new File(localPath).getParent();
        String localUrl = imgPath + File.separator + "f_img_"+System.currentTimeMillis()+".jpg";
        Logger.info("DownloadHandler", "saveImgUrl = "+localUrl);
        return localUrl;
    }

    /**
     * 双镜头设备拼接照图片
     * @param image
     * @param gps
     */
    private void attachImageUrl(ImageFile image, JpegGpsInfo gps) {
        // Pairing applies only to type 1 images from models that DeviceUtils.isSpecialType
        // accepts.
        if (image.type == 1 && DeviceUtils.isSpecialType(device.model)) {
            // The prefix is the file name up to the first underscore. An image starting with R
            // looks for an N counterpart, and any other image looks for an R one. For example,
            // R_0001.JPG searches with prefix N.
            String prefix = FileUtils.getFileName(image.localUrl).split("_")[0];
            if(prefix.equals("R")){
                prefix = "N";
            } else {
                prefix = "R";
            }
            // No pairing happens if no counterpart is found near createTime, or if the counterpart
            // already has extraInfo, that is, already belongs to a pair.
            ImageFile tmpImage = cacheManager.findVideoNear(image.createTime, prefix);
            if(tmpImage == null || tmpImage.extraInfo != null){
                return;
            }
            // Each image stores the other's localUrl in extraInfo, and both rows are updated,
            // which links the pair in both directions.
            image.extraInfo = tmpImage.localUrl;
            Logger.info("DownloadHandler", "attachImgUrl="+tmpImage.localUrl);

            if(image.extraInfo != null){
                tmpImage.extraInfo = image.localUrl;
                cacheManager.imageDao.update(tmpImage);
                cacheManager.imageDao.update(image);
                String normalImgPath = tmpImage.localUrl;
                String MirrorImgPath = image.localUrl;
                // Here prefix names the counterpart. The R image always becomes the mirror input
                // and the other image the normal one, whichever of them was just downloaded.
                if(prefix.equals("R")){
                    MirrorImgPath = tmpImage.localUrl;
                    normalImgPath = image.localUrl;
                }

                Bitmap img = null;
                Bitmap mirrorImg = null;
                try{
                    img = BitmapFactory.decodeFile(normalImgPath);
                    mirrorImg = BitmapFactory.decodeFile(MirrorImgPath);
                    // The composed bitmap is written next to the normal image, and
                    // replaceVideoFile receives the normal path, the new path and the GPS data.
                    Bitmap saveBmp = cacheManager.composeMirror(mirrorImg, img);
                    if (saveBmp != null && !saveBmp.isRecycled()) {
                        String saveImgUrl = buildSavePath(normalImgPath);
                        ImageUtils.saveJpeg(saveBmp, saveImgUrl);
                        cacheManager.replaceVideoFile(normalImgPath, saveImgUrl, gps);
                    }
                }catch (OutOfMemoryError e){
                    Logger.error("DownloadHandler", "attachImgUrl error:"+e);
                    System.gc();
                    try{
                        img = BitmapFactory.decodeFile(normalImgPath);
                        mirrorImg = BitmapFactory.decodeFile(MirrorImgPath);
                        Bitmap saveBmp = cacheManager.composeMirror(mirrorImg, img);
                        if (saveBmp != null && !saveBmp.isRecycled()) {
                            String saveImgUrl = buildSavePath(normalImgPath);
                            ImageUtils.saveJpeg(saveBmp, saveImgUrl);
                            cacheManager.replaceVideoFile(normalImgPath, saveImgUrl, gps);
                        }
                    }catch (OutOfMemoryError e1){
                        Logger.error("DownloadHandler", "attachImgUrl error2:"+e1);
                    }
                }
            }
        }
    }
}
