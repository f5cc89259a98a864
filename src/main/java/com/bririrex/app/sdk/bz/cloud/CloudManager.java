/*
 * Uploads local files to cloud storage and turns stored paths into URLs on the current CDN hosts.
 * onStart creates the upload clients and, through initBucketConfig, picks endpoints, buckets and
 * CDN URLs from the HTTPS setting and app variant, so it must run before any upload. Each upload
 * compresses an image when allowed, off the main thread if it is called on it. It then hands the
 * file to the token-based Uploader or to AliyunStorage, with a listener that writes progress into
 * the UploadInfo and forwards it to the ResultCallback. updateCdn stores new hosts in the "cdn"
 * preferences and in the static oldHosts list, and buildRemoteUrl reads both to rewrite old paths.
 */
package com.bririrex.app.sdk.bz.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.beltetix.transfer.LoadInfo;
import com.beltetix.transfer.S3Storage;
import com.beltetix.transfer.AliyunStorage;
import com.beltetix.transfer.TransferListener;
import com.beltetix.transfer.TransferSession;
import com.beltetix.transfer.Uploader;
import com.beltetix.upload.aliyun.AliyunUploadManager;
import com.beltetix.upload.aliyun.TokenSupplier;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cloud.model.CdnModel;
import com.bririrex.app.sdk.bz.paiyouq.model.UploadInfo;
import com.bririrex.app.sdk.bz.usermgr.ServerApiConfig;
import com.bririrex.app.sdk.bz.usermgr.callback.ResultCallback;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.sdk.utils.video.media.MediaHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 云存储服务
 */
public class CloudManager extends AbsService {

    /**
     * Reassigned from the "cdn" preferences on every saveCdn and loadCdn call instead of being
     * cached once.
     */
    private SharedPreferences prefs;
    /**
     * Read only in onStart to choose the app id given to TransferSession, so it has to be set
     * before onStart runs; it is static, so it applies to every instance.
     */
    public static boolean isTestServer = false;
    /** 待上传的任务；设备关联关系解除时清空 */
    public final List<UploadInfo> uploadQueue = new java.util.concurrent.CopyOnWriteArrayList<>();

    public CloudManager(Context context){
        super(context);
    }

    /**
     * Token-based uploader used by uploadToQiniu; it is null until onStart, so an upload before
     * then throws NullPointerException.
     */
    private Uploader uploader;
    private TransferSession qiniuUploader;
    /**
     * Storage client used by uploadToAliyun and uploadFile; it is created in initBucketConfig, so
     * it is also null before onStart.
     */
    private AliyunStorage beltetixUploader;
    private S3Storage s3Uploader;

    @Override
    public void onStart() {
        UploadTokenManager.initTypeNames();
        uploader = new Uploader(context);
        qiniuUploader = new TransferSession(context.getApplicationContext(), isTestServer ? "TEST_APP_ID" : ServerUrls.CLIENT_ID);
        s3Uploader = new S3Storage(context, ServerUrls.IDENTITY_POOL_ID, ServerUrls.S3_REGION, false);

        initBucketConfig(context);
    }

