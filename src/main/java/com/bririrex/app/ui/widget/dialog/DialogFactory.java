/*
 * Builds the app's dialogs with a width scaled to the screen: 80% of the display width, or 80% of
 * the height when the display is wider than tall. Height is always passed as WRAP_CONTENT. The
 * info and wechat builders override the width with 60% of the display width when
 * GlobalConfig.isBeltetixCar() returns true. createFlowRemindDialog also asks SdkCore's
 * flowControl whether a reminder is due, and returns null when none is.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.flow.FlowControlService;

import java.util.List;

public class DialogFactory {
    public static TwoButtonDialog createInfoDialog(Context ctx, String message) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // Example: a 1080x1920 portrait screen gives (int)(1080*0.8) = 864 px. On a 1920x1080
        // landscape screen the next line takes 1080*0.8 = 864 as well, so the width stays the same
        // after rotation.
        int widthPixels = (int) (metrics.widthPixels * 0.8);
        if (metrics.widthPixels > metrics.heightPixels) widthPixels = (int) (metrics.heightPixels * 0.8);
        if (GlobalConfig.isBeltetixCar()) {
            // This override ignores orientation. On a 1920x1080 landscape screen it yields
            // (int)(1920*0.6) = 1152 px, wider than the 864 px the landscape rule would give.
            widthPixels = (int) (metrics.widthPixels * 0.6);
        }
        TwoButtonDialog dialog = new TwoButtonDialog(ctx, message, widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    public static WechatJumpDialog createWechatDialog(Context ctx, String message) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        int widthPixels = (int) (metrics.widthPixels * 0.8);
        if (metrics.widthPixels > metrics.heightPixels) widthPixels = (int) (metrics.heightPixels * 0.8);
        if (GlobalConfig.isBeltetixCar()) {
            widthPixels = (int) (metrics.widthPixels * 0.6);
        }
        WechatJumpDialog dialog = new WechatJumpDialog(ctx, message, widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    public static InfoEditDialog createInfoEditDialog(Context ctx, String message) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        int widthPixels = (int) (metrics.widthPixels * 0.8);
        if (metrics.widthPixels > metrics.heightPixels) widthPixels = (int) (metrics.heightPixels * 0.8);
        InfoEditDialog dialog = new InfoEditDialog(ctx, message, widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    public static InfoEditDialog createEditDialog(Context ctx, String message) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        int widthPixels = (int) (metrics.widthPixels * 0.8);
        if (metrics.widthPixels > metrics.heightPixels) widthPixels = (int) (metrics.heightPixels * 0.8);
        // The two extra flags start the confirm button disabled and raise the soft keyboard on
        // each show. Typing then re-enables confirm.
        InfoEditDialog dialog = new InfoEditDialog(ctx, message, widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT, true, true);
        return dialog;
    }

    public static ReasonEditDialog createListDialog(Context ctx, List<String> message) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        int widthPixels = (int) (metrics.widthPixels * 0.8);
        if (metrics.widthPixels > metrics.heightPixels) widthPixels = (int) (metrics.heightPixels * 0.8);
        // The list items go in as the last argument, and the message text passed is empty.
        ReasonEditDialog dialog = new ReasonEditDialog(ctx, "", widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT, message);
        return dialog;
    }

    public static EditDialog createOptionDialog(Context ctx, String title) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        int widthPixels = (int) (metrics.widthPixels * 0.8);
        if (metrics.widthPixels > metrics.heightPixels) widthPixels = (int) (metrics.heightPixels * 0.8);
        EditDialog dialog = new EditDialog(ctx, title, null, widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * 流量提醒
     */
    public static FlowRemindDialog createFlowRemindDialog(Context ctx, boolean levelOnly) {
        // Stays null when no reminder is due, so callers must null-check before showing.
        FlowRemindDialog dialog = null;
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        int widthPixels = (int) (metrics.widthPixels * 0.8);
        if (metrics.widthPixels > metrics.heightPixels) widthPixels = (int) (metrics.heightPixels * 0.8);
        if (levelOnly) {
            // With levelOnly set, only the level reminder is checked and the first-use reminder is
            // skipped.
            if (SdkCore.getInstance().flowControl.isLevelRemind(true)) {
                // The level message fills the flow_remind_level format with the used flow as
                // formatted by FlowControlService.formatFlow.
                String message = String.format(ctx.getString(R.string.flow_remind_level), FlowControlService.formatFlow(SdkCore.getInstance().flowControl.getUsedFlow()));
                dialog = new FlowRemindDialog(ctx, message, widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            }
        } else if (SdkCore.getInstance().flowControl.isFirstRemind()) {
            String message = ctx.getString(R.string.flow_remind_first);
            dialog = new FlowRemindDialog(ctx, message, widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        } else if (SdkCore.getInstance().flowControl.isLevelRemind(true)) {
            String message = String.format(ctx.getString(R.string.flow_remind_level), FlowControlService.formatFlow(SdkCore.getInstance().flowControl.getUsedFlow()));
            dialog = new FlowRemindDialog(ctx, message, widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        }
        return dialog;
    }
}
