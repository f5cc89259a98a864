package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** Field for a phone country code such as "+86": an optional '+' then 1 to 4 digits. */
public class PhoneCodeEditText extends EditText {
    public PhoneCodeEditText(Context context) {
        this(context, null);
    }

    public PhoneCodeEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public PhoneCodeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The code's digits, without '+' and spaces. */
    private String digits() {
        String s = getText().toString().trim();
        return s.startsWith("+") ? s.substring(1).trim() : s;
    }

    public boolean isCodeValid() {
        return digits().matches("[0-9]{1,4}");
    }

    public boolean isValidCode() {
        return isCodeValid();
    }

    /** The code as digits only ("86"), or with its plus sign ("+86"). */
    public String getCountryCode(boolean digitsOnly) {
        return digitsOnly ? digits() : "+" + digits();
    }

    public String getPhoneCode(boolean digitsOnly) {
        return getCountryCode(digitsOnly);
    }
}
