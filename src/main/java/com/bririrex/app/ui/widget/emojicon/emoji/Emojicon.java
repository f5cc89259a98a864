package com.bririrex.app.ui.widget.emojicon.emoji;

/** One emoji of the panel: its code point and the text it inserts. */
public class Emojicon {
    private final String emoji;

    public Emojicon(int codePoint) {
        emoji = new String(Character.toChars(codePoint));
    }

    public String getEmoji() {
        return emoji;
    }
}
