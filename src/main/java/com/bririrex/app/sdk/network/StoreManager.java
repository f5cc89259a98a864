/*
 * Builds and maintains the on-disk folder tree for captured images, videos and tracks and for
 * app-private data, and answers path, listing and storage-size questions about it. The static path
 * fields start under the device data directory. reloadDirs recomputes every one of them from a
 * chosen storage root, applies a local server config file and may move files from an older layout;
 * ensureDirs then creates the folders and their .nomedia markers. Per-device folders come from
 * replacing "other" in the folder patterns with FileUtils.toFileName of the device bssid, and
 * getTypeDir, the thumb lookups and the listing methods all read those same static fields. Order
 * matters: ensureDirs creates whatever the static paths hold at that moment, and the space checks
 * need init to have run.
 */
package com.bririrex.app.sdk.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.album.provider.VImageDao;
import com.bririrex.app.sdk.bz.album.provider.VVideoDao;
import com.bririrex.app.sdk.bz.cloud.CloudManager;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.bz.device2.SdCardInfo;
import com.bririrex.app.sdk.bz.device2.StoreStat;
import com.bririrex.app.sdk.bz.report.config.ViolationTestConfig;
import com.bririrex.app.sdk.bz.usermgr.ServerApiConfig;
import com.bririrex.app.sdk.config.ServerConfig;
import com.bririrex.app.sdk.player.PlayerConfig;
import com.bririrex.app.sdk.settings.SingleFileManager;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.RequestStatsLog;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VersionUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

public class StoreManager extends StatusBase{
	/**
	 * Starts as the device data directory. reloadDirs replaces it with the chosen storage path
	 * only when the app and root folders there can be created and written; otherwise it stays and
	 * serves as the fallback base.
	 */
	public static String dataRoot		= Environment.getDataDirectory().getAbsolutePath();
	
	/**
	 * Every media path below is built from this value once, at class initialisation. Reassigning
	 * rootDir alone moves none of them, which is why reloadDirs reassigns each derived field.
	 */
	public static String rootDir		= dataRoot+"";
	public static String imageDir		= rootDir+"image/";
	public static String videoDir		= rootDir+"video/";
	public static String trackDir		= rootDir+"track/";
	public static String sportDir 	    = trackDir+"sport/";
	/**
	 * Base for all app-private folders; reloadDirs rebuilds it as the storage path plus the
	 * package name.
	 */
	public static String appDir			= dataRoot+"/Android/data/com.bririrex.vcameraclient/";
	public static String coverDir		= appDir+"cover/";	//封面照片文件夹
	public static String ownerDir		= appDir+"owner/";	//设备主人头像文件夹
	public static String logDir		= appDir+"log/";
	public static String musicDir 		= appDir+"music/";
	public static String waterDefaultDir = appDir+"waterdefault/";
	public static String videoDefaultDir = appDir+"videodefault/";
	public static String appRootDir		= appDir+"";
	public static String appTrackDir	= appDir+"track/";
	/**
	 * Reached from outside only through getThumbDir, getThumbDirFromName, getThumbDirFromPath and
	 * listThumbFiles; per-device subfolders under it are named by the raw folder key.
	 */
	private static String thumbDir		= appDir+"thumb/";		//缩略图目录
	public static String tmpDir			= appDir+"tmp/";
	public static String statisticsDir			= appDir+"statistics/";
	public static String cameraLogDir    = tmpDir+"cameras_log/";
	public static String equipLogDir    = tmpDir+"equip_log/";
	//视频,缩略图等文件夹下文件名称样式
	public static String imageFolderPattern = "image.beltetix.other/",
					videoFolderPattern = "video.beltetix.other/", trackFolderPattern = "track.beltetix.other/";
	/**
	 * resetCache wipes and recreates this folder, and the video player cache lives beneath it.
	 */
	public static String cacheDir		= tmpDir+"cache/";	//缓存目录
	public static String compressDir	= tmpDir+"compress/";	//压缩目录
	public static String trackTmpDir	= tmpDir+"track/";
	public static String carBrandDir	= tmpDir+"carbrand/";
	public static String resourceDir	= tmpDir+"resource/";
	public static String templateDir	= tmpDir+"template/";
	public static String sportTmpDir 	= tmpDir+"sport/";
	/**
	 * Has no trailing slash here; initVideoCache overwrites it with cacheDir + "video/" before it
	 * is handed to the player.
	 */
	public static String videoCacheDir	= cacheDir + "video";
	
	private PhoneManager phoneManager;
	private Context context;
	/**
	 * Created only in init, so checkStorageSpace, hasEnoughSpace and updateStorageState throw
	 * NullPointerException if called before init.
	 */
	private SdCardInfo spaceChecker;
	public String stagingPath = null;
	public String stagingName = null;
	
	public StoreManager(PhoneManager phoneManager, Context appCtx) {
		this.phoneManager = phoneManager;
		this.context = appCtx;
	}
	
	/**
	 * Creates the folder tree first, then clears the cache whenever checkSpace returns true for
	 * the configured minimum. updateStorageState reads that same true result as "not low on
	 * space".
	 */
	public void init(){
		//创建各个存储文件夹
		ensureDirs();
		spaceChecker = new SdCardInfo();
		if(spaceChecker.checkSpace(phoneManager.dataStore.minFreeSpace)){
			//清空缓存
			resetCache();
		}
	}
	
