package com.bririrex.app.sdk.utils.decoder;

import android.util.Log;

import com.bririrex.app.sdk.player.PlayerConfig;
import com.bririrex.app.sdk.utils.CancelableTimer;
import com.bririrex.app.sdk.utils.Logger;

import java.util.TimerTask;

/**
 * 解码模块基类，提供基本的解码能力支持.
 * 
 * <pre>
 * 帧头: 0x0A 0x0B 0x0C + 帧类型(1byte) + 帧长度(4byte)，之后为数据帧
 * </pre>
 * 
 *
 */
public abstract class AbstractH264Decoder implements FrameDecoder {
    private static final String TAG = "AbsH264Decoder";

    /** 首帧类型 */
    public static final int FRAME_TYPE_I = 0;
    /** 帧包头长度 */
    public static final int HEAD_LENGTH = 8;
    /** 长度偏移 */
    public static final int HEAD_DATA_LEGTH_OFFSET = 4;
    /** 帧缓冲区不能超过的最大值 */
    private static int MAX_BUFFER = 5 * 1024 * 1024;
    /** 帧缓冲区，待解码的数据存到这里 */
    private byte[] decodeBuf = new byte[128 * 1024];
    /** 接收包缓冲区大小 */
    private byte[] recvBuf = new byte[64 * 1024];
    /** I帧最大长度 */
    public int iframeMaxSize = 32 * 1024;
    /** 帧缓冲区位置，表示帧的已接收长度 */
    protected int decodePos = 0;
    /** 接收包缓冲区位置，表示包的已接收长度 */
    protected volatile int recvPos = 0;
    /** 是否需要丢帧 */
    protected boolean isNeedDrop = false;
    /**
     * Set by a subclass when no free image slot exists; H264Decoder's getShowCacheBitmap clears it
     * after releasing one queued image.
     */
    public boolean isNeedDropImage = false;
    /** 接收包缓冲区读写等待锁 */
    private Object lock = new Object();
    /** 桢长度 */
    protected int frame_length = 0;
    /** 是否已初始化 */
    public boolean isInited = false;
    /** 统计丢帧个数，调试用 */
    protected int dropFrameStatic = 0;
    /** 是否是获取到的第一个解码图片帧 */
    protected boolean isFirstFrameDecoded = false;
    /** 是否是获取到的第一个I帧 */
    protected boolean isFirstIFrameCome = false;
    /** 解码回调监听器 */
    protected DecodeListener mDecodeListener;

    //定时器部分，用于统计实时丢帧数量，输出调试log用
    private CancelableTimer countDropFrameTimer;
    /**
     * Frames passed to decodeFrame and frames skipped; the stats timer logs and zeroes both each
     * second.
     */
    private int decodeNum, dropNum;

    /**
     * 统计需要画像的缓存的个数
     */
    public int validCacheBitmapNum = -1;

    public void setDecoderListener(DecodeListener l) {
        mDecodeListener = l;
    }

    @Override
    public void add2buffer(byte[] buffer, int len) {
        if (PlayerConfig.verboseLog)
            Log.v(TAG, "add2buffer begin--wait lock -->");
        // The lock guards recvBuf and recvPos and pairs this producer's wait with the notify calls
        // in decodeBytes.
        synchronized (lock) {
            // When the new bytes would reach the end of recvBuf, this asks the parser to drop a
            // frame and waits once; decodeBytes notifies after emptying recvBuf, which is what
            // wakes this thread.
            if (recvPos + len >= recvBuf.length) {
                if (PlayerConfig.verboseLog)
                    Log.v(TAG, "sectmpBuf is full:" + (recvPos + len));
                try {
                    isNeedDrop = true;
                    lock.wait();
                } catch (InterruptedException e) {
                    // On interrupt the flag is restored and these bytes are discarded.
                    Thread.currentThread().interrupt();
                    return;
                }

            }
            System.arraycopy(buffer, 0, recvBuf, recvPos, len);
            recvPos += len;
        }
        if (PlayerConfig.verboseLog)
            Log.v(TAG, "add2buffer--own lock....");
    }

    @Override
    public void decode() {
        // recvPos is volatile, so this unlocked check sees the producer's latest count; the copy
        // itself happens under the lock in decodeBytes.
        if (recvPos > 0) {
            decodeBytes(recvBuf, recvPos, null);
        }
    }

