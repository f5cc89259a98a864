package com.bririrex.app.ui.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Named dialog the app's dialogs build on. Every shown dialog is kept in a list, so the static
 * dismiss calls can close the newest one or all of them. Timed shows (showFor / show(int)) count
 * seconds. Used directly, it is a message dialog with one or two buttons.
 */
public class BaseDialog extends Dialog {
    public enum ButtonType { NO_BUTTON_VIEW, ONE_BUTTON_VIEW, TWO_BUTTON_VIEW }

    /** Other names the callers use for ButtonType. */
    public interface ViewType {
        ButtonType NO_BUTTON_VIEW = ButtonType.NO_BUTTON_VIEW, ONE_BUTTON_VIEW = ButtonType.ONE_BUTTON_VIEW, TWO_BUTTON_VIEW = ButtonType.TWO_BUTTON_VIEW;
    }

    public interface ButtonStyle extends ViewType {
    }

    private static final List<BaseDialog> showing = new ArrayList<BaseDialog>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected Context context;
    protected String dialogName;
    /** Back key and outside touches close the dialog when set before show(). */
    public boolean cancelable;
    /** Shows the dialog even when its activity is finishing. */
    public boolean forceShow;
    /** Keeps the window centred horizontally, whatever vertical gravity it has. */
    protected boolean isHorizontalCenter;
    /** Set when the caller's button listener closes the dialog itself; the buttons then leave it open. */
    public boolean autoDismiss;

