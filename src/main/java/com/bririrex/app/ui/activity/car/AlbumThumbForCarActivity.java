package com.bririrex.app.ui.activity.car;

import android.os.Bundle;

import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.handlerview.AlbumListDisplay;

/**
 * 车机版相册缩略图列表，按 "file_list_key" 指定的相册打开
 */
public class AlbumThumbForCarActivity extends AbsActionbarActivity {
    private AlbumListDisplay albumList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        albumList = new AlbumListDisplay(this);
        setContentView(albumList);
        albumList.loadFromIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        albumList.release();
        super.onDestroy();
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
}
