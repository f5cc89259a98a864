/*
 * Uploads a resource fragment's local files one at a time, then either publishes the fragment and
 * opens a third-party share, or creates, updates or submits an event built on it. startUpload
 * clones the fragment, builds uploadList (cover first, then track thumbnail and GPS data, then
 * per-object video thumbnails, zipped source data and the objects themselves), shows a progress
 * dialog and starts the first item once HTTPS or an upload token is confirmed. Each result comes
 * back through uploadListener: onFinish writes remote paths into the clone and onError retries or
 * gives up. Both call onItemFinished, which advances uploadIndex and calls uploadCurrent until the
 * queue is done, then runs the final step in the background and reports on the main thread.
 * launchShareTarget and shareEvent set the target and event state that this last step reads.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cloud.UploadTokenManager;
import com.bririrex.app.sdk.bz.paiyouq.dao.ResfragManager;
import com.bririrex.app.sdk.bz.paiyouq.model.CityCode;
import com.bririrex.app.sdk.bz.paiyouq.model.EventInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.bz.paiyouq.model.UploadInfo;
import com.bririrex.app.sdk.bz.paiyouq.track.MotionTrackManager;
import com.bririrex.app.sdk.bz.paiyouq.track.PaiyouqManager;
import com.bririrex.app.sdk.bz.usermgr.ServerApiConfig;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.bz.usermgr.callback.ResultCallback;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.settings.SingleFileManager;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.VersionUtil;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.ShareUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.share.SharePlatform;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 资源分享上传处理
 *
 */
public class ShareUploadHandler extends AbsViewWrapper{
    /**
     * Platform opened after a non-event upload succeeds; null means no third-party share is made.
     */
    private SharePlatform shareTarget;
    /**
     * Clone of the fragment being uploaded; onFinish fills in its remote paths and the final step
     * sends it to the server.
     */
    private Resfrag shareResfrag;
    private EventInfo eventInfo;
    /**
     * True when shareEvent received an event; the final step then creates, updates or closes the
     * event instead of publishing and sharing, and the toasts change.
     */
    private boolean hasEvent;
    /**
     * With hasEvent, chooses closing an existing event, or creating a new one with status 7, over
     * a plain update.
     */
    private boolean isSubmit;
    /**
     * Passed unchanged to ThirdPartyShareHandler.share.
     */
    private String shareSource;

    private PaiyouqManager paiyouqService;
    private AbsActionbarActivity activity;
    private LoadingDialog progressDlg = null;
    /**
     * Format string with one %s slot, filled with "" at first and with "(n/total) p%" by
     * updateProgress; shareEvent swaps in the submit or save wording.
     */
    private String progressText;
    /**
     * When false every queued item is required; when true only the cover, track files, videos and
     * separately queued video thumbnails are, so other items may be skipped after three failures.
     */
    private boolean isSingle;
    /**
     * Portrait screen width and a 16:9 height derived from it, used to size a track-thumbnail
     * share image.
     */
    private int screenWidth = 0, coverHeight = 0;


