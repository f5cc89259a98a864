/*
 * Loads sport data for a video and keeps two SportHandlerView instances in step with playback and
 * watermark export. analyzeVideo, openData or analyzePreview resolve the data on a BackgroundTask,
 * either as SR feature info or as a GPS point list, and applyData hands it to both views and
 * starts a handler poll that reads the player position every pollDelay ms. joinWaterBitmap lays
 * out the watermark view off-screen and starts a thread that renders it into a cache keyed by
 * milliseconds, which recycleBitmaps drains as the export advances. Points can also be appended to
 * a temporary GPX file and copied into the sport directory by saveGpx. Data must be loaded
 * (dataLoaded) before polling or bitmap rendering produces frames.
 */
package com.bririrex.app.ui.handlerview.ddsport;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.ddsport.sportfile.SportFileUtils;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.track.service.GprmcUtils;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.bz.video.StatusListener;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.jni.model.output.SR_S_FEATURE_INFO;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.utils.Converter;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.ThreadUtil;
import com.bririrex.app.sdk.utils.VersionUtil;
import com.bririrex.app.sdk.utils.task.BackgroundTask;
import com.bririrex.app.ui.helper.DisplayUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 类功能描述：DDSport数据管理
 */

public class SportHandlerMgr {
    /**
     * Static, so every instance shares this one temporary file: appendGpx appends to it, saveGpx
     * copies it out and closeGpxWriter deletes it.
     */
    private static final String tempGpxPath = StoreManager.sportTmpDir + "tempSportFileUrl.gpx";
    /**
     * Cache of rendered watermark frames keyed by index * frameInterval in ms; a ConcurrentHashMap
     * because the generator thread fills it while the handler and recycleBitmaps read and remove
     * entries.
     */
    private Map<Integer, Bitmap> waterBitmaps;
    /**
     * Milliseconds between cached frames, 1000 / frameStep; with frameStep 10 it is 100.
     * startWaterBitmaps recomputes it, setFrameStep does not.
     */
    private int frameInterval;
    /**
     * Volatile because the generator thread reads these flags while other threads set them.
     */
    private volatile boolean bitmapStopped;
    private volatile boolean bitmapDone;
    /**
     * Read once when the generator thread starts, against a cache that startWaterBitmaps has just
     * emptied.
     */
    private int maxBitmapCount;
    private int bitmapIndex;
    /**
     * Answered true by handler message 1 once enough frames are cached, or false when there is no
     * watermark view.
     */
    private Converter waterCallback;
    private SportHandlerView sportView;
    private SportHandlerView waterView;
    /**
     * Number of SR entries or GPS points loaded; the last frame index the generator renders.
     */
    private int dataSize;
    /**
     * Chooses between showSrFrame (SR data) and seekNormalData (GPS list) in updateProgress and
     * createWaterBitmap.
     */
    private boolean srMode;
    /**
     * Used both as the handler polling period and as the generator thread's sleep while the cache
     * is full.
     */
    private long pollDelay;
    /**
     * Opened lazily in append mode by appendGpx and set back to null by saveGpx or closeGpxWriter.
     */
    private FileWriter gpxWriter;
    private boolean dataLoaded;
    /**
     * Last step index shown; updateProgress only moves forward past it, and resetProgress puts it
     * back to 0.
     */
    private int currentSecond;
    /**
     * Receives the bitmap that recycleBitmaps removes at the current position.
     */
    private VideoOperateService bitmapRecycler;
    /**
     * Gates the progress poll, watermark rendering and the GPX close/save paths.
     */
    private boolean gpxEnabled;
    private boolean paused;
    /**
     * Copy of the cache size, read by the generator thread to decide whether to wait.
     */
    private volatile int waterBitmapCount;
    private boolean showTrack;
    private StatusListener errorListener;
    private AbsMediaPlayer mediaPlayer;
    /**
     * Steps per second of data: 1 by default, 10 after analyzeSrFeature, or the GPX end-time value
     * after loadTrackPoints.
     */
    private int frameStep;
    /**
     * Output size of each captured bitmap, set by initSize.
     */
    private int srcWidth;
    private int srcHeight;
    private boolean keepOriginalSize;
    private int sportType;
    private String videoPath;
    private long videoDuration;
    private boolean forceReparse;
    private boolean fitLayout;

