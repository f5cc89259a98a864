/*
 * Drives the on-screen controls for playing a video from a URL. It keeps the seek bar and the
 * current and total time labels in step with the player, opens the activity's current URL again
 * when playback reaches its end, and toggles an overlay of sport data. It also saves the video
 * into a local cache directory: it copies an already cached copy, keyed by the MD5 of the URL, and
 * falls back to a download dialog when none exists or the copy fails. setVideoInfo has to run
 * before bindSportData, since the stored offset is handed on when the sport data opens and is
 * otherwise 0.
 */
package com.bririrex.app.ui.player;

import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.ddsport.sportfile.SportFileUtils;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.callback.ResultCallback;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.player.PlayerException;
import com.bririrex.app.sdk.utils.Converter;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.NetworkPlayerActivity;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerMgr;
import com.bririrex.app.ui.handlerview.ddsport.SportHelper;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.DownloadDialog;

import java.io.File;
import org.videolan.libvlc.EventHandler;

public class NetworkMediaController extends PlayerMediaController {
    private TextView timeTotalView;
    private View downloadView;
    /**
     * Whether the sport data overlay is shown; set from toggleSportView's result and returned to
     * the sport view through the callback in bindSportData.
     */
    public boolean dataSwitchOn = false;
    private ImageView dataSwitchView;
    /**
     * Set only through setVideoInfo: fileName shapes the saved file's name and drives the GPX
     * copy, playbackOffset is handed to openData.
     */
    private String fileName;
    private long playbackOffset;

    public NetworkMediaController(AbsActionbarActivity context, AbsMediaPlayer player, View osdView) {
        super(context, player, osdView);
    }

    @Override
    public void setupControls() {
        // The download and data switch views get this class as listener, so their clicks reach
        // onClick below.
        seekTimeText = view.findViewById(R.id.time_current);
        timeTotalView = view.findViewById(R.id.time_total);
        dataSwitchView = view.findViewById(R.id.sport_data_switch);
        downloadView = view.findViewById(R.id.title_download);
        downloadView.setOnClickListener(this);
        dataSwitchView.setOnClickListener(this);

        fullScreenButton = view.findViewById(R.id.full_srceen_adater_img);
        fullScreenButton.setOnClickListener(this);
    }

    @Override
    protected void handleExtraMessage(Message msg) {
        switch (msg.what) {
            // On end of media the activity's URL is opened again. The bar is pinned to its maximum
            // and the elapsed label copies the total label's text, so the display reads finished.
            // The sport view is advanced, then reset.
            case EventHandler.MediaPlayerEndReached:
                onHeartbeatTick();
                progressSeekBar.setProgress(progressSeekBar.getMax());
                seekTimeText.setText(timeTotalView.getText());
                if (sportHandlerView != null) {
                    sportHandlerView.advanceProgress();
                    sportHandlerView.resetProgress();
                }
                break;
        }
    }

