/*
 * Plays a live H.264 stream received over TCP. A transport layer feeds bytes to a decoder through
 * StreamDataHandler, and a DecoderThread runs over that decoder. For software decoding, a
 * RefreshFrameThread paints decoded bitmaps onto the SurfaceView at about 30 frames per second.
 * Here stop() builds the decoder and transport, openFile() connects on a background task, pause()
 * switches to playing, resume() halts painting, prepare() tears a session down and release() tears
 * it down for good. A hardware decoder is handed the surface, so openFile first waits for the
 * surface to be valid and rebuilds the decoder around it. The destroyed flag lets a pending
 * connect bail out, and firstFrameShown makes the first picture of each session fire the playing
 * event only once.
 */
package com.bririrex.app.sdk.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bririrex.app.sdk.transport.TransportFactory;
import com.bririrex.app.sdk.transport.message.ServerAddress;
import com.bririrex.app.sdk.transport.socket.TcpTransportLayer;
import com.bririrex.app.sdk.utils.AsyncTaskUtil;
import com.bririrex.app.sdk.utils.CancelableTimer;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.ThreadUtil;
import com.bririrex.app.sdk.utils.decoder.AbstractH264Decoder;
import com.bririrex.app.sdk.utils.decoder.CacheBitmap;
import com.bririrex.app.sdk.utils.decoder.DecodeInfo;
import com.bririrex.app.sdk.utils.decoder.DecodeListener;
import com.bririrex.app.sdk.utils.decoder.DecoderThread;

import java.util.TimerTask;

import org.videolan.libvlc.EventHandler;

