/*
 * Keeps the download queues for one camera's card files and runs the background tasks that hand
 * those files to a DownloadHandler. updateFiles records newly reported files in the DAOs and in
 * allFiles, fills the queues and calls startDownloadThread. That call starts one round task
 * running doAutoDownload, which spawns separate image and video worker tasks for as long as
 * canDownload holds. Files leave the queues through detachFiles, which also raises the handler's
 * cancel flag when the file is its current task and recounts remoteFileNum. listLock guards
 * allFiles and the queues, while the videoDownloading, imageDownloading and threadRunning flags
 * coordinate the tasks and the DownloadCallback notices.
 */
package com.bririrex.app.sdk.bz.cache;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.task.Task;
import com.bririrex.app.sdk.bz.cache.model.AlbumRegistry;
import com.bririrex.app.sdk.bz.cache.model.DownloadProgress;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.hardware.CapabilityListener;
import com.bririrex.app.sdk.bz.device2.VNetworkInfo;
import com.bririrex.app.sdk.command.CameraCommand;
import com.bririrex.app.sdk.command.RemoteOptor;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * 描述：设备相册下载管理类，每个设备一个管理器
 */
public class DeviceDownloadMgr implements CapabilityListener, MsgListener {
    /**
     * Notified from setCallback and from the onFinish of the round and worker tasks, only while a
     * callback is set.
     */
    public interface DownloadCallback {
        void onVideoFinished();
        void onImageFinished();
        void onRoundFinished();
    }

    /**
     * Supplies imageDao and videoDao, event dispatch, recordIndex and the downloadManager map that
     * isOtherDeviceDownloading scans.
     */
    private MediaCacheManager owner;
	/**
	 * Gate read by canDownload. startDownloadThread sets it true; reset, pauseAll and
	 * onUploadStateChanged set it false.
	 */
	private boolean enabled = false;
	/**
	 * True while a round task started by startDownloadThread is alive. syncFiles returns early
	 * while it is set.
	 */
	protected boolean threadRunning = false;

	protected final Device device;
	protected final int deviceId;
	/**
	 * Each of these two flags is true while a worker task of that kind is alive. doAutoDownload
	 * starts a worker only when its flag is false, and other managers read videoDownloading
	 * through isOtherDeviceDownloading.
	 */
	private boolean videoDownloading = false;
    private boolean imageDownloading = false;
	/**
	 * setCallback sets this. destroy, onUploadStateChanged and onDeviceSelected clear it. While it
	 * is set, updateFiles skips its closing startDownloadThread call.
	 */
	private boolean lockVideoDownloading = false;//true 是锁相机下载，false 是解锁

	/**
	 * Performs the transfers. This class stops the current transfer by setting cancelled for
	 * videos and thumbCancelled for other files.
	 */
	protected DownloadHandler handler;
	/**
	 * listLock guards allFiles and the three queues; threadLock only makes the check-and-start of
	 * a round atomic.
	 */
	private Object listLock = new Object();
	private Object threadLock = new Object();

	/**
	 * Every file known for this device, queued or not. rebuildQueues and updateFiles refill the
	 * queues from it, and files leave it only through detachFiles with isForce true.
	 */
	private HashSet<FileItem> allFiles = new HashSet<FileItem>();

	private ArrayList<FileItem> imageList = new ArrayList<FileItem>();
	private ArrayList<FileItem> videoList = new ArrayList<FileItem>();
	/**
	 * Videos of type 3. The video worker always takes their head before anything in videoList.
	 */
	private ArrayList<FileItem> prioritizedVideos = new ArrayList<FileItem>();
	private DownloadProgress downloadStats = new DownloadProgress();
	
	private DownloadCallback callback;

	/**
	 * Files kept out of the queues whenever rebuildQueues or updateFiles refills them;
	 * onUploadStateChanged empties it.
	 */
	private HashSet<FileItem> pausedFiles = new HashSet<>();

	/**
	 * Registers for network events and for three device message codes handled in onMessage;
	 * release undoes every one of these registrations.
	 */
	public DeviceDownloadMgr(MediaCacheManager owner, Device device, int id, Task notify) {
        this.owner = owner;
        this.device = device;
		deviceId = id;
		handler = new DownloadHandler(owner, this, device, id, notify);
		SdkCore.getInstance().phoneMgr.networkManager.addListener(this);
		SdkCore.getInstance().deviceMgr.register(263169, this);
		SdkCore.getInstance().deviceMgr.register(263170, this);
		SdkCore.getInstance().deviceMgr.register(263171, this);
	}

	public void reset() {
		// listLock is reentrant, so detachFiles can take it again inside. detachFiles may set
		// cancelled or thumbCancelled, and the handler flags are cleared again right after it.
		synchronized (listLock) {
			detachFiles(allFiles, true);
			setEnabled(false);
			handler.thumbsPending = false;
			handler.thumbCancelled = false;
			handler.cancelled = false;
			handler.pendingThumbs.clear();
		}
	}