	/**
	 * 重定位存储目录
	 */
	public void reloadDirs(){
		//找出最大可用路径
		String maxPath = findStoragePath();
		// Concatenating with "" turns a null package name into the text "null" instead of failing
		// here.
		String packageName = ""+context.getPackageName();
		// version is the last dot segment including its dot, so "a.b.c" gives ".c" and channelStr
		// "c". For the default suffix tested below, both oldVer and channelStr are cleared.
		String version = packageName.substring(packageName.lastIndexOf("."));
		String channelStr = ""+version.substring(1);
		String oldVer = "";
		if(version.equals(".vcameraclient")){
			oldVer = "";
			channelStr = "";
		}else
			oldVer += version;
		imageFolderPattern = imageFolderPattern.replace("", channelStr.substring(1));
		videoFolderPattern = videoFolderPattern.replace("", channelStr.substring(1));
		trackFolderPattern = trackFolderPattern.replace("", channelStr.substring(1));
		// The media root is named after the channel and the app folder after the full package
		// name, both under the chosen storage path.
		rootDir = maxPath+channelStr+"/";
		appDir = maxPath+packageName+"/";
		//如果选定路径下应用的rootDir和appDir不能创建或不可写，则改用手机内存路径
		if(FileUtils.createDir(appDir)&&FileUtils.canWrite(appDir)
				&&FileUtils.createDir(rootDir)&&FileUtils.canWrite(rootDir)){
			// The chosen path is adopted only if all four create and write checks pass; one
			// failure sends both folders to the data-directory fallback.
			dataRoot = maxPath;
		}else{
			// The fallback uses the same layout under the unchanged dataRoot, and the results of
			// creating these folders are not checked.
			rootDir = dataRoot+channelStr+"/";
			appDir = dataRoot+packageName+"/";
			FileUtils.createDir(rootDir);
			FileUtils.createDir(appDir);
		}
		
		//初始化
		imageDir = rootDir+"image/";
		// Each derived path is recomputed because the field initialisers captured the old rootDir
		// and appDir values. A new path field needs a matching line here, or it keeps pointing at
		// the old location.
		videoDir = rootDir+"video/";
		trackDir = rootDir+"track/";
		coverDir = appDir+"cover/";
		ownerDir = appDir+"owner/";
		logDir = appDir+"log/";
		musicDir = appDir+"music/";
		waterDefaultDir = appDir+"waterdefault/";
		videoDefaultDir = appDir+"videodefault/";
		appRootDir = appDir+"";
		tmpDir = appDir+"tmp/";
		cameraLogDir = tmpDir+"cameras_log/";
		equipLogDir = tmpDir+"equip_log/";
		thumbDir = appDir+"thumb/";
		appTrackDir = appDir+"track/";
		statisticsDir= appDir+"statistics/";
		cacheDir = tmpDir+"cache/";
		compressDir = tmpDir+"compress/";
		trackTmpDir = tmpDir+"track/";
		carBrandDir = tmpDir+"carbrand/";
		resourceDir = tmpDir+"resource/";
		templateDir = tmpDir+"template/";
		//体育
		sportDir = trackDir + "sport/";
		sportTmpDir = tmpDir + "sport/";
		//读取本地服务器配置，须在所有路径设定完毕之后
		loadServerConfig();
		//初始化文件管理器
		SingleFileManager.init();
		
		//检测旧版本文件，有则移动
		File oldRoot = new File(dataRoot + oldVer);
		// Migration runs only when the old root is a directory and the new root exists but is
		// empty or unlistable; a new root that already holds files is left untouched.
		if(oldRoot.isDirectory() && oldRoot.exists()){
			File newRoot = new File(rootDir);
			File[] nFileList = newRoot.listFiles();
			if(newRoot.exists() && (nFileList == null || nFileList.length == 0)) {//新版本没有文件，则转移
				// The empty new root is removed first so the old root can be renamed onto its
				// path. None of the renameTo results are checked, so a failed move leaves the
				// files where they were without any signal.
				FileUtils.deleteDirectory(rootDir, null);
				FileUtils.deleteDirectory(appDir + "routeThumb/", null);
				File oldTrack = new File(appDir + "route/");
				File newTrack = new File(appTrackDir);
				oldTrack.renameTo(newTrack);
				oldRoot.renameTo(newRoot);
				FileUtils.createDir(imageDir);
				FileUtils.createDir(videoDir);
				FileUtils.createDir(trackDir);
				new File(rootDir + "").renameTo(new File(imageDir + imageFolderPattern));
				new File(rootDir + "").renameTo(new File(videoDir + videoFolderPattern));
				
				// Each entry under rootDir is renamed into trackDir under the track pattern, with
				// "other" replaced by the entry's name; an entry "abc" goes to trackDir plus the
				// pattern carrying "abc".
				File[] trackFiles = new File(rootDir + "").listFiles();
				if(trackFiles != null){
					for(File file : trackFiles){
						String path = trackFolderPattern.replace("other", file.getName());
						file.renameTo(new File(trackDir + path));
					}
					FileUtils.deleteDirectory(rootDir + "", null);
				}
			}
		}
	}
	
