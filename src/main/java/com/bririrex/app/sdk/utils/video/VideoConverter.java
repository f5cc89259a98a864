/*
 * Grabs frames from local video files and re-encodes videos through two kinds of transcoding job.
 * extractThumbnail saves one frame as a JPEG, getThumbnails samples frames at a fixed step, and
 * getVideoFrame hands off to MediaHelper. The convertVideo*, mixAudioTrack*, addOverlayVideo and
 * convertVideoWithOverlay methods differ only in the mixer type and overlay flag they pass to
 * convertWithAudioType, which drives an OverlayTranscoder, or to convertWithTranscoder, which
 * drives a VideoLogSwitch. Both probe the source, replace unreadable values with defaults, cap the
 * bit rate through getTargetBitRate and clamp size and frame rate, while convertVideoSimple keeps
 * the probed values. The shared singleton holds the latest job of each kind in a field: starting a
 * job stops the previous one of its kind, and releaseTranscoder, releaseAll and setOverlayBitmap
 * act on whichever job is held.
 */
package com.bririrex.app.sdk.utils.video;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.video.media.MediaHelper;
import com.bririrex.app.sdk.utils.video.media.OverlayTranscoder;
import com.bririrex.app.sdk.utils.video.media.VideoClip;
import com.bririrex.app.sdk.utils.video.media.VideoLogSwitch;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频图像转换相关封装。
 */
public class VideoConverter {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile VideoConverter instance;
    /**
     * The VideoLogSwitch job started by convertWithTranscoder or convertVideoSimple. A new call
     * stops whatever is still held here before replacing it, and runTranscode clears it when that
     * same job finishes.
     */
    private VideoLogSwitch transcoder;
    /**
     * The latest OverlayTranscoder built by convertWithAudioType. It is kept after transcoding
     * returns so that setOverlayBitmap and releaseAll can still reach it, and it is stopped only
     * when the next convertWithAudioType call replaces it or when releaseAll runs.
     */
    private OverlayTranscoder overlayTranscoder;
    /**
     * Key-frame interval that convertWithAudioType hands to the OverlayTranscoder. The
     * VideoLogSwitch paths pass a literal 1 and only include this field in their log line.
     */
    private int outputIFrameInterval = 1;
    private static String TAG = "VideoMcLib";

    /**
     * getThumbnails calls this once per sampled time, inside its loop, with the same bitmap it
     * stores in the returned list, and that bitmap is null when the retriever decoded no frame.
     */
    public interface ThumbnailListener {
        void onFrame(Bitmap thumbnail);
    }

    /**
     * Lazily creates the single shared instance. The second null check inside the lock stops two
     * threads that both saw null from each building one.
     */
    public static VideoConverter getInstance(){
        if(instance == null){
            synchronized (VideoConverter.class){
                if(instance == null){
                    instance = new VideoConverter();
                }
            }
        }
        return instance;
    }

