/*
 * Shows a flow reminder with confirm and cancel buttons and an optional no-remind checkbox row.
 * Each toggle of the checkbox writes straight to SdkCore's flowControl: the first-use flag when
 * the row is enabled, otherwise the level flag. The constructor inflates the layout, hides the row
 * when it is disabled, and calls bindListeners. bindListeners applies the initial unchecked state,
 * which itself writes the flag once.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;

/**
 * 流量提醒
 */
public class FlowRemindDialog extends BaseDialog {
    private boolean checked = false;
    private View cancelButton;
    private View confirmButton;
    private View noRemindLayout;
    private ImageView checkIcon;

    private Context hostContext;
    private DisplayMetrics metrics;
    private TextView infoText;
    /**
     * Selects which flowControl flag the checkbox controls. When false the row is hidden, yet
     * setRemindChecked still writes setLevelRemind.
     */
    private boolean noRemindEnabled = true;

    public FlowRemindDialog(Context ctx, String message, int widthPixels, int heightPixels, boolean noRemindEnabled) {
        super(ctx, "waiting_cancel_dlg");
        hostContext = ctx;
        metrics = ctx.getResources().getDisplayMetrics();
        this.noRemindEnabled = noRemindEnabled;
        setContentView(View.inflate(ctx, R.layout.flow_remind_dialog, null),
                new ViewGroup.LayoutParams(widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT));

        cancelButton = findViewById(R.id.cancel_btn);
        confirmButton = findViewById(R.id.confirm_btn);
        noRemindLayout = findViewById(R.id.no_remind_ly);
        checkIcon = (ImageView) findViewById(R.id.iv_duty_confirm);
        if (!noRemindEnabled)
            noRemindLayout.setVisibility(View.GONE);

        infoText = (TextView) findViewById(R.id.info_text);
        if (message != null) infoText.setText(message);

        bindListeners();
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
                // onCancelClicked runs before dismiss so subclasses can react.
                // setCancelClickListener replaces this listener, and then both steps are skipped.
                dismiss();
            }
        });
        noRemindLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips checked and pushes the new state to the icon and to flowControl.
                if (checked){
                    checked = !checked;
                    setRemindChecked(checked);
                }else {
                    checked = !checked;
                    setRemindChecked(checked);
                }
            }
        });
        // Runs during construction with checked false, so opening the dialog resets the controlled
        // flag to true.
        setRemindChecked(checked);

    }

    public void onCancelClicked(){}
    public void setRemindChecked(boolean checked){
        if (checked) {
            checkIcon.setImageResource(R.drawable.event_checked);
        } else {
            checkIcon.setImageResource(R.drawable.event_unchecked);
        }
        // The flag stores the opposite of the checkbox. Checked leads to setFirstRemind(false) or
        // setLevelRemind(false).
        if (noRemindEnabled)
            SdkCore.getInstance().flowControl.setFirstRemind(!checked);
        else
            SdkCore.getInstance().flowControl.setLevelRemind(!checked);
    }
    public void setConfirmClickListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
    }
    public void setCancelClickListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }
}
