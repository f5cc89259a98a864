/*
 * Displays a static online help page. onCreate sets the action bar title and inflates its layout,
 * and isDeviceConnectionRequired returns false.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;

import com.fennera.gazer.R;

/**
 *在线帮助
 */
public class SlideHelpActivity extends AbsActionbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.activity_title_onlinehelp);
        setContentView(R.layout.silde_activity_about_layout);
    }
    
    @Override
    protected boolean isDeviceConnectionRequired() {
        return false; // 不需要连接摄像头
    }

}
