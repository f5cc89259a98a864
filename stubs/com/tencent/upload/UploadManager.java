package com.tencent.upload;

import android.content.Context;

/**
 * Stand-in for the Tencent cloud upload SDK's UploadManager (no registry serves the SDK). The app
 * only builds one per bucket and calls nothing on it, so it keeps the bucket, the file type and
 * the persistence id and has no upload of its own.
 */
public class UploadManager {
    private final String bucket;
    private final Const.FileType fileType;
    private final String persistenceId;

    public UploadManager(Context context, String bucket, Const.FileType fileType, String persistenceId) {
        this.bucket = bucket;
        this.fileType = fileType;
        this.persistenceId = persistenceId;
    }
}
