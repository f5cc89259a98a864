/*
 * Shows a content-sized dialog with one confirm button. Pressing the button dismisses the dialog
 * and then calls the OnConfirmListener, so the listener must be set before the button is pressed.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fennera.gazer.R;

public class FlowHandleSuccessDialog extends BaseDialog {

    private View contentView;

    private Button confirmButton;

    private OnConfirmListener listener;

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    public FlowHandleSuccessDialog(Context context) {
        super(context, "sim_flow_handle_success_dlg");
        contentView = View.inflate(context, R.layout.sim_flow_handle_success_result_dlg, null);
        confirmButton = (Button) contentView.findViewById(R.id.confirm_btn);
        // Both dimensions wrap the content, so the dialog is only as large as the inflated layout.
        setLayoutSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss comes before the callback, so the listener runs after the dialog has
                // been asked to close.
                dismiss();
                listener.onConfirm();
            }
        });
    }

    /**
     * 重新设置布局大小
     * 
     * @param width
     * @param height
     */
    public void setLayoutSize(int width, int height) {
        setContentView(contentView, new ViewGroup.LayoutParams(width, height));
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