    /**
     * Starts from a default set (CN image bucket and file CDN, HW video and data buckets and CDNs)
     * and overrides it in two cases. HTTPS with the Youmera variant swaps the buckets and CDN URLs
     * to the US ones. Plain HTTP uses the region-free buckets and CDNs and points both endpoints
     * at the CN endpoint. HTTPS with any other variant keeps the defaults.
     */
    private void initBucketConfig(Context context) {
        String configEndpointCN = ServerUrls.OSS_CN_ENDPOINT;
        String configEndpointUS = ServerUrls.OSS_US_ENDPOINT;
        String configImgBucket = ServerUrls.IMG_BUCKET_CN;
        String configVideoBucket = ServerUrls.VIDEO_BUCKET_HW;
        String configDataBucket = ServerUrls.DATA_BUCKET_HW;

        String configImgCdnUrl = ServerUrls.FILE_CDN_URL_CN;
        String configVideoCdnUrl = ServerUrls.VIDEO_CDN_URL_HW;
        String configDataCdnUrl = ServerUrls.DATA_CDN_URL_HW;
        if (ServerApiConfig.isHttpsEnabled()) {
            if (GlobalConfig.variant == GlobalConfig.AppVariant.Youmera) {
                configEndpointCN = ServerUrls.OSS_CN_ENDPOINT;
                configEndpointUS = ServerUrls.OSS_US_ENDPOINT;
                configImgBucket = ServerUrls.IMG_BUCKET_US;
                configVideoBucket = ServerUrls.VIDEO_BUCKET_US;
                configDataBucket = ServerUrls.DATA_BUCKET_US;

                configImgCdnUrl = ServerUrls.FILE_CDN_URL_US;
                configVideoCdnUrl = ServerUrls.VIDEO_CDN_URL_US;
                configDataCdnUrl = ServerUrls.DATA_CDN_URL_US;
            }
        } else {
            configEndpointCN = ServerUrls.OSS_CN_ENDPOINT;
            configEndpointUS = ServerUrls.OSS_CN_ENDPOINT;
            configImgBucket = ServerUrls.IMG_BUCKET;
            configVideoBucket = ServerUrls.VIDEO_BUCKET;
            configDataBucket = ServerUrls.DATA_BUCKET;

            configImgCdnUrl = ServerUrls.FILE_CDN_URL;
            configVideoCdnUrl = ServerUrls.VIDEO_CDN_URL;
            configDataCdnUrl = ServerUrls.DATA_CDN_URL;
        }

        beltetixUploader = new AliyunStorage(context, configEndpointCN, configEndpointUS, new CdnConfigFetcher());
        // The buckets are passed in image, video, data order, and removeObject below takes the
        // three CDN URLs in the same order.
        beltetixUploader.setDirectories(configImgBucket, configVideoBucket, configDataBucket);
        beltetixUploader.removeObject(configImgCdnUrl, configVideoCdnUrl, configDataCdnUrl);
    }

    /**
     * Supplies the STS credential JSON to AliyunStorage on demand. It returns the raw body on
     * HTTP 200, whatever checkResult yields otherwise, and null on any exception.
     */
    private class CdnConfigFetcher implements TokenSupplier {

        @Override
        public Object getStsJson() {
            Object postJson = null;
            try {
                // Formats uploadTokenUrl with an empty argument, so any placeholder in it is
                // filled with nothing.
                String url = String.format(ServerUrls.uploadTokenUrl, "");
                HttpRequest httpRequest = HttpRequest.post(url);

                httpRequest.contentType("application/json");
                httpRequest.header("Cookie", SdkCore.getInstance().userMgr.cookie);
                JSONObject param = new JSONObject();
                param.put("cloudType", 3);
                param.put("resType", -1);
                httpRequest.send(param.toString());
                int rsp = httpRequest.code();
                String body = httpRequest.body();
                postJson = body;
                Logger.debug(serviceName, String.format("url:%s|param:%s|rsp:%s|body:%s", ServerUrls.uploadTokenUrl, param.toString(),
                        rsp, body));
                if (rsp != 200) {
                    postJson = ServerUtils.checkResult(body);
                }
            } catch (Exception e) {
                Logger.error(serviceName, e.toString());
                postJson = null;
            }
            return postJson;
        }
    };

	@Override
	public void onStop() {
        
    }

	@Override
	public void onRelease() {
        
    }

    /**
     * Hosts treated as retired: updateCdn replaces the whole list, and replaceOldHost searches it
     * when building URLs. It is static, so every instance shares one list.
     */
    public static List<String> oldHosts = new ArrayList<>();

