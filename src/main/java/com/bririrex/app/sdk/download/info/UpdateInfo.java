/*
 * Holds the state of one update with two downloads: a full file and a part file that the comments
 * call the log file. Each has a URL, a local path, block id and size strings, a checksum, sizes
 * and a completion flag. reset and isDownloaded take a target code that selects the full side (1),
 * the part side (2) or both. isDownloaded checks the flag against the file on disk and resets
 * whichever side fails. Instances sort by updateType through compareTo.
 */
package com.bririrex.app.sdk.download.info;

import java.io.File;

public class UpdateInfo implements Comparable{
	public int	updateId;
	public String model;
    public String downloadUrl;
    public String downPartUrl;
    
    /**
     * Defaults to an empty string rather than null; resetFull builds a File from it with no null
     * check, unlike resetPart.
     */
    public String localFilePath = "";
    public String localPartFilePath = "";
    
    public String fileName;
    public String filePartName;
    
	public String blockId;
	public String blockPartId;
	public String blockDownSize;
	public String blockPartDownSize;
	public String md5Code = "";//md5
	public String md5PartCode = "";//日志文件md5
	public boolean isDownload;//是否下载完整
	public boolean isPartDownload;//是否下载部分 升级固件的日志文件
	
	public long fileSize = 0;//文件大小
    public long partFileSize = 0;//日志文件大小
    public long descSize = 0;//解压后大小
    public long descPartSize = 0;//日志解压后大小
    public long bigUpdateTime = 0;
    public long smallUpdateTime = 0;
    public int updateType = -1;  //升级类型
    public String des;
    
    public String desEn;
    public String desFr;
    public String desCn;
    public String desCnt;
    public String desIt;
    public String desPt;
    public String desEs;
    public String desRu;
    public String desDe;
    
    /**
     * Sizes in KB from the version list, kept apart from totalSize, which holds the size the
     * server reports during download.
     */
    public long sizeKb, partSizeKb;  //版本列表中的文件大小(KB)
    public long totalSize, partTotalSize;  //下载时服务器报告的文件总大小
    public long curDownloadSize;  //当前已下载文件大小
    public long curPartDownloadSize;  //当前已下载固件log文件大小
    public int downErrcode = 0;   //错误信息
    public int partDownErrcode = 0;   //错误信息
    public int downLoadStatus = 4;  //固件
    public int partDownLoadStatus = 4;  //log文件
    public boolean isNeedUpdate = false;  //是否需要升级
    public String version = "";	//版本信息
    public String partVersion = "";//部分文件版本信息
    public String modelVersion = "";
    public int suggest;  //建议升级信息

    /**
     * reset(1) clears only the full side and reset(2) only the part side; 0 or any other value
     * clears both.
     */
    public void reset(int target) {
		if (target == 1) {
			resetFull();
		} else if (target == 2) {
			resetPart();
		} else {
			resetFull();
			resetPart();
		} 
	}

	/**
	 * Deletes the local file if present and clears the block strings, the flag and the progress
	 * counter. Paths, URLs and sizes are kept.
	 */
	private void resetFull() {
		blockId = "";
		blockDownSize = "";
		File file = new File(localFilePath);
		if (file.exists()) {
			file.delete();
		}
		isDownload = false;
		curDownloadSize = 0;
	}

	private void resetPart() {
		blockPartId = "";
		blockPartDownSize = "";
		File file = null;
		// The null check lets resetPart run when no part path was ever set.
		if (localPartFilePath != null) {
			file = new File(localPartFilePath);
		}
		if (file != null && file.exists()) {
			file.delete();
		}
		isPartDownload = false;
		curPartDownloadSize = 0;
	}

	/**
	 * Example: target 1 with isDownload true but the file missing calls resetFull and returns
	 * false. With target 3, a failure on either side resets both through reset(0). Any target
	 * other than 1, 2 or 3 returns false without resetting.
	 */
	public boolean isDownloaded(int target) {
		if (target == 1) {
			if (isDownload && new File(localFilePath).exists()) {
				return true;
			} else {
				resetFull();
				return false;
			}
		} else if (target == 2) {
			// Because && short-circuits, localPartFilePath is only turned into a File when
			// isPartDownload is true.
			if (isPartDownload && new File(localPartFilePath).exists()) {
				return true;
			} else {
				resetPart();
				return false;
			}
		} else if (target == 3) {
			if (isDownload 
					&& new File(localFilePath).exists()
					&& isPartDownload 
					&& new File(localPartFilePath).exists()) {
				return true;
			} else {
				reset(0);
				return false;
			}
		}
		return false;
	}
    
    /**
     * Lists most fields but leaves out sizeKb, partSizeKb, totalSize and partTotalSize.
     */
    @Override
    public String toString() {
        return "UpdateInfo{" +
                "id=" + updateId +
                ", model='" + model + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", downPartLoadUrl='" + downPartUrl + '\'' +
                ", localFilePath='" + localFilePath + '\'' +
                ", localPartFilePath='" + localPartFilePath + '\'' +
                ", fileName='" + fileName + '\'' +
                ", filePartName='" + filePartName + '\'' +
                ", version='" + version + '\'' +
                ", partVersion='" + partVersion + '\'' +
                ", blockId='" + blockId + '\'' +
                ", blockPartId='" + blockPartId + '\'' +
                ", blockDownSize='" + blockDownSize + '\'' +
                ", blockPartDownSize='" + blockPartDownSize + '\'' +
                ", md5Code='" + md5Code + '\'' +
                ", md5PartCode='" + md5PartCode + '\'' +
                ", isDownload=" + isDownload +
                ", isPartDownload=" + isPartDownload +
                ", fileSize=" + fileSize +
                ", partFileSize=" + partFileSize +
                ", descSize=" + descSize +
                ", descPartSize=" + descPartSize +
                ", bigUpdateTime=" + bigUpdateTime +
                ", smallUpdateTime=" + smallUpdateTime +
                ", updateType=" + updateType +
                ", des='" + des + '\'' +
                ", desEn='" + desEn + '\'' +
                ", desFr='" + desFr + '\'' +
                ", desCn='" + desCn + '\'' +
                ", desCnt='" + desCnt + '\'' +
                ", desIt='" + desIt + '\'' +
                ", desPt='" + desPt + '\'' +
                ", desEs='" + desEs + '\'' +
                ", desRu='" + desRu + '\'' +
                ", desDe='" + desDe + '\'' +
                ", curDownloadSize=" + curDownloadSize +
                ", curPartDownloadSize=" + curPartDownloadSize +
                ", downErrcode=" + downErrcode +
                ", partDownErrcode=" + partDownErrcode +
                ", downLoadStatus=" + downLoadStatus +
                ", partDownLoadStatus=" + partDownLoadStatus +
                ", isNeedUpdate=" + isNeedUpdate +
                ", modelVersion='" + modelVersion + '\'' +
                ", suggest=" + suggest +
                '}';
    }

    /**
     * The raw Comparable signature means a non-UpdateInfo argument fails the cast with a
     * ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        return compareByType((UpdateInfo) another);
    }

    /**
     * Orders by updateType ascending. It gives a negative value, 0 or a positive value when this
     * updateType is less than, equal to or greater than the other one.
     */
    public int compareByType(UpdateInfo another) {
        // Example: updateType -1 against 3 gives a negative result, so the default -1 sorts first.
        // Integer.compare avoids the overflow that subtracting the two values could cause.
        return Integer.compare(this.updateType, another.updateType);
    }
}
