/*
 * Holds storage statistics for a device's SD card as public fields filled in elsewhere, and
 * derives from them the spare, used and backup sizes and the slices of a usage chart. In
 * count-based mode (isUseNewStatis) used and backup sizes are file counts times a per-file size.
 * Otherwise they come from the card-reported totals storeAllSize, freeSize and nbSize. The list
 * builders walk playback entries from the end of a list backwards and return ShowCameraInfo
 * slices. The two that take a list first recompute allTimeLong from it, which toProportionalSize
 * depends on. Exceptions in the builders are logged, and the slices built so far are returned.
 */
package com.bririrex.app.sdk.bz.device;

import com.bririrex.app.sdk.live.msg.file.PlaybackFileInfo;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * sd卡文件大小统计信息
 *
 */
public class RemoteResStatis {
	//单位：b
	public long storeAllSize;
	//备份视频个数
	public long nbNum;		
	//备份图片大小
	public long nbSize;
	public long freeSize;
	public long otherSize;
	public long gWarnNum;
	public long gWarnSize;
	//缓存视频
	public long playbackSize;
	public long playbackRemainSize;
	
	public long lastUpdateTime;
	public boolean isSdcardOk;
	public boolean isSDcardFormating;
	private boolean isJustFormat;
	
	//需要知道总时长
	public long allTimeLong;
	
	public boolean isSmartCard;
	public int smartVersion;	
	public int backUpBlockUsedNum;
	public int backUpBlockSpareNum;
	public int lifeTime;
	public int consumeLifeTime;
	public int spareLifeTime;
	
	public int playbackFileNum; // 记录总个数
	public int imageNum;
	
	
	/**
	 * Per-file size estimates for count-based mode: 150 MB for a video and 1536 KB (1.5 MB) for an
	 * image. A value of 0 makes the getters fall back to fixed constants.
	 */
	public long singleVideoSize = 150*1024*1024; 
	public long singleImageSize = 1536*1024; 
	/**
	 * When true, getUsedSize and getBackupSize multiply file counts by per-file sizes; when false
	 * they use the card-reported byte totals.
	 */
	public boolean isUseNewStatis = false;
	public long videoReserveSpace;
	public long cycleRecordSpace;
	public long usedSpace;
	public long videoQuota;
	public long photoQuota;
	public boolean cacheEnabled;
	public List<PlaybackFileInfo> cachedFiles = new ArrayList<PlaybackFileInfo>();
	
    /**
     * Entries grouped by getShowInfoList, read from the last index backwards. Entries sharing a
     * date must be adjacent, or they become separate slices.
     */
    public List<PlaybackFileInfo> itemList = new ArrayList<PlaybackFileInfo>();

	/**
	 * Starts with all counters at zero and the card taken as usable (isSdcardOk true) and not
	 * formatting.
	 */
	public RemoteResStatis(){		
		storeAllSize = 0;
		nbNum = 0;
		nbSize = 0;
		freeSize = 0;
		otherSize = 0;
		gWarnNum = 0;
		gWarnSize = 0;
		playbackSize = 0;
		playbackRemainSize = 0;
		lastUpdateTime = 0;
		isSdcardOk = true;
		
		isSDcardFormating = false;
		isJustFormat = false;
		
		allTimeLong = 0;
	}
	
	//剩余空间，扣除预留的 200MB
	public long getSpareSize(){		
		// Keeps 200 MB (209715200 bytes) back from freeSize. For example, a freeSize of 300 MB
		// gives 100 MB, and anything at or below 200 MB gives 0.
		long reservedSize = freeSize - 200 * 1024 * 1024;
		if(reservedSize <= 0){
			reservedSize = 0;
		}
		return reservedSize;
	}
	
	public boolean isSpaceLow() {
		// Compares the spare size after the 200 MB reserve, not the raw freeSize. With freeSize at
		// 205 MB the spare is 5 MB, which is under 8900 KB, so the card counts as low.
		return getSpareSize() < 8900*1024;
	}
	
	/**
	 * Clears only the smart-card fields; the size counters and lists keep their values.
	 */
	public void resetState(){
		isSmartCard = false;
		smartVersion = 0;	
		backUpBlockUsedNum = 0;
		backUpBlockSpareNum = 0;
		lifeTime = 0;
		consumeLifeTime = 0;
	}
	
	public boolean hasStoreAllSize() {
		return storeAllSize > 0;
    }
	
	//按时长占总时长的比例折算已使用大小
	private long toProportionalSize(long size){
	    // Scales the used size by this duration's share of allTimeLong. For example, 1000 MB used,
	    // allTimeLong 3600 and size 900 give 250 MB. Callers must set allTimeLong first.
	    double proportion = size/(double)allTimeLong;
	    long showSize = (long)(getUsedSize() * proportion);
	    return showSize;
	}
	/**
	 * 获取已使用大小
	 */
	public long getUsedSize(){
		long usedSize = 0;
		// Count mode: 20 files at the default 150 MB give 3000 MB. Card mode subtracts free and
		// backup space from the total, e.g. 32 GB - 10 GB - 2 GB = 20 GB.
		if (isUseNewStatis) {
			if (singleVideoSize == 0) {
				usedSize = playbackFileNum * 150l * 1024l;
			}else {
				usedSize = playbackFileNum * singleVideoSize ;
			}
		}else {
			usedSize = storeAllSize - freeSize - nbSize;
		}		
		return usedSize;
	}
	
