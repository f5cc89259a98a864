/*
 * Shows the progress of a formatting operation as a bar plus a percentage label, laid out full
 * width and as high as its content. The layout is chosen once by GlobalConfig.isBeltetixCar(), and
 * setProgress updates bar and label together.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;

public class FormattingProgressDialog extends BaseDialog {
    private int maxProgress = 100;
    private TextView percentText;
    private ProgressBar progressBar;
    private View contentView;
    
    public FormattingProgressDialog(Context context,String alertType) {
        super(context, alertType);
        initViews();
        setDialogSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Must run before setDialogSize, which attaches contentView as the dialog's content.
     */
    private void initViews() {
        if(GlobalConfig.isBeltetixCar()){
            contentView = getLayoutInflater().inflate(R.layout.dialog_sdcard_formatting_waiting_car, null);
        } else {
            contentView = getLayoutInflater().inflate(R.layout.dialog_sdcard_formatting_waiting, null);
        }
        percentText = contentView.findViewById(R.id.formatting_percent);
        progressBar = contentView.findViewById(R.id.formatting_bar);
    }
    
    public void setDialogSize(int width,int height){
        setContentView(contentView, new ViewGroup.LayoutParams(width, height));
    }
    
    public void setProgress(int progress){
        // Values outside 0..maxProgress are ignored and the display keeps its last value; e.g. 42
        // sets the bar to 42 and the label to "42%", while 120 or -1 change nothing.
        if(progress >= 0 && progress <= maxProgress){
            progressBar.setProgress(progress);
            percentText.setText(progress+"%");
        }
    }
}