    private TextView messageView;
    private Button cancelButton, confirmButton;
    private ButtonType buttonType = ButtonType.TWO_BUTTON_VIEW;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (isShowing()) dismiss();
        }
    };

    public BaseDialog(Context context, String dialogName) {
        this(context, R.style.dialog_style, dialogName);
    }

    public BaseDialog(Context context, int theme, String dialogName) {
        super(context, theme);
        this.context = context;
        this.dialogName = dialogName;
        setCancelable(false);
    }

    public static void prepareShow(String dialogName) {
        Logger.log("BaseDialog", "show " + dialogName);
    }

    protected void log(String dialogName) {
        prepareShow(dialogName);
    }

    protected void setDialogTag(String dialogName) {
        prepareShow(dialogName);
    }

    /** Closes the newest shown dialog. */
    public static void dismissCurrent() {
        BaseDialog d;
        synchronized (showing) {
            d = showing.isEmpty() ? null : showing.get(showing.size() - 1);
        }
        if (d != null) d.dismiss();
    }

    /** The shown dialog of that name, or null. */
    public static BaseDialog findByTag(String dialogName) {
        synchronized (showing) {
            for (BaseDialog d : showing) if (d.dialogName != null && d.dialogName.equals(dialogName)) return d;
        }
        return null;
    }

    public static BaseDialog findDialog(String dialogName) {
        return findByTag(dialogName);
    }

    public static void dismissDialog() {
        dismissCurrent();
    }

    public static void dismissAll() {
        List<BaseDialog> all;
        synchronized (showing) {
            all = new ArrayList<BaseDialog>(showing);
        }
        for (BaseDialog d : all) d.dismiss();
    }

    /** Closes the dialogs that belong to the given activity. */
    public static void clearAll(Activity activity) {
        List<BaseDialog> all;
        synchronized (showing) {
            all = new ArrayList<BaseDialog>(showing);
        }
        for (BaseDialog d : all) if (d.context == activity) d.dismiss();
    }

    @Override
    public void show() {
        showDialog();
    }

    /** The show itself; timed shows use it so subclasses may turn show() into a timed show. */
    private void showDialog() {
        if (!forceShow && context instanceof Activity && ((Activity) context).isFinishing()) return;
        if (isHorizontalCenter && getWindow() != null) {
            getWindow().setGravity((getWindow().getAttributes().gravity & Gravity.VERTICAL_GRAVITY_MASK) | Gravity.CENTER_HORIZONTAL);
        }
        if (cancelable) {
            setCancelable(true);
            setCanceledOnTouchOutside(true);
        }
        super.show();
        synchronized (showing) {
            if (!showing.contains(this)) showing.add(this);
        }
    }

    /** Shows and closes after the given number of seconds. */
    public void showFor(int seconds) {
        showDialog();
        mainHandler.removeCallbacks(timeout);
        if (seconds > 0) mainHandler.postDelayed(timeout, seconds * 1000L);
    }

    public void show(int seconds) {
        showFor(seconds);
    }

    public void showWithTimeout(int seconds) {
        showFor(seconds);
    }

    public void setTimeout(int seconds) {
        showFor(seconds);
    }

    public void showWithGravity(int gravity) {
        if (getWindow() != null) getWindow().setGravity(gravity);
        showDialog();
    }

    @Override
    public void dismiss() {
        mainHandler.removeCallbacks(timeout);
        synchronized (showing) {
            showing.remove(this);
        }
        try {
            super.dismiss();
        } catch (Exception e) {
            Logger.log("BaseDialog", "dismiss " + dialogName + ": " + e);
        }
    }

    /** Subclasses with their own title view override this. */
    public void setTitle(String title) {
        super.setTitle(title);
    }

    public void setLayout(int layoutId, int width, int height) {
        setContentView(View.inflate(context, layoutId, null), new ViewGroup.LayoutParams(width, height));
    }

    /** Builds the plain message layout the first time one of the setters below needs it. */
    private void ensureMessageLayout() {
        if (messageView != null) return;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xffffffff);
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(40, 40, 40, 40);
        root.addView(messageView);
        LinearLayout buttons = new LinearLayout(context);
        cancelButton = new Button(context);
        confirmButton = new Button(context);
        cancelButton.setText(android.R.string.cancel);
        confirmButton.setText(android.R.string.ok);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        buttons.addView(cancelButton, lp);
        buttons.addView(confirmButton, new LinearLayout.LayoutParams(lp));
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        cancelButton.setOnClickListener(close);
        confirmButton.setOnClickListener(close);
        root.addView(buttons);
        applyButtonType();
        setContentView(root);
    }

    private void applyButtonType() {
        if (cancelButton == null) return;
        cancelButton.setVisibility(buttonType == ButtonType.TWO_BUTTON_VIEW ? View.VISIBLE : View.GONE);
        confirmButton.setVisibility(buttonType == ButtonType.NO_BUTTON_VIEW ? View.GONE : View.VISIBLE);
    }

    public void setButtonType(ButtonType type) {
        buttonType = type;
        applyButtonType();
    }

    public void setButtonMode(ButtonType type) {
        setButtonType(type);
    }

    public void setViewType(ButtonType type) {
        setButtonType(type);
    }

    public void setButtonStyle(ButtonType type) {
        setButtonType(type);
    }

    public void setStyle(ButtonType type) {
        setButtonType(type);
    }

    public void setMessage(String message) {
        ensureMessageLayout();
        messageView.setText(message);
    }

    public void setTipText(String tip) {
        setMessage(tip);
    }

    public void setCancelText(String text) {
        ensureMessageLayout();
        cancelButton.setText(text);
    }

    public void setConfirmText(String text) {
        ensureMessageLayout();
        confirmButton.setText(text);
    }

    public void setLeftButtonListener(View.OnClickListener l) {
        ensureMessageLayout();
        cancelButton.setOnClickListener(withAutoDismiss(l));
    }

    public void setRightButtonListener(View.OnClickListener l) {
        ensureMessageLayout();
        confirmButton.setOnClickListener(withAutoDismiss(l));
    }

    private View.OnClickListener withAutoDismiss(final View.OnClickListener l) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (l != null) l.onClick(v);
                if (!autoDismiss) dismiss();
            }
        };
    }

    public void setButtonClickListener(View.OnClickListener l) {
        setRightButtonListener(l);
    }

    public void setOneButtonClickListener(View.OnClickListener l) {
        setRightButtonListener(l);
    }

    public void setButtonListener(View.OnClickListener l) {
        setRightButtonListener(l);
    }

    public void setConfirmClickListener(View.OnClickListener l) {
        setRightButtonListener(l);
    }

    public void setCancelClickListener(View.OnClickListener l) {
        setLeftButtonListener(l);
    }
}
