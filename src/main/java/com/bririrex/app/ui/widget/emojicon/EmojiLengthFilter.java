package com.bririrex.app.ui.widget.emojicon;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * Limits text to maxLength characters, counting each emoji (a surrogate pair included) as one.
 * Input that does not fit is cut at a whole character.
 */
public class EmojiLengthFilter implements InputFilter {
    private final Context context;
    private final int maxLength;

    public EmojiLengthFilter(Context context, int maxLength) {
        this.context = context;
        this.maxLength = maxLength;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int kept = Character.codePointCount(dest, 0, dest.length()) - Character.codePointCount(dest, dstart, dend);
        int room = maxLength - kept;
        int incoming = Character.codePointCount(source, start, end);
        if (incoming <= room) return null;
        if (room <= 0) return "";
        return source.subSequence(start, Character.offsetByCodePoints(source, start, room));
    }
}