    /**
     * Synchronized on this, so it never overlaps a subclass's synchronized destory. It works on
     * recvBuf and decodeBuf directly. frame_length carries the length of a frame whose header was
     * parsed but whose payload has not fully arrived, so each call first checks that enough bytes
     * are buffered for it.
     */
    public synchronized void decodeBytes(byte[] frameBuffer, final int size, DecodeListener decodeListener) {

        if (null != decodeListener) {
            mDecodeListener = decodeListener;
        }
        if (PlayerConfig.verboseLog)
            Log.v(TAG, "decodeBytes begin--wait lock -->");
        int remaining = 0;
        synchronized (lock) {
            // If the pending bytes do not fit, everything buffered is discarded and both positions
            // reset, and the waiting producer is still woken.
            if ((decodePos + recvPos) > decodeBuf.length) {
                decodePos = 0;
                recvPos = 0;
                lock.notify();
                return;
            }

            // Appends the received bytes after any leftover tail from the previous call; remaining
            // is the total now in decodeBuf.
            System.arraycopy(recvBuf, 0, decodeBuf, decodePos, recvPos);
            remaining = decodePos + recvPos;
            recvPos = 0;
            lock.notify();
        }
        if (PlayerConfig.verboseLog)
            Log.v(TAG, "decodeBytes--own lock....");
        // With no partial frame pending, frame_length is 0, so 8 buffered bytes are enough to
        // start scanning.
        if (remaining >= frame_length + HEAD_LENGTH) {

            int i = 0;
            int startPos = i;

            while (i < remaining - 8 && i >= 0) {

                // Bytes before a marker are skipped one at a time, which resynchronises the parser
                // after garbage.
                if ((decodeBuf[i] != (byte) 0x0A) || (decodeBuf[i + 1] != (byte) 0x0B)
                        || (decodeBuf[i + 2] != (byte) 0x0C)) {
                    i++;
                    if (PlayerConfig.verboseLog)
                        Log.e(TAG, "@@@@@@@@");
                    continue;
                }

                // Header bytes 4 to 7 form a big-endian length; for example 00 00 12 34 gives 4660
                // payload bytes, so the frame ends 4668 bytes after the marker.
                frame_length = ((decodeBuf[i + HEAD_DATA_LEGTH_OFFSET] << 24) & 0xff000000);
                frame_length += ((decodeBuf[i + HEAD_DATA_LEGTH_OFFSET + 1] << 16) & 0x00ff0000);
                frame_length += ((decodeBuf[i + HEAD_DATA_LEGTH_OFFSET + 2] << 8) & 0x0000ff00);
                frame_length += (decodeBuf[i + HEAD_DATA_LEGTH_OFFSET + 3] & 0x000000ff);

                // A length above MAX_BUFFER minus the header is treated as a false marker: skip
                // one byte and keep searching.
                if (frame_length < 0 || frame_length > MAX_BUFFER - HEAD_LENGTH) {
                    frame_length = 0;
                    i++;
                    continue;
                }

                int proff = (decodeBuf[i + 3] & 0x00ff);

                if ((i + HEAD_LENGTH + frame_length) <= remaining) {
                    if (proff == FRAME_TYPE_I) {
                        if (!isFirstIFrameCome) {
                            isFirstIFrameCome = true;
                            Logger.info(TAG, "isFirstIFrameCome = true;");
                        }
                        decodeNum++;
                        if(PlayerConfig.verboseLog)
                            Log.e(TAG, "decodeFrame profff--0, decodeBuf.length=" + decodeBuf.length);
                        decodeFrame(proff, decodeBuf, i + HEAD_LENGTH, i + HEAD_LENGTH + frame_length);
                    } else {
                        if (isFirstIFrameCome
                                && ((!isNeedDrop && !PlayerConfig.enableStats) || (proff & 0x02) == 0)) {
                            if(PlayerConfig.verboseLog)
                                Log.e(TAG, "decodeFrame profff:" + proff + " decodeBuf.length=" + decodeBuf.length);
                            decodeNum++;
                            decodeFrame(proff, decodeBuf, i + HEAD_LENGTH, i + HEAD_LENGTH + frame_length);
                            // if pending data is bigger than iframeMaxSize,
                            // drop a frame at next time.
                            if ((recvPos + (remaining - HEAD_LENGTH - i - frame_length)) > iframeMaxSize) {
                                isNeedDrop = true;
                            }
                        } else {
                            if(PlayerConfig.verboseLog)
                                Log.e(TAG, "drop --,profff:" + proff);
                            dropNum++;
                            // Skipping any frame clears a pending drop request.
                            isNeedDrop = false;

                        }
                    }
                    if(PlayerConfig.verboseLog)
                        Log.v(TAG, "profff:" + proff + ",tmpPos:" + decodePos + ",sectmpPos:" + recvPos + ",startPos:"
                            + startPos + ",tmpbufLeng:" + remaining);
                    // Step past header and payload; startPos marks the first byte not yet
                    // consumed.
                    i += (HEAD_LENGTH + frame_length);
                    startPos = i;
                    frame_length = 0;

                } else {

                    if(PlayerConfig.verboseLog)
                        Log.v(TAG, "i:" + i + ",data destitute \uff0ctmpbufLeng\uff1a" + remaining + ",i + frame_length:"
                            + (i + frame_length));
                    // The frame is incomplete. If it cannot fit in recvBuf at all, both buffers
                    // grow; frame_length is kept so later calls wait for the whole frame.
                    if (HEAD_LENGTH + frame_length > recvBuf.length) {
                        // For a 100000-byte frame this returns 131072, so recvBuf becomes 262144
                        // bytes and decodeBuf 524288.
                        int size_new = getBufferSize(HEAD_LENGTH + frame_length, 32 * 1024);
                        byte[] secbytetemp = new byte[size_new * 2]; // 帧缓冲区至少需要扩充到frame_length
                                                                     // +
                                                                     // HEAD_LENGTH
                        byte[] bytetemp = new byte[size_new * 4]; // 这一帧解码完成后，缓冲区扩充到加上这一帧后至少扩充一半空余

                        System.arraycopy(decodeBuf, 0, bytetemp, 0, decodeBuf.length);
                        // recvBuf is swapped under the lock because add2buffer writes to it;
                        // decodeBuf is private and is used only in decodeBytes.
                        synchronized (lock) {
                            System.arraycopy(recvBuf, 0, secbytetemp, 0, recvBuf.length);
                            decodeBuf = bytetemp;
                            recvBuf = secbytetemp;
                        }
                    }
                    break;
                }
            }
            // Keep the unconsumed tail and move it to the front, so the next call appends after
            // it.
            decodePos = remaining - startPos;

            if (startPos != 0) {
                System.arraycopy(decodeBuf, startPos, decodeBuf, 0, remaining - startPos);
            }

            // The stats timer is created once and runs every second until destory cancels it.
            if (PlayerConfig.statsEnabled) {
                // 定时器开启
                if (null == countDropFrameTimer) {
                    countDropFrameTimer = new CancelableTimer("log_decode_and_drop_num");
                    countDropFrameTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if(PlayerConfig.verboseLog) {
                                Log.e(TAG, "decode num = " + decodeNum + ", drop num = " + dropNum
                                    + ", validCacheBitmapNum = " + validCacheBitmapNum);
                            }

                            decodeNum = 0;
                            dropNum = 0;
                        }
                    }, 1000, 1000);
                }
            }
        } else {
            // Not enough bytes for the pending frame: keep everything and wait for more.
            decodePos = remaining;

            if(PlayerConfig.verboseLog)
                Log.v(TAG, "data destitute,cur:" + remaining + ",need:" + (frame_length + HEAD_LENGTH));
        }

    }

    /**
     * 通过需求字节数，适当增加解码缓冲区大小
     * 
     * @param size
     *            需要使用的缓冲区大小。
     */
    private int getBufferSize(int size, int def_size) {

        // Side effect: the size of the largest frame seen becomes the backlog limit used to
        // request drops.
        iframeMaxSize = size;
        int tmp = def_size;
        // Doubles from def_size while below size, but stops once four times the value would reach
        // MAX_BUFFER, so the result is at most 2 MiB and may be smaller than size.
        while (tmp < size) {
            if ((tmp * 4) < MAX_BUFFER)
                tmp *= 2;
            else
                break;
        }
        return tmp;
    }

    //复位
    public void initData() {

    }

    //解码结束后，资源释放，内部复位
    public void destory(){
        // Resets parsing state so the next stream starts with an empty buffer; the stats timer is
        // cancelled only when stats are enabled.
        decodePos = 0;
        recvPos = 0;
        isNeedDrop = false;
        frame_length = 0;
        dropFrameStatic = 0;
        iframeMaxSize=32 * 1024;
        isInited = false;
        isFirstFrameDecoded = false;
        if (PlayerConfig.statsEnabled) {
            if (countDropFrameTimer != null) {
                Logger.debug(TAG, "destory countDropFrameTimer.cancel() ");
                countDropFrameTimer.cancel();
                countDropFrameTimer = null;
            }
        }
    }

    public abstract void init();

    public abstract boolean isHwDecode();

}
