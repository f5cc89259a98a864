/*
 * Presents info text with cancel and confirm buttons and an optional title and hint. Cancel runs a
 * fixed chain of callbacks and closes; confirm does only what the caller attaches. One constructor
 * takes pixel width and height and picks a layout by a GlobalConfig flag. The other two size from
 * the screen and a heightCount, and differ only in taking plain or styled text. show, showFor and
 * dismiss run directly on the main thread and are otherwise posted to a Handler on the
 * constructing thread's looper.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.callback.Converter;

/**
 * app提示框，只示有两个按钮。<br>
 * 如果需要个性化，请直接调用父类提供的状态来更改。
 *
 */
public class TwoButtonDialog extends BaseDialog {
    private boolean canceled;
    private TextView cancelButton;
    private TextView confirmButton;
    private TextView infoText;
    private TextView hintText;
    private TextView titleText;
    /**
     * Assigned only by the two heightCount constructors; resize passes it to setContentView.
     */
    private View contentView;
    /**
     * Receives convert(null) both when cancel is tapped and when back closes the dialog.
     */
    private Converter resultCallback;
    private CancelCallback cancelCallback;
    private DisplayMetrics displayMetrics;
    private int width;
    private int height;

    /**
     * Stores the Converter notified with null on cancel or back; it is separate from
     * cancelCallback.
     */
    public void setCancelListener(Converter converter) {
        this.resultCallback = converter;
    }

    public TwoButtonDialog(Context context, String info, int width, int height) {
        super(context, "waiting_cancel_dlg");
        this.width = width;
        this.height = height;
        this.displayMetrics = context.getResources().getDisplayMetrics();
        int dialogWidth = width;
        int dialogHeight = height;
        // The lookups below go through the dialog, so they need this setContentView first. The
        // layout depends on a GlobalConfig flag.
        setContentView(View.inflate(context, GlobalConfig.isBeltetixCar() ? R.layout.info_dialog_two_btn_car : R.layout.info_dialog_two_btn, null), new ViewGroup.LayoutParams(dialogWidth, dialogHeight));
        this.titleText = (TextView)findViewById(R.id.title);
        this.cancelButton = (TextView)findViewById(R.id.cancel_btn);
        this.confirmButton = (TextView)findViewById(R.id.confirm_btn);
        this.infoText = (TextView)findViewById(R.id.info_text);
        this.hintText = (TextView)findViewById(R.id.hint_text);
        this.infoText.setText(info);
        this.infoText.setMovementMethod(ScrollingMovementMethod.getInstance());
        bindCancelClick();
    }

    public void setInfoCentered(boolean centered){
        // Only sets centred gravity; passing false leaves the current gravity unchanged.
        if(centered && this.infoText != null) {
            infoText.setGravity(Gravity.CENTER);
        }
    }

    public TextView getInfoText() {
		return infoText != null ? infoText : null;
    }

