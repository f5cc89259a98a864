/*
 * Hosts a comment editor with an emoji panel and hands the typed text back to the caller. onCreate
 * reads its settings from intent extras, takes the edit field and status view from
 * VEmojiconFragment, and then shows either the keyboard or the emoji panel. Every exit goes
 * through finishWithResult: the submit button, the back key, a touch on the dimmed outer area, or
 * the keyboard closing while no emoji panel is open. The shared emojiconShowing flag, updated by
 * onEmojiconPanelChanged, decides whether a hidden keyboard means leaving the screen or switching
 * to emojis.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.fragment.VEmojiconFragment;
import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;
import com.bririrex.app.ui.widget.emojicon.EmojiconGridFragment;
import com.bririrex.app.ui.widget.emojicon.EmojiconsFragment;
import com.bririrex.app.ui.widget.emojicon.VKeyboardLayout;
import com.bririrex.app.ui.widget.emojicon.emoji.Emojicon;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextParser;

/**
 * @intro :用于展示表情的Activity
 */
public class EmojiconEditTextActivity extends FragmentActivity implements View.OnClickListener, VEmojiconFragment.OnEmojiconFragmentListener,
        EmojiconGridFragment.OnEmojiconGridClickListener, EmojiconsFragment.OnEmojiconBackspaceListener, VKeyboardLayout.OnKeyboardStateListener {

    /** 用于展现表情页面UI */
    private VEmojiconFragment      emojiconFragment;

    /** 最大允许输入的字符数 */
    private long                   maxLength;

    /** 输入字符数状态自适应栏 */
    private TextView               limitTipView;

    /** 输入内容容器 */
    public EmojiconEditText        editText;

    /** 用于提供字符数的限制 */
    private TextWatcher            textWatcher;

    /** 表情页面推出控制位 */
    private boolean                emojiconShowing     = false;

    /** 点击外部返回按钮 */
    private View                   alphaClickView;

    /** 当前评论的ID */
    private long                   commentId           = -1;

    /** 当前评论是否是回复别人 */
    private boolean                isReplyMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emojicon_fragment_activity);
        // A missing extra gives 0, which keeps the text watcher from ever hiding the limit tip.
        maxLength = this.getIntent().getLongExtra("extra_max_length", 0);
        alphaClickView = findViewById(R.id.alpha_click_view);

        // 添加虚拟信息，控制返回监听
        VKeyboardLayout IKeyBoardLayout = (VKeyboardLayout) findViewById(R.id.keyBoardLayout);
        IKeyBoardLayout.setOnkeyBoardStateListener(this);

        emojiconFragment = (VEmojiconFragment) getSupportFragmentManager().findFragmentById(R.id.emojicon_fragment);
        // The submit button shares this activity's onClick, so a submit always finishes with
        // isSubmit true.
        emojiconFragment.setOnEmojiconFragmentListener((VEmojiconFragment.OnEmojiconFragmentListener) this);
        emojiconFragment.setOnSubmitClickListener((View.OnClickListener) this);
        limitTipView = emojiconFragment.statusView;
        editText = emojiconFragment.contentSurface;

        textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With a positive maxLength, the tip shows only while the text is longer than
                // maxLength and is hidden otherwise.
                if (maxLength > 0 && s != null) {
                    limitTipView.setVisibility(s.length() > maxLength ? View.VISIBLE : View.GONE);
                }
            }
        };

        editText.addTextChangedListener(textWatcher);

        Intent intent = getIntent();
        boolean face = intent.getBooleanExtra("extra_open_face", false);
        // By default the field takes focus for typing; with extra_open_face true the emoji panel
        // opens instead.
        if (!face) {
            editText.requestFocus();
        } else {
            emojiconFragment.showEmojiconPanel();
        }

        String content = intent.getStringExtra("extra_spannable");
        if (!StringUtils.isEmpty(content)) {
            editText.append(content);
            // Puts the cursor after the prefilled text, e.g. 12 characters gives position 12.
            editText.setSelection(content.length());
        }
        content = intent.getStringExtra("extra_hit");
        if (!StringUtils.isEmpty(content)) {
            editText.setHint(StringUtils.parseEmojiCodes(content));
        }

        commentId = intent.getLongExtra("extra_commentId", -1);
        // Only a positive id turns on reply mode; the default -1 and 0 both leave it off.
        if (commentId > 0)
            isReplyMode = true;

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emojiconFragment.showKeyboard();
            }
        });
        alphaClickView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disabling the view first stops the rest of the same touch gesture from finishing
                // the activity again.
                v.setEnabled(false);
                finishWithResult(false);
                return false;
            }
        });
    }

    @Override
    public void onKeyboardStateChanged(int keyBoardState) {
        // -2: keyboard hidden
        if (keyBoardState == -2) {
            // A hidden keyboard while the emoji panel is open means the user switched to emojis,
            // so the screen stays; otherwise it closes without submitting.
            if (!emojiconShowing)
                finishWithResult(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isSuc = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back returns the draft without submitting. isSuc stays true, so the key counts as
            // consumed and the default back handling does not run.
            finishWithResult(false);
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // menu key is consumed
        } else {
            isSuc = super.onKeyDown(keyCode, event);
        }

        return isSuc;
    }

    @Override
    public void onEmojiconPanelChanged() {
        // The flag is read later by onKeyboardStateChanged. Focus is cleared in both branches.
        if (emojiconFragment.isEmojiconPanelShowing()) {
            alphaClickView.clearFocus();
            emojiconShowing = true;
        } else {
            emojiconShowing = false;
            alphaClickView.clearFocus();
        }
    }

    public void finishWithResult(boolean isSubmit) {
        Intent intent = new Intent();
        // The result code is RESULT_OK even on cancel, so callers must read extra_submit to tell a
        // submit from a dismissal. The current text goes back either way.
        intent.putExtra("extra_submit", isSubmit);
        intent.putExtra("extra_spannable", EmojiconTextParser.toEmojiCodes(this, editText.getText()));
        // The comment id is returned only for a submitted reply, never for a cancel.
        if (isSubmit && isReplyMode)
            intent.putExtra("extra_commentId", commentId);
        setResult(RESULT_OK, intent);
        finish();
        // Must run right after finish to replace the default exit animation with a fade.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onClick(View v) {
        finishWithResult(true);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(editText);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(editText, emojicon);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (editText != null && textWatcher != null) {
            // Removes the watcher added in onCreate. The null checks cover an onCreate that
            // stopped before creating either object.
            editText.removeTextChangedListener(textWatcher);
        }
    }
}
