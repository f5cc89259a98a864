package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.os.Message;

import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.CancelableTimer;

import java.util.TimerTask;

/**
 * 延时操作模态对话框
 */
public abstract class DelayOperateDialog {
    /**
     * Wraps a LoadingDialog that cannot be cancelled by the user, and reports each remaining
     * second through onTick on the handler's thread.
     */
    private LoadingDialog delegate;
    private int remainingSeconds;
    private CancelableTimer countdownTimer;

    public DelayOperateDialog(Context ctx, String expectMsg) {
        delegate = new LoadingDialog(ctx, "delay_operate_dlg", expectMsg);
        delegate.setCancelEnabled(false);
    }

    private WeakHandler<DelayOperateDialog> handler = new WeakHandler<DelayOperateDialog>(this) {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 6688:
                    if (remainingSeconds >= 0) onTick(remainingSeconds);
                    break;
                default:
                    break;
            }
        }
    };

    private void startCountdown() {
        countdownTimer = new CancelableTimer("delay_operate_wait_timer");
        // The first tick comes after one second. remainingSeconds counts down from totalSeconds to
        // 0, each value goes to onTick, and the timer cancels itself once the value drops below 0.
        // Example: 3 gives ticks 3, 2, 1, 0.
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (countdownTimer != null) {
                    if (remainingSeconds < 0) countdownTimer.cancel();
                    else handler.sendEmptyMessage(6688);
                    remainingSeconds--;
                }
            }
        }, 1*1000, 1*1000);
    }

    public void showWithCountdown(int totalSeconds) {
        this.remainingSeconds = totalSeconds;
        startCountdown();
        delegate.showFor(totalSeconds);
    }

    public void setMessage(String message) {
        delegate.setMessage(message);
    }

    /**
     * Clearing countdownTimer makes a tick that is already running skip its work.
     */
    public void dismissDialog() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        delegate.dismiss();
    }

    public abstract void onTick(int remainingSeconds);
}
