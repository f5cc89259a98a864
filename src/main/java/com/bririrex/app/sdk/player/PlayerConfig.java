/*
 * Holds process-wide player settings as static fields, read and written without synchronization.
 * The setters for the temp path and the log switch also push the new value into VideoLib and
 * VideoLogSwitch, so those stay in step with this class.
 */
package com.bririrex.app.sdk.player;

import android.os.Environment;

import com.bririrex.app.sdk.utils.video.VideoLib;
import com.bririrex.app.sdk.utils.video.media.VideoLogSwitch;

public class PlayerConfig {
	//播放器配置实例
	public static PlayerConfig instance = null;
	public static boolean enableLog = false;
	public static boolean enableDebug = false;
	//verbose log开关
	public static boolean verboseLog = false;
	public static boolean enableRecord = false;
	//日志开关
	private static boolean showLog = true;
	public static boolean enableSound = false;
	public static boolean enableStats = false;
	public static boolean statsEnabled = false;
	public static int logLevel = -1;
	public static int bufferLevel = -1;
	public static int decodeState = -1;

	/**
	 * The default temp folder sits under the external storage directory. cachePath is computed once
	 * from it.
	 */
	private static String tempPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.bririrex.vcameraclient/tmp/";
	private static String cachePath = tempPath + "cache/";

	/**
	 * Only tempPath and VideoLib change here; cachePath keeps the value derived from the earlier
	 * tempPath unless setCachePath is also called.
	 */
	public static void setTempPath(String path){
		tempPath = path;
		VideoLib.updateTemPath(path);
	}
	
	public static String getCachePath() {
		return cachePath;
	}
	public static void setCachePath(String cachePath) {
		PlayerConfig.cachePath = cachePath;
	}
	/**
	 * One flag fans out to three places: showLog, VideoLib.isShowLog and VideoLogSwitch.enabled.
	 * Writing those fields directly elsewhere would leave them out of step.
	 */
	public static void setShowLog(boolean showLog) {
		PlayerConfig.showLog = showLog;
		VideoLib.isShowLog = PlayerConfig.showLog;
		VideoLogSwitch.enabled = showLog;
	}
}
