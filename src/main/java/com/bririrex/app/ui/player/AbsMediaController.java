package com.bririrex.app.ui.player;

import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.devmgr.DeviceManager;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.DeviceSettingActivity;
import com.bririrex.app.ui.widget.dialog.BottomDialog;
import com.bririrex.app.ui.widget.seekbar.TimeCropSeekBar;

/**
 * 直播/回放控制器的公共部分：控制布局的根视图、消息分发（handleMsg）、视图初始化钩子（initViews）、
 * 裁剪进度条、录像状态与设备设置入口。子类：{@link LiveMediaController}
 */
public abstract class AbsMediaController extends LivePlaybackController {
    protected View rootView;
    protected WeakHandler<PlayerMediaController> handler;
    protected DeviceManager cmdSender;
    protected TimeCropSeekBar seekBarCrop;
    protected boolean cropEnabled;
    protected View seekLayout;
    protected View cropLayout2k;
    protected BottomDialog bottomDialog;
    protected long lastSeekSeconds;

    public AbsMediaController(AbsActionbarActivity activity, AbsMediaPlayer player, View view) {
        super(activity, player, view);
    }

    @Override
    protected void setupControls() {
        rootView = view;
        handler = messageHandler;
        cmdSender = deviceManager;
        super.setupControls();
        seekLayout = view.findViewById(R.id.paly_seekbar_lay);
        initViews();
    }

    /** 查找并绑定子类自己的控件，在 setupControls 之后调用 */
    protected void initViews() {
    }

    /** 设备参数更新后刷新界面 */
    public void refreshData() {
        refreshControls();
    }

    @Override
    protected final void handleExtraMessage(Message msg) {
        handleMsg(msg);
    }

    protected void handleMsg(Message msg) {
        super.handleExtraMessage(msg);
    }

    @Override
    protected int getPauseImageResource() {
        return getPauseIconRes();
    }

    @Override
    protected int getPlayImageResource() {
        return getPlayIconRes();
    }

    protected int getPauseIconRes() {
        return super.getPauseImageResource();
    }

    protected int getPlayIconRes() {
        return super.getPlayImageResource();
    }

    /** 录像按钮的 tag 保存当前录像状态 */
    public void updateRecordState(boolean recording) {
        recordButton.setTag(recording);
    }

    /** 进度条与当前进度同步 */
    protected void updateProgress() {
        progressSeekBar.setProgress(currentProgress);
    }

    /** 回放（非直播）时为 true */
    public boolean isPlaybackShown() {
        return !isLiveStream();
    }

    /** 返回键：关闭回放/控制层，返回 true 表示可以退出 */
    public boolean handleBack() {
        return hideWithCallback(true, null);
    }

    /** 显示或隐藏控制层 */
    protected void showControls(boolean show) {
        if (show) {
            show();
        } else {
            hide(true);
        }
    }

    /** 设置菜单：打开设备设置 */
    @Override
    protected void addListener(Device dev) {
        openDeviceSetting(dev);
    }

    protected void openDeviceSetting(Device camera) {
        Intent intent = new Intent(activity, DeviceSettingActivity.class);
        intent.putExtra("extra_uuid", camera.devUuid);
        intent.putExtra("extra_bssid", camera.bssid);
        activity.startActivity(intent);
    }
}
