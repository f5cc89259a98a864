package com.beltetix.common.util;

import java.util.regex.Pattern;

/**
 * Input format checks.
 */
public class ValidateUtils {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    /** A null or blank text is not an email. */
    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text.trim()).matches();
    }
}