    /**
     * On the main thread, image compression runs in a BackgroundTask's doInBackground and the
     * upload starts from onPostExecute. On any other thread, both steps run inline and block the
     * caller. The object key includes the user folder, because buildObjectKey is called with true.
     */
    public void uploadToQiniu(final UploadInfo uploadInfo, final ResultCallback callback) {
        // Reports on the main thread whichever thread the upload calls back on.
        final TransferListener listener = new HandlerUploadListener(this, new Handler(Looper.getMainLooper()), callback, uploadInfo);
        if (TaskExecutor.isMainThread()) {
            new BackgroundTask() {

                @Override
                protected void onPostExecute(Object result) {
                    String localFilePath = (String) result;
                    sendFile(localFilePath);
                }

                @Override
                protected Object doInBackground(Object source) {
                    return compressLocalFile(source);
                }

                // Compresses only when the UploadInfo allows it and is an image; otherwise, or
                // when compressImage returns null, the original localPath is uploaded unchanged.
                // Example: a video with isAllowCompress true still goes up from localPath.
                protected String compressLocalFile(Object source) {
                    String newLocalFilePath = null;
                    if (uploadInfo.isAllowCompress) {
                        if (uploadInfo.isImageFile()) {
                            newLocalFilePath = ImageUtils.compressImage(uploadInfo.localPath, 1920, uploadInfo.compressMaxLenght);
                        }
                    }
                    if (newLocalFilePath == null) {
                        newLocalFilePath = uploadInfo.localPath;
                    }
                    // The existence check is only logged; the upload is attempted even when the
                    // file is missing.
                    Logger.debug(serviceName, newLocalFilePath + " exists : " + new File(newLocalFilePath).exists());
                    return newLocalFilePath;
                }

                protected void sendFile(String newLocalFilePath) {
                    // The token comes from UploadTokenManager with false, and the key has the form
                    // "<user flag or timestamp>/<type path>/<random key>", as built by
                    // buildObjectKey.
                    uploader.upload(
                            UploadTokenManager.getUploadToken(uploadInfo, false),
                            new File(newLocalFilePath),
                            uploadInfo.des,
                            buildObjectKey(uploadInfo, true),
                            listener);
                }
            };
        } else {
            // Same steps as compressLocalFile and sendFile above, run directly because the caller
            // is already off the main thread.
            String newLocalFilePath = null;
            if (uploadInfo.isAllowCompress) {
                if (uploadInfo.isImageFile()) {
                    newLocalFilePath = ImageUtils.compressImage(uploadInfo.localPath, 1920, uploadInfo.compressMaxLenght);
                }
            }
            if (newLocalFilePath == null) {
                newLocalFilePath = uploadInfo.localPath;
            }
            Logger.debug(serviceName, newLocalFilePath + " exists : " + new File(newLocalFilePath).exists());
            uploader.upload(
                    UploadTokenManager.getUploadToken(uploadInfo, false),
                    new File(newLocalFilePath),
                    uploadInfo.des,
                    buildObjectKey(uploadInfo, true),
                    listener);
        }
    }

