/*
 * Keeps one DeviceDownloadMgr per device album and routes download commands and state queries to
 * it. Devices are registered and unregistered under a lock on the manager map. Lookups use
 * AlbumRegistry.getIdByFile for a Device, or the albumsId of a FileItem. Batch operations group
 * files by albumsId and give each group to its album's manager, skipping albums that have none.
 * Each manager is built with the shared dispatcher, which forwards its events to the registered
 * Task listeners, filtered by target and state.
 */
package com.bririrex.app.sdk.bz.cache;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.task.Task;
import com.bririrex.app.sdk.bz.cache.model.AlbumRegistry;
import com.bririrex.app.sdk.bz.cache.model.DownloadProgress;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.command.CameraCommand;
import com.bririrex.app.sdk.command.RemoteOptor;
import com.bririrex.app.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 基于设备的下载管理
 */
public class DownloadManager {
	/**
	 * The set is guarded by synchronizing on itself; dispatch iterates it under the same lock, so
	 * adding or removing a listener waits for any dispatch in progress.
	 */
	private HashSet<Task> listeners = new HashSet<Task>();
	
	/**
	 * One DeviceDownloadMgr per album id; AlbumRegistry.getIdByFile gives the key, and a
	 * FileItem's albumsId must match it to find its manager.
	 */
	HashMap<Integer, DeviceDownloadMgr> tasks = new HashMap<Integer, DeviceDownloadMgr>();
	
	/**
	 * A single Task handed to every new manager; each callback maps to a call type from 0 to 4 and
	 * is passed on to the listeners.
	 */
	protected Task dispatcher = new Task() {
		private void dispatch(int callType, DownloadProgress p) {
			synchronized (listeners) {
				for (Task l : listeners) {
					// A listener with a target hears only events whose info is that same object,
					// compared by reference; a null target hears every event.
					if (l.target != null && l.target != p.info)
						continue;
					
					// An id of -1 accepts any state; any other id limits the listener to progress
					// whose state equals it.
					if(l.id != -1 && l.id != p.state)
						continue;

					// A listener that throws is logged and skipped, so the remaining listeners
					// still get the event.
					try {
						switch (callType) {
						case 0:
							l.onAdded(p);
							break;
						case 1:
							l.onRemoved(p);
							break;
						case 2:
							l.onUpdated(p);
							break;
						case 3:
							l.onFinished(p);
							break;
						case 4:
							l.onFailed(p);
							break;
						}
					} catch (Exception e) {
						Logger.warn("DownloadMgr", "callType " + callType, e);
					}
				}
			}
		}
		
		@Override
		public void onAdded(DownloadProgress p) {
			dispatch(0, p);
		}

		@Override
		public void onRemoved(DownloadProgress p) {
			dispatch(1, p);
		}

		@Override
		public void onUpdated(DownloadProgress p) {
			dispatch(2, p);
		}

		@Override
		public void onFinished(DownloadProgress p) {
			dispatch(3, p);
		}

		@Override
		public void onFailed(DownloadProgress p) {
			dispatch(4, p);
		}
	};

	//---------------------
	// 下载任务管理
	
	public void registerDevice(Device device) {
		synchronized (tasks) {
			int albumId = AlbumRegistry.getIdByFile(device);
			// Registering the same album twice does nothing; only a newly created manager triggers
			// the first queryTasks for its device.
			if (!tasks.containsKey(albumId)) {
				// Each manager gets the mediaCacheManager that was read from SdkCore when this
				// DownloadManager was constructed.
				DeviceDownloadMgr task = new DeviceDownloadMgr(mediaCacheManager, device, albumId, dispatcher);
				tasks.put(albumId, task);
				queryTasks(task.device);
			}
		}
	}
	public void unregisterDevice(Device device) {
		synchronized (tasks) {
			int albumId = AlbumRegistry.getIdByFile(device);
			if (tasks.containsKey(albumId)) {
				// remove returns the manager, which is released once it has left the map.
				tasks.remove(AlbumRegistry.getIdByFile(device)).release();
			}
		}
	}
	
	//---------------------
	// 任务状态查询
	
	public boolean isIdle(Device device) {
		DeviceDownloadMgr task = tasks.get(AlbumRegistry.getIdByFile(device));
		// A device with no registered manager counts as idle.
		return task != null ? !task.threadRunning : true;
	}
	
	public boolean isActive(FileItem fi) {
		if(fi == null)
			return false;

		DeviceDownloadMgr mgr = tasks.get(fi.albumsId);
		// Files from an unregistered album are never reported as active.
		return mgr == null ? false : mgr.isQueued(fi);
	}
	
	public DownloadProgress findRequest(FileItem fi) {
		if(fi == null)
			return null;
	
		DeviceDownloadMgr mgr = tasks.get(fi.albumsId);
		if (mgr != null) {
			// Videos are matched against the manager's main task and other files against its
			// thumbnail task, by comparing the task path with the file's localUrl; no match
			// returns null.
			if(fi.isVideo()) {
				if (mgr.handler.mainTask.path.equals(fi.localUrl))
					return mgr.handler.mainTask;
			} else {
				if (mgr.handler.thumbTask.path.equals(fi.localUrl))
					return mgr.handler.thumbTask;
			}
		}
		return null;
	}
	
	//---------------------
	// 下载任务控制（暂停，恢复，查询，下载）
	
