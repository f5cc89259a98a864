/*
 * Creates a Tencent upload manager for the given bucket and an EmptyUploadHelper, keeping them
 * with the context and bucket name. It has no methods, so all its work happens at construction.
 */
package com.beltetix.transfer;

import android.content.Context;

import com.beltetix.upload.tencent.EmptyUploadHelper;
import com.beltetix.upload.tencent.TencentUploadManager;

public class TransferSession {

    private TencentUploadManager remoteClient;
    private EmptyUploadHelper localStore;
    private String localBucket;
    private Context context;

    public TransferSession(Context context, String bucketName) {
        this.context = context;
        this.localBucket = bucketName;
        this.remoteClient = new TencentUploadManager(context, bucketName);
        this.localStore = new EmptyUploadHelper();


    }
}