    /**
     * Sets defaults before resetState clears the generator flags and progress; frameInterval
     * starts at 1000 ms because frameStep is 1.
     */
    public SportHandlerMgr(SportHandlerView sportView, SportHandlerView waterView,
            AbsMediaPlayer mediaPlayer) {
        this.gpxEnabled = true;
        this.sportType = 0;
        this.frameStep = 1;
        this.frameInterval = 1000 / frameStep;
        this.maxBitmapCount = 10;
        this.srMode = true;
        this.pollDelay = 50;
        this.dataLoaded = false;
        this.showTrack = true;
        this.sportView = sportView;
        this.waterView = waterView;
        this.mediaPlayer = mediaPlayer;
        this.resetState();
    }

    /**
     * Has no views or player, so only the static-free helpers that need neither, such as
     * analyzeSrFeature, are usable on it.
     */
    public SportHandlerMgr() {
        this.gpxEnabled = true;
        this.sportType = 0;
        this.frameStep = 1;
        this.frameInterval = 1000 / frameStep;
        this.maxBitmapCount = 10;
        this.srMode = true;
        this.pollDelay = 50;
        this.dataLoaded = false;
        this.showTrack = true;
    }

    public void setDuration(long duration) {
        this.videoDuration = duration;
    }

    public void setForceReparse(boolean force) {
        this.forceReparse = force;
    }

    public void setErrorListener(StatusListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setFitLayout(boolean fitLayout) {
        this.fitLayout = fitLayout;
    }

    private void resetState() {
        this.bitmapStopped = false;
        this.bitmapDone = false;
        this.currentSecond = 0;
    }

    /**
     * The watermark view is only updated inside the sportView null check, so without a sportView
     * neither view changes.
     */
    public void setSportType(int type) {
        this.sportType = type;
        if (sportView != null) {
            sportView.setSportType(type);
            if (waterView != null) {
                waterView.setSportType(type);
            }
        }
    }

    public void setKeepOriginalSize(boolean originalSize) {
        this.keepOriginalSize = originalSize;
    }

    private WeakHandler<SportHandlerMgr> handler = new WeakHandler<SportHandlerMgr>(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 waits for cached watermark frames; message 131074 drives the playback
            // progress poll.
            switch (msg.what) {
                case 1:
                    // Drops duplicates so only one wait chain is pending at a time.
                    handler.removeMessages(1);
                    // Reports ready once five frames are cached or the generator has finished,
                    // whichever comes first; otherwise checks again in pollDelay ms.
                    if (waterBitmaps.size() >= 5 || bitmapDone) {
                        waterCallback.convert(true);
                    } else {
                        handler.sendEmptyMessageDelayed(1, pollDelay);
                    }
                    break;
                case 131074:
                    if (mediaPlayer == null) {
                        Logger.info("SportHandlerMgr", "mediaPlayerLib == null");
                        break;
                    }
                    if (dataLoaded && dataLoaded) {
                        // Position is only applied while the player has not reached its end state,
                        // but the poll keeps running either way.
                        if (mediaPlayer.getState() != AbsMediaPlayer.PlayerState.PLAYER_END){
                            updateProgress(mediaPlayer.getPosition());
                        }
                    }
                    // 正常状态继续刷新
                    if (!paused) {
                        // Each pass reposts itself while not paused; pausePlayback,
                        // setGpxEnabled(false) and release end the chain.
                        handler.sendEmptyMessageDelayed(131074, pollDelay);
                    }
                    break;
            }
        }
    };

