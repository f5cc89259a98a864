/*
 * Creates PopupWindows and places them on screen in three ways: relative to an anchor view's
 * on-screen location by a numeric position code, at an explicit point, or with a size and
 * background chosen by the caller. Most anchor-based methods first measure the content with
 * unspecified specs. That gives its natural width and height, which set the window width and the
 * top-left corner passed to showAtLocation with no gravity. Every show method overwrites the
 * single popupWindow field, so dismiss only closes the most recently shown window. setWindowAlpha
 * dims or restores the host activity's window for the dimming variant.
 */
package com.bririrex.app.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.fennera.gazer.R;

public class PopupHelper {
    
    /**
     * Holds only the latest window. dismiss resets it to null, and so does the dismiss listener of
     * showAtPointWithDim.
     */
    private PopupWindow popupWindow;
    
    /**
     * Delegates unchanged to showAtAnchor and returns the same window.
     */
    public PopupWindow showPopup(Context mContext, View parent, View contentView, int position) {
        return showAtAnchor(mContext, parent, contentView, position);
    }

    public PopupWindow showAtAnchor(Context mContext, View parent, View contentView, int position) {
        int[] locations = new int[2];
        parent.getLocationOnScreen(locations);
        int x, y;
        // Unspecified specs let the content report its natural size. The measured width becomes
        // the window width, and both measured sizes feed the position math below.
        contentView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        popupWindow = new PopupWindow(contentView, contentView.getMeasuredWidth(), LayoutParams.WRAP_CONTENT);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        // Code 5 leaves the window non-focusable and without a background drawable. Every other
        // code makes it focusable and gives it the transparent background.
        if (position != 5) {
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.comm_transparent_bg_normal));
        }
        switch (position) {
            // Places the popup left of the anchor with a 5 px gap, tops aligned.
            case 0:
                x = locations[0] - contentView.getMeasuredWidth() - 5;
                y = locations[1];
                break;
            // Places the popup right of the anchor with a 5 px gap, tops aligned.
            case 1:
                x = locations[0] + parent.getWidth() + 5;
                y = locations[1];
                break;
            // Centers the popup horizontally above the anchor with a 3 px gap. An anchor at x 100
            // that is 40 px wide, with content 120 px wide, gives x = 100 - (120 - 40) / 2 = 60.
            case 2:
                x = locations[0] - (contentView.getMeasuredWidth() - parent.getWidth()) / 2;
                y = locations[1] - contentView.getMeasuredHeight() - 3;
                break;
            // The popup's right edge ends 60 px right of the anchor's left edge. Its top rises a
            // further quarter of its own height above the anchor's top, so content 80 px tall
            // gives y = top - 100.
            case 5:
                x = locations[0] - contentView.getMeasuredWidth() + 60;
                y = locations[1] - contentView.getMeasuredHeight() * 5 / 4;
                break;
            // Code 3 and any unknown code open at the screen's top-left corner.
            case 3:
            default:
                x = 0;
                y = 0;
                break;
        }
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
        return popupWindow;
    }
    
    /**
     * 在锚视图左侧或下方显示PopupWindow
     * 
     * @param parent
     *            锚
     * @param contentView
     *            显示的UI
     * @param position
     *            相对锚的位置
     */
    public PopupWindow showBelowAnchor(Context mContext, View parent, View contentView, int position) {
        int[] locations = new int[2];
        parent.getLocationOnScreen(locations);
        int x, y;
        contentView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        popupWindow = new PopupWindow(contentView, contentView.getMeasuredWidth(), LayoutParams.WRAP_CONTENT);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        // 设置popupWindow 背景
        popupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.comm_transparent_bg_normal));

        switch (position) {
            // Places the popup left of the anchor, pulled right by the
            // sport_player_more_tip_distance dimension. It is centered vertically on the anchor: y
            // = top + anchorHeight / 2 - contentHeight / 2.
            case 0:
                x = locations[0] - contentView.getMeasuredWidth()
                        + mContext.getResources().getDimensionPixelSize(R.dimen.sport_player_more_tip_distance);
                y = locations[1] + (parent.getHeight() / 2) - (contentView.getMeasuredHeight() / 2);
                break;
            // Centers the popup below the anchor. An anchor at x 100 and 40 px wide, with content
            // 120 px wide, gives x = 100 + 20 - 60 = 60. y is the anchor's bottom plus the tip gap
            // dimension.
            case 3:
                x = locations[0] + parent.getWidth() / 2 - contentView.getMeasuredWidth() / 2;
                y = locations[1] + parent.getHeight()
                        + mContext.getResources().getDimensionPixelSize(R.dimen.track_detail_tip_pop_show_distance);
                break;
            // Puts the popup below the anchor as in code 3, but its right edge sits at the
            // anchor's horizontal center plus the tip2 dimension.
            case 4:
                x = locations[0] + parent.getWidth() / 2
                        + mContext.getResources().getDimensionPixelSize(R.dimen.track_detail_tip2_pop_show_distance)
                        - contentView.getMeasuredWidth();
                y = locations[1] + parent.getHeight()
                        + mContext.getResources().getDimensionPixelSize(R.dimen.track_detail_tip_pop_show_distance);
                break;
            // Codes 1 and 2 get no anchor-relative placement in this method and open at the
            // screen's top-left, like unknown codes.
            case 1:
            case 2:
            default:
                x = 0;
                y = 0;
                break;
        }
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
        return popupWindow;
    }
    
    /**
     * 在某个点显示PopupWindow
     * 
     * @param dimBackground
     *            将背景窗口变暗
     */
    public PopupWindow showAtPointWithDim(final Context mContext, View parent, View contentView, int[] point,
            final boolean dimBackground) {
        // Uses a wrap-content size and skips the measure step, because the position comes straight
        // from the caller's point.
        popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        // Requires mContext to be an Activity, because setWindowAlpha casts it.
        if (dimBackground) {
            setWindowAlpha(mContext, 0.5f);
        }
        // Runs however the window closes, restoring full opacity and clearing the field.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            // 在dismiss中恢复透明度
            @Override
            public void onDismiss() {
                if (dimBackground) {
                    setWindowAlpha(mContext, 1f);
                }
                
                popupWindow = null;
            }
        });
        // point holds screen coordinates, with x at index 0 and y at index 1.
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, point[0], point[1]);
        
        return popupWindow;
    }
    
    /**
     * 在某个点显示PopupWindow
     */
    public PopupWindow showAtPoint(Context mContext, View parent, View contentView, int[] point) {
        // Unlike showAtPointWithDim, this window is not made focusable and gets no background
        // drawable.
        popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, point[0], point[1]);
        
        return popupWindow;
    }
    
    /**
     * Casts the context to Activity, so any other Context type throws ClassCastException. A value
     * of 0.5 dims the whole activity window and 1 restores it.
     */
    public void setWindowAlpha(Context mContext, float alpha) {
        Activity bindingActivity = (Activity) mContext;
        WindowManager.LayoutParams lp = bindingActivity.getWindow().getAttributes();
        lp.alpha = alpha;
        bindingActivity.getWindow().setAttributes(lp);
    }
    
    public void dismiss() {
        // Does nothing when no window is held. After closing, the field is cleared, so a second
        // call is a no-op.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
    
    /**
     * popupwindow 显示在父view左侧
     * 
     * @param offset
     *            大概偏移距离
     */
    public PopupWindow showWithOffset(Context mContext, View parent, View contentView, int position, int offset) {
        int[] locations = new int[2];
        parent.getLocationOnScreen(locations);
        int x, y;
        contentView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        popupWindow = new PopupWindow(contentView, contentView.getMeasuredWidth(), LayoutParams.WRAP_CONTENT);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.comm_transparent_bg_normal));
        switch (position) {
            // Places the popup left of the anchor with a 5 px gap plus the caller's offset, with
            // its bottom edge at the anchor's vertical middle. An anchor top of 400 and measured
            // height of 60, with content 100 px tall, gives y = 400 + 30 - 100 = 330.
            case 0:
                x = locations[0] - contentView.getMeasuredWidth() - 5 - offset;
                y = locations[1] + parent.getMeasuredHeight() / 2 - contentView.getMeasuredHeight();
                break;
            // Any other position opens at the screen's top-left.
            default:
                x = 0;
                y = 0;
                break;
        }
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
        return popupWindow;
    }
    
    /**
     * 视频质量切换
     */
    public PopupWindow showVideoQualitySwitch(Context mContext, View parent, View contentView) {
        int[] locations = new int[2];
        parent.getLocationOnScreen(locations);
        int x, y;
        contentView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        popupWindow = new PopupWindow(contentView, contentView.getMeasuredWidth(), LayoutParams.WRAP_CONTENT);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.comm_transparent_bg_normal));
        int offX = mContext.getResources().getDimensionPixelSize(R.dimen.popupview_video_qualit_switch_margin_right);
        // The left edge sits three fifths of the popup width plus offX left of the anchor's left
        // edge. A popup 200 px wide with offX 10 gives x = left - 130.
        x = locations[0] - contentView.getMeasuredWidth() * 3 / 5 - offX;
        int joint = mContext.getResources().getDimensionPixelSize(R.dimen.popupview_video_qualit_switch_margin);
        // As in showWithOffset, the bottom edge aligns with the anchor's vertical middle and then
        // moves up by the joint dimension.
        y = locations[1] + parent.getMeasuredHeight() / 2 - contentView.getMeasuredHeight() - joint;
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
        return popupWindow;
    }

    public PopupWindow showAtPositionWithSize(Context mContext, View parent, View contentView, Point point, LayoutParams params, Drawable drawable) {

        contentView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The window size comes from params, not from the measurement above.
        popupWindow = new PopupWindow(contentView, params.width, params.height);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        // A null drawable falls back to the shared transparent background.
        if(drawable != null){
            popupWindow.setBackgroundDrawable(drawable);
        }else {
            popupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.comm_transparent_bg_normal));
        }
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, point.x, point.y);
        return popupWindow;
    }
}
