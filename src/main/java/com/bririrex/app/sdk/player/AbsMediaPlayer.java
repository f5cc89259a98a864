/*
 * Base for the SDK's media players: it keeps the playback state, mute flag, margins and scaling
 * options, and it sizes the SurfaceView that shows the video. Subclasses supply playback through
 * the abstract open, prepare, seek and stop methods. start() marks the player started and posts
 * message 1 to a WeakHandler, whose handleMessage calls applyScale. That computes the surface
 * layout from the parent window size (or the screen when it is unset), the visible video size, the
 * sample aspect ratio and the scale mode, then writes it back to the view.
 */
package com.bririrex.app.sdk.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.player.util.PlayerUtil;
import com.bririrex.app.sdk.transport.config.TransportConstants;
import com.bririrex.app.sdk.utils.Logger;

/**
 * 多媒体播放器抽象类
 */
public abstract class AbsMediaPlayer {
    /** 定义播放器状态 */
    public enum PlayerState {
        PLAYER_IDLE, PLAYER_INITED, PLAYER_PREPARED, PLAYER_PREPARING, PLAYER_LOADING, PLAYER_PLAYING, PLAYER_PAUSE, PLAYER_PLAYBACK_END, PLAYER_STOP, PLAYER_ERR, PLAYER_END, PLAYER_UNCONNECT
    }

    protected SurfaceView surfaceView;
    /** 父窗口宽度：系面板宽度 */
    protected int windowWidth;
    /** 父窗口高度：系面板高度 */
    protected int windowHeight;
    protected SurfaceHolder.Callback surfaceCallback;

    /** 表示是否等比例缩放 */
    public boolean scalable; // 是否等比例缩放
    /** 缩放模式 */
    protected int scaleMode = 2; // 缩放模式
    /** 区域左边空余值 **/
    private int leftMargin = 0;
    /** 区域顶部空余值 **/
    private int topMargin = 0;
    /** 区域右边空余值 **/
    private int rightMargin = 0;
    /** 区域底部空余值 **/
    private int bottomMargin = 0;
    /**
     * Full frame size, which layoutSurface reads together with visibleWidth/visibleHeight to
     * enlarge the surface by the ratio of frame size to visible size.
     */
    protected int videoHeight;
    protected int videoWidth;
    /**
     * 是否静音
     */
    protected boolean mute = false;
    /**
     * 当前播放器状态
     */
    protected PlayerState state = PlayerState.PLAYER_IDLE;
    /**
     * 是否可以开始播放
     */
    public boolean started = false;

    /** 当前播放位置 */
    protected int position = 0;

    protected final int rate = 1;

    /** 是否显示画面底部 */
    private boolean showBottom;
    protected boolean detectMode;
    /** 视频可视高度 */
    protected int visibleHeight;
    /** 视频可视宽度 */
    protected int visibleWidth;
    /** 视频采样宽高比（分子） */
    protected int sampleAspectNum = 1;
    /** 视频采样宽高比（分母） */
    protected int sampleAspectDen = 1;
    /** 显示大小调整值的校正系数 */
    protected int alignment = 4;

    protected boolean initialized = false;

    protected int defaultMode = TransportConstants.DEFAULT_MODE;
    protected Context context;