    @Override public void onShow() {
        // The URL is re-read from the activity each time the controls show; the download button is
        // offered only when StringUtils.isUrl accepts it.
        mediaUrl = ((NetworkPlayerActivity) activity).getVideoUrl();
        downloadView.setVisibility(StringUtils.isUrl(mediaUrl) ? View.VISIBLE : View.GONE);
        super.onShow();
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first; only the two ids below are added here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.sport_data_switch:
                if (sportHandlerView != null) {
                    // The sport view reports its new visibility, which picks the open or closed
                    // button image.
                    dataSwitchOn = sportHandlerView.toggleSportView();
                    dataSwitchView.setImageResource(
                            dataSwitchOn ? R.drawable.btn_player_sr_review_open : R.drawable.btn_player_sr_review_close);
                }
                break;
            case R.id.title_download:
                // A played video may already sit in the video cache under the MD5 of its URL; that
                // file is the first source for the copy.
                File cacheFile = new File(StoreManager.videoCacheDir + StringUtils.md5(mediaUrl));
                String fName = SportHelper.createNetworkVideoPath(mediaUrl, fileName);
                // When the decode level differs from the default, the sport suffix is stripped
                // from the target name.
                if (PhoneManager.decodeLevel != PhoneManager.defaultLevel) {
                    fName = SportFileUtils.stripSportFileSuffix(fName);
                }
                // The cast selects the getCacheDir overload taking a Device. If the target file
                // already exists, a message is shown and nothing is copied or downloaded.
                String destFile = StoreManager.getCacheDir((Device) null, 1) + fName;
                if (new File(destFile).exists()) {
                    ToastUtil.showLong(activity.getString(R.string.download_msg_video_lock_already_down));
                    return;
                }
                // The GPX track is copied only when a file name came through setVideoInfo, and
                // before the video, so it happens even if the video copy fails.
                if (fileName != null) sportHandlerView.copyGpxFile(fileName, mediaUrl);
                if (cacheFile.exists()) {
                    // A successful copy is registered with the media cache manager; a failed copy
                    // is logged and the video is fetched again from the URL.
                    if (FileUtils.copyFile(cacheFile.getAbsolutePath(), destFile)) {
                        SdkCore.getInstance().mediaCacheManager.addFile(new File(destFile), true, null);
                        ToastUtil.showLong(String.format(activity.getString(R.string.download_msg_down_success),
                                fName));
                    }else {
                        Logger.info("NetworkMediaCtrller", "copy exception, redownload again. videoPath = " + mediaUrl
                                + ", fileName = " + fName);
                        showDownloadDialog(mediaUrl, fName);
                    }
                }else {
                    showDownloadDialog(mediaUrl, fName);
                }
                break;
        }
    }

    /**
     * Downloads link into the same cache directory as onClick's copy, with progress in a dialog.
     * The parameter fileName shadows the field and is the already resolved target name.
     */
    protected void showDownloadDialog(String link, final String fileName) {
        String title = activity.getString(R.string.down_capture_progress_ing);
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(activity);
        final DownloadDialog dialog = new DownloadDialog(activity, 100, title);
        // Portrait screens get a wide, short dialog: on 1080x1920 it is 1010x480 (93.6% and 25%,
        // truncated). Landscape uses half the width and 40% of the height.
        if (dm.widthPixels < dm.heightPixels) {// 竖屏
            dialog.setLayoutSize((int) (dm.widthPixels * 0.936),
                    (int) (dm.heightPixels * 0.25));
        } else { // 横屏
            dialog.setLayoutSize((int) (dm.widthPixels * 0.5),
                    (int) (dm.heightPixels * 0.4));
        }
        dialog.callback = new DownloadDialog.OnCompleteListener() {
            // Runs on completion: shows the success message with the target name and records a
            // community video download.
            @Override public void onComplete(String err) {
                ToastUtil.showLong(
                        String.format(activity.getString(R.string.download_msg_down_success), fileName));
                recordDownloadStatistic();
            }
        };
        dialog.setMax(100);
        // The download starts only while the activity is resumed and not finishing; otherwise the
        // dialog is built but nothing is fetched.
        if (activity.isActivityResumed()) {
            if (!activity.isFinishing()) {
                String dstPath = StoreManager.getCacheDir((Device) null, 1) + fileName;
                dialog.setRetryCount(1);
                dialog.download(link, dstPath, true, null);
            }
        }
    }

    /**
     * Without this call fileName stays null, so no GPX file is copied on download, and the sport
     * data opens at offset 0.
     */
    public void setVideoInfo(String fileName, long playbackOffset) {
        this.fileName = fileName;
        this.playbackOffset = playbackOffset;
    }

    private void recordDownloadStatistic() {
        SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.COMMUNITY_DOWNLOAD_VIDEO));
    }

    /**
     * Re-reads the URL from the activity and opens it again; reached when the media end is
     * reported.
     */
    private void onHeartbeatTick() {
        mediaUrl = ((NetworkPlayerActivity) activity).getVideoUrl();
        playUrl(mediaUrl);
    }

    private void playUrl(String playUrl) {
        Logger.info("NetworkMediaCtrller", "play another url.");
        // A playing player is prepared before the new file is opened.
        if (player.isPlaying()) {
            player.prepare();
        }
        try {
            if (playUrl.startsWith("file://")) {
                player.openFile(playUrl, getSeekStep(), false);
            }else {
                File cacheFile = new File(StoreManager.videoCacheDir + StringUtils.md5(playUrl));
                if (cacheFile.exists()) {
                    player.openFile(VideoFile.toFileUrl(cacheFile.getAbsolutePath()), 2);
                }else {
                    String uri = ((NetworkPlayerActivity) activity).getPlayUrl();
                    player.openFile(uri, 1);
                }
            }
        } catch (PlayerException e) {
            Logger.error("NetworkMediaCtrller", e);
        }
        setTitleFromPath(playUrl);
    }

    /**
     * After the base refresh, and only while the user is not seeking, the total label, the bar
     * range and the current position follow the player.
     */
    @Override protected void scheduleRefresh(boolean firstTime) {
        super.scheduleRefresh(firstTime);
        if (!seeking) {
            showTime(timeTotalView, player.getDuration(), 1);
            if (player.getDuration() != progressSeekBar.getMax()) {
                progressSeekBar.setMax((int) player.getDuration());
            }
            // The position is clamped so the bar and label never pass the end: position 60120 with
            // duration 60000 shows 60000.
            long curPos = player.getPosition();
            if (curPos > player.getDuration()) {
                curPos = player.getDuration();
            }
            showTime(seekTimeText, curPos, 1);
            progressSeekBar.setProgress((int) curPos);
        }
    }

    @Override public void finishActivity(boolean hide) {
        // The callback hides the controls and finishes with result 102 when handed true. If
        // hideWithCallback itself returns true, the activity finishes at once with the same
        // result.
        if (hideWithCallback(true, new com.bririrex.app.sdk.callback.Converter() {
            @Override public Object convert(Object input) {
                if ((Boolean) input) {
                    hide(true);
                    activity.setResult(102);
                    activity.finish();
                }
                return null;
            }
        })) {
            activity.setResult(102);
            activity.finish();
        }
    }

    /**
     * Opens the sport data at the offset from setVideoInfo. The callback shows the data switch
     * button when handed true and hides it otherwise, returning the current toggle state to the
     * sport view.
     */
    public void bindSportData(SportHandlerMgr sportView, String videoPath) {
        sportHandlerView = sportView;
        sportHandlerView.openData(videoPath, null, playbackOffset, new Converter() {
            @Override public Object convert(Object input) {
                if ((Boolean) input) {
                    dataSwitchView.setVisibility(View.VISIBLE);
                }else {
                    dataSwitchView.setVisibility(View.GONE);
                }
                return dataSwitchOn;
            }
        });
    }

    @Override
    public void release() {
        // The base class releases first, then the sport view when one was bound.
        super.release();
        if (sportHandlerView !=null) {
            sportHandlerView.release();
        }
    }
}
