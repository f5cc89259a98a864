/*
 * Binds one video entry to its VVideoView and drives it through a shared VideoOperateMgr.
 * bindVideo fills in metadata, the cover and the idle overlay. Play and download clicks may first
 * show a data-usage remind dialog, then either open NetworkPlayerActivity or ask the manager to
 * play inline. The playback callbacks onPlayStarted, onProgressChanged, onPause, onPlayResumed and
 * onPlayStopped switch the overlay and the playing flag, and forward events to the
 * VideoOperateListener stored for this activity in manager.activityBeans. During inline play the
 * bean listens to FlowControlService and offers to stop on each usage report.
 */
package com.bririrex.app.ui.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.flow.FlowControlService;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.utils.ImageUrlUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.activity.NetworkPlayerActivity;
import com.bririrex.app.ui.fragment.OnRoadFramgent;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.widget.VVideoView;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.FlowRemindDialog;

public class VideoOperateBean implements FlowControlService.FlowListener {
    private static String TAG = "VideoOperateBean";
    public String videoUrl;
    public String playUrl;
    public String coverUrl;
    public String coverColor;
    public int coverWidth;
    public int coverHeight;
    /**
     * The thumbnail size used for decoding and URL sizing is half of the cover size given to
     * bindVideo.
     */
    private int coverThumbWidth;
    private int coverThumbHeight;
    public long durationMs;
    public String sportUrl;
    public boolean localOnly;
    public boolean selected;
    /**
     * True from onPlayStarted until onPause, onPlayResumed or onPlayStopped. It gates the reminder
     * in onPlayClick, the dialog in onUsedFlow, the stop in startNetworkPlayer and the restart in
     * setPlayUrl.
     */
    private boolean playing;
    /**
     * Only one dialog is kept: each new remind dialog dismisses the previous one first.
     */
    private FlowRemindDialog dialog;

    /**
     * -1 means no remind time is set, in which case isRemindDue stays false.
     */
    public long remindTime = -1L;

    boolean compressed;
    /**
     * Sent to the player activity as extra_video_not_need_sport, and stays true unless
     * setNoNeedSport changes it.
     */
    boolean noNeedSport = true;
    /**
     * Set to false in loadCover when the screen's short side is below 1080 pixels; no code here
     * sets it back to true.
     */
    public boolean highQualityCover = true;

    public VideoOperateMgr manager;
    public Activity activity;
    public VVideoView videoView;

    /**
     * Hands itself to the view via setOperateBean, and equality is decided by this same view.
     */
    public VideoOperateBean(VideoOperateMgr manager, Activity activity, VVideoView videoView) {
        this.manager = manager;
        this.activity = activity;
        this.videoView = videoView;
        videoView.setOperateBean(this);
    }

