package com.beltetix.common.utils;

import com.beltetix.common.util.ValidateUtils;

/**
 * Masks account names shown to other users, in the "......" style used for phone numbers.
 */
public class MaskUtils {
    private static final String MASK = "......";

    public static boolean isValidEmail(String text) {
        return ValidateUtils.isEmail(text);
    }

    /**
     * Keeps up to three characters of an email's local part and its domain:
     * "abcdef@mail.com" gives "abc......@mail.com".
     */
    public static String maskText(String email) {
        int at = email.indexOf('@');
        String local = at < 0 ? email : email.substring(0, at);
        String domain = at < 0 ? "" : email.substring(at);
        return local.substring(0, Math.min(3, local.length())) + MASK + domain;
    }

    /**
     * Keeps the first three and the last two characters: "abcdefgh" gives "abc......gh". Texts of
     * five characters or fewer are masked whole.
     */
    public static String maskMiddle(String text) {
        if (text == null || text.length() <= 5) {
            return MASK;
        }
        return text.substring(0, 3) + MASK + text.substring(text.length() - 2);
    }
}
