package com.qiniu.b;

import com.qiniu.a.c_2;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;

import org.json.JSONObject;

/**
 * Stand-in under the shrunk name com.qiniu.b.a_2 (the old Qiniu SDK's file put): hands the upload
 * on to the real Qiniu Android SDK's UploadManager and reports back through c_2.
 */
public class a_2 {
    /** Upload settings (zone/host); null: the old put's (see settings()). */
    public static Configuration configuration;

    /**
     * The old put sends every file as one form upload; the setting gazer.outside.host
     * (http://host:port) points it at that host in place of Qiniu's.
     */
    static Configuration settings() {
        Configuration.Builder builder = new Configuration.Builder().putThreshhold(Integer.MAX_VALUE);
        String host = System.getProperty("gazer.outside.host");
        if (host != null) builder.useHttps(false).zone(new FixedZone(new String[]{host.replaceFirst("^https?://", "")}));
        return builder.build();
    }

    public static void a(String token, String key, final File file, b_2 extra, final c_2 ret) {
        UploadManager manager = new UploadManager(configuration != null ? configuration : settings());
        final long total = file.length();
        UploadOptions options = new UploadOptions(extra != null ? extra.a : null, null, false, new UpProgressHandler() {
            @Override
            public void progress(String k, double percent) {
                ret.a((long) (percent * total), total);
            }
        }, null);
        manager.put(file, key, token, new UpCompletionHandler() {
            @Override
            public void complete(String k, ResponseInfo info, JSONObject response) {
                if (info != null && info.isOK()) {
                    ret.a(response != null ? response : new JSONObject());
                } else {
                    ret.a(new Exception(info != null ? info.statusCode + " " + info.error : "no response"));
                }
            }
        }, options);
    }
}