	public void destroy() {
		// Drops the callback and the camera lock, then rebuildQueues refills the queues from
		// allFiles and tries to start a round.
		clearCallback();
		lockVideoDownloading = false;
		handler.queueThumbnails(null);
		rebuildQueues();
	}

	public void release() {
        // Undoes the constructor's registrations, then pauseAll empties the queues and raises both
        // cancel flags.
        SdkCore.getInstance().phoneMgr.networkManager.removeListener(this);
		SdkCore.getInstance().deviceMgr.unregister(263169, this);
		SdkCore.getInstance().deviceMgr.unregister(263170, this);
		SdkCore.getInstance().deviceMgr.unregister(263171, this);
		clearCallback();
		pauseAll();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * 把files移出队列，删除对应的数据库记录，并删除设备上可下载类型的文件
	 *
	 * @param files
	 */
	public void addFiles(List<FileItem> files) {
		// Files are force-detached, so they also leave allFiles. Database rows are deleted only
		// when type is not 0. Device deletion of downloadable files runs later, outside listLock,
		// with deleteFromDb false, since the rows were already handled here.
		if (files == null || files.isEmpty())
			return;
		ArrayList<FileItem> notDownedLit = new ArrayList<FileItem>();
		synchronized (listLock) {
			detachFiles(files, true);
			for (FileItem fileInfo : files) {
				if (isDownloadable(fileInfo)) {
					notDownedLit.add(fileInfo);
				}
				if (fileInfo.isVideo()) {
					if (handler.isSameTask(fileInfo)) {
						handler.cancelled = true;
					}
                    if (fileInfo.type != 0)
						owner.videoDao.deleteByPath(fileInfo.localUrl);
				} else {
					if (handler.isSameTask(fileInfo)) {
						handler.thumbCancelled = true;
					}
                    if (fileInfo.type != 0)
						owner.imageDao.deleteByFilePath(fileInfo.localUrl);
				}
			}
		}
		// Returns at once for an empty list; otherwise deletion runs on a background task.
		deleteDeviceFiles(notDownedLit, false);
	}
	
	public void startDownloadThread(List<FileItem> downList, final long delayL) {
		// 按类型分列表入队列
		enqueueFiles(downList);
		setEnabled(true);
		//如果是视频下载，要把自动下载打断,
		if(downList !=null && !downList.isEmpty() && downList.get(0).isVideo() && downList.get(0).type == 3) {
			handler.cancelled = true;
		}

		Logger.verbose("DeviceDownloadMgr", "startDownloadThread(final int delay):" + System.currentTimeMillis());
		
		// Holding threadLock makes the test and set of threadRunning one step, so two callers
		// cannot start two rounds.
		synchronized (threadLock) {
			if (!threadRunning && canDownload()) {
				threadRunning = true;
				Logger.info("DeviceDownloadMgr", "start download remote file after delay " + delayL + " millisecond.");
				new NamedTask(device.bssid + "_download_thread") {
					@Override
					public void execute() {
						TimeUtils.sleep(delayL);
						owner.dispatch(197633, device);
						// Returns only once canDownload fails; onFinish then runs.
						doAutoDownload();
					}

					@Override
					protected void onFinish() {
						// onFinish clears threadRunning before it notifies. A later
						// startDownloadThread can then open a new round, and the callback test
						// sees the round as ended.
						threadRunning = false;
						owner.dispatch(197634, device);
						Logger.info("DeviceDownloadMgr", "one round download is finish.");
						if (!videoDownloading && callback != null) {
							callback.onRoundFinished();
						}
					}
				}.submit();
			}
		}
	}

	/**
	 * 重试次数达到3次后，把文件移出下载队列
	 * 
	 * @param fileInfo
	 */
	public void retryFile(FileItem fileInfo) {
		// sourceType is compared as a count here. At 2 nothing happens; at 3 or more the file is
		// unchecked and leaves the queues but stays in allFiles, so rebuildQueues can queue it
		// again with sourceType reset to 0.
		if (fileInfo.sourceType >= 3) {
			fileInfo.isCheck = false;
			ArrayList<FileItem> list = new ArrayList<FileItem>();
			list.add(fileInfo);
			detachFiles(list, false);
		}
	}

	public void onFileDownloaded(FileItem down) {
		// The finished file leaves both the queues and allFiles. Its device copy is deleted only
		// when it is downloadable and the global config does not keep device files.
		down.isCheck = false;
		ArrayList<FileItem> list = new ArrayList<FileItem>();
		list.add(down);
		detachFiles(list, true);
		if (isDownloadable(down) && !GlobalConfig.keepsDeviceFiles()) {
			deleteDeviceFiles(list, false);
		}
		// Super download is switched off once both video queues are empty after a video finishes,
		// unless the device keeps it.
		if (down.isVideo() && videoList.isEmpty() && prioritizedVideos.isEmpty() && !DeviceUtils.keepsSuperDownload(device)) {
			Logger.debug("DeviceDownloadMgr", "onDownOk video down finish, setSuperDownloadEnable false.");
			SdkCore.getInstance().deviceMgr.setSuperDownload(device, false);
		}
		
		SdkCore.getInstance().phoneMgr.downloadPolicy.checkAutoDownload();
	}

	/**
	 * 把文件移出下载队列（保留在文件列表中）
	 * 
	 * @param files
	 */
	public void dequeueFiles(List<FileItem> files) {
		// The files stay in allFiles, so a later rebuildQueues queues them again.
		detachFiles(files, false);
	}

	public void clearQueues() {
		// Only the queues are emptied; allFiles keeps every file.
		synchronized (listLock) {
			for (FileItem file : prioritizedVideos) {
				file.isCheck = false;
			}
			for (FileItem finfo : videoList) {
				finfo.isCheck = false;
			}
			for (FileItem finfo : imageList) {
				finfo.isCheck = false;
			}

			prioritizedVideos.clear();
			videoList.clear();
			imageList.clear();
		}
	}

	public void pauseAll() {
		// With enabled false, canDownload fails, so the worker loops end after their current pass,
		// and the two cancel flags stop the transfers in progress.
		clearQueues();
		setEnabled(false);
		handler.thumbCancelled = true;
		handler.cancelled = true;
	}

	/**
	 * 同步设备卡里的文件：删除卡里已不存在的本地记录，并删除设备上可下载类型的文件
	 * 
	 * @param serverFiles
	 *            取自SD card固件
	 */
	public void syncFiles(final Collection<FileItem> serverFiles) {
		// Syncing is skipped while a round task is alive.
		if (threadRunning) {
			return;
		}
		HashSet<FileItem> files = new HashSet<FileItem>();
		// The union of the known files and the card's files is the set records are checked
		// against; contains uses FileItem's equals and hashCode.
		synchronized (listLock) {
			files.addAll(allFiles);
			files.addAll(serverFiles);
		}

		ArrayList<FileItem> downList = new ArrayList<FileItem>();
		ArrayList<FileItem> datas = new ArrayList<FileItem>();
		// Records deleted in the app and not faved.
		datas.addAll(owner.imageDao.queryFavedByAlbum(deviceId));
		datas.addAll(owner.videoDao.queryFavedByAlbum((long) deviceId));
		for (FileItem scanFileItem : datas) {
			// Videos not yet downloaded are left on the card.
			if (scanFileItem.isVideo() && !scanFileItem.isHidden) {
				continue;
			}
			if (!files.contains(scanFileItem)) {
				scanFileItem.resetState();
				if (scanFileItem.isVideo()) {
					owner.videoDao.deleteByPath(scanFileItem.localUrl);
				} else {
					owner.imageDao.deleteByFilePath(scanFileItem.localUrl);
				}
			} else {
				// A record still present and downloadable is gathered for one deletion from the
				// device at the end.
				if (isDownloadable(scanFileItem)) {// 稍后统一从设备删除
					downList.add(scanFileItem);
				}
			}
		}

		boolean synNews = false;
		// Second pass: downloaded images and not-downloaded videos missing from the union have
		// their rows removed, and synNews records that counts changed.
		ArrayList<FileItem> localDatas = new ArrayList<FileItem>();
		localDatas.addAll(owner.imageDao.queryDownloadedByAlbum(deviceId));
		localDatas.addAll(owner.videoDao.queryNotDownloadedByAlbum(deviceId));
		for (FileItem localitem : localDatas) {
			if (!files.contains(localitem)) {
				localitem.resetState();
				if (localitem.isVideo()) {
					owner.videoDao.deleteByPath(localitem.localUrl);
				} else {
					owner.imageDao.deleteByFilePath(localitem.localUrl);
				}
				synNews = true;
			}
		}
		// 同步后图片或者视频的数量有更新
		if (synNews) {
			owner.recordIndex.reloadEvents();
			owner.dispatch(197893, null);
			// The remote count is undownloaded images plus pending videos for this album.
			device.remoteFileNum = owner.imageDao.countUndownloadedByAlbum(deviceId)
					+ owner.videoDao.countPendingByAlbum(deviceId);
			owner.dispatch(197892, device);
		}
		// deleteFromDb is true here, so rows are removed after a successful device delete.
		deleteDeviceFiles(downList, true);
	}

	/**
	 * 按类型分列表入队列
	 * 
	 * @param files
	 */
	private void enqueueFiles(List<FileItem> files) {
		if (files == null || files.size() == 0) {
			// A null or empty list queues nothing.
			return;
		}
		synchronized (listLock) {
			// Only the first file is queued when it is a type-3 video. For [v3a, v3b, img],
			// prioritizedVideos becomes [v3a], the other queues are empty, and all three join
			// allFiles without isCheck or sourceType being touched.
			if (files.get(0).isVideo() && files.get(0).type == 3) {//此类视频单独优先下载
				allFiles.addAll(files);
				videoList.clear();
				prioritizedVideos.clear();
				imageList.clear();
				prioritizedVideos.add(files.get(0));
				Collections.sort(videoList);
			}else {
				// Otherwise each file is marked checked with sourceType 0 and appended to its
				// queue unless already there; the sorts then order each queue by FileItem's
				// natural order.
				for (FileItem fileInfo : files) {
					if (!allFiles.contains(fileInfo))
						allFiles.add(fileInfo);
					fileInfo.isCheck = true;
					fileInfo.sourceType = 0;
					if (fileInfo.isVideo()) {
						if(fileInfo.type == 3) {
							if(!prioritizedVideos.contains(fileInfo)) {
								prioritizedVideos.add(fileInfo);
							}
						}else {
							if (!videoList.contains(fileInfo)) {
								videoList.add(fileInfo);
							}
						}
					} else {
						if (!imageList.contains(fileInfo))
							imageList.add(fileInfo);
					}
				}
				Collections.sort(videoList);
				Collections.sort(imageList);
				Collections.sort(prioritizedVideos);
			}
		}
	}

	public boolean isQueued(FileItem fileInfo) {
		// A null file is never reported as queued; otherwise the three queues are searched in
		// turn.
		if (fileInfo == null)
			return false;
		synchronized (listLock) {
			return prioritizedVideos.contains(fileInfo) || videoList.contains(fileInfo) || imageList.contains(fileInfo);
		}
	}

	/**
	 * The queues are cleared and then filled from allFiles under listLock. Paused files
	 * are left unchecked and are not queued. The call with an empty list then only restarts a
	 * round if canDownload holds.
	 */
	public void rebuildQueues() {
		synchronized (listLock) {
			videoList.clear();
			prioritizedVideos.clear();
			imageList.clear();
			for (FileItem fileInfo : allFiles) {
				if (pausedFiles.contains(fileInfo)) {
					fileInfo.isCheck = false;
					continue;
				}
				fileInfo.isCheck = true;
				fileInfo.sourceType = 0;
				if (fileInfo.isVideo()) {
					if(fileInfo.type == 3) {
						prioritizedVideos.add(fileInfo);
					}else {
						videoList.add(fileInfo);
					}
				} else {
					imageList.add(fileInfo);
				}
			}
			Collections.sort(videoList);
			Collections.sort(imageList);
			Collections.sort(prioritizedVideos);
		}
		// Passing an empty list also sets enabled to true, so a manager disabled by pauseAll or
		// reset can download again.
		startDownloadThread(new ArrayList<FileItem>(), 0l);
	}

	public void detachFiles(Collection<FileItem> files, boolean isForce) {
		// Every file is unchecked, and if it is the handler's current task the matching cancel
		// flag is raised. isForce also drops the files from allFiles, while the queues always lose
		// them.
		if (files == null)
			return;
		synchronized (listLock) {
			for (FileItem f : files) {
				f.isCheck = false;
				if (handler.isSameTask(f)) {
					if (f.isVideo()) {
						handler.cancelled = true;
					}else {
						handler.thumbCancelled = true;
					}
				}
			}
			if (isForce) {// 永久删除
				allFiles.removeAll(files);
			}
			// 删除队列
			imageList.removeAll(files);
			videoList.removeAll(files);
			prioritizedVideos.removeAll(files);
		}
		// The recount and dispatch run after the lock is released, even when files is empty.
		device.remoteFileNum = owner.imageDao.countUndownloadedByAlbum(AlbumRegistry.getIdByFile(device))
				+ owner.videoDao.countPendingByAlbum(AlbumRegistry.getIdByFile(device));
		owner.dispatch(197892, device);
	}

	/**
	 * 描述：删除设备上的文件
	 *
	 * @param fileInfos
	 * @param deleteFromDb 是否从数据库删除
	 */
	private void deleteDeviceFiles(final List<FileItem> fileInfos, final boolean deleteFromDb) {
		// A null or empty list sends no command.
		if(fileInfos == null || fileInfos.isEmpty()) {
			return;
		}
		// The task runs later, so it works on its own copy of the list.
		final List<FileItem> copy = new ArrayList<>();
		copy.addAll(fileInfos);
		new NamedTask("deleteDeviceFiles") {
			@Override
			public void execute() {
				// With localPort 0, one command deletes the whole list. Success force-detaches all
				// files, dispatches 198401 and optionally deletes rows; failure dispatches 198402.
				if (device.localPort == 0) {
					if (RemoteOptor.execute(device, CameraCommand.RES_EVENT_DEL, copy).faultNo == 0) {
						detachFiles(copy, true);
						owner.dispatch(198401, copy);
						if (deleteFromDb) {
							for (FileItem fileInfoFinal : copy) {
								if (fileInfoFinal.isVideo()) {
									owner.videoDao.deleteByPath(fileInfoFinal.localUrl);
								} else {
									owner.imageDao.deleteByFilePath(fileInfoFinal.localUrl);
								}
							}
						}
					} else {
						owner.dispatch(198402, copy);
					}
				} else if (device.localPort == 1) {
					ArrayList<FileItem> deleted = new ArrayList<FileItem>();
					for (FileItem fileInfoFinal : copy) {
						if (RemoteOptor.execute(device, CameraCommand.RES_EVENT_DEL, fileInfoFinal).faultNo == 0) {
							// Only files whose own delete succeeded are force-detached, in one
							// call after the loop.
							deleted.add(fileInfoFinal);
						}
					}
					if (!deleted.isEmpty()) {
						detachFiles(deleted, true);
					}
				}
			}
		}.submit();
	}

    private boolean canDownload() {
        // True only when the manager is enabled, the download policy allows it, the device is
        // connected, at least one queue has a file, and the device is either not on localPort 1 or
        // its module is not busy. An exception is logged and yields false.
        boolean result = false;
        try {
            result = enabled
                    && SdkCore.getInstance().phoneMgr.downloadPolicy.isDownloadAllowed()
                            && device.isConnected
					&& (!imageList.isEmpty() || !videoList.isEmpty() || !prioritizedVideos.isEmpty())
                    && ((device.localPort != 1)
                            || !device.deviceModuleState.busy);
        } catch (Exception e) {
            Logger.error("DeviceDownloadMgr", e);
        }
        return result;
    }

	@Override
	public boolean onMessage(int what, Object arg1) {
		// 263169 resets the manager and recounts; 263170 and 263171 trigger a query of the
		// device's files. false is returned for every code.
		switch (what) {
			case 263169:{
				reset();
				device.remoteFileNum = owner.imageDao.countUndownloadedByAlbum(AlbumRegistry.getIdByFile(device)) + owner.videoDao.countPendingByAlbum(AlbumRegistry.getIdByFile(device));
				owner.dispatch(197892, device);
				break;
			}
			case 263170:
			case 263171:
				// 由普通线程发送查询指令，避免阻塞消息处理
				new NamedTask("updateDownloadList") {
					@Override
					public void execute() {
						// Rear devices get the rear query command, all others the plain one.
						if (device.isRearDevice()) {
							RemoteOptor.execute(device, CameraCommand.RES_EVENT_QUERY_REAR, null);
						}else {
							RemoteOptor.execute(device, CameraCommand.RES_EVENT_QUERY, null);
						}
					}
				}.submit();
				break;
			default:
				break;
		}
        return false;
	}

	/**
	 * Whatever the argument, the camera lock is released, downloading is disabled, thumbsPending
	 * is cleared and every file is unpaused.
	 */
	@Override
	public void onUploadStateChanged(boolean arg0) {
		lockVideoDownloading = false;//解除锁相机
		setEnabled(false);
		handler.thumbsPending = false;
		pausedFiles.clear();
	}

	@Override
	public void onDecodeResult(VNetworkInfo result) {

	}

	@Override
	public void onDeviceSelected(Device paramDevice) {
		lockVideoDownloading = false;//解除锁相机
		// A null list queues nothing but sets enabled, and a round starts after 1000 ms only if
		// canDownload holds then.
		if(paramDevice!=null && paramDevice.isConnected) {
			startDownloadThread(null, 1000);
			handler.queueThumbnails(null);
		}
	}
	
	private boolean isOtherDeviceDownloading() {
		boolean isDowning = false;
		// Only child devices are checked. The result is true when another manager, for a different
		// child device, has a video worker alive, and doAutoDownload then starts no video worker.
		if (device != null && device.isChild()) {
			if (owner != null) {
				if (owner.downloadManager != null) {
					for (DeviceDownloadMgr otherDownMgr : owner.downloadManager.tasks.values()) {
						if(otherDownMgr == this) {
							continue;
						}
						if (otherDownMgr != null && !device.equals(otherDownMgr.device)) {
							if (otherDownMgr.device != null) {
								if (otherDownMgr.device.isChild()) {
									if (otherDownMgr.videoDownloading) {
										isDowning = true;
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		return isDowning;
	}

	public void setCallback(DownloadCallback callback) {
		// States already reached are reported at once: round end if neither a round nor a video
		// worker is alive, then video end and image end. pauseAll then stops the queues, and any
		// worker still alive reports again from its onFinish.
		lockVideoDownloading = true;//锁相机
		this.callback = callback;
		if (!threadRunning && !videoDownloading) {
			if (this.callback != null) {
				this.callback.onRoundFinished();
			}
		}
		if (!videoDownloading) {
			if (this.callback != null) {
				this.callback.onVideoFinished();
			}
		}
		if (!imageDownloading) {
			if (this.callback != null) {
				this.callback.onImageFinished();
			}
		}
		pauseAll();
	}

	public void clearCallback() {
		callback = null;
	}

	public void setFilesPaused(boolean paused, List<FileItem> files) {
		// A null list is ignored. Only the paused set changes here; the queues follow on the next
		// rebuildQueues or updateFiles.
		if (files == null) {
			return;
		}
		for (FileItem fileItem : files) {
			if (paused && !pausedFiles.contains(fileItem)) {
				pausedFiles.add(fileItem);
			} else if (!paused && pausedFiles.contains(fileItem)) {
				pausedFiles.remove(fileItem);
			}
		}
	}
	
	private boolean doAutoDownload() {
		Logger.verbose("DeviceDownloadMgr", "doAutoDownload():" + System.currentTimeMillis());
		// The loop ends only when canDownload fails, for instance once all queues are empty or
		// pauseAll has run.
		while(canDownload()) {
			// The 500 ms sleep only slows this pass; it does not skip it.
			if(videoDownloading || imageDownloading || isOtherDeviceDownloading()) {
				TimeUtils.sleep(500);
			}
			// On miniOne devices the thumbnail work must end first, then images download before
			// videos, one kind at a time.
			if (DeviceUtils.isMiniOne(device)) {
				Logger.debug("DeviceDownloadMgr","miniOne start download img, " +
						"isImageDowning = " + imageDownloading +
						", imageList.isEmpty() = " + imageList.isEmpty() +
						", handler.isDownThumbing = " + handler.thumbWorking);

				// 等待缩略图下载结束
				int waitDownThumbTime = 0;
				int sleepInterval = 300;
				while (handler != null && handler.thumbWorking) {
					TimeUtils.sleep(sleepInterval);
					waitDownThumbTime += sleepInterval;
					Logger.debug("DeviceDownloadMgr", "waitDownThumbTime = " + waitDownThumbTime);
				}

				if (!imageDownloading && !imageList.isEmpty()) {
					imageDownloading = true;
					new NamedTask ("doAutoDownload_img_thread"){
						@Override
						public void execute() {
							// The head is read, not removed. imageList is private, so the file
							// leaves only through a method of this class such as onFileDownloaded,
							// retryFile or clearQueues; until then each pass hands over the same
							// file again.
							while(!imageList.isEmpty() && canDownload()) {
								ImageFile file = null;
								synchronized (listLock) {
									if(!imageList.isEmpty()){
										file = (ImageFile) imageList.get(0);
									}
								}
								if(file != null){
									handler.downloadPhoto(file);
								}
								TimeUtils.sleep(100);
							}
						}
						@Override
						protected void onFinish() {
							// The flag is cleared before the callbacks run, so they see the image
							// worker as ended.
							imageDownloading = false;
							super.onFinish();
							if (!threadRunning && !videoDownloading) {
								if (callback != null) {
									callback.onRoundFinished();
								}
							}
							if (callback != null) {
								callback.onImageFinished();
							}

							//图片下载完成，通知下载视频
							Logger.debug("DeviceDownloadMgr", "miniOne start download video 11111");
							// The miniOne video worker is started only here, chained after the
							// image worker ends.
							if(!isOtherDeviceDownloading() && !videoDownloading && (!videoList.isEmpty() || !prioritizedVideos.isEmpty())) {
								videoDownloading = true;
								new NamedTask ("doAutoDownload_video_thread"){
									@Override
									public void execute() {
										while((!videoList.isEmpty() || !prioritizedVideos.isEmpty()) && canDownload()) {
											VideoFile videoFile = null;
											synchronized (listLock) {
												// Prioritized videos go first. When the state check
												// is required and the query returns that fault
												// number, 265478 is dispatched and the video is
												// dropped. continue then leaves the lock and tests
												// the loop condition again without sleeping.
												if(!prioritizedVideos.isEmpty()) {
													videoFile = (VideoFile) prioritizedVideos.get(0);
													if(GlobalConfig.needsDeviceStateCheck() &&
															SdkCore.getInstance().deviceMgr.queryDeviceState(device, true).faultNo == 1996488797) {
														SdkCore.getInstance().liveMgr.dispatch(265478, null);
														prioritizedVideos.remove(videoFile);
														continue;
													}
												}
												// Only when no prioritized video was taken does the
												// head of videoList serve.
												if(videoFile == null){
													if(!videoList.isEmpty()){
														videoFile = (VideoFile) videoList.get(0);
													}
												}
											}
											if(videoFile != null){
												handler.downloadVideo(videoFile);
											}
											TimeUtils.sleep(300);
										}
									}
									@Override
									protected void onFinish() {
										videoDownloading = false;
										super.onFinish();
										// Unlike the image worker, this reports a round end
										// without checking imageDownloading.
										if (!threadRunning) {
											if (callback != null) {
												callback.onRoundFinished();
											}
										}
										if (callback != null) {
											callback.onVideoFinished();
										}
									}
								}.submit();
							}
						}
					}.submit();
					continue;
				}
				Logger.debug("DeviceDownloadMgr", "miniOne start download video 22222");
				// Reached when no image worker was started on this pass: either one is already
				// running or imageList is empty.
				if(!isOtherDeviceDownloading() && !videoDownloading && (!videoList.isEmpty() || !prioritizedVideos.isEmpty())) {
					videoDownloading = true;
					new NamedTask ("doAutoDownload_video_thread"){
						@Override
						public void execute() {
							while((!videoList.isEmpty() || !prioritizedVideos.isEmpty()) && canDownload()) {
								VideoFile videoFile = null;
								synchronized (listLock) {
									if(!prioritizedVideos.isEmpty()) {
										videoFile = (VideoFile) prioritizedVideos.get(0);
										if(GlobalConfig.needsDeviceStateCheck() &&
								                SdkCore.getInstance().deviceMgr.queryDeviceState(device, true).faultNo == 1996488797) {
											SdkCore.getInstance().liveMgr.dispatch(265478, null);
											prioritizedVideos.remove(videoFile);
											continue;
										}
									}
									if(videoFile == null){
										if(!videoList.isEmpty()){
											videoFile = (VideoFile) videoList.get(0);
										}
									}
								}
								if(videoFile != null){
									handler.downloadVideo(videoFile);
								}
								TimeUtils.sleep(300);
							}
						}
						@Override
						protected void onFinish() {
							videoDownloading = false;
							super.onFinish();
							if (!threadRunning) {
								if (callback != null) {
									callback.onRoundFinished();
								}
							}
							if (callback != null) {
								callback.onVideoFinished();
							}
						}
					}.submit();
				}
				// Every miniOne pass ends here, so the code below runs only for other devices.
				continue;
			}

			// On other devices the video and image workers can run at the same time.
			if(!isOtherDeviceDownloading() && !videoDownloading && (!videoList.isEmpty() || !prioritizedVideos.isEmpty())) {
				videoDownloading = true;
				new NamedTask ("doAutoDownload_video_thread"){
					@Override
					public void execute() {
						while((!videoList.isEmpty() || !prioritizedVideos.isEmpty()) && canDownload()) {
							VideoFile videoFile = null;
							synchronized (listLock) {
								if(!prioritizedVideos.isEmpty()) {
									videoFile = (VideoFile) prioritizedVideos.get(0);
									if(GlobalConfig.needsDeviceStateCheck() &&
							                SdkCore.getInstance().deviceMgr.queryDeviceState(device, true).faultNo == 1996488797) {
										SdkCore.getInstance().liveMgr.dispatch(265478, null);
										prioritizedVideos.remove(videoFile);
										continue;
									}
								}
								if(videoFile == null){
									if(!videoList.isEmpty()){
										videoFile = (VideoFile) videoList.get(0);
									}
								}
							}
							if(videoFile != null){
								handler.downloadVideo(videoFile);
							}
							TimeUtils.sleep(300);
						}
					}
					@Override
					protected void onFinish() {
						videoDownloading = false;
						super.onFinish();
						if (!threadRunning) {
							if (callback != null) {
								callback.onRoundFinished();
							}
						}
						if (callback != null) {
							callback.onVideoFinished();
						}
					}
				}.submit();
			}

			// Same image worker as the miniOne one, but its onFinish starts no video worker.
			if(!imageDownloading && !imageList.isEmpty()) {
				imageDownloading = true;
				new NamedTask ("doAutoDownload_img_thread"){
					@Override
					public void execute() {
						while(!imageList.isEmpty() && canDownload()) {
							ImageFile file = null;
							synchronized (listLock) {
								if(!imageList.isEmpty()){
									file = (ImageFile) imageList.get(0);
								}
							}
							if(file != null){
								handler.downloadPhoto(file);
							}
							TimeUtils.sleep(100);
						}
					}
					@Override
					protected void onFinish() {
						imageDownloading = false;
						super.onFinish();
						if (!threadRunning && !videoDownloading) {
							if (callback != null) {
								callback.onRoundFinished();
							}
						}
						if (callback != null) {
							callback.onImageFinished();
						}

					}
				}.submit();
			}
		}
		// Always false.
		return false;
	}

	//是否是可下载类型
	private boolean isDownloadable(FileItem fileItem) {
		if (fileItem == null) {
			return false;
		}
		// Types 3 and 0 are never downloadable, and the Custom_NE variant makes no file
		// downloadable; any other type, e.g. 1, passes elsewhere.
		return fileItem.type != 3 && fileItem.type != 0
                && GlobalConfig.variant != GlobalConfig.AppVariant.Custom_NE;
	}
	
	public void updateFiles(List<FileItem> fileInfos, boolean isNotify, boolean is_right_now) {
		//是否直接下载，由文件自动下载标志决定
		Logger.debug("DeviceDownloadMgr", "updateFiles mDev.isAutoDown = "+device.isAutoDown);
		// isAutoDown is computed once and becomes the isCheck value of every newly added file.
		boolean isAutoDown = device.isAutoDown ? SdkCore.getInstance().phoneMgr.downloadPolicy.checkAutoDownload() : false;
		synchronized (listLock) {
			for (FileItem fileInfo : fileInfos) {
				// 检查缓存中是否存在，如有则跳过
				if (allFiles.contains(fileInfo)) {
					if (!fileInfo.isVideo()) {
						ImageFile imageFile = (ImageFile) fileInfo;
						if (!StringUtils.isEmpty(imageFile.attachVideoUrl)) {
							ImageFile dbImgFileInfo = owner.imageDao.findImageByPath(fileInfo.localUrl, false);
							if (dbImgFileInfo != null && !imageFile.attachVideoUrl.equals(dbImgFileInfo.attachVideoUrl)) {
								dbImgFileInfo.attachVideoUrl = imageFile.attachVideoUrl;
								owner.imageDao.update(dbImgFileInfo);
							}
						}
					}
					continue;
				}

				if (fileInfo.isVideo()) {
					VideoFile videoFile = (VideoFile) fileInfo;
					VideoFile dbVideoFileInfo = owner.videoDao.findByPathChecked(fileInfo.localUrl, false);//是否是本地已删除的，该文件不再下载
					// An unknown video is inserted and added. A stored video that is deleted or
					// hidden stays out of allFiles, and any other stored video is added.
					if (dbVideoFileInfo == null) {
						owner.videoDao.insert(videoFile);
						videoFile.isCheck = isAutoDown;
						allFiles.add(videoFile);
					} else if (dbVideoFileInfo.isDeleted || dbVideoFileInfo.isHidden) {
						Logger.debug("DeviceDownloadMgr", "dbVideo = "+dbVideoFileInfo.name+", dbVideo.isDeleted = "+dbVideoFileInfo.isDeleted+", dbVideo.isDownFinish = "+ dbVideoFileInfo.isHidden);
					} else {
						fileInfo.isCheck = isAutoDown;
						allFiles.add(fileInfo);
					}
				} else {
					ImageFile imageFile = (ImageFile) fileInfo;
					// 检查库中缓存中是否存在
					ImageFile dbImgFileInfo = owner.imageDao.findImageByPath(fileInfo.localUrl, false);
					if (dbImgFileInfo == null) {
						owner.imageDao.insert(imageFile);
						imageFile.isCheck = isAutoDown;
						allFiles.add(imageFile);
					} else {
						if (!StringUtils.isEmpty(imageFile.attachVideoUrl) && !imageFile.attachVideoUrl.equals(dbImgFileInfo.attachVideoUrl)) {
							dbImgFileInfo.attachVideoUrl = imageFile.attachVideoUrl;
							owner.imageDao.update(dbImgFileInfo);
						}
						if (dbImgFileInfo.isDeleted || dbImgFileInfo.isHidden) {
							Logger.debug("DeviceDownloadMgr", "dbImg = "+dbImgFileInfo.name+", dbImg.isDeleted = "+dbImgFileInfo.isDeleted+", dbImg.isDownFinish = "+ dbImgFileInfo.isHidden);
						} else {
							fileInfo.isCheck = isAutoDown;
							allFiles.add(fileInfo);
						}
					}
				}
			}
			// In this variant every image in allFiles is checked and appended to imageList without
			// a sort, and a round is requested.
			if(GlobalConfig.variant == GlobalConfig.AppVariant.Custom_NE){//把allFiles中的图片加入下载队列
				for (FileItem item : allFiles) {
					if(!item.isVideo()){
						item.isCheck = true;
						imageList.add(item);
					}
				}
				startDownloadThread(null, is_right_now ? 0 : 5 * 1000);
			}else{
				// 按类型分列表入队列
				for (FileItem fileInfo : allFiles) {
					// Paused files are unchecked here. Each checked file is removed and appended
					// again so it appears once; this path fills only videoList and imageList, so
					// checked type-3 videos land in videoList.
					if (pausedFiles.contains(fileInfo)) {
						fileInfo.isCheck = false;
					}
					if(fileInfo.isCheck) {
						if (fileInfo.isVideo()) {
							videoList.remove(fileInfo);
							videoList.add(fileInfo);
						} else {
							imageList.remove(fileInfo);
							imageList.add(fileInfo);
						}
					}
				}
				Collections.sort(videoList);
				Collections.sort(imageList);
			}
			
			//更新缩略图
			handler.queueThumbnails(allFiles);
			
			if (lockVideoDownloading) {
				Logger.debug("DeviceDownloadMgr", " don't download when isLockVideoDowning");
			} else {
				// This call can follow the one in the Custom_NE branch; while threadRunning is set
				// it starts nothing more.
				startDownloadThread(null, is_right_now ? 0 : 5 * 1000);
			}
		}
		// Runs after listLock is released. addPendingFiles then receives the whole input list,
		// including skipped files.
		owner.recordIndex.reloadEvents();
		owner.dispatch(197893, null);
		
		device.remoteFileNum = owner.imageDao.countUndownloadedByAlbum(AlbumRegistry.getIdByFile(device))
				+ owner.videoDao.countPendingByAlbum(AlbumRegistry.getIdByFile(device));
		owner.dispatch(197892, device);
		owner.addPendingFiles(fileInfos);
	}
}