    /**
     * Chooses a bucket directory from resType, builds a date-based object path without a user
     * folder, then uploads the file (compressed if allowed) to AliyunStorage. When an H.265 video
     * finishes, a second step asks the server to transcode it to H.264 and reports that copy as
     * remotePath, keeping the uploaded one in remotePathH265.
     */
    public void uploadToAliyun(final UploadInfo uploadInfo, final ResultCallback callback) {
        String bucket;
        // Types 1, 4 and 6 go to the image directory and type 2 to the video directory; 3, 5, 7, 8
        // and every other value, negatives included, go to the data directory.
        switch (uploadInfo.resType) {
            case 1:
            case 4:
            case 6:
                bucket = AliyunStorage.imageDir;
                break;
            case 2:
                bucket = AliyunStorage.videoDir;
                break;
            case 3:
            case 5:
            case 7:
            case 8:
                bucket = AliyunStorage.dataDir;
                break;
            default:
                bucket = AliyunStorage.dataDir;
                break;
        }
        // Example: with type path T the object path is "T/yyyy/MM/dd/<key>", using today's UTC
        // date. The key has no user-flag prefix, because buildObjectKey gets false.
        final String objectPath = buildObjectPath(UploadInfo.getTypePath(uploadInfo.resType), buildObjectKey(uploadInfo, false));

        // Final copy so that the anonymous listener and BackgroundTask can capture the chosen
        // directory.
        final String bucketName = bucket;
        TransferListener listener = new TransferListener() {
            @Override
            public void onError(int errorCode, Exception exception) {
                Logger.warn(serviceName, "upload2ALiYun errorCode " + errorCode, exception);
                if (callback != null) {
                    callback.onError(uploadInfo, exception);
                }
            }

            // Copies progress into uploadInfo.total and current and forwards it as
            // callback.onStart on each call, on whatever thread the storage reports from.
            @Override
            public boolean onProgress(LoadInfo uploadedLoadInfo, long uploadedLenght, long speed) {
                uploadInfo.total = uploadedLoadInfo.length;
                uploadInfo.current = uploadedLoadInfo.loadSize;
                if (callback != null) {
                    callback.onStart(uploadInfo);
                }
                return false;
            }

            // The start of the upload is forwarded as callback.onSuccess; unlike uploadFile,
            // remotePath is not set here.
            @Override
            public void onStart(LoadInfo uploadingLoadInfo) {
                Logger.debug(serviceName, "upload2ALiYun onStart upload: " + uploadingLoadInfo);
                if (callback != null) {
                    callback.onSuccess(uploadInfo);
                }
            }

            // imageAve is set from extraInfo before the branch, so both branches report it.
            @Override
            public void onFinish(final LoadInfo uploadedLoadInfo) {
                uploadInfo.imageAve = uploadedLoadInfo.extraInfo;
                Logger.debug(serviceName, "upload2ALiYun onSuccess upload: " + uploadedLoadInfo);
                // Only videos flagged isH265Video that also have the video resType take the
                // transcoding branch; an H.265 flag on any other type is ignored.
                if (uploadInfo.isH265Video && uploadInfo.resType == UploadInfo.RES_TYPE_VIDEO) {
                    //H.265格式的视频再转成H.264保存至云；
                    new BackgroundTask() {
                        @Override
                        protected void onPostExecute(Object result) {
                            String remotePathH264 = (String) result;
                            sendH264(remotePathH264);
                        }

                        @Override
                        protected Object doInBackground(Object source) {
                            return convertToH264(source);
                        }

                        protected String convertToH264(Object source) {
                            // The bitrate from MediaHelper is divided by 1024 and raised to at
                            // least 1024 before being sent as the target. Example: 3145728 gives
                            // 3072; 524288 gives 512, so 1024 is sent.
                            int bitrate = MediaHelper.getBitrate(Uri.parse("file://" + uploadInfo.localPath)) / 1024;
                            // convertCodec makes a blocking HTTP request, which is why it runs in
                            // doInBackground.
                            String remotePathH264 = convertCodec(bucketName, objectPath, "H.264", bitrate >= 1024 ? bitrate : 1024);
                            return remotePathH264;
                        }

                        protected void sendH264(String remotePathH264) {
                            Logger.debug(serviceName, "remotePathH264:" + remotePathH264);
                            // With no output key, remotePath stays as the caller left it, but
                            // remotePathH265 is still set and onFinish still fires. Example: key
                            // "k" in bucket B gives cdnUrlFor(B) + "/k".
                            if (!StringUtils.isEmpty(remotePathH264)) {
                                uploadInfo.remotePath = AliyunUploadManager.cdnUrlFor(bucketName) + "/" + remotePathH264;
                            }
                            uploadInfo.remotePathH265 = uploadedLoadInfo.remotePath;

                            if (callback != null) {
                                callback.onFinish(uploadInfo);
                            }
                        }
                    };
                } else {
                    // Uploads that are not transcoded report the storage's own remote path.
                    uploadInfo.remotePath = uploadedLoadInfo.remotePath;

                    if (callback != null) {
                        callback.onFinish(uploadInfo);
                    }
                }
            }
        };
        // Same main-thread split as uploadToQiniu: compression runs in the background, then
        // onPostExecute uploads to bucketName and objectPath.
        if (TaskExecutor.isMainThread()) {
            new BackgroundTask() {

                @Override
                protected void onPostExecute(Object result) {
                    String localFilePath = (String) result;
                    sendFile(localFilePath);
                }

                @Override
                protected Object doInBackground(Object source) {
                    return compressLocalFile(source);
                }

                protected String compressLocalFile(Object source) {
                    String newLocalFilePath = null;
                    if (uploadInfo.isAllowCompress) {
                        if (uploadInfo.isImageFile()) {
                            newLocalFilePath = ImageUtils.compressImage(uploadInfo.localPath, 1920, uploadInfo.compressMaxLenght);
                        }
                    }
                    if (newLocalFilePath == null) {
                        newLocalFilePath = uploadInfo.localPath;
                    }
                    Logger.debug(serviceName, newLocalFilePath + " exists : " + new File(newLocalFilePath).exists());
                    return newLocalFilePath;
                }

                protected void sendFile(String newLocalFilePath) {
                    beltetixUploader.upload(bucketName, objectPath, new File(newLocalFilePath), listener);
                }
            };
        } else {
            // Inline path for callers off the main thread; it blocks until compression finishes,
            // then uploads.
            String newLocalFilePath = null;
            if (uploadInfo.isAllowCompress) {
                if (uploadInfo.isImageFile()) {
                    newLocalFilePath = ImageUtils.compressImage(uploadInfo.localPath, 1920, uploadInfo.compressMaxLenght);
                }
            }
            if (newLocalFilePath == null) {
                newLocalFilePath = uploadInfo.localPath;
            }
            Logger.debug(serviceName, newLocalFilePath + " exists : " + new File(newLocalFilePath).exists());
            beltetixUploader.upload(bucket, objectPath, new File(newLocalFilePath), listener);
        }
    }