	/**
	 * Creates every folder from the current static paths, then the default "other" device folders
	 * and the .nomedia markers. It ends by deleting and recreating the video cache, so each call
	 * discards cached video data.
	 */
	public void ensureDirs() {
		FileUtils.createDir(rootDir);
		FileUtils.createDir(imageDir);
		FileUtils.createDir(videoDir);
		FileUtils.createDir(trackDir);
		// The statistics folder is prepared only when the developers flag is set.
		if(GlobalConfig.developers){
			RequestStatsLog.prepareDir(statisticsDir);
			FileUtils.createDir(statisticsDir);
		}
		// The log directory is handed to Logger before the folder is created a few steps later.
		Logger.setLogDir(logDir);
		FileUtils.createDir(appDir);
		FileUtils.createDir(coverDir);
		FileUtils.createDir(ownerDir);
		FileUtils.createDir(logDir);
		FileUtils.createDir(musicDir);
		FileUtils.createDir(waterDefaultDir);
		FileUtils.createDir(videoDefaultDir);
		FileUtils.createDir(templateDir);
		FileUtils.createDir(appRootDir);
		FileUtils.createDir(tmpDir);
		FileUtils.createDir(thumbDir);
		FileUtils.createDir(appTrackDir);
		FileUtils.createDir(sportDir);
		FileUtils.createDir(sportTmpDir);
		FileUtils.createDir(cacheDir);
		FileUtils.createDir(compressDir);
		FileUtils.createDir(trackTmpDir);
		FileUtils.createDir(carBrandDir);
		FileUtils.createDir(resourceDir);
		
		// "other" is the shared bucket used whenever no device or an empty bssid is given.
		ensureNoMediaDirs("other");
		//创建.nomedia
		createNoMediaFiles();
		
		//初始化视频缓存目录
		initVideoCache();
	}
	
	/** 
	 * 确保指定用户/设备存储目录已创建.
	 * @param owner
	 */
	public static void ensureCacheFor(Device owner) {
		// A null owner maps to the "other" bucket. Otherwise the bssid goes through
		// FileUtils.toFileName, the same conversion getCacheDir uses, so both resolve to the same
		// folders.
		if(owner == null){
			ensureNoMediaDirs("other");
		}else{
			ensureNoMediaDirs(FileUtils.toFileName(owner.bssid));
		}
	}
	
	/**
	 * 确保某目录已创建
	 * @param type
	 */
	public static void ensureNoMediaDirs(String type){
		// A null type does nothing. Otherwise it creates the image, video and track folders for
		// the type, a cache subfolder inside the video folder and a thumb folder. Every exception
		// is swallowed, so a failure partway leaves the remaining folders uncreated with no
		// report.
		if(type != null){
			try {
				FileUtils.createDir(imageDir + imageFolderPattern.replace("other", type));
				FileUtils.createDir(videoDir + videoFolderPattern.replace("other", type));
				FileUtils.createDir(trackDir + trackFolderPattern.replace("other", type));
				
				String path = videoDir + videoFolderPattern.replace("other", type) + "cache/";
				FileUtils.createDir(path);
				File nomedia = new File(path + ".nomedia");
				// If a directory occupies the .nomedia name, it is deleted and an empty file
				// created instead. File.delete only removes an empty directory, so a populated one
				// stays and the new file is not created.
				if(!nomedia.exists())
				    new File(path,".nomedia").createNewFile();
				else if(nomedia.isDirectory()){
   				    nomedia.delete();
   				    new File(path,".nomedia").createNewFile();
				}
				// Thumb folders use the bare type string rather than a pattern, so the thumbs for
				// key "x" live in thumbDir + "x/".
				FileUtils.createDir(thumbDir + type + "/");
				File nomedia1 = new File(thumbDir + type + "/" + ".nomedia");
			    if(!nomedia1.exists())
				    new File(thumbDir + type+"/",".nomedia").createNewFile();
			    else if(nomedia1.isDirectory()){
				    nomedia1.delete();
				    new File(thumbDir + type + "/",".nomedia").createNewFile();
			    }

			} catch (Exception e) {}
		}
	}
	
