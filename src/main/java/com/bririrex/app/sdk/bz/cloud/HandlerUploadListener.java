/*
 * Forwards the upload events of uploadToQiniu to a ResultCallback on the given handler's thread.
 * Before posting, it writes sizes and the remote path into the shared UploadInfo on the reporting
 * thread. Events map as progress to onStart, start to onSuccess, finish to onFinish and error to
 * onError. Every post carries the same UploadInfo object, so a callback sees the values it holds
 * when the runnable runs, not when it was posted.
 */
package com.bririrex.app.sdk.bz.cloud;

import android.os.Handler;

import com.beltetix.transfer.LoadInfo;
import com.beltetix.transfer.TransferListener;
import com.bririrex.app.sdk.bz.paiyouq.model.UploadInfo;
import com.bririrex.app.sdk.bz.usermgr.callback.ResultCallback;
import com.bririrex.app.sdk.utils.Logger;

class HandlerUploadListener implements TransferListener {
    /**
     * Every callback is posted through this handler; CloudManager passes one bound to the main
     * looper.
     */
    Handler handler;
    ResultCallback callback;
    UploadInfo uploadInfo;
    /**
     * Used only for its serviceName, as the log tag.
     */
    CloudManager cloudManager;

    HandlerUploadListener(CloudManager cloudManager, Handler handler, ResultCallback callback, UploadInfo uploadInfo) {
        this.cloudManager = cloudManager;
        this.handler = handler;
        this.callback = callback;
        this.uploadInfo = uploadInfo;
    }

    @Override
    public void onError(int i, final Exception e) {
        Logger.warn(cloudManager.serviceName, "upload2QQ errorCode " + i, e);
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(uploadInfo, e);
                }
            });
        }
    }

    @Override
    public boolean onProgress(LoadInfo loadInfo, long bytes, long speed) {
        uploadInfo.total = loadInfo.length;
        uploadInfo.current = loadInfo.loadSize;
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onStart(uploadInfo);
                }
            });
        }
        // Returns false on every progress event, as the inline listeners in CloudManager do.
        return false;
    }

    @Override
    public void onStart(LoadInfo loadInfo) {
        uploadInfo.remotePath = loadInfo.remotePath;
        Logger.debug(cloudManager.serviceName, "upload2QQ onStart upload: " + loadInfo);
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(uploadInfo);
                }
            });
        }
    }

    @Override
    public void onFinish(LoadInfo localLoadInfo) {
        uploadInfo.remotePath = localLoadInfo.remotePath;
        uploadInfo.imageAve = localLoadInfo.extraInfo;
        Logger.debug(cloudManager.serviceName, "upload2QQ onSuccess upload: " + localLoadInfo);
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish(uploadInfo);
                }
            });
        }
    }
}