public class TcpDirectMediaPlayer extends AbsMediaPlayer implements DecodeListener {
    private TcpTransportLayer transport;
    private DecoderThread decodeThread;
    /**
     * Non-null only while bitmaps are being painted: pause() and onPicture() create it, and
     * resume() and prepare() stop and clear it.
     */
    private RefreshFrameThread refreshThread;
    private CancelableTimer refreshTimer;
    /**
     * Frames painted since the last stats tick; it is counted only when verbose logging is on and
     * is reset each second by refreshTimer.
     */
    private int refreshedFrameCount;
    public AbstractH264Decoder decoder;
    /**
     * Destination rectangle for painted bitmaps, set from each surfaceChanged size so frames are
     * scaled to fill the surface.
     */
    protected Rect surfaceRect = new Rect();
    /**
     * Reset by prepare() and release() so the first picture of each session raises the playing
     * event once.
     */
    private boolean firstFrameShown = false;
    public boolean paused = false;
    private boolean started2 = false;
    /**
     * Set by surfaceCreated or checkSurfaceValid and cleared on surfaceDestroyed; the refresh loop
     * paints only while it is true.
     */
    public boolean surfaceReady = false;
    /**
     * Set on surfaceDestroyed and release() and cleared by openFile; the background connect checks
     * it to abort its wait for a valid surface.
     */
    public boolean destroyed = false;
    /** 软解时使用H264Decoder（传给MediaDecoderFactory） */
    private boolean isAh264Decoder;
    /** 直连端口，大于0时优先于PortConfig.port */
    public int port;
    /**
     * Only builds the surface callback here; stop() registers it later.
     */
    public TcpDirectMediaPlayer(SurfaceView sv, Context context) {
        super(sv, context);
        this.surfaceCallback = new SurfaceHolder.Callback(){
            @Override
            public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
                Logger.debug("TcpDirectMediaPlayer", "--surfaceChanged--" + ":width-" + width + ",height-" + height + ",format:" +format +"surfaceView.getWidth():"+surfaceView.getWidth() +",surfaceView.getHeight():"+surfaceView.getHeight());
                // Later frames are scaled into this full-surface rectangle, and clearing started
                // makes the refresh loop draw on its next frame.
                surfaceRect.set(0, 0, width, height);
                started = false;
            }

            @SuppressWarnings("deprecation")
            public void surfaceCreated(SurfaceHolder holder) {
                Logger.debug("TcpDirectMediaPlayer", "--surfaceCreated-- " +holder.getSurface().isValid());
                surfaceReady = true;
                if (decoder != null) {
                    if (decoder.isHwDecode()) {
                        if (decoder != null && holder.getSurface().isValid()) {
                        }
                    } else {
                    }
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceholder) {
                // Marking destroyed stops a pending openFile from waiting on a surface that is
                // gone, and prepare() stops the transport and both threads.
                surfaceReady = false;
                Logger.debug("TcpDirectMediaPlayer", "--surfaceDestroyed--");
                destroyed = true;
                prepare();
            }
            
        };
    }
    /**
     * The flag is read by MediaDecoderFactory the next time stop() builds a decoder.
     */
    public TcpDirectMediaPlayer(SurfaceView sv, Context context, boolean isAh264Decoder) {
        this(sv, context);
        this.isAh264Decoder = isAh264Decoder;
    }
    /**
     * Sets up a fresh session: it registers the surface callback, records whether the surface is
     * already usable, and builds and inits a new decoder that reports to this player. The
     * transport is created only once and then reused, but its data handler is replaced so bytes
     * reach the new decoder.
     */
    @Override
    public void stop() {
        Logger.debug("TcpDirectMediaPlayer", "init");
        surfaceView.getHolder().addCallback(this.surfaceCallback);
        checkSurfaceValid();
        // init decoder && transport
        decoder = MediaDecoderFactory.getDecoder(context, isAh264Decoder);
        decoder.init();
        decoder.setDecoderListener(this);
        if (transport == null)
            this.transport = (TcpTransportLayer) TransportFactory.getTransport(3);
        transport.setDataCallback(new StreamDataHandler(decoder));
    }
    /**
     * Returns 0 at once, because connecting and any failure happen on a background task. Errors
     * are reported through EventHandler rather than through the return value, and maxTimes is not
     * read.
     */
    @Override
    public int openFile(String fileName, int maxTimes) {
        // A software decoder that exists but is not initialised is rebuilt before connecting.
        if (decoder != null && !decoder.isInited && !decoder.isHwDecode()) {
            stop();
        }
        Logger.debug("TcpDirectMediaPlayer", "LIVE set media:" + fileName);
        final ServerAddress config = new ServerAddress();
        config.host = fileName;
        // Example: with port left at 0 the connection goes to PortConfig.port, 6200, while a port
        // of 7000 overrides it.
        config.port = port > 0 ? port : PortConfig.port;
        state = PlayerState.PLAYER_PREPARING;
        destroyed = false;
        AsyncTaskUtil.execute(new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... arg) {
                try {
                    // Holding the transport lock keeps two overlapping openFile tasks from tearing
                    // down and starting the same transport at once.
                    synchronized (transport) {
                        // Ends any earlier session before this one starts.
                        prepare(); // stop
                        if (decoder != null && decoder.isHwDecode()) {
                            Logger.debug("TcpDirectMediaPlayer", "@@@@@@@@@@@@ surface is valid:" + surfaceView.getHolder().getSurface().isValid());
                            if (destroyed) {
                                return null;
                            }
                            // Polls every 20 ms until the surface is valid, giving up if release()
                            // or surfaceDestroyed sets destroyed in the meantime.
                            while (!destroyed && !surfaceView.getHolder().getSurface().isValid()) {
                                ThreadUtil.sleep(20);
                            }
                            if (destroyed) {
                                return null;
                            }
                            // The hardware decoder is rebuilt and bound to the now-valid surface.
                            stop(); // init the Decoder
                            Logger.debug("TcpDirectMediaPlayer", "decoder setSurface");
                            decoder.setSurface(surfaceView.getHolder().getSurface());
                            decoder.setDecoderListener(TcpDirectMediaPlayer.this);
                        }
                        // Set again here because the hardware path above may have replaced the
                        // decoder.
                        transport.setDataCallback(new StreamDataHandler(decoder));
                        transport.initTransport(config);
                        transport.startTransport();
                        // Each session gets a new decoder thread; prepare() has asked the previous
                        // one to stop.
                        decodeThread = new DecoderThread("decode_thread", decoder);
                        decodeThread.setPriority(Thread.MAX_PRIORITY);
                        decodeThread.start();
                        state = PlayerState.PLAYER_PREPARING;
                    }
                } catch (Exception e) {
                    // On failure the session is torn down. A hardware decoder is also ended, with
                    // decodeState set to 0 and errors from that ignored, before the error event
                    // goes out with isOutFromVlc set to true.
                    prepare();
                    if (decodeThread == null && decoder != null &&decoder.isHwDecode()) {
                        PlayerConfig.decodeState = 0;
                        try {
                            decoder.decodeEnd(0);
                        } catch (Exception e2) {
                        }
                    }
                    Logger.error("TcpDirectMediaPlayer", e);
                    Bundle data = new Bundle();
                    data.putBoolean("isOutFromVlc", true);
                    EventHandler.getInstance().callback(EventHandler.MediaPlayerEncounteredError, data);

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        });
        return 0;
    }
    @Override
    public boolean open(String mrl) {
        return false;
    }
    @Override
    public long getDuration() {
        return 0;
    }
    @Override
    public long getPosition() {
        return 0;
    }
    @Override
    public void seekTo(long pos) {
        
    }
    /**
     * Switches to playing. For software decoding it starts the refresh thread if none runs; for
     * hardware decoding no refresh thread is started.
     */
    @Override
    public void pause() {
        Logger.debug("TcpDirectMediaPlayer", "play");
        if(refreshThread == null && decoder != null && !decoder.isHwDecode()){
            refreshThread = new RefreshFrameThread("frame_refresh");
            refreshThread.setPriority(8);
            refreshThread.start();
        }
        state = PlayerState.PLAYER_PLAYING;
    }