	/**
	 * Applies the same .nomedia file-or-replace-directory rule to fourteen app folders. A single
	 * try covers them all, so the first exception skips every folder after it and is only logged.
	 */
	private void createNoMediaFiles() {
		try{
			File nomedia1 = new File(thumbDir + ".nomedia");
			if(!new File(thumbDir + ".nomedia").exists())
				new File(thumbDir,".nomedia").createNewFile();
			else if(nomedia1.isDirectory()){
				nomedia1.delete();
				new File(thumbDir,".nomedia").createNewFile();
			}
			File nomedia2 = new File(appRootDir + ".nomedia");
			if(!nomedia2.exists())
				new File(appRootDir,".nomedia").createNewFile();
			else if(nomedia2.isDirectory()){
				nomedia2.delete();
				new File(appRootDir,".nomedia").createNewFile();
			}
			File nomedia3 = new File(coverDir + ".nomedia");
			if(!nomedia3.exists())
				new File(coverDir,".nomedia").createNewFile();
			else if(nomedia3.isDirectory()){
				nomedia3.delete();
				new File(coverDir,".nomedia").createNewFile();
			}
			File nomedia4 = new File(ownerDir + ".nomedia");
			if(!nomedia4.exists())
				new File(ownerDir,".nomedia").createNewFile();
			else if(nomedia4.isDirectory()){
				nomedia4.delete();
				new File(ownerDir,".nomedia").createNewFile();
			}
			File nomedia5 = new File(appTrackDir + ".nomedia");
			if(!nomedia5.exists())
				new File(appTrackDir,".nomedia").createNewFile();
			else if(nomedia5.isDirectory()){
				nomedia5.delete();
				new File(appTrackDir,".nomedia").createNewFile();
			}
			File nomedia6 = new File(musicDir + ".nomedia");
			if(!nomedia6.exists())
				new File(musicDir,".nomedia").createNewFile();
			else if(nomedia6.isDirectory()){
				nomedia6.delete();
				new File(musicDir,".nomedia").createNewFile();
			}
			File nomedia7 = new File(waterDefaultDir + ".nomedia");
			if(!nomedia7.exists())
				new File(waterDefaultDir,".nomedia").createNewFile();
			else if(nomedia7.isDirectory()){
				nomedia7.delete();
				new File(waterDefaultDir,".nomedia").createNewFile();
			}
			File nomedia8 = new File(videoDefaultDir + ".nomedia");
			if(!nomedia8.exists())
				new File(videoDefaultDir,".nomedia").createNewFile();
			else if(nomedia8.isDirectory()){
				nomedia8.delete();
				new File(videoDefaultDir,".nomedia").createNewFile();
			}
			File nomedia9 = new File(templateDir + ".nomedia");
			if(!nomedia9.exists())
				new File(templateDir,".nomedia").createNewFile();
			else if(nomedia9.isDirectory()){
				nomedia9.delete();
				new File(templateDir,".nomedia").createNewFile();
			}
			File nomedia10 = new File(sportDir + ".nomedia");
			if(!nomedia10.exists())
				new File(sportDir,".nomedia").createNewFile();
			else if(nomedia10.isDirectory()){
				nomedia10.delete();
				new File(sportDir,".nomedia").createNewFile();
			}
			File nomedia11 = new File(sportTmpDir + ".nomedia");
			if(!nomedia11.exists())
				new File(sportTmpDir,".nomedia").createNewFile();
			else if(nomedia11.isDirectory()){
				nomedia11.delete();
				new File(sportTmpDir,".nomedia").createNewFile();
			}
			File nomedia12 = new File(compressDir + ".nomedia");
			if(!nomedia12.exists())
				new File(compressDir,".nomedia").createNewFile();
			else if(nomedia12.isDirectory()){
				nomedia12.delete();
				new File(compressDir,".nomedia").createNewFile();
			}
			File nomedia13 = new File(carBrandDir + ".nomedia");
			if(!nomedia13.exists())
				new File(carBrandDir,".nomedia").createNewFile();
			else if(nomedia13.isDirectory()){
				nomedia13.delete();
				new File(carBrandDir,".nomedia").createNewFile();
			}
			File nomedia14 = new File(resourceDir + ".nomedia");
			if(!nomedia14.exists())
				new File(resourceDir,".nomedia").createNewFile();
			else if(nomedia14.isDirectory()){
				nomedia14.delete();
				new File(resourceDir,".nomedia").createNewFile();
			}
		}catch (Exception e){
			Logger.error("StoreMrg", e);
		}
	}
	
	/**
	 * 获取指定缓存文件目录
	 * @param path
	 * @return
	 */
	public static String cacheDirFromPath(String path){
		// Replaces the last path segment with "cache/", so "a/b/c.mp4" gives "a/b/cache/". A path
		// with no "/" makes lastIndexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException.
		return path.substring(0, path.lastIndexOf("/"))+"/cache/";
	}
	
	
	/**
	 * 根据设备id获取相应缓存目录
	 * 使用前先调用ensureCacheFor方法
	 * @param owner
	 * @param type
	 * @return 
	 */
	public static String getCacheDir(Device owner, int type) {
		// Only computes the path; the folder may not exist until ensureCacheFor has run for the
		// same owner.
		if(owner == null){
			return getTypeDir("other", type);
		}else{
			return getTypeDir(FileUtils.toFileName(owner.bssid), type);
		}
	}
	
	/**
	 * Always resolves type 0, the image folder for that bssid.
	 */
	public static String getCacheDirByPath(String bssid){
		return getTypeDir(FileUtils.toFileName(bssid), 0);
	}
	
	public static String getCacheDirForPath(String bssid,int type){
        // An empty bssid, as judged by StringUtils.isEmpty, falls back to the "other" bucket.
        if(StringUtils.isEmpty(bssid)){
            return getTypeDir("other", type);
        }else{
            return getTypeDir(FileUtils.toFileName(bssid), type);
        }
    }
	
	/**
	 * 获取指定类型缓存目录
	 * @param prefix
	 * @return
	 */
	public static String getTypeDir(String prefix, int type) {
		if(prefix == null){
			prefix = "other";
		}
		String s = null;
		// Type 0 is image, 1 is video, 2 is track and 3 is the video folder's cache subfolder; any
		// other value returns null. Results end in "/" because the patterns end in "/".
		if(type == 0){
			s = imageDir+imageFolderPattern.replace("other", prefix);
		}else if(type == 1){
			s = videoDir+videoFolderPattern.replace("other", prefix);
		}else if(type == 2){
			s = trackDir+trackFolderPattern.replace("other", prefix);
		}else if(type == 3){
			s = videoDir+videoFolderPattern.replace("other", prefix)+"cache/";
		}
		return s;
	}
	