    /**
     * WeakHandler: <li>1:调整画面大小</li>
     * 弱引用，防止内存泄漏
     */
    public WeakHandler<AbsMediaPlayer> handler = new WeakHandler<AbsMediaPlayer>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // The window size is read when the message is handled, not when it is posted.
                    applyScale(scaleMode);
                    break;
                }
                default:
                    break;
            }
        }
    };

    public AbsMediaPlayer(SurfaceView surfaceView, Context context) {
        this.context = context;
        this.surfaceView = surfaceView;
    }

    /** 设置是否显示在底部 */
    public void setShowBottom(boolean showBottom) {
        this.showBottom = showBottom;
    }

    /** 检测模式: 只解码, 不显示 */
    public void setDetectMode(boolean detectMode) {
        this.detectMode = detectMode;
    }

    /**
     * Only stores the mode; the surface is laid out with it on the next start() or message 1.
     */
    public void setScaleMode(int mode) {
        this.scaleMode = mode;
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public void setWindowWidth(int windowWidth) {
        this.windowWidth = windowWidth;
    }

    public int getWindowHeight() {
        return windowHeight;
    }

    public void setWindowHeight(int windowHeight) {
        this.windowHeight = windowHeight;
    }

    /** 设置视频显示区域距离四边空白值 */
    public void setMargins(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        // A value of 0 means unset: layoutSurface applies only nonzero margins, so 0 cannot
        // override a computed topMargin.
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.rightMargin = rightMargin;
        this.bottomMargin = bottomMargin;
    }

    public PlayerState getState() {
        return state;
    }

    public void setState(PlayerState state) {
        this.state = state;
    }

    public int getVisibleHeight() {
        return visibleHeight;
    }

    public int getVisibleWidth() {
        return visibleWidth;
    }

    /**
     * 视频分辨率宽度
     */
    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * 视频分辨率高度
     */
    public int getVideoHeight() {
        return videoHeight;
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    /**
     * Switching to a different view stops playback after the swap; passing the current view does
     * nothing.
     */
    public void changeSurface(SurfaceView surfaceView) {
        if (this.surfaceView != surfaceView) {
            setSurfaceView(surfaceView);
            stop();
        }
    }

    /** 设置是否静音 */
    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    public void attachView(View view) {
    }

    /**
     * The extra argument is ignored, and the call goes to the two-argument openFile, as in the
     * overload below.
     */
    public int openFile(String url, int type, boolean rec) {
        return this.openFile(url, type);
    }

    public int openFile(String url, int type, int param) {
        return this.openFile(url, type);
    }

    /**
     * Seek到指定位置暂停
     * 
     * @param position
     */
    public void seekToPause(String url, int type, long position) {
    };

    /** 设置播放器是否mute */
    public void setMuted(boolean muted) {
    }

    /** 通过Handler启动 */
    public void start() {
        // The resize happens when the handler processes the queued message, not inside this call.
        this.started = true;
        // 使用WeakHandler 包含的外部引用
        Message msg = handler.obtainMessage(1);
        handler.sendMessage(msg);
    }

    /** 调整播放流窗口大小，显示当前窗口大小的播放画面 */
    private void applyScale(int gl_mode) {
        layoutSurface(gl_mode, windowWidth, windowHeight);
    }

    /**
     * 
     * 修改视频播放的在播放器中的显示模式（全屏|16:9|4:3|原始尺寸(一般指半屏)）
     * 
     * @param gl_mode
     * @param parentWidth
     * @param parentHeight
     */
    private void layoutSurface(int gl_mode, int parentWidth, int parentHeight) {
        // Screen metrics are only used when the parent size has not been set.
        DisplayMetrics screen = PlayerUtil.getScreenMetrics(context);

        int tmpParentWidth = parentWidth;
        int tmpParentHeight = parentHeight;
        boolean isAnamorphosis = false;

        // With no parent size, the screen size is used and isAnamorphosis stays false, which later
        // makes lp.width scale by videoWidth/visibleWidth instead of taking the computed width
        // directly.
        if (tmpParentWidth == 0 || tmpParentHeight == 0) {
            tmpParentWidth = screen.widthPixels;
            tmpParentHeight = screen.heightPixels;
            Logger.debug("AbsMediaPlayerLib", "screen.width:" + tmpParentWidth + ",screen.height :" + tmpParentHeight);
            isAnamorphosis = false;
        } else {
            isAnamorphosis = true;
        }

        // A zero parent or visible area would divide by zero below, so the layout is left
        // unchanged.
        if ((tmpParentWidth * tmpParentHeight == 0) || (getVisibleWidth() * getVisibleHeight() == 0)) {
            Logger.warn("AbsMediaPlayerLib", "Invalid surface size");
            return;
        }

        // mar is the video's display aspect, the visible width stretched by the sample aspect and
        // divided by the visible height: 720x576 with a sample aspect of 16/15 gives a view_width
        // of 768 and mar 768/576 = 1.333.
        double sampleAspect = (double) sampleAspectNum / sampleAspectDen;
        double hyp = tmpParentWidth * 1.0 / tmpParentHeight;
        double view_width = 0;
        double mar = 0;
        if (sampleAspect == 1.0) {
            view_width = getVisibleWidth();
            mar = (double) getVisibleWidth() / getVisibleHeight();
        } else {
            view_width = sampleAspect * getVisibleWidth();
            mar = view_width / getVisibleHeight();
        }

        int mWidth = 0;
        int mHeight = 0;

        // Mode 8 means keep the current scaleMode.
        if (gl_mode == 8) {
            gl_mode = scaleMode;
        }

        if (gl_mode != 7) {
            // 修改视频宽度以适应屏幕
            switch (gl_mode) {
                // Fits inside the parent while keeping the aspect: a 1080x1920 parent (hyp 0.5625)
                // with 1280x720 video (mar 1.778) takes the first branch and gives 1080 by
                // ceil(607.5) = 608.
                case 1: {// 默认显示
                    if (hyp < mar) {
                        mWidth = tmpParentWidth;
                        mHeight = (int) Math.ceil(tmpParentWidth / mar);
                    } else {
                        mWidth = (int) Math.ceil(tmpParentHeight * mar);
                        mHeight = tmpParentHeight;
                    }
                    break;
                }
                // Fills the parent width, so the height can exceed the parent's; the showBottom
                // shift below uses that overflow.
                case 2: {// 大尺寸显示
                    mWidth = tmpParentWidth;
                    mHeight = (int) Math.ceil(tmpParentWidth / mar);
                    break;
                }
                // Fills the parent height, so the width can exceed the parent's.
                case 3: {// 小尺寸显示
                    mWidth = (int) Math.ceil(tmpParentHeight * mar);
                    mHeight = tmpParentHeight;
                    break;
                }
                // Stretches to the parent and ignores the video's aspect; the default case does
                // the same for unlisted modes.
                case 4: {// 全屏显示
                    mWidth = tmpParentWidth;
                    mHeight = tmpParentHeight;
                    break;
                }
                // Modes 6, 5 and 9 fit a fixed 4:3 or 16:9 frame instead of the video's own
                // aspect, using the same rule as mode 1.
                case 6: {// 4比3显示
                    mar = 4.0 / 3;
                    if (hyp < mar) {
                        mWidth = tmpParentWidth;
                        mHeight = (int) Math.ceil(tmpParentWidth / mar);
                    } else {
                        mWidth = (int) Math.ceil(tmpParentHeight * mar);
                        mHeight = tmpParentHeight;
                    }
                    break;
                }
                case 5:
                case 9: {// 16比9显示
                    mar = 16.0 / 9;
                    if (hyp < mar) {
                        mWidth = tmpParentWidth;
                        mHeight = (int) Math.ceil(tmpParentWidth / mar);
                    } else {
                        mWidth = (int) Math.ceil(tmpParentHeight * mar);
                        mHeight = tmpParentHeight;
                    }
                    break;
                }
                default: {// 铺满父窗口
                    mWidth = tmpParentWidth;
                    mHeight = tmpParentHeight;
                    break;
                }
            }
        } else {
            // Mode 7 keeps the video's own display size when both sides fit, and otherwise fits it
            // like mode 1.
            if (getVisibleHeight() <= tmpParentHeight && !(view_width > tmpParentWidth)) {// 按原分辨率大小显示
                mWidth = (int) view_width;
                mHeight = getVisibleHeight();
            } else {// 视屏实际尺寸过大，调整尺寸
                if (hyp < mar) {
                    mWidth = tmpParentWidth;
                    mHeight = (int) Math.ceil(tmpParentWidth / mar);
                } else {
                    mWidth = (int) Math.ceil(tmpParentHeight * mar);
                    mHeight = tmpParentHeight;
                }
            }
        }

        int width = ((mWidth));
        int height = ((mHeight));
        int ali_width = getVisibleWidth() + alignment; // 需要对齐的宽度
        int alignedWidth = (~alignment) & ali_width; // 对齐后的宽度，仅用于日志
        // The cast requires LinearLayout.LayoutParams, so the SurfaceView must sit in a
        // LinearLayout, or a ClassCastException is thrown.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) surfaceView.getLayoutParams();// 根据父布局设置子布局大小边距
        if (isAnamorphosis) {
            lp.width = width;
        } else {
            // Scales the computed width by videoWidth/visibleWidth in int arithmetic; when the two
            // are equal, it is just the width.
            lp.width = (int) Math.ceil(getVideoWidth() * width / getVisibleWidth()); // 按视频尺寸 比例 还原
        }
        // Same scaling for height: a height of 608 with videoHeight 736 and visibleHeight 720
        // gives 736*608/720 = 621 after int division.
        lp.height = (int) Math.ceil(getVideoHeight() * height / getVisibleHeight());

        double displayMar = (double) width / height;
        double surfaceMar = (double) lp.width / lp.height;
        // Grows whichever side is short, so the surface takes the aspect of the computed display
        // size.
        if (surfaceMar > displayMar) {
            lp.height = (int) (lp.width / displayMar);
        } else {
            lp.width = (int) Math.ceil(lp.height * displayMar);
        }
        // 按照视频尺寸边界调节大小
        lp.height = lp.height - height + lp.height;
        // Together with the line above, each side grows again by its excess over the display size:
        // an lp.height of 621 against a height of 608 becomes 634; a side with no excess is
        // unchanged.
        lp.width = lp.width + lp.width - width;
        // Mode 9 is the 16:9 layout plus an extra 7dp of width.
        if (gl_mode == 9) {
            int addWidth = PlayerUtil.dpToPx(context, 7.0F);
            lp.width +=addWidth;
        }
        // Margins are reset first, so values from earlier layouts do not carry over; the bottom
        // shift and the user margins then set them again.
        lp.leftMargin = 0;
        lp.topMargin = 0;

        // 设置显示比例
        SurfaceHolder sh = surfaceView.getHolder();
        // Fixes the surface buffer at the final layout size.
        sh.setFixedSize(lp.width, lp.height);

        if (gl_mode == 2 && showBottom) {// 大尺寸显示时显示画面底部
            // For example, an lp.height of 2000 in a 1920 parent gives a topMargin of -80.
            if (tmpParentHeight != 0) {
                int botttom_abs = lp.height - tmpParentHeight; // 超出父窗口的高度
                if (botttom_abs > 0) {
                    // Shifts the view up by the whole overflow, so the bottom of the oversized
                    // surface is shown.
                    lp.topMargin = -botttom_abs;
                }
            }
        }

        // 设置用户边界
        if (leftMargin != 0) {
            lp.leftMargin = leftMargin;
        }
        if (topMargin != 0) {
            lp.topMargin = topMargin;
        }
        if (rightMargin != 0) {
            lp.rightMargin = rightMargin;
        }
        if (bottomMargin != 0) {
            lp.bottomMargin = bottomMargin;
        }

        // setLayoutParams asks for a new layout pass with the computed size.
        surfaceView.setLayoutParams(lp);
        surfaceView.invalidate();
        // The resolved mode is stored, so mode 8 keeps it and the next message 1 repeats this
        // layout.
        scaleMode = gl_mode;
        Logger.debug("AbsMediaPlayerLib", "mSurfaceView size,mVideoVisibleWidth:" + getVisibleWidth() + "-mVideoVisibleHeight" + getVisibleHeight()
                + ",video.width:" + getVideoWidth() + ",video.height :" + getVideoHeight() + ",lp.width:" + lp.width + ",lp.height :" + lp.height
                + ",alignedWidth:" + alignedWidth + ",lp.leftMargin:" + lp.leftMargin + ",lp.topMargin:" + lp.topMargin + ",isShowSurfaceViewBottom:"
                + showBottom + ",tmpParentWidth:" + tmpParentWidth + ",tmpParentHeight:" + tmpParentHeight);
        Logger.debug("AbsMediaPlayerLib", "mSurfaceView size,leftMargin:" + leftMargin + " topMargin:" + topMargin + " rightMargin:" + rightMargin
                + " bottomMargin:" + bottomMargin);
    }

    /**
     * 打开文件
     * 
     * @param path
     * @param pos
     */
    public abstract int openFile(String path, int pos);

    public abstract void seekTo(long pos);

    public abstract boolean open(String url);

    /**
     * 停止播放时调用
     */
    public abstract void stop();

    /**
     * @return 当前文件播放时长
     */
    public abstract long getDuration();

    public abstract void pause();

    public abstract void prepare();

    public abstract void resume();

    public abstract void release();

    public abstract boolean isPlaying();

    public abstract boolean isPaused();

    // 返回当前播放位置
    public abstract long getPosition();

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener lis) {
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener lis) {
    }

    /** 是否请求硬解码（MediaCodec） */
    protected boolean hardDecode = false;

    /** 解码选项：大于0时请求硬解码 */
    public void setMediaCodecOption(int option) {
        // Any positive option requests hardware decoding; 0 or a negative option requests software
        // decoding.
        this.hardDecode = option > 0;
    }

    public void setDefaultMode(int i) {
        this.defaultMode = i;
    }

    /**
     * 设置当前播放文件循环播放
     * 
     * @param looping
     */
    public void setLooping(boolean looping) {
    };

    /**
     * @return 播放倍速
     */
    public int getRate() {
        // The base class reports 0 here, as it does for speed factor and volume.
        return 0;
    }

    /**
     * @return 播放倍速
     */
    public float getSpeedFactor() {
        return 0;
    }

    /** 获取播放器音量 */
    public float getVolume() {
        return 0;
    }

    public void setBufferStartPercent(int threshold) {
    };
}
