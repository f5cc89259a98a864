/*
 * Software decoder behind the base class's frame parser. decodeFrame copies H.264 bytes into a
 * direct buffer for the native VideoLib decoder, and toImg pulls each ready picture into one of 20
 * pooled CacheBitmap slots as RGB_565 pixels, stamping it with a timestamp that advances by 33333
 * microseconds per picture. A display side calls getShowCacheBitmap to take the busy slot with the
 * smallest timestamp. The listener hears only about the first picture, through onFrameSize and
 * onPicture. init must run before decoding because it creates the native decoder and the slots,
 * and decodeEnd tears both down.
 */
package com.bririrex.app.sdk.utils.decoder;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.Surface;

import com.bririrex.app.sdk.player.PlayerConfig;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.video.VideoLib;

import java.nio.ByteBuffer;

/**
 * 软解码接口H264
 * 
 *
 */
public class H264Decoder extends AbstractH264Decoder {
    private static final String TAG            = "SoftH264Decoder";
    private VideoLib            videoLib;

    /** 解码缓存数组中解码缓存帧的个数 */
    public static final int     CACHE_SIZE = 20;
    /**
     * Added to baseDTS, which is in microseconds, after each picture; 33333 microseconds is about
     * one thirtieth of a second.
     */
    public static final int     FRAME_DATE = 33333;
    /** 帧时间增量，延时显示 */
    public static final int     DTS_DELAY = 50000;
    public static final int     COLOR_FORMAT_YUV420  = 0;
    public static final int     COLOR_FORMAT_RGB565LE  = 1;
    public static final int     COLOR_FORMAT_BGR32  = 2;
    /**
     * Replaced by a larger buffer when a NAL slice does not fit; the native decoder reads the
     * slice from here.
     */
    private ByteBuffer          nalBuffer      = ByteBuffer.allocateDirect(102040);
    /**
     * Receives one decoded picture; replaced by a larger buffer when the native output size
     * exceeds its capacity.
     */
    private ByteBuffer          frameBuffer    = ByteBuffer.allocateDirect(40 * 1024);
    private CacheBitmap         cacheBitmap    = null;
    /**
     * Filled by toImg and read by getShowCacheBitmap; a slot with free false holds a picture
     * waiting to be shown.
     */
    public CacheBitmap[]         cacheBitmapArray = new CacheBitmap[CACHE_SIZE];
    //是否获取到第一个I帧
    private boolean             getFistIframe  = false;
    long startDecodeTime;
    //记录第一个图片的基准时间，用于计算帧间隔
    private long baseDTS                       = 0;
    private long dropNum                       = 0;
    

    public H264Decoder(){
    }

    
    @Override
    public boolean isHwDecode() {
        return false;
    }
    

    @Override
    public void init() {
        // Runs once until destory clears isInited; initData needs the slots and cacheBitmap
        // created just above.
        if (!isInited) {
            videoLib=new VideoLib();
            videoLib.nativeDecoderInit(1);

            for (int index = 0; index < CACHE_SIZE; index++) {
                CacheBitmap cm = new CacheBitmap();
                cacheBitmapArray[index] = cm;
            }
            cacheBitmap = new CacheBitmap();

            initData();

            isInited = true;
        }
    }

    /**
     * Returns the first free slot in array order. When all slots are busy, it sets both drop flags
     * and returns null, so the parser drops a frame and the next getShowCacheBitmap frees an
     * image.
     */
    public CacheBitmap getFreeCacheBitmap() {
        CacheBitmap freeCacheBitmap = null;
        for (CacheBitmap cm : cacheBitmapArray) {
            if (null != cm && cm.free) {
                freeCacheBitmap = cm;
                return freeCacheBitmap;
            }
        }
        isNeedDrop=true;
        isNeedDropImage=true;
        if(PlayerConfig.verboseLog)
            Log.v(TAG, "getFree over cache.");
        return freeCacheBitmap;
    }

    public CacheBitmap getShowCacheBitmap() {
        CacheBitmap firstBmp = null;
        CacheBitmap minCacheBitmap=null;
        if(PlayerConfig.verboseLog)
            Log.v(TAG, "getShowCacheBitmap---"+System.currentTimeMillis());
        // Finds the busy slot with the smallest dts. minCacheBitmap holds the slot that was
        // smallest until a later one replaced it: scanning dts 300, 200, 100 returns 100 and
        // leaves 200 as minCacheBitmap. If the smallest slot is scanned first, minCacheBitmap
        // stays null.
        for (CacheBitmap cm : cacheBitmapArray) {
            // 避免空指针引用
            if (null == cm) {
                continue;
            }
            
            if (cm.free) {
                continue;
            }
            
            if (null == firstBmp) {
                firstBmp = cm;
            } else {
            	//查找图片队列中时间戳最小的图片，显示最早的图片
                if (cm.dts < firstBmp.dts) {
                	minCacheBitmap=firstBmp;
                    firstBmp = cm;
                }
            }
        }
        // A pending image drop frees that replaced slot instead of returning it.
        if(isNeedDropImage&&minCacheBitmap!=null){
        	isNeedDropImage=false;
        	minCacheBitmap.free=true;
        	validCacheBitmapNum--;
        	if(PlayerConfig.verboseLog)
        	    Log.v(TAG, "drop one image.");
        }
        // With no busy slot, null is returned and isNeedDrop is set.
        if(null==firstBmp){
        	isNeedDrop=true;
        	if(PlayerConfig.verboseLog){
        		dropFrameStatic++;
        		Log.v(TAG, "null show，dropFrameStatic:"+dropFrameStatic);
        	}
        }else if(PlayerConfig.verboseLog)
            Log.v(TAG, "one show.");
        return firstBmp;
    }

