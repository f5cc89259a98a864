package com.bririrex.app.ui.widget.emojicon;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bririrex.app.sdk.utils.StringUtils;

/** TextView for text in the stored emoji form: "[[code]]" markers show as the emoji. */
public class EmojiconTextView extends TextView {
    public EmojiconTextView(Context context) {
        this(context, null);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setString(String text) {
        setText(StringUtils.parseEmojiCodes(text));
    }

    /** Shows the parts one after another; plain strings are decoded, styled parts kept as they are. */
    public void setStrings(CharSequence... parts) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (CharSequence part : parts) {
            if (part instanceof String) sb.append(StringUtils.parseEmojiCodes((String) part));
            else if (part != null) sb.append(part);
        }
        setText(sb);
    }
}
