package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.fennera.gazer.R;
import com.bririrex.app.ui.widget.dialog.PopupDialog;

/**
 * 屏幕中间显示的提示图（如行驶证上车架号/发动机号的位置），点击图片或返回时关闭
 */
public class CenterImgHandler implements View.OnClickListener {
    private final ImageView imageView;
    private final PopupDialog dialog;

    public CenterImgHandler(Activity activity) {
        imageView = new ImageView(activity);
        imageView.setAdjustViewBounds(true);
        imageView.setImageResource(R.drawable.vio_driver_listen_car_icon);
        imageView.setOnClickListener(this);
        dialog = new PopupDialog(activity, imageView);
        dialog.applyBackground(true);
    }

    public void setShowImg(int resId) {
        imageView.setImageResource(resId);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void show() {
        dialog.showDelayed();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isCenterImgShowing() {
        return isShowing();
    }

    public void showCenterImg() {
        show();
    }

    public void hideCenterImg() {
        dismiss();
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
