package com.bririrex.app.ui.startup;

import android.text.method.ReplacementTransformationMethod;

/** Shows typed lower-case letters as upper case (plate, frame and engine numbers). */
public class MaskTransformationMethod extends ReplacementTransformationMethod {
    private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    @Override
    protected char[] getOriginal() {
        return LOWER;
    }

    @Override
    protected char[] getReplacement() {
        return UPPER;
    }
}
