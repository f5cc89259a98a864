/*
 * Runs the app's share flows. It keeps lists of installed apps that accept image or video
 * ACTION_SEND intents, and builds OnekeyShare panels whose custom buttons launch those apps
 * directly. It also posts to WeChat, WeChat Moments, QQ and Sina Weibo through ShareSDK with
 * result callbacks. The singleton needs init first: init stores the context used by every later
 * intent, creates the shared ShareClickListener for the square entry, and sets up the loading task
 * that fills the app lists and the ShareSDK platform list. Panels remember the last app tapped for
 * each resource type and wait for a network check before they show. Sport-marked videos are
 * transcoded to a temporary H.264 file before the chosen app receives them.
 */
package com.bririrex.app.ui.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.ddsport.sportfile.SportFileUtils;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.video.StatusListener;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.service.locale.LanguageMgr;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.ui.activity.LogonActivity;
import com.bririrex.app.ui.activity.ShareEditActivity;
import com.bririrex.app.ui.activity.ShareVideoCropActivity;
import com.bririrex.app.ui.handlerview.ThirdPartyShareHandler;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 视频分享的帮助类,考虑到应用程序上下文去重用视频分享功能
 *
 */
public class ShareUtils implements MsgListener {
    /**
     * Resource type codes passed as resType. shareToThirdPlatform and shareMultipleToApp pick the
     * intent MIME type and extras from them, and any other value leaves the intent with no type
     * and no extras.
     */
    public static int TYPE_IMAGE = 0;
    public static int TYPE_VIDEO = 1;
    public static int TYPE_TEXT = 2;
    /**
     * These MIME filters are used both to query receiving activities and as the type of the
     * outgoing intent, so the queried apps and the sent intent always agree.
     */
    public static String MIME_IMAGE = "image/*";
    public static String MIME_VIDEO = "video/*";
    /** 自定义排序的最高优先级 */
    public static int DEFAULT_PRIORITY = 999999;
    /**
     * Created lazily by getInstance; the second null test under the class lock keeps concurrent
     * first calls on one object.
     */
    private static ShareUtils instance;
    /**
     * Set by init and used for every startActivity and panel show here, so init must run before
     * any share method. Intents carry FLAG_ACTIVITY_NEW_TASK because this context need not be an
     * Activity.
     */
    private Context context;
    /**
     * Filtered lists: the queried apps minus excludedPackages, sorted by priority. The loading
     * task replaces them wholesale with the lists that loadShareApps returns.
     */
    private List<AppInfo> imageApps = new ArrayList<AppInfo>();
    private List<AppInfo> videoApps = new ArrayList<AppInfo>();
    /**
     * Unfiltered lists. Every loadShareApps call for the matching MIME type appends to them.
     * Installation checks and most panels read these rather than the filtered ones.
     */
    private List<AppInfo> allImageApps = new ArrayList<AppInfo>();
    private List<AppInfo> allVideoApps = new ArrayList<AppInfo>();
    /**
     * Last app tapped for each resource type, set in the button click handlers. Panels add it
     * first and then skip it in their main loop, so it does not appear twice.
     */
    private AppInfo lastImageApp, lastVideoApp;
    /**
     * Guards loadShareApps and the button building in showMultiShareInner, so a multi-file panel
     * does not iterate a list while it is being filled.
     */
    private Object lock = new Object();
    /**
     * Package names matched case-insensitively in loadShareApps. An entry removes the app only
     * from the returned filtered list, not from allImageApps or allVideoApps.
     */
    private List<String> excludedPackages = new ArrayList<String>();
    /**
     * ShareSDK platforms, hidden on video, custom-device and multi-file panels so that only the
     * custom app buttons remain. The field stays null until loading sets it, which the panel code
     * checks.
     */
    private Platform[] platforms;
    private Platform[] tempPlatforms;
    /**
     * One listener shared by all panels. Each panel overwrites its uriList, share and resType, and
     * sometimes durations, before showing, so the square button acts on the most recent panel's
     * files.
     */
    public ShareClickListener clickHandler;
    /**
     * Scratch list, cleared and refilled each time a panel is built with shareMode 0.
     */
    private List<AppInfo> extraApps = new ArrayList<>();

