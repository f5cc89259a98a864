/*
 * Keeps an index of local videos and images in step with files on storage and with the album,
 * image and video DAOs, and reacts to device events. onStart builds the DAOs, in-memory maps,
 * pending set and three EventProvider tasks, and loads saved albums into AlbumRegistry. onRelease
 * copies a bundled default video and then runs syncFiles. syncFiles moves each album's files into
 * per-device folders, reindexes storage against the database, refreshes bundled music and
 * watermark assets, clears temp folders, queues thumbnails and removes thumbnails that no record
 * matches. Public methods then add, delete, protect and look up files through the DAOs, several of
 * them dispatching events so listeners refresh. onMessage clears the tasks on event 196611 and, on
 * event 265220, routes a device's first child to onFailure or onSuccess, which register it with
 * the DownloadManager or unregister it.
 */
package com.bririrex.app.sdk.bz.cache;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.album.provider.AlbumDao;
import com.bririrex.app.sdk.bz.album.provider.VImageDao;
import com.bririrex.app.sdk.bz.album.provider.VVideoDao;
import com.bririrex.app.sdk.bz.cache.model.AlbumRegistry;
import com.bririrex.app.sdk.bz.cache.model.FolderInfo;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.cache.task.EventProvider;
import com.bririrex.app.sdk.bz.cache.task.EventLoader;
import com.bririrex.app.sdk.bz.cache.task.EventCache;
import com.bririrex.app.sdk.bz.cache.task.EmptyEventProvider;
import com.bririrex.app.sdk.bz.ddsport.sportfile.SportFileUtils;
import com.bririrex.app.sdk.bz.device3.CommandCallback;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.gps.model.JpegGpsInfo;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.sdk.utils.media.Thumbnailer;
import com.bririrex.beltetix.app.sdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * 本地媒体文件缓存管理
 */
public class MediaCacheManager extends AbsService implements CommandCallback, MsgListener {
    /**
     * Keyed by absolute local path and filled by refreshFileIndex with VideoFile records from
     * videoDao. syncFiles and redoThumbnailsSync cast every value to VideoFile, so only VideoFile
     * values may be stored here.
     */
    private HashMap<String, FileItem> imageMap;
    /**
     * Keyed by absolute local path and filled by refreshFileIndex with ImageFile records from
     * imageDao.
     */
    private HashMap<String, FileItem> videoMap;
    /**
     * Handed out as is by getPendingFiles. Each change made through addPendingFile,
     * addPendingFiles or removePendingFiles dispatches event 198913.
     */
    private HashSet<FileItem> pendingFiles;

    public DownloadManager downloadManager;
    /**
     * Holds the three providers built in onStart, in this order: recordIndex, imageScanTask,
     * videoScanTask. onStop calls refresh on each of them, and event 196611 calls clear on each of
     * them.
     */
    public List<EventProvider> tasks;
    /**
     * Its imageEvents, videoEvents and idNameMap maps back getFilesByRecord, getFilesByFolder and
     * getRecordById.
     */
    public EventCache recordIndex;
    public EventLoader imageScanTask;
    public EmptyEventProvider videoScanTask;
    public Object lock = new Object();
    public VImageDao imageDao;
    public VVideoDao videoDao;
    public AlbumDao recordDao;
    /**
     * Created and started in syncFiles, and created again by redoThumbnailsSync when it is null or
     * stopped. addFile calls addJob on it with no null check, so one of those must have run first.
     */
    public Thumbnailer thumbnailQueue;
    /** 视频下载完成时的回调，可为空 */
    public VideoFinishedCallback callback;

    public interface VideoFinishedCallback {
        void onVideoFinished(VideoFile video);
    }

    /**
     * All state is built in onStart, not here, so every field except lock stays null until onStart
     * has run.
     */
    public MediaCacheManager(Context context) {
        super(context);
    }

    /**
     * The DAOs and collections are created before the tasks, since each task is given this
     * manager. Saved albums are registered into AlbumRegistry before any later path lookup such as
     * AlbumRegistry.getIdByPath needs them.
     */
    @Override
    public void onStart() {
        this.downloadManager = new DownloadManager();
        this.recordDao = new AlbumDao(context);
        this.videoDao = new VVideoDao(context);
        this.imageDao = new VImageDao(context);
        this.imageMap = new HashMap<String, FileItem>();
        this.videoMap = new HashMap<String, FileItem>();
        this.pendingFiles = new HashSet<FileItem>();
        this.tasks = new ArrayList<EventProvider>();

        this.recordIndex = new EventCache(this);
        tasks.add(recordIndex);

        this.imageScanTask = new EventLoader(this);
        tasks.add(imageScanTask);

        this.videoScanTask = new EmptyEventProvider(this);
        tasks.add(videoScanTask);

        // This list is also read by the background task below to decide which device folders
        // already have an album.
        List<AlbumRegistry> albums = recordDao.queryAll();
        for (AlbumRegistry album : albums) {
            AlbumRegistry.register(album);
        }

        // 为本地存储中尚无记录的设备目录建立相册（该任务只创建，不执行）
        BackgroundTask createAlbum = new BackgroundTask() {
            // runSync always returns null, so the Integer cast here passes null on to onResult,
            // which does nothing.
            @Override
            protected void onPostExecute(Object result) {
                onResult((Integer) result);
            }

            @Override
            protected Object doInBackground(Object input) {
                return runSync(input);
            }

            // For each name from StoreManager.getFileSuffixes, the loop looks for an album whose
            // devName, after FileUtils.toFileName, equals that name. A match means the album
            // already exists. With no match, a new album is built, inserted, and given its
            // no-media folders.
            protected Integer runSync(Object input) {
                Collection<String> devAttrs = StoreManager.getFileSuffixes();
                for (String devName : devAttrs) {
                    AlbumRegistry album = null;
                    for (AlbumRegistry registry : albums) {
                        String name1 = FileUtils.toFileName(registry.devName);
                        if (name1.equals(devName)) {
                            album = registry;
                            break;
                        }
                    }
                    // The inner search stops at the first match, so one matching album is enough
                    // to skip the name.
                    if (album != null) {
                        continue;
                    }

                    album = new AlbumRegistry();
                    album.name = devName;
                    // A name that passes isMacAddress is reformatted as a whole. A name ending in
                    // "_ddp_rear" has only the part before the suffix reformatted. Any other name
                    // is used unchanged.
                    if (StringUtils.isMacAddress(devName)) {
                        album.devName = StringUtils.formatMacAddress(devName);
                    } else if (devName.endsWith("_ddp_rear")) {
                        // indexOf finds the first "_ddp_rear", so the name "A_ddp_rear" becomes
                        // formatMacAddress("A") + "_ddp_rear".
                        album.devName = StringUtils.formatMacAddress(devName.substring(0, devName.indexOf("_ddp_rear"))) + "_ddp_rear";
                    } else {
                        album.devName = devName;
                    }
                    album.createTime = System.currentTimeMillis();
                    recordDao.insertAlbum(album);
                    StoreManager.ensureNoMediaDirs(devName);
                }
                return null;
            }

            protected void onResult(Integer result) {

            }

        };

        // Subscribes this manager, at priority 1000, to event 196611, which onMessage handles by
        // clearing every task.
        registerWithPriority(196611, 1000, this);
        // Subscribes to event 265220 from the device manager; onMessage reads the Device carried
        // by that event.
        SdkCore.getInstance().deviceMgr.register(265220, this);
    }