	/**
	 * 获取备份大小
	 **/
	public long getBackupSize(){
		long usedSize = 0;
		// Count mode: 100 images at 1536 KB give 150 MB. Otherwise the card-reported nbSize is
		// returned as is.
		if (isUseNewStatis) {
			if (singleImageSize == 0) {
				usedSize = imageNum * 15 * 1024 * 1024  / 10;
			}else {
				usedSize = imageNum * singleImageSize ;
			}
		}else {
			usedSize = nbSize;
		}		
		return usedSize;
	}
	
	/**
	 * 获取该显示的视频时间戳的大小
	 */
	public List<ShowCameraInfo> getShowInfoList(){
	    List<ShowCameraInfo> resultList = new ArrayList<RemoteResStatis.ShowCameraInfo>();
	    try {
	        List<PlaybackFileInfo> tempList = new ArrayList<PlaybackFileInfo>();
	        // Each pass starts a slice at idx and absorbs earlier entries while their formatted
	        // date matches. The next pass restarts at the first differing index i, so each entry
	        // is counted once. For dates [A,A,B,B,B], the first slice is B with 3 files and the
	        // second is A with 2.
	        int idx = itemList.size()-1;
	        while(idx >= 0){
	            tempList.clear();
	            ShowCameraInfo cameraInfo = new ShowCameraInfo();
	            PlaybackFileInfo playbackFile = itemList.get(idx);
	            tempList.add(playbackFile);
	            String strTime = TimeUtils.formatDateTime((playbackFile.startTime * 1000L), false);
	            //是否为今天
	            if (strTime.equalsIgnoreCase(TimeUtils.formatDateTime(System.currentTimeMillis(), false))) {
	                cameraInfo.isToday = true;
                }
	            cameraInfo.dateStr = strTime;
	            int i;
	            for (i = idx-1; i >= 0; i--) {
	                PlaybackFileInfo temp = itemList.get(i);
	                String tempStrTime = TimeUtils.formatDateTime((temp.startTime * 1000L), false);
	                //时间戳相同则添加到合并的时间段
	                if (cameraInfo.dateStr.equalsIgnoreCase(tempStrTime)) {
	                    tempList.add(temp);
	                }else {
	                    break;
	                }
	            }
	            
	            //合并算出该时间段大小 
	            if (singleVideoSize == 0) {
                    // The slice size is the file count times singleVideoSize, e.g. 3 files at 150
                    // MB give 450 MB. A singleVideoSize of zero falls back to 150 MB per file.
                    cameraInfo.size = tempList.size() * 150 *1024 * 1024;
                }else {
                    cameraInfo.size = tempList.size() * singleVideoSize; 
                }
	            
	            resultList.add(cameraInfo);
	            if (resultList.size() >= 7) {
                    //最多显示 7 个时间段
                    break;
                }
	            //下一个时间段从日期不同的那一项开始
	            idx = i;
	        }
        } catch (Exception e) {
            Logger.logThrowable("RemoteResStatis.getShowInfoList", e);
        }
        
        
	    return resultList;
	}
	