    // The upload entry points the other services and screens call (as uploadMgr): secure uploads
    // go to the STS (Aliyun) storage, plain ones to Qiniu with an upload token; uploadTask picks by
    // whether HTTPS is enabled.
    public void upload(UploadInfo uploadInfo, ResultCallback callback) {
        uploadToQiniu(uploadInfo, callback);
    }

    public void uploadSecure(UploadInfo uploadInfo, ResultCallback callback) {
        uploadToAliyun(uploadInfo, callback);
    }

    public void uploadTask(UploadInfo uploadInfo, ResultCallback callback) {
        if (ServerApiConfig.isHttpsEnabled()) {
            uploadToAliyun(uploadInfo, callback);
        } else {
            uploadToQiniu(uploadInfo, callback);
        }
    }

    /** Uploads a file (such as a log archive) under remoteName. */
    public void upload(File file, String remoteName, ResultCallback callback) {
        // Not a log upload: the file goes under the drive-collect type, with remoteName used as
        // given.
        uploadFile(file, remoteName, callback, false);
    }

    /**
     * Always uploads through AliyunStorage, whatever the HTTPS setting. With want2pai the type is
     * logs and the type path is prepended to remoteName; otherwise the type is drive collect and
     * remoteName is the full object name. Compression is turned off, so the file is sent as it is.
     */
    public void uploadFile(File file, String remoteName, final ResultCallback callback, boolean want2pai) {
        final UploadInfo uploadInfo = new UploadInfo();
        if (want2pai) {
            uploadInfo.resType = UploadInfo.RES_TYPE_LOGS;
            uploadInfo.des = UploadInfo.getTypePath(uploadInfo.resType);
            // Joined with no separator added: a type path P and a name n give Pn.
            remoteName = uploadInfo.des + remoteName;
        } else {
            uploadInfo.resType = UploadInfo.RES_TYPE_DRIVE_COLLECT;
            uploadInfo.des = UploadInfo.getTypePath(uploadInfo.resType);
        }
        uploadInfo.localPath = file.getAbsolutePath();
        uploadInfo.createTime = System.currentTimeMillis();
        uploadInfo.duration = 0;
        // With compression off, compressLocalFile below always returns the original absolute path.
        uploadInfo.isAllowCompress = false;
        TransferListener listener = new TransferListener() {
            @Override
            public void onError(int errorCode, Exception exception) {
                Logger.warn(serviceName, "upload2ALiYun errorCode " + errorCode, exception);
                if (callback != null) {
                    callback.onError(uploadInfo, exception);
                }
            }

            @Override
            public boolean onProgress(LoadInfo uploadedLoadInfo, long uploadedLenght, long speed) {
                uploadInfo.total = uploadedLoadInfo.length;
                uploadInfo.current = uploadedLoadInfo.loadSize;
                if (callback != null) {
                    callback.onStart(uploadInfo);
                }
                return false;
            }

            @Override
            public void onStart(LoadInfo uploadingLoadInfo) {
                // Unlike uploadToAliyun, the start event already records the remote path, so
                // onSuccess callers can read it.
                uploadInfo.remotePath = uploadingLoadInfo.remotePath;
                Logger.debug(serviceName, "upload2ALiYun onStart upload: " + uploadingLoadInfo);
                if (callback != null) {
                    callback.onSuccess(uploadInfo);
                }
            }

            @Override
            public void onFinish(LoadInfo uploadedLoadInfo) {
                uploadInfo.remotePath = uploadedLoadInfo.remotePath;
                uploadInfo.imageAve = uploadedLoadInfo.extraInfo;
                Logger.debug(serviceName, "upload2ALiYun onSuccess upload: " + uploadedLoadInfo);

                if (callback != null) {
                    callback.onFinish(uploadInfo);
                }
            }
        };
        String bucket ;
        // Same resType-to-directory mapping as uploadToAliyun; resType was set just above, so only
        // the logs and drive-collect constants reach this switch.
        switch (uploadInfo.resType) {
            case 1:
            case 4:
            case 6:
                bucket = AliyunStorage.imageDir;
                break;
            case 2:
                bucket = AliyunStorage.videoDir;
                break;
            case 3:
            case 5:
            case 7:
            case 8:
                bucket = AliyunStorage.dataDir;
                break;
            default:
                bucket = AliyunStorage.dataDir;
                break;
        }
        if (TaskExecutor.isMainThread()) {
            // Final copies for capture by the anonymous task, needed because remoteName may have
            // been reassigned above.
            final String bucketName = bucket;
            final String remoteName2 = remoteName;
            new BackgroundTask() {

                @Override
                protected void onPostExecute(Object result) {
                    String localFilePath = (String) result;
                    sendFile(localFilePath);
                }

                @Override
                protected Object doInBackground(Object source) {
                    return compressLocalFile(source);
                }

                protected String compressLocalFile(Object source) {
                    String newLocalFilePath = null;
                    if (uploadInfo.isAllowCompress) {
                        if (uploadInfo.isImageFile()) {
                            newLocalFilePath = ImageUtils.compressImage(uploadInfo.localPath, 1920, uploadInfo.compressMaxLenght);
                        }
                    }
                    if (newLocalFilePath == null) {
                        newLocalFilePath = uploadInfo.localPath;
                    }
                    Logger.debug(serviceName, newLocalFilePath + " exists : " + new File(newLocalFilePath).exists());
                    return newLocalFilePath;
                }

                protected void sendFile(String newLocalFilePath) {
                    beltetixUploader.upload(bucketName, remoteName2, new File(newLocalFilePath), listener);
                }
            };
        } else {
            String newLocalFilePath = null;
            if (uploadInfo.isAllowCompress) {
                if (uploadInfo.isImageFile()) {
                    newLocalFilePath = ImageUtils.compressImage(uploadInfo.localPath, 1920, uploadInfo.compressMaxLenght);
                }
            }
            if (newLocalFilePath == null) {
                newLocalFilePath = uploadInfo.localPath;
            }
            Logger.debug(serviceName, newLocalFilePath + " exists : " + new File(newLocalFilePath).exists());
            beltetixUploader.upload(bucket, remoteName, new File(newLocalFilePath), listener);
        }
    }

