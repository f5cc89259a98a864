/*
 * Keeps a bucket name and, at construction, builds one UploadManager for that bucket with file
 * type Const.FileType.File.
 */
package com.beltetix.upload.tencent;

import android.content.Context;

import com.tencent.upload.Const;
import com.tencent.upload.UploadManager;

public class TencentUploadManager {
    private String bucketName;
    private UploadManager uploadManager;
    private Context context;

    public TencentUploadManager(Context context, String bucketName) {
        this.context = context;
        this.bucketName = bucketName;
        uploadManager = new UploadManager(context, this.bucketName, Const.FileType.File, null);
    }


}