    //显示图像值，必须在解码线程中
    private CacheBitmap toImg(int frameType) {
        CacheBitmap curReturn=null;
        // Does nothing until the native decoder reports a finished picture, so a call made after
        // feeding data may return null.
        if (videoLib.isFrameReady()) {
            int length = videoLib.getOutputByteSize();
            if (length > frameBuffer.capacity()) {
                frameBuffer = ByteBuffer.allocateDirect(length);
            }
			
            frameBuffer.rewind();
            long decodeSet = videoLib.decodeFrameToDirectBuffer(frameBuffer);
            if (-1 == decodeSet) {
            	if(PlayerConfig.verboseLog)
            	    Logger.debug(TAG, "decodeFrameToDirectBuffer error.");
                return null;
            }

            if (videoLib.getFrameWidth() <= 0 || videoLib.getFrameHeight() <= 0) {
                // 输出错误
                return null;
            }

            // The base timestamp is taken from the wall clock in microseconds for the first
            // picture only; later pictures advance it by FRAME_DATE.
            if (0 == baseDTS) {
                //记录第一个图片的基准解码时间
                baseDTS = System.currentTimeMillis() * 1000;
            }
            //在帧缓存数组中找一个可以用来填充图片的空间
            CacheBitmap cacheBitmap = getFreeCacheBitmap();
            if (null != cacheBitmap) {
                // Bitmaps are created lazily at the frame size seen on first use and stay in the
                // slot for reuse.
                if (null == cacheBitmap.bitmap) {
                    cacheBitmap.bitmap = Bitmap.createBitmap(videoLib.getFrameWidth(), videoLib.getFrameHeight(),
                            Bitmap.Config.RGB_565);
                }
                if (null == cacheBitmap.bitmap) {
                	if(PlayerConfig.verboseLog)
                		Log.v(TAG, "get picture faild.");
                    return curReturn;
                }

                // Until the first picture has been reported, pictures from non-I frames are
                // discarded and the slot stays free; isFirstFrameDecoded is set only in
                // notifyRecFramImg when a listener exists.
                if (!isFirstFrameDecoded) {
                        if(frameType!=0){
                            Logger.info(TAG, "toImage frameType = "+frameType+ ", return null.");
                            return curReturn;
                        }else{
                            Logger.info(TAG, "first toImage frameType = "+frameType);
                        }
                    }

                cacheBitmap.bitmap.copyPixelsFromBuffer(frameBuffer);
                if(PlayerConfig.verboseLog)
                    Log.v(TAG, "decode one picture.");
                cacheBitmap.free = false;
                validCacheBitmapNum++;
                // The picture's timestamp is 50 ms, in microseconds, after the base; for example,
                // base 1000000 gives dts 1050000, and the next picture gets 1083333.
                cacheBitmap.dts = baseDTS + 50*1000;
                if(PlayerConfig.verboseLog)
                    Log.v(TAG, "cmap.dts="+ cacheBitmap.dts);
                curReturn=cacheBitmap;
            }
            // The base advances even when no slot was free, so timestamps keep increasing.
            baseDTS=baseDTS+FRAME_DATE;
        }else{
        	if(PlayerConfig.verboseLog)
        	    Log.v(TAG, "img is not ready.");
        }
        return curReturn;
    }

    //解码线程中调用
    @Override
    public void decodeFrame(int frameType, byte[] databuf, int start, int end) {
        
        if(PlayerConfig.verboseLog)
            startDecodeTime=System.currentTimeMillis();
        if(frameType==FRAME_TYPE_I){
            handleIFrame(databuf, start, end, frameType);

        }else{
            decNalUnits(databuf, start, end);//解码图片
            CacheBitmap cacheBitmap=toImg(frameType);//将解码结果显示在surface上
            // 通知调用者
            notifyRecFramImg(cacheBitmap, frameType);
        }
  
        if(PlayerConfig.verboseLog)
            Log.v(TAG, "decodeFrame time = "+(System.currentTimeMillis()-startDecodeTime));
    }

