package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.fennera.gazer.R;

/**
 * Help for one step of the update page, picked by "extra_help_index": 0 download, 1 connecting to
 * the camera, 2 upload to the camera, 3 waiting for the camera to reboot.
 */
public class UpdateHelpActivity extends AbsActionbarActivity {
    static final int[] STEPS = {R.string.update_lable_status_download_file, R.string.update_lable_status_connect_camera,
            R.string.update_lable_status_upload_to_camera, R.string.update_lable_status_wait_camera_reboot};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_warn_layout);
        int index = getIntent().getIntExtra("extra_help_index", 0);
        getSupportActionBar().setTitle(R.string.activity_title_onlinehelp);
        ((TextView) findViewById(R.id.update_warn_text)).setText(STEPS[Math.max(0, Math.min(index, STEPS.length - 1))]);
        findViewById(R.id.update_warn_cancel).setVisibility(android.view.View.GONE);
        findViewById(R.id.update_warn_confirm).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                finish();
            }
        });
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
}