    /**
     * Resolves the sport data off the main thread and reports through callback: false for an empty
     * path or no data, true immediately if data is already loaded, without reloading it.
     */
    public void analyzeVideo(final String videoPath, final String gpxPath, long duration,
            final Converter callback) {
        if (StringUtils.isEmpty(videoPath)) {
            Logger.error("SportHandlerMgr",
                    "initData faile:" + videoDuration + " " + videoPath + " " + gpxPath);
            callback.convert(false);
            return;
        }
        if (dataLoaded) {
            callback.convert(true);
            return;
        }
        this.videoPath = videoPath;
        // A zero duration keeps the previously set videoDuration.
        if (0 != duration) {
            videoDuration = duration;
        }
        new BackgroundTask<Object, Object>() {
            @Override
            protected Object doInBackground(Object arg) {
                Object info = null;

                // A negative status means no usable data, giving a null result and a false
                // callback.
                int type = SportHelper.queryDataStatus(videoPath, forceReparse);
                Logger.info("SportHandlerMgr", "startAnlyData = " + type + " videoPath:"
                        + videoPath + " " + forceReparse + " gpxPath:" + gpxPath);
                if (type < 0) {
                    return info;
                }

                gpxEnabled = true;
                // The duration is needed before loading because loadTrackPoints resamples the GPS
                // points against it.
                if (videoDuration == 0) {
                    videoDuration = VideoOperateService.getVideoDuration(videoPath);
                }
                // Types 0, 4 and 8 load GPS points and 1, 5 and 7 load SR features; 8 and 7 pass
                // true to read the data from the video itself. Any other non-negative type leaves
                // info null.
                if (type == 0 || type == 4 || type == 8) {
                    info = loadTrackPoints(videoPath, SportHelper.getSportFilePath(videoPath),
                            type == 8);
                } else if (type == 1 || type == 5 || type == 7) {
                    info = analyzeSrFeature(videoPath, SportHelper.getSportFilePath(videoPath),
                            type == 7);
                }
                return info;
            }

            @Override
            protected void onPostExecute(Object result) {
            	Logger.info("SportHandlerMgr", "startAnlyData " + result);
                if (result == null || sportView == null) {
                    callback.convert(false);
                } else {
                    // The callback's return value decides visibility; a null return counts as
                    // visible.
                    Object possible = callback.convert(true);
                    boolean show = (Boolean) (possible == null ? true : possible);
                    if (show) {
                        sportView.setVisibility(View.VISIBLE);
                    } else {
                        sportView.setVisibility(View.INVISIBLE);
                    }
                    // The start time of the data is parsed from the sport file key built from the
                    // video path.
                    long fileTime = SportFileUtils.parseFileTime(SportFileUtils
                            .buildSportFileKey(videoPath));
                    applyData(result, videoPath, fileTime);
                }
            }
        };
    }

    /**
     * Always analyses SR data, stored under the track directory by a hash of the device's bssid,
     * then shows it and starts polling.
     */
    public void analyzePreview(final Device device, final String videoPath, final long duration,
            final boolean isSr, final Converter callback) {
        if (StringUtils.isEmpty(videoPath)) {
            Logger.error("SportHandlerMgr", "initData faile:" + videoPath);
            callback.convert(false);
            return;
        }

        new BackgroundTask<Object, Object>() {
            @Override
            protected Object doInBackground(Object arg) {
                return analyzeSrFeature(videoPath, StoreManager.appTrackDir
                        + FileUtils.hashName(device.bssid), isSr);
            }

            @Override
            protected void onPostExecute(Object result) {
                Logger.info("SportHandlerMgr",
                        "AnalysisSrDataPreview --> " + (result != null));
                if (result == null || sportView == null) {
                    callback.convert(false);
                } else {
                    boolean show = (Boolean) callback.convert(true);
                    if (show) {
                        sportView.setVisibility(View.VISIBLE);
                    } else {
                        sportView.setVisibility(View.INVISIBLE);
                    }
                    long fileTime = 0;
                    // A positive duration argument is used as the file time passed to the views;
                    // otherwise it is parsed from the file key.
                    if (duration > 0) {
                        fileTime = duration;
                    } else {
                        fileTime = SportFileUtils.parseFileTime(SportFileUtils
                                .buildSportFileKey(videoPath));
                    }
                    applyData(result, videoPath, fileTime);
                    // Re-enables polling and restarts it even if gpxEnabled had been turned off.
                    gpxEnabled = true;
                    dataLoaded = true;
                    restartPlayback();
                }
            }
        };
    }

    /**
     * Uses local data when SportHelper reports a non-negative type and otherwise goes through
     * unpackAndAnalyze; videoDuration is overwritten here even when duration is 0.
     */
    public void openData(final String videoPath, final String gpxPath, long duration,
            final Converter callback) {
        if (StringUtils.isEmpty(videoPath)) {
            callback.convert(false);
            return;
        }

        videoDuration = duration;
        int type = SportHelper.getLocalDataType(videoPath);
        if (type >= 0) {
            analyzeVideo(videoPath, gpxPath, duration, callback);
        } else {
            unpackAndAnalyze(videoPath, gpxPath, callback);
        }
    }