    /**
     * Joins type, the current UTC date as yyyy/MM/dd, and key with slashes. Example: "video" and
     * "k" give "video/yyyy/MM/dd/k". A new SimpleDateFormat is created on each call, so concurrent
     * callers never share one.
     */
    public static String buildObjectPath(String type, String key) {
        StringBuilder sb = new StringBuilder();
        SimpleDateFormat ftf = new SimpleDateFormat("yyyy/MM/dd");
        // Dated by UTC rather than the device zone, so an upload shortly after local midnight east
        // of UTC still lands in the previous day's folder.
        ftf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        sb.append(type)
                .append("/");
        sb.append(ftf.format(new Date())).append("/");

        sb.append(key);
        return sb.toString();
    }

    /**
     * The key has the form "<7 random chars>_<version with dots as
     * underscores>_resType_<n>_<name>". Example: versionTag "3.2.1", resType 2 and file clip.mp4
     * give "aB3xY9k_3_2_1_resType_2_clip.mp4". With contain_uid_path it becomes "<user flag>/<type
     * path>/<key>".
     */
    public static String buildObjectKey(UploadInfo uploadInfo, boolean contain_uid_path) {
        String version = SdkCore.getInstance().versionTag.replace(".", "_");
        StringBuilder keySb = new StringBuilder();
        keySb.append(StringUtils.randomString(7)).append("_")
                .append(version).append("_resType_")
                .append(uploadInfo.resType).append("_")
                .append(StringUtils.isEmpty(uploadInfo.srcVideoName) ? FileUtils.getFileName(uploadInfo.localPath) : uploadInfo.srcVideoName);
        String key = keySb.toString();
        if (contain_uid_path) {
            StringBuilder sb = new StringBuilder();
            User user = SdkCore.getInstance().userMgr.getLoginUser();
            // Without a logged-in user, the current time in milliseconds becomes the first folder.
            if (user == null) {
                sb.append(System.currentTimeMillis())
                        .append("/");
            } else {
                sb.append(user.getFlag()).append("/");
            }

            sb.append(UploadInfo.getTypePath(uploadInfo.resType)).append("/").append(key);
            key = sb.toString();
        }
        return key;
    }

