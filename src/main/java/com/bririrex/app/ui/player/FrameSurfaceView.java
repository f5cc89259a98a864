package com.bririrex.app.ui.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.ui.widget.VNetworkImageView;

/**
 * 视频画面：单击切换控制栏，左半屏上下滑动调亮度，右半屏上下滑动调音量
 */
public class FrameSurfaceView extends AbsFrameView<SurfaceView> {
    public boolean touchEnabled = false;
    public boolean fullScreen = false;
    public VNetworkImageView coverImageView;
    private View gpsInfoView;
    private AbsMediaPlayer mediaPlayer;
    private PlayerMediaController mediaCtrl;
    private OnClickListener singleClickListener;
    private boolean previewShowing;
    private final GestureDetector gestureDetector;

    public FrameSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.frame_surface_view_lay);
        coverImageView = (VNetworkImageView) findViewById(R.id.cover_img);
        gpsInfoView = findViewById(R.id.gps_info_lay);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleClickListener != null) {
                    singleClickListener.onClick(FrameSurfaceView.this);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mediaCtrl == null || e1 == null || getHeight() == 0 || !SwipeUtils.isVerticalSwipe(e1, e2, 30)) {
                    return false;
                }
                adjustBySwipe(e1.getX() > getWidth() / 2f, distanceY);
                return true;
            }
        });
    }

    /** 上滑为正；滑过整个高度对应 100 */
    void adjustBySwipe(boolean rightHalf, float distanceY) {
        int delta = (int) (distanceY * 100 / getHeight());
        if (delta == 0) {
            return;
        }
        if (rightHalf) {
            mediaCtrl.adjustVolume(delta);
        } else {
            mediaCtrl.adjustBrightness(delta);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEnabled && gestureDetector.onTouchEvent(event);
    }

    public void setMediaPlayerLib(AbsMediaPlayer player) {
        this.mediaPlayer = player;
    }

    public void setMediaCtrl(PlayerMediaController mediaCtrl) {
        this.mediaCtrl = mediaCtrl;
    }

    public void setOnSingleClickListener(OnClickListener listener) {
        this.singleClickListener = listener;
    }

    public void onOrientationChanged(boolean landscape, Configuration config) {
        if (mediaPlayer != null) {
            mediaPlayer.changeSurface(getContentView());
        }
    }

    public void setGpsInfoVisibility(boolean visible) {
        gpsInfoView.setVisibility(visible && !previewShowing ? VISIBLE : GONE);
    }

    /** OSD 预览显示时隐藏画面上的 GPS 信息 */
    public void setPreviewState(boolean showing) {
        previewShowing = showing;
        if (showing) {
            gpsInfoView.setVisibility(GONE);
        }
    }

    public boolean isShowing() {
        return previewShowing;
    }

    @Override
    public void onBeforeContentModeChange() {
    }

    @Override
    public void onContentModeChanged() {
    }
}
