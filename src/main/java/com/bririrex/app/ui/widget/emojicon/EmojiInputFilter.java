package com.bririrex.app.ui.widget.emojicon;

import android.text.InputFilter;
import android.text.Spanned;

/** Drops emoji characters from typed or pasted text. */
public class EmojiInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = null;
        for (int i = start; i < end; ) {
            int cp = Character.codePointAt(source, i);
            int n = Character.charCount(cp);
            if (EmojiconTextParser.isEmoji(cp)) {
                if (kept == null) kept = new StringBuilder(source.subSequence(start, i));
            } else if (kept != null) {
                kept.append(source, i, i + n);
            }
            i += n;
        }
        return kept;
    }
}