	/**
	 * Uses the same date grouping as getShowInfoList over the given list. A slice's size is its
	 * summed duration converted by toProportionalSize. allTimeLong is overwritten with this list's
	 * total duration first, so shares are taken of this list.
	 */
	public List<ShowCameraInfo> getShowInfoListBySize(List<PlaybackFileInfo> tempTimeList){
	    List<ShowCameraInfo> resultList = new ArrayList<RemoteResStatis.ShowCameraInfo>();
	    try {
            allTimeLong = 0;
            for (PlaybackFileInfo temp : tempTimeList) {
                allTimeLong += temp.duration;
            }
            int idx = tempTimeList.size()-1;
            while(idx >= 0){
                ShowCameraInfo cameraInfo = new ShowCameraInfo();
                PlaybackFileInfo playbackFile = tempTimeList.get(idx);
                
                String strTime = TimeUtils.formatDateTime((playbackFile.startTime * 1000L), false);
                //是否为今天
                if (strTime.equalsIgnoreCase(TimeUtils.formatDateTime(System.currentTimeMillis(), false))) {
                    cameraInfo.isToday = true;
                }
                cameraInfo.dateStr = strTime;
                long duration = playbackFile.duration;
                int i;
                for (i = idx-1; i >= 0; i--) {
                    PlaybackFileInfo temp = tempTimeList.get(i);
                    String tempStrTime = TimeUtils.formatDateTime((temp.startTime * 1000L), false);
                    //时间戳相同则添加到合并的时间段
                    if (cameraInfo.dateStr.equalsIgnoreCase(tempStrTime)) {
                        duration += temp.duration;
                    }else {
                        break;
                    }
                }
                
                //合并算出该时间段大小 
                cameraInfo.size = toProportionalSize(duration);
                resultList.add(cameraInfo);
                if (resultList.size() >= 7) {
                    //最多显示 7 个时间段
                    break;
                }
                //下一个时间段从日期不同的那一项开始
                idx = i;
            }
        } catch (Exception e) {
            Logger.logThrowable("RemoteResStatis.getShowInfoList", e);
        }
	    
	    return resultList;
	}
	
	
	/**
	 * Builds one slice per entry rather than per date. With more than 7 entries, the last 6 get
	 * their own slices and all earlier ones merge into one isRemain slice, so every duration is
	 * counted. For 10 entries, indices 9..4 are single slices and 0..3 form the remainder. A slice
	 * for a positive getSpareSize is appended last, giving at most 8 slices. dateStr and isToday
	 * stay at their defaults.
	 */
	public List<ShowCameraInfo> getShowInfoListWithTail(List<PlaybackFileInfo> tempTimeList){
	    List<ShowCameraInfo> resultList = new ArrayList<RemoteResStatis.ShowCameraInfo>();
	    try {
            allTimeLong = 0;
            for (PlaybackFileInfo temp : tempTimeList) {
                allTimeLong += temp.duration;
            }
            if (tempTimeList.size() > 7) {
                for (int i = tempTimeList.size()-1; i > tempTimeList.size()-7; i--) {
                    PlaybackFileInfo temp = tempTimeList.get(i);
                    ShowCameraInfo cameraInfo = new ShowCameraInfo();
                    cameraInfo.size = toProportionalSize(temp.duration);
                    resultList.add(cameraInfo);
                }
                ShowCameraInfo cameraInfo = new ShowCameraInfo();
                long duration = 0;
                for (int i = 0; i < tempTimeList.size()-7+1; i++) {
                    duration += tempTimeList.get(i).duration;
                }
                cameraInfo.size = toProportionalSize(duration);
                cameraInfo.isRemain = true;
                resultList.add(cameraInfo);
            }else {
                for (int i = tempTimeList.size()-1; i >= 0; i--) {
                    PlaybackFileInfo temp = tempTimeList.get(i);
                    ShowCameraInfo cameraInfo = new ShowCameraInfo();
                    cameraInfo.size = toProportionalSize(temp.duration);
                    resultList.add(cameraInfo);
                }
            }
            if (getSpareSize() > 0) {
                ShowCameraInfo cameraInfo = new ShowCameraInfo();
                cameraInfo.size = getSpareSize();
                resultList.add(cameraInfo);
            }
        } catch (Exception e) {
            Logger.logThrowable("RemoteResStatis.getShowInfoList", e);
        }
	    
	    return resultList;
	}
	
	@Override
	public String toString() {
		return "RemoteResStatis{storeAllSize=" + storeAllSize + ", nbNum=" + nbNum + ", nbSize=" + nbSize
                + ", freeSize=" + freeSize + ", otherSize=" + otherSize + ", gWarnNum=" + gWarnNum + ", gWarnSize="
                + gWarnSize + ", playbackSize=" + playbackSize + ", playbackRemainSize=" + playbackRemainSize
                + ", lastUpdateTime=" + lastUpdateTime + ", isSdcardOk=" + isSdcardOk + ", isSDcardFormating="
                + isSDcardFormating + ", isJustFormat=" + isJustFormat + ", allTimeLong=" + allTimeLong
                + ", isSmartCard=" + isSmartCard + ", smartVersion=" + smartVersion + ", backUpBlockUsedNum="
                + backUpBlockUsedNum + ", backUpBlockSpareNum=" + backUpBlockSpareNum + ", lifeTime=" + lifeTime
                + ", consumeLifeTime=" + consumeLifeTime + ", spareLifeTime=" + spareLifeTime + ", playbackFileNum="
                + playbackFileNum + ", iamgeNum=" + imageNum + ", singleVideoSize=" + singleVideoSize+", singleImageSize=" + singleImageSize
                + ", isUseNewStatis=" + isUseNewStatis + "}";
    }

    /**
     * One bar of the usage chart: size in bytes, the formatted day it covers, isRemain for merged
     * older entries, and isToday when that day matches the current date.
     */
    public static class ShowCameraInfo{
	    public long size;
	    public String dateStr;
	    public boolean isRemain;
	    public boolean isToday;
	    
	    public ShowCameraInfo() {
	        size = 0;
	        dateStr = "";
	        isRemain = false;
	        isToday = false;
        }


        @Override
        public String toString() {
            return "ShowCameraInfo [size=" + size + ", dateStr=" + dateStr + ", isReamin=" + isRemain + "]";
        }
        	    
	}
}
