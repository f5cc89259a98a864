/*
 * Static helpers that read facts about a local video file named by a Uri's path: a frame at a
 * given time, integer metadata such as duration, size and bitrate, and the frame rate of the first
 * video track. Each call opens its own MediaMetadataRetriever or MediaExtractor and releases it
 * before returning, so calls share no state. Metadata readers go through extractMetadataInt, and
 * track readers go through getTrackIntValue and getVideoTrackFormat. isMediaApiUsable probes
 * whether a muxer and a retriever can be created on this device for the given file.
 */
package com.bririrex.app.sdk.utils.video.media;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;

import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.video.VideoLib;

import java.io.IOException;

/**
 * 多媒体专用辅助功能集合类
 */
@SuppressLint("NewApi") 
public class MediaHelper {
    
    /**
     * Only the Uri's path reaches the retriever, so the Uri must name a local file; time is given
     * in milliseconds.
     */
    public static Bitmap getThumbnail(Uri uri, long time) {
        Logger.debug("MediaHelper", "GetThumbnailFromVideo-->");
        long tm = System.currentTimeMillis();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // 根据文件路径获取缩略图
            retriever.setDataSource(uri.getPath());
            // 获得指定时间（毫秒）的缩略图
            Bitmap bitmap = retriever.getFrameAtTime(time*1000);
            Logger.debug("MediaHelper", "GetThumbnailFromVideo <---end:cost:" + (System.currentTimeMillis() - tm));
            return bitmap;
        } finally {
            // Released in finally so the retriever is freed even when setDataSource throws.
            releaseRetriever(retriever);
        }
    }
    
    /**
     * 获得视频文件的时长
     */
    public static int getDuration(Uri u) {
        return extractMetadataInt(u, MediaMetadataRetriever.METADATA_KEY_DURATION, 0);
    }
    
    /**
     * 获得视频文件的宽度
     */
    public static int getVideoWidth(Uri u) {
        return extractMetadataInt(u, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, 0);
    }
    
    /**
     * 获得视频文件的高度
     */
    public static int getVideoHeight(Uri u) {
        return extractMetadataInt(u, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, 0);
    }
    
    /**
     * 获取视频文件的码率
     */
    public static int getBitrate(Uri u) {
        return extractMetadataInt(u, MediaMetadataRetriever.METADATA_KEY_BITRATE, 0);
    }
    
    /**
     * Returns def when the key has no value; a non-numeric value makes Integer.parseInt throw
     * NumberFormatException. The retriever is released before parsing, so a parse failure leaves
     * nothing open.
     */
    public static int extractMetadataInt(Uri uri, int metaKey, int def) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String out;
        try {
            retriever.setDataSource(uri.getPath());
            out = retriever.extractMetadata(metaKey);
        } finally {
            releaseRetriever(retriever);
        }
        return out != null ? Integer.parseInt(out) : def;
    }
    
    /**
     * release() is declared to throw IOException here; the error is only logged, so cleanup never
     * propagates an exception to the caller.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            Logger.error("MediaHelper", e);
        }
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static int getFrameRate(Uri u) {
        // Yields -1 when the file cannot be opened, has no video track, or its track format has no
        // frame rate.
        int frameRate = getTrackIntValue(u, MediaFormat.KEY_FRAME_RATE, -1);
        return frameRate;
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static int getTrackIntValue(Uri u, String key, int def) {
        int value = def;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(u.getPath());
        } catch (IOException e) {
            e.printStackTrace();
            return value;
        }
        // The format is taken before the extractor is released, and only the format is used
        // afterwards.
        MediaFormat format = getVideoTrackFormat(extractor);
        extractor.release();
        if (format != null && format.containsKey(key)) {
            value = format.getInteger(key);
        }
        return value;
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static MediaFormat getVideoTrackFormat(MediaExtractor extractor) {
        // Returns the first track whose MIME type starts with "video/", such as "video/avc", or
        // null when there is none.
        for(int i = 0; i < extractor.getTrackCount(); ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mimeType = format.getString(MediaFormat.KEY_MIME);
            if (mimeType.startsWith("video/"))
                return format;
        }
        return null;
    }
    
    public static boolean isMediaApiUsable(String file) {
        boolean isApiOK = false;
        // MediaMuxer needs API 18, so older devices report false without probing.
        if (Build.VERSION.SDK_INT >= 18) {
            Logger.debug("MediaHelper", "SDK_INT="+Build.VERSION.SDK_INT);
            MediaMuxer muxer = null;
            MediaMetadataRetriever rever = null;
            
            try {
                // Creates a throwaway MP4 muxer in the temp path, then opens the given file with a
                // retriever; any exception from either step leaves the result false.
                muxer = new MediaMuxer(VideoLib.getTemPath()+"test.mp4", MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                muxer.release();
                rever = new MediaMetadataRetriever();
                rever.setDataSource(file);
                rever.release();
                
                isApiOK = true;
            } catch (Exception e) {
                Logger.error("MediaHelper", e);
            } finally {
                if(muxer!=null){
                    muxer.release();
                }
                if(rever!=null){
                    try {
                        rever.release();
                    } catch (java.io.IOException e) {
                        Logger.error("MediaHelper", e);
                    }
                }
            }
        }
        return isApiOK;
    }
    
}
