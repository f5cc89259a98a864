/*
 * Status overlay that shows an animated recording icon and a warning text over the player. Each
 * method looks up its child view by id on every call, so it works only after the layout has been
 * inflated. setDevice stores the device and starts the recording animation; it needs an
 * AnimationDrawable as the background of the record image.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.device.Device;

public class PlayerStatusRelativeLayout extends RelativeLayout {

    protected Device device;
    protected RelativeLayout statusView = null;

    public PlayerStatusRelativeLayout(Context context) {
        super(context);
    }

    public PlayerStatusRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerStatusRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDevice(Device device){
        this.device = device;

        statusView = (RelativeLayout)findViewById(R.id.status_view);

        ImageView recordStauts = (ImageView) findViewById(R.id.record_stauts_img);
        AnimationDrawable animDrawable = (AnimationDrawable) recordStauts.getBackground();
        animDrawable.start();
    }

    /**
     * 设置录像图标是否可见
     */
    public void setRecordIconVisible(boolean visible) {
        ImageView recordStauts = (ImageView) findViewById(R.id.record_stauts_img);
        recordStauts.setVisibility(visible?VISIBLE:GONE);
    }

    public void setWarnInfo(boolean visible, String text) {
        // Hiding also clears the text, so old text does not reappear when the view is shown again.
        TextView infosView = (TextView) findViewById(R.id.warn_stauts_info);
        if(visible) {
            infosView.setText(text);
            infosView.setVisibility(VISIBLE);
        }else{
            infosView.setText("");
            infosView.setVisibility(GONE);
        }
    }
}
