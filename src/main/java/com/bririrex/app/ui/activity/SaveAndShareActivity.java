/*
 * Shows a finished, compressed video in a fixed 16:9 preview and offers share targets, an editor
 * and an album button. onCreate runs a fixed order: bind views and listeners, read the intent
 * extras, replace the action bar with a custom title, then size the preview and start playback
 * through VideoOperateMgr. Most share buttons put a target package and launcher class into one
 * shared AppInfo and pass the compressed file to ShareUtils. The album button sends message
 * 2162689, which this activity also listens for and answers by finishing. Pause, resume and
 * destroy are passed on to the video manager and the player.
 */
package com.bririrex.app.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ShareUtils;
import com.bririrex.app.ui.statusbar.StatusBarUtil;
import com.bririrex.app.ui.video.VideoOperateMgr;
import com.bririrex.app.ui.widget.VVideoView;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.WechatJumpDialog;

public class SaveAndShareActivity extends AbsActionbarActivity implements View.OnClickListener {

    private boolean isVideo;
    private boolean filtered;

    private String srcVideoPath; // 原始视频路径
    private String zipVideoPath; // 压缩后视频路径
    private String videoCover; // 视频封面
    private String resolution; // 视频分辨率
    private long videoDuration; // 视频时长
    /**
     * Not read here; passed on unchanged to the editor.
     */
    private boolean openSport;
    /**
     * When set, the album button is relabelled to lead back to playback.
     */
    private boolean fromPlayback = false;

    private ActionBar actionBar;
    private View customActionView;


    private VVideoView videoView;
    private ImageView onroadShare;
    private ImageView wechatShare;
    private ImageView weiboShare;
    private ImageView qqShare;
    private ImageView friendShare;
    private ImageView facebookShare;
    private ImageView twitterShare;
    private ImageView instagramShare;
    private ImageView youtubeShare;
    private ImageView moreShare;
    private Button albumButton;