    /**
     * Builds sport data for a cropped video from its source's sport file. An "sr_" file is
     * re-analysed with step 10 for the new path; a "normal_" file is re-read against the video,
     * keeps its GPS end time and is saved under a name built from the new path. Other names do
     * nothing.
     */
    public static void analyzeCropVideo(String oldPath, String newPath, VideoFile video) {
        String sportPath = SportHelper.getSportFilePath(oldPath);
        Logger.info("SportHandlerMgr", "AnalysisCropVideo srcVideoPath:" + oldPath
                + " saveNamePath:" + newPath + " sportPath:" + sportPath);
        if (StringUtils.isEmpty(sportPath) || !new File(sportPath).exists()) {
            return;
        }

        if (FileUtils.getFileName(sportPath).contains("sr_")) {
            SportHelper.analyzeSrFeature(newPath, sportPath, true, 10);
        } else if (FileUtils.getFileName(sportPath).contains("normal_")) {
            List<GpsRmcInfo> gps = SportHelper.analyzeNormalData(sportPath, video);
            int interval = SportHelper.getGpsEndTime(sportPath);
            String sportFilePath = StoreManager.sportDir + SportHelper.createSportFileName(0, newPath);
            SportHelper.saveSportData(sportFilePath, gps, interval);
        }
    }

    /**
     * The runtime type of info selects the mode; an object of neither type still marks data as
     * loaded but leaves dataSize and both views unchanged.
     */
    private void applyData(Object info, String videoPath, long fileTime) {
        if (info instanceof SR_S_FEATURE_INFO) {
            SR_S_FEATURE_INFO srInfo = (SR_S_FEATURE_INFO) info;
            dataSize = srInfo.length;
            sportView.setSrData(srInfo, fileTime);
            if (waterView != null) {
                waterView.setSrData(srInfo, fileTime);
            }
            srMode = true;
        } else if (info instanceof List) {
            List<GpsRmcInfo> rmcInfos = (List<GpsRmcInfo>) info;
            dataSize = rmcInfos.size();
            sportView.setNormalData(rmcInfos);
            if (waterView != null) {
                waterView.setNormalData(rmcInfos);
            }
            srMode = false;
        }
        dataLoaded = true;
        restartPlayback();
    }

    /**
     * Removing pending polls first keeps a single poll chain, so repeated calls do not multiply
     * the polling rate.
     */
    private void restartPlayback() {
        paused = false;
        handler.removeMessages(131074);
        if (gpxEnabled && dataLoaded) {
            handler.sendEmptyMessage(131074);
        }
    }

    public void setShowTrack(boolean show) {
        this.showTrack = show;
    }

    public void setNeedShowTrack(boolean need) {
        sportView.setNeedShowTrack(need);
    }

    /**
     * Clearing videoDuration makes updateProgress read it from the player on the next poll.
     */
    public void reset(long createTime) {
        if (sportView != null) {
            sportView.clearTrackData();
            sportView.setCreateTime(createTime);
        }
        if (waterView != null) {
            waterView.clearTrackData();
            waterView.setCreateTime(createTime);
        }
        videoDuration = 0;
    }

    /**
     * Setting the flag ends the generator loop at its next check, before the cache is emptied.
     */
    public void clearBitmaps() {
        bitmapStopped = true;
        if (waterBitmaps != null) {
            waterBitmaps.clear();
        }
    }

    /**
     * Stops rendering, clears both views' pending work and the handler, and marks data unloaded,
     * so analyzeVideo will load again; closing the GPX writer last also deletes the temporary
     * file.
     */
    public void release() {
        this.bitmapStopped = true;
        if (waterBitmaps != null) {
            waterBitmaps.clear();
        }
        if (sportView != null) {
            sportView.cancelPendingMessages();
        }
        if (waterView != null) {
            waterView.hideTotalPanel();
            waterView.cancelPendingMessages();
        }
        waterBitmapCount = 0;
        bitmapIndex = 0;
        handler.clearMessages();
        dataLoaded = false;
        closeGpxWriter();
    }