    public TwoButtonDialog(Context context, String info, int heightCount) {
        super(context, "waiting_cancel_dlg");
        this.displayMetrics = context.getResources().getDisplayMetrics();
        this.contentView = View.inflate(context, R.layout.info_dialog_two_btn, null);
        int dialogWidth = (int) (displayMetrics.widthPixels * 0.8);
        int dialogHeight = (int) (displayMetrics.heightPixels * 0.3);
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            dialogWidth = (int) (displayMetrics.heightPixels * 0.8);
            dialogHeight = (int) (displayMetrics.widthPixels * 0.3);
        }
        this.titleText = (TextView) contentView.findViewById(R.id.title);
        this.cancelButton = (TextView) contentView.findViewById(R.id.cancel_btn);
        this.confirmButton = (TextView) contentView.findViewById(R.id.confirm_btn);
        this.infoText = (TextView) contentView.findViewById(R.id.info_text);
        this.hintText = (TextView) contentView.findViewById(R.id.hint_text);
        this.infoText.setText(info);
        this.infoText.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Measures the button's natural height, which sets how much height heightCount adds.
        confirmButton.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int confirmHeight = confirmButton.getMeasuredHeight();
        // With a 576 px base and a 120 px button, heightCount 1 or 2 adds 1.5 heights (756). A
        // value of 3 adds three heights (936). Any other value keeps 576. The int cast drops any
        // fraction.
        switch (heightCount) {
            case 1:
            case 2:
                dialogHeight = (int) (dialogHeight + confirmHeight * 1.5);
                break;
            case 3:
                dialogHeight = dialogHeight + confirmHeight * 3;
                break;
            default:
                break;
        }
        setContentView(contentView, new ViewGroup.LayoutParams(dialogWidth, dialogHeight));
        bindCancelClick();
    }

    /**
     * Same sizing as the String version; the SpannableStringBuilder keeps its spans, such as
     * colours, in the info text.
     */
    public TwoButtonDialog(Context context, SpannableStringBuilder info, int heightCount) {
        super(context, "waiting_cancel_dlg");
        this.displayMetrics = context.getResources().getDisplayMetrics();
        this.contentView = View.inflate(context, R.layout.info_dialog_two_btn, null);
        int dialogWidth = (int) (displayMetrics.widthPixels * 0.8);
        int dialogHeight = (int) (displayMetrics.heightPixels * 0.3);
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            dialogWidth = (int) (displayMetrics.heightPixels * 0.8);
            dialogHeight = (int) (displayMetrics.widthPixels * 0.3);
        }
        this.titleText = (TextView) contentView.findViewById(R.id.title);
        this.cancelButton = (TextView) contentView.findViewById(R.id.cancel_btn);
        this.confirmButton = (TextView) contentView.findViewById(R.id.confirm_btn);
        this.infoText = (TextView) contentView.findViewById(R.id.info_text);
        this.hintText = (TextView) contentView.findViewById(R.id.hint_text);
        this.infoText.setText(info);
        this.infoText.setMovementMethod(ScrollingMovementMethod.getInstance());
        confirmButton.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int confirmHeight = confirmButton.getMeasuredHeight();
        switch (heightCount) {
            case 1:
            case 2:
                dialogHeight = (int) (dialogHeight + confirmHeight * 1.5);
                break;
            case 3:
                dialogHeight = dialogHeight + confirmHeight * 3;
                break;
            default:
                break;
        }
        setContentView(contentView, new ViewGroup.LayoutParams(dialogWidth, dialogHeight));
        bindCancelClick();
    }

    public void setCancelVisible(boolean visible) {
        // The divider is toggled with the button, and looked up through the dialog, so the pair
        // stays consistent.
        this.cancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.findViewById(R.id.divider).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void resize(int width, int height) {
        // Replaces the layout params of the stored content view with the given pixel size.
        this.setContentView(contentView, new ViewGroup.LayoutParams(width, height));
    }

    private void bindCancelClick() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order: set the flag, run the onCancelled hook, pass null to the Converter, run
                // CancelCallback, then dismiss. Either callback may be null.
                canceled = true;
                onCancelled();
                if (resultCallback != null)
                    resultCallback.convert(null);
                if (null != cancelCallback) cancelCallback.onCancelled();
                dismiss();
            }
        });
    }

    public void setConfirmText(String confirm) {
        confirmButton.setText(confirm);
    }

    public void setCancelText(String cancelText) {
        cancelButton.setText(cancelText);
    }

    public void setCancelTextColor(int color) {
        cancelButton.setTextColor(color);
    }

    public void showTitle(String title) {
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(title);
    }

    @Override
    public void setTitle(String title) {
        // Also makes the title visible, the same as showTitle.
        showTitle(title);
    }

    public void setHintText(String hint) {
        // Makes the hint visible as well as setting its text.
        hintText.setVisibility(View.VISIBLE);
        hintText.setText(hint);
    }

    public void setConfirmClickListener(View.OnClickListener onClickListener) {
        confirmButton.setOnClickListener(onClickListener);
    }

    public void setCancelCallback(CancelCallback callback) {
        this.cancelCallback = callback;
    }

    public interface CancelCallback {
        void onCancelled();
    }

    public void onCancelled() {
    }

    // ---------------------------------------------------------
    //
    // 同步异步的方法
    //
    // ---------------------------------------------------------

    private Handler handler = new Handler() {
        // Bound to the constructing thread's looper. The codes are 0 for info text, 1 for cancel
        // clickable, 2 to dismiss, 3 to show, and 4 to showFor with arg1 as the duration.
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 0: {
                        infoText.setText((String) msg.obj);
                    }
                    break;
                    case 1: {
                        cancelButton.setClickable((Boolean) msg.obj);
                    }
                    break;
                    case 2: {
                        TwoButtonDialog.super.dismiss();
                    }
                    break;
                    case 3: {
                        prepareShow("waiting_cancel_dlg");
                        TwoButtonDialog.super.show();
                    }
                    break;
                    case 4: {
                        prepareShow("waiting_cancel_dlg");
                        TwoButtonDialog.super.showFor(msg.arg1);
                    }
                    break;

                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    public void dismiss() {
        // Only the main thread dismisses directly; other threads post code 2.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.dismiss();
        } else {
            Message msg = handler.obtainMessage(2);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void show() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            prepareShow("waiting_cancel_dlg");
            super.show();
        } else {
            Message msg = handler.obtainMessage(3);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onBackPressed() {
        // Unlike the cancel button, back notifies only the Converter, not onCancelled or
        // CancelCallback. When not cancelable nothing happens, because super.onBackPressed is
        // never called.
        if (cancelable) {
            if (resultCallback != null)
                resultCallback.convert(null);
            this.dismiss();
        }
    }

    @Override
    public void showFor(int durationUnit) {
        // prepareShow runs before the timed show; off the main thread the duration travels in arg1
        // of message code 4.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            prepareShow("waiting_cancel_dlg");
            super.showFor(durationUnit);
        } else {
            Message msg = handler.obtainMessage(4);
            msg.arg1 = durationUnit;
            handler.sendMessage(msg);
        }
    }
}
