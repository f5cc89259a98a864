/*
 * Shows a bottom-anchored dialog with a tip line and one confirm button, animated with
 * R.style.mystyle. The constructor inflates the layout, sends button clicks to this object's
 * onClick, and sizes the content to the full screen width. Callers set the tip text and an
 * OnConfirmListener; the listener must be set before the button is pressed, because onClick calls
 * it directly.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.ui.helper.DisplayUtils;

/**
 * 首次激活成功的提示框
 */
public class ActivateSuccessDialog extends BaseDialog implements View.OnClickListener {
    private Button confirmButton;
    private View contentView;
    private OnConfirmListener listener;
    /** 提示信息 **/
    private TextView tipText;

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    public ActivateSuccessDialog(Context context) {
        super(context, "sim_first_activate_success_dlg");
        Window window = this.getWindow();
        // 这里可以设置dialog显示的位置
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.mystyle); // 添加动画
        contentView = View.inflate(context, R.layout.sim_first_activate_success_dlg, null);
        confirmButton = (Button) contentView.findViewById(R.id.user_know_btn);
        tipText = (TextView) contentView.findViewById(R.id.first_activate_give_flow_tip);
        confirmButton.setOnClickListener(this);
        // 获取屏幕的宽度
        int width = DisplayUtils.getDisplayMetrics(context).widthPixels;
        // The width is the display's pixel width, so the dialog spans the screen while its height
        // follows the content.
        setLayoutSize(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 设置提示信息
     * 
     * @param tipInfo
     */
    @Override
    public void setTipText(String tipInfo) {
        tipText.setText(tipInfo);
    }

    /**
     * 重新设置布局大小
     * 
     * @param width
     * @param height
     */
    public void setLayoutSize(int width, int height) {
        // Each call installs contentView again with new layout params, so it can also resize the
        // dialog after construction.
        setContentView(contentView, new ViewGroup.LayoutParams(width, height));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_know_btn:
                // Dismiss is requested first and the listener is called afterwards, so the
                // callback runs with the dialog already closing.
                dismiss();
                listener.onConfirm();
                break;

            default:
                break;
        }
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