	/**
	 * 获取指定类型缩略图目录
	 * @param type
	 * @return
	 */
	public static String getThumbDir(Device owner, int type) {
		// Only type 0 is handled; every other type returns null.
		if(type == 0){
			if(owner != null) {
				return thumbDir + FileUtils.toFileName(owner.bssid)+"/";
			}
			return thumbDir + "other/";
		}
		return null;
	}
	
	/**
	 * 根据文件路径获取缩略图目录
	 * @param path
	 * @return
	 */
	public static String getThumbDirFromName(String path) {
		// Takes the second-to-last segment and uses the text after its last dot as the thumb
		// folder, so ".../video/p.q.abc/clip.mp4" gives thumbDir + "abc/". Fewer than three
		// segments, or no dot in that segment, gives "other/".
		if(path == null){
			return thumbDir + "other/";
		}else {
			String[] subPath = path.split("/");
			if(subPath.length > 2){
	            String all = subPath[subPath.length-2];
	            if(all.contains(".")){
	            	return thumbDir + all.substring(all.lastIndexOf(".")+1) + "/";
	            }
	        }
	        return thumbDir + "other/";
		}
	}
	
	/**
	 * 根据文件名称确定缩略图文件夹
	 * @param name
	 * @return
	 */
	public static String getThumbDirFromPath(String name) {
		// Same rule as getThumbDirFromName, so both map a given path to the same thumb folder.
		if(name == null){
			return thumbDir + "other/";
		}else {
			String[] subPath = name.split("/");
			if(subPath.length > 2){
	            String all = subPath[subPath.length-2];
	            if(all.contains(".")){
	            	return thumbDir + all.substring(all.lastIndexOf(".")+1) + "/";
	            }
	        }
	        return thumbDir + "other/";
		}
	}
	
	/**
	 * 获取缩略图文件列表
	 * @return
	 */
	public static List<File> listThumbFiles(boolean isRoute) {
		// Scans one level of subfolders under thumbDir. As a side effect, top-level files ending
		// in "_thumb.JPG" are deleted; other top-level files list as null and are skipped.
		List<File> list = new ArrayList<File>();
		File tDir = new File(thumbDir);
		File[] tList = tDir.listFiles();
		if(tList == null || tList.length == 0){
			return list;
		}
		for (File file : tList) {
			if(file.isFile() && file.getName().endsWith("_thumb.JPG")){
				file.delete();
				continue;
			}
			File[] files = file.listFiles();
			if(files == null || files.length == 0){
				continue;
			}
			for (File file2 : files) {
				if(file2.isFile() && !file2.getName().contains(".nomedia")){
					// Keeps a file only when its "MotionTrack_" prefix matches isRoute. With
					// isRoute true only those track thumbs pass; with false only the others pass.
					if(isRoute != file2.getName().startsWith("MotionTrack_")){
						continue;
					}
					list.add(file2);
				}
			}
		}
		return list;
	}
	
	/**
	 * 获取视频缓存目录名称
	 * @return
	 */
	public static List<String> listVideoCacheNames() {
		List<String> list = new ArrayList<String>();
		File dir = new File(videoDir);
	    File[] files = dir.listFiles();
	    if(files == null){
	    	return list;
	    }
	    // s is the pattern up to and including its last dot, so a pattern "a.b.other/" gives
	    // "a.b.". The length check then requires a non-empty key after it, such as "a.b.x".
	    String s = videoFolderPattern.substring(0, videoFolderPattern.lastIndexOf(".")+1);
	    for (File file : files) {
	    	if(file.getName().length() > s.length() && file.getName().startsWith(s)){
	    		//缓存视频文件
	    		String sBase = file.getAbsolutePath()+"/cache/";
				File dir2 = new File(sBase);
				//获取缓存文件名称
				String[] names = dir2.list(new FilenameFilter() {
					public boolean accept(File dir, String filename) {
						return !filename.equals(".nomedia");
					}
				});
				if(names != null){
					for (String n : names) {
						list.add(n);
					}
				}
	    	}
		}
		return list;
	}
	
	/**
	 * 获取视频和图片目录名称中的后缀
	 * @return
	 */
	public static HashSet<String> getFileSuffixes() {
		// A set, so a key found in both the video and image folders is returned once; each entry
		// is the folder name's text after its last dot.
		HashSet<String> list = new HashSet<String>();
		
		//视频
		File dir = new File(videoDir);
	    File[] files = dir.listFiles();
	    if(files != null){
	    	String s = videoFolderPattern.substring(0, videoFolderPattern.lastIndexOf(".")+1);
	    	for (File file : files) {
		    	if(file.getName().length() > s.length() && file.getName().startsWith(s)){
		    		list.add(file.getName().substring(file.getName().lastIndexOf(".")+1));
		    	}
			}
	    }
	    
	    //图片
		dir = new File(imageDir);
	    files = dir.listFiles();
	    if(files != null){
	    	String s = imageFolderPattern.substring(0, imageFolderPattern.lastIndexOf(".")+1);
	    	for (File file : files) {
		    	if(file.getName().length() > s.length() && file.getName().startsWith(s)){
		    		list.add(file.getName().substring(file.getName().lastIndexOf(".")+1));
		    	}
			}
	    }
	    return list;
	}
	
