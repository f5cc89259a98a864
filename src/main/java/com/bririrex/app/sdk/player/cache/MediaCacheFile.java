/*
 * Keeps one remote media file cached on disk under the MD5 of its URL and serves it to a local
 * socket while it downloads. Downloaded byte ranges are Split intervals kept sorted by start:
 * startDownload picks a gap with allocateSplit and fetches it with an HTTP Range request, and
 * downloadSplit writes it in place, merges neighbours and chains on to the next gap.
 * streamToSocket reads the same file, polling isDataReady until its bytes are written. splitsLock
 * guards the split list, downloadLock allows one download chain per file, and fileReady wakes
 * readers once the file is sized.
 */
package com.bririrex.app.sdk.player.cache;

import android.util.Log;

import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.Md5Utils;
import com.bririrex.app.sdk.utils.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 *视频/音频缓存文件
 */
public class MediaCacheFile{
	/** 所有分块情况 */
	protected List<Split> splits = new LinkedList<Split>();
	/** 文件缓存完成 */
	public boolean complete = false;
	/** 是否请求停止下载 */
	public volatile boolean stopRequested = false;
	/**是否正在下载*/
	public volatile boolean downloading = false;
	/** 文件本地缓存路径 */
	public File file;
	/** 原始文件url */
	public String url;
	/** 原始文件总大小 */
	public long fileSize = 0;

	/**
	 * Used to re-register this file when a download chain ends and to prefetch the next source
	 * near the end of playback.
	 */
	private MediaCacheManager manager = null;
	/** 等待写入 */
	private Object fileReady = new Object();
	/**下载同步锁*/
	private Object downloadLock = new Object();
	/**分块列表同步锁*/
	private final Object splitsLock = new Object();
	/**
	 * Set once per streamToSocket call so the prefetch of the next source runs at most once per
	 * stream; reset in its finally block.
	 */
	private boolean preloadTriggered = false;
	
	/**
	 * A byte interval [start, end) of the file; written is the absolute position reached so far,
	 * from start up to end. Ordering by start is what allocateSplit and mergeSplits rely on.
	 */
	class Split implements Comparable {
		/** 开始位置 */
		long start = 0;
		/** 已完成大小 */
		long written = 0;
		/** 结束位置 */
		long end = 0;
		/**
		 * 比较开始位置
		 * @param o
		 * @return
		 */
		public int compareTo(Object o) {
			return compareStart((Split) o);
		}
		/**
		 * 比较开始位置
		 * @param val
		 * @return
		 */
		public int compareStart(Split val) {
			if(val.start > start)
				return -1;
			else if(val.start < start)
				return 1;
			else
				return 0;
		}
	}

	public MediaCacheFile(String cacheDir, String url, long fileSize, MediaCacheManager manager) throws IOException {
		// The file name depends only on the exact URL string, so the same URL always maps to the
		// same path, and equals and hashCode compare only this path.
		file = new File(cacheDir, Md5Utils.md5(url));

		this.fileSize = fileSize;
		this.url = url;
		this.manager = manager;

		Logger.info("CacheFile", "created new cache file:" + file.getCanonicalPath() + ",size:" + this.fileSize);
	}
	/**
	 * 文件缓存完成
	 * @return
	 */
	private boolean isComplete() {
		// Complete only when merging has left one split that starts at 0 and reaches fileSize.
		if(splits.size() == 1 && splits.get(0).start == 0 && splits.get(0).end == fileSize)
			return true;
		return false;
	}
	/**
	 * 分块分配
	 * @param pos
	 * @return
	 */
	private Split allocateSplit(long pos) {
		// Needs splits sorted by start and the caller holding splitsLock. Example with fileSize
		// 1000 and splits [0,100),[300,1000): pos 50 falls in the first split, so it recurses at
		// 100, which lies before 300 and yields [100,300); pos 350 falls in a split that ends at
		// fileSize and yields null.
		Split split = null;
		for(int i = 0; i < splits.size(); i++) {
			Split curSplit = splits.get(i);

			if(pos < curSplit.start) {
				// 直接分配新块,小于最小块开始
				split = new Split();

				split.start = pos;
				split.written = pos;
				split.end = curSplit.start;
				splits.add(i, split);

				return split;
			}else if(pos >= curSplit.start && pos < curSplit.end) {
				// Membership is tested against end, not written, so a range already assigned to a
				// split is never assigned twice.
				if(curSplit.end == fileSize) {
					return null;
				}else {
					return allocateSplit(curSplit.end);
				}
			}
		}

		// 需要新位置写入块
		if(splits.size() > 0){
			if(pos < fileSize){
				split = new Split();
				split.start = pos;
				split.written = pos;
				split.end = fileSize;
				splits.add(split);
			}
		}else{
			// With an empty list a split from pos to fileSize is created for any pos.
			split = new Split();
			split.start = pos;
			split.written = pos;
			split.end = fileSize;
			splits.add(split);
		}

		return split;
	}
	