    /**
     * 从视频中得到一帧图像，并保存到文件中
     *
     * @param videoPath   视频文件路径
     * @param imgFilePath 图像文件保存路径
     * @param seconds     帧的时间（单位：微秒），超过视频时长时取视频末尾
     * @return 0 成功，-3 取帧失败，-6 异常
     */
    public static int extractThumbnail(String videoPath, String imgFilePath, long seconds) {
        // 获取视频指定时间的帧图片
        Bitmap bitmap = null;
        // Declared outside the try so that the finally block can close it. It is still null on the
        // -3 path and on any failure before the file is opened.
        BufferedOutputStream outputStream = null;
        Logger.debug(TAG,"getImgFromVideo--> inputFile "+videoPath);
        // The path is wrapped as a file URI for MediaHelper, and getPath turns it back into a
        // plain path for the retriever.
        Uri input = Uri.parse("file://" + videoPath);
        long startTime = System.currentTimeMillis();
        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(input.getPath());
            int videoDuration = MediaHelper.getDuration(input);
            // The duration is multiplied by 1000 because it is taken as milliseconds while the
            // requested time is in microseconds. For example, a 10000 ms video asked for
            // 15,000,000 µs is read at 10,000,000 µs, its last instant.
            long duration = seconds > videoDuration * 1000L ? videoDuration * 1000L : seconds;
            bitmap = mmr.getFrameAtTime(duration);
            // A missing frame and an already recycled one both give -3. The finally block still
            // recycles a non-null bitmap on this path.
            if (bitmap == null || bitmap.isRecycled()) {
                Logger.debug(TAG,"GetThumbnailFromVideo faild<---end:cost:" + (System.currentTimeMillis() - startTime));
                return -3;
            } else {

                // 如果文件不存在，则创建文件
                File file = new File(imgFilePath);
                // FileOutputStream creates the file or truncates an existing one. If it cannot be
                // opened, it throws and the method returns -6.
                outputStream = new BufferedOutputStream(new FileOutputStream(file));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                Logger.debug(TAG,"GetThumbnailFromVideo ok<---end:cost:" + (System.currentTimeMillis() - startTime));
                return 0;
            }
        } catch (Exception e) {
            // Any exception from setDataSource, probing, decoding, compressing or writing lands
            // here.
            Logger.error(TAG,e);
            return -6;
        } finally {
            // The bitmap is recycled on every path, including success, so the JPEG file is the
            // only output of this method.
            if (bitmap != null) {
                bitmap.recycle();
            }
            IoUtils.closeQuietly(outputStream);
            // mmr stays null only if the constructor itself threw. A failure in release is logged
            // and does not change the code already being returned.
            if (mmr != null) {
                try {
                    mmr.release();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        }
    }

    /**
     * 从视频文件中提取指定时间间隔的帧图像。当seconds<=0时，时间间隔取视频时长/10000（单位：毫秒）。
     *
     * @param seconds     时间间隔（单位：秒）
     * @param videoPath   视频文件路径
     * @param compress    指定压缩成 96*54
     * @param frameBack   回调
     * @return 提取到的帧图像列表
     */
    public List<Bitmap> getThumbnails(float seconds, String videoPath, boolean compress,
                                      ThumbnailListener frameBack) {
        // Frames are taken at 0, step, 2·step and so on below the duration. For example, a 60000
        // ms video with seconds = 2 gives a step of 2000 ms and 30 frames, from 0 s to 58 s.
        // Unlike extractThumbnail, exceptions from setDataSource or decoding are not caught here
        // and reach the caller.
        Logger.debug(TAG,"getThumbnailsFromVideo-->");
        Uri input = Uri.parse("file://" + videoPath);
        long startTime = System.currentTimeMillis();
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(input.getPath());
        int videoDuration = MediaHelper.getDuration(input);
        // Truncates to whole milliseconds, so seconds = 0.5 gives a step of 500 ms.
        int totalMs = (int) (seconds * 1000);
        if (seconds <= 0) {
            // With seconds <= 0 the step is one ten-thousandth of the duration, which gives about
            // 10000 frames. For example, 60000 ms gives a 6 ms step. max keeps the step at 1 ms
            // for videos shorter than 10000 ms, so a 5000 ms video yields 5000 frames.
            totalMs = Math.max(1, videoDuration / 10000);
        }
        // Integer division drops the remainder, so a trailing partial interval gets no frame. For
        // example, 7000 ms with a 2000 ms step gives 3 frames, at 0, 2 and 4 s.
        int size = videoDuration / totalMs;
        List<Bitmap> bitmaps = new ArrayList<Bitmap>(size);
        for (int i = 0; i < size; i++) {
            long tempStartTime = System.currentTimeMillis();
            // getFrameAtTime expects microseconds, hence the factor of 1000. The cast applies to i
            // first, so the whole product is computed in long and cannot overflow int.
            Bitmap bm = mmr.getFrameAtTime((long) i * totalMs * 1000);
            Logger.debug(TAG,"get thumb <---end:cost:" + (System.currentTimeMillis() - tempStartTime));
            if (compress && bm != null) {
                // The frame is scaled to exactly 96x54 without filtering, whatever its aspect
                // ratio, and only the scaled copy goes into the list and the callback.
                Bitmap cbm = Bitmap.createScaledBitmap(bm, 96, 54, false);
                Logger.debug(TAG,"cbm Height=" + cbm.getHeight() + ",cbm Width="
                        + cbm.getWidth());
                bitmaps.add(cbm);
                if (frameBack != null) {
                    frameBack.onFrame(cbm);
                }
            } else {
                // This branch also runs when compress is true but no frame was decoded. The list
                // and the callback then get null at that position, so list index i still matches
                // time i·step.
                bitmaps.add(bm);
                if (frameBack != null) {
                    frameBack.onFrame(bm);
                }
            }
            Logger.debug(TAG,"compress thumb <---end:cost:" + (System.currentTimeMillis() - tempStartTime));

        }
        try {
            // Released once every frame has been fetched. A failure to release is only logged.
            mmr.release();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        Logger.debug(TAG,"getThumbnailsFromVideo <---end:cost:" + (System.currentTimeMillis() - startTime));
        return bitmaps;
    }

    /**
     * Forwards the bitmap to the OverlayTranscoder kept from the last convertWithAudioType call.
     * Before any such call the field is null and the bitmap is dropped without an error.
     */
    public void setOverlayBitmap(Bitmap bitmap) {
        Logger.debug(TAG,"setAddOverlayBitmap videoOptOverlay = " + overlayTranscoder + ", bitmap = " + bitmap);
        if (overlayTranscoder != null) {
            overlayTranscoder.setOverlayBitmap(bitmap);
        }
    }

    /**
     * Stops both kinds of job: the held VideoLogSwitch through releaseTranscoder, and the retained
     * OverlayTranscoder. The overlay field keeps its reference afterwards.
     */
    public void releaseAll() {
        releaseTranscoder();
        if (overlayTranscoder != null) {
            overlayTranscoder.stop();
        }
    }

    /**
     * 利用Transcoder 库实现视频转换，添加音频、水印等功能。
     *
     * @param sourceVideoFile 源视频。
     * @param destFile        目标视频。
     * @param audioFile       音频文件。
     * @param audioMixerType  声音处理类型。
     * @param enableOverlay   时标
     * @param progressListener 进度回调
     * @return <p><b>说明：</b>
     * <p>- <b>0</b>: 正常。
     * <p>- <b>-1</b>: 数据错误。
     * <p>- <b>-2</b>: JNI异常退出。
     * <p>- <b>-5</b>: 转换被停止。
     */
    public int convertWithAudioType(String sourceVideoFile, String destFile,
                                    String audioFile, int audioMixerType, boolean enableOverlay, VideoLogSwitch.ProgressListener progressListener) {
        // The old destination is deleted before the source is validated, so even a -1 result
        // leaves no earlier output at destFile.
        int result = 0;
        File outPutFile = new File(destFile);
        if (outPutFile.exists())
            outPutFile.delete();
        if (sourceVideoFile != null && !sourceVideoFile.isEmpty()) {
            Uri inputVideoUri = Uri.parse("file://" + sourceVideoFile);
            Uri inputAudioUri = null;
            // Without an audio file the clip gets a null audio URI, and audioMixerType is still
            // passed on unchanged.
            if (audioFile != null && !audioFile.isEmpty()) {
                inputAudioUri = Uri.parse("file://" + audioFile);
            }
            // Halts the previous overlay job held here before a new one takes its place in the
            // field.
            if (overlayTranscoder != null) {
                overlayTranscoder.stop();
            }

            overlayTranscoder = new OverlayTranscoder();

            overlayTranscoder.setDataSource(new VideoClip(inputVideoUri, inputAudioUri), progressListener);
            overlayTranscoder.setOutputUri(Uri.parse("file://" + destFile));

            // 获取原视频的宽、高、比特率、帧率、时长等信息
            int tempWidth = MediaHelper.getVideoWidth(inputVideoUri);
            int tempHeight = MediaHelper.getVideoHeight(inputVideoUri);
            int tempBitRate = MediaHelper.getBitrate(inputVideoUri);
            int tempFramRate = MediaHelper.getFrameRate(inputVideoUri);
            int tempDuration = MediaHelper.getDuration(inputVideoUri);// 单位是ms
            Logger.debug(TAG,"orgin info{Width=" + tempWidth + ",Height=" + tempHeight + ",tempBitRate=" + tempBitRate + ",tempFramRate=" + tempFramRate + ",tempDuration=" + tempDuration + "}");

            // Probe results of zero or below are replaced: 1920x1080, 2097152 bps, 25 fps and
            // DEFAULT_DURATION.
            if (tempWidth <= 0) {
                tempWidth = 1920;
            }
            if (tempHeight <= 0) {
                tempHeight = 1080;
            }
            if (tempBitRate <= 0) {
                tempBitRate = 2 * 1024 * 1024;
            }
            if (tempFramRate <= 0) {
                tempFramRate = 25;
            }
            if (tempDuration <= 0) {
                tempDuration = VideoLogSwitch.DEFAULT_DURATION;
            }
            // The cap is computed from the source size, before the clamp below. For example, a
            // 3840x2160 source at 20,000,000 bps is capped at 8388608 with overlay and stays
            // 3840x2160. Without overlay it is capped at 5242880 and resized to 1920x1080.
            tempBitRate = Math.min(tempBitRate, getTargetBitRate(tempWidth, tempHeight, enableOverlay));
            // With overlay, the source size is kept and the frame rate is forced to 25 even when
            // the source is slower. Without overlay, the long side is clamped to 1920 and the short
            // side to 1080, so a 1080x1920 source stays 1080x1920, and the frame rate only drops
            // to 25.
            if (enableOverlay) {
                tempFramRate = 25;
            } else {
                // The sides are clamped independently and a square source counts as landscape, so
                // the aspect ratio can change. For example, 2000x2000 becomes 1920x1080, and a
                // 1280x1600 portrait source becomes 1080x1600.
                boolean portrait = tempHeight > tempWidth;
                tempWidth = Math.min(tempWidth, portrait ? 1080 : 1920);
                tempHeight = Math.min(tempHeight, portrait ? 1920 : 1080);
                tempFramRate = Math.min(tempFramRate, 25);
            }

            Logger.debug(TAG,"target info{Width=" + tempWidth + ",Height=" + tempHeight + ",tempBitRate=" + tempBitRate
                    + ",tempFramRate=" + tempFramRate + ",audioType=" + audioMixerType + ", outputIFrameInterval = " + outputIFrameInterval + "}");

            // Every output setting is applied before transcode is called.
            overlayTranscoder.setOutputSize(tempWidth, tempHeight);
            overlayTranscoder.setBitRate(tempBitRate);
            overlayTranscoder.setFrameRate(tempFramRate);
            overlayTranscoder.setIFrameInterval(outputIFrameInterval);
            overlayTranscoder.setAudioMixerType(audioMixerType);
            try {
                // The job stays in overlayTranscoder whether transcode returns or throws, and no
                // check of the output size follows on this path.
                overlayTranscoder.transcode();

            } catch (Throwable e) {
                Logger.error("--1---" + TAG, e);
                // If the job reports that it was stopped, the failure is returned as the stop code
                // instead of -2.
                if (overlayTranscoder.isStopped()) {
                    Logger.warn(TAG,"return ERR_JNI_STOP_CONVERT when excetion!");
                    return VideoLib.ERR_JNI_STOP_CONVERT;
                }
                result = -2;//ERR_JNI_DIE
            }

            return result;
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Follows the same probing, defaulting and clamping as convertWithAudioType, but runs a
     * VideoLogSwitch through runTranscode. After a normal end it also checks that the output file
     * exists and is not too small for its duration.
     */
    private int convertWithTranscoder(String sourceVideoFile, String destFile,
                                      String audioFile, int audioMixerType, boolean enableOverlay, VideoLogSwitch.ProgressListener progressListener) {
        int result = 0;
        File outPutFile = new File(destFile);
        if (outPutFile.exists())
            outPutFile.delete();
        if (sourceVideoFile != null && !sourceVideoFile.isEmpty()) {
            Uri inputVideoUri = Uri.parse("file://" + sourceVideoFile);
            Uri inputAudioUri = null;
            if (audioFile != null && !audioFile.isEmpty()) {
                inputAudioUri = Uri.parse("file://" + audioFile);
            }
            if (transcoder != null) {
                transcoder.stop();
            }

            // Kept in a local because the field can be replaced by a later call or cleared by
            // runTranscode. This method works only through job, and runTranscode clears the field
            // only if it still holds this job.
            VideoLogSwitch job = new VideoLogSwitch();
            transcoder = job;

            job.setDataSource(new VideoClip(inputVideoUri, inputAudioUri), progressListener);
            job.setOutputUri(Uri.parse("file://" + destFile));

            // 获取原视频的宽、高、比特率、帧率、时长等信息
            int tempWidth = MediaHelper.getVideoWidth(inputVideoUri);
            int tempHeight = MediaHelper.getVideoHeight(inputVideoUri);
            int tempBitRate = MediaHelper.getBitrate(inputVideoUri);
            int tempFramRate = MediaHelper.getFrameRate(inputVideoUri);
            int tempDuration = MediaHelper.getDuration(inputVideoUri);// 单位是ms
            Logger.debug(TAG,"orgin info{Width=" + tempWidth + ",Height=" + tempHeight + ",tempBitRate=" + tempBitRate + ",tempFramRate=" + tempFramRate + ",tempDuration=" + tempDuration + "}");

            if (tempWidth <= 0) {
                tempWidth = 1920;
            }
            if (tempHeight <= 0) {
                tempHeight = 1080;
            }
            if (tempBitRate <= 0) {
                tempBitRate = 2 * 1024 * 1024;
            }
            if (tempFramRate <= 0) {
                tempFramRate = 25;
            }
            if (tempDuration <= 0) {
                tempDuration = VideoLogSwitch.DEFAULT_DURATION;
            }
            tempBitRate = Math.min(tempBitRate, getTargetBitRate(tempWidth, tempHeight, enableOverlay));
            // Same rule as in convertWithAudioType. Overlay keeps the size and forces 25 fps.
            // Otherwise the long side is capped at 1920 and the short side at 1080, and the frame
            // rate is capped at 25.
            if (enableOverlay) {
                tempFramRate = 25;
            } else {
                boolean portrait = tempHeight > tempWidth;
                tempWidth = Math.min(tempWidth, portrait ? 1080 : 1920);
                tempHeight = Math.min(tempHeight, portrait ? 1920 : 1080);
                tempFramRate = Math.min(tempFramRate, 25);
            }

            Logger.debug(TAG,"target info{Width=" + tempWidth + ",Height=" + tempHeight + ",tempBitRate=" + tempBitRate
                    + ",tempFramRate=" + tempFramRate + ",audioType=" + audioMixerType + ", outputIFrameInterval = " + outputIFrameInterval + "}");

            job.setOutputSize(tempWidth, tempHeight);
            job.setBitRate(tempBitRate);
            job.setFrameRate(tempFramRate);
            job.setIFrameInterval(1);
            job.setAudioMixerType(audioMixerType);
            // A stop or failure code is returned as is, and the output check below is skipped.
            int code = runTranscode(job);
            if (code != 0) {
                return code;
            }

            // 输出码率过低时视为转换失败
            try {
                File destFileObj = new File(destFile);
                if (!destFileObj.exists())
                    return -2;
                long destFileSize = destFileObj.length();

                // Size in bytes ×8 gives bits, and ×1000 divided by the duration in ms gives bits
                // per second. For example, 1,000,000 bytes over 10000 ms gives 800,000 bps. Output
                // below MIN_RATE is deleted and reported as no output.
                long convertRate = destFileSize * 8 * 1000 / tempDuration;
                if(convertRate < VideoLogSwitch.MIN_RATE){
                    Logger.warn(TAG,"return ERR_JNI_NO_OUTPUT when < MINI_RATE!");
                    destFileObj.delete();
                    return VideoLib.ERR_JNI_NO_OUTPUT;
                }
            } catch (Exception e) {
            }
            // An exception during the size check is swallowed, and the result stays 0.
            return result;
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * 视频压缩文件。不会叠加水印、时标.
     *
     * @param sourceVideoFile 源视频文件。
     * @param destFile        目标视频文件。
     * @param useDefultConvert true 使用 convertWithAudioType，false 使用 convertWithTranscoder
     * @param progressListener 进度回调
     * @return <p><b>说明：</b>
     * <p>- <b>0</b>: 正常。
     * <p>- <b>-1</b>: 数据错误。
     * <p>- <b>-2</b>: JNI异常退出。
     */
    public int convertVideo(String sourceVideoFile, String destFile, boolean useDefultConvert, VideoLogSwitch.ProgressListener progressListener) {
        // Mixer type 0 with overlay off. The flag only chooses which private path runs.
        if (useDefultConvert) {
            return convertWithAudioType(sourceVideoFile, destFile, null, 0, false, progressListener);
        } else {
            return convertWithTranscoder(sourceVideoFile, destFile, null, 0, false, progressListener);
        }
    }

    /**
     * 视频压缩文件。保留音频信息，不会叠加水印、时标。
     *
     * @param sourceVideoFile 源视频文件。
     * @param destFile        目标视频文件。
     * @param useDefultConvert true 使用 convertWithAudioType，false 使用 convertWithTranscoder
     * @param progressListener 进度回调
     * @return <p><b>说明：</b>
     * <p>- <b>0</b>: 正常。
     * <p>- <b>-1</b>: 数据错误。
     * <p>- <b>-2</b>: JNI异常退出。
     */
    public int convertVideoWithAudio(String sourceVideoFile, String destFile, boolean useDefultConvert, VideoLogSwitch.ProgressListener progressListener) {
        if (useDefultConvert) {
            // Same as convertVideo, but with mixer type 1.
            return convertWithAudioType(sourceVideoFile, destFile, null, 1, false, progressListener);
        } else {
            return convertWithTranscoder(sourceVideoFile, destFile, null, 1, false, progressListener);
        }
    }

    /**
     * 视频压缩文件。保留音频信息，叠加水印、时标。
     *
     * @param sourceVideoFile 源视频文件。
     * @param destFile        目标视频文件。
     * @param useDefultConvert true 使用 convertWithAudioType，false 使用 convertWithTranscoder
     * @param progressListener 进度回调
     * @return <p><b>说明：</b>
     * <p>- <b>0</b>: 正常。
     * <p>- <b>-1</b>: 数据错误。
     * <p>- <b>-2</b>: JNI异常退出。
     */
    public int convertVideoWithAudioOverlay(String sourceVideoFile, String destFile, boolean useDefultConvert, VideoLogSwitch.ProgressListener progressListener) {
        if (useDefultConvert) {
            // Mixer type 1 with overlay on. The bit-rate cap therefore uses the overlay tiers, the
            // source size is kept and the frame rate is forced to 25.
            return convertWithAudioType(sourceVideoFile, destFile, null, 1, true, progressListener);
        } else {
            return convertWithTranscoder(sourceVideoFile, destFile, null, 1, true, progressListener);
        }
    }

    /**
     * 视频压缩文件。不保留音频信息，叠加水印、时标。
     *
     * @param sourceVideoFile 源视频文件。
     * @param destFile        目标视频文件。
     * @return <p><b>说明：</b>
     * <p>- <b>0</b>: 正常。
     * <p>- <b>-1</b>: 数据错误。
     * <p>- <b>-2</b>: JNI异常退出。
     */
    public int convertVideoWithOverlay(String sourceVideoFile, String destFile, boolean useDefultConvert, VideoLogSwitch.ProgressListener progressListener) {
        if (useDefultConvert) {
            // Mixer type 0 with overlay on.
            return convertWithAudioType(sourceVideoFile, destFile, null, 0, true, progressListener);
        } else {
            return convertWithTranscoder(sourceVideoFile, destFile, null, 0, true, progressListener);
        }
    }

    // 获取原视频指定时间的帧图片
    public Bitmap getVideoFrame(String videoFilePath, float seconds) {
        // Seconds are scaled by 1000 before the call, so 2.5 becomes 2500.
        Uri inputVideoUri = Uri.parse("file://" + videoFilePath);
        Bitmap bitmap = MediaHelper.getThumbnail(inputVideoUri, (long) (seconds * 1000));
        return bitmap;
    }

    /**
     * 文件混音Mp4&Aac纯MP3Type。
     *
     * @param sourceVideoFile 输入Mp4文件路径
     * @param audioFile       覆盖Aac文件路径
     * @param destFile        输出Mp4文件路径
     * @param overlayTime     覆盖时间点
     * @param useDefultConvert true 使用 convertWithAudioType，false 使用 convertWithTranscoder
     * @return <p><b>说明：</b>
     * <p>- <b>0</b>: 正常。
     * <p>- <b>-1</b>: 数据错误。
     * <p>- <b>-2</b>: JNI异常退出。
     */
    public int mixAudioTrack(String sourceVideoFile, String audioFile,
                             String destFile, long overlayTime, boolean useDefultConvert, VideoLogSwitch.ProgressListener progressListener) {
        if (useDefultConvert) {
            // The audio file is passed through, so the clip carries an audio URI, with mixer type
            // 2 and overlay off.
            return convertWithAudioType(sourceVideoFile, destFile, audioFile, 2, false, progressListener);
        } else {
            return convertWithTranscoder(sourceVideoFile, destFile, audioFile, 2, false, progressListener);
        }

    }

    /**
     * 视频文件混音，叠加水印、时标。
     *
     * @param sourceVideoFile 原视频。
     * @param audioFile       音频文件。
     * @param destFile        目标视频文件。
     * @param overlayTime     添加位置。
     * @param useDefultConvert true 使用 convertWithAudioType，false 使用 convertWithTranscoder
     * @param progressListener 进度回调
     * @return <p><b>说明：</b>
     * <p>- <b>0</b>: 正常。
     * <p>- <b>-1</b>: 数据错误。
     * <p>- <b>-2</b>: JNI异常退出。
     */
    public int addOverlayVideo(String sourceVideoFile, String audioFile,
                               String destFile, float overlayTime, boolean useDefultConvert, VideoLogSwitch.ProgressListener progressListener) {
        if (useDefultConvert) {
            // Passes the audio file with mixer type 3 and overlay on.
            return convertWithAudioType(sourceVideoFile, destFile, audioFile, 3, true, progressListener);
        } else {
            return convertWithTranscoder(sourceVideoFile, destFile, audioFile, 3, true, progressListener);
        }
    }

    /**
     * 文件混音Mp4&Aac纯MP3Type。
     *
     * @param sourceVideoFile 输入Mp4文件路径
     * @param audioFile       覆盖Aac文件路径
     * @param destFile        输出Mp4文件路径
     * @param overlayTime     覆盖时间点
     * @param useDefultConvert true 使用 convertWithAudioType，false 使用 convertWithTranscoder
     * @return <p><b>说明：</b>
     * <p>- <b>0</b>: 正常。
     * <p>- <b>-1</b>: 数据错误。
     * <p>- <b>-2</b>: JNI异常退出。
     */
    public int mixAudioTrackWithLog(String sourceVideoFile, String audioFile,
                                    String destFile, long overlayTime, boolean useDefultConvert, VideoLogSwitch.ProgressListener progressListener) {
        // These lines are logged at error level. Afterwards the method behaves like
        // addOverlayVideo, except that overlay is off.
        Logger.error(TAG,"inputVideoFile:" + sourceVideoFile);
        Logger.error(TAG,"inputAudioFile:" + audioFile);
        Logger.error(TAG,"outPutFile:" + destFile);
        Logger.error(TAG,"isAddOverlay:" + useDefultConvert);

        if (useDefultConvert) {
            return convertWithAudioType(sourceVideoFile, destFile, audioFile, 3, false, progressListener);
        } else {
            return convertWithTranscoder(sourceVideoFile, destFile, audioFile, 3, false, progressListener);
        }
    }

    /**
     * Runs job: 0 when it ends, -5 when it was stopped, -2 when it died. The job is stopped and
     * released either way, and the field cleared if it still holds this job.
     */
    private int runTranscode(VideoLogSwitch job) {
        try {
            job.transcode();
            return 0;
        } catch (Throwable e) {
            Logger.error(TAG, e);
            if (job.isStopped()) {
                Logger.warn(TAG,"return ERR_JNI_STOP_CONVERT when excetion!");
                return VideoLib.ERR_JNI_STOP_CONVERT;
            }
            return -2;//ERR_JNI_DIE
        } finally {
            // stop runs even after a normal end, before release. A failure in release is logged,
            // so the code already chosen in the try or catch is still returned.
            job.stop();
            try{
                job.release();
            }catch (Exception e){
                Logger.error(TAG, e);
            }
            // Identity check: if a later call has already put a newer job in the field, that job
            // is left alone.
            if (transcoder == job) {
                transcoder = null;
            }
        }
    }

    public void releaseTranscoder() {
        // The field is read once into a local, so a concurrent clear by runTranscode between the
        // null check and stop cannot leave a null to call on. This only stops the job, and release
        // happens in runTranscode's finally.
        VideoLogSwitch current = transcoder;
        if (current != null) {
            current.stop();
        }
    }

    private static int getTargetBitRate(int width, int height, boolean overlayOn) {

        // Tiers go by the long and short side, so orientation does not matter. 2560x1440 and up
        // gives 8388608 with overlay or 5242880 without. 1280x720 and up gives 6291456 or 2097152.
        // Anything smaller, such as 854x480, gives 1048576 either way. A 1920x1200 or 2560x1080
        // source falls in the 1920x1080 tier.
        int targetBitrate = 8 * 1024 * 1024;
        int lowUpTargetBitrate = 6 * 1024 * 1024;
        int lowTargetBitrate = 5 * 1024 * 1024;
        int midTargetBitrate = 2 * 1024 * 1024;
        int lowDownTargetBitrate = 1 * 1024 * 1024;

        if (Math.max(width, height) >= 2560
                && Math.min(width, height) >= 1600) {
            return overlayOn ? targetBitrate : lowTargetBitrate;
        } else if (Math.max(width, height) >= 2560
                && Math.min(width, height) >= 1440) {
            return overlayOn ? targetBitrate : lowTargetBitrate;
        } else if (Math.max(width, height) >= 1920
                && Math.min(width, height) >= 1080) {
            return overlayOn ? lowUpTargetBitrate : midTargetBitrate;
        } else if (Math.max(width, height) >= 1280
                && Math.min(width, height) >= 720) {
            return overlayOn ? lowUpTargetBitrate : midTargetBitrate;
        } else {
            return lowDownTargetBitrate;
        }
    }

    /**
     * 自定义调用，根据源视频参数计算目标参数
     *
     * @param sourceVideoFile 源视频文件。
     * @param destFile        目标视频文件。
     * @param progressListener 进度回调
     * @return <p><b>说明：</b>
     * <p>- <b>0</b>: 正常。
     * <p>- <b>-1</b>: 数据错误。
     * <p>- <b>-2</b>: JNI异常退出。
     * <p>- <b>-5</b>: 转换被停止。
     */
    public int convertVideoSimple(String sourceVideoFile, String destFile, VideoLogSwitch.ProgressListener progressListener) {
        // Unlike convertWithTranscoder, there is no audio, no mixer type and no capping or
        // clamping: the probed size, bit rate and frame rate are used as they are, and simple mode
        // is turned on.
        int result = 0;
        File outPutFile = new File(destFile);
        if (outPutFile.exists())
            outPutFile.delete();
        if (sourceVideoFile != null && !sourceVideoFile.isEmpty()) {
            Uri inputVideoUri = Uri.parse("file://" + sourceVideoFile);
            if (transcoder != null) {
                transcoder.stop();
            }

            VideoLogSwitch job = new VideoLogSwitch();
            transcoder = job;

            job.setDataSource(new VideoClip(inputVideoUri, null), progressListener);
            job.setOutputUri(Uri.parse("file://" + destFile));

            // 获取原视频的宽、高、比特率、帧率、时长等信息
            int tempWidth = MediaHelper.getVideoWidth(inputVideoUri);
            int tempHeight = MediaHelper.getVideoHeight(inputVideoUri);
            int tempBitRate = MediaHelper.getBitrate(inputVideoUri);
            int tempFramRate = MediaHelper.getFrameRate(inputVideoUri);
            int tempDuration = MediaHelper.getDuration(inputVideoUri);// 单位是ms
            Logger.debug(TAG,"orgin info{Width=" + tempWidth + ",Height=" + tempHeight + ",tempBitRate=" + tempBitRate + ",tempFramRate=" + tempFramRate + ",tempDuration=" + tempDuration + "}");

            if (tempWidth <= 0) {
                tempWidth = 1920;
            }
            if (tempHeight <= 0) {
                tempHeight = 1080;
            }
            if (tempBitRate <= 0) {
                // A missing bit rate takes the overlay-on tier of the already defaulted size. For
                // example, a probe that fails completely gives 1920x1080 and 6291456 bps.
                tempBitRate = getTargetBitRate(tempWidth, tempHeight, true);
            }
            if (tempFramRate <= 0) {
                tempFramRate = 25;
            }
            if (tempDuration <= 0) {
                tempDuration = VideoLogSwitch.DEFAULT_DURATION;
            }

            Logger.debug(TAG,"target info{Width=" + tempWidth + ",Height=" + tempHeight + ",tempBitRate=" + tempBitRate
                    + ",tempFramRate=" + tempFramRate + ", outputIFrameInterval = " + outputIFrameInterval + "}");

            job.setOutputSize(tempWidth, tempHeight);
            job.setBitRate(tempBitRate);
            job.setFrameRate(tempFramRate);
            job.setIFrameInterval(1);
            job.setSimpleMode(true);
            // As in convertWithTranscoder, a stop or failure code skips the output check, and the
            // field is cleared if it still holds this job.
            int code = runTranscode(job);
            if (code != 0) {
                return code;
            }

            // 输出码率过低时视为转换失败
            try {
                File destFileObj = new File(destFile);
                if (!destFileObj.exists())
                    return -2;
                long destFileSize = destFileObj.length();

                // Same bits-per-second check as convertWithTranscoder. Too small an output is
                // deleted and reported as no output, and exceptions here leave the result at 0.
                long convertRate = destFileSize * 8 * 1000 / tempDuration;
                if(convertRate < VideoLogSwitch.MIN_RATE){
                    Logger.warn(TAG,"return ERR_JNI_NO_OUTPUT when < MINI_RATE!");
                    destFileObj.delete();
                    return VideoLib.ERR_JNI_NO_OUTPUT;
                }
            } catch (Exception e) {
            }
            return result;
        } else {
            result = -1;
        }
        return result;
    }

}