    /**
     * Does nothing when gpxEnabled is false; otherwise deletes the temporary file with any points
     * not yet saved.
     */
    public void closeGpxWriter() {
        if (gpxWriter != null && gpxEnabled) {
            IoUtils.close(gpxWriter);
            gpxWriter = null;
            FileUtils.deleteFile(tempGpxPath);
        }
    }

    private void updateProgress(long progress) {
        // Converts playback ms into a step index: with frameStep 10, 2350 ms / 100 gives 23; with
        // frameStep 1, 2350 / 1000 gives 2.
        int seconds = (int) (progress / (1000 / frameStep));
        if (!dataLoaded || sportView == null) {
            return;
        }
        // A position of 0 resets the views and currentSecond, so replaying from the start shows
        // frames again.
        if (progress == 0) {
            resetProgress();
        }

        if (videoDuration == 0) {
            videoDuration = mediaPlayer.getDuration();
        }
        // Only a step beyond currentSecond is drawn, so the same step is not redrawn on every 50
        // ms poll and backward seeks show nothing new until progress returns to 0.
        if (seconds <= currentSecond || paused) {
            return;
        }

        sportView.setVideoDuration(videoDuration);
        currentSecond = seconds;
        if (srMode) {
            sportView.showSrFrame(currentSecond);
            // Shows the total panel within about 2 s of the end: for a 60000 ms video, progress
            // from 58000 up to 61999 qualifies.
            if (showTrack && (videoDuration > 0) && (progress + 2000 >= videoDuration)
                    && (progress - 2000 < videoDuration)) {
                sportView.showTotalPanel();
            }
        } else {
            sportView.seekNormalData(currentSecond, frameStep);
        }
    }

