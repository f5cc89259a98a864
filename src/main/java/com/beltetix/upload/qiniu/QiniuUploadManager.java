/*
 * Validates a QiniuToken, a local file and a relative path, then hands the upload to a_2.a with a
 * callback object that updates a shared LoadInfo and forwards events to a TransferListener. The
 * remote address is predicted up front from the token's download prefix, and onStart is sent
 * before the upload begins. The success override takes an average colour from the JSON it
 * receives, and errors are reported with code 0.
 */
package com.beltetix.upload.qiniu;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beltetix.transfer.LoadInfo;
import com.beltetix.transfer.QiniuToken;
import com.beltetix.transfer.TransferListener;
import com.qiniu.a.c_2;
import com.qiniu.b.a_2;
import com.qiniu.b.b_2;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class QiniuUploadManager {
    private Context context;

    public QiniuUploadManager(Context context) {
        this.context = context;
    }

    public void uploadFile(final QiniuToken token, File file, String desc, String relativePath, final TransferListener listener) {

        // Checks run in the order token, file, relativePath; the first failure is reported
        // synchronously with code 256 and nothing is uploaded.
        if (token == null || !token.isValid()) {
            if (listener != null) {
                listener.onError(256, new IllegalArgumentException("tonken is null or is invalid. VTokenQiniu:" + token));
            }
            return;
        }
        if (file == null || !file.exists()) {
            if (listener != null) {
                listener.onError(256, new IllegalArgumentException("file not exists:" + file));
            }
            return;
        }

        if (TextUtils.isEmpty(relativePath)) {
            if (listener != null) {
                listener.onError(256, new IllegalArgumentException("relativePath is empty."));
            }
            return;
        }

        final LoadInfo info = new LoadInfo();
        info.length = file.length();
        info.localPath = file.getAbsolutePath();
        // No separator is inserted, so a downPrePath ending in "/" plus "img/a.jpg" gives that
        // prefix followed directly by "img/a.jpg".
        info.remotePath = token.downPrePath + relativePath;

        if (listener != null) {
            listener.onStart(info);
        }

        // Unlike the OSS path, these overrides call the listener directly on whichever thread
        // invokes them, with no main-thread handler.
        c_2 upTaskCompletionHandler = new c_2() {
            @Override
            public void a(long currentSize, long totalSize) {
                info.length = totalSize;
                info.loadSize = currentSize;
                if (listener != null && listener.onProgress(info, currentSize, totalSize)) {
                }
            }

            @Override
            public void a(JSONObject jsonObject) {
                Log.v("QiniuUploadMgr.onSuccess", "onSuccess: " + jsonObject);
                // The RGB string is taken from an imageAve object in the success JSON; when that
                // object is absent, extraInfo stays unset.
                JSONObject j = jsonObject.optJSONObject("imageAve");
                if (j != null) {
                    String rgb = j.optString("RGB");
                    info.extraInfo = rgb;
                }
                info.loadSize = info.length;
                if (listener != null) {
                    listener.onFinish(info);
                }
            }

            @Override
            public void a(Exception e) {
                if (listener != null) {
                    listener.onError(0, e);
                }
            }
        };

        b_2 options = new b_2();
        options.a = new HashMap<>();
        // The description, or its timestamped default, goes into the options map under "x:a".
        options.a.put("x:a", describeOrDefault(desc));

        a_2.a(token.token, relativePath, file, options, upTaskCompletionHandler);
    }

    private String describeOrDefault(String fileDesc) {
        return (TextUtils.isEmpty(fileDesc) ? "desc_empty_" + System.currentTimeMillis() : fileDesc);
    }
}
