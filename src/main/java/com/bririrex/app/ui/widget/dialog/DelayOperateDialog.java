/*
 * Shows a LoadingDialog with cancelling disabled for a fixed number of seconds, while a one-second
 * CancelableTimer counts down and reports each remaining second to the abstract onTick.
 * showWithCountdown sets remainingSeconds, starts the timer and then asks the delegate to show for
 * the same span. dismissDialog cancels the timer and closes the delegate. The timer task reads and
 * decrements remainingSeconds on the timer thread, and hands each value to onTick through the
 * WeakHandler.
 */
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
                    // Negative arg1 is dropped. The last run before the cancel sends
                    // remainingSeconds - 1 = -1, so onTick never receives a value below 0.
                    if (msg.arg1 >= 0) onTick(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    private void startCountdown() {
        countdownTimer = new CancelableTimer("delay_operate_wait_timer");
        // The first tick comes after one second. Each tick hands onTick the seconds left after it,
        // and the timer cancels itself once remainingSeconds drops below 0. Example: 3 gives
        // ticks 2, 1, 0, the last as showFor closes the dialog.
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The field is read once, so a dismissDialog that nulls countdownTimer between the
                // check and the cancel cannot cause a null dereference. After that, later runs
                // send nothing.
                CancelableTimer timer = countdownTimer;
                if (timer != null) {
                    if (remainingSeconds < 0) timer.cancel();
                    else handler.sendMessage(handler.obtainMessage(6688, remainingSeconds - 1, 0));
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

    public void dismissDialog() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        delegate.dismiss();
    }

    public abstract void onTick(int remainingSeconds);
}