	private void logSplits(List<Split> src){
		Log.v("CacheFile","-------------------------");
		int i = 0;
		for(Split split: src){
			Log.v("CacheFile",i+"----"+split.start+"/"+ split.written+"/"+split.end);
			i++;
		}
		Log.v("CacheFile","-------------------------");
	}
	/**
	 * 开始指定下载分块
	 * @param pos
	 */
	public void startDownload(long pos) {
		synchronized (downloadLock) {
			// Returns early only when both flags are set; otherwise allocateSplit decides whether
			// anything is left.
			if (complete && downloading) {
				Log.d("CacheFile", "all down or is downing.");
				return;
			}
			Split split;
			synchronized (splitsLock) {
				split = allocateSplit(pos);
			}
			if (split == null) {
				Logger.error("CacheFile", "nothing need to be downed in file:" + url);
				return;
			}
			long startPos = split.start;
			long endPos = split.end;
			Log.d("CacheFile", "start download,startPos:" + startPos + "/endpos:" + endPos + "/" + fileSize + "---request pos:" + pos);
			if (startPos < 0) {
				return;
			}
			// Set before the request so stopDownload waits on this chain even while it is still
			// connecting.
			downloading = true;
			HttpURLConnection conn = null;
			try {
				URL urlObj = new URL(url);

				conn = (HttpURLConnection) urlObj.openConnection();
				// Both timeouts are 10240 ms.
				conn.setConnectTimeout(1024 * 10);
				conn.setReadTimeout(1024 * 10);

				conn.setRequestMethod("GET");
				conn.setRequestProperty("Accept", "*/*");
				conn.setRequestProperty("Referer", urlObj.toString());
				conn.setRequestProperty("Charset", "UTF-8");

				// HTTP ranges include their last byte, so [100,300) is requested as bytes=100-299.
				conn.setRequestProperty("Range", "bytes=" + startPos + "-" + (endPos - 1));
				conn.setRequestProperty("Connection", "keep-alive");
				Log.d("CacheFile", "download http input stream.");
				// A response other than 206 would carry the body from byte 0, which would then be
				// written at split.start; it is accepted only for a split starting at 0.
				if (startPos > 0 && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					throw new IOException("range not honoured, code:" + conn.getResponseCode());
				}
				downloadSplit(conn.getInputStream(), split);
			}catch (Exception e) {
				Logger.error("CacheFile", e);
				synchronized (splitsLock) {
					// A split that received no bytes is dropped so its range becomes a gap again;
					// a partly written split keeps its bytes.
					if (split.written == split.start) {
						splits.remove(split);
					}
				}
			}finally{
				// Cleared in finally so stopDownload's wait loop ends even after a failure.
				downloading = false;
				if (conn != null){
					conn.disconnect();
				}
			}
		}
	}
	/**
	 * 开始下载分块内容
	 * @param stream
	 * @param split
	 */
	private void downloadSplit(InputStream stream, Split split) {
		RandomAccessFile fileSaver = null;
		// Clears any earlier stop request, so only a stop made after this point halts this split.
		stopRequested = false;
		byte[] buff = new byte[1024*1024];
		int readsize = 0;
		try {
			fileSaver = new RandomAccessFile(file, "rw");
			// 预设临时文件大小
			fileSaver.setLength(fileSize);
			// The file is sized to fileSize before readers are woken, so a reader can seek to any
			// position inside it.
			synchronized (fileReady) {
				// 表示文件已经可用了
				fileReady.notifyAll();
			}
			fileSaver.seek(split.start);
			Log.v("CacheFile", "down seekPos:" + split.start);
			// Ends at end of stream, on a stop request or on an IOException; the stop flag is
			// checked again after a blocking read so no further bytes are written.
			while (!stopRequested && (readsize = stream.read(buff, 0, buff.length)) != -1) {
				if(stopRequested){
					break;
				}
				fileSaver.write(buff, 0, readsize);
				split.written += readsize;
				Log.v("CacheFile", "write pos:" + split.written+",file point:"+fileSaver.getFilePointer());
			}
		}catch (IOException e) {
			Logger.error("CacheFile", e);
		}finally{
			Log.v("CacheFile", "download end seekPos.");
			// The split shrinks to what was actually written, so an unfinished tail becomes a gap
			// for allocateSplit; [100,300) stopped at 180 becomes [100,180).
			if(split.written > fileSize){
				split.written = fileSize;
			}
			split.end = split.written;
			// 合并碎片
			synchronized (splitsLock) {
				mergeSplits();
			}
			IoUtils.closeQuietly(fileSaver);
			IoUtils.closeQuietly(stream);

			// Recursion runs while still holding downloadLock, so one thread keeps filling the
			// next gap until stopped or complete; at the end of the file it goes on from 0, so a
			// head skipped by a later start is fetched too.
			if(!stopRequested && !complete){
				Log.v("CacheFile", "start to download next split.");
				startDownload(split.end < fileSize ? split.end : 0);
			}else{
				// Re-registers the file so the manager can find and clear it once the chain has
				// ended.
				manager.register(this);
				Log.v("CacheFile", "end download.");
			}
		}
	}
	/**
	 * 合并所有临时文件分块
	 */
	private void mergeSplits() {
		// Caller holds splitsLock. Example: [0,100),[100,250),[400,1000) becomes
		// [0,250),[400,1000), and the merged split's written is set to the absorbed split's end.
		Collections.sort(splits);

		List<Split> merged = new ArrayList<MediaCacheFile.Split>();
		for(int i=0; i<splits.size(); i++) {
			Split curSplit = splits.get(i);

			if( i==0 ) {
				merged.add(curSplit);
			}else {
				// 与前一块相链
				Split lastSplit = merged.get(merged.size()-1);
				if(lastSplit.end == curSplit.start) {
					lastSplit.end = curSplit.end;
					lastSplit.written = curSplit.end;
				}
				else {
					merged.add(curSplit);
				}
			}
		}

		// An empty list is left unchanged.
		if(merged.size() > 0)
			splits = merged;
		// Recomputed after every merge, which is what ends the download chain.
		complete = isComplete();
	}

