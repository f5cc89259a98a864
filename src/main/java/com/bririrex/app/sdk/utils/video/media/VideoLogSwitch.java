package com.bririrex.app.sdk.utils.video.media;

import android.net.Uri;

import com.bririrex.app.sdk.utils.video.Mp4Reader;
import com.bririrex.app.sdk.utils.video.VideoLib;

import java.util.ArrayList;
import java.util.List;

/**
 * Transcodes one VideoClip into an mp4 file at the set size, bit rate, frame rate and key-frame
 * interval, through VideoLib's native command library. enabled turns the command log on.
 * Audio mixer type: 0 drops the audio, 1 keeps the source audio, 2 mixes the clip's audio file
 * into it, 3 replaces it with the audio file. Simple mode keeps the source audio.
 */
public class VideoLogSwitch {

    public static boolean enabled = false;
    /** Duration (ms) assumed when the source gives none. */
    public static final int DEFAULT_DURATION = 60 * 1000;
    /** Lowest output bit rate (bit/s) that counts as a good result. */
    public static final int MIN_RATE = 10 * 1024;

    public interface ProgressListener {
        void onStart(Uri input);

        void onFinish(Uri input);

        void onError(Uri input);

        void onCancel(Uri input);

        void onProgress(Uri input, int progress);

        void onProgress(Uri input, int progress, long presentationTime, long maxTime);

        void onError(Uri input, String inputPath, String outputPath);
    }

    protected VideoClip clip;
    protected ProgressListener listener;
    protected Uri outputUri;
    protected int width, height, bitRate, frameRate = 25, iFrameInterval = 1, audioMixerType;
    protected boolean simpleMode;
    protected volatile boolean stopped;

    public void setDataSource(VideoClip clip, ProgressListener listener) {
        this.clip = clip;
        this.listener = listener;
    }

    public void setOutputUri(Uri uri) {
        this.outputUri = uri;
    }

    public void setOutputSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setIFrameInterval(int seconds) {
        this.iFrameInterval = seconds;
    }

    public void setAudioMixerType(int type) {
        this.audioMixerType = type;
    }

    public void setSimpleMode(boolean simpleMode) {
        this.simpleMode = simpleMode;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void stop() {
        stopped = true;
        VideoLib.getInstance().stopConvert();
    }

    public void release() {
    }

    /** Extra input (an overlay picture) that a subclass lays over the video; null for none. */
    protected String overlayPath() {
        return null;
    }

    /**
     * Runs the conversion and returns when it is done; throws when it fails or is stopped.
     */
    public void transcode() throws Exception {
        Uri input = clip.getSourceUri();
        String in = input.getPath();
        String out = outputUri.getPath();
        Uri audioUri = clip.getTargetUri();
        String audio = audioUri != null && (audioMixerType == 2 || audioMixerType == 3) ? audioUri.getPath() : null;
        String overlay = overlayPath();
        boolean srcAudio = new Mp4Reader().hasAudioTrack(in);

        List<String> cmd = new ArrayList<String>();
        cmd.add("vv");
        cmd.add("-i");
        cmd.add(in);
        if (audio != null) {
            cmd.add("-i");
            cmd.add(audio);
        }
        String graph = "[0:v]scale=" + width + ":" + height + "[v0]";
        if (overlay != null) {
            cmd.add("-i");
            cmd.add(overlay);
            graph += ";[" + (audio != null ? 2 : 1) + ":v]scale=" + width + ":" + height + "[o];[v0][o]overlay=0:0[v1]";
        }
        String audioMap = null;
        if (simpleMode || audioMixerType == 1) {
            audioMap = srcAudio ? "0:a:0?" : null;
        } else if (audio != null && audioMixerType == 2 && srcAudio) {
            graph += ";[0:a][1:a]amix=inputs=2:duration=first[a]";
            audioMap = "[a]";
        } else if (audio != null) {
            audioMap = "1:a:0";
        }
        cmd.add("-filter_complex");
        cmd.add(graph);
        cmd.add("-map");
        cmd.add(overlay != null ? "[v1]" : "[v0]");
        if (audioMap != null) {
            cmd.add("-map");
            cmd.add(audioMap);
            cmd.add("-c:a");
            cmd.add("aac");
            cmd.add("-shortest");
        } else {
            cmd.add("-an");
        }
        String[] tail = {"-c:v", "libx264", "-b:v", String.valueOf(bitRate), "-r", String.valueOf(frameRate),
                "-g", String.valueOf(Math.max(1, frameRate * iFrameInterval)), "-pix_fmt", "yuv420p",
                "-movflags", "faststart", "-f", "mp4", "-y", out};
        for (String t : tail) cmd.add(t);

        if (listener != null) listener.onStart(input);
        int ret = stopped ? VideoLib.ERR_JNI_STOP_CONVERT
                : VideoLib.getInstance().optVideo(cmd.toArray(new String[cmd.size()]), enabled);
        if (ret == 0) {
            if (listener != null) {
                listener.onProgress(input, 100);
                listener.onFinish(input);
            }
            return;
        }
        if (stopped || ret == VideoLib.ERR_JNI_STOP_CONVERT) {
            stopped = true;
            if (listener != null) listener.onCancel(input);
            throw new InterruptedException("transcode stopped");
        }
        if (listener != null) listener.onError(input);
        throw new Exception("transcode failed: " + ret);
    }
}
