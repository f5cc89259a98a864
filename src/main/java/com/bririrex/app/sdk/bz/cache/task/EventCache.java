/*
 * Keeps an in-memory list of album folders, or event entries, built from the image, video and
 * album-registry DAOs. It also keeps per-device preview lists of up to nine files and a map from
 * album id to device name. Reloads run in asyncLoader: doInBackground fills fresh collections and
 * then swaps them in, so each collection is replaced whole rather than edited in place. getEvents
 * and reloadEvents return eventList as it stands when the loader's execute returns. findEventFor
 * builds one entry synchronously for a single device.
 */
package com.bririrex.app.sdk.bz.cache.task;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.cache.model.AlbumRegistry;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.cache.model.FolderInfo;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.cache.MediaCacheManager;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.paiyouq.track.MotionTrackManager;
import com.bririrex.app.sdk.utils.task.AsyncItemTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventCache extends EventProvider {

    private MediaCacheManager dataStore;
    private volatile List<FolderInfo> eventList = new ArrayList<FolderInfo>();
    /**
     * A record lands here or in videoEvents, never both, because the image branch wins whenever
     * the album has any image. Two records with the same device name keep only the later record's
     * list.
     */
    public volatile HashMap<String,ArrayList<FileItem>> imageEvents = new HashMap<String, ArrayList<FileItem>>();// 照片event，key:device name
    public volatile HashMap<String,ArrayList<FileItem>> videoEvents = new HashMap<String, ArrayList<FileItem>>();// 视频event，key:device name
    public volatile HashMap<Integer,String> idNameMap = new HashMap<Integer, String>(); // key:albumId
    public Object lock = new Object();
    private MotionTrackManager paiyouqManager;
    // 异步加载，先返回旧图标数据，异步加载完成后更新最新数据
    private AsyncItemTask asyncLoader = new AsyncItemTask(AsyncItemTask.randomKey()) {
	// Working collections for the load in progress; each doInBackground rebuilds them, and
	// applyResults publishes them.
	List<FolderInfo> newEvents = null;
	HashMap<String, ArrayList<FileItem>> newImageEvents = null, newVideoEvents = null;
	HashMap<Integer, String> newIdNameMap = null;
	@Override
	protected Object doInBackground(Object params) {
	    newEvents = new ArrayList<FolderInfo>();
	    newImageEvents = new HashMap<String, ArrayList<FileItem>>();
	    newVideoEvents = new HashMap<String, ArrayList<FileItem>>();
	    newIdNameMap = new HashMap<Integer, String>();
	    //先插入默认event
	    if (GlobalConfig.variant != GlobalConfig.AppVariant.Custom_NE && GlobalConfig.variant != GlobalConfig.AppVariant.Custom_DOD) {
	    	FileItem defImage = dataStore.imageDao.getLatestByAlbum(0);
	    	VideoFile defVideo = dataStore.videoDao.queryLatestActiveByAlbum(0);
	    	if(defImage != null || defVideo != null) {
	    		FolderInfo folderInfo = new FolderInfo();
	    		folderInfo.albumId = -30;
	    		folderInfo.coverFile = defImage != null ? defImage : defVideo;
	    		// The count adds images and active videos in album 0; for example, 3 images and 2
	    		// videos give fileNum 5, and a total of 0 leaves the entry out.
	    		folderInfo.fileNum = dataStore.imageDao.countByAlbum(0);
	    		folderInfo.fileNum += dataStore.videoDao.countActiveByAlbum(0);
	    		if(folderInfo.fileNum > 0)
	    			newEvents.add(folderInfo);
	    	}
	    }
	    
	    List<AlbumRegistry> records = dataStore.recordDao.queryAll();
	    ImageFile image;
	    VideoFile video;
	    FolderInfo folderInfo;
	    // Entries are appended in queryAll order, after the album-0 entry and before the two
	    // aggregate entries.
	    for (AlbumRegistry record : records) {
		image = null;
		video = null;
		folderInfo = null;
		// 照片event
		ArrayList<FileItem> files = new ArrayList<FileItem>();
		// An album with any image becomes a photo entry whose count also includes its active
		// videos; only albums without images reach the video branch.
		image = dataStore.imageDao.getLatestByAlbum(record.id);
		if (image != null) {
		    folderInfo = new FolderInfo();
		    folderInfo.albumId = record.id;
		    folderInfo.coverFile = image;
		    int videoNum = dataStore.videoDao.countActiveByAlbum(record.id);
		    int imageNum = dataStore.imageDao.countByAlbum(record.id);
		    // For example, 4 images plus 1 active video give fileNum 5.
		    folderInfo.fileNum = videoNum+imageNum;
		    // 取前面的9个
		    files.addAll(dataStore.imageDao.queryDeletedByAlbumLimit(record.id, 9));
		    if(folderInfo.fileNum>0)
		    	newEvents.add(folderInfo);
			// The preview list is stored even when fileNum is 0 and the entry itself is left out.
			newImageEvents.put(record.devName, files);
		} else {
		    // 视频event
		    files = new ArrayList<FileItem>();
		    video = dataStore.videoDao.queryLatestActiveByAlbum(record.id);
		    if (video != null) {
		        folderInfo = new FolderInfo();
		        folderInfo.albumId = record.id;
		        folderInfo.coverFile = video;
		        // 只要视频数目就好了
		        folderInfo.fileNum = dataStore.videoDao.countActiveByAlbum(record.id);
		        // 取前面的9个
		        files.addAll(dataStore.videoDao.queryActiveByAlbumLimit(record.id, 9));
		        if(folderInfo.fileNum>0)
		        	newEvents.add(folderInfo);
		        newVideoEvents.put(record.devName, files);
		    }
		}

		// Every record gets a name mapping, whether or not it produced an entry.
		newIdNameMap.put(record.id, record.devName);
	    }

	    // 所有的照片event
	    image = dataStore.imageDao.getLatestDownloaded();
	    if (image != null) {
            folderInfo = new FolderInfo();
            folderInfo.albumId = -10;
            folderInfo.coverFile = image;
            int imageNum = dataStore.imageDao.countDownloaded();
            folderInfo.fileNum = imageNum;
            if(folderInfo.fileNum>0)
            	newEvents.add(folderInfo);
        } else {
            folderInfo = new FolderInfo();
            folderInfo.albumId = -10;
            if (folderInfo.fileNum > 0)// 文件数量为0时，不显示
                newEvents.add(folderInfo);
        }
	    // 所有的视频event
	    video = dataStore.videoDao.queryLatestFinished();
	    if (video != null) {
	        folderInfo = new FolderInfo();
	        folderInfo.albumId = -20;
	        folderInfo.coverFile = video;
	        int videoNum = dataStore.videoDao.countFinished();
	        folderInfo.fileNum = videoNum;
	        if(folderInfo.fileNum>0)
	        	newEvents.add(folderInfo);
	    } else {
	        folderInfo = new FolderInfo();
	        folderInfo.albumId = -20;
	        if (folderInfo.fileNum > 0)// 文件数量为0时，不显示
	            newEvents.add(folderInfo);
	    }
	    
	    // Publishes from the background path as well, and onPostExecute then publishes the same
	    // collections again.
	    applyResults();
	    return true;
	}
		@Override
	protected void onPostExecute(Object result) {
	    applyResults();
	}
	// 用新加载的数据替换当前数据
	private void applyResults() {
	    // Fields are replaced by reference, so a list a caller already holds is not changed by a
	    // later reload.
	    eventList = newEvents;
	    imageEvents = newImageEvents;
	    videoEvents = newVideoEvents;
	    idNameMap = newIdNameMap;
	}
    };
    
    /**
     * The manager supplies every DAO the loader reads; nothing is loaded until refresh, clear,
     * getEvents(true) or reloadEvents is called.
     */
    public EventCache(MediaCacheManager manager) {
        this.dataStore = manager;
        this.paiyouqManager = MotionTrackManager.init();
    }
    
    @Override
    public void refresh() {
        reloadEvents();
    }
    
    @Override
    synchronized public void clear() {
        // Clearing means rebuilding from the DAOs, not emptying the collections.
        reloadEvents();
    }
    
    
	/**
	 * 获取所有的照片视频event
	 * @param keeploading 是否一定要重新加载
	 */
    public List<FolderInfo> getEvents(boolean keeploading) {
       // With false, the last published list comes back unchanged; with true a reload starts
       // first.
       if(keeploading)
           reloadEvents();
	    return eventList;
    }
    
    /**
     * 重新加载所有的照片视频event
     */
    public List<FolderInfo> reloadEvents() {
	asyncLoader.execute(null);
	// The result is the previously published list unless execute finished the load before
	// returning.
	return eventList;
}
    
    /**
     * 获取指定设备的照片视频event
     * @return FolderInfo，无记录时为null
     */
    public FolderInfo findEventFor(Device device){
    	// Records are looked up by the device's bssid, and only the first match is used.
    	List<AlbumRegistry> records = dataStore.recordDao.queryByDeviceName(device.bssid);
    	FolderInfo folderInfo = null;
		if (!records.isEmpty()) {
		    AlbumRegistry record = records.get(0);
		    // Once a record matches, a FolderInfo is returned even if the album has no image and
		    // no active video, with its fields left at their defaults. Null is returned only when
		    // no record matches.
		    folderInfo = new FolderInfo();

		    // 照片event
		    ImageFile image = dataStore.imageDao.getLatestByAlbum(record.id);
		    // The same photo-first rule as the loader applies, but there is no fileNum > 0 filter
		    // here.
		    if (image != null) {
			folderInfo.albumId = record.id;
			folderInfo.coverFile = image;
			int videoNum = dataStore.videoDao.countActiveByAlbum(record.id);
			int imageNum = dataStore.imageDao.countByAlbum(record.id);
			folderInfo.fileNum = imageNum+videoNum;
		    } else {
			// 视频event
			VideoFile video = dataStore.videoDao.queryLatestActiveByAlbum(record.id);
			if (video != null) {
				folderInfo.albumId = record.id;
				folderInfo.coverFile = video;
				folderInfo.fileNum = dataStore.videoDao.countActiveByAlbum(record.id);
			    }
		    }
		}
		return folderInfo;
    }
}
