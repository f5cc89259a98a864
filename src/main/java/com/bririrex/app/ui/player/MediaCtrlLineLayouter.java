package com.bririrex.app.ui.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * 播放控制栏的容器：用户在控制栏上操作时重新开始自动隐藏的计时
 */
public class MediaCtrlLineLayouter extends LinearLayout {
    private PlayerMediaController mediaCtrl;
    private OsdController simpleMediaCtrl;

    public MediaCtrlLineLayouter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaCtrl(PlayerMediaController mediaCtrl) {
        this.mediaCtrl = mediaCtrl;
    }

    public void setSimpleMediaCtrl(OsdController simpleMediaCtrl) {
        this.simpleMediaCtrl = simpleMediaCtrl;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (mediaCtrl != null) {
                mediaCtrl.idleCount = 0;
            }
            if (simpleMediaCtrl != null) {
                simpleMediaCtrl.refreshCount = 0;
            }
        }
        // 只记录操作，事件继续交给子控件
        return false;
    }
}