	public void queryTasks(Device device) {
		// A null device queries every registered manager; rear devices get RES_EVENT_QUERY_REAR
		// and all others get RES_EVENT_QUERY.
		if(device == null) {
			for(DeviceDownloadMgr mgr : tasks.values()) {
				if (mgr.device.isRearDevice()) {
					RemoteOptor.execute(mgr.device, CameraCommand.RES_EVENT_QUERY_REAR, null);
				}else {
					RemoteOptor.execute(mgr.device, CameraCommand.RES_EVENT_QUERY, null);
				}
			}
		} else {
			DeviceDownloadMgr mgr = tasks.get(AlbumRegistry.getIdByFile(device));
			if(mgr != null) {
				if (mgr.device.isRearDevice()) {
					RemoteOptor.execute(mgr.device, CameraCommand.RES_EVENT_QUERY_REAR, null);
				}else {
					RemoteOptor.execute(mgr.device, CameraCommand.RES_EVENT_QUERY, null);
				}
			}
		}
	}
	
	public void updateTaskList(Device device, List<FileItem> files, boolean autoStart, boolean enableICache) {
		DeviceDownloadMgr mgr = tasks.get(AlbumRegistry.getIdByFile(device));
		if(mgr != null) {
			// syncFiles runs before updateFiles only when enableICache is false.
			if(!enableICache) {
				mgr.syncFiles(files);
			}
			mgr.updateFiles(files, autoStart, enableICache);
		} else {
			Logger.error("DownloadMgr", "mgr = null");
		}
	}
	
	public boolean rebuildQueues(Device device) {
		if(device == null) {
			boolean hasRun = false;
			for(DeviceDownloadMgr task : tasks.values()) {
				task.rebuildQueues();
				// Every manager is rebuilt, even after a running one has been found; the result is
				// true if any thread is running after its rebuild.
				hasRun |= task.threadRunning;
			}
			return hasRun;
		} else {
			DeviceDownloadMgr task = tasks.get(AlbumRegistry.getIdByFile(device));
			if(task != null) {
				task.rebuildQueues();
				return task.threadRunning;
			}
		}
		return false;
	}
	
	public void stopTask(Device device) {
		// A null device pauses the downloads of every registered manager.
		if(device == null) {
			for(DeviceDownloadMgr mgr : tasks.values())
				mgr.pauseAll();
		} else {
			DeviceDownloadMgr mgr = tasks.get(AlbumRegistry.getIdByFile(device));
			if(mgr != null) {
				mgr.pauseAll();
			}
		}
	}
	
	public void startTasks(List<FileItem> files) {
		if(files == null)
			return;
		
		// The number picks the action in dispatchTasks: 0 start, 1 pause, 2 stop, 3 remove.
		dispatchTasks(0, groupByTask(files));
	}
	
	public void pauseTasks(List<FileItem> files) {
		if(files == null)
			return;
		
		dispatchTasks(1, groupByTask(files));
	}

	public void stopTasks(List<FileItem> files) {
		if(files == null)
			return;
		
		dispatchTasks(2, groupByTask(files));
	}

	public void removeTasks(List<FileItem> files) {
		if(files == null)
			return;
		
		dispatchTasks(3, groupByTask(files));
	}
	
	private void dispatchTasks(int callType, HashMap<Integer, List<FileItem>> filesMap) {
		for(Map.Entry<Integer, List<FileItem>> e : filesMap.entrySet()) {
			DeviceDownloadMgr mgr = tasks.get(e.getKey());
			if(mgr == null)
				continue;
			
			// Start unpauses the files and then starts the download thread with them; pause marks
			// them paused and then dequeues them; type 2 passes them to addFiles; remove detaches
			// them with true.
			switch (callType) {
			case 0:
				mgr.setFilesPaused(false, e.getValue());
				mgr.startDownloadThread(e.getValue(), 0);
				break;
			case 1:
				mgr.setFilesPaused(true, e.getValue());
				mgr.dequeueFiles(e.getValue());
				break;
			case 2:
				mgr.addFiles(e.getValue());
				break;
			case 3:
				mgr.detachFiles(e.getValue(), true);
				break;
			}
		}
	}
	
	/**
	 * For example, files from albums 3, 5 and 3 give {3: [first, third], 5: [second]}, keeping
	 * input order within each list; null or empty input gives an empty map.
	 */
	private HashMap<Integer, List<FileItem>> groupByTask(List<FileItem> files) {
		HashMap<Integer, List<FileItem>> results = new HashMap<Integer, List<FileItem>>();
		if(files == null || files.isEmpty())
			return results;
		
		for(FileItem i : files) {
			if(results.containsKey(i.albumsId)) {
				results.get(i.albumsId).add(i);
			} else {
				List<FileItem> list = new ArrayList<FileItem>();
				list.add(i);
				results.put(i.albumsId, list);
			}
		}
		
		return results;
	}
	
	public DeviceDownloadMgr getTask(Device device) {
		return tasks.get(AlbumRegistry.getIdByFile(device));
	}
	//---------------------
	// 状态监听

	private MediaCacheManager mediaCacheManager = SdkCore.getInstance().mediaCacheManager;
	public void addListener(Task l) {
		// A null listener is ignored, and a listener already in the set is not added twice.
		if (l != null) {
			Logger.info("DownloadMgr", "registerListener:" + l);
			synchronized (listeners) {
				if (!listeners.contains(l)) {
					listeners.add(l);
				}
			}
		}
	}
	public void removeListener(Task l) {
		Logger.info("DownloadMgr", "unRegisterListener:" + l);
		synchronized (listeners) {
			// Removing a listener that was never added leaves the set unchanged.
			listeners.remove(l);
		}
	}
}