    /**
     * The image clip template is saved whenever it is non-empty, but hosts are updated only when
     * the model carries an oldHost list; when that list is null, oldHosts and the saved hosts stay
     * as they were.
     */
    public void updateCdn(CdnModel cdn) {
        String newImgCdn = cdn.imgCdn;
        String newImgClip = cdn.imgClip;
        String newVideoCdn = cdn.videoCdn;
        String newDataCdn = cdn.dataCdn;
        Logger.debug(serviceName, "new img cdn = " + newImgCdn);
        Logger.debug(serviceName, "new video cdn = " + newVideoCdn);
        Logger.debug(serviceName, "new data cdn = " + newDataCdn);

        if(!StringUtils.isEmpty(newImgClip)) {
            saveCdn("imgClip",newImgClip);
        }

        if (cdn.oldHost != null) {
            Logger.debug(serviceName, "new oldHost = " + cdn.oldHost.toString());

            // Replaces the list rather than merging into it, so hosts dropped from the server's
            // list stop being rewritten.
            oldHosts.clear();
            oldHosts.addAll(cdn.oldHost);

            applyCdnHost("imgCdn", newImgCdn, cdn.oldHost);
            applyCdnHost("videoCdn", newVideoCdn, cdn.oldHost);
            applyCdnHost("dataCdn", newDataCdn, cdn.oldHost);
        }
    }

    /**
     * Saves newHost only if it is not among oldHosts, so a host the server lists as retired never
     * becomes current. Example: with old [a, b], a new host b leaves the saved value unchanged,
     * while c is saved. newHost is dereferenced inside the loop, so it must be non-null whenever
     * the list is not empty.
     */
    private void applyCdnHost(String cdnType, String newHost, List<String> oldHosts) {
        boolean applyNewCdn = true;
        for (String oldHost : oldHosts) {
            if (newHost.equals(oldHost)) {
                applyNewCdn = false;
                break;
            }
        }
        Logger.debug(serviceName, "is cdn changed = " + applyNewCdn + ", type = " + cdnType + ", update after cdn = " + newHost);
        if (applyNewCdn) {
            saveCdn(cdnType, newHost);
        }
    }

    /**
     * Width and height of 0 skip the sizing step, so this returns path with any old host swapped
     * for the saved video CDN.
     */
    public String getVideoUrl(String path){
        return buildRemoteUrl("video",path,0,0);
    }

    public String getDataUrl(String path){
        return buildRemoteUrl("data",path,0,0);
    }