    /**
     * One AppInfo reused by every share button; each click overwrites its package and launcher
     * class before use.
     */
    private ShareUtils.AppInfo shareInfo;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_save_and_share);
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.color_black_1a1c1e));
        // Listens for the same message the album button sends, so that click ends this activity
        // through onMessage; onDestroy removes the listener.
        SdkCore.getInstance().deviceMgr.register(2162689, this);
        // Views must be bound first: saveRunningTime writes to albumButton, and
        // checkAppInitialized needs the extras that saveRunningTime reads.
        onDeviceConfirmed();
        saveRunningTime();
        onSetupComplete();
        checkAppInitialized();
    }
    private void onDeviceConfirmed() {

        actionBar = getSupportActionBar();
        videoView = findViewById(R.id.sv_share_view);
        onroadShare = (ImageView)findViewById(R.id.btn_share_onroad);
        wechatShare =(ImageView) findViewById(R.id.btn_share_wechat);
        weiboShare = (ImageView)findViewById(R.id.btn_share_weibo);
        qqShare = (ImageView)findViewById(R.id.btn_share_qq);
        friendShare = (ImageView)findViewById(R.id.btn_share_friend);
        facebookShare = (ImageView)findViewById(R.id.btn_share_facebook);
        twitterShare = (ImageView)findViewById(R.id.btn_share_twitter);
        instagramShare = (ImageView)findViewById(R.id.btn_share_instagram);
        youtubeShare = (ImageView)findViewById(R.id.btn_share_youTube);
        moreShare = (ImageView)findViewById(R.id.btn_share_more);
        albumButton = findViewById(R.id.btn_go_album);

        onroadShare.setOnClickListener(this);
        wechatShare.setOnClickListener(this);
        weiboShare.setOnClickListener(this);
        qqShare.setOnClickListener(this);
        friendShare.setOnClickListener(this);
        facebookShare.setOnClickListener(this);
        twitterShare.setOnClickListener(this);
        instagramShare.setOnClickListener(this);
        youtubeShare.setOnClickListener(this);
        moreShare.setOnClickListener(this);
        albumButton.setOnClickListener(this);

        videoView.setSupportFullPlay(false);

        // The isOverseas build hides wechatShare, weiboShare, qqShare and friendShare; the others
        // stay visible.
        if(GlobalConfig.overseas){
            wechatShare.setVisibility(View.GONE);
            weiboShare.setVisibility(View.GONE);
            qqShare.setVisibility(View.GONE);
            friendShare.setVisibility(View.GONE);
        }
        if (!GlobalConfig.isOnroadShareEnabled()){
            onroadShare.setVisibility(View.GONE);
        }
    }

    /**
     * Reads every extra, with defaults of false, null or 0 when one is absent; resolution,
     * zipVideoPath, videoDuration and videoCover then drive the preview.
     */
    private void saveRunningTime() {
        shareInfo = new ShareUtils.AppInfo();
        context = this;
        isVideo = getIntent().getBooleanExtra("extra_video_flag", false);
        videoCover = getIntent().getStringExtra("extra_video_cover");
        srcVideoPath = getIntent().getStringExtra("extra_src_video_path");
        zipVideoPath = getIntent().getStringExtra("extra_zip_video_path");
        resolution = getIntent().getStringExtra("extra_video_resolution");
        filtered = getIntent().getBooleanExtra("extra_video_filtered", false);
        videoDuration = getIntent().getLongExtra("extra_video_duration", 0);
        openSport = getIntent().getBooleanExtra("extra_video_isopen_sport", false);
        fromPlayback = getIntent().getBooleanExtra("extra_is_from_playback", false);
        if(fromPlayback){
            albumButton.setText(getString(R.string.back_to_playback));
        }
    }
    @Override
    public void onSetupComplete() {
        super.onSetupComplete();
        // 自定义标题样式
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM);
        customActionView = getLayoutInflater().inflate(R.layout.share_video_custom_layout, null);
        TextView tv = (TextView) customActionView.findViewById(R.id.share_video_back_tv);
        tv.setText(R.string.comm_btn_back);
        tv = (TextView) customActionView.findViewById(R.id.edit_title);
        tv.setText(R.string.video_share_save);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        actionBar.setCustomView(customActionView, layoutParams);
        ViewParent parentToolbar = customActionView.getParent();
        // The custom view's parent is the Toolbar, whose default padding and content insets would
        // otherwise stop the layout from spanning the full width.
        if (parentToolbar instanceof Toolbar) {
            Toolbar parent = (Toolbar) parentToolbar;
            // remove the default padding
            parent.setPadding(0, 0, 0, 0);
            parent.setContentInsetsAbsolute(0, 0);
        }
        findViewById(R.id.share_video_back_ly).setOnClickListener(this);
        // INVISIBLE rather than GONE, so the hidden save area still takes its space and the title
        // stays where the layout puts it.
        findViewById(R.id.share_video_save_ly).setVisibility(View.INVISIBLE);
    }
    private void checkAppInitialized() {

        // Sizes the preview to the screen and starts playing the compressed file.
        DisplayMetrics dm = DisplayUtils.getRealDisplayMetrics(this);
        // Uses the shorter screen side, so the preview width is the same in either orientation.
        // Example: 1080 by 2340 gives a width of 1080 and a height of 1080 * 9 / 16 = 607 with
        // integer division.
        int screenWidth = Math.min(dm.widthPixels, dm.heightPixels);
        int screenHeight = screenWidth * 9 / 16;
        // Level derived from the resolution extra and passed to startVideo.
        int vwith = VideoOperateService.getResolutionLevel(resolution);
        // 设置播放控件宽高
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView
                .getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = screenHeight;
        videoView.setLayoutParams(layoutParams);

        // Registering the view with the manager lets onPause and onResume stop and resume it
        // through the activity.
        VideoOperateMgr.getInstance().addVideoView(this, videoView);

        VideoOperateMgr.getInstance().startVideo(videoView, "file://" + zipVideoPath, vwith, false, videoDuration,
                videoCover, null, screenWidth, screenHeight);


        VideoOperateMgr.getInstance().setVideoUrl(videoView, zipVideoPath, 0, -1);
        videoView.setSupportPause(true);
        videoView.setSupportFullPlay(false);
        videoView.setSurfaceViewEnable(true);
        videoView.setIsSupportSeekBar(false);
        videoView.setSupportShowOsd(false);
    }
    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_share_onroad:
                SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo
                        (StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_ONROAD));
                // The callback opens the editor whatever value success has.
                ShareUtils.shareFromActivity(this, new LoginGate.LoginCallback() {
                    @Override
                    public void onResult(boolean success) {
                        openEditor();
                    }
                });
                break;
            case R.id.btn_share_wechat:
                SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo
                        (StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_FRIEND));
                shareInfo.pkgName = "com.tencent.mm";
                shareInfo.launcherClassName = "com.tencent.mm.ui.tools.ShareImgUI";
                shareToApp(shareInfo);
                break;
            case R.id.btn_share_weibo:
                SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo
                        (StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_WEIBO));
                shareInfo.pkgName = "com.sina.weibo";
                shareInfo.launcherClassName = "com.sina.weibo.composerinde.ComposerDispatchActivity";
                shareToApp(shareInfo);
                break;
            case R.id.btn_share_qq:
                SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo
                        (StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_QQ));
                shareInfo.pkgName = "com.tencent.mobileqq";
                shareInfo.launcherClassName = "com.tencent.mobileqq.activity.JumpActivity";
                shareToApp(shareInfo);
                break;
            case R.id.btn_share_friend:
                SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo
                        (StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_FRIEND_CIRCLE));
                shareInfo.pkgName = "com.tencent.mm";
                shareInfo.launcherClassName = "com.tencent.mm.ui.LauncherUI";
                // For this button, an installed target app only opens a prompt dialog instead of
                // sharing the file; if the check fails, nothing happens.
                if(ShareUtils.getInstance().checkVideoAppInstalled(shareInfo)){
                    startVerifyPhoneActivity();
                }

                break;
            case R.id.btn_share_facebook:
                shareInfo.pkgName = "com.facebook.katana";
                shareInfo.launcherClassName = "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias";
                shareToApp(shareInfo);
                break;
            case R.id.btn_share_twitter:
                shareInfo.pkgName = "com.twitter.android";
                shareInfo.launcherClassName = "com.twitter.composer.ComposerShareActivity";
                shareToApp(shareInfo);
                break;
            case R.id.btn_share_instagram:
                shareInfo.pkgName = "com.instagram.android";
                shareInfo.launcherClassName = "com.instagram.share.common.ShareHandlerActivity";
                shareToApp(shareInfo);
                break;
            case R.id.btn_share_youTube:
                shareInfo.pkgName = "com.google.android.youtube";
                shareInfo.launcherClassName = "com.google.android.youtube.UploadIntentHandlingActivity";
                shareToApp(shareInfo);
                break;
            case R.id.btn_share_more:
                SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo
                        (StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_OTHER));
                shareMore();
                break;
            case R.id.btn_go_album:
                SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo
                        (StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_PHONE));
                // Sent with this activity as the argument; onMessage receives it and finishes the
                // activity.
                SdkCore.getInstance().deviceMgr.dispatch(2162689, this);
                break;
            case R.id.share_video_back_ly:
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * Shows a prompt whose open button launches the target app's main screen, so the user shares
     * from inside that app.
     */
    private void startVerifyPhoneActivity() {
        final WechatJumpDialog dialog = DialogFactory.createWechatDialog(context,getString(R.string.open_wechat_info_tip));
        dialog.setOpenClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent openURL = new Intent(Intent.ACTION_SEND);
                ComponentName componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                openURL.setComponent(componentName);
                // Replacing ACTION_SEND with ACTION_MAIN plus the launcher category starts the
                // app's launcher screen, with no file attached; NEW_TASK starts it in its own
                // task.
                openURL.setAction(Intent.ACTION_MAIN);
                openURL.addCategory(Intent.CATEGORY_LAUNCHER);
                openURL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(openURL);
            }
        });
        // Lets the prompt be dismissed without choosing open.
        dialog.cancelable = true;
        dialog.show();
    }
    /**
     * Passes both the file URL and the raw path of the compressed video, with an empty text
     * argument.
     */
    private void shareToApp(ShareUtils.AppInfo shareInfo) {
        Uri uri =Uri.parse(VideoFile.toFileUrl(zipVideoPath));
        ShareUtils.getInstance().shareVideoCompressed(shareInfo, ShareUtils.TYPE_VIDEO, uri,zipVideoPath,"");
    }

    /**
     * Hands the file URL and duration to ShareUtils with no target package, for the user's choice
     * of app.
     */
    private void shareMore() {
        Uri uri =Uri.parse(VideoFile.toFileUrl(zipVideoPath));
        ShareUtils.getInstance().shareWithDurationAndFlag(this, true, "",uri,
                videoDuration,ShareUtils.TYPE_VIDEO,0);
    }

    /**
     * Forwards the current extras to the editor, but forces the video flag and filtered flag to
     * true whatever this activity received.
     */
    private void openEditor() {
        Intent intent = new Intent(this,ShareEditActivity.class);
        intent.putExtra("extra_video_flag",true);
        intent.putExtra("extra_video_cover", videoCover);
        intent.putExtra("extra_src_video_path", srcVideoPath);
        intent.putExtra("extra_zip_video_path", zipVideoPath);
        intent.putExtra("extra_video_duration", videoDuration);
        intent.putExtra("extra_video_resolution", resolution);
        intent.putExtra("extra_video_filtered", true);
        intent.putExtra("extra_video_isopen_sport",openSport);
        startActivity(intent);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player after the base teardown, then stops listening for the album message.
        videoView.release();
        SdkCore.getInstance().deviceMgr.unregisterAll(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets the video manager pause the preview registered for this activity; onResume below
        // resumes it.
        VideoOperateMgr.getInstance().onActivityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        VideoOperateMgr.getInstance().onActivityResume(this);
    }


    @Override
    public boolean onMessage(int what, Object arg) {
        super.onMessage(what, arg);
        switch (what) {
            // Reached through the album button's message, or any other sender of 2162689; it
            // closes this screen.
            case 2162689:
                this.finish();
                break;
            default:
                break;

        }

        return false;
    }
}
