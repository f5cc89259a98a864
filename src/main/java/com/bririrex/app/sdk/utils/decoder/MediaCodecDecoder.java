/*
 * Decodes an H.264 stream on the platform hardware codec and shows each frame on the Surface
 * handed to setSurface, which creates, configures and starts the codec before starting a render
 * thread. Callers push encoded frames through decodeFrame, which waits for a free input buffer and
 * stamps each frame with a timestamp advancing at 15 frames per second. The render thread polls
 * output under codecLock, reports size changes and the first frame to the listener, releases
 * frames to the Surface and sleeps to pace them. destory sets stopped, then tears the codec down
 * under the same lock, so the render thread's locked calls cannot run on a released codec.
 */
package com.bririrex.app.sdk.utils.decoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.bririrex.app.sdk.player.PlayerConfig;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.ThreadUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 基于安卓硬解码器实现的视频解码器
 * 解码输出由单独的渲染线程释放到Surface进行显示
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaCodecDecoder extends AbstractH264Decoder {
    /**
     * Null before setSurface and after destory; decodeFrame and the render loop both test for
     * null.
     */
    private MediaCodec mediaCodec;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private RenderThread renderThread;
    /**
     * Volatile because destory writes it on the caller's thread while the render thread and
     * decodeFrame's wait loop read it.
     */
    private volatile boolean stopped = false;
    /**
     * Serializes the render thread's dequeue and release calls with destory's flush, stop and
     * release.
     */
    private final Object codecLock = new Object();
    /**
     * Timestamp in microseconds for the next queued input; 0 means no frame has been queued since
     * init.
     */
    private long presentationTimeUs = 0;
    private long decodeStartTimeMs;
    private boolean started = false;

    @Override
    public void init() {
        // Clearing stopped lets the input wait loop and the render loop run again after an earlier
        // destory.
        stopped = false;
        presentationTimeUs = 0;
    }

    @Override
    public void setSurface(Surface surface) {
        // A second call only logs and returns, keeping the existing codec and Surface.
        if (isInited) {
            Logger.info("MdCodecH264", "has been inited.");
            return;
        }

        init();
        if (null == mediaCodec) {
            try {
                mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                // 864x480 is only the configured size; the real decoded size arrives later through
                // INFO_OUTPUT_FORMAT_CHANGED in handleOutputBuffer.
                final MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 864, 480);
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                mediaCodec.configure(mediaFormat, surface, null, 0);
                renderThread = new RenderThread("mc_render");
                Logger.info("MdCodecH264", "new decoder set surface.");
            } catch (Exception e) {
                Logger.error("MdCodecH264", "new decoder create failed." + e.getMessage());
                // On failure the partly built codec is released so the field stays null, the
                // render thread is never started, and the error is rethrown.
                if (null != mediaCodec) {
                    mediaCodec.release();
                    mediaCodec = null;
                }
                throw new IllegalStateException(e);
            }
        }
        // The legacy buffer arrays are fetched after start, since the codec hands them out only
        // once started.
        mediaCodec.start();
        inputBuffers = mediaCodec.getInputBuffers();
        outputBuffers = mediaCodec.getOutputBuffers();
        // The render thread needs a started codec and its loop tests isInited, so it is started
        // last, after isInited is set.
        Logger.info("MdCodecH264", "init decoder done. the inputBuffers:" + inputBuffers.length + " outputBuffers:" + outputBuffers.length);
        isInited = true;
        renderThread.start();
    }

    @Override
    public CacheBitmap getShowCacheBitmap() {
        return null;
    }

    @Override
    public void decodeFrame(int frameType, byte[] data, int ioff, int len) {
        if (null == mediaCodec) {
            Logger.info("MdCodecH264", "decodeFrame: decoder is null.");
            return;
        }
        if (PlayerConfig.verboseLog) {
            decodeStartTimeMs = System.currentTimeMillis();
        }
        // The first frame gets 66666 µs, one frame interval at 15 fps, so a queued timestamp is
        // never the 0 used here as unset.
        if (presentationTimeUs == 0) {
            presentationTimeUs = 66666;
        }
        // Byte count copied from data, e.g. ioff 4 and len 1004 copy 1000 bytes starting at
        // data[4].
        int inIndex = len - ioff;

        // Each attempt waits up to 20000 µs (20 ms); a negative result means no input buffer is
        // free yet.
        int dequeueInputBufferTimeout = mediaCodec.dequeueInputBuffer(20000);

        // 等待可用的输入缓冲区，直到解码器停止
        while (dequeueInputBufferTimeout < 0 && !stopped) {
            if (PlayerConfig.verboseLog) {
                Log.d("MdCodecH264", "queueInputBuffer timeout:" + dequeueInputBufferTimeout);
            }
            dequeueInputBufferTimeout = mediaCodec.dequeueInputBuffer(20000);
        }

        // False only when stopped became true while waiting; the frame is then dropped and the
        // timestamp does not advance.
        if (dequeueInputBufferTimeout >= 0) {
            if (PlayerConfig.verboseLog) {
                Log.d("MdCodecH264", "queue input buffer success," + "input buffer index: " + dequeueInputBufferTimeout + ",presentationTimeUs:" + presentationTimeUs + ",," + "offset:" + (presentationTimeUs / 1000 - System.currentTimeMillis()));
            }

            ByteBuffer buffer = inputBuffers[dequeueInputBufferTimeout];
            ((Buffer) buffer).rewind();
            buffer.put(data, ioff, inIndex);
            mediaCodec.queueInputBuffer(dequeueInputBufferTimeout, 0, inIndex, presentationTimeUs, 0);
            // Adds 66666 µs per frame, so the first three frames carry 66666, 133332 and 199998
            // µs.
            presentationTimeUs += 1000 * 1000 / 15;
        }
        if (PlayerConfig.verboseLog) {
            Log.v("MdCodecH264", "decodeFrame time 输入input的时间= " + (System.currentTimeMillis() - decodeStartTimeMs) + " , " + System.currentTimeMillis());
        }
    }

    /**
     * Releases decoded frames to the Surface at about 15 fps: each pass polls one output buffer
     * under codecLock, releases it with render set, then sleeps 66 ms, or 33 ms once lagging.
     */
    class RenderThread extends Thread {
        private long lastFrameTimeMs = 0;
        private boolean lagging = false;
        /**
         * Running total of how far gaps between releases exceed 66 ms, floored at 0.
         */
        private long latenessMs = 0;

        public RenderThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            Logger.info("MdCodecH264", "render thread start...");
            while (!stopped && !isInterrupted() && mediaCodec != null && isInited) {
                final int outIndex;
                synchronized (codecLock) {
                    // Rechecked inside the lock because destory may have released the codec
                    // between the loop test and taking the lock.
                    if (stopped || null == mediaCodec) {
                        break;
                    }
                    outIndex = handleOutputBuffer();
                }
                // Negative covers try-again and the format or buffers-changed codes; the loop
                // retries without sleeping, as the dequeue already waits up to 13 ms.
                if (outIndex < 0) {
                    if (PlayerConfig.verboseLog) {
                        Log.d("outIndex", "release out buffer nothing @@:" + System.currentTimeMillis());
                    }
                    continue;
                }
                long timeOffset = System.currentTimeMillis() - lastFrameTimeMs;
                // Skipped for the first frame. Gaps of 100 ms add 34 each; after two, 68 exceeds
                // 66 and sets lagging, which nothing in this class clears.
                if (lastFrameTimeMs != 0) {
                    latenessMs += timeOffset - (1000 / 15);
                    if (latenessMs > 1000 / 15) {
                        lagging = true;
                    } else if (latenessMs < 0) {
                        latenessMs = 0;
                    }
                }
                if (PlayerConfig.verboseLog) {
                    Log.d("outIndex", "release out buffer time:" + System.currentTimeMillis() + ", offset:" + timeOffset);
                }
                synchronized (codecLock) {
                    if (stopped || null == mediaCodec) {
                        break;
                    }
                    mediaCodec.releaseOutputBuffer(outIndex, true);
                }
                lastFrameTimeMs = System.currentTimeMillis();
                if (lagging) {
                    ThreadUtil.sleep((1000 / 15) / 2);
                } else {
                    ThreadUtil.sleep(1000 / 15);
                }
            }
            Logger.info("MdCodecH264", "render thread exit.");
        }
    }

    private int handleOutputBuffer() {
        // 2000000 / 150 gives a 13333 µs wait for output.
        int outputBufferIndex0 = mediaCodec.dequeueOutputBuffer(bufferInfo, 2000000 / 150);
        switch (outputBufferIndex0) {
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                MediaFormat format0 = mediaCodec.getOutputFormat();
                DecodeInfo dinfo0 = new DecodeInfo();
                // Reads the real frame size from the new output format and passes it to the
                // listener.
                dinfo0.width = format0.getInteger("width");
                dinfo0.height = format0.getInteger("height");
                if (null != mDecodeListener) {
                    mDecodeListener.onFrameSize(dinfo0);
                } else {
                    Log.e("MdCodecH264", "mDecodeListener == null");
                }
                Logger.warn("MdCodecH264", "New format " + format0);
                break;

            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Log.d("MdCodecH264", "INFO_OUTPUT_BUFFERS_CHANGED");
                // Refreshes the cached array after the codec replaced its output buffers.
                outputBuffers = mediaCodec.getOutputBuffers();
                break;

            case MediaCodec.INFO_TRY_AGAIN_LATER:
                break;

            default:
                if (outputBufferIndex0 >= 0) {
                    if (PlayerConfig.verboseLog) {
                        Log.v("MdCodecH264", "info:" + bufferInfo.presentationTimeUs + "/" + bufferInfo.offset + ", index=" + outputBufferIndex0);
                    }
                    // Frames go to the Surface, so the first decoded one is announced with a null
                    // bitmap; the flag keeps this to once.
                    if (null != mDecodeListener && !isFirstFrameDecoded) {
                        isFirstFrameDecoded = true;
                        mDecodeListener.onPicture((CacheBitmap) null);
                    }
                }
                break;
        }
        // End of stream is only logged; the render loop keeps polling.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Log.d("MdCodecH264", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
        }
        return outputBufferIndex0;
    }

    @Override
    public synchronized void decodeEnd(int flag) {
        Logger.info("MdCodecH264", "decodeEnd isInited：" + isInited);
        if (!isInited) {
            return;
        }

        // Tears the codec down before the listener is told, then the listener is dropped so no
        // more callbacks reach it.
        destory();

        if (mDecodeListener != null) {
            mDecodeListener.applyScale(flag);
            mDecodeListener = null;
        }
        Logger.info("MdCodecH264", "media coder release.");
    }

    @Override
    public void destory() {
        if (!isInited) {
            return;
        }
        super.destory();
        // Set before taking the lock so the render thread exits at its next check and
        // decodeFrame's wait loop stops.
        stopped = true;
        synchronized (codecLock) {
            if (null != mediaCodec) {
                // Done under codecLock so it cannot interleave with a dequeue or release on the
                // render thread.
                mediaCodec.flush();
                mediaCodec.stop();
                mediaCodec.release();
                mediaCodec = null;
            }
        }
        if (null != renderThread) {
            // Interrupting makes the render loop's isInterrupted test fail at its next pass.
            renderThread.interrupt();
            renderThread = null;
        }
        Logger.info("MdCodecH264", "destory");
    }

    @Override
    public boolean isHwDecode() {
        return true;
    }
}
