package com.bririrex.app.ui.widget.emojicon;

import android.content.Context;

/**
 * Turns emoji characters into the app's stored form, "[[decimal code point]]", which
 * StringUtils.parseEmojiCodes turns back. Other characters are kept.
 */
public class EmojiconTextParser {
    /** Whether a code point is an emoji: the symbol blocks U+2600..U+27BF and everything from U+1F000. */
    public static boolean isEmoji(int codePoint) {
        return (codePoint >= 0x2600 && codePoint <= 0x27BF) || codePoint >= 0x1F000;
    }

    public static String toEmojiCodes(Context context, CharSequence text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        String s = text.toString();
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            if (isEmoji(cp)) sb.append("[[").append(cp).append("]]");
            else sb.appendCodePoint(cp);
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    public static String parse(Context context, String text) {
        return toEmojiCodes(context, text);
    }
}
