/*
 * Shows a fixed-width input dialog with a title, a text field capped at 15 characters, an
 * agreement row and cancel/confirm buttons. Confirm stays disabled until the agreement row is
 * ticked. Calls to show, showFor and dismiss run at once on the main thread; from other threads
 * they are posted to a Handler on the looper of the thread that built the dialog. Every show path
 * puts the cursor at the end of the text and toggles the soft keyboard 200 ms later. Dismissing
 * hides the keyboard first, and callers read the trimmed input with getInputText and attach their
 * own confirm action.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * app提示框，只示有两个按钮。<br>
 * 如果需要个性化，请直接调用父类提供的状态来更改。
 *
 */
public class EditDialog extends BaseDialog {
    private boolean canceled;
    private TextView cancelButton;
    private TextView confirmButton;
    private LinearLayout agreeLayout;
    private ImageView agreeIcon;
    private EditText inputText;
    private TextView titleText;
    private DisplayMetrics displayMetrics;
    /**
     * Starts unticked, so the updateAgreeState(false) call at the end of bindListeners leaves
     * confirm disabled until the user taps the agreement row.
     */
    private boolean agreed = false;
    private int width;
    private int height;
    private Context context;

    public EditDialog(Context context, String title, String text, int width, int height) {
        super(context, "waiting_cancel_dlg");
        this.width = width;
        this.height = height;
        this.context = context;
        this.displayMetrics = context.getResources().getDisplayMetrics();
        int dialogWidth = width;
        // The height follows the content while the width is fixed.
        int dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The view lookups below go through the dialog, so setContentView must run first. The
        // height param lets the dialog follow its content.
        setContentView(View.inflate(context, R.layout.phone_edit_dialog, null), new ViewGroup.LayoutParams(dialogWidth, dialogHeight));
        cancelButton = (TextView) findViewById(R.id.cancel_btn);
        confirmButton = (TextView) findViewById(R.id.confirm_btn);
        agreeLayout = (LinearLayout) findViewById(R.id.layout_agree_note);
        agreeIcon = (ImageView) findViewById(R.id.iv_duty_confirm);
        inputText = (EditText) findViewById(R.id.info_text);
        titleText = (TextView) findViewById(R.id.tv_title);
        // Lets long text scroll inside the field's bounds instead of growing the dialog.
        inputText.setMovementMethod(ScrollingMovementMethod.getInstance());
        // A null title or text keeps whatever the inflated layout already shows.
        if (title != null) {
            titleText.setText(title);
        }
        if (text != null) {
            inputText.setText(text);
        }
        bindListeners();
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                canceled = true;
                // The onCancelled hook runs before dismiss hides the keyboard and closes the
                // dialog.
                onCancelled();
                dismiss();
            }
        });
        agreeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips agreed and redraws the icon and confirm state to match.
                if (agreed) {
                    // 点击取消勾选
                    agreed = !agreed;
                    updateAgreeState(agreed);
                } else {
                    agreed = !agreed;
                    updateAgreeState(agreed);
                }
            }
        });
        // 限制输入长度
        inputText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(15)
        });
        // The 15-character filter is installed after the constructor's setText, so initial text is
        // not cut, but text later passed to setInputText is: a 20-character string keeps only its
        // first 15. This call applies the initial unticked state.
        updateAgreeState(agreed);
    }

    /**
     * Empty hook for subclasses; in this class only the cancel button calls it.
     */
    public void onCancelled() {
    }

    /**
     * Ticked gives the checked icon and a theme-coloured, enabled confirm. Unticked gives the
     * unchecked icon and a gray, disabled confirm, so the confirm listener cannot fire.
     */
    public void updateAgreeState(boolean isAgree) {
        if (isAgree) {
            agreeIcon.setImageResource(R.drawable.event_checked);
            confirmButton.setTextColor(context.getResources().getColor(R.color.comm_theme_color));
            confirmButton.setEnabled(true);
        } else {
            agreeIcon.setImageResource(R.drawable.event_unchecked);
            confirmButton.setTextColor(context.getResources().getColor(R.color.gray_80));
            confirmButton.setEnabled(false);
        }
    }

    public String getInputText() {
        // Trimmed, so "  abc " returns "abc" and whitespace-only input returns an empty string.
        return inputText.getText().toString().trim();
    }


    @Override
    public void setTitle(String title) {
        titleText.setText(title);
    }

    /**
     * 添加确认点击事件
     *
     * @param onClickListener
     */
    public void setConfirmClickListener(View.OnClickListener onClickListener) {
        // Replaces any earlier listener. Nothing here dismisses on confirm, so the listener must
        // call dismiss if it wants the dialog closed.
        confirmButton.setOnClickListener(onClickListener);
    }

    /**
     * 异步设置输入框内赋值
     *
     * @param text
     */
    public void setInputText(String text) {
        // Always posted, even on the main thread, so the text lands after the current message
        // finishes. The handler then focuses the field and moves the cursor to the end.
        Message msg = handler.obtainMessage(0, text);
        handler.sendMessage(msg);
    }

    // ---------------------------------------------------------
    //
    // 同步异步的方法
    //
    // ---------------------------------------------------------
    private Handler handler = new Handler() {
        // Built in a field initializer with no Looper, so it runs on the looper of the
        // constructing thread. The codes are 0 to set the text, 1 to make cancel clickable, 2 to
        // dismiss, 3 to show, and 4 to showFor with arg1 as the duration.
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 0: {
                        inputText.setText((String) msg.obj);
                        focusInput();
                    }
                    break;
                    case 1: {
                        cancelButton.setClickable((Boolean) msg.obj);
                    }
                    break;
                    case 2: {
                        hideKeyboard();
                        // Calls BaseDialog's dismiss directly, so the thread check in this class's
                        // override is not run again.
                        EditDialog.super.dismiss();
                    }
                    break;
                    case 3: {
                        prepareShow("waiting_cancel_dlg");
                        EditDialog.super.show();
                        focusInput();
                        showKeyboardDelayed();
                    }
                    break;
                    case 4: {
                        prepareShow("waiting_cancel_dlg");
                        EditDialog.super.showFor(msg.arg1);
                        focusInput();
                        showKeyboardDelayed();
                    }
                    break;

                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    public void dismiss() {
        // The keyboard is hidden before super.dismiss, while inputText still has a window token to
        // hide from. Off the main thread, message code 2 does the same later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideKeyboard();
            super.dismiss();
        } else {
            Message msg = handler.obtainMessage(2);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void show() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // prepareShow runs before super.show. Focus and the delayed keyboard follow, so the
            // field is ready for typing.
            prepareShow("waiting_cancel_dlg");
            super.show();
            focusInput();
            showKeyboardDelayed();
        } else {
            Message msg = handler.obtainMessage(3);
            handler.sendMessage(msg);
        }
    }

    /**
     * Focuses the field and puts the cursor after the last character, e.g. position 5 for "hello";
     * empty text keeps position 0. An exception from setSelection is logged, not thrown.
     */
    private void focusInput(){
        inputText.setFocusable(true);
        inputText.setFocusableInTouchMode(true);
        inputText.requestFocus();
        int position = 0;
        if(inputText.getText() != null && inputText.getText().length() > 0){
            position = inputText.getText().length();
        }
        try {
            inputText.setSelection(position);
        }catch (Exception e){
            Logger.error("VDialog",e);
        }
    }

    @Override
    public void showFor(int durationUnit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            prepareShow("waiting_cancel_dlg");
            // On the main thread a timed show focuses and opens the keyboard, as the posted path
            // in case 4 does.
            super.showFor(durationUnit);
            focusInput();
            showKeyboardDelayed();
        } else {
            Message msg = handler.obtainMessage(4);
            msg.arg1 = durationUnit;
            handler.sendMessage(msg);
        }
    }

    /**
     * 切换键盘显示
     */
    private void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips visibility, so a keyboard already showing at that moment is hidden
        // instead.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
    }

    /**
     * 延迟200ms显示键盘
     */
    private void showKeyboardDelayed() {
        // The task runs once after 200 ms on the Timer's own thread. It cancels the timer so that
        // thread ends, then toggles the keyboard.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                toggleKeyboard();
            }
        }, 200);
    }
}