    /**
     * Switches to paused by setting paused and ending the refresh thread; the transport and
     * decoder thread are left running.
     */
    @Override
    public void resume() {
        Logger.debug("TcpDirectMediaPlayer", "pause");
        paused = true;
        if(refreshThread != null){
            refreshThread.stopRefresh();
            refreshThread = null;
        }
        state = PlayerState.PLAYER_PAUSE;
    }
   
    /**
     * Tears down the current session in this order: transport, then refresh thread, then decoder
     * thread. The decoder and transport objects stay for reuse, and any pending message 1 on
     * handler is dropped.
     */
    @Override
    public void prepare() {
        Logger.debug("TcpDirectMediaPlayer", "stop");
        if (transport != null)
            transport.stop(false);
        if(refreshThread != null){
            refreshThread.stopRefresh();
            refreshThread = null;
        }
        if (decodeThread != null) {
            decodeThread.requestStop();
            decodeThread = null;
        }
        state = PlayerState.PLAYER_IDLE;
        firstFrameShown = false;
        handler.removeMessages(1);
    }
    /**
     * Final teardown: marks the player destroyed, stops the session and unregisters the surface
     * callback. It also ends a hardware decoder that was initialised, ignoring any errors from
     * that.
     */
    @Override
    public void release() {
        Logger.debug("TcpDirectMediaPlayer", "destory");
        destroyed = true;
        prepare();
        if(surfaceView != null)
            surfaceView.getHolder().removeCallback(this.surfaceCallback);
        if(decoder != null && decoder.isHwDecode() && decoder.isInited){
            Logger.debug("TcpDirectMediaPlayer","decodeThread==null,decoder decodeEnd");
            try{
                decoder.decodeEnd(0);
            }catch(Exception ex){
            }
        }
        state = PlayerState.PLAYER_IDLE;
        firstFrameShown = false;
    }
    @Override
    public boolean isPlaying() {
        return state == PlayerState.PLAYER_PLAYING ? true : false;
    }

    @Override
    public boolean isPaused() {
        return state == PlayerState.PLAYER_PAUSE ? true : false;
    }
    /**
     * Returns true only when the holder exists, is not mid-creation and has a valid surface. In
     * that case surfaceReady is also set, which covers a surface created before the callback was
     * added.
     */
    private boolean checkSurfaceValid() {
        boolean surfaceValid = false;
        if (surfaceView != null
                && surfaceView.getHolder() != null
                && !surfaceView.getHolder().isCreating()
                && surfaceView.getHolder().getSurface().isValid()) {
            Logger.debug("TcpDirectMediaPlayer", "surfaceView.isValid=true");
            surfaceReady = true;
            surfaceValid = true;
        }
        return surfaceValid;
    }

