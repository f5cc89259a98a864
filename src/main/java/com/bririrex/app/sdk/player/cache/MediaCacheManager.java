/*
 * A single shared manager owning the cache directory, the set of MediaCacheFile objects and the
 * executor for background downloads. getOrCreate looks a file up by exact URL or creates one, and
 * makes it current after stopping the previous file's download. preDownloadNext, called by a
 * streaming file near its end, finds the following entry in sources, sizes it over HTTP and
 * downloads it from byte 0. clearCache stops the current download and deletes every registered
 * file.
 */
package com.bririrex.app.sdk.player.cache;

import android.util.Log;

import com.bririrex.app.sdk.player.MediaInfo;
import com.bririrex.app.sdk.player.PlayerConfig;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *视频/音频缓存管理
 */
public class MediaCacheManager{
	private static MediaCacheManager instance ;
	/**
	 * A HashSet, so duplicates are decided by MediaCacheFile equality, which compares cache paths.
	 */
	protected Set<MediaCacheFile> cacheFiles = new HashSet<MediaCacheFile>();
	private String cacheDir;
	/** 当前播放文件 */
	private MediaCacheFile currentFile;
	//视频列表
	private List<? extends MediaInfo> sources;
	public ThreadPoolExecutor executor;
	
	private MediaCacheManager(){
		// The directory is created when getInstance first builds the instance.
		cacheDir = PlayerConfig.getCachePath() +  "cache/";
		FileUtils.createDir(cacheDir);
	}
    public void setSources(List<? extends MediaInfo> sources) {
		this.sources = sources;
	}
	public static MediaCacheManager getInstance(){
		// Locking on the class keeps two threads from each creating an instance.
		synchronized(MediaCacheManager.class){
			if(instance == null){
				instance = new MediaCacheManager();
			}
		}
		return instance;
	}
	public void initExecutor(){
		if(executor == null){
			// executor stays null until this runs, and the files reach it through getInstance.
			// With an unbounded queue the pool does not grow past its four core threads; extra
			// tasks wait in the queue.
			executor = new ThreadPoolExecutor(4,8,0,TimeUnit.MILLISECONDS ,new LinkedBlockingQueue<Runnable>());
		}
	}

	/**
	 * Returns null if creating a new file failed, as switchFile swallows the IOException and
	 * register skips null.
	 */
	public synchronized MediaCacheFile getOrCreate(String url,long fileSize) {
		Logger.info("HttpMediaFileCacheMgr", "getOrCreateCacheFile file:" + url);
		MediaCacheFile cacheFile = null;
		for(MediaCacheFile file: cacheFiles) {
			// Lookup is by the exact URL, as the cache file name is the MD5 of the exact
			// URL string.
			if(file.url.equals(url)) {
				cacheFile = file;
				Logger.info("HttpMediaFileCacheMgr", "find cached file:" + url);
				break;
			}
		}
		if(cacheFile == null) {
			cacheFile = switchFile(url, fileSize);
			register(cacheFile);
		}

		// 切换文件
		if(currentFile != null) {
			currentFile.stopDownload();
		}
		currentFile = cacheFile;
		return currentFile;
	}

	public synchronized MediaCacheFile getCurrent() {
		return currentFile;
	}
	/**
	 * 将原有文件移入缓存并创建新文件
	 * @param url
	 * @param fileSize
	 * @return
	 */
	private MediaCacheFile switchFile(String url, long fileSize) {
		// Called with the manager's monitor held. Moves the old current file into the set, stops
		// its download, then makes the new file current.
		MediaCacheFile file = null;
		if(currentFile != null) {
			cacheFiles.add(currentFile);
			currentFile.stopDownload();
		}
		try {
			file = createFile(url, fileSize);
			currentFile = file;
		} catch (IOException e) {
		}
		return file;
	}
	/**
	 * 注册缓存文件
	 * @param mediaCacheFile
	 */
	public void register(MediaCacheFile mediaCacheFile){
		if(mediaCacheFile != null){
			cacheFiles.add(mediaCacheFile);
		}
	}
	/**
	 * Nulling the field lets initExecutor build a new pool; shutdown still runs tasks already
	 * queued.
	 */
	public void shutdownExecutor(){
		if(executor != null){
			executor.purge();
			executor.shutdown();
			executor = null;
		}
	}
	/**
	 * 预下载 下一个
	 * @param curCacheFile
	 */
	public void preDownloadNext(MediaCacheFile curCacheFile){
		// The current file's URL, via FileUtils.getFileName, is compared case-insensitively with
		// each source's url; the next URL is the current URL's parent path plus "/" plus the
		// following source's url. The last source, or a URL that matches no source, starts
		// nothing.
		int allSize = 0;
		String playUrl = FileUtils.getFileName(curCacheFile.url);
		if(sources != null){
			allSize = sources.size();
		}else{
			return;
		}
		for(int i = 0;i < allSize;i++){
			if(sources.get(i).url.equalsIgnoreCase(playUrl)) {
				if(i +1 < allSize){
					int nextVideoIndex = i+1;
					String nextUrl = FileUtils.getParentPath(curCacheFile.url) + "/" + sources.get(nextVideoIndex).url;
					long nextSize = fetchFileSize(nextUrl);
					Log.v("HttpMediaFileCacheMgr","the file size is :"+nextSize);
					if(nextSize > 0){
						// The currently playing file keeps priority, so the prefetch is skipped
						// while it is downloading.
						if(currentFile != null && currentFile.downloading){ //优先处理当前文件流
							return;
						}
						// getOrCreate makes the next file current and stops the previous current
						// file's download.
						MediaCacheFile nextCacheFile = getOrCreate(nextUrl,nextSize);
						if(nextCacheFile != null && !nextCacheFile.downloading){
							nextCacheFile.startDownload(0);
						}
					}
				}
				break;
			}
		}
	}
	/**
	 * 获取文件大小
	 * @param url
	 * @return
	 */
	private long fetchFileSize(String url){
		// Returns -1 on failure or an unknown length, and also for lengths above Integer.MAX_VALUE
		// because getContentLength returns an int. The GET is disconnected after its headers are
		// read.
		URL urlObj;
		HttpURLConnection conn = null;
		long fileSize = -1;
		try {
			urlObj = new URL(url);
			conn = (HttpURLConnection) urlObj.openConnection();
			conn.setConnectTimeout(10240);
			conn.setReadTimeout(10240);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("Referer", urlObj.toString());
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)"); 
			conn.setRequestProperty("Connection", "Keep-Alive");
			fileSize = conn.getContentLength();//获取文件大小
		} catch (Exception e) {
			Logger.error("HttpMediaFileCacheMgr", e);
		}finally{
			if (conn != null)
				conn.disconnect();
		}
		return fileSize;
	}
	/**
	 * 清除缓存 
	 */
	public synchronized void clearCache() {
		// The download is stopped before its file is deleted.
		if(currentFile != null) {
			currentFile.stopDownload();
		}
		for(MediaCacheFile file: cacheFiles) {
			// An exception on one file is logged and the remaining files are still deleted.
			try {
				FileUtils.deleteFile(file.file.getCanonicalPath());
			} catch (Exception e) {
				Logger.error("HttpMediaFileCacheMgr", e);
			}
		}
		// currentFile itself is kept, so getCurrent still returns it after clearing.
		cacheFiles.clear();
	}
	private MediaCacheFile createFile(String url, long fileSize) throws IOException {
		MediaCacheFile file = new MediaCacheFile(cacheDir, url, fileSize, this);
		return file;
	}
}
