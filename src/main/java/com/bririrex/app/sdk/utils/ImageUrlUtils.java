/*
 * Builds display URLs for stored images by picking a resize form from the host found in the key.
 * getDefaultImgUrl and getImgUrl both lead into getRemoteImgUrl. It sends '.amazonaws.com/' keys
 * to resizeS3Url, which renames the file with a suffix, and keys on the two listed hosts to
 * resizeAliyunUrl, which adds an 'x-oss-process' query. Every other key gets an 'imageView2'
 * query.
 */
package com.bririrex.app.sdk.utils;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cloud.VideoQuality;
import com.bririrex.app.sdk.bz.paiyouq.model.UploadInfo;

public class ImageUrlUtils {

    /** 常规图片路径 */
    public final static String IMAGE_TYPE_PATH = "/" + UploadInfo.getTypePath(6) + "/";

    /** 获取默认url */
    public static String getDefaultImgUrl(String url) {
        return getImgUrl(url, 0, 0);
    }

    /** 获取图片路径url */
    public static String getImgUrl(String url, int width, int height) {
        if (!StringUtils.isEmpty(url)) {
            return getRemoteImgUrl(url, width, height);
        }
        return null;
    }

    /**
     * 七牛云存储，各个系统的云存储都不一样.<br/>
     * ps:返回名称是根据官网api动态改变的 下面截取的网址是七牛旧api<br>
     * 请求七牛云存储图片url<a href="http://developer.qiniu.com/article/dora/api/basic-image-processing.html"> 七牛云存储api</a> 获取
     * key 图片路径 width 宽 height 高 flag 文件名相关变量 <br>
     * e,g.按指定尺寸缩放 http://<Domain>/<Key>?imageView2/<mode>/w/<Width>/h/<Height>
     * <p>
     * 高宽默认0代表无 原图<br>
     */
    public static String getRemoteImgUrl(String key, int width, int height) {
        String result = null;
        if (!StringUtils.isEmpty(key)) {
            if (key.contains(".amazonaws.com/")) {
                result = resizeS3Url(key, width, height);
            } else if (key.contains(".cloud.vendor.example") || key.contains("cdn.vendor.example")) {
                result = resizeAliyunUrl(key, width, height);
            } else {
                // Width and height are always appended, so a 0 stays in the query: key 'a.jpg' at
                // 100x50 gives 'a.jpg?imageView2/0/w/100/h/50'.
                result = key + "?imageView2/0" + "/w/" + width + "/h/" + height;
                Logger.info("RemoteUtils", "getQiniuImgName : " + result);
            }
        }
        return result;
    }

    /**
     * 获取阿里云图片url阿里云图片接口地址：<a href="http://docs.aliyun.com/?spm=5176.383723.9.5.iwwgVf#/pub/oss/api-reference/image">阿里云图片接口文档 </a>
     * <p>
     * <b> 名称说明:<br>
     * resize:图片缩略功能<br>
     * w指宽 h指高<br>
     * </b>
     */
    private static String resizeAliyunUrl(String filePath, int width, int height) {
        String result = filePath;
        // The path comes back as-is only when both sizes are 0; 100x0 gives
        // '?x-oss-process=image/resize,w_100,h_0'.
        if (width != 0 || height != 0) {
            result = filePath + "?x-oss-process=image/resize,w_" + width + ",h_" + height;
            Logger.info("RemoteUtils", "getALiYunImgName : " + result);
        }
        return result;
    }

    /**
     * 获取AWS云存储地址 根据需要获取指定分辨率视频截图<br>
     * app端根据请求宽度选择对应后缀的图片名称<br>
     */
    private static String resizeS3Url(String filePath, int width, int height) {
        // 常规图片或请求宽度超过最高分辨率时直接返回原地址
        String result = filePath;
        // Suffix thresholds sit at the midpoints between neighbouring VideoQuality widths. A width
        // above the HIGH/MIDDLE midpoint picks HIGH, a width above the MIDDLE/LOW midpoint picks
        // MIDDLE, and anything lower, including width 0, picks LOW.
        if (!filePath.contains(IMAGE_TYPE_PATH) && width <= VideoQuality.HIGH.width) {
            // 根据所需分辨率获取对应临界值分辨率的截图
            String postfix = width > (VideoQuality.HIGH.width + VideoQuality.MIDDLE.width) / 2 ? VideoQuality.HIGH.suffix
                    : (width > (VideoQuality.MIDDLE.width + VideoQuality.LOW.width) / 2 ? VideoQuality.MIDDLE.suffix : VideoQuality.LOW.suffix);
            StringBuilder result2 = new StringBuilder();
            // The new name joins FileUtils.getBaseName of the path, the chosen suffix, a dot and
            // FileUtils.getExtension of the original path.
            result2.append(FileUtils.getBaseName(filePath)).append(postfix).append("." + FileUtils.getExtension(filePath));
            Logger.info("RemoteUtils", "getS3ImgName = " + result2.toString());
            result = result2.toString();
        }
        return result;
    }
}
