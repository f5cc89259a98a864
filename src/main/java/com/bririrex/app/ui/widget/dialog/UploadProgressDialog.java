/*
 * Shows two progress bars, each with a name and a progress text, labelled main and attach, under
 * one tip line, as used for an upgrade across two devices. The constructor inflates the views
 * first, then sets maxProgress to 100, the tip and the size. The size is full width, with a height
 * taken from a dimension resource through the context field inherited from BaseDialog. The
 * progress setters drop values outside 0..maxProgress; the text setters write whatever they
 * receive.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennera.gazer.R;

public class UploadProgressDialog extends BaseDialog {

    private ProgressBar attachBar;

    private ProgressBar mainBar;

    private View contentView;

    private String tag = "VDouUploadProgressBarDialog";

    private TextView attachProgressText;

    private TextView upgradeTipText;

    private TextView mainProgressText;

    private TextView mainNameText;

    private TextView attachNameText;

    /**
     * Both progress setters compare against this. Nothing in this class changes it after the
     * constructor or calls setMax on the bars.
     */
    private int maxProgress;

    public UploadProgressDialog(Context context, String tipInfo) {
        super(context, "V_double_ProgressBar_Dialog");
        initViews();
        maxProgress = 100;
        setTipText(tipInfo);
        // getDimension returns pixels as a float, and the cast truncates any fractional part.
        setLayoutSize(ViewGroup.LayoutParams.MATCH_PARENT, (int) this.context.getResources().getDimension(R.dimen.double_update_dlg_height));
    }

    private void initViews() {
        contentView = getLayoutInflater().inflate(R.layout.dialog_double_upload_bar, null);
        upgradeTipText = (TextView) contentView.findViewById(R.id.upgrade_tip);
        attachNameText = (TextView) contentView.findViewById(R.id.attach_device_name);
        mainNameText = (TextView) contentView.findViewById(R.id.main_device_name);
        attachProgressText = (TextView) contentView.findViewById(R.id.attach_device_upgrade_progress);
        mainProgressText = (TextView) contentView.findViewById(R.id.main_device_upgrade_progress);
        attachBar = (ProgressBar) contentView.findViewById(R.id.attach_device_bar);
        mainBar = (ProgressBar) contentView.findViewById(R.id.main_device_bar);
    }

    @Override
    public void setTipText(String tipInfo) {
        upgradeTipText.setText(tipInfo);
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

    /**
     * 设置副镜名称
     * 
     * @param deviceName
     */
    public void setAttachDeviceName(String deviceName) {
        attachNameText.setText(deviceName);
    }

    /**
     * 设置副进度
     * 
     * @param progress
     *            进度
     */
    public void setAttachProgress(int progress) {
        // For example, -1 or 101 is ignored and the attach bar keeps its last value.
        if (progress >= 0 && progress <= maxProgress) {
            attachBar.setProgress(progress);
        }
    }

    /**
     * 设置副进度
     * 
     * @param progressText
     *            进度值
     */
    public void setAttachProgressText(String progressText) {
        attachProgressText.setText(progressText);
    }

    /**
     * 设置主镜进度
     * 
     * @param progress
     */
    public void setMainProgress(int progress) {
        // The same 0..maxProgress range applies to the main bar; rejected values leave it
        // unchanged.
        if (progress >= 0 && progress <= maxProgress) {
            mainBar.setProgress(progress);
        }
    }

    /**
     * 设置主镜名称
     * 
     * @param deviceName
     */
    public void setMainDeviceName(String deviceName) {
        mainNameText.setText(deviceName);
    }

    /**
     * 设置主镜进度
     * 
     * @param progressText
     */
    public void setMainProgressText(String progressText) {
        mainProgressText.setText(progressText);
    }
}