	/**
	 * 获取视频文件列表
	 * @return
	 */
	public static List<File> listVideoFiles() {
		// Collects only direct files of each matching folder. The cache subfolder is a directory
		// and is skipped, so cached videos are not included.
		List<File> list = new ArrayList<File>();
		File dir = new File(videoDir);
	    File[] files = dir.listFiles();
	    if(files == null){
	    	return list;
	    }
	    String s = videoFolderPattern.substring(0, videoFolderPattern.lastIndexOf(".")+1);
	    for (File file : files) {
	    	if(file.getName().length() > s.length() && file.getName().startsWith(s)){
	    		String sBase = file.getAbsolutePath();
				File dir2 = new File(sBase);
				//获取文件名称
				File[] names = dir2.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String filename) {
						return !(filename.equals(".nomedia") || filename.equals(".nomedia"));
					}
				});
				if(names != null){
					for (File n : names) {
						if(n.isFile()){
							list.add(n);
						}
					}
				}
	    	}
		}
		return list;
	}
	
	/**
	 * 获取图片目录列表
	 * @return
	 */
	public static List<File> listImageFiles() {
		// Same folder matching as listVideoFiles, applied to imageDir and returning only direct
		// files.
		List<File> list = new ArrayList<File>();
		File dir = new File(imageDir);
	    File[] files = dir.listFiles();
	    if(files == null){
	    	return list;
	    }
	    String s = imageFolderPattern.substring(0, imageFolderPattern.lastIndexOf(".")+1);
	    for (File file : files) {
	    	if(file.getName().length() > s.length() && file.getName().startsWith(s)){
	    		String sBase = file.getAbsolutePath();
				File dir2 = new File(sBase);
				//获取图片名称
				File[] names = dir2.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String filename) {
						return !(filename.equals(".nomedia") || filename.equals(".nomedia"));
					}
				});
				if(names != null){
					for (File n : names) {
						if(n.isFile()){
							list.add(n);
						}
					}
				}
	    	}
		}
		return list;
	}
	
	/**
	 * 根据图片目录名称获取对应的视频目录名称
	 * @return
	 */
	public static String toVideoFolder(String name) {
		// Stricter than the listing methods: the name must be longer than the whole pattern,
		// including "other/". The key is read from just past the pattern's last dot, which lines
		// up because the name starts with the same prefix. A name that does not match returns
		// null.
		String s = imageFolderPattern.substring(0, imageFolderPattern.lastIndexOf(".")+1);
		if(name.startsWith(s) && name.length() > imageFolderPattern.length()){
			return videoFolderPattern.replace("other", name.substring(imageFolderPattern.lastIndexOf(".")+1));
		}
		return null;
	}
	
	/**
	 * Starts from the system external storage path, or the data directory when no SD card is
	 * available. It then asks StorageManager's getVolumePaths through reflection for all volumes
	 * and picks the writable one with the largest total size; "<=" lets a later volume win a tie.
	 * A reflection failure, a StatFs error or no writable volume falls back to the starting path.
	 */
	public static String findStoragePath(){
		//默认使用系统配置的外置存储路径
		String tmpPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		if(!VersionUtil.isSdCardAvailable()){
			tmpPath = Environment.getDataDirectory().getAbsolutePath();	
		}else{
			//遍历所有挂载的存储设备，找出总空间最大且可写的作为存储路径
			try {
				StorageManager mStorageManager = (StorageManager)SdkCore.getInstance().context.getSystemService(Context.STORAGE_SERVICE);
				Method getVolumePaths = StorageManager.class.getMethod("getVolumePaths");
				getVolumePaths.setAccessible(true);
				String[] sdPaths = (String[])getVolumePaths.invoke(mStorageManager);
				long maxTotal = 0;
				String maxPath = null;
				for (String path : sdPaths) {
					StatFs statFS = new StatFs(path);
					long blockSize = statFS.getBlockSize();
					int total = statFS.getBlockCount();
			        //计算总空间大小  
			        long lTotal =  total*blockSize;
			        if(maxTotal <= lTotal && FileUtils.canWrite(path)){
			        	maxTotal = lTotal;
			        	maxPath = path;
			        } 
				}
				if(maxPath != null){
					return maxPath;
				}
			} catch (Exception e) {}
		}
		return tmpPath;
	}

	/** 
	 * 判断可用空间是否充足.
	 * @return
	 */
	public boolean checkStorageSpace() {
		// Returns the inverse of hasEnoughSpace for the configured minimum free space.
		return !spaceChecker.checkSpace(phoneManager.dataStore.minFreeSpace);
	}
	
	public boolean hasEnoughSpace(long minSize){
		return spaceChecker.checkSpace(minSize);
	}
	
	/**
	 * 获取缓存空间占用
	 * @return
	 */
	public long getCacheSize() {
		// The measured size includes the video player cache, since it sits under cacheDir.
		return FileUtils.getSize(new File(cacheDir));
	}
	
	/**
	 * 重置缓存
	 */
	public void resetCache(){
		//清除缓存目录
		FileUtils.deleteDirectory(cacheDir, null);
		//重新创建缓存目录
		new File(cacheDir).mkdirs();
		SingleFileManager.init();
	}
	
	/**
	 * 保存默认的分享图标
	 * @param device
	 * @return  local file路径
	 */
	public static String saveDefaultShareIcon(Device device){
		// The icon is always written to the same file directly in imageDir, outside any device
		// folder. The bundled asset is re-encoded as JPEG at quality 50. If opening it fails,
		// nothing is written but the path is still returned.
		String localFile = imageDir + "default_share_camear_icon.jpg";
		Logger.debug("StoreMrg", "before localFile:" + localFile);

		Bitmap bitmap = null;
		BufferedInputStream stream;
		FileOutputStream out = null;
		try {
			InputStream is = SdkCore.getInstance().context.getAssets().open("default_share_camear_icon.png");
			stream = new BufferedInputStream(is);
			out = new FileOutputStream(localFile);
			bitmap = BitmapFactory.decodeStream(stream);
		} catch (FileNotFoundException e) {
			Logger.error("StoreMrg", e);
		} catch (IOException e) {
			Logger.error("StoreMrg", e);
		}
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		if(out != null){
			boolean flag = bitmap.compress(format, 50, out);
			Logger.error("", "localFile:" + localFile  + " flag:" + flag);
		}
		return localFile;
	}

	public boolean updateStorageState() {
		// lowSpace is true when hasEnoughSpace reports false. It is dispatched through
		// phoneManager with the shown event code and then returned, so true means low.
		boolean lowSpace = hasEnoughSpace(phoneManager.dataStore.minFreeSpace) ? false : true;
		//通知存储空间状态变化
		phoneManager.dispatch(131331, lowSpace, false);
		return lowSpace;
	}

	/**
	 * 判断SD卡是否可以使用
	 * @return
	 */
	public static boolean isSdCardAvailable() {
		return VersionUtil.isSdCardAvailable();
	}
	
	/**
	 * 统计本地照片和视频的数量
	 */
	public StoreStat getStoreStat(VVideoDao videoDao, VImageDao imageDao) {
		// Records marked deleted are skipped. Type 0 videos are counted again as normal videos:
		// with one deleted video, one new type 0 video and one old type 1 video, the result is
		// videoCount 2, newVideoCount 1, normalVideoCount 1 and newNormalVideoCount 1.
		StoreStat storeStat = new StoreStat();
		// 照片统计
		List<ImageFile> imgs = imageDao.queryAll();
		for (ImageFile file : imgs) {
			if(!file.isDeleted){
				storeStat.imageCount++;
				if(file.isNew){
					storeStat.newImageCount++;
				}
			}
		}
		// 视频统计
		List<VideoFile> videos = videoDao.queryAll();
		for (VideoFile file : videos) {
			if(!file.isDeleted){
				storeStat.videoCount++;
				if(file.isNew){
					storeStat.newVideoCount++;
				}
				if (file.type == 0) {
					storeStat.normalVideoCount++;
					if(file.isNew){
						storeStat.newNormalVideoCount++;
					}
				}
			}
		}
		return storeStat;
	}
	
	/**
	 * 从本地配置文件读取服务器配置
	 */
	private static void loadServerConfig(){
		// Reads rootDir + "config.info" as a Properties file, so it depends on reloadDirs having
		// set rootDir. The early return for a missing file still runs the finally block, which
		// pushes the null and default values into the server configs.
		FileInputStream is = null;
		String sCfgUpdateNum = null;
		String sCfgHttp_pre = null;
		String sCfgHttps_pre = null;
		String sCfgMicHttp_pre = null;
		String sCfgMicHttps_pre = null;
		String sCfgHttp_pre_port = null;
		String sCfgHttps_pre_port = null;
		String sCfgShared_http_pre = null;
		String sCfgShopping_http_pre = null;
		boolean isAbroad = false;
		// Defaults to the debug-build flag and changes only if parsing reaches the server_api_test
		// key.
		boolean isLocalServerTest = GlobalConfig.debugBuild;
		boolean isInnerTest = false;
		String orderId = null;
		String payMoney = null;
		try {
			//本地配置文件
			String sCfgFile = StoreManager.rootDir + "config.info";
			File fCfgFile = new File(sCfgFile);
			if(!fCfgFile.exists() || !fCfgFile.isFile()){
				return;
			}
			is = new FileInputStream(fCfgFile);
			Properties properties = new Properties();
			properties.load(is);
			String num = properties.getProperty("server_update_pre");
			// The null check returns num either way, so each field simply takes the property value
			// or null.
			sCfgUpdateNum = num == null ? null : num;
			
			num = properties.getProperty("server_api_pre_http");
			sCfgHttp_pre = num == null ? null : num;
			num = properties.getProperty("server_api_pre_https");
			sCfgHttps_pre = num == null ? null : num;
			// 远程摄像头消息服务器（MQTT），同服务器前缀一样可由本地配置文件指定
			num = properties.getProperty("server_mqtt_broker");
			// The MQTT broker is applied immediately and only when present, unlike the other
			// values, which wait for the finally block.
			if (num != null) ServerApiConfig.mqttBrokerUrl = num;
			
			num = properties.getProperty("server_mic_api_pre_http");
			sCfgMicHttp_pre = num == null ? null : num;
			num = properties.getProperty("server_mic_api_pre_https");
			sCfgMicHttps_pre = num == null ? null : num;
			
			num = properties.getProperty("server_api_pre_port_http");
			sCfgHttp_pre_port = num == null ? null : num;
			num = properties.getProperty("server_api_pre_port_https");
			sCfgHttps_pre_port = num == null ? null : num;
			
			// These keys overwrite the mic prefixes read just above, even with null, so the
			// mic_server_api_pre_* keys take precedence over the server_mic_api_pre_* keys.
			num = properties.getProperty("mic_server_api_pre_http");
			sCfgMicHttp_pre = num == null ? null : num;
			num = properties.getProperty("mic_server_api_pre_https");
			sCfgMicHttps_pre = num == null ? null : num;
			
			num = properties.getProperty("server_api_share_http");
			sCfgShared_http_pre = num == null ? null : num;
			
			num = properties.getProperty("server_api_shopping_http");
			sCfgShopping_http_pre = num == null ? null : num;
			
			num = properties.getProperty("server_api_pre_abroad");
			isAbroad = "".equals("" + num);
			
			num = properties.getProperty("server_api_test");
			// "" + num turns a missing key into "null", so only the exact text "true" enables the
			// test server.
			isLocalServerTest = "true".equals("" + num);
			
			num = properties.getProperty("server_api_4g_innertest");
			isInnerTest = "".equals("" + num);
			
			num = properties.getProperty("server_api_orderId");
			orderId = num == null ? null : num ;
			
			num = properties.getProperty("server_api_payMoney");
			payMoney = num == null ? null : num ;

		} catch (Exception e) {
			// Values parsed before an exception are kept and the rest stay at their defaults; the
			// finally block applies both alike.
			Logger.error("GlobalConfig.initLocalConfigFile", e);
		}finally{
			IoUtils.close(is);
			// Runs on every path, including the missing-file return and exceptions, so
			// ServerConfig and ServerApiConfig are always reset from this method's values.
			ServerConfig.setUpdatePre(sCfgUpdateNum);
			ServerApiConfig.setServerPre(sCfgHttp_pre, sCfgHttps_pre, sCfgHttp_pre_port, sCfgHttps_pre_port, sCfgMicHttp_pre, sCfgMicHttps_pre, sCfgShared_http_pre, sCfgShopping_http_pre, isAbroad, isInnerTest);
			CloudManager.isTestServer = isLocalServerTest;
			// The test order id and payment amount change only when their keys are present;
			// otherwise the existing values are kept.
			if(orderId != null) {
				ViolationTestConfig.testOrderId = orderId ;
			}
			if(payMoney != null) {
				ViolationTestConfig.testPayMoney = payMoney ;
			}
		}
	}

	/**
	 * 获取SD卡的完整空间大小，单位byte
	 * @return
	 */
	public static long getSdCardTotalSize() {
		// -1 signals that no SD card is available; otherwise the size is block size times block
		// count of the external storage directory.
		long totalSize = -1;
		if (isSdCardAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			totalSize = blockSize * totalBlocks;
		}
		return totalSize;
	}

	/**
	 * 获取系统总内存 单位byte
	 *
	 * @return 总内存大小，单位为byte。
	 */
	public static long getMemTotal(){
		// Reads only the first line of /proc/meminfo and scales its kilobyte value by 1024 to
		// bytes. Any read or parse failure is logged and leaves 0 as the result.
		String path = "/proc/meminfo";// 系统内存信息文件
		String firstLine = null;
		long totalRAM = 0;

		try {
			FileReader fileReader = new FileReader(path);
			BufferedReader br = new BufferedReader(fileReader, 2048);
			firstLine = br.readLine();
			if (firstLine == null) {
				firstLine = "";
			}

			String totalRAMStr = firstLine.substring(firstLine
					.indexOf("MemTotal:"));
			br.close();
			totalRAM = Integer.parseInt(totalRAMStr.replaceAll("", "")) * 1024l;
		} catch (Exception e) {
			Logger.error("StoreMrg", e);
		}
		return totalRAM;
	}

	/**
	 * 获取系统总内存的格式化文本
	 */
	public static String getMemTotalText(){
		return formatSize(getMemTotal());
	}
	/**
	 * 获取SD卡完整空间大小的格式化文本
	 * @return
	 */
	public static String getSdCardTotalText(){
		return formatSize(getSdCardTotalSize());
	}

	/**
	 * i counts the 1024 steps, from 1 to 4, and picks how many times size is divided; no unit text
	 * is added. For example, 5,000,000 gives temp 4882, then 4, so i is 2 and the result is
	 * "4.77". Because the test is strictly greater than 1024, exactly 1,048,576 stays at i 1 and
	 * gives "1024.00", and values under a kilobyte print as a fraction of one.
	 */
	public static String formatSize(long size){
		String mem = "0.00";
		int i = 1;
		long temp = size / 1024;
		while (temp > 1024 && i < 4) {
			temp /= 1024;
			i++;
		}
		DecimalFormat df = new DecimalFormat("0.00");
		switch (i) {
			case 1:
				mem = df.format(size / 1024f) + "";
				break;
			case 2:
				mem = df.format(size / 1024f / 1024f) + "";
				break;
			case 3:
				mem = df.format(size / 1024f / 1024f / 1024f) + "";
				break;
			case 4:
				mem = df.format(size / 1024f / 1024f / 1024f / 1024f) + "";
				break;
		}
		return mem;
	}

	/**
	 * 初始化视频缓存目录
	 */
	public void initVideoCache(){
		//缓存目录名称
		videoCacheDir = cacheDir+"video/";
		//清除缓存目录
		FileUtils.deleteDirectory(videoCacheDir,null);
		//重新创建缓存目录
		FileUtils.createDir(videoCacheDir);
		//设置播放缓存的路径
		PlayerConfig.setCachePath(videoCacheDir);
		//设置统计缓存的路径
		PlayerConfig.setTempPath(videoCacheDir);
	}
}
