package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.command.CameraCommand;
import com.bririrex.app.sdk.command.RemoteOptor;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.ui.helper.ToastUtil;

import org.json.JSONObject;

/**
 * 分辨率拍摄区域选择: picks the part of the camera frame that is recorded. The region arrives as
 * "video_region_default_px/py/w/h" in 1/10000 of the frame (-1 = not known, taken as the whole
 * frame); the four bars move and size it, the drawn rectangle follows, and save sends it to the
 * connected camera with API_SetClipRegion.
 */
public class VideoRegionChooseActivity extends AbsActionbarActivity implements SeekBar.OnSeekBarChangeListener {
    static final int FULL = 10000;
    private static final int[] BAR_IDS = {R.id.region_px_bar, R.id.region_py_bar, R.id.region_w_bar, R.id.region_h_bar};
    /** px, py, w, h */
    final int[] region = new int[4];
    private View rectView;
    private View frameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_region_choose_layout);
        Bundle b = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        String[] keys = {"video_region_default_px", "video_region_default_py", "video_region_default_w", "video_region_default_h"};
        for (int i = 0; i < 4; i++) {
            int v = b.getInt(keys[i], -1);
            region[i] = v < 0 ? (i < 2 ? 0 : FULL) : v;
        }
        clamp(-1);
        frameView = findViewById(R.id.region_frame);
        rectView = findViewById(R.id.region_rect);
        for (int i = 0; i < 4; i++) {
            SeekBar bar = (SeekBar) findViewById(BAR_IDS[i]);
            bar.setMax(FULL);
            bar.setProgress(region[i]);
            bar.setOnSeekBarChangeListener(this);
        }
        frameView.post(new Runnable() {
            @Override
            public void run() {
                drawRect();
            }
        });
    }

    /**
     * Keeps the region inside the frame: a moved corner (index 0/1) shrinks nothing but is pulled
     * back so that px + w and py + h stay within 10000; a changed size (2/3) is cut at the edge.
     */
    void clamp(int changed) {
        for (int i = 0; i < 4; i++) {
            region[i] = Math.max(0, Math.min(FULL, region[i]));
        }
        for (int axis = 0; axis < 2; axis++) {
            if (region[axis] + region[axis + 2] > FULL) {
                if (changed == axis) {
                    region[axis] = FULL - region[axis + 2];
                } else {
                    region[axis + 2] = FULL - region[axis];
                }
            }
        }
    }

    private void drawRect() {
        int fw = frameView.getWidth(), fh = frameView.getHeight();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rectView.getLayoutParams();
        lp.leftMargin = (int) ((long) fw * region[0] / FULL);
        lp.topMargin = (int) ((long) fh * region[1] / FULL);
        lp.width = (int) ((long) fw * region[2] / FULL);
        lp.height = (int) ((long) fh * region[3] / FULL);
        rectView.setLayoutParams(lp);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) return;
        int i = 0;
        while (BAR_IDS[i] != seekBar.getId()) i++;
        region[i] = progress;
        clamp(i);
        for (int k = 0; k < 4; k++) {
            ((SeekBar) findViewById(BAR_IDS[k])).setProgress(region[k]);
        }
        drawRect();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_save_btn) {
            return super.onOptionsItemSelected(item);
        }
        final Device device = SdkCore.getInstance().deviceMgr.getCurConnectDev();
        if (device == null) {
            ToastUtil.showShortRes(R.string.device_con_connect_deviceWifi);
            return true;
        }
        final JSONObject json = new JSONObject();
        try {
            json.put("px", region[0]).put("py", region[1]).put("w", region[2]).put("h", region[3]);
        } catch (Exception e) {
            Logger.error("VideoRegionChooseActivity", e);
        }
        new Thread(new NamedTask("setClipRegion") {
            @Override
            public void execute() {
                final boolean ok = RemoteOptor.execute(device, CameraCommand.VIDEO_RECORD_SETCLIPREGION, json).faultNo == 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showShortRes(ok ? R.string.comm_msg_save_success : R.string.comm_msg_save_failed);
                        if (ok) finish();
                    }
                });
            }
        }).start();
        return true;
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
}
