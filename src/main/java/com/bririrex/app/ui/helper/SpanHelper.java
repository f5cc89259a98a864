/*
 * Builds styled text from resource ids. It can produce an HTML font-tag string in a given colour,
 * or SpannableStrings whose text-appearance span, and optional background-colour span, cover the
 * whole text. Null text becomes empty for the HTML form and a single space for the spannable
 * forms.
 */
package com.bririrex.app.ui.helper;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.TextAppearanceSpan;

import com.bririrex.app.VApplication;

public class SpanHelper {
    public static Spanned buildHtmlText(CharSequence cs, int colorId) {
        Resources r = VApplication.getAppContext().getResources();
        // getColor returns an ARGB int. Its hex form is left-padded with zeros and cut to the last
        // 6 digits, which drops alpha: 0xFF00A0FF gives "ff00a0ff" and then "00a0ff", and 0xFF
        // gives "0000ff".
        int clRgbValue = r.getColor(colorId);
        String sData = Integer.toHexString(clRgbValue);
        sData = "00000000" + sData;
        sData = sData.substring(sData.length() - 6, sData.length());
        // The colour placeholder is replaced before "text". The text goes in unescaped, so any
        // markup in cs is parsed as HTML.
        return Html.fromHtml("<font color=\"colorvalue\">text</font>"
                .replace("colorvalue", "#" + sData)
                .replace("text", cs == null ? "" : cs));
    }

    public static Spanned buildColoredText(Context context, CharSequence cs, int colorId, int textAppearanceId) {
        // A null cs is replaced by one space, so the span range 0 to 1 below stays valid; an empty
        // cs gets a zero-length span.
        SpannableString ret = new SpannableString(cs != null ? cs : " ");
        Resources r = context.getResources();
        int color = r.getColor(colorId);
        ret.setSpan(new TextAppearanceSpan(context, textAppearanceId), 0, cs != null ? cs.length() : 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The colour is applied as a background, not as the text colour.
        ret.setSpan(new BackgroundColorSpan(color), 0, cs != null ? cs.length() : 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ret;
    }

    public static Spanned buildStyledText(Context context, CharSequence cs, int textAppearanceId) {
        SpannableString ret = new SpannableString(cs != null ? cs : " ");
        ret.setSpan(new TextAppearanceSpan(context, textAppearanceId), 0, cs != null ? cs.length() : 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ret;
    }
}
