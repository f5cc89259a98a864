package com.bririrex.app.ui.activity;

import android.os.Bundle;

import com.fennera.gazer.R;
import com.bririrex.app.ui.handlerview.AlbumListDisplay;

/**
 * One album's files by day (AlbumListDisplay). Extras, read by AlbumListDisplay.loadFromIntent:
 * "file_list_key" album id (-10 all pictures, -20 all videos, -30 warning videos),
 * "key_delete_mode_id"/"key_delete_mode_type" (clean-up from the storage settings),
 * "is_from_camerasfragment", "is_special_config_cam", "extra_uuid", "extra_bssid"; "title_key" is
 * the screen title. Back leaves edit mode before it closes the screen.
 */
public class AlbumThumbActivity extends AbsActionbarActivity {
    protected AlbumListDisplay listDisplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_thumb_activity_layout);
        String title = getIntent().getStringExtra("title_key");
        if (title != null) {
            setTitle(title);
        }
        listDisplay = (AlbumListDisplay) findViewById(R.id.album_list_display);
        listDisplay.setContainer(this, null, savedInstanceState);
        listDisplay.loadFromIntent(getIntent());
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (listDisplay.isEditMode()) {
            listDisplay.exitEditMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        listDisplay.onDetach();
        listDisplay.release();
        super.onDestroy();
    }
}
