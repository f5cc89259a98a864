/*
 * Describes one face image: a tag, the file path, its pixel size and a format code. It can check
 * that a path is present and that neither dimension is negative.
 */
package com.bririrex.app.sdk.bz.device2;

import com.bririrex.app.sdk.utils.StringUtils;

/**
 * 人脸图pic信息
 *
 */
public class FaceImageInfo {

    public String tag = "cover_";
    /** 图片路径 */
    public String imagePath;

    /** 宽 */
    public int imageWidth;
    
    /** 高 */
    public int imageHeight;

    /** 图片数据格式 */
    public int format;


    public FaceImageInfo(String tag, String path, int width, int height, int format) {
        this.tag = tag;
        this.imagePath = path;
        this.imageWidth = width;
        this.imageHeight = height;
        this.format = format;
    }

    public boolean isValid() {
        // A width or height of 0 still passes. Only negative sizes or an empty path fail.
        if (StringUtils.isEmpty(imagePath) || imageWidth < 0 || imageHeight < 0) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return "VFaceImageInfo [imagePath=" + imagePath
                + ", imageWidth=" + imageWidth + ", imageHeight=" + imageHeight + ", tag=" + tag
                + ", format=" + format + "]";
    }
    
}