    // 按起始码(00 00 00 01)拆分I帧中的NAL单元，逐段解码
    private void handleIFrame(byte[] databuf, int start, int end, int frameType) {
        int typeH264;
        int naluCount = 0;
        int sps = start;
        int i = start;
        // Counts 00 00 00 01 start codes, up to four. Each start code after the first ends the
        // unit begun at sps, which is decoded at once; after the fourth, the rest of the frame is
        // one unit. With three start codes, the first two units are decoded in the loop and the
        // third, up to end, after it; with none, nothing is decoded.
        while (i < end) {
            if (naluCount < 4 && databuf[i] == 0 && databuf[i + 1] == 0 && databuf[i + 2] == 0
                    && databuf[i + 3] == 1) {

                naluCount++;
                // A start code at the very beginning only opens the first unit; the low five bits
                // of the next byte are the NAL unit type, used only for logging.
                if(i==start){
                    i=i+4;
                    if((i+0) < databuf.length) {
                        typeH264 = databuf[i+0] & 0x1f;
                        if (PlayerConfig.verboseLog)
                            Log.v(TAG, "in I Frame typeH264:" + typeH264);
                    }
                    continue;
                }
                
                decNalUnits(databuf, sps, i);
                
                CacheBitmap cacheBitmap = toImg(frameType);
                // 通知调用者
                notifyRecFramImg(cacheBitmap, frameType);
                sps = i;
                i = i + 4;
                if((i+0) < databuf.length) {
                    typeH264 = databuf[i+0] & 0x1f;
                    if (PlayerConfig.verboseLog)
                        Log.v(TAG, "in I Frame typeH264:" + typeH264);
                }
            } else if (naluCount >= 4) {
                decNalUnits(databuf, sps, end);
                CacheBitmap cacheBitmap=toImg(frameType);
                // 通知调用者
                notifyRecFramImg(cacheBitmap, frameType);
                break;
            } else {
                i++;
            }
        }
        if (naluCount > 0 && naluCount < 4) {
            decNalUnits(databuf, sps, end);
            CacheBitmap cacheBitmap = toImg(frameType);
            // 通知调用者
            notifyRecFramImg(cacheBitmap, frameType);
        }
    }
    
    //首次通知调用者
    private void notifyRecFramImg(CacheBitmap cmap) {
        // Only the first non-null picture reaches the listener, along with its bitmap size; later
        // pictures must be fetched through getShowCacheBitmap.
        if (null != cmap && mDecodeListener != null&&!isFirstFrameDecoded) {
            isFirstFrameDecoded = true;
            DecodeInfo decodeInfo = new DecodeInfo();
            decodeInfo.width = cmap.bitmap.getWidth();
            decodeInfo.height = cmap.bitmap.getHeight();
            mDecodeListener.onFrameSize(decodeInfo);
            mDecodeListener.onPicture(cmap);
        }
    }

    private void notifyRecFramImg(CacheBitmap cmap,int frameType) {

        if (null != cmap  && !isFirstFrameDecoded) {
                Logger.info(TAG, "notifyRecFramImg first frame = "+frameType);

            }
        notifyRecFramImg(cmap);
    }


    private void decNalUnits(byte[] buf, int start, int end) {
        // The slice is copied from position 0 of a direct buffer, which is grown when too small,
        // and its length is passed to the native decoder.
        int len = end - start;
        if (len > nalBuffer.capacity()) {
            nalBuffer = ByteBuffer.allocateDirect(len);
        }
        nalBuffer.rewind();
        nalBuffer.put(buf, start, len);

        videoLib.nalUnitsFromDirectBuffer(nalBuffer, len, 0);
    }

    @Override
    protected void finalize() throws Throwable {
        destory();
        super.finalize();
    }

    //复位
    @Override
    public void initData() {
        // Resets timestamps and counters and frees every slot; it dereferences each slot and
        // cacheBitmap, so init must have run first.
        baseDTS=0;
        frame_length=0;
        dropFrameStatic=0;
        iframeMaxSize=32*1024;
        isFirstFrameDecoded = false;

        for (CacheBitmap cmbp : cacheBitmapArray) {
            cmbp.free = true;
        }
        validCacheBitmapNum=0;
        cacheBitmap.free=true;
    }

    //解码结束后，资源释放
    @Override
    synchronized public void destory() {
        // The method is synchronized like decodeBytes, so teardown cannot run during a parse pass.
        // Slots are freed before the native decoder is destroyed and the bitmaps are recycled;
        // base state is reset even when the decoder is not initialised.
        if(isInited){
            Logger.debug(TAG, "need img drop statis:"+dropFrameStatic);
            initData();
            videoLib.nativeDecoderDestroy();
            if (null != cacheBitmap && null != cacheBitmap.bitmap) {
                cacheBitmap.bitmap.recycle();
                cacheBitmap = null;
            }
            for (CacheBitmap cmbp : cacheBitmapArray) {
                if (null != cmbp&&null != cmbp.bitmap) {
                    cmbp.bitmap.recycle();
                    cmbp.bitmap = null;
                }
            }
            isInited=false;
        }
        super.destory();
    }

	@Override
	public void setSurface(Surface surface) {
	}

    @Override
    public void decodeEnd(int direactory) {
        // Only an initialised decoder is torn down; the listener then receives applyScale with the
        // given value, and the reference to it is dropped.
        if(isInited) {
            destory();
            if(null != mDecodeListener){
                mDecodeListener.applyScale(direactory);
                mDecodeListener = null;
            }
            Logger.debug(TAG, "soft decoder dstory.");
        }
    }
}
