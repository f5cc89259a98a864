package com.bririrex.app.ui.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.gps.model.GpsCounter;

/**
 * 竖屏时显示在画面下方的面板（有 GPS 数据时出现），并承载 H.265 提示
 */
public class FrameVerticalShowView extends RelativeLayout implements View.OnClickListener {
    private PlayerMediaController mediaCtrl;
    private View h265Tip;

    public FrameVerticalShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.frame_vertical_show_view_lay, this);
        h265Tip = findViewById(R.id.vertical_h265_tip);
        h265Tip.setOnClickListener(this);
    }

    public void setMediaCtrl(PlayerMediaController mediaCtrl) {
        this.mediaCtrl = mediaCtrl;
    }

    /** 只在竖屏且 GPS 状态为 1 或 2 时显示 */
    public void updateState(GpsCounter state, boolean landscape) {
        boolean show = !landscape && state != null && (state.count == 1 || state.count == 2);
        setVisibility(show ? VISIBLE : GONE);
    }

    /** 显示 H.265 提示 */
    public void show() {
        h265Tip.setVisibility(VISIBLE);
    }

    public void release() {
        h265Tip.setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        h265Tip.setVisibility(GONE);
        if (mediaCtrl != null) {
            mediaCtrl.show();
        }
    }
}