    // 当前上传到了第几个
    private int uploadIndex = 0;
    private boolean allowCompress;
    /**
     * Upload for the fragment's cover when coverPath is a local path; it is always first in
     * uploadList and is merged with a track thumbnail or resource object of the same path rather
     * than queued twice.
     */
    private UploadInfo coverInfo;
    /**
     * Failure count per item; onFinish removes the entry on success, so any entry left at the end
     * is an item given up on after three tries.
     */
    private HashMap<UploadInfo, Integer> failCounts = new HashMap<UploadInfo, Integer>();
    /**
     * Ordered queue walked by uploadIndex; rebuilt by each startUpload.
     */
    private List<UploadInfo> uploadList = new ArrayList<>();
    /**
     * Local path to finished upload. startUpload does not clear it, so a file already uploaded by
     * this handler is not sent again: its stored result is replayed through onFinish. Insertion
     * order lets the final step pick the first uploaded image as the share cover.
     */
    private LinkedHashMap<String, UploadInfo> uploadedMap = new LinkedHashMap<>();
    /**
     * Items whose third failure aborts the whole run instead of being skipped.
     */
    private HashSet<UploadInfo> requiredSet = new HashSet<UploadInfo>();
    /**
     * Starts at construction time, so a startUpload within one second of creating the handler, or
     * of the last accepted call, is ignored.
     */
    private long lastClickTime = System.currentTimeMillis();
    /**
     * Receives per-item events from paiyouqService.uploadInfo. onStart and onSuccess only refresh
     * the dialog; onFinish and onError decide what happens next, and each calls onItemFinished
     * exactly once.
     */
    private ResultCallback uploadListener = new ResultCallback() {

        @Override
        public void onSuccess(Object data) {
            UploadInfo info = (UploadInfo)data;
            updateProgress(info);
        }

        @Override
        public void onStart(Object data) {
            UploadInfo info = (UploadInfo)data;
            updateProgress(info);
        }

        @Override
        public void onError(Object data, Exception e) {
            UploadInfo info = (UploadInfo) data;
            int num;
            if (failCounts.containsKey(info)) {
                num = failCounts.get(info) + 1;
            } else {
                num = 1;
            }
            failCounts.put(info, num);

            // On the first and second failure uploadIndex is stepped back, so the increment in
            // onItemFinished lands on the same item and it is sent again. On the third failure a
            // required item aborts the run, while any other item is skipped and its count stays in
            // failCounts. Example: an optional image failing three times gives counts 1, 2, 3: two
            // retries, then the queue moves on.
            boolean isImportant = false;
            if (num < 3) {
                uploadIndex--;
            } else if (requiredSet.contains(info)) {
                isImportant = true;
            }

            onItemFinished(isImportant);
            Logger.log("ShareUploadHandler", "error to upload num " + num + " " + info.localPath);
        }

        @Override
        public void onFinish(Object data) {
            UploadInfo info = (UploadInfo) data;
            // 上传成功，更新远程地址
            if(coverInfo!=null && coverInfo.localPath.equals(info.localPath)){
                shareResfrag.coverPath=info.remotePath;
                shareResfrag.averageColor = info.imageAve;
            }

            // 3: track gps data, 4: track thumbnail
            if (info.resType == UploadInfo.RES_TYPE_GPS) {
                shareResfrag.track.gpsDataPath = info.remotePath;
            } else if (info.resType == UploadInfo.RES_TYPE_GPSIMG) {
                shareResfrag.track.thumbUrl = info.remotePath;
                shareResfrag.track.averageColor = info.imageAve;
            } else {
                // Any other type is matched against every resource object by the object's own
                // file, its video thumbnail, or its source data in raw or zipped form; more than
                // one object may match.
                for (ResObj obj : shareResfrag.resobjs) {
                    if (obj.localPath.equals(info.localPath)) {
                        // An average colour already present on the object is kept; only an empty
                        // one is filled.
                        if (StringUtils.isEmpty(obj.averageColor) && !StringUtils.isEmpty(info.imageAve)) {
                            obj.averageColor = info.imageAve;
                        }
                        if (obj.isH265Video) {
                            obj.remotePathH265 = info.remotePathH265;
                        }
                        obj.remotePath = info.remotePath;
                        // Track points naming this object in imgName get the remote path and
                        // colour, and each change is saved through the track point store at once.
                        if (shareResfrag.track != null && shareResfrag.track.trackPointDatas != null)
                            for (TrackPointData trackPointData : shareResfrag.track.trackPointDatas) {
                                if (trackPointData.imgName != null && obj.name != null &&obj.name.equals(trackPointData.imgName)) {
                                    trackPointData.imgRemotePath = info.remotePath;
                                    trackPointData.averageColor = info.imageAve;
                                    MotionTrackManager.init().trackPointDb.update(trackPointData);
                                }

                            }
                    }
                    if (info.localPath.equals(obj.thumbPath)) {
                        if (StringUtils.isEmpty(obj.averageColor) && !StringUtils.isEmpty(info.imageAve)) {
                            obj.averageColor = info.imageAve;
                        }
                        // From here the object's thumbPath holds the remote URL rather than a
                        // local file.
                        obj.thumbPath = info.remotePath;
                    }
                    // 16: event source data
                    if (info.resType == UploadInfo.RES_TYPE_SPORT && !StringUtils.isEmpty(obj.resourcePathLocal)
                            && (info.localPath.equals(obj.resourcePathLocal)
                            || info.localPath.equals(FileUtils.removeExtension(obj.resourcePathLocal) + ".zip"))) {
                        // The queued path is the zip when zipping produced one and the raw file
                        // otherwise, so both forms are checked.
                        obj.resourcePath = info.remotePath;
                    }
                }
            }

            // Keyed by local path so a later item, or a later startUpload, with the same file
            // reuses this result.
            uploadedMap.put(info.localPath, info);
            Logger.log("ShareUploadHandler", "upload success: " + info.localPath);
            // Dropping the count means an item that failed once or twice and then succeeded is not
            // reported as failed.
            failCounts.remove(info);
            onItemFinished(false);
        }
    };

