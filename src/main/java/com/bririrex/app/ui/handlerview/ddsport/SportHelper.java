/*
 * Finds, reads, writes and classifies the sport data files (GPS tracks or SR data) that belong to
 * recorded videos. Local file names come from a key that SportFileUtils derives from the video
 * path, and the files sit under StoreManager.sportDir or sportTmpDir. The status methods return an
 * int code: -1 for none, 0 to 2 and 4 to 6 for local files, 7 for matching SR data in the device
 * folder, and 8 for a motion track with a GPS file. A GPS track file is plain text with one block
 * of lines per point, closed by a "$GPSENDTIME,<n>" line that getGpsEndTime reads back. Writing
 * runs on a background NamedTask, and SR analysis goes through the native SRAnalysisService.
 */
package com.bririrex.app.ui.handlerview.ddsport;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.AlbumRegistry;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.ddsport.sportfile.SportFileUtils;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.track.service.GprmcUtils;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.jni.model.input.SR_S_INPUT_INFO;
import com.bririrex.app.sdk.jni.model.output.SR_S_FEATURE_INFO;
import com.bririrex.app.sdk.jni.sranalysis.SRAnalysisService;
import com.bririrex.app.sdk.utils.Converter;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class SportHelper {
	/**
	 * Appended after every line written to a track file; it falls back to "\n" when the property
	 * is not set.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.seperator", "\n");

    public static List<GpsRmcInfo> analyzeNormalData(String gpsDataFilePath, VideoFile videoFile) {
        Logger.debug("SportHandHelper", "AnalysisNormalData " + videoFile+", sportPath = "+gpsDataFilePath);      
        // The filter window starts at the time parsed from the sport key of the video's local path
        // and lasts for the video's duration.
        List<GpsRmcInfo> rmcList = loadTrackPoints(gpsDataFilePath,  SportFileUtils.parseFileTime(SportFileUtils.buildSportFileKey(videoFile.localUrl)), videoFile.duration);        
        return rmcList;
    }
    
    /**
     * Returns null when the track file does not exist. Otherwise it parses every point and keeps
     * only those that GprmcUtils.filterGpsByTime places inside starTime plus duration.
     */
    public static List<GpsRmcInfo> loadTrackPoints(String trackFilePath, long starTime, long duration) {
        List<GpsRmcInfo> pts = null;
        File trackFile = new File(trackFilePath);
        if(!trackFile.exists())
            return pts;
        
        pts = MapUtils.parseTrackFile(null, trackFile, null, true);
        pts = GprmcUtils.filterGpsByTime(pts, starTime, duration);
        
        return pts;
    }	
	
	public static void copySportFile(String nowPath, String oldPath) {		
		// Renames only when the target is absent and the source exists, so an existing file at
		// oldPath is never overwritten and a repeated call does nothing.
		if (!new File(oldPath).exists() && new File(nowPath).exists()) {
			Logger.debug("SportHandHelper", "source:" + nowPath + " target:" + oldPath);
			SportFileUtils.renameSportFile(nowPath, oldPath);
		}
	}

	/**
	 * Returns 1 unless the file's last line starts with $GPSENDTIME, has exactly two
	 * comma-separated fields and ends in a parseable integer. For example, "$GPSENDTIME,60" yields
	 * 60, while a bad number is swallowed and the result stays 1.
	 */
	public static int getGpsEndTime(String wctPath) {
		int duration = 1;
		String gpsEndTime = SportFileUtils.readLastLine(wctPath);
		if (!StringUtils.isEmpty(gpsEndTime)) {
			if (gpsEndTime.startsWith("$GPSENDTIME")) {
				String[] subs = gpsEndTime.split(",");
				if (subs.length == 2) {
					try {
						duration = Integer.valueOf(subs[1]);
					} catch (Exception e) {
					}
				}
			}
		}
		return duration;
	}
	
	public static void analyzeSportFile(String destSportPath, File tmpSportFile, Converter converter) {
		SportFileUtils.downloadSportFile(destSportPath, tmpSportFile, converter);
	}

    /**
     * saveToSportDir chooses the permanent sport directory over the temporary one; the file name
     * itself comes from createSportFileName.
     */
    private static String getLocalSportPath(int sportFileType, String videoLocalPath, boolean saveToSportDir) {
        String sportPath = null;
        if (saveToSportDir) {
            sportPath = StoreManager.sportDir + createSportFileName(sportFileType, videoLocalPath);
        } else {
            sportPath = StoreManager.sportTmpDir
                    + createSportFileName(sportFileType, videoLocalPath);
        }
        Logger.debug("SportHandHelper",
                "getLoclPath--->videoPath:" + videoLocalPath + " sportPath:" + sportPath);
        return sportPath;
    }
    
    /**
     * Maps the local data code to a file type and a directory. Codes 1 and 5 use type 1, and every
     * other non-negative code uses type 0. Codes below 3 go to the sport directory and the rest to
     * the temporary one, so code 5 gives type 1 in sportTmpDir. Returns null when no local data
     * file exists.
     */
    public static String getSportFilePath(String fileName){
        int dataType = getLocalDataType(fileName);    
        if(dataType < 0){
            return null;
        }
        int sportFileType = 0;
        if (dataType == 0 || dataType == 4) {
            sportFileType = 0;
        } else if (dataType == 1 || dataType == 5) {
            sportFileType = 1;
        }
        return getLocalSportPath(sportFileType, fileName, (dataType < 3));
    }
    
    public static String createSportFileName(int sportFileType, String videoPath) {
        String sportFileName = "";
        if (sportFileType == 1) {
            sportFileName = "";
        } else if (sportFileType == 2) {
            sportFileName = "";
        }
        sportFileName += SportFileUtils.buildSportFileKey(videoPath) + "";
        Logger.debug("SportHandHelper", "creatSportFileName:" + sportFileName);
        return sportFileName;
    }  
    
    public static int queryDataStatus(String fileName) {
        return queryDataStatus(fileName, false);
    }

	/**
	 * Names marked f_sport_, f_video_ or f_shrink_ report -1 unless isPic is set. Otherwise a
	 * local data file wins, and only when there is none is the media database consulted through
	 * getVideoFileStatus.
	 */
	public static int queryDataStatus(String fileName, boolean isPic) {
		int type = -1;
		if (!StringUtils.isEmpty(fileName) ) {
			String name = FileUtils.getFileName(fileName);
			if (!isPic && (name.contains("f_sport_") || name.contains("f_video_") || name.contains("f_shrink_"))) {
				Logger.debug("SportHandHelper", "name:" + name);
				return type;
			}
			type = getLocalDataType(fileName);
			if(type < 0)
				type = getVideoFileStatus(fileName) ;
		}
		return type;
	}
	
	/**
	 * Classifies a cached item the same way, except that marked names always give -1 and the
	 * fallback goes straight to the item's device data.
	 */
	public static int getFileDataStatus(FileItem item) {
		int type = -1;		
		if (!StringUtils.isEmpty(item.localUrl) ) {
			String name = FileUtils.getFileName(item.localUrl);
			if (name.contains("f_sport_") || name.contains("f_video_") || name.contains("f_shrink_")) {
				Logger.debug("SportHandHelper", "name:" + name);				 
			} else {
			    type = getLocalDataType(item.localUrl);
	            if(type < 0)
	                type = getDeviceDataStatus(item);
			}		
		}
		return type;
	}

	/**
	 * Builds key.extension and adds a prefix only when that is shorter than 30 characters. The
	 * prefix is f_sport_ if the source name already carries that marker, f_video_ when there is no
	 * network resource id, and f_network_ otherwise. A 40-character result is returned without a
	 * prefix.
	 */
	public static String createNetworkVideoPath(String videoPath,String netResId) {
		String dest = SportFileUtils.buildSportFileKey(videoPath)+"." +FileUtils
				.getExtension(videoPath);		
		if(dest.length()<30) {
		    if(FileUtils.getFileName(videoPath).contains("f_sport_"))
		        dest ="f_sport_" + dest;	   
	        else if(StringUtils.isEmpty(netResId)) {
	            dest ="f_video_" + dest;	   
	        }else {
	            dest ="f_network_" + dest;
	        }
		}
		Logger.debug("SportHandHelper", "getNetWorkVideoPath:" + dest);
		return dest;
	}

	/**
	 * Probes fixed name patterns under the sport directory (codes 0 to 2) and then under the
	 * temporary directory (codes 4 to 6). A hit in the temporary directory replaces any earlier
	 * code, so 4 wins over 0 when both files exist. Returns -1 for an empty path or when nothing
	 * is found.
	 */
	public static int getLocalDataType(String videoPath) {
		int dataStatus = -1;
		if (!StringUtils.isEmpty(videoPath)) {
		    String dest = SportFileUtils.buildSportFileKey(videoPath);
		    if (new File(StoreManager.sportDir + "normal_" + dest + "").exists()) {
				dataStatus = 0;
		    } else if (new File(StoreManager.sportDir + "" + dest + "").exists()) {
				dataStatus = 1;
		    } else if (new File(StoreManager.sportDir + "" + dest+ "").exists()) {
				dataStatus = 2;
			}
		    
		    if (new File(StoreManager.sportTmpDir + "normal_" + dest + "").exists()) {
		        dataStatus = 4;
            } else if (new File(StoreManager.sportTmpDir + "" + dest + "").exists()) {
                 dataStatus = 5;
            } else if (new File(StoreManager.sportTmpDir + "" + dest + "").exists()) {
                dataStatus = 6;
            }
			Logger.debug("SportHandHelper", "isHasLoclData :"
					+ dataStatus + " videoPath:" + videoPath);
		}
		return dataStatus;
	}

	/**
	 * Branches on the device model's sport data type. Type 1 looks for SR data matching this file
	 * in the track folder named from the device bssid and gives 7. Type 0 looks up a motion track
	 * by the time parsed from the file's sport key and gives 8. A null device or any other type
	 * gives -1, and here the GPS path is only checked for being non-empty, not for existing on
	 * disk.
	 */
	public static int getPictureVideoStatus(Device nowDev, String fileName) {
		int hasData = -1;
		String name = FileUtils.getFileName(fileName);
		if (name.contains("f_sport_") || name.contains("f_video_")) {
			Logger.debug("SportHandHelper", "name:" + name);
			return hasData;
		}
		
		String deviceSrDataPath = null;
		if (nowDev != null && DeviceUtils.getSportDataType(nowDev.model) == 1) {
			deviceSrDataPath = StoreManager.appTrackDir + FileUtils.toFileName(nowDev.bssid) + "/";
			if(hasIntersectSrData(FileUtils.getFileName(fileName), deviceSrDataPath)){
				hasData = 7;
			}
		} else if (nowDev != null && DeviceUtils.getSportDataType(nowDev.model) == 0) {
		    String sportKey = SportFileUtils.buildSportFileKey(fileName);
            long sportTime = SportFileUtils.parseFileTime(sportKey);
			MotionTrack motionTrack = SdkCore.getInstance().ddsportMgr.findMotionTrackByTime(sportTime, nowDev.bssid);
			if(motionTrack != null && !StringUtils.isEmpty(motionTrack.gpsDataPath)) {
				hasData = 8;
			}
		} 
		Logger.debug("SportHandHelper", "isHasPictureVideoData：" + fileName + " isHasData:" + hasData);
		return hasData;
	}
	
	/**
	 * Marked f_sport_ or f_video_ names, and files unknown to the video database, give -1;
	 * otherwise the stored video item is classified by its device.
	 */
	public static int getVideoFileStatus(String fileName) {
		String name = FileUtils.getFileName(fileName);
		if (name.contains("f_sport_") || name.contains("f_video_")) {
			Logger.debug("SportHandHelper", "name:" + name);
			return -1;
		}
		VideoFile videoItem = SdkCore.getInstance().mediaCacheManager.videoDao.findByPath(fileName);
		if (videoItem == null) {
			Logger.debug("SportHandHelper", "isHasPictureVideoData videoFile == null");
			return -1;
		}	
		
		return getDeviceDataStatus(videoItem);
	}
	
	/**
	 * Resolves item to album registry, then to a device, using the registry's devName as the
	 * bssid; any missing link gives -1. It returns 7 for SR devices with matching data and 8 for
	 * GPS devices whose motion track file exists on disk.
	 */
	public static int getDeviceDataStatus(FileItem fileItem) {
		if(fileItem == null)
			return -1;
		AlbumRegistry pr = AlbumRegistry.findById(fileItem.albumsId);
		if(pr == null)
		    return -1;
		int hasData = -1;
        String devName = pr.devName;
        String deviceSrDataPath = StoreManager.appTrackDir + FileUtils.toFileName(devName) + "/";
        String localName = fileItem.localUrl;
		Device nowDev = SdkCore.getInstance().deviceMgr.devProvider.queryByBssid(pr.devName);
		if (nowDev == null) {
			Logger.debug("SportHandHelper", "isHasPictureVideoData device == null");
			return hasData;
		}

		if (nowDev != null && DeviceUtils.getSportDataType(nowDev.model) == 1) {
			if(hasIntersectSrData(FileUtils.getFileName(localName), deviceSrDataPath)){
				hasData = 7;
				return hasData;
			}			
		}
		
		if (nowDev != null && DeviceUtils.getSportDataType(nowDev.model) == 0) {
			MotionTrack motionTrack = SdkCore.getInstance().ddsportMgr.unregisterAll(fileItem);
			if(motionTrack != null && !StringUtils.isEmpty(motionTrack.gpsDataPath) && new File(motionTrack.gpsDataPath).exists()) {
				hasData = 8;
				return hasData;
			}
		}
		Logger.debug("SportHandHelper",
				"isHasPictureVideoData:" + hasData + " path" + deviceSrDataPath + " "+fileItem);
		return hasData;
	}
	
	/**
	 * Any non-zero result from the native check counts as a match. An ExceptionInInitializerError
	 * raised while loading the native service is logged and treated as no data rather than passed
	 * to the caller.
	 */
	private static boolean hasIntersectSrData(String FileName, String SRPath){
	    boolean flag = false;
        int iResult = 0;
        Logger.debug("SportHandHelper", "SR_HasIntersectSRDataFile:" + FileName + " : " + SRPath);
        try {
            iResult = SRAnalysisService.SRHasIntersectSRDataFile(FileName, SRPath);
        } catch (java.lang.ExceptionInInitializerError e) {
            Logger.error("SportHandHelper", e.toString());
            iResult = 0;
        }
        if (iResult != 0) {
            flag = true;
        } else {
            flag = false;
        }
        return flag;
	}

	/**
	 * Does nothing for a null list. Otherwise the writing happens on a background task, so the
	 * file may not exist yet when this method returns.
	 */
	public static void saveSportData(final String fileName, final List<GpsRmcInfo> gpsList,
			final int duration) {
		Logger.debug("SportHandHelper", "saveSportData gpxPath:" + fileName + ""+duration);
		if(gpsList != null) {
			new NamedTask("saveSportData:") {
				@Override
				public void execute() {
					// The old file is removed first because the writer opens in append mode.
					// Without this, a rerun would add a second set of points after the earlier
					// end-time line.
					FileUtils.deleteFile(fileName);
					File file = new File(fileName);					
					FileWriter fw = null;	
					try {
						fw = new FileWriter(file, true); // true则追加
						for (GpsRmcInfo rmcInfo : gpsList) {
							Logger.debug("SportHandHelper",
									"AnalysisNormalData size=" + gpsList.size() + " " + rmcInfo.toString());
							writeTrackData(fw, rmcInfo);
						}
						// The end marker is written last so that getGpsEndTime finds it as the
						// final line.
						writeGpsEndTime(fw, duration);
						
					} catch (Exception e) {
						Logger.warn("SportHandHelper", "Write new track file falied.", e);
						// 异常时，删除track文件
						IoUtils.closeQuietly(fw);
						// On failure the writer is closed before the partial file is deleted, so
						// no truncated track is left behind.
						file.delete();
					} finally {
						// 关闭FileWriter
						IoUtils.closeQuietly(fw);
					}					
				}
			}.submit();
		}
	}
	
	/**
	 * Writes one point in this order: its raw track point lines, then its RMC sentence, then the
	 * GGA sentence and the extra raw line when each is present.
	 */
	public static void writeTrackData(FileWriter fw, GpsRmcInfo rmcInfo) throws IOException {
       if(rmcInfo.trackPoints != null) {
           for(TrackPointData tp : rmcInfo.trackPoints) {
               fw.append(tp.originalFlag + LINE_SEPARATOR);
           }
       }
       fw.append(rmcInfo.getGpsrmc() + LINE_SEPARATOR);
       if (rmcInfo.getGpgga() != null)
           fw.append(rmcInfo.getGpgga() + LINE_SEPARATOR);

       if (rmcInfo.extraInfo != null ) {
           if (rmcInfo.extraInfo.rawLine != null)
               fw.append(rmcInfo.extraInfo.rawLine + LINE_SEPARATOR);
       }
   }
	
	/**
	 * Writes "$GPSENDTIME,<startTime>" as a single line; this is the number that getGpsEndTime
	 * later reads back.
	 */
	public static void writeGpsEndTime(FileWriter fw, int startTime ) throws IOException{
		String gpsEndName = "$GPSENDTIME"+","+ startTime + LINE_SEPARATOR;
		fw.append(gpsEndName);
	}

    /**
     * Returns null unless the video is in the database, its album is registered, and the motion
     * track's GPS file exists. The parsed points are saved unresampled to the type-0 sport file in
     * the background, while the caller receives them resampled at the device's refresh time.
     */
    public static List<GpsRmcInfo> exportTrackData(String videoPath) {
        List<GpsRmcInfo> gpsList = null;
        VideoFile videoFile = SdkCore.getInstance().mediaCacheManager.videoDao.findByPath(videoPath);
        if (videoFile != null) {
            AlbumRegistry pr = AlbumRegistry.findById(videoFile.albumsId);
            if (pr != null) {
                Device nowDev = SdkCore.getInstance().deviceMgr.devProvider.queryByBssid(pr.devName);
                MotionTrack motionTrack = SdkCore.getInstance().ddsportMgr.unregisterAll(videoFile);

                if (motionTrack != null && !StringUtils.isEmpty(motionTrack.gpsDataPath)
                        && new File(motionTrack.gpsDataPath).exists()) {
                    String gpxPath = StoreManager.sportDir + createSportFileName(0, videoPath);
                    Logger.debug("SportHandHelper", "saveSportData:" + gpxPath);
                    gpsList = analyzeNormalData(motionTrack.gpsDataPath, videoFile);
                    // The background task keeps its own reference to the parsed list, so
                    // reassigning gpsList on the next line does not change what is written. The
                    // device's gpsRefreshTime becomes the end-time value.
                    saveSportData(gpxPath, gpsList, nowDev.gpsRefreshTime);
                    gpsList = GprmcUtils.resampleGps(gpsList, videoFile, nowDev.gpsRefreshTime);
                } else {
                    Logger.debug("SportHandHelper", "saveNormalData null");
                }
            }
        }
        return gpsList;
    }
    
    /**
     * An empty SR path is rebuilt from the video's device folder, and that also forces saving.
     * When saving, any earlier type-1 output file is deleted first and its path is handed to the
     * native analysis as dataSavePath.
     */
    public static SR_S_FEATURE_INFO analyzeSrFeature(String fileName, String deviceSrDataPath, boolean isNeedSaveData, int dataRefreshCount) {
        Logger.debug("SportHandHelper", "AnalysisSrData videoPath:" + fileName + ""+deviceSrDataPath
                +" isNeedSaveData:"+isNeedSaveData + " refreshCount:"+dataRefreshCount);
        SR_S_INPUT_INFO srInput = new SR_S_INPUT_INFO();
        srInput.videoName = FileUtils.getFileName(fileName);
        srInput.srFilePath = deviceSrDataPath;       
        srInput.dataRate = dataRefreshCount;
        
        if (StringUtils.isEmpty(srInput.srFilePath)) {
            VideoFile videoFile = SdkCore.getInstance().mediaCacheManager.videoDao.findByPath(fileName);
            if (videoFile != null) {
                AlbumRegistry pr = AlbumRegistry.findById(videoFile.albumsId);
                if (pr != null) {
                    String devName = pr.devName;
                    srInput.srFilePath = StoreManager.appTrackDir + FileUtils.toFileName(devName) + "/";
                }
            }
            isNeedSaveData = true;
        }
        if(isNeedSaveData){
            String outSaveSportPath = StoreManager.sportDir + createSportFileName(1, fileName);
            Logger.debug("SportHandHelper", "AnalysisSrData outSaveSportPath:" + outSaveSportPath);
            FileUtils.deleteFile(outSaveSportPath);
            srInput.dataSavePath = outSaveSportPath;
        }

        com.bririrex.app.sdk.jni.model.output.SR_S_FEATURE_INFO out = SRAnalysisService.SRAnalysisAllFeature(srInput);        
        
        return out;
    }
    
    public static int getVideoSourceType(String videoPath) {
        // The file name is lower-cased before the check, so NORMAL_ also returns 1.
        if(FileUtils.getFileName(videoPath).toLowerCase().contains("normal_")){
             return 1;
        }else if(FileUtils.getFileName(videoPath).toLowerCase().contains("")){
            return 2;
        }else if(FileUtils.getFileName(videoPath).toLowerCase().contains("")){
            return 3;
        }
        return -1;
    }   
}