    public static ShareUtils getInstance() {
        if (instance == null) {
            synchronized (ShareUtils.class) {
                if (instance == null) {
                    instance = new ShareUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Must be called with a context before the share methods. The square entry built here is read
     * by showShareInner and showMultiShareInner, which dereference squareApp whenever square
     * sharing is enabled.
     */
    public void init(Context context) {
        this.context = context;
        this.clickHandler = new ShareClickListener(this.context);
        // doInBackground does all the loading and returns null, so onPostExecute casts null to
        // Integer and onLoaded receives null.
        new BackgroundTask(){

            @Override
            protected void onPostExecute(Object result) {
                onLoaded((Integer) result);
            }

            @Override
            protected Object doInBackground(Object param) {
                return loadInBackground(param);
            }

            protected Integer loadInBackground(Object param) {
                // Exclusions are added before the queries below. The filtered imageApps and
                // videoApps therefore omit these clients while allImageApps and allVideoApps still
                // include them.
                if (GlobalConfig.isWechatShareEnabled())
                    excludedPackages.add("com.tencent.mm");
                if (GlobalConfig.isWeiboShareEnabled())
                    excludedPackages.add("com.sina.weibo");

                // 异步加载可分享的应用和平台
                imageApps = loadShareApps(MIME_IMAGE);
                videoApps = loadShareApps(MIME_VIDEO);
                tempPlatforms = new Platform[0];
                // A failed first call is logged and retried once. An exception from the retry is
                // not caught here and leaves doInBackground.
                try {
                    platforms = ShareSDK.getPlatformList();
                } catch (Exception e) {
                    Logger.error("ShareUtils", e);
                    platforms = ShareSDK.getPlatformList();
                }
                // Falling back to an empty array keeps later loops over platforms free of null
                // handling.
                if (platforms == null) {
                    platforms = new Platform[0];
                }
                return null;
            }

            protected void onLoaded(Integer result) {

            }
        };

        // Custom entry for the in-app square. It is not an installed app, so it has no package or
        // launcher class and only feeds setCustomerLogo through its icon and showName.
        squareApp = new AppInfo();
        squareApp.icon = context.getResources().getDrawable(R.drawable.share_square_logo);
        squareApp.showName = context.getString(R.string.upload_icon_name_square);
        squareApp.priority = DEFAULT_PRIORITY;
        // 语言切换时刷新广场入口的图标和名称
        LanguageMgr.init().register(65537, this);
    }

    /**
     * Returns true only when the story submit period has passed and a user is logged in. Otherwise
     * it toasts the reason and returns false, and in the login case it also opens LogonActivity.
     */
    public static boolean canShareNow() {
        long time = System.currentTimeMillis();
        Long last_share_time = (Long) PreferenceHelper.getValue("onroad_share_last_time_taglong", 0L);
        // The period is in seconds and the stored time in milliseconds, hence the division by
        // 1000. Example: span 300 with the last share 100 s ago gives 100 < 300, and the hint
        // shows (300 - 100) * 1000 = 200000 ms. A stored 0 makes the gap the whole epoch time in
        // seconds.
        long span = SdkCore.getInstance().userMgr.getStorySubmitPeriod();
        if ((time - last_share_time) / 1000 < span) {
            String formatStr = VApplication.getAppContext().getString(R.string.onroad_msg_share_timespan_hint);
            String msg = String.format(formatStr, TimeUtils.formatDurationWithUnit((span - (time - last_share_time) / 1000) * 1000));
            ToastUtil.showShort(msg);
            return false;
        }else{
            //登录后进行分享否则登录
            User user = SdkCore.getInstance().userMgr.getUser();
            if(user==null || !user.isLogon) {
                ToastUtil.showShortRes(R.string.user_need_logon);
                //跳转到登录界面
                Intent intent = new Intent(ShareUtils.getInstance().context, LogonActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ShareUtils.getInstance().context.startActivity(intent);
                return false;
            }
        }
        return true;
    }

    /**
     * Same interval check and hint as canShareNow, but the login step is handed to LoginGate with
     * the source activity and callback, and LoginGate's result is returned. When the interval
     * check fails, LoginGate is never reached.
     */
    public static boolean shareFromActivity(Activity srcActivity, LoginGate.LoginCallback callback) {
        long time = System.currentTimeMillis();
        Long last_share_time = (Long) PreferenceHelper.getValue("onroad_share_last_time_taglong", 0L);
        long span = SdkCore.getInstance().userMgr.getStorySubmitPeriod();
        if ((time - last_share_time) / 1000 < span) {
            String formatStr = VApplication.getAppContext().getString(R.string.onroad_msg_share_timespan_hint);
            String msg = String.format(formatStr, TimeUtils.formatDurationWithUnit((span - (time - last_share_time) / 1000) * 1000));
            ToastUtil.showShort(msg);
            return false;
        }
        return LoginGate.requireLogin(srcActivity, callback);
    }

    @Override
    public boolean onMessage(int id, Object obj) {
        switch (id) {
            case 65537:
                if (squareApp != null) {
                    squareApp.icon = context.getResources().getDrawable(R.drawable.share_square_logo);
                    squareApp.showName = context.getString(R.string.upload_icon_name_square);
                }
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * <p> 根据MIME类型查找可以分享的软件集合
     *
     * @param context  上下文
     * @param mimeType 分享文件的类型 MIME
     */
    private List<ResolveInfo> queryActivitiesForType(Context context, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType(mimeType);
        PackageManager pm = context.getPackageManager();
        return pm.queryIntentActivities(intent, 0);
    }

    /**
     * 将可以分享的应用加载为 AppInfo
     *
     * @return List
     */
    private List<AppInfo> loadShareApps(String mimeType) {
        synchronized (lock) {
            List<AppInfo> apps = new ArrayList<AppInfo>();
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resInfos = queryActivitiesForType(context, mimeType);
            if (resInfos == null)
                return null;
            // One AppInfo is built per activity, so an app with several share activities yields
            // several entries with the same package and different launcher classes.
            for (ResolveInfo ri : resInfos) {
                String appPkgName = ri.activityInfo.packageName;

                AppInfo app = new AppInfo();
                app.pkgName = appPkgName;
                app.launcherClassName = ri.activityInfo.name;
                app.showName = ri.loadLabel(pm).toString();
                app.icon = ri.loadIcon(pm);
                // The same object goes into the unfiltered list and, when not excluded, into the
                // returned list, so the two lists share entries.
                if (mimeType.equals(ShareUtils.MIME_IMAGE)) {
                    allImageApps.add(app);
                } else if (mimeType.equals(ShareUtils.MIME_VIDEO)) {
                    allVideoApps.add(app);
                }
                boolean excluded = false;
                for (String pkg : excludedPackages) {
                    if (pkg.equalsIgnoreCase(appPkgName)) {
                        excluded = true;
                        break;
                    }
                }
                if (!excluded) apps.add(app);
            }
            // The unfiltered list is re-sorted on each call because entries are appended to it
            // rather than replaced.
            if (mimeType.equals(ShareUtils.MIME_IMAGE)) {
                sortAppsByPriority(allImageApps);
            } else if (mimeType.equals(ShareUtils.MIME_VIDEO)) {
                sortAppsByPriority(allVideoApps);
            }
            sortAppsByPriority(apps);
            return apps;
        }
    }

    /**
     * 分享到指定的应用
     *
     * @param appInfo appInfo
     * @param resType 资源类型
     * @param fileUri The file(s) to be shared。Pass null to share only text.
     * @param content text to share
     */
    public void shareSingle(AppInfo appInfo, int resType, Uri fileUri, String content) {
        shareToThirdPlatform(appInfo, resType, fileUri, content);
    }

    /**
     * Looks the app up in allVideoApps by package name and toasts when it is absent. Otherwise a
     * sport-marked video goes through the temporary H.264 file and any other file is shared as is.
     */
    public void shareVideoCompressed(AppInfo appInfo, int resType, Uri fileUri, String srcPath, String content){
        boolean contains = false;
        for (AppInfo videoApp : allVideoApps) {
            if (videoApp.pkgName.equals(appInfo.pkgName)) {
                contains = true;
                break;
            }
        }
        //本地没有该应用时提示
        if (contains == false) {
            ToastUtil.showShortRes(R.string.share_no_client);
        }else{
            boolean isMarkedSport = SportFileUtils.isMarkedSportFile(FileUtils.getFileName(srcPath));
            if(isMarkedSport){
                // The target name is derived from the source path. When that file already exists
                // it is shared directly and no transcode starts.
                final String targetFile = VideoOperateService.getTempH264VideoTargetName(srcPath, false);
                if(new File(targetFile).exists()){
                    Uri uri = Uri.parse(VideoFile.toFileUrl(targetFile));
                    shareToThirdPlatform(appInfo, resType, uri, content);
                }else{
                    // Callbacks that touch UI or start activities post to the main handler. The
                    // dialog is created on start, its text updated on finish, and it is closed on
                    // done or failure before the share.
                    VideoOperateService.getInstance(context).transcodeVideo(srcPath, targetFile, new StatusListener() {

                        @Override
                        public void onStart(String taskKey) {
                            VApplication.getInstance().mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.debug("ShareUtils", "onStart");
                                    // Stored in the shared progressDialog field so the later
                                    // callbacks can update and dismiss it. At start the format is
                                    // filled with an empty string.
                                    progressDialog = LoadingDialog.create(VApplication.getInstance().currentActivity,
                                            String.format(VApplication.getInstance().currentActivity.getString(R.string.share_video_compressing),
                                                    ""));
                                    progressDialog.showTimeout(600);
                                }
                            });
                        }

                        @Override
                        public void onCancel(String taskKey) {
                        }

                        @Override
                        public void onProgress(String taskKey, final int prog, long max, long curr, Object values) {

                        }

                        @Override
                        public void onFinish(String taskKey, final int err, Object results) {
                            VApplication.getInstance().mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.debug("ShareUtils", "onProgressChanged progress = " + err);
                                    if (progressDialog != null) {
                                        // The value shown as a percentage is capped at 100, so
                                        // larger values display as 100%.
                                        progressDialog.updateMessage(String.format(VApplication.getInstance().currentActivity.getString(R.string.share_video_compressing),
                                                ((err <= 100 ? err : 100) + "%")));
                                    }

                                }
                            });
                        }

                        @Override
                        public void onError(String taskKey, String error, String param) {

                        }

                        /**
                         * 压缩完成自动分享
                         */
                        @Override
                        public void onDone(String taskKey) {
                            Logger.debug("ShareUtils", "onFinish targetFile = " + taskKey);
                            VApplication.getInstance().mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    // On success the transcoded file's URL replaces the original
                                    // URI for the share.
                                    Uri uri = Uri.parse(VideoFile.toFileUrl(targetFile));

                                    shareToThirdPlatform(appInfo, resType, uri, content);
                                }
                            });
                        }

                        @Override
                        public void onFailure(String taskKey) {
                            Logger.debug("ShareUtils", "onError targetFile = " + taskKey);
                            VApplication.getInstance().mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    // On failure the original, untranscoded URI is shared, so the
                                    // chosen app still opens.
                                    shareToThirdPlatform(appInfo, resType, fileUri, content);
                                }
                            });
                        }

                        @Override
                        public boolean isEnabled() {
                            return false;
                        }
                    });
                }

            }else{
                shareToThirdPlatform(appInfo, resType, fileUri, content);
            }
        }
    }

    /**
     * 第三方平台分享，如去指定 微信、微博 分享
     *
     * @param appInfo 对应第三方平台
     * @param resType 资源类型，参考ShareUtils.TYPE
     * @param fileUri uri
     * @param content 内容
     */
    private void shareToThirdPlatform(AppInfo appInfo, int resType, Uri fileUri, String content) {
        Logger.debug("ShareUtils", "shareThirdPlatform appInfo = " + appInfo + ", resType = " + resType + ", fileUri = " + fileUri + ", content = " + content);
        // Wrap the Uri in a new intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(appInfo.pkgName, appInfo.launcherClassName));
        if (resType == TYPE_IMAGE) {
            intent.setType(MIME_IMAGE);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        } else if (resType == TYPE_VIDEO) {
            intent.setType(MIME_VIDEO);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        } else if(resType == TYPE_TEXT) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_TEXT, content);
        }
        // NEW_TASK lets startActivity work from the stored context, which need not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * 将多个文件分享到指定的APP
     *
     * @param appInfo 对应第三方平台
     * @param resType 资源类型，参考ShareUtils.TYPE
     * @param uris uri
     * @param content 内容
     */
    private void shareMultipleToApp(AppInfo appInfo, int resType, ArrayList<Uri> uris, String content) {
        // Wrap the Uri in a new intent
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setComponent(new ComponentName(appInfo.pkgName, appInfo.launcherClassName));
        if (resType == TYPE_IMAGE) {
            intent.setType(MIME_IMAGE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else if (resType == TYPE_VIDEO) {
            intent.setType(MIME_VIDEO);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else if(resType == TYPE_TEXT) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_TEXT, content);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 分享到微信朋友圈
     *
     * @param context    上下文
     * @param title      标题
     * @param content    内容
     * @param path       图片路径
     * @param url        webpage链接地址
     * @param callback 结果回调
     */
    public void shareToWechatMoments(Context context, String title, String content, String path,
                                     String url, final ThirdPartyShareHandler.ShareCallback callback) {
        final WeChatAuth wechatAuth = new WeChatAuth();
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(StringUtils.isEmpty(title) ? " " : StringUtils.parseEmojiCodes(title).toString());
        params.setText(StringUtils.isEmpty(content) ? " " : StringUtils.parseEmojiCodes(content).toString());
        params.setShareType(4);
        params.setUrl(url);

        if (StringUtils.isUrl(path))
            params.setImageUrl(path);
        else
            params.setImagePath(path);

        Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
        // The listener is attached only when a callback is given. On error, code 0 is reported
        // when WeChat is installed and 2 when it is not.
        if (callback != null) {
            wechatMoments.setPlatformActionListener(new PlatformActionListener() {
                @Override
                public void onError(Platform platform, int i, Throwable throwable) {
                    Logger.error("ShareUtils", platform + " " + i, throwable);
                    if (wechatAuth.isWeChatInstalled()) {// 分享异常
                        callback.onError(0, throwable);
                    } else {//微信未安装、客户端不支持
                        callback.onError(2, throwable);
                    }
                }

                @Override
                public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                    callback.onSuccess();
                }

                @Override
                public void onCancel(Platform platform, int i) {
                    callback.onCancel();
                }
            });
        }
        wechatMoments.share(params);
    }

    /**
     * 分享到QQ
     *
     * @param context    上下文
     * @param title      标题
     * @param content    内容
     * @param url        webpage链接地址
     * @param path       文件路径
     * @param callback 结果回调
     */
    public void shareToQQ(Context context, String title, String content, String path,
                          String url, final ThirdPartyShareHandler.ShareCallback callback) {
        // Same flow as the WeChat methods but on the QQ platform. The URL goes to setTitleUrl, no
        // share type is set, and every error maps to code 0 with no install check.
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(StringUtils.isEmpty(title) ? " " : StringUtils.parseEmojiCodes(title).toString());
        params.setText(StringUtils.isEmpty(content) ? " " : StringUtils.parseEmojiCodes(content).toString());
        params.setTitleUrl(url);

        if (StringUtils.isUrl(path))
            params.setImageUrl(path);
        else
            params.setImagePath(path);

        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        if (callback != null) {
            qq.setPlatformActionListener(new PlatformActionListener() {
                @Override
                public void onError(Platform platform, int i, Throwable throwable) {
                    Logger.error("ShareUtils", platform + " " + i, throwable);
                    // 分享异常
                    callback.onError(0, throwable);
                }

                @Override
                public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                    callback.onSuccess();
                }

                @Override
                public void onCancel(Platform platform, int i) {
                    callback.onCancel();
                }
            });
        }
        qq.share(params);
    }

    /**
     * 复制到剪贴板
     */
    public void copyToClipboard(Context context, String msg) {
        // An empty or null message leaves the clipboard unchanged. Otherwise the text replaces the
        // primary clip under a plain-text label.
        ClipboardManager clipMgr = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (!TextUtils.isEmpty(msg)) {
            ClipData clipData = ClipData.newPlainText("ShareUtils", msg);
            clipMgr.setPrimaryClip(clipData);
        }
    }

    /**
     * 分享到新浪微博
     *
     * @param context    上下文
     * @param title      标题
     * @param content    内容
     * @param path       文件路径
     * @param url        微博网页链接地址
     * @param callback 结果回调
     */
    public void shareToSinaWeibo(Context context, String title, String content, float[] location, String path,
                                 String url, String address, final ThirdPartyShareHandler.ShareCallback callback) {
        // Weibo gets no title here. buildWeiboText assembles the text from content, URL and
        // address, and empty content gives an empty body rather than a space.
        Platform.ShareParams params = new Platform.ShareParams();
        params.setText(buildWeiboText(StringUtils.isEmpty(content) ? "" : StringUtils.parseEmojiCodes(content).toString(), url, address));

        if (StringUtils.isUrl(path))
            params.setImageUrl(path);
        else
            params.setImagePath(path);
        // location[0] is read as latitude and location[1] as longitude, so a non-null array needs
        // at least two elements.
        if (location != null) {
            params.setLatitude(location[0]);
            params.setLongitude(location[1]);
        }

        Platform sina = ShareSDK.getPlatform(SinaWeibo.NAME);
        if (callback != null) {
            sina.setPlatformActionListener(new PlatformActionListener() {
                @Override
                public void onError(Platform platform, int i, Throwable throwable) {
                    Logger.error("ShareUtils", platform + " " + i, throwable);
                    // 分享异常
                    callback.onError(0, throwable);
                }

                @Override
                public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                    callback.onSuccess();
                }

                @Override
                public void onCancel(Platform platform, int i) {
                    callback.onCancel();
                }
            });
        }
        sina.share(params);
    }

    /**
     * Joins five parts in order: the optional topic prefix for the BelteTix variant, the content,
     * the optional source tag for that variant, a details label with the URL, and the location
     * when given. Only the content part is ever shortened.
     */
    private String buildWeiboText(String content, String url, String location){
        String[] texts = {GlobalConfig.variant == GlobalConfig.AppVariant.BelteTix?" #示例行车#":"",
                content,
                GlobalConfig.variant == GlobalConfig.AppVariant.BelteTix?" [来自@示例行车] ":"",
                "详情:"+url,
                location!=null?"  "+location : ""};
        // Length is counted in Java chars over all five parts.
        int length = 0;
        for (String util : texts){
            length+=util.length();
        }
        // 超过140字时截断正文
        if(length>140) {
            // headLength counts every part except the content. Example: default variant, no
            // location, a 37-char URL makes texts[3] 40 chars, so headLength = 40 and xx = 140 -
            // 40 - 3 = 97. A 120-char content (total 160) is cut to 97 chars plus "...", giving
            // exactly 140.
            int headLength = texts[0].length() + texts[2].length() + texts[3].length() + texts[4].length();
            int xx = Math.max(0, 140 - headLength - "...".length());
            // When the fixed parts leave no room, the content is cut to nothing before "...".
            content = content.substring(0, xx);
            content+="...";
            texts[1] = content;
        }
        // Parts are concatenated in array order, so the content sits between the topic prefix and
        // the source tag.
        String text = "";
        for (String s : texts){
            text = text+s;
        }
        return text;

    }

    /**
     * 分享到微信好友
     *
     * @param context    上下文
     * @param title      标题
     * @param content    内容
     * @param url        webpage链接地址
     * @param path       文件路径
     * @param callback 结果回调
     */
    public void shareToWechat(Context context, String title, String content, String path,
                              String url, final ThirdPartyShareHandler.ShareCallback callback) {
        // Same steps as shareToWechatMoments, including the install-based error codes, but on the
        // WeChat friends platform.
        final WeChatAuth wechatAuth = new WeChatAuth();
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(StringUtils.isEmpty(title) ? " " : StringUtils.parseEmojiCodes(title).toString());
        params.setText(StringUtils.isEmpty(content) ? " " : StringUtils.parseEmojiCodes(content).toString());
        params.setShareType(4);
        params.setUrl(url);

        if (StringUtils.isUrl(path))
            params.setImageUrl(path);
        else
            params.setImagePath(path);

        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        if (callback != null) {
            wechat.setPlatformActionListener(new PlatformActionListener() {
                @Override
                public void onError(Platform platform, int i, Throwable throwable) {
                    Logger.error("ShareUtils", platform + " " + i, throwable);

                    if (wechatAuth.isWeChatInstalled()) {// 分享异常
                        callback.onError(0, throwable);
                    } else {//微信未安装、客户端不支持
                        callback.onError(2, throwable);
                    }
                }

                @Override
                public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                    callback.onSuccess();
                }

                @Override
                public void onCancel(Platform platform, int i) {
                    callback.onCancel();
                }
            });
        }
        wechat.share(params);
    }

    /**
     * Click handler for the square entry. Its public fields are filled by showShareInner,
     * showMultiShareInner and the duration-aware methods just before a panel is shown.
     */
    public static class ShareClickListener implements View.OnClickListener{
        public ArrayList<Uri> uriList;
        public OnekeyShare share;
        public int resType;
        public long[] durations;
        public Context context;

        public ShareClickListener(Context context){
            this.context = context;
        }

        @Override
        public void onClick(final View v) {
            // The editor opens from the callback whatever isAlreadyLogin is. If the share interval
            // has not passed, shareFromActivity returns before LoginGate runs and the editor stays
            // closed.
            shareFromActivity(VApplication.getInstance().currentActivity, new LoginGate.LoginCallback() {
                @Override
                public void onResult(boolean isAlreadyLogin) {
                    launchShareEditor(v);
                }
            });
        }

        /**
         * Needs uriList set beforehand. Each URI becomes a file path; images go to
         * ShareEditActivity, and videos go to ShareVideoCropActivity with the durations array
         * after a pre-share count is recorded.
         */
        public void launchShareEditor(View v){
            //需要对多个进行过滤。并启动到剪切界面进行处理

            if (uriList.size() > 9) {
                // With more than nine items the user is told the limit and only the first nine are
                // kept. The subList view is copied into a new list, so the field stops pointing at
                // the caller's list and that list is left unchanged.
                ToastUtil.showShort(MessageFormat.format(context.getString(R.string.svr_sync_max_img),9));
                List<Uri> selectUriList = uriList.subList(0, 9);
                uriList = new ArrayList<>();
                uriList.addAll(selectUriList);
            }
            String[] resPath = new String[uriList.size()];
            for(int i=0;i <uriList.size(); i++){
                Uri uri = uriList.get(i);
                // Only the path part of each URI is passed on; the scheme is dropped.
                resPath[i] = uri.getPath();
            }
            if(resType == TYPE_IMAGE){
                Intent intent = new Intent(context,ShareEditActivity.class);
                intent.putExtra("select_result_list",resPath);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }else if(resType == TYPE_VIDEO){
                SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_SHARE_ONROAD_BEFORE));
                Intent intent = new Intent(context,ShareVideoCropActivity.class);
                // durations holds whatever the last shareWithDuration or shareMultiple call stored
                // on this shared listener.
                intent.putExtra("all_res_list",resPath);
                intent.putExtra("all_duration_list", durations);
                intent.putExtra("extra_video_share", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    };

    /**
     * Describes a share target. The natural order is by descending priority, so Collections.sort
     * puts higher-priority apps first.
     */
    public static class AppInfo implements Comparable {
        public String pkgName;
        public String launcherClassName;
        public String showName;
        public Drawable icon;
        /**
         * 分享软件在列表中的排序优先级，默认是-1，数值越大排序越靠前
         */
        public int priority = -1;

        @Override
        public int compareTo(Object o) {
            return comparePriority((AppInfo) o);
        }

        public String toString() {
            return "AppInfo [appPkgName=" + pkgName + ", appLauncherClassName="
                    + launcherClassName + ", appShowName=" + showName
                    + ", appShowIcon=" + icon + "]";
        }

        /**
         * Returns -1 when this priority is larger, 1 when smaller and 0 when equal. Example:
         * WeChat at 899 against an unboosted app at -1 returns -1, so WeChat sorts first.
         */
        public int comparePriority(AppInfo o) {
            int i = 0;
            if (this.priority > o.priority)
                i = -1;
            else if (this.priority < o.priority)
                i = 1;
            return i;
        }
    }

    /**
     * Shared by both transcode paths. A new transcode's start replaces the reference to any dialog
     * still open.
     */
    private LoadingDialog progressDialog = null;
    /**
     * Built in init and refreshed by onMessage when the language changes.
     */
    private AppInfo squareApp;

    /**
     * Duration handed from shareWithDuration to the panel. It is reset to -1 once a video panel
     * has been launched with it.
     */
    private long pendingDuration = -1;

    public void shareWithDuration(Context context, boolean silent, final String content, Uri fileUri, long duration, int resType) {
        pendingDuration = duration;
        shareFile(context, silent, content, fileUri, resType);
    }

    /**
     * 1 shows the normal app list with the square entry. 0 makes the next showShareInner show only
     * apps outside WeChat, Weibo and QQ, with no square entry, after which it returns to 1.
     */
    private int shareMode = 1;
    public void shareWithDurationAndFlag(Context context, boolean silent, final String content, Uri fileUri, long duration, int resType, int flag) {
        pendingDuration = duration;
        shareMode = flag;
        shareFile(context, silent, content, fileUri, resType);
    }

    /**
     * A video with a smaller companion file first asks which one to send. Other videos go straight
     * to the panel with the pending duration. Non-video shares get the BelteTix prefix and tag put
     * before the content.
     */
    public void shareFile(Context context, boolean silent, String content, Uri fileUri, int resType) {
        if(resType == TYPE_VIDEO){
            final String thumbVideo = VideoFile.getThumbVideoIfExists(fileUri.toString());
            if(thumbVideo!=null) {
                final Context ctx = context;
                final boolean sl = silent;
                final String text = content;
                final Uri uri = fileUri;
                final int r = resType;

                // Item 0 shares the original file and item 1 the smaller companion, both with the
                // pending duration, which is then cleared. Dismissing the dialog shares nothing.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0://fhd
                                showShareInnerWithDuration(ctx, sl, text, uri, pendingDuration, r);
                                pendingDuration = -1;
                                break;
                            case 1://nd
                                showShareInnerWithDuration(ctx, sl, text, Uri.parse(VideoFile.toFileUrl(thumbVideo)), pendingDuration, r);
                                pendingDuration = -1;
                                break;
                            default:
                                break;
                        }
                    }
                };
                long fhdSize = new File(fileUri.toString().replace("file://", "")).length();
                long ndSize = new File(thumbVideo).length();
                String[] items = new String[]{String.format(context.getString(R.string.share_video_fhd), FileUtils.formatSize(fhdSize)), String.format(context.getString(R.string.share_video_nd), FileUtils.formatSize(ndSize))};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setItems(items, listener);
                builder.show();
            }else{
                showShareInnerWithDuration(context, silent, content, fileUri, pendingDuration, resType);
                pendingDuration = -1;
            }
        }else{
            // The pending duration is neither used nor cleared on this path.
            showShareInner(context,silent,(GlobalConfig.variant == GlobalConfig.AppVariant.BelteTix?" #示例行车#":"")+(GlobalConfig.variant == GlobalConfig.AppVariant.BelteTix?" [来自@示例行车] ":"")+content, fileUri, resType);
        }

    }

    /**
     * Assembles the OnekeyShare panel and shows it only after the network check. Buttons are added
     * as the square entry, then the last used app, then the rest of the chosen list.
     */
    private void showShareInner(Context context, boolean silent, String content, Uri fileUri, int resType) {
        OnekeyShare oks = new OnekeyShare();

        Logger.debug("ShareUtils", "showShareInner GlobalConfig.isSupportShareBeltetixSquare() = " + GlobalConfig.isBeltetixShareEnabled() + ", flag = " + shareMode);
        // The square entry is added only outside shareMode 0. The single URI is wrapped in a fresh
        // list for the shared click handler.
        if (shareMode != 0 && GlobalConfig.isBeltetixShareEnabled()) {
            clickHandler.uriList = new ArrayList<>();
            clickHandler.uriList.add(fileUri);
            clickHandler.share = oks;
            clickHandler.resType = resType;
            oks.setCustomerLogo(ImageUtils.drawableToBitmap(squareApp.icon), squareApp.showName, clickHandler);
        }
        //如果是视频分享 则屏蔽掉对应的分享平台
        if (resType == TYPE_VIDEO || GlobalConfig.isCustomDevice()) {
            // Hiding every ShareSDK platform leaves only the custom buttons added below.
            if (platforms != null) {
                for (Platform platform : platforms) {
                    oks.addHiddenPlatform(platform.getName());
                }
            }
        }
        // disable sso when authorized in mobile terminal
        oks.disableSSOWhenAuthorize();

        // Images get no title; every other type gets the app name as title.
        if (resType != ShareUtils.TYPE_IMAGE)
            oks.setTitle(this.context.getString(R.string.app_name));
        // still text
        oks.setText(content);
        // shared image path in sdcard
        oks.setImagePath(fileUri.getEncodedPath());
        // stored video file path
        oks.setFilePath(fileUri.getEncodedPath());

        // On success it counts ShareSDK shares by platform name and by video or image type. Errors
        // and cancels are only logged.
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onError(Platform arg0, int arg1, Throwable arg2) {
                Logger.info("ShareUtils", "分享错误" + arg0.getName());
            }

            @Override
            public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
                Logger.info("ShareUtils", "分享成功" + arg0.getName());
                Logger.info("ShareUtils", "分享的资源" + arg2.toString());
                if (resType == TYPE_VIDEO) {
                    if (arg0.getName().equals("Wechat") ||
                            arg0.getName().equals("WechatMoments")) {
                        SdkCore.getInstance().statisticMgr.recordEvent("weixinVideo");
                    } else if (arg0.getName().equals("SinaWeibo")) {
                        SdkCore.getInstance().statisticMgr.recordEvent("weiboVideo");
                    }
                } else {
                    if (arg0.getName().equals("Wechat") ||
                            arg0.getName().equals("WechatMoments")) {
                        SdkCore.getInstance().statisticMgr.recordEvent("weixinImg");
                    } else if (arg0.getName().equals("SinaWeibo")) {
                        SdkCore.getInstance().statisticMgr.recordEvent("weiboImg");
                    }
                }
            }

            @Override
            public void onCancel(Platform arg0, int arg1) {
                Logger.info("ShareUtils", "分享取消" + arg0.getName());
            }
        });
        // true 为关闭快速分享
        oks.setSilent(silent);

        // && binds tighter than ||. On a custom device the last image app is added if it is in the
        // full list; on any device it is added if it is in the filtered list.
        if (resType == ShareUtils.TYPE_IMAGE) {
            if (GlobalConfig.isCustomDevice() && allImageApps.contains(lastImageApp)
                    || imageApps.contains(lastImageApp)) {
                addSingleAppButton(oks, lastImageApp, content, fileUri, resType);
            }
        } else {
            if (allVideoApps.contains(lastVideoApp)) {
                addSingleAppButton(oks, lastVideoApp, content, fileUri, resType);
            }
        }
        // Mode 0 draws from allVideoApps and drops the three listed packages. It then sets
        // shareMode back to 1, so the restriction covers one panel only.
        if(shareMode == 0){
            Iterator<AppInfo> it = allVideoApps.iterator();
            extraApps.clear();
            while (it.hasNext()){
                AppInfo info = it.next();
                if(!info.pkgName.equals("com.tencent.mm") && !info.pkgName.equals("com.sina.weibo") && !info.pkgName.equals("com.tencent.mobileqq")){
                    extraApps.add(info);
                }
            }
            for(AppInfo ainfo : extraApps){
                addSingleAppButton(oks, ainfo, content, fileUri, resType);
            }
            shareMode = 1;
        }else{
            // Images use the full list on custom devices and the filtered list elsewhere; videos
            // always use the full list.
            List<AppInfo> apps = resType == ShareUtils.TYPE_IMAGE ? (GlobalConfig.isCustomDevice() ? allImageApps : imageApps) : allVideoApps;
            for (AppInfo app : apps) {
                // Skips the remembered app by launcher class, since it was already added first.
                if (resType == ShareUtils.TYPE_IMAGE && lastImageApp != null && app.launcherClassName.equals(lastImageApp.launcherClassName)
                        || (resType == ShareUtils.TYPE_VIDEO && lastVideoApp != null && app.launcherClassName.equals(lastVideoApp.launcherClassName))) {
                    continue;
                }
                // Instagram is left out of video panels on Roadeyes builds.
                if (resType == ShareUtils.TYPE_VIDEO && GlobalConfig.isRoadeyes() && "com.instagram.android".equalsIgnoreCase(app.pkgName)) {
                    continue;
                }
                addSingleAppButton(oks, app, content, fileUri, resType);
            }
        }
        // The panel is shown from the network callback, not directly. checkSupport shows it when
        // the network is up, or else puts up a waiting dialog with a timeout of 25. applyFlags
        // closes every loading dialog, then shows the panel or toasts a connection failure.
        SdkCore.getInstance().phoneMgr.networkManager.checkNetworkAndConnect(new CapabilityBase() {
            @Override
            public boolean isSupported() {
                return false;
            }

            @Override
            public void applyLevel(int level) {
            }

            @Override
            public void applyFlags(boolean yes, boolean primary) {
                LoadingDialog.dismissAll();
                if (yes) {
                    // The panel is shown with the context stored by init, not the context passed
                    // to this method.
                    oks.show(ShareUtils.this.context);
                } else {
                    ToastUtil.showShortRes(R.string.comm_msg_net_connected_fail);
                }
            }

            @Override
            public boolean checkSupport(boolean yes, boolean primary) {
                if (yes) {
                    oks.show(ShareUtils.this.context);
                } else {
                    Context ctx = context;
                    LoadingDialog.create(ctx, ctx.getString(R.string.comm_con_wait_internet_switch)).showTimeout(25);
                }
                return yes;
            }
        });

    }

    /**
     * Stores the single duration on the shared click handler only when square sharing is enabled,
     * then builds the normal panel.
     */
    private void showShareInnerWithDuration(Context context, boolean silent, String content, Uri fileUri, long duration, int resType) {

        if (GlobalConfig.isBeltetixShareEnabled()) {
            clickHandler.durations = new long[]{duration};
        }
        showShareInner(context, silent, content, fileUri, resType);

    }

    /**
     * 选择多个文件进行分享
     */
    public void shareMultiple(Context context, boolean silent, final String content, ArrayList<Uri> fileUris, long[] durations, int resType){
        // Durations reach the click handler only when square sharing is enabled, the only case
        // where its button exists.
        if (GlobalConfig.isBeltetixShareEnabled()) {
            clickHandler.durations = durations;
        }
        showMultiShareInner(context,silent,content, fileUris, resType);
    }

    /**
     * Multi-file panel. Every ShareSDK platform is hidden whatever the type, the square entry
     * receives the caller's list itself, and app buttons come from the full lists with the last
     * used app first.
     */
    public void showMultiShareInner(Context context, boolean silent, String content, ArrayList<Uri> uris, int resType) {
        OnekeyShare oks = new OnekeyShare();

        if (GlobalConfig.isBeltetixShareEnabled()) {
            // The caller's list is stored, not copied. launchShareEditor replaces the field rather
            // than trimming it when there are more than nine items.
            clickHandler.uriList = uris;
            clickHandler.share = oks;
            clickHandler.resType = resType;
            oks.setCustomerLogo(ImageUtils.drawableToBitmap(squareApp.icon),
                    squareApp.showName, clickHandler);
        }
        if (platforms != null) {
            for (Platform platform : platforms) {
                oks.addHiddenPlatform(platform.getName());
            }
        }
        // true 为关闭快速分享
        oks.setSilent(silent);

        // Held while the shared lists and last used apps are read for this panel.
        synchronized (lock) {
            if (resType == ShareUtils.TYPE_IMAGE) {
                if (allImageApps.contains(lastImageApp)) {
                    addMultiAppButton(oks, lastImageApp, content, uris, resType);
                }
            } else {
                if (allVideoApps.contains(lastVideoApp)) {
                    addMultiAppButton(oks, lastVideoApp, content, uris, resType);
                }
            }

            List<AppInfo> apps = resType == ShareUtils.TYPE_IMAGE ? allImageApps : allVideoApps;
            for (AppInfo app : apps) {
                if (resType == ShareUtils.TYPE_IMAGE && lastImageApp != null && app.launcherClassName.equals(lastImageApp.launcherClassName)
                        || (resType == ShareUtils.TYPE_VIDEO && lastVideoApp != null && app.launcherClassName.equals(lastVideoApp.launcherClassName))) {
                    continue;
                }
                // Instagram is skipped for both images and videos on Roadeyes builds.
                if (GlobalConfig.isRoadeyes() && (resType == ShareUtils.TYPE_VIDEO || resType == ShareUtils.TYPE_IMAGE) && "com.instagram.android".equalsIgnoreCase(app.pkgName))
                    continue;
                addMultiAppButton(oks, app, content, uris, resType);
            }
        }
        SdkCore.getInstance().phoneMgr.networkManager.checkNetworkAndConnect(new CapabilityBase() {
            @Override
            public boolean isSupported() {
                return false;
            }

            @Override
            public void applyLevel(int level) {
            }

            @Override
            public void applyFlags(boolean yes, boolean primary) {
                LoadingDialog.dismissAll();
                if (yes) {
                    oks.show(ShareUtils.this.context);
                } else {
                    ToastUtil.showShortRes(R.string.comm_msg_net_connected_fail);
                }
            }

            @Override
            public boolean checkSupport(boolean yes, boolean primary) {
                if (yes) {
                    oks.show(ShareUtils.this.context);
                } else {
                    Context ctx = context;
                    LoadingDialog.create(ctx, ctx.getString(R.string.comm_con_wait_internet_switch)).showTimeout(25);
                }
                return yes;
            }
        });
    }

    /**
     * Adds a button that, on tap, records a pre-share count by package prefix for videos.
     * Sport-marked videos go through the temporary H.264 file as in shareVideoCompressed;
     * everything else is shared at once. The app is then remembered for its type and a WeChat or
     * Weibo event is recorded.
     */
    private void addSingleAppButton(final OnekeyShare oks, final AppInfo appInfo, final String content, final Uri fileUri, final int resType) {
        if (appInfo != null) {
            oks.setCustomerLogo(ImageUtils.drawableToBitmap(appInfo.icon),
                    appInfo.showName, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.debug("ShareUtils", "fileUri.getPath() = " + fileUri.getPath());
                            if (resType == TYPE_VIDEO) {
                                // startsWith makes any package under these prefixes count, so
                                // com.tencent.mm variants land in the WeChat count.
                                if (appInfo.pkgName.startsWith("com.tencent.mm")) {
                                    //微信分享
                                    SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_SHARE_WECHAT_BEFORE));
                                } else if (appInfo.pkgName.startsWith("com.tencent.mobileqq")) {
                                    //QQ 分享
                                    SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_SHARE_QQ_BEFORE));
                                } else if (appInfo.pkgName.startsWith("com.sina.weibo")) {
                                    //微博分享
                                    SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_SHARE_WEIBO_BEFORE));
                                } else {
                                    //其他分享
                                    SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_SHARE_OTHER_BEFORE));
                                }
                            }
                            if (resType == TYPE_VIDEO && SportFileUtils.isMarkedSportFile(FileUtils.getFileName(fileUri.getPath()))) {
                                final String targetFile = VideoOperateService.getTempH264VideoTargetName(fileUri.getPath(), false);
                                // An existing target is shared at once; otherwise the transcode
                                // runs and the share happens from its done or failure callback.
                                if (new File(targetFile).exists()) {
                                    Uri uri = Uri.parse(VideoFile.toFileUrl(targetFile));
                                    shareToThirdPlatform(appInfo, resType, uri, content);
                                } else {
                                    VideoOperateService.getInstance(context).transcodeVideo(fileUri.getPath(), targetFile, new StatusListener() {

                                        @Override
                                        public void onStart(String taskKey) {
                                            VApplication.getInstance().mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Logger.debug("ShareUtils", "onStart");
                                                    progressDialog = LoadingDialog.create(VApplication.getInstance().currentActivity,
                                                            String.format(VApplication.getInstance().currentActivity.getString(R.string.share_video_compressing),
                                                                    ""));
                                                    progressDialog.showTimeout(600);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onCancel(String taskKey) {
                                        }

                                        @Override
                                        public void onProgress(String taskKey, final int prog, long max, long curr, Object values) {

                                        }

                                        @Override
                                        public void onFinish(String taskKey, final int err, Object results) {
                                            VApplication.getInstance().mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Logger.debug("ShareUtils", "onProgressChanged progress = " + err);
                                                    if (progressDialog != null) {
                                                        progressDialog.updateMessage(String.format(VApplication.getInstance().currentActivity.getString(R.string.share_video_compressing),
                                                                ((err <= 100 ? err : 100) + "%")));
                                                    }

                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(String taskKey, String error, String param) {

                                        }

                                        /**
                                         * 压缩完成自动分享
                                         */
                                        @Override
                                        public void onDone(String taskKey) {
                                            Logger.debug("ShareUtils", "onFinish targetFile = " + taskKey);
                                            VApplication.getInstance().mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (progressDialog != null) {
                                                        progressDialog.dismiss();
                                                    }
                                                    Uri uri = Uri.parse(VideoFile.toFileUrl(targetFile));

                                                    // Sends the transcoded file to the tapped app once
                                                    // the dialog is closed.
                                                    shareSingle(appInfo, resType, uri, content);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailure(String taskKey) {
                                            Logger.debug("ShareUtils", "onError targetFile = " + taskKey);
                                            VApplication.getInstance().mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (progressDialog != null) {
                                                        progressDialog.dismiss();
                                                    }
                                                    // On failure the original URI is shared, so the
                                                    // tapped app still opens.
                                                    shareSingle(appInfo, resType, fileUri, content);
                                                }
                                            });
                                        }

                                        @Override
                                        public boolean isEnabled() {
                                            return false;
                                        }
                                    });
                                }

                            } else {
                                shareSingle(appInfo, resType, fileUri, content);
                            }
                            // The app is remembered as soon as it is tapped, before any transcode
                            // ends, so the next panel puts it first whatever the share's outcome.
                            if (resType == ShareUtils.TYPE_IMAGE) {
                                lastImageApp = appInfo;
                            } else {
                                lastVideoApp = appInfo;
                            }

                            if (appInfo.pkgName.startsWith("com.tencent.mm")) {
                                //微信分享
                                SdkCore.getInstance().statisticMgr.recordEvent("weixinVideo");
                            } else if (appInfo.pkgName.startsWith("com.sina.weibo")) {
                                //微博分享
                                SdkCore.getInstance().statisticMgr.recordEvent("weiboVideo");
                            }
                        }
                    });
        }
    }

    /**
     * Multi-file button: no transcoding and no pre-share counts. The URIs go straight to
     * shareMultipleToApp, then the app is remembered as in the single-file button.
     */
    private void addMultiAppButton(final OnekeyShare oks, final AppInfo appInfo, final String content, final ArrayList<Uri> uris, final int resType) {
        if (appInfo != null) {
            oks.setCustomerLogo(ImageUtils.drawableToBitmap(appInfo.icon),
                    appInfo.showName, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareMultipleToApp(appInfo, resType, uris, content);
                            if (resType == ShareUtils.TYPE_IMAGE) {
                                lastImageApp = appInfo;
                            } else {
                                lastVideoApp = appInfo;
                            }

                            if (appInfo.pkgName.startsWith("com.tencent.mm")) {
                                //微信分享
                                SdkCore.getInstance().statisticMgr.recordEvent("weixinVideo");
                            } else if (appInfo.pkgName.startsWith("com.sina.weibo")) {
                                //微博分享
                                SdkCore.getInstance().statisticMgr.recordEvent("weiboVideo");
                            }
                        }
                    });
        }
    }

    //按包名前缀提高优先级后排序
    private void sortAppsByPriority(List<AppInfo> apps) {
        // Adds to each app's current priority by package prefix, then sorts in descending order.
        // com.youku adds 1000 and can also get a boost from the chain below. The else-if chain
        // gives at most one boost and tests com.tencent.mm before the wider com.tencent:
        // com.tencent.mm goes from -1 to 899, while com.tencent.mobileqq gets 599.
        for (AppInfo app : apps) {
            if (app.pkgName.startsWith("com.youku")) {
                app.priority += 1000;
            }

            if (app.pkgName.startsWith("com.tencent.mm")) {
                app.priority += 900;
            } else if (app.pkgName.startsWith("com.sina.weibo")) {
                app.priority += 800;
            } else if (app.pkgName.startsWith("com.qzone")) {
                app.priority += 700;
            } else if (app.pkgName.startsWith("com.tencent")) {
                app.priority += 600;
            } else if (app.pkgName.startsWith("com.alibaba")) {
                app.priority += 500;
            } else if (app.pkgName.startsWith("im.yixin")) {
                app.priority += 400;
            }
        }
        // Collections.sort is stable, so apps with equal priority keep the order the package
        // manager returned.
        Collections.sort(apps);
    }

    /**
     * 检测本地是否安装了 指定分享应用集合中的应用
     * @param app 分享应用
     * @return true 已安装
     */
    public boolean checkVideoAppInstalled(AppInfo app) {
        // Matches by package name only, against the unfiltered video list, and toasts when the app
        // is absent.
        boolean contains = false;
        for (AppInfo videoApp : allVideoApps) {
            if (videoApp.pkgName.equals(app.pkgName)) {
                contains = true;
                break;
            }
        }
        //本地没有该应用时提示
        if (contains == false) {
            ToastUtil.showShortRes(R.string.share_no_client);
        }
        return contains;
    }

    /**
     * 检测本地是否安装了 指定分享应用集合中的应用
     * @param app 分享应用
     * @param toast 是否提示
     * @return true 已安装
     */
    public boolean isVideoAppAvailable(AppInfo app, boolean toast) {
        // Same package-name test as checkVideoAppInstalled, with the toast shown only when asked
        // for.
        boolean contains = false;
        for (AppInfo videoApp : allVideoApps) {
            if (videoApp.pkgName.equals(app.pkgName)) {
                contains = true;
                break;
            }
        }
        //本地没有该应用时提示
        if (contains == false) {
            if(toast)
                ToastUtil.showShortRes(R.string.share_no_client);

            return false;
        }
        return true;
    }
}