    /**
     * Without a sportView, or when forceSave is set, the point goes to the temporary GPX file;
     * otherwise it is only drawn live. An IOException is printed and the point is not written.
     */
    public void appendGpx(GpsRmcInfo info, boolean forceSave) {
        if (info == null) {
            return;
        }

        Logger.info("SportHandlerMgr", "updateCropVideoNormal:" + info.toString());
        if (sportView == null || forceSave) {
            try {
                if (gpxWriter == null) {
                    gpxWriter = new FileWriter(tempGpxPath, true);
                }
                SportHelper.writeTrackData(gpxWriter, info);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            sportView.showNormalPoint(info);
        }
    }

    public void saveGpx(String videoPath) {
        if (gpxWriter != null && gpxEnabled) {
            try {
                // Writes frameStep as the end record before closing, the same value
                // loadTrackPoints later reads back with getGpsEndTime.
                SportHelper.writeGpsEndTime(gpxWriter, frameStep);
            } catch (IOException e1) {
                IoUtils.close(gpxWriter);
                closeGpxWriter();
            } finally {
                IoUtils.close(gpxWriter);
                gpxWriter = null;
            }
            // The saved name is built with type 0, the same type analyzeCropVideo uses for its
            // "normal_" output.
            String savePath = StoreManager.sportDir + SportHelper.createSportFileName(0, videoPath);
            Logger.info("SportHandlerMgr", "savePath=" + savePath);
            SportHelper.copySportFile(tempGpxPath, savePath);
        }
    }

    /**
     * Clears the views and restarts polling from step 0.
     */
    public void resetProgress() {
        currentSecond = 0;
        if (sportView != null) {
            sportView.resetAll();
        }
        restartPlayback();
    }

    /**
     * Removing the pending poll ends the chain, and updateProgress also ignores positions while
     * paused.
     */
    public void pausePlayback() {
        paused = true;
        handler.removeMessages(131074);
    }

    /**
     * Draws the SR frame after currentSecond without storing it, so the next poll still advances
     * normally; for a 59999 ms video it stops once currentSecond reaches 59.
     */
    public void advanceProgress() {
        if (dataLoaded && sportView != null && currentSecond < videoDuration / 1000) {
            sportView.showSrFrame(currentSecond + 1);
        }
    }

    /**
     * Returns true when the view ends up visible; hiding uses GONE, not INVISIBLE as the analyse
     * callbacks do.
     */
    public boolean toggleSportView() {
        boolean show = false;
        if (sportView.getVisibility() == View.VISIBLE) {
            sportView.setVisibility(View.GONE);
            show = false;
        } else {
            sportView.setVisibility(View.VISIBLE);
            show = true;
        }
        return show;
    }

    /**
     * The view is measured and laid out at its current size so it can be drawn to bitmaps, and its
     * total panel is hidden so createWaterBitmap alone decides when it appears.
     */
    private void startWaterBitmaps() {
        if (waterView == null) {
            Logger.warn("SportHandlerMgr", "null==waterView");
            waterCallback.convert(false);
            return;
        }
        if (waterBitmaps == null) {
            waterBitmaps = new ConcurrentHashMap<Integer, Bitmap>();
        } else {
            waterBitmaps.clear();
        }
        // Must run before rendering because cacheWaterBitmap captures at srcWidth by srcHeight.
        initSize(videoPath);

        waterBitmapCount = 0;
        bitmapIndex = 0;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(waterView.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(waterView.getHeight(), View.MeasureSpec.EXACTLY);
        waterView.measure(widthSpec, heightSpec);
        waterView.layout(0, 0, waterView.getMeasuredWidth(), waterView.getMeasuredHeight());
        waterView.hideTotalPanel();

        bitmapStopped = false;
        bitmapDone = false;
        frameInterval = 1000 / frameStep;
        new NamedTask("create_water_bitmap_thread") {
            @Override
            public void execute() {
                // The cache was just emptied, so this is true and the loop runs until
                // bitmapStopped is set by createWaterBitmap, clearBitmaps or release.
                boolean continued = waterBitmaps.size() < maxBitmapCount;
                while (!bitmapStopped && continued) {
                    // wait until the cached bitmaps are consumed
                    if (waterBitmapCount >= 10) {
                        // Waits while ten or more frames are cached; recycleBitmaps lowers the
                        // count as frames are consumed.
                        ThreadUtil.sleep(pollDelay);
                        continue;
                    }
                    createWaterBitmap(bitmapIndex);
                    bitmapIndex++;
                }
            }
        }.submit();
        // The first readiness check runs after 150 ms, three polling periods, to give the thread
        // time to render.
        handler.sendEmptyMessageDelayed(1, pollDelay * 3);
    }

    /**
     * With no path the view's own size is used; otherwise the video's metadata size is read.
     */
    private void initSize(String videoPath) {
        if (videoPath == null) {
            srcWidth = waterView.getWidth();
            srcHeight = waterView.getHeight();
        } else {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(videoPath);
                srcWidth = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                srcHeight = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                Logger.info("SportHandlerMgr", "srcWidth：" + srcWidth + " srcHeight" + srcHeight);
            } catch (Exception ex) {
                Logger.warn("SportHandlerMgr", "srcWidth Exception");
                if (errorListener != null) {
                    errorListener.onError(videoPath, "video size", ex.getMessage());
                }
                // On failure the previous srcWidth and srcHeight stay, and clamping and layout
                // fitting are skipped.
                return;
            } finally {
                try {
                    mmr.release();
                } catch (Exception ex) {
                    Logger.warn("SportHandlerMgr", "retriever release Exception");
                }
            }
        }
        // Each side is clamped separately: 3840x2160 becomes 1920x1080, but a portrait 1080x1920
        // becomes 1080x1080.
        int maxWidth = Math.min(srcWidth, 1920);
        int maxHeight = Math.min(srcHeight, 1080);
        if (!keepOriginalSize) {
            srcWidth = maxWidth;
            srcHeight = maxHeight;
        }

        if (fitLayout) {
            // The view is only resized when the navigation bar measures more than 10.
            int height = DisplayUtils.getNavigationBarSize(SdkCore.getInstance().context, true);
            if (height > 10) {
                DisplayMetrics dm = DisplayUtils.getDisplayMetrics(SdkCore.getInstance().context);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) waterView.getLayoutParams();
                layoutParams.width = waterView.getWidth();
                // Keeps the screen's aspect ratio at the view's current width: a 1080-wide view on
                // a 1080x2340 screen gets height 2340.
                layoutParams.height = waterView.getWidth() * dm.heightPixels / dm.widthPixels;
                if (PhoneManager.enabled) {
                    layoutParams.height = dm.heightPixels;
                    // Here the height is the full screen height and the width follows 16:9, so
                    // 1080 gives 1920; the difference from the current width is given to
                    // setRightLayout.
                    layoutParams.width = layoutParams.height * 16 / 9;
                    waterView.setRightLayout(waterView.getWidth() - layoutParams.width);
                } else {
                    waterView.setRightLayout(height);
                }
                waterView.setLayoutParams(layoutParams);
                waterView.setFixationView(false);
                waterView.setViewWidthAndHight(layoutParams.width, layoutParams.height);
                waterView.setFixationView(true);
            }
        }
    }

