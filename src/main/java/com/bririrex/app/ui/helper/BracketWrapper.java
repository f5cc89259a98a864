/*
 * Wraps a name in double square brackets, as a plain String or as a SpannableString of the same
 * text.
 */
package com.bririrex.app.ui.helper;

import android.text.SpannableString;

public class BracketWrapper {

    public static String wrapBrackets(String name) {
        return "[[" + name + "]]";
    }

    public static SpannableString wrapBracketsSpannable(String name) {
        return new SpannableString("[[" + name + "]]");
    }
}