    /**
     * Returns null for a null or empty path. Otherwise it takes the saved CDN host for the type
     * and replaces the first matching retired host in path with it. When both sizes are non-zero,
     * it also adds a size suffix. Only "img" loads the clip template, so other types given sizes
     * always go through ImageUrlUtils.
     */
    public String buildRemoteUrl(String type,String path,int width, int height){
        String url;
        if(path != null && !TextUtils.isEmpty(path)){
            String cdnSpName ="";
            String imgClip ="";
            switch (type){
                case "img":
                    cdnSpName = "imgCdn";
                    imgClip = loadCdn("imgClip");
                    break;
                case "video":
                    cdnSpName = "videoCdn";
                    break;
                case "data":
                    cdnSpName = "dataCdn";
                    break;
            }
            String cdn = loadCdn(cdnSpName);
            url = replaceOldHost(path,cdn);

            //如果旧域名已经替换 就不再添加key
            if(width != 0 && height != 0 ) {
                // && binds tighter than ||. ImageUrlUtils handles the path when it was neither
                // rewritten nor already on the current CDN, or when no clip template is saved.
                // Otherwise the template's @p1 and @p2 take width and height. Example: template
                // "_@p1x@p2" with 200 and 100 appends "_200x100".
                if(path.equals(url) && !path.contains(cdn) || imgClip == null || TextUtils.isEmpty(imgClip)){
                    url = ImageUrlUtils.getRemoteImgUrl(path, width, height);
                    Logger.debug(serviceName, "remote path = " + path + "currentCdn = " +cdn+ ", old change cdn path = " +url);
                }else{
                    url = url +imgClip.replace("@p1",""+width).replace("@p2",""+height);
                    Logger.debug(serviceName, "remote path = " + path + ",new change cdn path = " +url);
                }
            }
        } else {
            url = null;
        }
        return  url;
    }

    private String replaceOldHost(String path, String newCdn) {
        if (!StringUtils.isEmpty(path)) {
            List<String> oldArr = new ArrayList<String>();
            oldArr.addAll(oldHosts);

            for (String oldHost : oldArr) {
                if (!StringUtils.isEmpty(oldHost) && path.contains(oldHost)) {
                    path = path.replace(oldHost, newCdn);
                    break;
                }
            }
        }

        return path;
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory value is visible to loadCdn at
     * once.
     */
    private void saveCdn(String cdnType,String url) {
        prefs = context.getSharedPreferences("cdn", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(cdnType, url);
        editor.apply();
    }

    /**
     * Returns "" when nothing was saved for the type.
     */
    private String loadCdn(String cdnType){
        prefs = context.getSharedPreferences("cdn", Context.MODE_PRIVATE);
        String cdn = prefs.getString(cdnType, "");
        return cdn;
    }

    /**
     * Blocking POST that asks the server to transcode an uploaded object, with the bitrate sent as
     * a string. It returns the response's outputKey on status 200 with a non-empty body, or "" if
     * that key is absent, as optString defaults. It returns null on other statuses or on any
     * exception, which is only logged.
     */
    public String convertCodec(String srcBucketName, String srcObjectKey, String dstCodec, int dstKbps) {
        HttpRequest httpRequest = HttpRequest.post(ServerUrls.phoneAbilityTranscodeUrl);
        httpRequest.contentType("application/json");
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("bucketName", srcBucketName);
            jsonParam.put("inputKey", srcObjectKey);
            jsonParam.put("codec", dstCodec);
            jsonParam.put("bitrate", "" + dstKbps);

            httpRequest.send(jsonParam.toString());
            int res = httpRequest.code();
            final String responseBody = httpRequest.body();
            Logger.debug(serviceName, String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.phoneAbilityTranscodeUrl, jsonParam.toString(), res, responseBody));
            if (res == 200 && !StringUtils.isEmpty(responseBody)) {
                JSONObject objectRsp = new JSONObject(responseBody);
                return objectRsp.optString("outputKey");
            }
        } catch (Exception e) {
            Logger.logException(serviceName, e);
        }
        return null;
    }
}
