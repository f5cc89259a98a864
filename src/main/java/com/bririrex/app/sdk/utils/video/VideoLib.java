/*
 * Drives a native media tool through text commands: each public operation fills one of the
 * templates below with MessageFormat, optVideo(String) splits the text into an argument array for
 * the native optVideo, and the native int result, 0 or an ERR_JNI_ code, is returned unchanged.
 * One lazily created instance loads the native library and owns an Mp4Reader, which supplies
 * durations and decides whether audio is mixed or replaced. Every command first stops any running
 * conversion and waits for it. delVideo chains three commands through temporary files under a
 * replaceable temp directory.
 */
package com.bririrex.app.sdk.utils.video;

import android.os.Environment;
import android.util.Log;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class VideoLib {
    /**
     * 压缩视频
     */
    private static final String ZIP_VIDEO = "vv -i {0} -r 15 -b:v 1024k -sws_flags neighbor -c:v libx264 -g 15 -bf 0 -s 960x540 {2} -c:a copy -strict -2 -movflags faststart -f mp4 -y {1}";

    /**
     * 源码码率等级 编码
     */
    private static final String ZIP_VIDEO_SAME_RD = "vv -i {0} -s 960x540 -sws_flags gauss -c:v libx264 -bf 0 -g 120 -b:v 2000k {2} -c:a copy -strict -2 -movflags faststart -f mp4 -y {1}";
    /**
     * 拼接同类视频，支持多个
     */
    private static final String VIDEO_CONCAT_SAME_TYPE = "vv -f concat -i {0} -c copy -strict -2 -movflags faststart -f mp4 -y {1}";

    /**
     * 拼接视频，仅支持2个
     */
    private static final String VIDEO_CONCAT = "vv -i {0} -i {1} -filter_complex \"'[0:0] [0:1] [1:0] [1:1] concat=n=2:v=1:a=1 [v] [a]'\" -map '[v]' -map '[a]' -strict -2 -movflags faststart -f mp4 -y {2}";

    /**
     * 压缩视频，去音轨
     */
    private static final String AUDIO_REMOVE_WITH_ZIP = "vv -i {0} -an -r 15 -b:v 1024k -sws_flags neighbor -c:v libx264 -s 960x540 {2} -strict -2 -movflags faststart -y -f mp4 {1}";

    /**
     * 去音轨
     */
    private static final String AUDIO_REMOVE = "vv -i {0} -an -c:v copy {2} -strict -2 -movflags faststart -y -f mp4 {1}";

    /**
     * 混音功能（压缩视频）
     */
    private static final String VIDEO_AUDIO_MIX_ZIP = "vv -i {0} -i {1} -t {3} -filter_complex amix=inputs=2:duration=shortest:dropout_transition=2 -r 15 -b:v 1024k -sws_flags neighbor -c:v libx264 -vf scale=960x540 -strict -2 -movflags faststart -f mp4  -y {2}";

    /**
     * 混音功能
     */
    private static final String VIDEO_AUDIO_MIX = "vv -i {0} -i {1} -t {3} -filter_complex amix=inputs=2:duration=shortest:dropout_transition=2 -strict -2 -movflags faststart -f mp4 -y {2}";

    /**
     * 替换背景音乐功能（压缩视频）
     */
    private static final String AUDIO_REPLACE_WITH_ZIP = "vv -i {0} -i {1} -t {3} -map 0:v -r 15 -b:v 1024k -s 960x540 -sws_flags neighbor -c:v libx264 -map 1:a -strict -2 -movflags faststart -f mp4 -y {2}";

    /**
     * 替换背景音乐功能
     */
    private static final String AUDIO_REPLACE = "vv -i {0} -i {1} -t {3} -map 0:v -c:v copy -map 1:a -strict -2 -movflags faststart -f mp4 -y {2}";

    /**
     * 裁剪视频
     */
    private static final String VIDEO_CROP = "vv -threads 8 -y -i {0} -vf crop={2}:{3}:{4}:{5} -preset ultrafast -tune zerolatency -r {6} -b:v {7}k -vcodec libx264 -acodec copy {1}";

    /**
     * 分割视频
     */
    private static final String VIDEO_SPLIT = "vv -ss {0} -i {2} -c copy -t {1} -movflags faststart -f mp4 -y {3}";

    /**
     * 去掉视频的中间片段
     */
    private static final String VIDEO_DEL = "vv -i {2} -filter_complex \"[0]trim=duration={0},setpts=PTS-STARTPTS[a]; [0]trim=start={1}:10,setpts=PTS-STARTPTS[b];[a][b]concat[c]\" -map [c] -strict -2 -movflags faststart -f mp4 -y {3}";

    /**
     * 视频转图片
     */
    private static final String VIDEO_IMG = "vv -ss {3} -i {0} -vframes 1 -sws_flags neighbor -s {2} -f image2 -y {1}";

    /**
     * 视频转图片序列
     */
    private static final String VIDEO_IMGS = "vv -i {1} -r {0} -sws_flags neighbor -s 96x54 -f image2 {2}%03d.jpeg";

    private static final int initColor = 0;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile VideoLib sInstance;
    private Mp4Reader mp4Reader;
    private static final String TAG = "VideoLib";
    public static boolean isShowLog = false;
    /**
     * Intermediate file names are appended straight onto this path, so it must end with a
     * separator.
     */
    private static String CACHE_PATH_TEMP = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.bririrex.vcameraclient/tmp/";

    /**
     * True only while the native call made by optVideo(String) is running.
     */
    public boolean isOprating = false;

    /**
     * If the native library fails to load, the error is only logged and mp4Reader stays null, so
     * getDuraion and isContainAudio depend on the load having succeeded.
     */
    public VideoLib() {
        try{
            System.loadLibrary("vvediojni");
            mp4Reader = new Mp4Reader();
        }catch (Throwable e){
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The unsynchronized first check skips locking once the instance exists; the second check
     * inside the lock stops two threads from both constructing it.
     */
    public static VideoLib getInstance() {
        if (sInstance == null) {
            synchronized (VideoLib.class) {
                if (sInstance == null) {
                    sInstance = new VideoLib();
                }
            }
        }
        return sInstance;
    }

    /**
     * Negative codes returned by the native optVideo; 0 means success.
     */
    public static final int ERR_JNI_NO_INPUT	= -1;
    public static final int ERR_JNI_NO_OUTPUT = -2;
    public static final int ERR_JNI_ERR_PARAM = -3;
    public static final int ERR_JNI_ERR_CONVERT	= -4;
    public static final int ERR_JNI_STOP_CONVERT= -5;
    public static final int ERR_JNI_UNSUPPORT = -6;

    /**
     * 视频处理接口
     * @param txtCmd
     * @return 0  执行成功
     *        -1 ERR_JNI_NO_INPUT,没有输入
     *        -2 ERR_JNI_NO_OUTPUT, 没有输出
     *        -3 ERR_JNI_ERR_PARAM, 参数错误
     *        -4 ERR_JNI_ERR_CONVERT, 转换错误
     *        -5 ERR_JNI_STOP_CONVERT,被停止
     *        -6 ERR_JNI_UNSUPPORT, 信号不支持
     */
    public int optVideo(String txtCmd) {
        // Asks any running conversion to stop and waits up to 2 seconds, so each new command
        // starts after the previous one has ended or the wait has run out.
        stopSync(2);

        Logger.i(TAG, "start convert...\n[" + txtCmd + "].");
        long t1 = System.currentTimeMillis();
        List<String> params = new ArrayList<String>();
        // Splitting on runs of whitespace would break a quoted argument into pieces; the loop
        // below rejoins them.
        String[] txtcmds = txtCmd.split("\\s{1,}");
        int startindex = 0;
        boolean end = false;
        int endindex = 0;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        // 引号包裹的参数合并为一个参数
        for (String cmd : txtcmds) {
            // Tokens from the opening quote up to the closing one are gathered in sb and left out
            // of params. For "vv -i x -vf \"a b\" y", tokens 4 and 5 go into sb as "\"a b\" " and
            // params becomes vv, -i, x, -vf, y.
            if (cmd.startsWith("\"") || cmd.startsWith("'")) {
                startindex = i;
            }
            if (cmd.endsWith("\"") || cmd.endsWith("'")) {
                end = true;
                endindex = i;
                sb.append(cmd).append(" ");
            }
            // startindex stays 0 until a quoted token appears, which works because the first
            // token, "vv", is never quoted.
            if (startindex == 0) {
                params.add(cmd);
            } else if (endindex != 0) {
                if (!end) {
                    params.add(cmd);
                } else {
                    end = false;
                }
            } else {
                sb.append(cmd).append(" ");
            }
            i++;
        }
        // substring drops the first character and the last two, the closing quote and the trailing
        // space, so "\"a b\" " becomes "a b". It is inserted at the position of the opening token,
        // which lines up because every earlier token was added one to one.
        if (sb.length() >= 2) {
            // remove " 前缀和空格
            params.add(startindex, sb.substring(1, sb.length() - 2).toString());
        }
        isOprating = true;
        // isShowLog decides whether the native side logs the run.
        int ret = optVideo(params.toArray(new String[params.size()]), isShowLog);
        isOprating = false;
        Logger.i(TAG, "end convert,cost:" + (System.currentTimeMillis() - t1) + ",errcode:" + ret);
        return ret;
    }

    /**
     * 原始视频压缩
     */
    public int zipVideo(String input, String output) {
        return zipVideoPlusFilter(input, output, "");
    }

    /**
     * 拼接video
     */
    public int concatVideo(String input1, String input2, String output) {
        return optVideo(MessageFormat.format(VIDEO_CONCAT, input1, input2, output));
    }

    /**压缩原始视频并去除音轨
     * @param input     压缩输入路径
     * @param output    压缩输出路径
     * @return          执行结果
     */
    public int zipAndMuteVideo(String input, String output) {
        return zipAndMuteVideoPlusFilter(input, output, "");
    }

    /**
     * 获取视频时长
     * @param videoPath
     * @return
     */
    public long getDuraion(String videoPath){
        // Whole seconds from the mvhd box, or 0 when the file cannot be read.
        return mp4Reader.getDuration(videoPath);
    }

    /**
     * 去除音频，保持帧率等属性
     */
    public int muteVideo(String input, String output) {
        return muteVideoPlusFilter(input, output, "");
    }

    public int extractImgsFromVideo(float time, String videoPath, String imgPath) {
        // The output frame rate is 1/time, so time 2 gives "0.5", one image every 2 seconds,
        // written as imgPath followed by a three-digit counter and .jpeg.
        return optVideo(MessageFormat.format(VIDEO_IMGS, String.valueOf(1/time), videoPath, imgPath));
    }

    /**
     * 指定时间节点提取视频帧
     *
     * @return
     */
    public int extractImgFromVideo(String videoPath, String imgPath, String imgSize, float time) {
        Logger.i(TAG, "extractImgFromVideo begin");
        long t1 = System.currentTimeMillis();
        // The float is passed as plain text, so the -ss value does not depend on the default
        // locale.
        int code = optVideo(MessageFormat.format(VIDEO_IMG, videoPath, imgPath, imgSize, String.valueOf(time)));
        Logger.i(TAG, "extractImgFromVideo end :cost=" + (System.currentTimeMillis() - t1));
        return code;
    }

    /**
     * 分割视频
     */
    public int splitVideo(float start, float end, String inPath, String outPath) {
        // end is passed as the -t length, not an end time: start 5 and end 10 give the 10 seconds
        // that begin at 5 s.
        return optVideo(MessageFormat.format(VIDEO_SPLIT, String.valueOf(start), String.valueOf(end), inPath, outPath));
    }

    /**删除指定时间段之间的视频
     * @param start         保留的视频头时长
     * @param end           保留的视频尾开始时间
     * @param inPath        视频输入地址
     * @param outPath       输出地址
     * @return              执行结果
     */
    public int delVideo(float start, float end, String inPath, String outPath) {
        // Keeps the part before start and the part after end by cutting them into two
        // stream-copied files and joining them with a concat list. For example, start 3 and end 8
        // on a 20 s video keep 0–3 s and 8–20 s. Returns the first nonzero native code, or
        // ERR_JNI_NO_OUTPUT when a Java step fails.
        int ret = 0;
        String emptyPath = getTemPath() + "231233231S.mp4";
        String emptyPathE = getTemPath()+ "234234234E.mp4";
        String tmpniconfPath = getTemPath() + "tmp_conf.txt";
        // Removes leftovers from an earlier run so that no stale segment or list is reused.
        FileUtils.deleteFile(emptyPath);
        FileUtils.deleteFile(emptyPathE);
        FileUtils.deleteFile(tmpniconfPath);
        FileWriter writer = null;
        try {
            // 生成视屏头
            ret = optVideo(MessageFormat.format("vv -ss 0 -i {0} -c copy -t {1} -f mp4 -y {2}", inPath, String.valueOf(start), emptyPath));
            // Throwing stops the chain at the failed step while ret keeps that step's code, which
            // the catch preserves.
            if (ret != 0) throw new Exception("split start failed.");
            // 生成视屏尾
            ret = optVideo(MessageFormat.format("vv -ss {0} -i {1} -c copy -f mp4 -y {2}", String.valueOf(end), inPath, emptyPathE));
            if (ret != 0) throw new Exception("split end failed.");
            // 生成视屏列表
            File file = new File(tmpniconfPath);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            writer = new FileWriter(tmpniconfPath);
            // Each line of the list names one segment in order, head first, so the joined output
            // keeps the original order.
            writer.write("file '" + emptyPath + "'\n");
            writer.write("file '" + emptyPathE + "'\n");
            writer.flush();
            writer.close();
            // 生成裁剪后视屏
            ret = optVideo(MessageFormat.format("vv -f concat -i {0} -c copy -strict -2 -movflags faststart -f mp4 -y {1}", tmpniconfPath, outPath));
        } catch (Exception e) {
            // 失败时返回当前的错误码
            if (ret == 0) {
                // ret is still 0 only when file handling threw after successful native steps, so a
                // nonzero code is returned instead of success.
                ret = ERR_JNI_NO_OUTPUT;
            }
        } finally {
            // The intermediates are deleted on success and on failure alike; only outPath remains.
            FileUtils.deleteFile(emptyPath);
            FileUtils.deleteFile(emptyPathE);
            FileUtils.deleteFile(tmpniconfPath);
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * 压缩原始视频
     */
    public int zipVideoPlusFilter(final String input, final String output, String videoFilter) {
        return optVideo(MessageFormat.format(ZIP_VIDEO, input, output, videoFilter));
    }

    /**
     * 压缩原始视频(源码同等质量)
     */
    public int zipVideoPlusFilterSameRd(final String input, final String output, String videoFilter) {
        return optVideo(MessageFormat.format(ZIP_VIDEO_SAME_RD, input, output, videoFilter));
    }

    public int zipByMediacodec(){
        return 1;
    }

    /**
     * 压缩原始视频并去除音轨
     */
    public int zipAndMuteVideoPlusFilter(String input, String output, String videoFilter) {
        return optVideo(MessageFormat.format(AUDIO_REMOVE_WITH_ZIP, input, output, videoFilter));
    }

    /**
     * 去除原始视频音轨
     */
    public int muteVideoPlusFilter(String input, String output, String videoFilter) {
        return optVideo(MessageFormat.format(AUDIO_REMOVE, input, output, videoFilter));
    }
    /**
     * 压缩视频并去除音轨
     */
    public int muteAndZipVideoPlusFilter(String input, String output, String videoFilter) {
        return optVideo(MessageFormat.format(AUDIO_REMOVE_WITH_ZIP, input, output, videoFilter));
    }
    /**
     * 混音，视频不含音轨时直接替换音频
     */
    public int mixAudio(String input, String outAudio, String output, float duration) {
        // When the input has a "soun" track the two audio streams are mixed and cut to the shorter
        // one; otherwise the video is kept and the given audio becomes its only audio track.
        // Either way -t limits the output to duration, for example 12.5 giving "12.5".
        return optVideo(isContainAudio(input) ? MessageFormat.format(VIDEO_AUDIO_MIX, input, outAudio, output, String.valueOf(duration)) : MessageFormat.format(AUDIO_REPLACE, input, outAudio, output, String.valueOf(duration)));
    }

    /**
     * 混音并压缩视频，视频不含音轨时直接替换音频
     */
    public int zipAndMixAudio(String input, String outAudio, String output, float duration) {
        return optVideo(isContainAudio(input) ? MessageFormat.format(VIDEO_AUDIO_MIX_ZIP, input, outAudio, output, String.valueOf(duration)) : MessageFormat.format(AUDIO_REPLACE_WITH_ZIP, input, outAudio, output, String.valueOf(duration)));
    }

    /**
     * 替换音频
     */
    public int replaceAudio(String input, String outAudio, String output, float duration) {
        return optVideo(MessageFormat.format(AUDIO_REPLACE, input, outAudio, output, String.valueOf(duration)));
    }

    /**
     * 替换音频,且处理视频
     */
    public int zipAndReplaceAudio(String input, String outAudio, String output, float duration) {
        return optVideo(MessageFormat.format(AUDIO_REPLACE_WITH_ZIP, input, outAudio, output, String.valueOf(duration)));
    }

    /**
     * 裁剪视频
     */
    public int cropVideo(String input, String output, String w, String h, String x, String y, String frameRate, String vb) {
        // All values go into the command verbatim: crop takes width, height and the x and y offset
        // of the top-left corner, and vb is a bitrate in kbit/s.
        return optVideo(MessageFormat.format(VIDEO_CROP, input, output, w, h, x, y, frameRate, vb));
    }

    public boolean isContainAudio(String videoPath){
        return mp4Reader.hasAudioTrack(videoPath);
    }

    /**
     * Runs one command given as an argument array and returns 0 or an ERR_JNI_ code.
     */
    public native int optVideo(String[] cmdArr, boolean isLog);

    public native void stopConvert();

    /***
     * @return 可以停止处理，返回true.
     */
    public native boolean isStoppedConvert();

    /**
     * Polls every 100 ms; timeoutSec 2 allows at most 20 polls, and 0 or less only sends the stop
     * request without waiting.
     */
    public void stopSync(int timeoutSec){
        Log.v("", "stopSync");
        stopConvert();
        int waitTimeout = timeoutSec*1000;
        while(waitTimeout>0){
            if(isStoppedConvert()) {
                break;
            }
            Logger.i(TAG, "isStoppedConvert=" + isStoppedConvert());
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            waitTimeout -= 100;
        }
    }

    /**
     * Sends the stop request and returns at once; a caller that needs the conversion finished must
     * check isStoppedConvert itself.
     */
    public void stopAsync(){
        Log.v("", "stopAsync");
        stopConvert();
    }

    /**
     * Static, so the new directory applies to every later delVideo call on the shared instance.
     */
    public static void updateTemPath(String temPath) {
        CACHE_PATH_TEMP = temPath;
    }

    public static String getTemPath() {
        return CACHE_PATH_TEMP;
    }

    private int cdata;

    /**
     * Like optVideo, these decoder methods are provided only by the native library loaded in the
     * constructor, so calling them after a failed load throws UnsatisfiedLinkError.
     */
    public native void nativeDecoderInit(int codecType);

    public native void nativeDecoderDestroy();

    public native void nalUnitsFromDirectBuffer(ByteBuffer bbuffer, int r, long pts);

    public native long decodeFrameToDirectBuffer(ByteBuffer pixel);

    public native boolean isFrameReady();

    public native int getFrameWidth();

    public native int getFrameHeight();

    public native int getOutputByteSize();
}