    /**
     * The callback is stored before the null check; with gpxEnabled false it is answered false and
     * nothing is rendered.
     */
    public void joinWaterBitmap(Converter callback) {

    	this.waterCallback = callback;
        if (callback == null) {
            Logger.info("SportHandlerMgr", "joinWaterBitmap callBack is null");
            return;
        }
        if (!gpxEnabled) {
            callback.convert(false);
            return;
        }

        startWaterBitmaps();
    }

    /**
     * Disabling stops the poll at once; enabling does not restart it, which restartPlayback does
     * on the next data load or resetProgress.
     */
    public void setGpxEnabled(boolean enabled) {
        this.gpxEnabled = enabled;
        if (!gpxEnabled) {
            handler.removeMessages(131074);
        }
    }

    /**
     * Runs on the generator thread: draws the frame for index into the watermark view, then
     * captures it; past the data it marks rendering done.
     */
    private void createWaterBitmap(int index) {
        if (waterView == null) {
            Logger.severe("SportHandlerMgr", "createWaterBitmap fail,waterView == null");
            bitmapDone = true;
            bitmapStopped = true;
            return;
        }

        // With no data one bitmap is still cached at key 0, so a waiting consumer receives a
        // frame.
        if (dataSize == 0 || waterView == null) {
            bitmapDone = true;
            bitmapStopped = true;
            cacheWaterBitmap(0);
            Logger.severe("SportHandlerMgr", "createWaterBitmap fail, dataSizes == 0");
            return;
        }

        // The bound is inclusive, so indexes 0 to dataSize give dataSize + 1 frames.
        if (index <= dataSize && !bitmapStopped) {
            waterView.setVideoDuration(videoDuration);
            if (srMode) {
                waterView.showSrFrame(index);
                // Shows the total panel near the end: with frameStep 10 and dataSize 600, index
                // 580 gives 58 + 2 >= 60.
                if (videoDuration > 0 && index / frameStep + 2 >= dataSize / frameStep) {
                    waterView.showTotalPanel();
                }
            } else {
                waterView.seekNormalData(index, frameStep);
            }
            cacheWaterBitmap(index);
        } else {
            bitmapDone = true;
            bitmapStopped = true;
        }
    }

    private void cacheWaterBitmap(int index) {
        // A null capture is skipped, leaving no entry for that index.
        Bitmap bitmap = MapUtils.captureViewBitmap(waterView, srcWidth, srcHeight, errorListener);

        if (bitmap == null) {
            Logger.info("SportHandlerMgr", "null == bitmap：" + index);
            return;
        }
        // Key is the frame's ms position: with frameInterval 100, index 23 is stored at 2300.
        waterBitmaps.put(index * frameInterval, bitmap);
        waterBitmapCount = waterBitmaps.size();
        Logger.info("SportHandlerMgr", "waterBitmapSize:" + waterBitmapCount + " index:"
                + index + " key:" + (index * frameInterval) + " dataSizes:" + dataSize);
    }

    /**
     * Rounds curr down to a frame key modulo max: with frameInterval 100, curr 2350 and max 60000,
     * s is 2300. That entry goes to the recycler and earlier ones are removed without it.
     */
    public void recycleBitmaps(long curr, long max) {
        if (waterBitmaps == null) {
            return;
        }
        int maxKey = 0;
        for (Map.Entry<Integer, Bitmap> entry : waterBitmaps.entrySet()) {
            int key = entry.getKey();
            long s = curr / frameInterval * frameInterval % max;
            if (maxKey <= key) {
                maxKey = key;
            }

            // When s is 0, at the start or when curr is a multiple of max, every key up to curr is
            // handed to the recycler instead.
            if (key == s || (s == 0 && curr >= key)) {
                // Removing while iterating is allowed because ConcurrentHashMap iterators are
                // weakly consistent.
                Bitmap bm = waterBitmaps.remove(key);
                if (bitmapRecycler != null) {
                    bitmapRecycler.addBitmap(bm);
                }
            } else if (key < s) {
                waterBitmaps.remove(key);
            }
            // Updating the count lets the waiting generator thread resume once it falls below ten.
            waterBitmapCount = waterBitmaps.size();
        }
    }

