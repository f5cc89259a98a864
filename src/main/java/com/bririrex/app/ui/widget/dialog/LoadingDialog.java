package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Spinner with a message. The static calls work on the last one created, so a screen can open it
 * in one place and close or update it in another. Timeouts count seconds, as in BaseDialog.
 */
public class LoadingDialog extends BaseDialog {
    private static LoadingDialog current;
    private static final Handler ui = new Handler(Looper.getMainLooper());
    private final TextView messageText;
    private final LinearLayout root;

    public LoadingDialog(Context context, String dialogName, String message) {
        super(context, dialogName);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(40, 40, 40, 40);
        root.addView(new ProgressBar(context));
        messageText = new TextView(context);
        messageText.setGravity(Gravity.CENTER);
        messageText.setText(message);
        root.addView(messageText);
        setContentView(root);
        current = this;
    }

    public static LoadingDialog create(Context context, String message) {
        dismissLoading();
        return new LoadingDialog(context, "loading_dlg", message);
    }

    public static LoadingDialog createLoadingDialog(Context context, String message) {
        return create(context, message);
    }

    public static LoadingDialog createDialog(Context context, String message) {
        return create(context, message);
    }

    /** Creates and shows at once. */
    public static LoadingDialog show(Context context, String message) {
        LoadingDialog d = create(context, message);
        d.show();
        return d;
    }

    public static LoadingDialog showLoading(Context context, String message) {
        return show(context, message);
    }

    /** Closes the last created one; may be called from any thread. */
    public static void dismissLoading() {
        final LoadingDialog d = current;
        current = null;
        if (d == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) d.dismiss();
        else ui.post(new Runnable() {
            @Override
            public void run() {
                d.dismiss();
            }
        });
    }

    public static void dismissCurrent() {
        dismissLoading();
    }

    public static void dismissAll() {
        dismissLoading();
    }

    public static void close() {
        dismissLoading();
    }

    public static void updateMessage(final String message) {
        final LoadingDialog d = current;
        if (d != null) ui.post(new Runnable() {
            @Override
            public void run() {
                d.setMessage(message);
            }
        });
    }

    @Override
    public void setMessage(String message) {
        messageText.setText(message);
    }

    public void setBackgroundRes(int resId) {
        root.setBackgroundResource(resId);
    }

    public void setCancelEnabled(boolean enabled) {
        setCancelable(enabled);
        setCanceledOnTouchOutside(enabled);
    }

    public void showTimeout(int seconds) {
        showFor(seconds);
    }

    public void setDelay(int seconds) {
        showFor(seconds);
    }

    public void setDuration(int seconds) {
        showFor(seconds);
    }

    public void setProgress(int seconds) {
        showFor(seconds);
    }

    public void showDelayed(int seconds) {
        showFor(seconds);
    }

    public void updateText(String message) {
        setMessage(message);
    }

    public void setAutoDismissDelay(int seconds) {
        showFor(seconds);
    }

    @Override
    public void dismiss() {
        if (current == this) current = null;
        super.dismiss();
    }
}
