package com.bririrex.app.ui.activity.car;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.ui.activity.AbsActionbarActivity;

/**
 * 车机版设备文件浏览/播放界面，DevFileMediaController 通过它取加载提示、顶栏，并通知当前文件与播放状态
 */
public class DevFilePlayerForActivity extends AbsActionbarActivity {
    private View loadingView;
    private View topBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_file_player_car);
        loadingView = findViewById(R.id.video_loading);
        topBarView = findViewById(R.id.top_bar_lay);
    }

    public View getLoadingView() {
        return loadingView;
    }

    public View getTopBarView() {
        return topBarView;
    }

    public void setCurrentFile(FileItem file) {
        setTitle(file.name);
    }

    /** 播放时保持屏幕常亮 */
    public void setPlaying(boolean playing) {
        if (playing) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** 文件列表有变化（如删除）时告知打开者刷新列表 */
    public void refreshList(boolean changed) {
        setResult(changed ? RESULT_OK : RESULT_CANCELED);
    }

    public void pauseForSwitch() {
        setPlaying(false);
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return true;
    }
}
