/*
 * Converts between camera JSON and SDK objects for live view and playback. Request builders read a
 * DelayedMessage's extra (a StreamConfig, VideoFile, JSONObject or plain value) and return a JSON
 * or string body; response parsers read a JsonResponse whose config is the target Device and write
 * into that device's streamConfig and wifiInfo. parsePlaybackFiles sorts the reported files by
 * start time, merges back-to-back files of equal speed into continuous segments, stores the
 * per-file records and schedules thumbnail work. The handle methods react to pushed events by
 * updating the live manager, mostly notifying listeners only for the root device.
 */
package com.bririrex.app.sdk.live.msg.handler;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.device3.ModelSupportChecker;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.device.StreamConfig;
import com.bririrex.app.sdk.live.msg.file.DevFileInfo;
import com.bririrex.app.sdk.live.msg.file.PlaybackFileInfo;
import com.bririrex.app.sdk.live.msg.event.PlayerEventListener.PlayMode;
import com.bririrex.app.sdk.transport.message.DelayedMessage;
import com.bririrex.app.sdk.transport.message.JsonResponse;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.ThreadPoolManager;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveMsgHandlerHelper {


	public String toJsonString(DelayedMessage delayedMsg) {
		// extra must be a JSONObject; any other type throws ClassCastException.
		JSONObject boject = (JSONObject) delayedMsg.extra;
		return boject.toString();
	}

	protected StreamConfig prepareLiveInfo(Response response) {
		Device device = (Device) response.config;

		// Fields are written into the device's existing StreamConfig, so the same instance is
		// returned; a non-JSON response returns it unchanged.
		StreamConfig streamConfig = device.streamConfig;

		if (response instanceof JsonResponse) {
			JSONObject json = ((JsonResponse) response).json;
			// optString and optInt give an empty string or 0 for missing keys, so absent fields
			// overwrite stored values rather than keeping them.
			streamConfig.audioType = json.optString("aud_pt");
			streamConfig.bitRate = json.optInt("bs_bitrat");
			streamConfig.frameRate = json.optInt("bs_frmrate");
			streamConfig.resolutionRatio = json.optString("bs_pixel");
			streamConfig.sampleRate = json.optInt("aud_samplerate");

		}
		return streamConfig;
	}

	public void updateLiveMode(Response response) {
		if (response instanceof JsonResponse) {
			JSONObject json = ((JsonResponse) response).json;
			Device device = (Device) response.config;
			String mode = json.optString("playmode");
			// Any playmode other than "playback", including a missing one, is stored as mode 1.
			device.streamConfig.curLiveMode = (mode.equals("playback")) ? 2 : 1;
			device.streamConfig.curStreamType = json.optInt("stream_type");
			device.streamConfig.curFrameRate = json.optInt("frmrate");
		}
	}

	public String buildCapSetJson(DelayedMessage msg) {
		StreamConfig config = (StreamConfig) msg.extra;
		JSONObject map = new JSONObject();

		try {

			// A JSONException from put is only logged, and whatever was added so far is still
			// returned.
			map.put("stream_type", config.curStreamType);

			map.put("frmrate", config.curFrameRate);
		} catch (JSONException e) {
			Logger.d("LiveMsgHandlerHelper", "", e);
		}

		return map.toString();
	}

	public List<PlaybackFileInfo> parsePlaybackFiles(Response response) {
		if (response instanceof JsonResponse) {
			JSONObject json = ((JsonResponse) response).json;
			final Device device = (Device) response.config;
			final List<PlaybackFileInfo> pbList = new ArrayList<PlaybackFileInfo>();
			List<DevFileInfo> list = new ArrayList<>();
			// The stored file count changes only when num is present and not JSON null.
			if (!json.isNull("num")) {
				device.wifiInfo.playbackFileNum = json.optInt("num");
			}
			JSONArray array = json.optJSONArray("file");
			// An absent or empty file array makes the method return null, the same result as a
			// non-JSON response.
			if (array != null && array.length() > 0) {
				ArrayList<JSONObject> fileItbList = new ArrayList<JSONObject>();
				for (int i = 0; i < array.length(); i++) {
					fileItbList.add(array.optJSONObject(i));
				}

				// 先按起始时间排序，才能准确计算连续的片段
				Collections.sort(fileItbList, new Comparator<JSONObject>() {

					@Override
					public int compare(JSONObject lhs, JSONObject rhs) {
						return compareStartTimes(lhs, rhs);
					}

					// Ordering is lexicographic on the starttime strings; a missing starttime
					// sorts first as an empty string.
					public int compareStartTimes(JSONObject t1, JSONObject t2) {
						final String starttime = "starttime";
						String s1 = t1.optString(starttime);
						String s2 = t2.optString(starttime);
						// Reduces compareTo to -1, 0 or 1.
						return s1.compareTo(s2) > 0 ? 1 : (s1.compareTo(s2) < 0 ? -1 : 0);
					}
				});

				// Merge state: beginTime to lastEndTime is the segment being built, stateResult
				// its speed, adjustFiles the start times of files joined onto it, and name the
				// latest file's name.
				String name = null;
				float stateResult = 1.0f;
				long beginTime = 0L;
				long lastEndTime = 0L;
				long endTime = 0L;
				List<Long> adjustFiles = new ArrayList<Long>();
				
				// For devices without model support, itemList is rebuilt below with one entry per
				// file of positive length.
				if (!ModelSupportChecker.isSupported(device)) {
					device.wifiInfo.itemList.clear(); // 清除列表
				}
				boolean isExistsLockedLiveFile = false;
				boolean isFirst = true;
				for (JSONObject item : fileItbList) {
					name = item.optString("name");
					// starttime and endtime must be numeric strings; a missing or non-numeric
					// value throws NumberFormatException and aborts the whole parse.
					long startTime = Long.parseLong(item.optString("starttime"));
					endTime = Long.valueOf(item.optString("endtime"));
					float scale = PlaybackFileInfo.parseScale(name);

					int state = item.optInt("matchval");
					// 存储文件状态
					DevFileInfo devFileInfo = new DevFileInfo();
					// Every file is kept individually here; duration holds the absolute end time,
					// not end minus start.
					devFileInfo.position = startTime;
					devFileInfo.duration = endTime;
					devFileInfo.url = name;
					devFileInfo.speed = scale;
					devFileInfo.state = state;
					list.add(devFileInfo);

					// A single file with state STATE_THIRD is enough to mark the device as
					// recording after the loop.
					if (devFileInfo.state == DevFileInfo.STATE_THIRD) {
						isExistsLockedLiveFile = true;
					}

					// The first file only seeds the segment; it skips the itemList add and the
					// merge checks.
					if (isFirst) {
						isFirst = false;
						lastEndTime = endTime;
						beginTime = startTime;
						stateResult = scale;
						continue;
					}
					if (!ModelSupportChecker.isSupported(device)) {
						long ltime = endTime - startTime;
						if (ltime > 0) {
							device.wifiInfo.itemList.add(new PlaybackFileInfo(name, startTime, endTime, ltime, scale, new ArrayList<>()));
						}
					}

					// 与上一片段重叠的文件跳过
					if (startTime < lastEndTime) {
						// Overlapping files are dropped without moving lastEndTime, e.g. segment
						// 100-200 and file 150-250 leave the segment ending at 200.
						continue;
					}

					// 之前的片段：beginTime~lastEndTime; 这个文件：startTime~endTime
					if (startTime == lastEndTime && scale == stateResult) {
						// A file starting exactly at the segment end with the same speed extends
						// it, e.g. 100-200 then 200-300 give one segment 100-300 with adjustFiles
						// [200].
						adjustFiles.add(startTime);
						lastEndTime = endTime;
						continue;
					}
					// A gap or speed change closes the current segment, which takes name, at this
					// point the current file's name; zero-length segments are not added.
					long time = lastEndTime - beginTime;
					if (time > 0) {
						pbList.add(new PlaybackFileInfo(name, beginTime, lastEndTime, time, stateResult, adjustFiles));
					}

					// Each segment gets its own join list, so the next segment starts with none.
					adjustFiles = new ArrayList<Long>();
					lastEndTime = endTime;
					beginTime = startTime;
					stateResult = scale;// 记录前一个文件状态
				}
				// Closes the last open segment; with a single file this yields that file's own
				// span.
				long time = endTime - beginTime;
				if (time > 0) {// 最后一个文件有效值
					pbList.add(new PlaybackFileInfo(name, beginTime, endTime, time, stateResult, adjustFiles));
				}

				// 保存设备所有的文件信息
				SdkCore.getInstance().liveMgr.setDevVideoFiles(device, list);
				// The recording flag is only set here, never cleared, and only on devices without
				// small-stream support; the device is then passed to updateDevice.
				if (isExistsLockedLiveFile && !device.isSmallStreamSupported()) {
					device.streamConfig.isRecording = true;
					SdkCore.getInstance().deviceMgr.updateDevice(device);
				}

				// 下载缩率图
				if (device.streamConfig.isLiveAudio) {
					// Thumbnail refresh runs on a pool thread after TimeUtils.sleep(100L), while
					// startDownloadThumbs below runs at once on the calling thread; pbList is
					// captured by reference and is the same list returned.
					ThreadPoolManager.submitTask(new NamedTask("down_playback_thumb") {
						@Override
						public void execute() {
							TimeUtils.sleep(100L);
							// The controller is enabled before refreshThumbs receives the merged
							// segments.
							SdkCore.getInstance().liveMgr.getDeviceController(device).enabled = true;
							SdkCore.getInstance().liveMgr.getDeviceController(device).refreshThumbs(device, pbList);
						}
					});

					SdkCore.getInstance().liveMgr.getDeviceController(device).startDownloadThumbs(device);
				}

				return pbList;
			}
		}

		return null;
	}

	public void handleFileSwitched(Device device, JSONObject json) {
		if (device == null) {
			Logger.warn("LiveMsgHandlerHelper", "mailHandlePlaybakFileSwitch dev=NULL");
			return;
		}
		String name = json.optString("name");
		// Non-numeric times throw NumberFormatException; an empty or reversed range is logged and
		// ignored.
		long starttime = Long.parseLong(json.optString("starttime"));
		long endtime = Long.valueOf(json.optString("endtime"));

		if (starttime >= endtime) {
			Logger.warn("LiveMsgHandlerHelper", "mailHandlePlaybakFileSwitch date error :" + starttime + " " + endtime);
			return;
		}

		// 文件信息
		float scale = PlaybackFileInfo.parseScale(name);
		PlaybackFileInfo pbFile = new PlaybackFileInfo(name, starttime, endtime, endtime - starttime, scale);
		pbFile.name = name;

		// Only the root device reports the switched file, with notification code 1.
		if (device.getRootDevice().equals(device)) {
			SdkCore.getInstance().liveMgr.notifyPlaybackListChanged(1, pbFile);
		}

	}
	
	public void handleCameraCaptureDone(Device dev, JSONObject json) {
		String imgname = json.optString("imgname");
		if (!StringUtils.isEmpty(imgname)) {
			// The URL is built from the device host and image name and dispatched with the device
			// as config; an empty imgname dispatches nothing.
			String url = "http://"+dev.host+"/"+ imgname;
			Response response = new Response();
			response.data = url;
			response.config = dev;
			SdkCore.getInstance().liveMgr.dispatch(264450, response);
		}
	}

	public void handlePlaybackListUpdate(Device device, JSONObject json) {
		if (device == null) {
			Logger.warn("LiveMsgHandlerHelper", "mailHandlePlaybackListUpdate dev=NULL");
			return;
		}
		// Actions other than delete and add still reach updateDevFileList below but leave the
		// playback list and thumbnails alone.
		boolean isDeleteAction = json.optString("action").equals("delete");
		boolean isAddAction = json.optString("action").equals("add");

		long starttime = Long.parseLong(json.optString("starttime"));
		long endtime = Long.valueOf(json.optString("endtime"));

		if (starttime >= endtime) {
			Logger.warn("LiveMsgHandlerHelper", "mailHandlePlaybackListUpdate date error :" + starttime + " " + endtime);
			return;
		}

		// 文件信息
		String name = json.optString("name");
		float scale = PlaybackFileInfo.parseScale(name);
		int state = json.optInt("matchval");
		
		// A rear camera file reported for a child device is redirected to that device's first
		// child, if any, so all updates below target it.
		if (device.isChild() && FileItem.isRearCamFile(name)) {
			Logger.info("LiveMsgHandlerHelper", "this is rear cam file:"+name);
			if (device.children != null && !device.children.isEmpty()) {
				Logger.info("LiveMsgHandlerHelper", "reset target dev");
				device = device.children.get(0);
			}
		}

		// Same rule as in parsePlaybackFiles: a STATE_THIRD file marks a device without
		// small-stream support as recording.
		if (state == DevFileInfo.STATE_THIRD && !device.isSmallStreamSupported()) {
			device.streamConfig.isRecording = true;
			SdkCore.getInstance().deviceMgr.updateDevice(device);
		}

		PlaybackFileInfo file = new PlaybackFileInfo(name, starttime, endtime, (endtime - starttime), scale);
		// Deletions also go through addPlaybackFile, distinguished by the deleted flag, and the
		// file's thumbnails are removed.
		if (isDeleteAction) {
			file.deleted = true;
			SdkCore.getInstance().liveMgr.addPlaybackFile(device, file);
			SdkCore.getInstance().liveMgr.getDeviceController(device).deleteThumbsFor(file, false);

		} else if (isAddAction) {
			file.deleted = false;
			SdkCore.getInstance().liveMgr.addPlaybackFile(device, file);
			
			SdkCore.getInstance().liveMgr.getDeviceController(device).startDownloadThumbs(device);
		}
		// duration again carries the end time; isDeleteAction is passed so updateDevFileList can
		// tell removals apart.
		DevFileInfo fileInfo = new DevFileInfo();
		fileInfo.position = starttime;
		fileInfo.duration = endtime;
		fileInfo.url = json.optString("name");
		fileInfo.speed = scale;
		// 存储文件状态
		SdkCore.getInstance().liveMgr.updateDevFileList(device, fileInfo, isDeleteAction);
	}

	public void handlePlaybackLiveSwitch(Device device, JSONObject json) {
		// Child devices are ignored; PlayMode.parseWithListener turns the switch value and clip
		// name into the status passed to listeners.
		String playMode = json.optString("switch");
		String playClipName = json.optString("playtime");
		if (!device.getRootDevice().equals(device)) {
			return;
		}
		// 视频流切换
		SdkCore.getInstance().liveMgr.notifyStatusChanged(PlayMode.parseWithListener(playMode, playClipName, device));
	}

	public String buildLockJson(DelayedMessage message) {
		VideoFile videoFile = (VideoFile) message.extra;
		JSONObject map = new JSONObject();

		try {

			// isUploaded marks a locked file, so a locked file gets an unlock request and any
			// other file a lock request.
			map.put("switch", videoFile.isUploaded ? "unlock" : "lock");

			map.put("filename", videoFile.name);

		} catch (JSONException e) {
			Logger.d("LiveMsgHandlerHelper", "", e);
		}

		return map.toString();
	}

	public Object parseLockList(Response response) {
		ArrayList<VideoFile> lockList = new ArrayList<VideoFile>();
		// The cast assumes a JsonResponse; a missing or empty file array yields an empty list,
		// never null.
		JSONObject json = ((JsonResponse) response).json;

		JSONArray fileArray = json.optJSONArray("file");
		// 解析锁定文件列表
		if (fileArray == null || fileArray.length() == 0) {
			return lockList;
		}

		for (int i = 0; i < fileArray.length(); i++) {
			String fileName = fileArray.optJSONObject(i).optString("filename");

			// 构造VideoFile
			VideoFile videoFile = new VideoFile(fileName, (Device) response.config);
			// Every listed file is flagged isUploaded, the flag buildLockJson reads to choose
			// unlock.
			videoFile.isUploaded = true;
			lockList.add(videoFile);
		}
		return lockList;
	}

	public void handleResolutionChanged(Device device, JSONObject json) {
		if (!device.getRootDevice().equals(device)) {
			return;
		}
		String playClipName = json.optString("playtime");
		// Root device only; code 3 carries just the playtime string.
		SdkCore.getInstance().liveMgr.notifyPlaybackListChanged(3, playClipName);
	}

	public String buildRecordStatusJson(DelayedMessage msg) {
		JSONObject extParams = new JSONObject();
		try {
			// Only extra equal to the string "0" maps to off; any other value, including a
			// non-string 0, maps to on.
			extParams.put("record_status", msg.extra.equals("0") ? "off" : "on");
		} catch (JSONException e) {
			Logger.d("LiveMsgHandlerHelper", "", e);
		}

		return extParams.toString();
	}

	public String toStringValue(DelayedMessage msg) {
		// Sends extra as its toString form without JSON wrapping.
		return msg.extra.toString();
	}
}