	/**
	 * 判断 startPos 所在分块是否已下载至文件末尾
	 * @param startPos
	 * @return
	 */
	private boolean isCached(long startPos) {
		// True only when the split holding startPos has been written all the way to fileSize, so a
		// partly cached range still starts a new download.
		synchronized (splitsLock) {
		logSplits(splits);
		for(Split split: splits) {
			if(startPos >= split.start && startPos < split.written && split.written == fileSize) {
				return true;
			}
		}
		return false;
		}
	}
	
	/**
	 * 判断 startPos~startPos+size内容是否已经准备好
	 * @param startPos
	 * @param size
	 * @return
	 */
	private boolean isDataReady(long startPos,int size) {
		// Example with fileSize 1000, split [0,500) written to 500 and [500,1000) written to 700:
		// startPos 480 with size 100 misses the first check, since 580 > 500, but the first split
		// is full and the adjacent next one has reached 580, so it returns true. Only one
		// following split is examined.
		synchronized (splitsLock) {
		logSplits(splits);
		int i = 0;
		for(Split split: splits) {
			if(startPos >= split.start && startPos < split.written) {
				if(startPos + size <= split.written || split.written == fileSize) {
					Log.v("CacheFile","true split:"+split.start+"/"+split.written+"-----startPos:"+startPos+",end:"+(startPos + size));
					return true;
				}//当包含下一个后在允许播放范围内
				else if(split.written == split.end && i < splits.size()-1 && splits.get(i+1).start == split.end 
						&& (startPos + size <= splits.get(i+1).written || splits.get(i+1).written == fileSize)){
					Log.v("CacheFile","true split:"+split.start+"/"+split.written+"-----startPos:"+startPos+",end:"+(startPos + size));
					return true;
				}
			}
			i++;
		}
		}
		// A position at or past fileSize counts as ready so the reader's next read returns -1 and
		// its loop ends.
		if(startPos >= fileSize){
			Log.v("CacheFile","file read end,startPos:"+startPos+",filesize:"+fileSize);
			return true;
		}else{
			Log.v("CacheFile","false :-----startPos:"+startPos+",end:"+(startPos + size));
		}
		return false;
	}