    /**
     * Takes the service from the SDK's user manager and starts with the plain upload progress
     * text.
     */
    public ShareUploadHandler(Context context, View container) {
        super(context,container);
        this.paiyouqService = SdkCore.getInstance().userMgr.paiyouqService;
        progressText = getString(R.string.upload_progress_new);
    }

    /**
     * Maps the platform to a package and launcher class, then asks ShareUtils whether that app is
     * available. If it is not, returns false and keeps the previous target. A null target skips
     * the check, clears the target and returns true. Targets with no case here are checked with no
     * package set by this method.
     */
    public synchronized boolean launchShareTarget(SharePlatform target) {
        if (target != null) {
            ShareUtils.AppInfo appInfo = new ShareUtils.AppInfo();
            switch (target) {
                case Facebook:
                    appInfo.pkgName = "com.facebook.katana";
                    appInfo.launcherClassName = "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias";
                    break;
                case Twitter:
                    appInfo.pkgName = "com.twitter.android";
                    appInfo.launcherClassName = "com.twitter.composer.ComposerShareActivity";
                    break;
                case Instagram:
                    appInfo.pkgName = "com.instagram.android";
                    appInfo.launcherClassName = "com.instagram.share.common.ShareHandlerActivity";
                    break;
                case WeChat:
                    appInfo.pkgName = "com.tencent.mm";
                    appInfo.launcherClassName = "com.tencent.mm.ui.tools.ShareImgUI";
                    break;
                case QQ:
                    appInfo.pkgName = "com.tencent.mobileqq";
                    appInfo.launcherClassName = "com.tencent.mobileqq.activity.JumpActivity";
                    break;
                case WhatsApp:
                    appInfo.pkgName = "com.whatsapp";
                    appInfo.launcherClassName = "com.whatsapp.ContactPicker";
                    break;
                case WeiBo:
                    appInfo.pkgName = "com.sina.weibo";
                    break;
            }

            if (!ShareUtils.getInstance().isVideoAppAvailable(appInfo, true)) {
                return false;
            }
        }
        shareTarget = target;
        return true;
    }

    public void setShareSource(String source) {
        shareSource = source;
    }

    public synchronized SharePlatform getShareTarget() {
        return shareTarget;
    }

    /**
     * With isUploadResObj the event's fragment goes through startUpload with compression allowed
     * and single mode, and the final step writes the event. Otherwise nothing is uploaded: the
     * event is fetched fresh and closed or updated directly. The event must be non-null on both
     * paths, since event.resfrag or event.id is read.
     */
    public synchronized void shareEvent(final AbsActionbarActivity activity, final EventInfo event, boolean isUploadResObj,final boolean isSubmit) {
        eventInfo = event;
        this.isSubmit = isSubmit;
        hasEvent = (eventInfo != null);
        // The progress wording changes only when an event is present; otherwise the upload text
        // from construction or an earlier call stays.
        if (hasEvent) {
            if (isSubmit) {
                progressText = getString(R.string.submint_progress_new);
            } else {
                progressText = getString(R.string.save_progress_new);
            }
        }
        if (isUploadResObj) {
            startUpload(activity, event.resfrag, true, true);
        } else {
            TaskExecutor.execute(new AsyncTask<Void, Integer, Integer>() {
                // Local result code for a fragment status that cannot be closed or updated;
                // checked in onPostExecute alongside the server's codes.
                int cannotAuditCode = 2;
                @Override
                protected Integer doInBackground(Void... arg0) {
                    ValueHolder<EventInfo> valueHolder = paiyouqService.eventManager.getActiveEvent(event.id);
                    // A non-zero tag is a server error code and is passed straight to
                    // onPostExecute.
                    if (valueHolder.tag != 0) {
                        return valueHolder.tag;
                    } else if (valueHolder.value != null) {
                        // only events in status 6 or 10 can be submitted or updated
                        if (valueHolder.value.resfrag.status == 6 || valueHolder.value.resfrag.status == 10) {
                            if (isSubmit) {
                                return paiyouqService.closeEvent(event);
                            }else{
                                return paiyouqService.updateEvent(event);
                            }
                        } else {
                            return cannotAuditCode;
                        }
                    }

                    // No error and no event gives -1, which falls to the network error toast.
                    return -1;
                }

                @Override
                protected void onPostExecute(Integer i) {
                    // Result 0 finishes the activity; 196609 marks the passed event deleted; 65545
                    // shows the lock message, with the remaining time when the user manager has
                    // one. Any other value, -1 included, shows the network error.
                    if (i == 0) {
                        if (!isSubmit) {
                            ToastUtil.showShortRes(R.string.event_save_draft);
                        }
                        activity.finish();
                    } else if (i == 196609) {
                        event.isDelete = true;
                        ToastUtil.showShortRes(R.string.event_no_exist);
                    } else if (i == cannotAuditCode) {
                        ToastUtil.showShortRes(R.string.event_status_cannot_audit);
                    }else if(65545 == i){
                        if(!StringUtils.isEmpty(SdkCore.getInstance().userMgr.getLockRemainTime()))
                            ToastUtil.showLong(MessageFormat.format(ShareUploadHandler.this.getString(R.string.limt_error_tip),SdkCore.getInstance().userMgr.getLockRemainTime()));
                        else
                            ToastUtil.showLongRes(R.string.account_share_commit_limt_error);
                    }else {
                        ToastUtil.showShortRes(R.string.svr_network_err);
                    }
                }

            });
        }
    }

