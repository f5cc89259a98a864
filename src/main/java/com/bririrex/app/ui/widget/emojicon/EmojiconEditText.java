package com.bririrex.app.ui.widget.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.bririrex.app.sdk.utils.StringUtils;

/** EditText that is filled from, and read back in, the stored emoji form ("[[code]]"). */
public class EmojiconEditText extends EditText {
    public EmojiconEditText(Context context) {
        this(context, null);
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setString(String text) {
        setText(StringUtils.parseEmojiCodes(text));
    }

    public String getString() {
        return EmojiconTextParser.toEmojiCodes(getContext(), getText());
    }
}