    /**
     * When nothing is playing and the file needs a usage reminder, the full-screen player opens
     * only after the dialog is confirmed. If the factory returns null, the method falls through
     * and opens the player directly.
     */
    public void onPlayClick(View view, VVideoView videoView) {
        if (!playing && SdkCore.getInstance().flowControl.needRemindForFile(videoUrl)) {
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = DialogFactory.createFlowRemindDialog(activity, false);
            if (dialog != null) {
                dialog.setConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        VideoOperateBean.this.startNetworkPlayer();
                    }
                });
                dialog.show();
                return;
            }
        }
        startNetworkPlayer();
    }

    private void startNetworkPlayer() {
        // The listener is looked up for this activity at call time, so it goes to whichever
        // listener is registered at that moment.
        VideoOperateListener operateListener = manager.activityBeans.get(activity);
        if (operateListener != null) {
            operateListener.onFullScreenOpen(activity, videoView, videoUrl);
        }
        // An inline play of this bean is stopped before the full-screen player takes over.
        if(playing){
            manager.stopBean(this);
        }
        // These extra keys are the contract with NetworkPlayerActivity, so renaming one here
        // breaks the reading side. compressed and noNeedSport come from bindVideo and
        // setNoNeedSport.
        Intent intent = new Intent(activity,NetworkPlayerActivity.class);
        intent.putExtra("extra_video_URL", videoUrl);
        intent.putExtra("extra_sport_URL", sportUrl);
        intent.putExtra("extra_sport_duration", durationMs);
        intent.putExtra("extra_video_is_compress", compressed);
        intent.putExtra("extra_video_not_need_sport", noNeedSport);
        intent.putExtra("extra_video_cover_URL", coverUrl);
        intent.putExtra("extra_video_cover_ImageAve", coverColor);
        intent.putExtra("extra_video_cover_coverW", coverWidth);
        intent.putExtra("extra_video_cover_coverH", coverHeight);
        activity.startActivity(intent);
    }

    public void setNoNeedSport(boolean noNeedSport) {
        this.noNeedSport=noNeedSport;
    }

    /**
     * Unlike onPlayClick, this checks the reminder even while playing, and a confirmation leads to
     * startDownload instead of the full-screen player.
     */
    public void onDownloadClick(View view, VVideoView videoView) {
        if (SdkCore.getInstance().flowControl.needRemindForFile(videoUrl)) {
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = DialogFactory.createFlowRemindDialog(activity, false);
            if (dialog != null) {
                dialog.setConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        VideoOperateBean.this.startDownload();
                    }
                });
                dialog.show();
                return;
            }
        }
        startDownload();
    }

    /**
     * Notifies with downloadOnly true, asks the manager to play with -1, then subscribes to flow
     * reports. showLoading is where the subscription is dropped again.
     */
    private void startDownload() {
        VideoOperateListener operateListener = manager.activityBeans.get(activity);
        if (operateListener != null) {
            operateListener.onPlayStarted(activity, videoView, videoUrl, true);
        }
        manager.playBean(this, -1L);
        SdkCore.getInstance().flowControl.addListener(this);
    }

    public void onCancelClick(View view, VVideoView videoView) {
        // Cancel pauses this bean through the manager rather than stopping it.
        manager.pauseBean(this);
    }

    /**
     * Hides the time and cover and clears the background. Without OSD the cache view stays shown
     * with no progress; with OSD the view shows the player's current state.
     */
    public void onPlayStopped() {
        videoView.timeText.setVisibility(View.GONE);
        videoView.coverImage.setVisibility(View.GONE);
        videoView.videoInfoLayout.setBackgroundResource(0);
        if (!videoView.showOsdEnabled) {
            videoView.updatePlayCacheView(true, -1);
        } else {
            videoView.setPlayerStatus(manager.getPlayer().getState());
        }
        playing = false;
        VideoOperateListener operateListener = manager.activityBeans.get(activity);
        if (operateListener != null) {
            operateListener.onPlayStopped(activity, videoView, videoUrl);
        }
    }

    /**
     * progress is a percentage: at 100 or more the cache view is hidden, and below that it shows
     * the value, so 42 shows 42.
     */
    public void onProgressChanged(int progress) {
        videoView.timeText.setVisibility(View.GONE);
        if (progress >= 100) {
            videoView.updatePlayCacheView(false, -1);
        } else {
            videoView.updatePlayCacheView(true, progress);
        }
    }

    public void onPlayStarted() {
        videoView.timeText.setVisibility(View.GONE);
        videoView.videoInfoLayout.setBackgroundResource(0);
        videoView.updatePlayCacheView(false, -1);
        playing = true;

        VideoOperateListener operateListener = manager.activityBeans.get(activity);
        if (operateListener != null) {
            // downloadOnly false separates a real playback start from the download request sent in
            // startDownload.
            operateListener.onPlayStarted(activity, videoView, videoUrl, false);
        }
    }

    /**
     * 隐藏封面
     */
    public void hideCover(){
        videoView.coverImage.setVisibility(View.GONE);
    }

    /** Paused: the bean no longer counts as playing until onPlayStarted comes again. */
    public void onPause() {
        playing = false;
    }

    /**
     * Resuming puts the loading overlay back and also clears playing. Through showLoading it also
     * stops listening to flow reports.
     */
    public void onPlayResumed() {
        showLoading(localOnly);
        playing = false;

        VideoOperateListener operateListener = manager.activityBeans.get(activity);
        if (operateListener != null) {
            operateListener.onPlayResumed(activity, videoView, videoUrl);
        }
    }

    /**
     * Restores the idle overlay and unsubscribes from FlowControlService, so usage reminders stop
     * once the bean leaves playback.
     */
    private void showLoading(boolean localOnly) {
        videoView.timeText.setVisibility(View.VISIBLE);
        videoView.videoInfoLayout.setBackgroundResource(R.drawable.content_video_bg_img);

        videoView.coverImage.setVisibility(View.VISIBLE);
        videoView.updatePlayCacheView(true, -1);
        videoView.setSurfaceViewEnable(false);
        SdkCore.getInstance().flowControl.removeListener(this);
    }

    /**
     * remindTime is compared with curTime as an absolute time. For example, remindTime 5000 is due
     * at curTime 5000 or later, and it is never due while remindTime is -1.
     */
    public boolean isRemindDue(long curTime) {
        return remindTime != -1L && curTime >= remindTime;
    }

    /**
     * The thumbnail size is computed before loadCover because the decode and URL sizing read it.
     * For example, a 1080x720 cover loads at 540x360.
     */
    public void bindVideo(String videoUrl, String sportUrl, long durationMs, int resolution, boolean compressed, String coverUrl, String coverColor, int coverWidth, int coverHeight) {
        this.videoUrl = videoUrl;
        this.durationMs = durationMs;
        this.coverUrl = coverUrl;
        this.coverColor = coverColor;
        this.coverWidth = coverWidth;
        this.coverHeight = coverHeight;
        this.coverThumbWidth = (int)(coverWidth*0.5f);
        this.coverThumbHeight = (int)(coverHeight*0.5f);
        this.compressed = compressed;
        this.sportUrl = sportUrl;
        updateVideoInfo(durationMs, resolution, compressed);
        loadCover(coverUrl, resolution);
        showLoading(true);
    }

    private void updateVideoInfo(long durationMs, int resolution, boolean compressed) {
        videoView.timeText.setText(TimeUtils.formatTime(durationMs, "mm:ss", true));
        // A resolution of 1 or below clears all quality labels. Values 2 and 3 show the label and
        // the compress text, and 4 or above also shows the HD tip.
        if (resolution > 1) {
            videoView.setResolutionTitle(VideoOperateService.getQualityLabel(resolution));
            if (resolution >= 4) {
                videoView.setHdVideoPlayTipVisiable(true);
            } else {
                videoView.setHdVideoPlayTipVisiable(false);
            }
            updateCompressTitle(compressed);
        } else {
            videoView.setResolutionTitle(null);
            videoView.setHdVideoPlayTipVisiable(false);
            videoView.setCompressTvTitle(null);
        }
    }

    private void updateCompressTitle(boolean compressed) {
        if (compressed) {
            videoView.setCompressTvTitle(activity.getResources().getString(R.string.video_compress_text));
        }else{
            videoView.setCompressTvTitle(activity.getResources().getString(R.string.video_nocompress_text));
        }
    }

    public void loadCover(String coverUrl, int resolution) {
        // An empty argument keeps the previously bound coverUrl, so the load uses the last known
        // cover.
        if(!StringUtils.isEmpty(coverUrl)) this.coverUrl=coverUrl;
        // 屏幕短边不足1080时不使用高清封面
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(activity);
        if (Math.min(metrics.widthPixels, metrics.heightPixels) < 1080) {
            highQualityCover =false;
        }
        if (StringUtils.isUrl(this.coverUrl)) {
            // URL covers go through Glide at the thumbnail size, with the average colour as
            // placeholder. Color.parseColor throws IllegalArgumentException if the resulting
            // string is not a valid colour.
            Glide.with(activity).load(ImageUrlUtils.getImgUrl(this.coverUrl,coverThumbWidth,coverThumbHeight))
                    .placeholder(new ColorDrawable(Color.parseColor("#" + OnRoadFramgent.getAveColorHex(coverColor))))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT).into(videoView.coverImage);
        } else {
            // Anything that is not a URL is treated as a local path and decoded off the main
            // thread.
            TaskExecutor.execute(new AsyncTask() {

                // The path is captured when the task is created, so showBitmap can tell whether
                // the bean was rebound to another cover in the meantime and skip the outdated
                // image.
                String path = VideoOperateBean.this.coverUrl;

                @Override
                protected Object doInBackground(Object[] params) {
                    Bitmap bitmap = null;
                    try {
                        bitmap = ImageUtils.decodeScaled(path, coverThumbWidth, coverThumbHeight);
                    } catch (OutOfMemoryError e) {
                        System.gc();
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Object o) {
                    showBitmap((Bitmap) o);
                }

                protected void showBitmap(Bitmap bitmap) {
                    if (path != null && path.equals(VideoOperateBean.this.coverUrl)) {
                        videoView.coverImage.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    /**
     * While playing, a new play URL is handed to the manager at once; otherwise it is only stored.
     */
    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
        if (playing) {
            manager.playPlay(playUrl, true);
        }
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        // The selection is the mute state; the manager applies it to the player.
        manager.setPlaybackPosition(this);
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * hashCode and equals both use only videoView, so two beans on the same view are equal; keep
     * the two methods consistent when changing either.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((videoView == null) ? 0 : videoView.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        VideoOperateBean other = (VideoOperateBean) obj;
        if (videoView == null) {
            if (other.videoView != null)
                return false;
        } else if (!videoView.equals(other.videoView))
            return false;
        return true;
    }

    @Override
    public void onUsedFlow(long curUsedFlow) {
        Logger.debug(TAG, "onRemind:" + curUsedFlow);
        // 投递到SDK的handler上执行，再显示对话框
        SdkCore.getInstance().handler.post(new NamedTask("onRemind " + curUsedFlow) {
            @Override
            public void execute() {
                if (activity != null && !activity.isFinishing() && playing) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    dialog = DialogFactory.createFlowRemindDialog(activity, true);
                    if (dialog != null) {
                        dialog.setConfirmClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setCancelClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                manager.stopBean(VideoOperateBean.this);
                            }
                        });
                        dialog.show();
                    }
                } else {
                    Logger.debug(TAG, "activity INVALID");
                }
            }
        });

    }
}
