/*
 * Shows a small dialog with an icon and a message, 30% of the shorter screen side wide and 15% of
 * the longer side high. show passes a fixed duration to BaseDialog's showFor, so the icon and
 * message should be set before showing.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.gazer.R;

/**
 * app提示，显示图标和文字
 *
 *
 */
public class ToastDialog extends BaseDialog {

    private TextView messageText;
    private ImageView iconView;
    /**
     * Given in BaseDialog's showFor units; show always passes this value and nothing here changes
     * it.
     */
    private int displayDuration = 3;// 默认显示时长
    private int width;
    private int height;

    public ToastDialog(Context context) {
        super(context, R.style.DialogStyle, "general_no_button_dlg");
        View root = View.inflate(context, R.layout.dialog_info_toast_layout, null);
        messageText = (TextView) root.findViewById(R.id.info_toast_text);
        iconView = (ImageView) root.findViewById(R.id.info_toast_img);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // For 1080x1920 this gives 324 x 288; the landscape swap gives the same size for
        // 1920x1080.
        width = (int) (displayMetrics.widthPixels * 0.3);
        height = (int) (displayMetrics.heightPixels * 0.15);
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            width = (int) (displayMetrics.heightPixels * 0.3);
            height = (int) (displayMetrics.widthPixels * 0.15);
        }
        setContentView(root, new ViewGroup.LayoutParams(width, height));
    }

    public void setIconResource(int resId) {
        iconView.setImageResource(resId);
    }

    public void setMessage(String msg) {
        messageText.setText(msg);
    }

    @Override
    public void showFor(int durationUnit) {
        super.showFor(durationUnit);
    }

    @Override
    public void show() {
        showFor(displayDuration);
    } 

}
