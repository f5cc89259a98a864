/*
 * Wraps an upload manager built from two endpoints and a token supplier, and forwards upload and
 * CDN-URL calls to it. The remote folder names for images, video and data are kept in static
 * fields that every instance shares.
 */
package com.beltetix.transfer;

import android.content.Context;
import android.text.TextUtils;

import com.beltetix.upload.aliyun.AliyunUploadManager;
import com.beltetix.upload.aliyun.TokenSupplier;

import java.io.File;

public class AliyunStorage {

    private Context             context;
    private AliyunUploadManager transferClient;
    public static String imageDir = "ddp-imgs";
    public static String videoDir = "ddp-video";
    public static String dataDir = "ddp-data";

    public AliyunStorage(Context context, String endpoint, String publicEndpoint, TokenSupplier tokenSupplier) {
        this.context = context;
        transferClient = new AliyunUploadManager(context, endpoint, publicEndpoint, tokenSupplier);
    }

    /**
     * A null or empty argument leaves that folder name unchanged. Because the fields are static, a
     * change made here is seen by all instances.
     */
    public void setDirectories(String imageDir, String videoDir, String dataDir) {
        if (!TextUtils.isEmpty(imageDir)) {
            AliyunStorage.imageDir = imageDir;
        }
        if (!TextUtils.isEmpty(videoDir)) {
            AliyunStorage.videoDir = videoDir;
        }
        if (!TextUtils.isEmpty(dataDir)) {
            AliyunStorage.dataDir = dataDir;
        }
    }

    public void removeObject(String imgCdnUrl ,String videoCdnUrl,String dataCdnUrl ) {
        transferClient.setCdnUrls(imgCdnUrl, videoCdnUrl, dataCdnUrl);
    }

    public void upload(String fileType, String remotePath, File srcFile, TransferListener listener) {
        transferClient.uploadFile(fileType, remotePath, srcFile, listener);
    }

}
