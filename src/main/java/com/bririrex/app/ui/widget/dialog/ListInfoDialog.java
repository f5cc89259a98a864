/*
 * Pages through a list of strings one at a time. Confirm shows the next entry, then carries the
 * caller's label on the last entry and dismisses when tapped there. The dialog is 80% of the
 * shorter screen side wide and 30% of the longer side high, plus three confirm-button heights. The
 * cancel button starts hidden. show, showFor and dismiss run directly on the main thread and are
 * otherwise posted to a Handler bound to the constructing thread's looper.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennera.gazer.R;

import java.util.List;

/**
 * 
 * 组合弹出框,用分页的形式展示内容
 *
 *
 */
public class ListInfoDialog extends BaseDialog {
    private boolean     canceled;
    private TextView    cancelButton;
    private TextView    confirmButton;
    private TextView    infoText;
    private TextView    hintText;
    private TextView    titleText;
    private View        contentView;
    private DisplayMetrics displayMetrics;
    private List<String> infoList;
    /**
     * -1 means no entry is shown; it becomes 0 only when the list has items.
     */
    private int currentIndex = -1;
    private String confirmText;

    public ListInfoDialog(Context context, List<String> infoList, String confirmText) {
        super(context, "waiting_cancel_dlg");
        this.displayMetrics = context.getResources().getDisplayMetrics();
        this.contentView = View.inflate(context, R.layout.listinfos_dialog, null);
        // For a 1080x1920 screen this gives 864 x 576. Rotated to 1920x1080 the swap below gives
        // the same 864 x 576, so orientation does not change the size.
        int dialogWidth = (int) (displayMetrics.widthPixels * 0.8);
        int dialogHeight = (int) (displayMetrics.heightPixels * 0.3);
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            dialogWidth = (int) (displayMetrics.heightPixels * 0.8);
            dialogHeight = (int) (displayMetrics.widthPixels * 0.3);
        }
        this.titleText = (TextView)contentView.findViewById(R.id.title);
        this.cancelButton = (TextView)contentView.findViewById(R.id.cancel_btn);
        this.confirmButton = (TextView)contentView.findViewById(R.id.confirm_btn);
        this.infoText = (TextView)contentView.findViewById(R.id.info_text);
        this.hintText = (TextView)contentView.findViewById(R.id.hint_text);
        this.cancelButton.setVisibility(View.GONE);
        // The title always starts from a fixed string resource; showTitle can replace it later.
        showTitle(this.context.getString(R.string.dev_alarm_info_show_title));
        this.infoList = infoList;
        this.confirmText = confirmText;
        // A null or empty list leaves infoText at its layout text and currentIndex at -1.
        if(infoList != null && infoList.size() > 0) {
            currentIndex = 0;
            this.infoText.setText(infoList.get(currentIndex));
        }
        // Runs before the measure below, so the button height reflects the chosen label.
        updateConfirmText();
        this.infoText.setMovementMethod(ScrollingMovementMethod.getInstance());
        // An UNSPECIFIED measure gives the button's natural height before it is attached. A 120 px
        // button turns the 576 px base height into 936.
        confirmButton.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int confirmHeight = confirmButton.getMeasuredHeight();
        dialogHeight = dialogHeight + confirmHeight * 3;
        setContentView(contentView, new ViewGroup.LayoutParams(dialogWidth, dialogHeight));
        bindClickListeners();
    }

    /**
     * Past or at the last entry the label is confirmText; before that it is the "next" string.
     * With 3 entries, indices 0 and 1 show "next" and index 2 shows confirmText. An empty list
     * also gets confirmText, since -1 >= -1. A null list leaves the label unchanged.
     */
    private void updateConfirmText() {
        if(infoList != null) {
            if(currentIndex >= infoList.size() - 1) {
                this.confirmButton.setText(confirmText);
            }else{
                this.confirmButton.setText(context.getText(R.string.dev_alarm_info_show_next));
            }
        }
    }

    private void bindClickListeners() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.cancel_btn:
                        // The cancel button is hidden at construction, but its listener is still
                        // bound here.
                        canceled = true;
                        onCancelled();
                        dismiss();
                        break;
                    case R.id.confirm_btn:
                        // A null list or the last page closes the dialog; otherwise it advances
                        // one page and refreshes the label. With 3 entries, the third tap closes.
                        if(infoList == null || currentIndex >= infoList.size() - 1) {
                            dismiss();
                        } else {
                            currentIndex = currentIndex + 1;
                            infoText.setText(infoList.get(currentIndex));
                            updateConfirmText();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        this.cancelButton.setOnClickListener(onClickListener);
        this.confirmButton.setOnClickListener(onClickListener);
    }

    public void showTitle(String title){
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(title);
    }

    public void onCancelled() {
    }


    // ---------------------------------------------------------
    //
    // 异步的方法
    //
    // ---------------------------------------------------------
    private Handler handler = new Handler(){
        // Bound to the constructing thread's looper. The codes are 0 for page text, 1 for cancel
        // clickable, 2 to dismiss, 3 to show, and 4 to showFor with arg1 as the duration. Code 0
        // changes the text without touching currentIndex or the label.
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 0: {
                        infoText.setText((String)msg.obj);
                    } break;
                    case 1: {
                        cancelButton.setClickable((Boolean)msg.obj);
                    } break;
                    case 2: {
                        ListInfoDialog.super.dismiss();
                    } break;
                    case 3: {
                        prepareShow("waiting_cancel_dlg");
                        ListInfoDialog.super.show();
                    } break;
                    case 4: {
                        prepareShow("waiting_cancel_dlg");
                        ListInfoDialog.super.showFor(msg.arg1);
                    } break;

                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    public void dismiss() {
        // Only the main thread dismisses directly; other threads post code 2.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.dismiss();
        } else {
            Message msg = handler.obtainMessage(2);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void show() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // prepareShow must precede super.show on both paths; the posted path does the same in
            // code 3.
            prepareShow("waiting_cancel_dlg");
            super.show();
        } else {
            Message msg = handler.obtainMessage(3);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void showFor(int durationUnit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            prepareShow("waiting_cancel_dlg");
            super.showFor(durationUnit);
        } else {
            Message msg = handler.obtainMessage(4);
            msg.arg1 = durationUnit;
            handler.sendMessage(msg);
        }
    }
}
