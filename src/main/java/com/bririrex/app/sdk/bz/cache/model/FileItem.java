/*
 * Abstract base for cached media items, holding local and remote locations, album id, state flags
 * and capture metadata. Subclasses supply isAvailable, prepare and isVideo. Identity is localUrl
 * alone, and the natural order puts the newest createTime first. A new item starts with the
 * registry's default album id. Helpers build a display name, thumbnail paths and a rear-camera
 * test from names and paths.
 */
package com.bririrex.app.sdk.bz.cache.model;

import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;

/**
 * 文件抽象类
 * 
 */
public abstract class FileItem implements Comparable {
    private static String TAG = "VBaseFile";
    /**文件id*/
    public int fileId;
    /**远程文件id*/
    public String remoteId;
    /**文件本地路径*/
    public String localUrl;
    /**远程路径*/
    public String remoteUrl;
    /**文件名*/
    public String  name;
    /**文件属性*/
    public int fileAttr;
    /**该文件是否可删除*/
    public boolean isNeedDelete = true;
    /**文件总体大小*/
    public long fileSize;
    /**文件类型，默认4(其它)*/
    public int type = 4;
    /**相册id*/
    public int albumsId = AlbumRegistry.getCurrentId();
    /**来源标识*/
    public int sourceType;
    /**下载状态*/
    public int downloadState = -1;
    /**标签*/
    public String tag = "";
    /**文件方向*/
    public int orientation;
    /**是否新文件*/
    public boolean isNew = true;
    /**加锁文件*/
    public boolean isLocked;
    /** 该文件是否已经被 选中,交互用*/
    public boolean isCheck;
    /** 是否收藏*/
    public boolean isFave = false;
    /**该文件是否已经删除*/
    public boolean isDeleted = false;
    /**文件是否已隐藏*/
    public boolean isHidden = false;
    /**拍摄地点*/
    public String  location = "////";
    /**拍摄经度*/
    public String  longitude = "00000.00000";
    /**拍摄纬度*/
    public String  latitude = "0000.00000";
    /**创建时间*/
    public long createTime = 0l;
    /**meta信息 */
    public String metaInfo = "";
    /**
     * 缓存缩略图地址
     */
    public String cacheImgUrl = "";
    /**
     * 是否被选中,交互
     */
    public boolean isSelected = false;
    /**是否已经上传*/
    public boolean isUploaded = false;
    /**所属故事id*/
    public int storyId;
    /**描述*/
    public String des;

    @Override
    public int compareTo(Object another) {
        // The cast means comparing with any non-FileItem throws ClassCastException.
        return compareByTime((FileItem) another);
    }

    public FileItem() {
    }
    
    public String getFileName(){
    	// Only items of type 3 whose isVideo is true get a rebuilt name; all others return name
    	// unchanged.
    	if(type == 3 && isVideo()){
    	 String[] split = name.split("_");
         // 按下划线分段重组文件名
         if (name.contains("_A")) {
             if (split.length == 5) {
                 return split[0] + "_" + split[1] + "_" + split[2] + "_B." + FileUtils.getExtension(name);
             }
             else if (split.length == 6) {
                 return split[0] + "_" + split[1] + "_" + split[2] + "_B_S." + FileUtils.getExtension(name);
             }
         }
         // Example: "L_1_2_30.mp4" splits into 4 parts and becomes "L_1_2." plus its extension, so
         // the last part is dropped; 5 parts add "_S" instead.
         if (split.length == 4) {
             return split[0] + "_" + split[1] + "_" + split[2] + "." + FileUtils.getExtension(name);
         }
         else if (split.length == 5) {
             return split[0] + "_" + split[1] + "_" + split[2] + "_S." + FileUtils.getExtension(name);
         }
    	}
    	return name;
    }

    public String getThumbPath(boolean small) {
        // The directory comes from StoreManager for localUrl and the base name from its file name,
        // so localUrl must be set. small picks the "_thumb_phone.JPG" suffix, otherwise
        // "_thumb.JPG".
        String thumbPath = StoreManager.getThumbDirFromName(localUrl) + FileUtils.getBaseName(FileUtils.getFileName(localUrl));
        if(small)
        	return thumbPath + "_thumb_phone.JPG";
        return thumbPath + "_thumb.JPG";
    }

    /**
     * 重置下载状态（状态、勾选、重试次数）
     */
    public void resetState() {
        // -1 is the field's initial value, so this puts the download state back to where a new
        // item starts.
        downloadState = -1;
        isCheck = false;
        sourceType = 0;
    }

    public abstract boolean isAvailable();
    public abstract void prepare();
    /**
     * 是否是视屏文件
     * 
     * @return true 表示视屏文件
     */
    public abstract boolean isVideo();

    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        // Hashes localUrl only, consistent with equals; changing localUrl while the item is in a
        // hash collection breaks lookups.
        result = PRIME * result + ((localUrl == null) ? 0 : localUrl.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so an ImageFile and a VideoFile with the same localUrl
        // are not equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        FileItem other = (FileItem) obj;
        if (localUrl == null) {
            if (other.localUrl != null) {
                return false;
            }
        } else if (!localUrl.equals(other.localUrl)) {
            return false;
        }
        return true;
    }

    /**
     * 按创建时间排序
     * 
     * @param another
     */
    public int compareByTime(FileItem another) {
        // Descending by time: this at 100 and another at 200 gives 1, so the newer item sorts
        // first.
        return another.createTime > createTime ? 1 : (another.createTime == createTime ? 0 : -1);
    }

    /**
     * 判断是否后摄像文件
     */
    public static boolean isRearCamFile(String path) {
        if (!StringUtils.isEmpty(path)) {
            String upperPath = path.toUpperCase();
            // Case-insensitive substring tests over the whole path, including directory names, so
            // a marker in a directory makes every file below it match.
            if (upperPath.contains("_A") || upperPath.contains("R_") || upperPath.contains("U_") || upperPath.contains("B_") || upperPath.contains("Q_")) {
                Logger.debug(TAG, "this is rear cam file:" + path);
                return true;
            }
        }
        return false;
    }
}