	/**
	 * 输出文件内容 至数据流
	 * @param socket
	 * @param pos
	 */
	public void streamToSocket(final Socket socket, final long pos) {
		// 调整缓冲块,从pos
		if(!isCached(pos)) {
			Log.d("CacheFile", "start Read ,need down data ,pos:"+pos);
			// Runs on the executor so the reader is not blocked; stopDownload ends the running
			// chain, then startDownload waits for downloadLock and begins at pos.
			MediaCacheManager.getInstance().executor.execute(new Runnable() {
				@Override
				public void run() {
					stopDownload();
					startDownload(pos);
				}
			});
		}// 线开始读数据
		Log.d("CacheFile", "start Read Data,pos:"+pos);
		RandomAccessFile fileInput = null;
		OutputStream output = null;
		int readsize = 0;
		try {
			// 等待缓冲文件可用
			synchronized (fileReady) {
				// Waits at most 15 seconds, and only while the file has not been created yet.
				if (!file.exists()) {
					try {
						fileReady.wait(15000);
					} catch (InterruptedException e) {
					}
				}
			}
			fileInput = new RandomAccessFile(file, "r");
			fileInput.seek(pos);
			output = socket.getOutputStream();
			final int buffersize = 20 * 1024;
			byte[] buff = new byte[buffersize];
			long allSend = 0;
			// 检查时间
			int waitTime = 0;
			boolean checkTimeOut = true;
			// Each miss sleeps 20 ms; 500 consecutive misses, about 10 seconds, or a closed socket
			// end the stream, and any ready check resets the count.
			while(checkTimeOut){
				if(!isDataReady(pos+allSend,buffersize)){
					Log.v("CacheFile", "data is not ready");
					ThreadUtil.sleep(20);
					waitTime++;
					if(waitTime < 500&&!socket.isClosed()){
						continue;
					}
					Log.v("CacheFile", "data check time out or socket is closed.: " + waitTime);
					break;
				}else{
					waitTime = 0;
				}
				if(-1 == (readsize = fileInput.read(buff, 0, buffersize))){
					Log.v("CacheFile", "read data from file error -1.");
					break;
				}
				allSend += readsize;
				Log.v("CacheFile", "rsp player size:" + allSend+",file point:"+fileInput.getFilePointer());
				output.write(buff, 0, readsize);
				// Flushes only when allSend is an exact multiple of 40 KiB, which holds while
				// every read has filled the buffer.
				if(allSend % (buffersize * 2) == 0){
					output.flush();
				}
				// Starts the prefetch of the next source once, when fewer than 10 MiB remain and
				// no download is running.
				if(!downloading&&!preloadTriggered && (fileSize - fileInput.getFilePointer() < 10*1024*1024)){
					preloadTriggered = true;
					MediaCacheManager.getInstance().executor.execute(new Runnable() {
						public void run() {
							Log.v("", "pre download ....");
							manager.preDownloadNext(MediaCacheFile.this);
						}
					});
				}
			}
		} catch (IOException e) {
			Logger.error("CacheFile", e);
		}finally{
			IoUtils.closeQuietly(output);
			IoUtils.closeQuietly(fileInput);
			preloadTriggered = false;
			Log.d("CacheFile", "end Read Data,pos:"+pos);
		}
	}
	/**
	 * 停止下载
	 */
	public synchronized void stopDownload(){
		Logger.info("", "download stopped start.");
		stopRequested = true;
		int waitTime = 1024*5;
		while(downloading){
			stopRequested = true;
			if(waitTime > 0){
				ThreadUtil.sleep(500);
				waitTime-=500;
			}else{
				break;
			}
		}
		Logger.info("", "download stopped end.");
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MediaCacheFile other = (MediaCacheFile) obj;
		if (file == null) {
			if (other.file != null)
				return false;
		} else if (!file.equals(other.file))
			return false;
		return true;
	}

}