    /**
     * Video dimensions are the visible ones rounded up to a multiple of 8. For example, a height
     * of 540 gives 540 % 8 = 4, so it becomes 540 + 4 = 544, while 1920 stays 1920. Pixels are
     * taken as square, and then start() is called.
     */
    @Override
    public void onFrameSize(DecodeInfo decodeInfo) {
        visibleHeight = decodeInfo.height;
        visibleWidth = decodeInfo.width;
        videoHeight = visibleHeight + (visibleHeight%8 ==0 ? 0 : (8 - visibleHeight % 8));
        videoWidth = visibleWidth + (visibleWidth%8 == 0 ? 0 : (8 - visibleWidth % 8));
        sampleAspectNum = 1;
        sampleAspectDen = 1;
        start();
    }
    /**
     * Only the first picture after a session start does anything here: it moves the state to
     * playing, fires EventHandler code 0 and, for software decoding, starts painting.
     */
    @Override
    public void onPicture(CacheBitmap cmap) {
        if (!firstFrameShown) {
            firstFrameShown = true;
            state = PlayerState.PLAYER_PLAYING;
            Logger.debug("TcpDirectMediaPlayer", "the tcp first frame is come.");
            EventHandler.getInstance().callback(0, null);
            if(refreshThread == null && decoder != null && !decoder.isHwDecode()){
                refreshThread = new RefreshFrameThread("frame_refresh");
                refreshThread.setPriority(8);
                refreshThread.start();
            }
        }
    }
    /**
     * A nonzero rate raises EventHandler code 266, adding the current host and port when the
     * transport has a config; a zero rate does nothing.
     */
    @Override
    public void applyScale(int rate) {
        if(rate != 0){
            Bundle data = new Bundle();
            data.putBoolean("isOutFromVlc", true);
            if(transport != null && transport.getConfig() != null){
                ServerAddress config = transport.getConfig();
                data.putString("playingurl", config.host);
                data.putInt("playingport", config.port);
            }
            EventHandler.getInstance().callback(266, data);
        }
    }
    
    
    /**
     * Paints decoded bitmaps; lock serves both as the timed wait between frames and as the wake-up
     * that stopRefresh() signals.
     */
    private class RefreshFrameThread extends Thread{
        private boolean running = false;
        private Object lock = new Object();
        public RefreshFrameThread(String threadName){
            super(threadName);
        }
        /**
         * Clearing running and notifying lock wakes a pending wait, so the loop ends after the
         * current pass rather than after its full sleep.
         */
        public void stopRefresh(){
            running = false;
            synchronized(lock){
                lock.notify();
            }
        }
        public void run() {
            running = true;
            long wTime = 0;
            Canvas canvas = null;
            Logger.debug("TcpDirectMediaPlayer", "RefreshFrameThread started...");
            long start = System.currentTimeMillis();
            while(running){
                if (PlayerConfig.verboseLog) {
                    Log.v("TcpDirectMediaPlayer",
                            "runOneRoune cost = "+(System.currentTimeMillis()-start));
                }
                start =  System.currentTimeMillis();
                // A null means no decoded bitmap is ready yet, so the loop waits 5 ms and polls
                // again.
                CacheBitmap cmap = decoder.getShowCacheBitmap();
                if (PlayerConfig.verboseLog) {
                    Log.v("TcpDirectMediaPlayer",
                            "getShowCacheBitmap cost = "+(System.currentTimeMillis()-start));
                }
                if(cmap == null){
                    try {
                        synchronized (lock) {
                            lock.wait(5);
                        }
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                try {
                    if (surfaceReady) {
                        // A frame is drawn when started is false, or once position, which counts
                        // skipped passes, reaches 6. Otherwise the pass only advances position and
                        // the bitmap is not drawn.
                        if (!started || position >= 6) {
                            position = 0;
                            started = false;
                            // A canvas still locked from an earlier pass is posted first so it is
                            // not left locked.
                            if (canvas != null) {
                                surfaceView.getHolder().unlockCanvasAndPost(canvas);
                            }
                            if (surfaceView.getHolder().getSurface().isValid()) {
                                canvas = surfaceView.getHolder().lockCanvas();
                                if (canvas != null) {
                                    if (cmap != null && cmap.bitmap != null && !cmap.bitmap.isRecycled()) {
                                        // The null source rect draws the whole bitmap, scaled into
                                        // surfaceRect.
                                        canvas.drawBitmap(
                                                cmap.bitmap,
                                                null,
                                                surfaceRect, null);
                                        // Marks the bitmap free and lowers the decoder's count of
                                        // buffered bitmaps, which the pacing below reads.
                                        cmap.free = true;
                                        decoder.validCacheBitmapNum--;
                                        if (PlayerConfig.verboseLog) {
                                            refreshedFrameCount++;
                                            Log.v("TcpDirectMediaPlayer",
                                                            "cmap.dts="+cmap.dts+
                                                            ", wTime = "+wTime+
                                                            ", drawBitmap cost = "+(System.currentTimeMillis()-start));
                                        }
                                    }
                                    // With started false the drawn frame is posted at once;
                                    // otherwise the canvas stays locked until the next drawing
                                    // pass.
                                    if (surfaceReady && !started) {
                                        surfaceView.getHolder().unlockCanvasAndPost(
                                                canvas);
                                        canvas = null;
                                    }
                                }
                            }else{
                                if (PlayerConfig.verboseLog) {
                                    Log.v("TcpDirectMediaPlayer",
                                            "surfaceView.getHolder().getSurface().isValid()");
                                }
                            }
                        } else {
                            position++;
                        }
                    }
                    // Pacing aims at 33 ms per pass. It slows by 10 ms when 0 to 2 bitmaps are
                    // buffered and speeds up by 8 ms when more than 4 are, while 3 or 4, or a
                    // negative count, leave it unchanged. Example: a 12 ms pass with 5 buffered
                    // waits 33 - 12 - 8 = 13 ms.
                    synchronized (lock) {
                        long sleep = 0;
                        if(decoder.validCacheBitmapNum < 3 && decoder.validCacheBitmapNum >= 0){
                            sleep = 10;
                        }else if(decoder.validCacheBitmapNum > 4){
                            sleep = -8;
                        }
                        wTime = 33 - (System.currentTimeMillis() - start)+sleep;
                        if(wTime > 0){
                            lock.wait(wTime);
                        }else{
                            // Running more than 5 ms late with at least 5 bitmaps buffered asks
                            // the decoder to drop images. For example, a 40 ms pass with 6
                            // buffered gives 33 - 40 - 8 = -15.
                            if(wTime < -5){
                                if(decoder.validCacheBitmapNum >= 5){
                                    decoder.isNeedDropImage = true;
                                    if (PlayerConfig.verboseLog) {
                                        Log.v("TcpDirectMediaPlayer",
                                                "show slow wTime = "+wTime+
                                                ", need drop image.");
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Errors in a pass are logged and the loop keeps going.
                    Logger.error("TcpDirectMediaPlayer", e);
                } finally {
                    // With stats on, a timer created once fires every second; it logs the painted
                    // count when verbose logging is on and then resets it.
                    if (PlayerConfig.statsEnabled) {                     
                        if (refreshTimer == null) {
                            refreshTimer = new CancelableTimer(
                                    "log_refresh_num");
                            refreshTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (PlayerConfig.verboseLog) {
                                        Log.e("TcpDirectMediaPlayer",
                                                "refreshNum num = "
                                                        + refreshedFrameCount +
                                                        ", validCacheBitmapNum = "+decoder.validCacheBitmapNum);
                                    }
                                    refreshedFrameCount = 0;
                                }
                            }, 1000, 1000);
                        }
                    }
                }
            }// while end
            
            Logger.debug("TcpDirectMediaPlayer", "RefreshFrameThread exit...");

            // The stats timer is cancelled only if statsEnabled is still set when the loop exits.
            if (PlayerConfig.statsEnabled) {
                if (refreshTimer != null) {
                    Logger.debug("TcpDirectMediaPlayer", "destory countRefreshFrameTimer.cancel() ");
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
            }
        }
    }
}