    /**
     * Refreshes every task, then drops all of this manager's device-manager registrations, then
     * adds this manager as a device state listener.
     */
    @Override
    public void onStop() {
        for (EventProvider task : tasks) {
            task.refresh();
        }

        SdkCore.getInstance().deviceMgr.unregisterAll(this);
        // 设备连接后建相册和缓存目录、登记下载（onFailure）
        SdkCore.getInstance().deviceMgr.addDeviceStateListener(this);
    }

    /**
     * The default video is copied before syncFiles, so the copy already exists on disk when the
     * storage scan runs.
     */
    @Override
    public void onRelease() {
        copyDefaultVideo();
        //扫描视频转移
        syncFiles();
    }

    /* 视频转移 */
    private void syncFiles() {
        // For each saved album, the image and video paths returned by the "Excluding" queries are
        // moved into that device's type folder. Type 0 is used with the image DAO and type 1 with
        // the video DAO.
        List<AlbumRegistry> albums = recordDao.queryAll();
        for (AlbumRegistry registry : albums) {
            //1.更换
            String devName = FileUtils.toFileName(registry.devName);
            // Makes sure the device folders exist before any file is renamed into them.
            StoreManager.ensureNoMediaDirs(devName);
            List<String> paths = imageDao.queryFilePathsByAlbumExcluding(registry.id, devName);
            for (String filePath : paths) {
                String filePath2 = filePath;
                // A stored path that does not contain imageDir is looked for by file name in the
                // shared image folder, getTypeDir(null, 0), instead.
                if (!filePath2.contains(StoreManager.imageDir)) {
                    filePath2 = StoreManager.getTypeDir(null, 0) + FileUtils.getFileName(filePath);
                }
                String newPath = StoreManager.getTypeDir(devName, 0) + FileUtils.getFileName(filePath);
                File oldFile = new File(filePath2);
                // renameTo reports failure by returning false, not by throwing. The row is updated
                // only on success and is matched by the original stored path, so a failed move
                // leaves the row unchanged.
                boolean sussess = oldFile.renameTo(new File(newPath));
                if (sussess) {
                    //数据库
                    imageDao.updateFilePath(filePath, newPath);
                }
            }
            // The same move is done for videos, using videoDir, type 1 and videoDao.updatePath.
            paths = videoDao.queryFilePathsByAlbumExcluding(registry.id, devName);
            for (String filePath : paths) {
                String filePath2 = filePath;
                if (!filePath2.contains(StoreManager.videoDir)) {
                    filePath2 = StoreManager.getTypeDir(null, 1) + FileUtils.getFileName(filePath);
                }
                String newPath = StoreManager.getTypeDir(devName, 1) + FileUtils.getFileName(filePath);
                File oldFile = new File(filePath2);
                boolean sussess = oldFile.renameTo(new File(newPath));
                if (sussess) {
                    //数据库
                    videoDao.updatePath(filePath, newPath);
                }
            }
        }
        //启动缩略图生成
        thumbnailQueue = new Thumbnailer(context);
        // The queue is started before any jobs are added to it further down.
        thumbnailQueue.start();
        //现有的缩略图文件
        List<File> thumbnails = StoreManager.listThumbFiles(false);
        // Both maps are emptied so that refreshFileIndex rebuilds them from the database and from
        // disk alone.
        imageMap.clear();
        videoMap.clear();
        //扫描所有视频和图片
        refreshFileIndex();
        //检测扫描音乐文件
        scanMusicFiles();
        //检测扫描水印文件
        scanWaterFiles();
        //清理临时文件
        cleanTempFiles();
        //更新缩略图
        List<VideoFile> thumbs = new ArrayList<VideoFile>();
        // Every VideoFile in imageMap is queued for a thumbnail, except those that are deleted and
        // not faved. A deleted but faved video is still queued.
        for (Map.Entry<String, FileItem> entry : imageMap.entrySet()) {
            VideoFile child = (VideoFile) entry.getValue();
            if(child.isDeleted && !child.isFave){
                continue;
            }
            thumbs.add(child);
        }
        thumbnailQueue.addJobs(thumbs);
        // Dispatched after the thumbnail jobs are queued; onMessage clears every task on this
        // event.
        dispatch(196611, null);
        //清理废弃的缩略图
        String thumbPath = "";
        // Strips the "_thumb.JPG" or "_thumb_phone.JPG" suffix and prefixes the parent folder
        // name. For example, folder "cam" with file "a.mp4_thumb.JPG" gives "cam/a.mp4". A file
        // with neither suffix reuses thumbPath from the previous file.
        for (File file : thumbnails) {
            try {
                if(file.getName().endsWith("_thumb.JPG")) {
                    thumbPath = file.getParentFile().getName()
                             + "/" + file.getName().replace("_thumb.JPG", "");
                }else if(file.getName().endsWith("_thumb_phone.JPG")) {
                    thumbPath = file.getParentFile().getName()
                            + "/" + file.getName().replace("_thumb_phone.JPG", "");
                }
                // The thumbnail is deleted only when videoDao.existsByPath and
                // imageDao.existsByPathFragment both find nothing. An exception is logged, and the
                // loop goes on with the next file.
                if (!videoDao.existsByPath(thumbPath) && !imageDao.existsByPathFragment(thumbPath)) {
                    file.delete();
                }
            }
            catch(Exception e) {
                Logger.warning(serviceName, "", e);
            }
        }
    }

