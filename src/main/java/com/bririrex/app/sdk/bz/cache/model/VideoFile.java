/*
 * Video item that parses type, capture time, bitrate code and duration from names that match its
 * pattern, and finds its thumbnail image and its short "_S.mp4" companion. The File constructor
 * parses the name, then fills size, thumbnail, short-video path and size text. When no cached
 * thumbnail exists and SyncConfig.isSyncModule() is false, prepare asks the album's connected
 * device for a thumbnail near each second of the video and copies the first one found. Static
 * helpers map between a full video and its short version by path.
 */
package com.bririrex.app.sdk.bz.cache.model;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.sync.SyncConfig;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 视屏文件
 */
public class VideoFile extends FileItem {
	/**
	 * 码率
	 */
	public int  codeRate = 0;
	/** 开始时间*/
	public long startTime = 0;
	/** 结束时间*/
	public long endTime   = 0;
	/** 视频时长<br>单位:毫秒*/
	public long duration  = 0;
	/** 视频清晰度级别*/
	public int  qualityLevel;
	/** 剪辑生成的文件 */
	public boolean isCropFile;
	/** 缩略图获取状态，0 未获取*/
	public int  obtainThumbUrl;

	private String showDuration = "";
	/** 短视频 */
	private String thumbVideo = null;
	/** 当天零点 */
	private long dayStartMillis = TimeUtils.getDayStart(new Date(), 0).getTime();

	public VideoFile() {
	}

	public VideoFile(File file) {
		// getParentFile must be non-null; the trailing "/" lets the other constructor join
		// directory and name by concatenation.
		this(file.getName(),file.getParentFile().getAbsoluteFile() + "/");
		if (file.exists()) {
			initFromFile(file);
		}
	}

