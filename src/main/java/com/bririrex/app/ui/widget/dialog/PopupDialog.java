/*
 * Shows a content view in a PopupWindow centered over an activity's decor view, optionally dimming
 * the activity window to half alpha while it is open. showDelayed posts message 47, so the actual
 * show runs later on the WeakHandler, and only if the popup is not already showing. onDismiss
 * restores the alpha and notifies the Listener. The dimmed flag records whether the window is
 * currently dimmed, so the restore runs only after a real dim.
 */
package com.bririrex.app.ui.widget.dialog;

import android.app.Activity;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.handler.WeakHandler;

/**
 * 模态,非阻塞式
 */
public class PopupDialog extends PopupWindow implements PopupWindow.OnDismissListener {
    private Activity activity;
    private View contentView;

    private boolean dimBackground = true;
    private boolean dimEnabled = true; //背景灰度可以动态改变
    private boolean dimmed;
    private Listener listener;

    public PopupDialog(Activity ctx, View contentView) {
        activity = ctx;
        this.contentView = contentView;
        setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setContentView(contentView);
        // The popup registers itself through super, so onDismiss below runs when the popup closes.
        super.setOnDismissListener(this);
    }

    private WeakHandler<PopupDialog> handler = new WeakHandler<PopupDialog>(this) {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 47: {
                    // Keeps a second message 47 from showing the popup twice.
                    if (!isShowing()) {
                        View root = activity.getWindow().getDecorView();
                        if (dimBackground) setWindowAlpha(0.5f);
                        // show dialog window.
                        if (listener != null) listener.onShow();
                        PopupDialog.super.showAtLocation(root, Gravity.CENTER, 0, 0);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    public void showDelayed() {
        handler.sendEmptyMessage(47);
    }

    public void applyBackground(boolean enable) {
        dimBackground = enable;
        if (enable) {
            setOutsideTouchable(true);
            // An existing background is kept, and the comm_empty_inexist drawable is set only when
            // there is none.
            if (getBackground() == null) {
                setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.comm_empty_inexist));
            }
        } else setBackgroundDrawable(null);// background must be set true (if the outside focusable is true),
        // otherwise this notvalid.
    }

    public void setDimEnabled(boolean enable) {
        dimEnabled = enable;
    }

    /**
     * When dimming is disabled, the dim on show does not happen; a dim already made is still
     * undone.
     */
    private void setWindowAlpha(float alpha) {
        if (!dimEnabled && !dimmed) return;
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
        // Example: a show sets 0.5 and dimmed becomes true. onDismiss then sets 1.0 and dimmed
        // becomes false, so a later onDismiss leaves the alpha alone.
        dimmed = alpha < 1.0f;
    }

    @Override
    public void onDismiss() {
        if (dimmed) setWindowAlpha(1.0f);
        // dismiss dialog window.
        if (listener != null) listener.onHide();
    }

    public interface Listener {
        void onShow();

        void onHide();
    }
}