    /* 刷新本地文件索引 */
    private void refreshFileIndex() {
        // Loads stored records, scans the video and image folders, adds new files and drops or
        // resets stale ones, then marks records whose file is missing. The maps must be empty on
        // entry; syncFiles clears them first.
        Map<String, VideoFile> videoMap2 = new HashMap<String, VideoFile>();
        Map<String, ImageFile> imageMap2 = new HashMap<String, ImageFile>();

        List<VideoFile> files = videoDao.queryVideos(false);
        for (VideoFile file : files) {
            videoMap2.put(file.localUrl, file);
        }
        List<ImageFile> files2 = imageDao.queryImages(false);
        for (ImageFile file : files2) {
            imageMap2.put(file.localUrl, file);
        }
        // Stored videos go into imageMap and stored images into videoMap. The VideoFile casts
        // elsewhere rely on exactly this split.
        imageMap.putAll(videoMap2);
        videoMap.putAll(imageMap2);
        //扫描本地存储新文件
        HashSet<String> videoSet = new HashSet<String>();
        HashSet<String> imageSet = new HashSet<String>();

        List<File> videoDirs = StoreManager.listVideoFiles();
        // Names from the device video cache. Only names added to keepVideoNames during the scan
        // survive the cleanup below.
        List<String> videoNames = StoreManager.listVideoCacheNames();//设备缓存的视频名字
        List<String> keepVideoNames = new ArrayList<String>();//保存有效缓存的视频名字

        if (videoDirs != null) {
            for (File file : videoDirs) {
                if (!file.isFile()) {
                    continue;
                }
                String localUrl = file.getAbsolutePath();//视频
                videoSet.add(localUrl);
                if (!videoMap2.containsKey(localUrl)) {
                    // A new file shorter than 1000 bytes is deleted and left out of videoSet, so
                    // no record is made for it. A 999-byte file is removed; a 1000-byte file is
                    // indexed.
                    if(file.length() < 1000) {
                        //过小的文件直接删除
                        FileUtils.deleteFile(localUrl);
                        videoSet.remove(localUrl);
                        continue;
                    }
                    VideoFile video = new VideoFile(file);
                    video.prepare();
                    //gps信息
                    String[] recordCoordinate = MapUtils.parseFields(video.localUrl);
                    if (recordCoordinate != null) {
                        video.latitude = recordCoordinate[0];
                        video.longitude = recordCoordinate[1];
                    }
                    // The album is chosen from the file's path, using the albums registered in
                    // onStart.
                    video.albumsId = AlbumRegistry.getIdByPath(video.localUrl);
                    // New files are marked isHidden, the same flag addFile sets. deleteFiles and
                    // setFilesProtected both branch on this flag.
                    video.isHidden = true;
                    imageMap.put(video.localUrl, video);
                    videoDao.insertVideo(video);
                    keepVideoNames.add(FileUtils.getFileName(video.localUrl));
                } else {
                    VideoFile video = videoMap2.get(localUrl);
                    // A known file is dropped when it is now shorter than the stored fileSize (for
                    // example 4000000 bytes on disk against 5000000 stored) or when its record is
                    // not isHidden. The record's flags are then reset and saved. Because the path
                    // leaves videoSet, the final loop also removes the record from imageMap.
                    if(file.length() < video.fileSize || !video.isHidden) {
                        FileUtils.deleteFile(localUrl);
                        videoSet.remove(localUrl);
                        video.isHidden = false;
                        video.isDeleted = false;
                        video.isFave = false;
                        videoDao.updateById(video);
                    }else{
                        keepVideoNames.add(FileUtils.getFileName(video.localUrl));
                    }
                }
            }
        }
        //删除没用的缓存
        for(int i=0; i<videoNames.size(); i++){
            if(!keepVideoNames.contains(videoNames.get(i))){
                FileUtils.deleteFile(videoNames.get(i));
            }
        }

        // Images are handled like videos, except that GPS comes from EXIF data, a matching video
        // is looked up, and there is no keep list.
        List<File> imageDirs = StoreManager.listImageFiles();
        if (imageDirs != null) {
            for (File file : imageDirs) {
                if (!file.isFile()) {
                    continue;
                }
                String localUrl = file.getAbsolutePath();//图片
                imageSet.add(localUrl);
                // imageMap2 holds the stored images, so this branch handles files on disk that
                // have no record yet.
                if (!imageMap2.containsKey(localUrl)) {
                    if(file.length() < 1000) {
                        //过小的文件直接删除
                        FileUtils.deleteFile(localUrl);
                        imageSet.remove(localUrl);
                        continue;
                    }
                    ImageFile image = new ImageFile(file);
                    image.prepare();
                    //gps信息
                    image.albumsId = AlbumRegistry.getIdByPath(image.localUrl);
                    JpegGpsInfo info = MapUtils.readExifGps(file.getAbsolutePath());
                    if(info != null){
                        image.latitude = info.latitude;
                        image.longitude = info.longitude;
                    }

                    //查找覆盖图像的视频文件
                    long prevTime = image.createTime - 5000;
                    long nextTime = image.createTime + 5000;

                    // The video folder is derived from the image's parent folder name, so only
                    // videos from the same device folder are searched.
                    String typeDir = StoreManager.toVideoFolder(file.getParentFile().getName());
                    image.attachVideoUrl = videoDao.queryFirstPathByKeywordAndTime(prevTime, nextTime, typeDir);

                    image.isHidden = true;
                    videoMap.put(image.localUrl, image);
                    imageDao.insertImage(image);
                }else{
                    ImageFile image = imageMap2.get(localUrl);
                    // Same rule as for videos: a shrunk file, or a record that is not isHidden,
                    // causes the file to be deleted and the record's flags to be reset.
                    if(file.length() < image.fileSize || !image.isHidden) {
                        FileUtils.deleteFile(localUrl);
                        imageSet.remove(localUrl);
                        image.isHidden = false;
                        image.isDeleted = false;
                        image.isFave = false;
                        imageDao.updateById(image);
                    }
                }
            }
        }

        //删除没有的视频
        Set<String> deleteVideos = videoMap2.keySet();
        for (String deleteUrl : deleteVideos) {
            if (!videoSet.contains(deleteUrl)) {
                FileItem file = imageMap.remove(deleteUrl);
                if(file.isHidden) {
                    file.isDeleted = true;
                    file.isFave = false;
                    videoDao.updateById((VideoFile)file);
                }
            }
        }

        //删除照片
        Set<String> deletePhotos = imageMap2.keySet();
        // Images whose file is missing are removed from videoMap. Hidden ones are flagged deleted;
        // unlike the video loop, isFave is left as it is.
        for (String deleteUrl : deletePhotos) {
            if (!imageSet.contains(deleteUrl)) {
                FileItem file = videoMap.remove(deleteUrl);
                if(file.isHidden) {
                    file.isDeleted = true;
                    imageDao.updateById((ImageFile)file);
                }
            }
        }

        // Dispatched once both maps match what is on disk.
        dispatch(196609, null);

        // Each remaining record in both maps joins the pending set, and each of the two calls
        // dispatches event 198913 once.
        addPendingFiles(videoMap.values());
        addPendingFiles(imageMap.values());
    }

