/*
 * Edits up to 80 characters of text in a dialog with cancel and confirm buttons and a live count
 * of the characters left. A TextWatcher keeps the counter and the confirm button's enabled state
 * and color in step with the input. show, showFor and dismiss check whether they run on the main
 * looper. If not, they post numbered messages to a Handler bound to the thread that built the
 * dialog, which repeats the same steps. show can also raise the soft keyboard after a delay, and
 * setTextAsync replaces the text through the same Handler.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 编辑/提示框
 */
public class InfoEditDialog extends BaseDialog {
    private TextView cancelButton;
    private TextView confirmButton;

    private int dialogWidth;
    private int dialogHeight;
    private DisplayMetrics metrics;

    private boolean confirmed;
    private EmojiconEditText inputText;
    private TextView wordCountText;

    private String wordCountHint;
    /**
     * Set only by the six-argument constructor. When true, each show also schedules the keyboard.
     */
    private boolean keyboardOnShow = false;

    /**
     * The initial counter reads the characters left of 80 in the given message, and the shown value
     * counts remaining characters, not typed ones.
     */
    public InfoEditDialog(Context ctx, String message, int widthPixels, int heightPixels) {
        super(ctx, "waiting_cancel_dlg");
        this.dialogWidth = widthPixels;
        this.dialogHeight = heightPixels;
        metrics = ctx.getResources().getDisplayMetrics();
        setContentView(View.inflate(ctx, R.layout.info_edit_dialog, null),
                new ViewGroup.LayoutParams(widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT));

        cancelButton = (TextView) findViewById(R.id.cancel_btn);
        confirmButton = (TextView) findViewById(R.id.confirm_btn);
        inputText = (EmojiconEditText) findViewById(R.id.info_text);
        inputText.setString(message);
        inputText.setMovementMethod(ScrollingMovementMethod.getInstance());

        wordCountText = (TextView) findViewById(R.id.info_word_num_text);
        wordCountHint = getContext().getString(R.string.comm_word_num_hint);
        wordCountText.setText(MessageFormat.format(wordCountHint, (80 - inputText.length()) + "/80"));

        bindListeners();
    }

    /**
     * Same as the four-argument form, plus disableConfirm to start with confirm disabled and
     * showKeyboard to raise the keyboard on show. Confirm stays disabled until the first text
     * change, even if the message is already non-empty.
     */
    public InfoEditDialog(Context ctx, String message, int widthPixels, int heightPixels, boolean disableConfirm, boolean showKeyboard) {
        super(ctx, "waiting_cancel_dlg");
        this.dialogWidth = widthPixels;
        this.dialogHeight = heightPixels;
        metrics = ctx.getResources().getDisplayMetrics();
        setContentView(View.inflate(ctx, R.layout.info_edit_dialog, null),
                new ViewGroup.LayoutParams(widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT));

        cancelButton = (TextView) findViewById(R.id.cancel_btn);
        confirmButton = (TextView) findViewById(R.id.confirm_btn);
        inputText = (EmojiconEditText) findViewById(R.id.info_text);
        // Runs before setString and before the watcher is attached, so loading the initial message
        // does not re-enable confirm.
        confirmButton.setEnabled(!disableConfirm);
        keyboardOnShow = showKeyboard;
        inputText.setString(message);
        inputText.setMovementMethod(ScrollingMovementMethod.getInstance());

        wordCountText = (TextView) findViewById(R.id.info_word_num_text);
        wordCountHint = getContext().getString(R.string.comm_word_num_hint);
        wordCountText.setText(MessageFormat.format(wordCountHint, (80 - inputText.length()) + "/80"));

        bindListeners();
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = false;
                dismiss();
            }
        });
        // The LengthFilter is attached after the initial text was set. It limits later edits to 80
        // characters, but the message already loaded is not trimmed by it.
        inputText.setFilters(
                new InputFilter[]{new InputFilter.LengthFilter(80)}
        );
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: 25 characters give 55, passed into the comm_word_num_hint pattern as
                // "55/80". Emptying the field greys out confirm and disables it.
                int num = 80 - s.length();
                wordCountText.setText(MessageFormat.format(wordCountHint, num + "" + "/" + "80"));
                if (s.length() > 0) {
                    confirmButton.setTextColor(context.getResources().getColor(R.color.comm_theme_color));
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setTextColor(context.getResources().getColor(R.color.gray_80));
                    confirmButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Returns the editor's getString value, which the constructors and setTextAsync fill through
     * setString.
     */
    public String getText() {
        return inputText.getString();
    }

    /**
     * Hints that StringUtils.isEmpty reports as empty are replaced by "" before reaching setHint.
     */
    public void setHint(String hint){
        if(StringUtils.isEmpty(hint)){
            inputText.setHint("");
        }else{
            inputText.setHint(hint);
        }
    }

    public EmojiconEditText getInputText() {
        return inputText;
    }

    public void setConfirmClickListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
    }

    public void onConfirm() {
    }

    /**
     * Codes: 0 sets the text, 1 sets whether cancel is clickable, 2 dismisses, 3 shows, and 4
     * calls showFor with arg1 seconds. The cases call super so they do not re-enter the overridden
     * methods and post again.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 0: {
                        String text = (String) msg.obj;
                        inputText.setString(text);
                        break;
                    }
                    case 1:
                        cancelButton.setClickable((Boolean) msg.obj);
                        break;
                    case 2:
                        hideKeyboard();
                        InfoEditDialog.super.dismiss();
                        break;
                    case 3:
                        setDialogTag("waiting_cancel_dlg");
                        InfoEditDialog.super.show();
                        if (keyboardOnShow)
                            scheduleKeyboardShow();
                        break;
                    case 4:
                        setDialogTag("waiting_cancel_dlg");
                        InfoEditDialog.super.showFor(msg.arg1);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
    };

    public void setTextAsync(String text) {
        Message msg = handler.obtainMessage(0, text);
        handler.sendMessage(msg);
    }

    @Override
    public void dismiss() {
        // On the main looper the keyboard is hidden before super.dismiss, while the input still
        // holds its window token. On other threads the same work is posted as message 2.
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
            setDialogTag("waiting_cancel_dlg");
            super.show();
            if (keyboardOnShow)
                scheduleKeyboardShow();
        } else {
            Message msg = handler.obtainMessage(3);
            handler.sendMessage(msg);
        }
        // Caret placement runs at once on the calling thread, even when the show itself was
        // posted, and any exception is logged. Example: text "abc" puts the caret at 3, and empty
        // or null text puts it at 0.
        int selectionStart = 0;
        if (inputText.getString() != null && inputText.getString().length() > 0) {
            selectionStart = inputText.getString().length();
        }
        try {
            inputText.setSelection(selectionStart);
        } catch (Exception e) {
            Logger.error("VDialog", e);
        }
    }

    @Override
    public void showFor(int seconds) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setDialogTag("waiting_cancel_dlg");
            super.showFor(seconds);
        } else {
            // arg1 carries the seconds to the handler's case 4.
            Message msg = handler.obtainMessage(4);
            msg.arg1 = seconds;
            handler.sendMessage(msg);
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state rather than forcing it open, so the result
        // depends on the keyboard being hidden when the timer fires.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
    }

    /**
     * The keyboard is toggled after 200 ms, presumably so the dialog window has focus first. Each
     * call creates a new Timer thread, which its task ends when it runs.
     */
    private void scheduleKeyboardShow() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                showKeyboard();
            }
        }, 200);
    }
}