    /**
     * Builds a fresh queue and starts it. Returns early, with no dialog, when called within one
     * second of the last accepted call or when the track's thumbnail or GPS data file is missing.
     * Compression is decided per item by isCompressAllowed, and every item gets the same size
     * limit from getCompressLimit.
     */
    public synchronized void startUpload(final AbsActionbarActivity activity, Resfrag resfrag,
                                         boolean allowCompress, boolean isSingle) {
        if (System.currentTimeMillis() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        this.activity = activity;
        this.allowCompress = allowCompress;
        this.isSingle = isSingle;
        shareResfrag = resfrag.clone();
        // A new list of per-object clones is built so the pruning in the final step leaves the
        // caller's list untouched.
        shareResfrag.resobjs = new ArrayList<>();
        if (resfrag.resobjs != null) {
            for (ResObj obj : resfrag.resobjs) {
                shareResfrag.resobjs.add(obj.clone());
            }
        }
        // Per-run state is reset, but uploadedMap is kept so files already uploaded are not sent
        // again.
        uploadIndex = 0;
        uploadList.clear();
        failCounts.clear();
        requiredSet.clear();
        coverInfo = null;
        // A coverPath that is already a URL needs no upload.
        if (!StringUtils.isEmpty(shareResfrag.coverPath) && !StringUtils.isUrl(shareResfrag.coverPath)) {
            coverInfo = new UploadInfo();
            coverInfo.resType = UploadInfo.RES_TYPE_IMG;
            coverInfo.localPath = shareResfrag.coverPath;
            coverInfo.createTime = System.currentTimeMillis();
            coverInfo.duration = 0;
            coverInfo.isAllowCompress = isCompressAllowed(allowCompress, coverInfo.localPath, shareResfrag.typeId, coverInfo.resType);
            coverInfo.compressMaxLenght = getCompressLimit(shareResfrag);
            uploadList.add(coverInfo);
            requiredSet.add(coverInfo);
        }
        if (shareResfrag.track != null) {
            // The track is stamped with the current user's server id before upload.
            shareResfrag.track.userId = SdkCore.getInstance().userMgr.getCurrentUser().serverUserId;

            // singleRunSet records that the thumbnail exists. The GPS file is queued only then,
            // and if either file is missing the whole upload is abandoned with a toast.
            boolean singleRunSet = false;
            if (!StringUtils.isEmpty(shareResfrag.track.thumbUrl) && new File(shareResfrag.track.thumbUrl).exists()) {
                UploadInfo info = new UploadInfo();
                info.resType = UploadInfo.RES_TYPE_GPSIMG;
                info.localPath = shareResfrag.track.thumbUrl;
                info.createTime = shareResfrag.track.createTime;
                // totalTime is multiplied by 1000 into the duration field, e.g. 90 becomes 90000.
                info.duration = shareResfrag.track.totalTime * 1000L;
                info.isAllowCompress = isCompressAllowed(allowCompress, info.localPath, shareResfrag.typeId, info.resType);
                info.compressMaxLenght = getCompressLimit(shareResfrag);
                if (coverInfo != null && coverInfo.localPath.equals(info.localPath)) {
                    coverInfo.resType = info.resType;
                    coverInfo.createTime = info.createTime;
                    coverInfo.duration = info.duration;
                } else {
                    uploadList.add(info);
                    requiredSet.add(info);
                }
                singleRunSet = true;
            }

            if (singleRunSet && !StringUtils.isEmpty(shareResfrag.track.gpsDataPath)
                    && new File(shareResfrag.track.gpsDataPath).exists()) {
                UploadInfo info = new UploadInfo();
                info.resType = UploadInfo.RES_TYPE_GPS;
                info.localPath = shareResfrag.track.gpsDataPath;
                info.createTime = shareResfrag.track.createTime;
                info.duration = shareResfrag.track.totalTime * 1000L;
                info.isAllowCompress = isCompressAllowed(allowCompress, info.localPath, shareResfrag.typeId, info.resType);
                info.compressMaxLenght = getCompressLimit(shareResfrag);
                uploadList.add(info);
                requiredSet.add(info);
            } else {
                ToastUtil.showLongRes(R.string.upload_gps_no_exit);
                return;
            }
        }

        for (ResObj obj : shareResfrag.resobjs) {
            UploadInfo uploadInfo = new UploadInfo();
            uploadInfo.resType = obj.type;
            uploadInfo.localPath = obj.localPath;
            uploadInfo.des = obj.des;
            uploadInfo.createTime = obj.createTime;
            uploadInfo.duration = obj.duration;
            uploadInfo.isH265Video = obj.isH265Video;
            uploadInfo.isAllowCompress = isCompressAllowed(allowCompress, uploadInfo.localPath, shareResfrag.typeId, uploadInfo.resType);
            uploadInfo.compressMaxLenght = getCompressLimit(shareResfrag);
            // 封面一并上传了
            if (coverInfo != null && coverInfo.localPath.equals(uploadInfo.localPath)) {
                coverInfo.resType = uploadInfo.resType;
                coverInfo.des = uploadInfo.des;
                coverInfo.createTime = uploadInfo.createTime;
                coverInfo.duration = uploadInfo.duration;
                continue;
            }
            // 2: video
            if (uploadInfo.resType == UploadInfo.RES_TYPE_VIDEO) {
                uploadInfo.srcVideoName = obj.name;
                requiredSet.add(uploadInfo);
                if (coverInfo != null && !coverInfo.localPath.equals(obj.thumbPath)) {
                    UploadInfo info = new UploadInfo();
                    info.resType = UploadInfo.RES_TYPE_IMG;
                    info.localPath = obj.thumbPath;
                    info.createTime = obj.createTime;
                    info.duration = obj.duration;
                    info.isAllowCompress = isCompressAllowed(allowCompress, info.localPath, shareResfrag.typeId, info.resType);
                    info.compressMaxLenght = getCompressLimit(shareResfrag);
                    requiredSet.add(info);
                    uploadList.add(info);
                }
                // The source data file is zipped next to itself under the same name with .zip. The
                // zip is sent when it was written, the raw file otherwise. It is never compressed
                // and not marked required here, though with isSingle false the loop below makes it
                // required too.
                if (!StringUtils.isEmpty(obj.resourcePathLocal) && new File(obj.resourcePathLocal).exists()) {
                    List<File> files = new ArrayList<>();
                    files.add(new File(obj.resourcePathLocal));
                    String targetZipPath = FileUtils.removeExtension(obj.resourcePathLocal) + ".zip";
                    VersionUtil.zipFiles(files, new File(targetZipPath), "");
                    UploadInfo info2 = new UploadInfo();  // 源数据文件不压缩
                    info2.resType = UploadInfo.RES_TYPE_SPORT;
                    info2.localPath = obj.resourcePathLocal;
                    info2.createTime = obj.createTime;
                    info2.duration = obj.duration;
                    if (new File(targetZipPath).exists()) {
                        info2.localPath = targetZipPath;
                    }
                    uploadList.add(info2);
                }
            }
            uploadList.add(uploadInfo);
        }
        if (!isSingle) {
            for (UploadInfo info : uploadList) {
                requiredSet.add(info);
            }
        }

        progressDlg = LoadingDialog.create(context, String.format(progressText, ""));
        // The dialog appears only if the work is still running after 300 ms.
        progressDlg.showDelayed(300);

        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(activity);
        // Width and height are swapped into portrait, so width is the shorter side in either
        // orientation; a 1920x1080 screen gives screenWidth 1080 and coverHeight 1080*9/16 = 607.
        int height = Math.min(dm.widthPixels, dm.heightPixels);
        dm.heightPixels = Math.max(dm.widthPixels, dm.heightPixels);
        dm.widthPixels = height;
        screenWidth = dm.widthPixels;
        coverHeight = dm.widthPixels * 9 / 16;

        TaskExecutor.execute(new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... arg0) {
                // With HTTPS no upload token is fetched; otherwise one must be obtainable before
                // anything is sent.
                if (ServerApiConfig.isHttpsEnabled()) {
                    return true;
                } else {
                    return (UploadTokenManager.getUploadToken(null,true) != null);
                }
            }

            @Override
            protected void onPostExecute(Boolean isSuc) {
                if (isSuc) {
                    // The index is clamped to the last item, and a negative result means the list
                    // is empty, so there is nothing to upload and the fragment goes straight on to
                    // be created or submitted.
                    int index = uploadIndex >= uploadList.size()? uploadList.size() - 1 : uploadIndex;
                    if (index >= 0) {
                        UploadInfo info = uploadList.get(index);
                        UploadInfo info1 = uploadedMap.get(info.localPath);
                        if (info1 != null) {
                            updateProgress(info1);
                            uploadListener.onFinish(info1);
                        } else {
                            // onSuccess here only refreshes the dialog for the first item before
                            // it is sent.
                            uploadListener.onSuccess(info);
                            paiyouqService.uploadInfo(info, uploadListener);
                        }
                    } else {
                        onItemFinished(false);
                    }
                } else {
                    // Without a token the run ends with nothing sent.
                    progressDlg.dismiss();
                    ToastUtil.showShortRes(R.string.svr_network_err);
                }
            }

        });
    }

    /**
     * Recreates and shows the dialog if needed, then writes "(position/count) percent". Example:
     * uploadIndex 1 of 5 items with 512 of 2048 done gives "(2/5) 25%". A zero total shows 0% so
     * nothing is divided by zero.
     */
    private void updateProgress(UploadInfo info) {
        if (progressDlg == null) {
            Logger.log("ShareUploadHandler", "updateProgress progressDlg == null, new progress");
            progressDlg = LoadingDialog.create(context, String.format(progressText, ""));
        }
        if (!progressDlg.isShowing()) {
            Logger.log("ShareUploadHandler", "updateProgress !progressDlg.isShowing(), progressDlg.show(300)");
            progressDlg.showDelayed(300);
        }
        if (0 != info.total) {
            progressDlg.updateText(String.format(progressText, "(" + (uploadIndex+1) + "/" + uploadList.size() + ") " + (info.current * 100 / info.total) + "%"));
        } else {
            progressDlg.updateText(String.format(progressText, "(" + (uploadIndex+1) + "/" + uploadList.size() + ") " + "0%"));
        }
    }
    /**
     * Sends the item at uploadIndex, or replays the stored result when its local path was already
     * uploaded; an index past the end does nothing.
     */
    private void uploadCurrent() {
        if (uploadIndex < uploadList.size()) {
            UploadInfo info = uploadList.get(uploadIndex);
            UploadInfo info1 = uploadedMap.get(info.localPath);
            if (info1 != null) {
                updateProgress(info1);
                uploadListener.onFinish(info1);
            } else {
                updateProgress(info);
                paiyouqService.uploadInfo(info, uploadListener);
            }
        }
    }

    /**
     * Single step of the sequence: fail=true ends the run. Otherwise the index moves on and the
     * next item is sent, or, past the end, the final step runs.
     */
    private void onItemFinished(boolean fail) {
        if (fail) {
            // 上传失败，直接返回，不进行下一个
            progressDlg.dismiss();
            ToastUtil.showShortRes(R.string.svr_network_err);
        } else {
            uploadIndex++;
            if (uploadIndex < uploadList.size()) {
                uploadCurrent();
            } else {
                // Every queued item is still in failCounts, meaning all were given up on, so
                // nothing is published. Example: 3 optional items each failing three times gives 3
                // entries for 3 items.
                if (!failCounts.isEmpty() && failCounts.size() == uploadList.size()) {
                    progressDlg.dismiss();
                    ToastUtil.showShortRes(R.string.svr_network_err);
                } else {
                    // 所有文件都上传了，可执行create state操作了
                    TaskExecutor.execute(new AsyncTask<Void, Integer, ValueHolder<String>>() {

                        @Override
                        protected ValueHolder<String> doInBackground(Void... arg0) {
                            // Objects with no remote URL in either form, because their uploads
                            // were skipped, are dropped before publishing; if that empties a list
                            // that had objects, the step fails with -1.
                            int total = shareResfrag.resobjs.size();
                            Iterator<ResObj> itr = shareResfrag.resobjs.iterator();
                            while (itr.hasNext()) {
                                ResObj obj = itr.next();
                                if (StringUtils.isEmpty(obj.remotePath) && StringUtils.isEmpty(obj.remotePathH265)) {
                                    itr.remove();
                                }
                            }
                            ValueHolder<String> valueHolder = null;
                            if (shareResfrag.resobjs.size() == 0 && total != 0) {
                                valueHolder = new ValueHolder<String>(String.valueOf(-1), -1);
                            } else {
                                if (hasEvent) {
                                    eventInfo.resfrag = shareResfrag;
                                    int i = 0;
                                    // An id of zero or less marks a new event, which is created
                                    // (status 7 first when submitting); an existing one is closed
                                    // or updated.
                                    if (eventInfo.id <= 0) {
                                        if(isSubmit)
                                            eventInfo.resfrag.status = 7;
                                        i = paiyouqService.createEvent(eventInfo);
                                    } else {
                                        if (isSubmit) {
                                            i = paiyouqService.closeEvent(eventInfo);
                                        } else {
                                            i = paiyouqService.updateEvent(eventInfo);
                                        }
                                    }
                                    // Any result other than 0 and 65545 becomes -1, so the toast
                                    // only tells apart success, code 65545 and everything else.
                                    if (i == 0) {
                                        valueHolder = new ValueHolder<String>(String.valueOf(0));
                                    }else if(65545 == i){
                                        valueHolder = new ValueHolder<String>(String.valueOf(-1), i);
                                    } else {
                                        valueHolder = new ValueHolder<String>(String.valueOf(-1), -1);
                                    }
                                } else {
                                    // For a plain fragment the server's holder is used as is; its
                                    // value is the link that gets shared.
                                    valueHolder = paiyouqService.addResfrag(shareResfrag);
                                }
                            }
                            return valueHolder;
                        }

                        @Override
                        protected void onPostExecute(ValueHolder<String> valueHolder) {
                            progressDlg.dismiss();
                            if(65545 == valueHolder.tag){
                                if(!StringUtils.isEmpty(SdkCore.getInstance().userMgr.getLockRemainTime()))
                                    ToastUtil.showLong(MessageFormat.format(ShareUploadHandler.this.getString(R.string.limt_error_tip),SdkCore.getInstance().userMgr.getLockRemainTime()));
                                else
                                    ToastUtil.showLongRes(R.string.account_share_commit_limt_error);
                            } else if (valueHolder.tag != 0) {
                                ToastUtil.showShortRes(R.string.svr_network_err);
                            } else {
                                if (!hasEvent) {
                                    String url = valueHolder.value;
                                    String title = getShareTitle(shareTarget, shareResfrag);
                                    String description = getShareDescription(shareTarget, shareResfrag);
                                    String coverPath = null;
                                    // Picks the share image from uploads in upload order,
                                    // considering only images and track thumbnails in this run's
                                    // queue. The first plain image wins and ends the search. A
                                    // track thumbnail is used only until an image appears, and is
                                    // requested at a third of screen width and cover height, e.g.
                                    // 360x202 for a 1080-pixel width.
                                    Iterator<Map.Entry<String, UploadInfo>> it = uploadedMap.entrySet().iterator();
                                    while (it.hasNext()) {
                                        Map.Entry<String, UploadInfo> en = it.next();
                                        UploadInfo info = en.getValue();
                                        if (uploadList.contains(info)
                                                && (info.resType == UploadInfo.RES_TYPE_GPSIMG || info.resType == UploadInfo.RES_TYPE_IMG)) {
                                            if (coverPath == null) {
                                                if (info.resType == UploadInfo.RES_TYPE_GPSIMG) {
                                                    int w = screenWidth / 3;
                                                    int h = coverHeight / 3;
                                                    coverPath = ImageUrlUtils.getImgUrl(info.remotePath, w, h);
                                                } else {
                                                    coverPath = info.remotePath;
                                                    break;
                                                }
                                            } else if (info.resType == UploadInfo.RES_TYPE_IMG) {
                                                coverPath = info.remotePath;
                                                break;
                                            }
                                        }
                                    }
                                    if (shareTarget != null) {
                                        ThirdPartyShareHandler.share(shareTarget, title,
                                                description, url, coverPath, shareResfrag.trafficEvt,
                                                shareSource);
                                    }
                                }

                                // Partial success passes the succeeded and skipped counts to the
                                // toast, e.g. 5 queued with 1 skipped gives 4 and 1. Full success
                                // instead posts a delayed toast and dispatches 983041 through the
                                // user manager.
                                if (failCounts.size() > 0) {
                                    ToastUtil.showShort(MessageFormat.format(
                                            getString(R.string.upload_p_success),
                                            uploadList.size() - failCounts.size(), failCounts.size()));
                                } else {
                                    // The toast is posted 500 ms later on the application's main
                                    // handler.
                                    VApplication.getInstance().mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (hasEvent) {
                                                if(!isSubmit)
                                                    ToastUtil.showShortRes(R.string.event_save_draft);
                                            } else {
                                                ToastUtil.showShortRes(R.string.upload_success);
                                            }
                                        }
                                    }, 500);
                                    SdkCore.getInstance().userMgr.dispatch(983041, null);
                                }
                                // The finish time is saved under this preference key and the
                                // activity closes; this happens on partial success too, but not on
                                // errors.
                                PreferenceHelper.putValue("onroad_share_last_time_taglong",
                                        System.currentTimeMillis());
                                activity.finish();
                            }
                        }

                    });
                }
            }
        }
    }

    /**
     * Compression applies only to image resource types that are not special files. For typeId 2 it
     * is always allowed. For other types it is refused for album images (in the image table) or matched by
     * SingleFileManager.isMineByName.
     */
    private static boolean isCompressAllowed(boolean allow, String localPath, int typeId, int resTYpe) {
        if (allow == false
                || UploadInfo.isImageFile(resTYpe) == false
                || FileUtils.isSpecialFile(localPath) == true) {
            return false;
        }

        if (typeId == 2) {
            return true;
        } else {
            if (SdkCore.getInstance().mediaCacheManager.imageDao.findByFilePath(localPath) != null
                    || SingleFileManager.isMineByName(localPath)) {
                return false;
            } else {
                return true;
            }
        }
    }

    private static long getCompressLimit(Resfrag resFrag) {
        // Default limit is 1 MiB (1048576 bytes); city code 315 lowers it to 500 KiB (512000
        // bytes). No trafficEvt keeps the default.
        long limitSize = 1 * 1024 * 1024L;
        if (resFrag != null
                && resFrag.trafficEvt != null) {
            int cityCode = CityCode.getCityCodeFromSeverData(resFrag.trafficEvt.areaCode, true);
            switch (cityCode) {
                case 315:
                    limitSize = 500 * 1024L;
                    break;
                default:
                    break;
            }
        }
        return limitSize;
    }

    /**
     * Starts from the fragment's description. WeChat gets a single space. WeChat_Friend gets a
     * fixed traffic text when there is a traffic event, a generic text when the description is
     * empty, and otherwise a text formatted with the author's nickname (empty without a user) in
     * place of the description. Other targets keep the description.
     */
    private String getShareDescription(SharePlatform target, Resfrag resfrag) {
        String description = resfrag.des;
        if (resfrag != null && target != null) {
            switch (target) {
                case WeChat:
                    description = " ";
                    break;
                case WeChat_Friend:
                    if (resfrag.trafficEvt != null) {
                        description = getString(R.string.share_wechat_traffic_des);
                    } else {
                        if (StringUtils.isEmpty(resfrag.des)) {
                            description = getString(R.string.share_wechat_des);
                        } else {
                            description = MessageFormat.format(getString(R.string.share_wechat_user_des),
                                    resfrag.user != null ? resfrag.user.getShowNickName() : "");
                        }
                    }
                    break;
            }
        }
        return description;
    }

    /**
     * Default is the fragment title, or one built from the description when the title is empty.
     * For WeChat and WeChat_Friend a non-empty description becomes the title. When it is empty, a
     * traffic event gets a fixed title and other fragments a title formatted with the author's
     * nickname.
     */
    private String getShareTitle(SharePlatform target, Resfrag resfrag) {
        String title = StringUtils.isEmpty(resfrag.title) ? ResfragManager.buildTitle(resfrag.des) : resfrag.title;
        if (resfrag != null && target != null) {
            switch (target) {
                case WeChat:
                    if (resfrag.trafficEvt != null) {
                        if (StringUtils.isEmpty(resfrag.des)) {
                            title = getString(R.string.share_wechat_traffic_title);
                        } else {
                            title = resfrag.des;
                        }
                    } else {
                        if (StringUtils.isEmpty(resfrag.des)) {
                            title = MessageFormat.format(getString(R.string.share_wechat_title),
                                    resfrag.user != null ? resfrag.user.getShowNickName() : "");
                        } else {
                            title = resfrag.des;
                        }
                    }
                    break;
                case WeChat_Friend:
                    if (resfrag.trafficEvt != null) {
                        if (StringUtils.isEmpty(resfrag.des)) {
                            title = getString(R.string.share_wechat_friend_traffic_title);
                        } else {
                            title = resfrag.des;
                        }
                    } else {
                        if (StringUtils.isEmpty(resfrag.des)) {
                            title = MessageFormat.format(getString(R.string.share_wechat_friend_title),
                                    resfrag.user != null ? resfrag.user.getShowNickName() : "");
                        } else {
                            title = resfrag.des;
                        }
                    }
                    break;
            }
        }
        return title;
    }
}
