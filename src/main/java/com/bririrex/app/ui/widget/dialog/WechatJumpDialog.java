/*
 * Shows a message with an open button and a close icon, laid out at the given pixel size under the
 * general_single_button_dlg tag. Pressing open marks the dialog confirmed, runs the Converter and
 * the CancelCallback when they are set, and then dismisses. The close icon only dismisses.
 * setOpenClickListener replaces the whole open handler, which skips those callbacks.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.callback.Converter;

/**
 * 提示框
 */
public class WechatJumpDialog extends BaseDialog {
    private final Button openButton;
    private final TextView infoText;
    private final ImageView closeButton;

    private Converter confirmListener;
    /**
     * Its onCancelled is invoked from the open button, not from the close icon.
     */
    private TwoButtonDialog.CancelCallback actionListener;

    private int dialogWidth;
    private int dialogHeight;
    private DisplayMetrics metrics;

    private boolean confirmed;

    public WechatJumpDialog(Context ctx, String message, int widthPixels, int heightPixels) {
        super(ctx, "general_single_button_dlg");
        this.dialogWidth = widthPixels;
        this.dialogHeight = heightPixels;
        metrics = ctx.getResources().getDisplayMetrics();
        setContentView(View.inflate(ctx, R.layout.info_dialog_jump_wechat, null),
                new ViewGroup.LayoutParams(widthPixels, heightPixels));
        infoText = (TextView) findViewById(R.id.info_text);
        openButton = (Button) findViewById(R.id.btn_open_wechat);
        infoText.setText(message);
        closeButton = (ImageView)findViewById(R.id.dialog_close);
        bindListeners();
    }

    private void bindListeners() {
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = true;
                // convert receives null, so only the call itself matters.
                if (confirmListener != null) confirmListener.convert(null);
                if (actionListener != null) actionListener.onCancelled();
                dismiss();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setOpenClickListener(View.OnClickListener listener) {
        openButton.setOnClickListener(listener);
    }

}
