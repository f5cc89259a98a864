package com.bririrex.app.ui.activity;

import android.os.Bundle;

/**
 * The main screen's "share a track" entry: the journey list in its share mode, the same screen
 * that the share handler opens with IS_JUMP_FROM_SHARE.
 */
public class TracksActivity extends MyJourneyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("IS_JUMP_FROM_SHARE", true);
        super.onCreate(savedInstanceState);
    }
}
