/*
 * Uploads local files to OSS buckets through the OSS Android SDK and reports start, progress,
 * finish and error to a TransferListener. The constructor builds two SDK clients that share one
 * TokenSupplier. Uploads to the image bucket go through the client built from endPoint, and all
 * other buckets go through the one built from publicEndpoint. uploadFile checks the file, fills a
 * LoadInfo with the CDN address the object will have, and starts an asynchronous put whose
 * progress, finish and SDK errors are posted to the main thread. For image uploads, finishing
 * waits for an extra HTTP request that fetches the picture's average colour. The CDN prefixes are
 * static, so every instance shares them.
 */
package com.beltetix.upload.aliyun;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.utils.HttpUtil;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.beltetix.transfer.LoadInfo;
import com.beltetix.transfer.AliyunStorage;
import com.beltetix.transfer.TransferListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AliyunUploadManager {

    /**
     * CDN prefixes, one per bucket kind, used to build the public address of an uploaded object.
     * Because they are static, setCdnUrls on any instance changes them for all instances and for
     * the static cdnUrlFor.
     */
    private static String imageCdnUrl = "http://cdn.file.cloud.example";
    private static String videoCdnUrl = "http://cdn.video.cloud.example";
    private static String dataCdnUrl = "http://cdn.data.cloud.example";

    private String endpoint;
    // 未设置时不添加上传回调参数
    private String callbackUrl;

    /**
     * 设置图片、视频和数据的cdn地址，空值保持原地址。
     */
    public void setCdnUrls(String img, String video, String data) {
        // Each argument is checked on its own; for example, setCdnUrls(null, v, "") replaces only
        // the video prefix.
        if (!TextUtils.isEmpty(img)) {
            imageCdnUrl = img;
        }
        if (!TextUtils.isEmpty(video)) {
            videoCdnUrl = video;
        }
        if (!TextUtils.isEmpty(data)) {
            dataCdnUrl = data;
        }
        Log.v("ALiYunUploadMgr", "ALI_OSS_IMG_CDNURL = " + imageCdnUrl + ", ALI_OSS_VIDEO_CDNURL = " + videoCdnUrl + ", " +
                "ALI_OSS_DATA_CDNURL = " + dataCdnUrl);
    }

    private OSS privateClient;
    private OSS publicClient;
    private Context context;
    /**
     * Posts listener calls from SDK and OkHttp callbacks onto the main looper.
     */
    private Handler mainHandler;
  private TokenSupplier tokenSupplier;
    public AliyunUploadManager(Context context,String endPoint,String publicEndpoint,TokenSupplier tokenSupplier) {
        this.context = context;
        this.endpoint=endPoint;
        // tokenSupplier and context must be assigned before the two createClient calls, because
        // createClient reads both fields.
        this.tokenSupplier=tokenSupplier;
        privateClient = createClient(endPoint);
        publicClient = createClient(publicEndpoint);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Each client gets its own StsCredentialProvider over the shared tokenSupplier, 15-second
     * connect and socket timeouts, at most one concurrent request and no automatic retry, so a
     * failed put goes straight to onFailure.
     */
    public OSS createClient(String ep) {
        StsCredentialProvider p = new StsCredentialProvider(tokenSupplier);

        ClientConfiguration configuration = new ClientConfiguration();
        configuration.setConnectionTimeout(15000);
        configuration.setSocketTimeout(15000);
        configuration.setMaxConcurrentRequest(1);
        configuration.setMaxErrorRetry(0);
        OSS client = new OSSClient(context, ep, p, configuration);
        return client;
    }

    public void uploadFile(final String bucket, String fileDesc, final File localFile, final TransferListener listener) {
        // fileDescTmp is both the OSS object key and the tail of the CDN address; an empty or null
        // description becomes "desc_empty_" followed by the millisecond clock.
        final String fileDescTmp = describeOrDefault(fileDesc);
        // A missing file is reported synchronously on the caller's thread with code 256, and no
        // LoadInfo or onStart follows.
        if (localFile == null || !localFile.exists()) {
            String missingPath = localFile != null ? localFile.getAbsolutePath() : "null";
            Log.w("ALiYunUploadMgr", "FileNotExist");
            Log.w("ALiYunUploadMgr", missingPath);
            if (listener != null) {
                listener.onError(256, new IllegalArgumentException("file not exists:" + missingPath));
            }
            return;
        }
        final LoadInfo info = new LoadInfo();
        info.length = localFile.length();
        info.localPath = localFile.getAbsolutePath();
        // remotePath is computed before uploading, so onStart already carries the address the
        // object will have on success.
        getInfoRemotePath(bucket, fileDescTmp, info);
        Log.v("ALiYunUploadMgr", "info = " + info);

        if (listener != null) {
            // onStart runs synchronously on the caller's thread, unlike every later callback of
            // this upload.
            listener.onStart(info);
        }

        PutObjectRequest put = new PutObjectRequest(bucket, fileDescTmp, localFile.getAbsolutePath());
        Log.v("ALiYunUploadMgr", "put = " +
                "bucket : " + bucket +
                ", fileDescTmp : " + fileDescTmp +
                ", localFile : " + localFile.getAbsolutePath());
        // Only when a callback URL is set does the OSS service notify it after the put, sending
        // the object key in place of ${object}.
        if (callbackUrl != null) {
            put.setCallbackParam(new HashMap<String, String>() {
                {
                    put("callbackUrl", callbackUrl);
                    put("callbackBody", "filename=${object}");
                }
            });
        }

        put.setProgressCallback(new OSSProgressCallback() {
            @Override
            public void onProgress(Object o, long currentSize, long totalSize) {
                updateProgress((PutObjectRequest) o, currentSize, totalSize);
            }

            public void updateProgress(PutObjectRequest request, final long currentSize, final long totalSize) {
                // The SDK's totalSize replaces the length measured from the file, and currentSize
                // and totalSize are captured per event, so each posted Runnable passes the values
                // of its own event even if info has moved on by the time it runs.
                info.length = totalSize;
                info.loadSize = currentSize;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onProgress(info, currentSize, totalSize);
                        }
                    }
                });
            }
        });
        // Bucket names are compared with AliyunStorage.imageDir case-insensitively, here and in
        // cdnUrlFor.
        OSS client = AliyunStorage.imageDir.equalsIgnoreCase(bucket) ? privateClient : publicClient;
        client.asyncPutObject(put, new OSSCompletedCallback() {


            @Override
            public void onSuccess(OSSRequest outReq, OSSResult result) {
                handleSuccess((PutObjectRequest) outReq, (PutObjectResult) result);
            }

            @Override
            public void onFailure(OSSRequest outRequest, ClientException e, ServiceException e1) {
                handleFailure((PutObjectRequest) outRequest, e, e1);
            }

            public void handleSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d("ALiYunUploadMgr", "[" + Thread.currentThread().getName() + "]UploadSuccess");
                // Setting loadSize to the full length makes the finish callback report completion
                // even if the last progress event was below the total.
                info.loadSize = info.length;
                // Image uploads do not finish here; fetchImageAve calls onFinish after the
                // average-colour request, whether it succeeds or fails.
                if (AliyunStorage.imageDir.equalsIgnoreCase(bucket)) {
                    String imgAveUrl = buildImageAveUrl(bucket, fileDescTmp, info);
                    fetchImageAve(imgAveUrl, listener, info);
                } else {
                    if (listener != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFinish(info);
                            }
                        });
                    }
                }
            }

            public void handleFailure(PutObjectRequest request, ClientException e, ServiceException e1) {

                // A client-side ClientException takes precedence over a ServiceException. Both are
                // reported with code 0, which differs from the 256 used for bad input.
                if (e != null) {
                    if (listener != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(0, e);
                            }
                        });
                    }
                } else if (e1 != null) {
                    if (listener != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(0, e1);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * 获取文件上传后的云端地址
     */
    private void getInfoRemotePath(String bucket, String fileDesc, LoadInfo info) {
        // For example, a bucket matching imageDir with fileDesc "photo.jpg" gives the image prefix
        // followed by "/photo.jpg". A bucket matching no kind gets no prefix, so the path is just
        // "/photo.jpg".
        String cdnUrl = cdnUrlFor(bucket);

        if (cdnUrl == null || cdnUrl.length() <= 0) {
            cdnUrl = "";
        }
        if (fileDesc != null) {
            Log.v("ALiYunUploadMgr", "getInfoRemotePath fileDesc = " + fileDesc + ", HttpUtil.urlEncode(fileDesc, utf-8) = " + HttpUtil.urlEncode(fileDesc, "utf-8"));
            cdnUrl = cdnUrl + "/" + HttpUtil.urlEncode(fileDesc, "utf-8");
        }
        info.remotePath = cdnUrl;
        Log.v("ALiYunUploadMgr", "info.remotePath = " + info.remotePath);
    }

    private String buildImageAveUrl(String bucket, String fileDesc, LoadInfo info) {
        String cdnUrl = cdnUrlFor(bucket);
        if(cdnUrl== null || cdnUrl .length() <= 0){
            cdnUrl =  "";
        }
        if (fileDesc != null) {
            cdnUrl = cdnUrl + "/" + HttpUtil.urlEncode(fileDesc, "utf-8") + "@imageAve";
        }
        Log.v("ALiYunUploadMgr", "getImgAvea url = " + cdnUrl);
        return cdnUrl;
    }


    /**
     * 异步获取照片颜色信息。
     */
    public void fetchImageAve(final String imgAveUrl, final TransferListener listener, final LoadInfo info) {
        Log.v("ALiYunUploadMgr", "[" + Thread.currentThread().getName() + "]asyncGetImageAve");
        if (imgAveUrl != null && !imgAveUrl.equals("")) {
            // A fresh OkHttpClient is created for each call, and enqueue runs the GET off the
            // calling thread.
            OkHttpClient okHttpClient = new OkHttpClient();
            Request req = new Request.Builder().url(imgAveUrl).build();
            okHttpClient.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure still finishes the upload, only without colour data in
                    // extraInfo.
                    Log.e("ALiYunUploadMgr", e.toString());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFinish(info);
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // The body is read here on the OkHttp callback thread because reading it is
                    // blocking I/O; only the resulting string is handed to the main thread.
                    final String s = response.body().string();
                    Log.v("ALiYunUploadMgr", "onResponse ave = " + s);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A body that is not JSON, or that has no RGB key, leaves
                                // extraInfo unset, and onFinish still runs.
                                JSONObject j = new JSONObject(s);
                                String rgb = j.getString("RGB");
                                info.extraInfo = rgb;
                            } catch (JSONException e) {
                                Log.e("ALiYunUploadMgr", e.toString());
                            }

                            if (listener != null) {
                                listener.onFinish(info);
                            }
                        }
                    });

                }
            });
        } else {
            Log.w("ALiYunUploadMgr", "imgAveUrl empty");
        }

    }


    private String describeOrDefault(String fileDesc) {
        return (TextUtils.isEmpty(fileDesc) ? "desc_empty_" + System.currentTimeMillis() : fileDesc);
    }

    /**
     * Maps a bucket name, ignoring case, to its CDN prefix. A name that matches none of imageDir,
     * videoDir and dataDir, including null, gives null.
     */
    public static String cdnUrlFor(String bucket) {
        String cdnUrl = null;
        if (AliyunStorage.imageDir.equalsIgnoreCase(bucket)) {
            cdnUrl = imageCdnUrl;
        } else if (AliyunStorage.videoDir.equalsIgnoreCase(bucket)) {
            cdnUrl = videoCdnUrl;
        } else if (AliyunStorage.dataDir.equalsIgnoreCase(bucket)) {
            cdnUrl = dataCdnUrl;
        }
        return cdnUrl;
    }

}