    /**
     * 扫描音乐
     */
    private void scanMusicFiles() {
        // Makes musicDir match the "music" assets. An asset is copied when it is missing locally
        // or when its size differs from the local file. Local media files with no asset of the
        // same name are deleted. Any IOException ends the whole scan and is only logged.
        Logger.debug(serviceName, "scanMusicFile: ");
        try {
            // 这个路径是设备上存储音乐的路径
            final String dir = StoreManager.musicDir;
            // File.list returns null when the directory is missing; that case is treated as an
            // empty list.
            String[] userList = (new File(dir)).list(new FilenameFilter() {
                public boolean accept(File file, String name) {
                    boolean isMusic = FileUtils.isMediaFile(name);
                    return isMusic;
                }
            });
            if (userList == null) {
                userList = new String[0];
            }
            //asset中原始的音乐
            AssetManager assetsMgr = context.getAssets();
            // The local list was taken before any copy, so the compare and delete passes below
            // both work from that first listing.
            String[] defaultList = assetsMgr.list("music");
            boolean have = false;
            for (int i = 0; i < defaultList.length; i++) {
                Logger.debug(serviceName, ": " + defaultList[i]);
                have = false;
                // 先检测本地是否有这个文件
                for (int k = 0; k < userList.length; k++) {
                    if (defaultList[i].equals(userList[k])) {
                        have = true;
                        break;
                    }
                }
                // A missing file is always copied. A present file is recopied only when the sizes
                // differ: a 2048-byte asset and a 2000-byte local file lead to a copy.
                if (have == false) {
                    have = true;
                } else {
                    // 再检测和被复制的文件的大小是否一样，不一样需要复制
                    AssetFileDescriptor fd = assetsMgr.openFd("music/" + defaultList[i]);
                    long len = fd.getLength();// 读取的文件的大小
                    File file = new File(StoreManager.musicDir + defaultList[i]);
                    // openFd throws for an asset stored compressed in the package, and that
                    // exception ends the scan.
                    have = file.length() != len;
                    fd.close();
                }
                if (have) {
                    Logger.debug(serviceName, "copy: " + defaultList[i]);
                    // 先删除原来的文件
                    FileUtils.deleteFile(StoreManager.musicDir + defaultList[i]);
                    // 复制新文件到指定目录
                    InputStream in = assetsMgr.open("music/" + defaultList[i]);
                    // The nested finally blocks close the output stream and then the input stream
                    // even when a write fails. The exception still reaches the outer catch and
                    // stops the remaining files.
                    try {
                        FileOutputStream out = new FileOutputStream(new File(StoreManager.musicDir
                            + defaultList[i]));
                        try {
                            // 创建数据缓冲区
                            byte[] buffer = new byte[1024];
                            int read;
                            // 将输入流中的数据写到输出流中
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                        } finally {
                            // 关闭输入输出流
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                }
            }
            // 最后扫描软件安装目录下存在不需要的音乐，将其删除
            for (int i = 0; i < userList.length; i++) {
                have = false;
                // 先检测本地是否有这个文件
                for (int k = 0; k < defaultList.length; k++) {
                    if (userList[i].equals(defaultList[k])) {
                        have = true;
                        break;
                    }
                }
                if (have == false) {
                    // 先删除不存在的文件
                    Logger.debug(serviceName, "deleteFile: " + userList[i]);
                    FileUtils.deleteFile(StoreManager.musicDir + userList[i]);
                }
            }
        } catch (IOException e) {
            Logger.logException(serviceName, e);
        }
    }

    /**
     * 扫描水印资源
     */
    private void scanWaterFiles() {

        // Applies the same copy, recopy and delete rules as scanMusicFiles, to waterDefaultDir and
        // the "waterdefault" assets, and uses the same isMediaFile filter.
        Logger.debug(serviceName, "scanDefWaterFile: ");
        try {
            // 这个路径是设备上存储默认水印的路径
            final String dir = StoreManager.waterDefaultDir;
            // list returns null when the folder is missing, and the next step turns that into an
            // empty array.
            String[] userList = (new File(dir)).list(new FilenameFilter() {
                public boolean accept(File file, String name) {
                    boolean isMusic = FileUtils.isMediaFile(name);
                    return isMusic;
                }
            });
            if (userList == null) {
                userList = new String[0];
            }
            //asset中原始的水印
            AssetManager assetsMgr = context.getAssets();
            String[] defaultList = assetsMgr.list("waterdefault");
            boolean have = false;
            for (int i = 0; i < defaultList.length; i++) {
                Logger.debug(serviceName, ": " + defaultList[i]);
                have = false;
                // 先检测本地是否有这个文件
                for (int k = 0; k < userList.length; k++) {
                    if (defaultList[i].equals(userList[k])) {
                        have = true;
                        break;
                    }
                }
                // A missing file is copied. A present file is recopied only when its length
                // differs from the asset's fd length.
                if (have == false) {
                    have = true;
                } else {
                    // 再检测和被复制的文件的大小是否一样，不一样需要复制
                    AssetFileDescriptor fd = assetsMgr.openFd("waterdefault/" + defaultList[i]);
                    long len = fd.getLength();// 读取的文件的大小
                    File file = new File(StoreManager.waterDefaultDir + defaultList[i]);
                    have = file.length() != len;
                    fd.close();
                }
                if (have) {
                    Logger.debug(serviceName, "copy: " + defaultList[i]);
                    // 先删除原来的文件
                    FileUtils.deleteFile(StoreManager.waterDefaultDir + defaultList[i]);
                    // 复制新文件到指定目录
                    InputStream in = null;
                    in = assetsMgr.open("waterdefault/" + defaultList[i]);
                    try {
                        FileOutputStream out = new FileOutputStream(new File(
                            StoreManager.waterDefaultDir + defaultList[i]));
                        try {
                            // 创建数据缓冲区
                            byte[] buffer = new byte[1024];
                            int read;
                            // 将输入流中的数据写到输出流中
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                        } finally {
                            // 关闭输入输出流
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                }
            }
            // 最后扫描软件安装目录下存在不需要的水印，将其删除
            for (int i = 0; i < userList.length; i++) {
                have = false;
                // 先检测本地是否有这个文件
                for (int k = 0; k < defaultList.length; k++) {
                    if (userList[i].equals(defaultList[k])) {
                        have = true;
                        break;
                    }
                }
                if (have == false) {
                    Logger.debug(serviceName, "deleteFile: " + userList[i]);
                    // 先删除不存在的文件
                    FileUtils.deleteFile(StoreManager.waterDefaultDir + userList[i]);
                }
            }
        } catch (IOException e) {
            Logger.logException(serviceName, e);
        }
    }

    /**
     * 复制默认视频
     */
    private void copyDefaultVideo() {
        // The video is copied only when it is absent. An existing file is never checked for size;
        // a copy that fails is removed so that it is tried again.
        String path = StoreManager.videoDefaultDir + "h265.mp4";
        // The copy runs only when the file does not exist yet. A copy that fails is not retried
        // within this call.
        try {
            if (!new File(path).exists()) {
                Logger.debug(serviceName, "scanDefVideoFile :" + path);
                InputStream in = context.getResources().getAssets().open("h265.mp4");
                try {
                    FileOutputStream out = new FileOutputStream(path);
                    try {
                        // A 7 KB buffer is used, and the loop stops when read returns -1.
                        byte[] buffer = new byte[7 * 1024];
                        int readBytes = 0;

                        while ((readBytes = in.read(buffer)) > 0) {
                            out.write(buffer, 0, readBytes);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            new File(path).delete();
        }

    }

    /**
     * 跟随视频的图片
     */
    public ImageFile findVideoByRecord(Device device) {
        AlbumRegistry al = AlbumRegistry.findByFile(device);
        // al is null for a device with no album, and null is returned then. The first
        // deleted image in the album is returned, or null if there is none.
        if (al == null) {
            return null;
        }
        List<ImageFile> paths = imageDao.queryDeletedByAlbum(al.id);
        if (paths.size() == 0) {
            return null;
        }
        return paths.get(0);
    }

    /**
     * 清理临时文件
     */
    private void cleanTempFiles() {
        //tmp 目录清理
        String[] tmpName = (new File(StoreManager.tmpDir)).list(new FilenameFilter() {
            // Only names containing "_vyoucrop_temp" are selected; each one is then removed as a
            // folder under tmpDir.
            @Override
            public boolean accept(File file, String s) {
                if (s.contains("_vyoucrop_temp")) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Each entry is deleted on its own. A failure is logged with its path, and the loop goes
        // on with the next entry.
        int count = 0;
        if (tmpName != null) {
            while (tmpName.length > count) {
                try {
                    FileUtils.deleteDirectory(StoreManager.tmpDir + tmpName[count], (String[])null);
                } catch (Exception e) {
                    Logger.error(serviceName, "DeleteFolder error:"
                        + StoreManager.tmpDir + tmpName[count] + "-" + e);
                }
                count++;
            }
        }
        //压缩缓存目录清理
        FileUtils.deleteDirectory(StoreManager.compressDir, new String[]{".nomedia"});
    }

    /**
     * Returns at once. The thumbnail rebuild runs on the thread pool as task "redothumbUtil", and
     * any exception from it is only logged.
     */
    public void init() {
        ThreadPoolManager.submitTask(new NamedTask("redothumbUtil") {
            @Override
            public void execute() {
                try {
                    redoThumbnailsSync();
                } catch (Exception e) {
                    Logger.logException(serviceName, e);
                }
            }
        });
    }

    /**
     * Synchronized on this manager, like the delete methods. When the queue is null or stopped, a
     * new one is created and started. Jobs left in a stopped old queue are added after the current
     * videos. A queue that was null leaves nothing to carry over.
     */
    private synchronized void redoThumbnailsSync() {
        Queue<VideoFile> transfers = null;
        boolean stopped = true;
        if (thumbnailQueue != null) {
            transfers = thumbnailQueue.getJobQueue();
            stopped = thumbnailQueue.stopped;
        }
        // stopped starts as true, so a null queue is treated the same way as a stopped one.
        if (stopped) {
            thumbnailQueue = new Thumbnailer(context);
            thumbnailQueue.start();
        }
        List<VideoFile> thumbs = new ArrayList<VideoFile>();
        for (Map.Entry<String, FileItem> entry : imageMap.entrySet()) {
            VideoFile child = (VideoFile) entry.getValue();
            if(child.isDeleted && !child.isFave){
                continue;
            }
            thumbs.add(child);
        }
        if (thumbnailQueue != null) {
            thumbnailQueue.addJobs(thumbs);

            // Carried-over jobs are re-added only when an old queue existed and had stopped; a
            // running queue keeps its own jobs.
            if (stopped && transfers != null) {
                thumbnailQueue.addJobs(transfers);
            }
        }
    }

    /**
     * 删除视频
     */
    public synchronized boolean deleteImage(String fileName) {
        // Finds the record through videoDao.findByPath and returns false when there is none.
        // Otherwise it passes a one-element list to deleteFiles. Both methods are synchronized on
        // this manager, and the lock is reentrant.
        VideoFile file = videoDao.findByPath(fileName);
        if (file == null) {
            return false;
        }
        List<FileItem> files = new ArrayList<FileItem>(1);
        files.add(file);
        deleteFiles(files);
        return true;
    }

    /**
     * 添加文件到指定文件夹
     */
    public void addFile(File file, boolean isVideo, Device device) {
        //非录像文件，放在当前文件夹
        int albumId = AlbumRegistry.getCurrentId();
        // Without a device the current album is used. With a device, that device's album is used,
        // and one named from its display name and bssid is inserted first when none exists.
        if(device != null) {
            AlbumRegistry al = AlbumRegistry.findByFile(device);
            if (al == null) {
                al = new AlbumRegistry();
                al.name = DeviceUtils.getDisplayName(device.ssid, device);
                al.devName = device.bssid;
                al.createTime = System.currentTimeMillis();
                recordDao.insertAlbum(al);
            }
            //通过device查找录制文件夹
            albumId = al.id;
        }
        // An existing video record is undeleted, marked hidden and given the current size. A new
        // record also gets coordinates from its path and joins the pending set. Either way the
        // file is scanned and queued for a thumbnail.
        if (isVideo) {
            VideoFile video = videoDao.findByPath(file.getAbsolutePath());
            if (video != null) {
                video.isDeleted = false;
                // The album is changed only when the target differs from the current album, so a
                // file re-added to the current album keeps its old album.
                if(albumId != AlbumRegistry.getCurrentId()){
                    video.albumsId = albumId;
                }
                video.isHidden = true;
                video.fileSize = file.length();
                videoDao.updateById(video);
            } else {
                video = new VideoFile(file);
                video.isHidden = true;
                video.fileSize = file.length();
                video.albumsId = albumId;
                String[] recordCoordinate = MapUtils.parseFields(video.localUrl);
                if (recordCoordinate != null) {
                    video.latitude = recordCoordinate[0];
                    video.longitude = recordCoordinate[1];
                }

                videoDao.insertVideo(video);
                addPendingFile(video);
            }
            videoDao.scanFiles(new String[]{video.localUrl});
            // addJob needs a thumbnail queue, so syncFiles or redoThumbnailsSync must have run
            // before any video is added.
            thumbnailQueue.addJob(video);
        } else {
            // Images follow the video rules, except that GPS comes from EXIF data and no thumbnail
            // job is queued.
            ImageFile image = imageDao.findByFilePath(file.getAbsolutePath());
            if(image != null) {
                image.isDeleted = false;
                if(albumId != AlbumRegistry.getCurrentId()){
                    image.albumsId = albumId;
                }
                image.isHidden = true;
                image.fileSize = file.length();
                imageDao.updateById(image);
            } else {
                image = new ImageFile(file);
                image.isHidden = true;
                image.fileSize = file.length();
                image.albumsId = albumId;
                JpegGpsInfo info = MapUtils.readExifGps(file.getAbsolutePath());
                if(info != null){
                    image.latitude = info.latitude;
                    image.longitude = info.longitude;
                }
                imageDao.insertImage(image);
                addPendingFile(image);
            }

            imageDao.scanFiles(new String[]{image.localUrl});
        }
        // Dispatched once per added file, whichever branch ran.
        dispatch(196611, null);
    }

    /**
     * 删除图片
     */
    public synchronized boolean deleteImageFile(String fileName) {
        // Same as deleteImage, but the record is looked up with imageDao.findByFilePath.
        ImageFile file = imageDao.findByFilePath(fileName);
        if (file == null) {
            return false;
        }

        List<FileItem> files = new ArrayList<FileItem>(1);
        files.add(file);
        deleteFiles(files);
        return true;
    }


    /**
     * 批量删除
     * @param files 待删除的文件
     */
    public synchronized void deleteFiles(Collection<FileItem> files) {
        // Each file that is faved or available is flagged deleted. Its row is kept and updated
        // when it is not hidden, is faved or has type 0; otherwise the row is removed. Files that
        // are not hidden are then grouped by device to update downloads and counts.
        if(files == null || files.isEmpty()){
            return;
        }
        List<FileItem> undep = new ArrayList<FileItem>();
        int count = 0;
        for (FileItem file : files) {
            // Files skipped here are still removed from the pending set at the end, because the
            // whole input collection is passed to removePendingFiles.
            if(!file.isFave && !file.isAvailable()){
                continue;
            }
            // Every file that is not hidden is collected for the per-device step after the loop.
            if(!file.isHidden) {
                //已同步文件，跟设备同步
                undep.add(file);
            }
            Logger.debug(serviceName, "delete file: " + file.localUrl);
            file.isDeleted = true;
            if (file.isVideo()) {
                // The row survives when any of the three conditions holds. A hidden, unfaved file
                // whose type is not 0 loses its row entirely.
                if(!file.isHidden || file.isFave || file.type == 0) {
                    videoDao.updateById((VideoFile) file);
                }else{
                    videoDao.deleteByPath(file.localUrl);
                }
                SportFileUtils.deleteSportFile(file.localUrl);
            } else {
                if(!file.isHidden || file.isFave || file.type == 0) {
                    imageDao.updateById((ImageFile) file);
                }else{
                    imageDao.deleteByFilePath(file.localUrl);
                }
            }
            //更新ui
            count++;
            // The event fires each time 21 files have been handled. Fifty files give events after
            // files 21 and 42, and the last 8 are covered by the dispatch after the loop.
            if (count > 20) {
                dispatch(196611, null);
                count = 0;
            }
        }
        // Sends the last event only when some files were handled since the previous one.
        if(count > 0) {
            dispatch(196611, null);
        }
        //按设备分组，停止下载任务并更新设备的文件数
        if(!undep.isEmpty()) {
            Map<Device, List<FileItem>> records = new HashMap<Device, List<FileItem>>();
            for (FileItem image : undep) {
                Device record = getRecordById(image.albumsId);
                if(record == null){
                    continue;
                }
                List<FileItem> files2 = null;
                if (!records.containsKey(record)) {
                    files2 = new ArrayList<FileItem>();
                    files2.add(image);
                    records.put(record, files2);
                }else{
                    files2 = records.get(record);
                    files2.add(image);
                }
            }
            for (Map.Entry<Device, List<FileItem>> entry : records.entrySet()) {
                Device record = entry.getKey();
                // Downloads for the deleted files are stopped only for devices marked isNeedDown.
                // The file count and event 197892 are updated for every device.
                if (record.isNeedDown) {
                    downloadManager.stopTasks(entry.getValue());
                }
                //更新UI头
                record.remoteFileNum = imageDao.countUndownloadedByAlbum(AlbumRegistry.getIdByFile(record)) + videoDao.countPendingByAlbum(AlbumRegistry.getIdByFile(record));
                // remoteFileNum is set just above to the sum of the image and video counts for the
                // device's album, and getResInfo reports this value.
                dispatch(197892, record);
            }
        }

        // Removes the whole input collection and dispatches event 198913 once.
        removePendingFiles(files);
    }

    /**
     * 设置或取消保护
     */
    public void setFilesProtected(Collection<FileItem> files, boolean faved) {
        // Null items and items that are not isHidden are skipped. Unprotecting a deleted item
        // deletes its file from disk. Its row is then removed when its type is not 0, and kept and
        // updated when its type is 0. No event is dispatched.
        if(files == null || files.isEmpty()){
            return;
        }
        for (FileItem file : files) {
            if(file == null || !file.isHidden){
                continue;
            }
            file.isFave = faved;
            if (file.isVideo()) {
                // A faved file, or one that is not deleted, is only saved with its new isFave
                // value.
                if(!faved && file.isDeleted){
                    FileUtils.deleteFile(file.localUrl);
                    if(file.type != 0){
                        videoDao.deleteByPath(file.localUrl);
                        continue;
                    }
                }
                videoDao.updateById((VideoFile)file);
            } else {
                if(!faved && file.isDeleted){
                    FileUtils.deleteFile(file.localUrl);
                    if(file.type != 0){
                        imageDao.deleteByFilePath(file.localUrl);
                        continue;
                    }
                }
                imageDao.updateById((ImageFile) file);
            }
        }
    }

    /**
     * 设置或取消保护
     */
    public void setVideoProtected(String path, boolean faved) {
        List<FileItem> fileItems = new ArrayList<FileItem>();
        // The result may be null, and setFilesProtected skips null entries.
        fileItems.add(videoDao.findByPath(path));
        setFilesProtected(fileItems, faved);
    }

    /**
     * 设置或取消保护
     */
    public void setImageProtected(String path, boolean faved) {
        List<FileItem> fileItems = new ArrayList<FileItem>();
        // A null lookup result is added as it is, and setFilesProtected skips it.
        fileItems.add(imageDao.findByFilePath(path));
        setFilesProtected(fileItems, faved);
    }

    /**
     * Returns the name of the first album the id query returns, or null when there is none.
     */
    public String getRecordName(int id) {
        List<AlbumRegistry> names = recordDao.queryById(id);
        if (names.isEmpty()) {
            return null;
        }

        return names.get(0).name;
    }

    /**
     * Ignores null. Otherwise it clears isNew and saves the record through the DAO that matches
     * its type.
     */
    public void unregisterAll(FileItem file) {
        if(file == null){
            return;
        }
        file.isNew = false;
        if(file.isVideo()){
            videoDao.updateById((VideoFile) file);
        }else{
            imageDao.updateById((ImageFile) file);
        }
    }

    /**
     * Starts from recordIndex.imageEvents for the device's bssid. When the first child also has a
     * list and the device has one too, both are merged, sorted and cut to the first 9. When only
     * the child has a list, that list is used. The result is never null.
     */
    public ArrayList<FileItem> getFilesByRecord(Device device) {

        ArrayList<FileItem> fileList = recordIndex.imageEvents.get(device.bssid);
        Device directory = device.getFirstChild();
        if (directory != null) {
            ArrayList<FileItem> subFiles = recordIndex.imageEvents.get(directory.bssid);
            if (subFiles != null) {

                // With 6 own files and 5 from the child, 11 are sorted by FileItem's natural order
                // and the first 9 are returned in a new list.
                if (fileList != null) {
                    ArrayList<FileItem> temp = new ArrayList<FileItem>();
                    temp.addAll(fileList);
                    temp.addAll(subFiles);
                    Collections.sort(temp);

                    if (temp.size() > 9) {
                        List<FileItem> pList = temp.subList(0, 9);
                        fileList = new ArrayList<FileItem>();
                        fileList.addAll(pList);
                        return fileList;
                    }
                    return temp;

                } else {
                    fileList = subFiles;
                }
            }
        }

        // A null list is replaced by a new empty list; an empty list is also replaced by a new
        // one.
        if (fileList == null || fileList.isEmpty()) {
            fileList = new ArrayList<FileItem>();
        }

        return fileList;
    }

    /** 设备端资源信息：设备上的文件数 */
    public com.bririrex.app.sdk.bz.res.model.DeviceResInfo getResInfo(Device device) {
        // The file count comes from remoteFileNum, which deleteFiles recomputes for the device.
        com.bririrex.app.sdk.bz.res.model.DeviceResInfo info = new com.bririrex.app.sdk.bz.res.model.DeviceResInfo();
        info.fileNum = device.remoteFileNum;
        return info;
    }

    /** 设备相册的文件夹信息：相册 id、封面（最新一张）与文件数 */
    public FolderInfo getDeviceFolder(Device device) {
        // The cover is the first element of getFilesByRecord, which is sorted only when two lists
        // were merged, and the count is capped at 9 only in that case.
        FolderInfo folder = new FolderInfo();
        folder.albumId = AlbumRegistry.getIdByFile(device);
        ArrayList<FileItem> files = getFilesByRecord(device);
        folder.fileNum = files.size();
        folder.coverFile = files.isEmpty() ? null : files.get(0);
        return folder;
    }

    public ArrayList<FileItem> getFilesByFolder(Device device) {
        // Looks up videoEvents by the device's own bssid only; no child list is merged. A missing
        // entry gives an empty list.
        ArrayList<FileItem> fileList = recordIndex.videoEvents.get(device.bssid);

        if (fileList == null) {

            fileList = new ArrayList<FileItem>();
        }
        return fileList;
    }

    /**
     * Maps the album id to a bssid through recordIndex.idNameMap, then asks the device manager for
     * the device with that bssid.
     */
    public Device getRecordById(int id1) {
        String id = recordIndex.idNameMap.get(id1);
        return SdkCore.getInstance().deviceMgr.findDevByBssid(id);
    }

    /**
     * Reached from onMessage for a child device that is not isNeedDown, and removes it from the
     * download manager.
     */
    @Override
    public void onSuccess(Device result) {
        downloadManager.unregisterDevice(result);
    }

    /**
     * Reached from onMessage for a child device marked isNeedDown. It makes sure an album and a
     * cache folder exist, then registers the device for download.
     */
    @Override
    public void onFailure(Device result) {
        AlbumRegistry al = AlbumRegistry.findByFile(result);
        if(al == null) {
            al = new AlbumRegistry();
            al.name = DeviceUtils.getDisplayName(result.ssid, result);
            al.devName = result.bssid;
            al.createTime = System.currentTimeMillis();
            recordDao.insertAlbum(al);

        }
        StoreManager.ensureCacheFor(result);
        downloadManager.registerDevice(result);
    }

    /**
     * Always returns false. Event 196611 clears every task. For event 265220 the message is cast
     * to Device, and only its first child is acted on. A null message or a device with no child is
     * ignored.
     */
    @Override
    public boolean onMessage(int eventId, Object msg) {
        switch (eventId) {
            case 196611:
                for (EventProvider task : tasks) {
                    task.clear();
                }
                break;
            case 265220:
                Device record = (Device) msg;
                if(record != null) {
                    record = record.getFirstChild();
                    if(record != null) {
                        if (record.isNeedDown) {
                            onFailure(record);
                        } else {
                            onSuccess(record);
                        }
                    }
                }
                break;
        }
        return false;
    }
    
    /**
     * 获取待处理文件列表
     */
    public HashSet<FileItem> getPendingFiles() {
        // Returns the live set, so changes made by a caller skip the event that the add and remove
        // methods dispatch.
        return pendingFiles;
    }
    
    /**
     * 添加待处理文件
     */
    public void addPendingFiles(Collection<FileItem> files) {
        // Bulk additions dispatch event 198913 with a null payload; a null collection is ignored.
        if(files != null) {
            pendingFiles.addAll(files);
            dispatch(198913, null);
        }
    }
    
    /**
     * 添加待处理文件
     */
    public void addPendingFile(FileItem file) {
        if(file != null) {
            pendingFiles.add(file);
            // A single addition sends the file itself as the event payload.
            dispatch(198913, file);
        }
    }
    
    /**
     * 删除待处理文件
     */
    public void removePendingFiles(Collection<FileItem> files) {
        if(files != null) {
            // The event is dispatched even when none of the files were in the set.
            pendingFiles.removeAll(files);
            dispatch(198913, null);
        }
    }

    /**
     * 根据时间查找图片，前后允许1秒误差
     */
    public ImageFile findVideoNear(long time, String prefix){
        // Tries the exact time first, then one second later, then one second earlier. For time
        // 10000 the lookups are 10000, 11000 and 9000, and null is returned when all three miss.
        ImageFile image = imageDao.findByDateAndPrefix(time, prefix);
        if(image == null) {
            if((image = imageDao.findByDateAndPrefix(time + 1000, prefix)) == null) {
                image = imageDao.findByDateAndPrefix(time - 1000, prefix);
            }
        }
        return image;
    }

    /* 合并后视镜 */
    public Bitmap composeMirror(Bitmap input, Bitmap bg){
        // Crops a band from the input whose aspect matches the frame, scales it to the mask's size
        // and cuts it with the mask. The result is drawn onto bg with the frame on top. For a
        // 400x200 frame and a 1280x720 input, the crop height is 1280*200/400 = 640, taken from
        // row 40. An input too short for the crop makes createBitmap throw.
        Bitmap mask = BitmapFactory.decodeResource(context.getResources(), R.drawable.rearview_mirror_compound_mask);
        Bitmap maskFrame = BitmapFactory.decodeResource(context.getResources(), R.drawable.rearview_mirror_compound_frame);
        Logger.debug(serviceName, "frameBitmap=" + maskFrame.getWidth() + " " + maskFrame.getHeight());
        int cropOffset = maskFrame.getHeight() * input.getWidth() / maskFrame.getWidth();
        input = Bitmap.createBitmap(input, 0, (input.getHeight()-cropOffset)/2, input.getWidth(), cropOffset);
        input = Bitmap.createScaledBitmap(input, mask.getWidth(), mask.getHeight(), false);
        int width = mask.getWidth();
        int height = mask.getHeight();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];
        int[] pixelsmask = new int[width * height];
        input.getPixels(pixels, 0, width, 0, 0, width, height);
        mask.getPixels(pixelsmask, 0, width, 0, 0, width, height);
        // A mask pixel of opaque black makes the output pixel fully transparent. A fully
        // transparent mask pixel leaves the input pixel unchanged. Any other mask pixel gives the
        // input colour an inverted alpha: mask alpha 0x40 gives 0xFF000000 - 0x40000000 =
        // 0xBF000000, so the output alpha is 0xBF.
        for (int pos = 0; pos < pixelsmask.length; pos++) {
            if (pixelsmask[pos] == 0xff000000) {
                pixels[pos] = 0;
            } else if (pixelsmask[pos] != 0) {
                pixelsmask[pos] = pixelsmask[pos] & 0xFF000000;//只保留alpha通道
                pixelsmask[pos] = 0xFF000000 - pixelsmask[pos];//反转后作为前景的alpha
                pixels[pos] = pixels[pos] & 0x00FFFFFF;//把alpha通道清零
                pixels[pos] = pixels[pos] | pixelsmask[pos];//把计算好的alpha保存到pixels对应点中
            }
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
        // The frame is passed as the overlay, so it is drawn above the masked picture.
        return composeBitmaps(bmp, bg, maskFrame);
    }

    /***
     * BitMap合并
     **/
    public Bitmap composeBitmaps(Bitmap inBitmap, Bitmap bgBitmap, Bitmap maskBitmap) {
        // Returns null when the input or background is null or recycled. Otherwise it draws the
        // background at the origin, then the input centred horizontally at the top, then the mask
        // at the same x offset. With a 1080-wide background and an 800-wide input, the offset is
        // 140.
        Bitmap composedBitmap = null;
        if (inBitmap == null || inBitmap.isRecycled() || bgBitmap == null || bgBitmap.isRecycled()) {
            Log.e("", "compose ERROR: Bitmap is not valuable");
        } else {
            composedBitmap = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            if (composedBitmap == null || composedBitmap.isRecycled()) {
                Log.e("", "compose ERROR: composedBitmap is not valuable");
                composedBitmap = null;
            } else {
                Canvas comCanvas = new Canvas(composedBitmap);
                Paint paint = null;
                comCanvas.drawBitmap(bgBitmap, 0, 0, paint);
                comCanvas.drawBitmap(inBitmap, ((bgBitmap.getWidth() - inBitmap.getWidth()) / 2), 0, paint);
                if(maskBitmap != null && !maskBitmap.isRecycled()) {
                    comCanvas.drawBitmap(maskBitmap, ((bgBitmap.getWidth() - inBitmap.getWidth()) / 2), 0, paint);
                }
                comCanvas.save(Canvas.ALL_SAVE_FLAG);
                comCanvas.restore();
            }
        }
        return composedBitmap;
    }

    /**
     * 替换视频文件
     * @param oldName
     * @param newName
     */
    public void replaceVideoFile(String oldName, String newName, JpegGpsInfo gpsInfo){
        // When oldName has a record, a new hidden record is inserted for newName. It copies album,
        // download state and coordinates, takes gpsInfo's coordinates when given, and keeps
        // oldName in extraInfo. The old record is not touched. The EXIF write and the media scan
        // of newName run whether or not a record was found.
        ImageFile old = imageDao.findByFilePath(oldName);
        File file = new File(newName);
        if(old != null){
            ImageFile image = new ImageFile(file);
            image.isHidden = true;
            image.fileSize = file.length();
            image.albumsId = old.albumsId;
            image.downloadState = old.downloadState;
            image.extraInfo = oldName;
            if(gpsInfo != null) {
                image.latitude = gpsInfo.latitude;
                image.longitude = gpsInfo.longitude;
            }else{
                image.latitude = old.latitude;
                image.longitude = old.longitude;
            }
            imageDao.insertImage(image);
            dispatch(196611, null);
        }
        MapUtils.writeExifGps(context, newName, gpsInfo);
        SdkCore.getInstance().mediaCacheManager.imageDao.scanFiles(new String[]{newName});
    }
}