    public void setBitmapRecycler(VideoOperateService recycler) {
        this.bitmapRecycler = recycler;
    }

    /**
     * frameInterval is not updated here; startWaterBitmaps recomputes it from this value.
     */
    public void setFrameStep(int frameStep) {
        this.frameStep = frameStep;
    }

    private void unpackAndAnalyze(final String videoPath, final String gpxPath,
            final Converter callback) {
        // The local copy lives in the temporary directory under the file name taken from gpxPath.
        final String filePath = StoreManager.sportTmpDir + FileUtils.getFileName(gpxPath);
        final File file = new File(filePath);
        // A tar already present in the temporary directory is extracted and analysed as a
        // downloaded one is, which answers the callback; the download below then does not run.
        if (file.exists()) {
            boolean ok = VersionUtil.unTar(filePath, StoreManager.sportTmpDir, true);
            if (!ok) {
                FileUtils.deleteFile(filePath);
                Logger.error("SportHandlerMgr", filePath + " unTar fail. delete it.");
                callback.convert(false);
                return;
            }

            analyzeVideo(videoPath, filePath, 0, callback);
            return;
        } else if (StringUtils.isEmpty(gpxPath)) {
            callback.convert(false);
            return;
        }
        // When SportHelper calls back, analyzeVideo runs on the local copy whatever object it
        // passes; its outcome reaches the caller only through callback.
        SportHelper.analyzeSportFile(gpxPath, file, new Converter() {
            @Override
            public Object convert(Object object) {
                analyzeVideo(videoPath, filePath, 0, callback);
                return false;
            }
        });
    }

    /**
     * Copies the temporary "sr_" file for the key built from gpxPath into the sport directory, or
     * the "normal_" file when no "sr_" file exists; with neither nothing is copied.
     */
    public void copyGpxFile(String videoPath, String gpxPath) {
        String name = SportFileUtils.buildSportFileKey(gpxPath);
        File srFile = new File(StoreManager.sportTmpDir + "sr_" + name + ".gpx");
        if (srFile.exists()) {
            String savePath = StoreManager.sportDir + "sr_" + name + ".gpx";
            SportHelper.copySportFile(StoreManager.sportTmpDir + "sr_" + name + ".gpx", savePath);
        } else {
            File normalFile = new File(StoreManager.sportTmpDir + "normal_" + name + ".gpx");
            if (normalFile.exists()) {
                String savePath = StoreManager.sportDir + "normal_" + name + ".gpx";
                SportHelper.copySportFile(StoreManager.sportTmpDir + "normal_" + name + ".gpx",
                        savePath);
            }
        }
    }

    /**
     * With isSupport the points are exported from the video itself. Otherwise frameStep is set
     * from the GPX end time and the points, loaded between the file time and videoDuration, are
     * resampled at that step; an empty gpxPath gives null, so analyzeVideo reports false.
     */
    private List<GpsRmcInfo> loadTrackPoints(String videoPath, String gpxPath, boolean isSupport) {
        List<GpsRmcInfo> normal = null;
        if (isSupport) {
            normal = SportHelper.exportTrackData(videoPath);
        } else {
            if (!StringUtils.isEmpty(gpxPath)) {
                frameStep = SportHelper.getGpsEndTime(gpxPath);
                long fileTime = SportFileUtils.parseFileTime(SportFileUtils.buildSportFileKey(videoPath));
                List<GpsRmcInfo> rawGps = SportHelper.loadTrackPoints(gpxPath, fileTime, videoDuration);
                normal = GprmcUtils.resampleGpsByInterval(rawGps, fileTime, videoDuration, frameStep);
            }
        }
        return normal;
    }

    /**
     * Sets frameStep to 10 before analysing, so SR data is indexed in tenths of a second and
     * updateProgress divides positions by 100 ms.
     */
    public SR_S_FEATURE_INFO analyzeSrFeature(String videoPath, String savePath, boolean isSupport) {
        setFrameStep(10);
        int step = frameStep;
        SR_S_FEATURE_INFO srInfo = SportHelper.analyzeSrFeature(videoPath, savePath, isSupport, step);
        return srInfo;
    }
}