	public VideoFile(String name, String parentPath) {
		this.name = name;
		this.localUrl = parentPath + this.name;
		// The album comes from the parent directory name in the path, or the default album id when
		// it matches no album.
		this.albumsId = AlbumRegistry.getIdByPath(this.localUrl);
		String tempStr = name.toUpperCase(Locale.getDefault());
		// 匹配视频的规则
		Pattern pattern = Pattern.compile("((S|G|N|L|UE|ND|R|U|O)?)((_)?)((19|20)[0-9]{2}(0[1-9]|1[012])(0[1-9]|[12][0-9]|3[01])(0[0-9]|1[0-9]|2[0-3])([0-5][0-9])([0-5][0-9]))_((B|S|T)?)((_)?)([0-9]{0,10})((_)?)([0-9]{0,10})((_S|_A|_H)?).(FLV|MP4)");
		// Upper-cased name. Example "N_<14-digit time>_B_30_60.MP4": group 1 "N" gives type 1,
		// group 12 "B" gives codeRate 0, group 16 is "30" and group 19 is "60". An absent prefix
		// or letter is "", not null.
		Matcher matcher = pattern.matcher(tempStr);
		if (matcher.matches()) {
			// 定义文件类型
			if (matcher.group(1).equals("G") || matcher.group(1).equals("U"))
				this.type = 0;
			else if (matcher.group(1).equals("N") || matcher.group(1).equals("R"))
				this.type = 1;
			else if (matcher.group(1).equals("L"))
				this.type = 3;
			else if (matcher.group(1).equals("UE"))
				this.type = 5;
			else if (matcher.group(1).equals("ND"))
				this.type = 6;
			else
				this.type = 4;

			// 定义日期，即拍摄时间
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault());
			try {
				// Parsed in the default time zone; a parse error falls back to the current time.
				this.createTime = sdf.parse(matcher.group(5)).getTime();
			}
			catch (ParseException e) {
				this.createTime = System.currentTimeMillis();
				Logger.error("VVideo", e);
			}
			// 定义码率
			String codeRate = matcher.group(12);
			// "B" and an empty letter both give 0, "S" gives 2 and "T" gives 4.
			if (codeRate.equals("B"))
				this.codeRate = 0;
			else if (codeRate.equals("S"))
				this.codeRate = 2;
			else if (codeRate.equals("T"))
				this.codeRate = 4;
			else
				this.codeRate = 0;
			// 定义时长
			String start = matcher.group(16);

			// With two numbers, the first is a time offset and the second the duration; with one
			// number, such as "..._B_30.MP4", the greedy first group takes it and it becomes the
			// duration.
			if(!StringUtils.isEmpty(matcher.group(19))){
				// 第一段数字叠加到创建时间，第二段数字作为时长
				if(this.type != 3){
					try {
						// dayStartMillis is the start of the day on which this object was built,
						// so only files captured since then get the offset; in the example
						// createTime gains 30000 ms.
						if(this.createTime >= dayStartMillis){
							this.createTime += Integer.parseInt(start) * 1000;
						}
					} catch (Exception e) {}
				}
				start = matcher.group(19);
			}

			if (!StringUtils.isEmpty(start)) {
				try {
					// The example gives a duration of 60 * 1000 = 60000 ms. An unparsable number
					// leaves duration at 0.
					this.duration = Long.parseLong(start) * 1000;
				}
				catch (Exception e) {}
			}
		}
		else {
			// Names that do not match fall back to the file's modification time, or the current
			// time when the file is missing, and type 4.
			File imageFile = new File(this.localUrl);
			if (imageFile.exists()) {
				this.createTime = imageFile.lastModified();
			}
			else {
				this.createTime = System.currentTimeMillis();
			}
			this.type = 4;
		}
	}

	public VideoFile(String name, Device dev) {
		// Videos use the device cache directory chosen by 1; ImageFile passes 0.
		this(name, StoreManager.getCacheDir(dev, 1));
	}

	private void initFromFile(File videoFile) {
		this.localUrl = videoFile.getAbsolutePath();
		this.fileSize = videoFile.length();
		// prepare runs first so cacheImgUrl is set, then the short-video path is derived, then the
		// size text.
		prepare();
		updateThumbVideoPath();
		loadFileMeta(videoFile);
	}

	@Override
	public void prepare() {
		if(StringUtils.isEmpty(name)){
			name = FileUtils.getFileName(localUrl);
		}
		cacheImgUrl = getThumbPath(true);
		Logger.debug("VVideo", "updateCacheImgUrl localUrl = " + localUrl + ", name = " + name + ", cacheImgUrl = "
		        + cacheImgUrl + ", new File(cacheImgUrl).exists() = " + new File(cacheImgUrl).exists());
		// If the small thumbnail is missing, cacheImgUrl switches to the large path; in the sync
		// module it returns there even when that file is also missing.
		if (!new File(cacheImgUrl).exists()) {
			cacheImgUrl = getThumbPath(false);
			//非sync模块才需要
			if(SyncConfig.isSyncModule()){
				return;
			}
			if (!new File(cacheImgUrl).exists()) {
				AlbumRegistry album = null;
				// Items in the default album leave album null, so only items assigned to another
				// album query a device.
				if(albumsId != AlbumRegistry.getCurrentId()){
					album = SdkCore.getInstance().mediaCacheManager.recordDao.findById(albumsId);
				}
				if(album != null){
					// The album's devName is used as the device bssid.
					Device device = SdkCore.getInstance().deviceMgr.findDevByBssid(album.devName);
					if(device != null && device.isConnected) {
						// 按秒逐一向设备获取缩略图
						long fTime = createTime;
						// Tries one time per whole second of duration: 3500 ms gives 3 tries, at
						// createTime, +1 s and +2 s. Each query adds the default zone's raw
						// offset, which leaves daylight saving out, and a zero duration makes no
						// query.
						long videoTime = duration / 1000;
						for (int i  = 0;  i < videoTime; i++) {
							// Connection is re-checked on every pass, so a disconnect ends the
							// search early.
							if (!device.isConnected) {
								break;
							}
							String imagePath = SdkCore.getInstance().liveMgr.getDeviceController(device).findNearestThumb(fTime+ TimeZone.getDefault().getRawOffset());
							fTime = fTime + 1000;
							Logger.debug("VVideo", "getThumbImgByTime time = " + fTime + ", srcPath = " + imagePath);
							if (!StringUtils.isEmpty(imagePath)) {
								// The first non-empty path found is copied to the large-thumbnail
								// path and ends the search.
								FileUtils.copyFile(imagePath, cacheImgUrl);
								break;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 加载文件 meta 信息
	 */
	public void loadFileMeta(File videoFile) {
		if (videoFile != null) {
			// A null file leaves metaInfo unchanged; otherwise it is a leading space plus the
			// formatted size.
			metaInfo = " " + TaskExecutor.formatSize(videoFile.length());
		}
	}

	public static String toFileUrl(String localUrl) {
		// Null gives null here, unlike ImageFile.toFileUrl.
		return localUrl != null ? "file://" + localUrl : null;
	}

	public String getThumbIfExists() {
		// Returns the path prepare chose, only if that file exists right now.
		if (new File(cacheImgUrl).exists()) {
			return cacheImgUrl;
		}
		return null;
	}

	public void updateThumbVideoPath() {
		if(StringUtils.isEmpty(name)){
			name = FileUtils.getFileName(localUrl);
		}
		// The short video lives in the cache directory for localUrl, with "_S.mp4" appended to the
		// base name; name is also filled when empty.
		thumbVideo = StoreManager.cacheDirFromPath(localUrl) + FileUtils.getBaseName(localUrl) + "_S.mp4";
	}
	
	public String getThumbVideoPath() {
		// The path is built lazily on first use when the File constructor did not set it.
		if(StringUtils.isEmpty(thumbVideo)){
			updateThumbVideoPath();
		}
		return thumbVideo;
	}

	public String getThumbVideoName() {
		return FileUtils.getBaseName(localUrl) + "_S.mp4";
	}

	public static String getThumbVideoIfExists(String localUrl) {
		String strTemp = FileUtils.getBaseName(localUrl);
		String thumbVideo = StoreManager.cacheDirFromPath(localUrl) + strTemp + "_S.mp4";
		if(localUrl.startsWith("file://")){
			thumbVideo = thumbVideo.substring(thumbVideo.indexOf("/")+2);
		}
		Logger.info("VVideo", "thumbVideo:" + thumbVideo);
		File ffFile = new File(thumbVideo);
		Logger.info("VVideo", "thumbVideo:" + thumbVideo);
		// A zero-length file counts as missing.
		if (ffFile.exists() && ffFile.length() > 0) {
			return thumbVideo;
		}
		return null;
	}

	/**
	 * 通过小视频的url 找到 大视频的路径
	 * @param localUrl
	 */
	public static String getBigVideoIfExists(String localUrl) {
		// Looks two levels up, e.g. "/a/b/c/X_S.mp4" gives "/a/b/X.mp4": base "X_S" loses its last
		// "_" part and keeps the short file's extension. A base name with no "_" makes substring
		// throw StringIndexOutOfBoundsException.
		String filePath = new File(localUrl).getParent();
		String dirFile = new File(filePath).getParent();
		String strTemp = FileUtils.getBaseName(localUrl);
		String bigName = strTemp.substring(0,strTemp.lastIndexOf("_"));
		String suff = localUrl.substring(localUrl.lastIndexOf("."));
		Logger.info("VVideo", "suff:" + suff);
		bigName = dirFile+"/"+bigName+suff;
		Logger.info("VVideo", "bigName:" + bigName);
		File ffFile = new File(bigName);
		Logger.info("VVideo", "ff.exists():" + ffFile.exists());
		if (ffFile.exists() && ffFile.length() > 0) {
			return bigName;
		}
		return null;
	}
	
	/**
     * 判断是不是短视频
     *
     * @param name
	 */
	public static boolean isThumbVideoName(String name) {
		// Case-sensitive, so "X_S.MP4" returns false.
		if (name.endsWith("_S.mp4")) {
			return true;
		}
		return false;
	}

	/**
	 * 格式化播放视频播放时间
	 */
	public String getShowDuration() {
		// Cached after the first positive duration; a zero duration is not cached and returns "".
		if (!StringUtils.isEmpty(showDuration)) {
			return showDuration;
		}
		if (duration > 0) {
			showDuration = TimeUtils.formatElapsedShort(duration);
			return showDuration;
		}
		return "";
	}

	/**
	 * 文件是否可用，用于判断文件是否需要被销毁
	 *
	 * @return 返回true表示可用，则不需要销毁，返回false表示需要销毁
	 */
	@Override
	public boolean isAvailable() {
		// The result depends only on the main file at localUrl.
		if (!FileUtils.checkFile(localUrl)) {
			return false;
		} else {
			FileUtils.checkFile(thumbVideo);
			return true;
		}
	}

	@Override
	public String toString() {
		return "VVideo [codeRate=" + codeRate + ", id=" + fileId + ", localUrl=" + localUrl + ", remoteUrl="
				+ remoteUrl + ", name=" + name + ", fileAttr=" + fileAttr + ", isNeedDelete=" + isNeedDelete
				+ ", fileSize=" + fileSize + ", type=" + type + ", albumsId=" + albumsId + ", isNew=" + isNew
				+ ", isFave=" + isFave + ", isDeleted=" + isDeleted + ", location=" + location + ", longitude="
				+ longitude + ", latitude=" + latitude + ", createTime=" + createTime + ", metaInfo=" + metaInfo
				+ ", cacheImgUrl=" + cacheImgUrl + ", isCheck=" + isCheck + ", startTime=" + startTime + ", endTime="
				+ endTime + ", duration=" + duration + ", showDuration=" + "'" + showDuration + "'" + ", thumbVideo="
				+ "'" + thumbVideo + "'" + "]";
	}

	@Override
	public boolean isVideo() {
		return true;
	}

}
