/*
 * Validates ID card numbers and card numbers by their checksums. isValidIdCard accepts 15- or
 * 18-character numbers whose embedded birth date parses strictly. For 18 characters it also
 * compares the last one with a mod-11 check digit computed from the first 17 digits using the
 * static weights. isValidIdCard refills those weights on every call. isValidLuhn applies the Luhn
 * sum to strings of at least 16 digits.
 */
package com.bririrex.app.ui.helper;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FormValidator {

    /** 加权因子 */
    private static byte[] weights = new byte[17];

    /** 检验码对照表 */
    private static final String[] VERIFY_CODES = {"1", "0", "X", "9", "8", "7",
            "6", "5", "4", "3", "2"};

    /**
     * 初始化加权因子
     */
    private static void initWeights() {
        // 加权因子
        for (int i = 0; i < weights.length; i++) {
            // Weight is 2^(17-i) mod 11: i = 0 gives 131072 mod 11 = 7, and i = 16 gives 2.
            weights[i] = (byte) (Math.pow(2, (weights.length - i)) % 11);
        }
    }

    /**
     * 计算校验码
     * @param idStr 待传入校验的18位身份证字符串号码
     * @return 验证码
     */
    private static String computeCheckDigit(String idStr) {
        int num = 0;
        for (int i = 0; i < weights.length; i++) {
            // The first 17 characters must be digits; otherwise no check digit matches.
            int digit = Character.digit(idStr.charAt(i), 10);
            if (digit < 0) {
                return "";
            }
            num += digit * weights[i];
        }
        // The sum mod 11 indexes the table, e.g. a remainder of 2 gives "X".
        byte verifyCodeIndex = (byte) (num % 11);
        return VERIFY_CODES[verifyCodeIndex];
    }

    /**
     * 校验工具：{@link #isValidIdCard(String)}
     * @param idCard 身份证字符串号码
     */
    private static boolean hasValidLength(String idCard) {
        return idCard.length() == 15 || idCard.length() == 18;
    }

    /**
     * 取出身份证号码中的出生日期
     * @param idCard 身份证字符串号码
     * @param has18Length 是否是18位长度的号码
     * @return 8位的生日
     */
    private static String extractBirthDate(String idCard, boolean has18Length) {
        // A 15-digit number stores a six-digit yymmdd date, so "800101" becomes "19800101".
        String birthTempDate = has18Length
                ? idCard.substring(6, 14)
                : "19" + idCard.substring(6, 12);
        return birthTempDate;
    }


    /**
     * 校验工具：{@link #isValidIdCard(String)}
     * @param birthday 校验字符串号码的生日
     */
    private static boolean isValidBirthDate(String birthday) {
        String separator = "-";
        String newBirthday =
                birthday.substring(0, 4) + separator + birthday.substring(4, 6) + separator +
                        birthday.substring(6, 8);

        SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyy" + separator + "MM" + separator + "dd", GlobalConfig.locale);
        // Strict parsing rejects impossible dates such as 1980-02-30 instead of rolling them into
        // March.
        dateFormat.setLenient(false);
        try {
            Date birthdate = dateFormat.parse(newBirthday);
            return birthdate != null;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * 验证身份证是否合法
     */
    public static boolean isValidIdCard(String idCard) {
        initWeights();
        boolean has18Length = idCard.length() == 18;
        // Length is checked first so the substrings taken later stay in range. The comparison is
        // case-sensitive, so a lowercase x does not match "X".
        boolean isValid = hasValidLength(idCard)
                && isValidBirthDate(extractBirthDate(idCard, has18Length))
                && (!has18Length || computeCheckDigit(idCard)
                .equals(idCard.substring(idCard.length() - 1, idCard.length())));
        return isValid;
    }

    /**
     * Luhn算法验证信用卡
     * @param cardNo 待传入校验的字符编号
     */
    public static boolean isValidLuhn(String cardNo) {
        int num = 0;
        if (cardNo.length() < 16) {
            return false;
        }
        // Reversing puts the rightmost digit at index 0, so digits at odd indices are the ones
        // doubled.
        String tmpstr = new StringBuffer(cardNo).reverse().toString();
        for (int i = 0; i < tmpstr.length(); i++) {
            try {
                int k = Integer.parseInt(tmpstr.substring(i, i + 1));
                if (i % 2 != 0) {
                    k *= 2;
                    // A doubled digit over 9 loses 9, which equals the sum of its two digits: 7
                    // doubles to 14, then 5.
                    if (k >= 10) {
                        k = k - 9;
                    }
                }
                num += k;
            } catch (Exception ex) {
                Logger.e("IdentifyUtils", ex.getMessage());
                return false;
            }
        }
        return (num % 10) == 0;
    }
}
