/*
 * Text helpers for masking the middle of a string, testing for null or empty, and checking e-mail
 * address form with a regex.
 */
package com.beltetix.util.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    private static String[] reservedCodes = new String[]{"174", "179"};


    /**
     * 返回字符串掩码 ，明文字符串缩略
     */
    public static String maskText(String text) {
        return maskMiddle(text);
    }


    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * 保留明文字符串前1/4部分和后1/4部分数据，中间由"...."代替
     */
    public static String maskMiddle(String text) {
        // Null and strings of five characters or fewer come back unchanged; longer ones keep their
        // first and last quarters. For example, length 8 gives p1=2 and p2=6, so "abcdefgh"
        // becomes "ab....gh".
        if (text != null && text.length() > 5) {
            int p1 = text.length() / 4;
            int p2 = text.length() * 3 / 4;
            String prefix = text.substring(0, p1);
            String suffix = text.substring(p2, text.length());
            text = prefix + "...." + suffix;
        }
        return text;
    }

    /**
     * 验证一个字符串是否是一个邮件地址,本方法使用正则表达式来验证。
     */
    public static boolean isValidEmail(String email) {
        if (isEmpty(email)) {
            return false;
        } else {
            // 正则表达匹配邮件字符串
            String regex = "^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$";
            // The pattern is compiled again on every call.
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(email);

            return m.matches();
        }
    }


}
