/*
 * Static string helpers used across the app: emptiness and equality checks, size and number
 * formatting, and phone, URL, MAC and digit validation. They also cover MD5 hex digests, decoding
 * of emoji code-point markers and a remote text translation call. The methods are stateless and
 * share no fields; several build on isEmpty and matches, so much of the null handling comes from
 * those two. Formatting methods use DecimalFormat, which follows the default locale, or slice the
 * text form of a double. translate is the only method that does network I/O and reads shared
 * configuration, and it returns an empty string on any failure.
 */
package com.bririrex.app.sdk.utils;

import android.text.SpannableStringBuilder;

import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.transport.http.HttpRequest;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class StringUtils
{

    /**
     * Only null and zero-length count as empty; a string of spaces is not empty, and the literal
     * text "null" is handled separately by nullToEmpty.
     */
    public static boolean isEmpty(String str)
    {
        return null == str || str.length() == 0;
    }

    /**
     * Returns false whenever either argument is null, so two nulls are not equal here;
     * isEqualOrBothEmpty is the variant that treats null and "" as matching.
     */
    public static boolean isEqual(String str1, String str2)
    {
        boolean result = false;
        if (null != str1 && null != str2)
        {
            result = str1.equals(str2);
        }
        return result;
    }

    /**
     * 格式化存储文件大小
     */
    public static String formatMegabytes(double mega)
    {
        String ms = "";
        // Zero and negative sizes fall to the else branch and yield the fixed "0.00M".
        if (!(mega <= 0))
        {
            // 0--1M
            if (mega < 1)
            {
                // The "#0.00" pattern keeps a leading zero below one, so 0.5 becomes "0.50M"; for
                // larger values "#.00" gives e.g. 12.5 as "12.50M". The decimal separator comes
                // from the default locale.
                DecimalFormat format = new DecimalFormat("#0.00");
                ms = format.format(mega) + "M";
            }
            else
            {
                DecimalFormat format = new DecimalFormat("#.00");
                ms = format.format(mega) + "M";
            }
        }
        else
        {
            ms = "0.00M";
        }
        return ms;
    }

    /**
     * 格式化存储空间或视频文件大小
     */
    public static String formatStorage(double mega)
    {
        String storage = null;
        // Values are truncated, not rounded: 512.7 gives "512M", and 2560 gives 2560/1024 = 2.5,
        // cut to "2G". Values of 1024*1024 or more are returned as the raw double text followed by
        // "MB".
        if (mega < 1024)
        {
            int m = ((Double) mega).intValue();
            storage = String.valueOf(m + "M");
        }
        else if (mega < 1024 * 1024)
        {
            double x = mega / 1024;
            int m = ((Double) x).intValue();
            storage = String.valueOf(m + "G");
        }
        else
        {
            storage = (mega) + "MB";
        }
        return storage;
    }

    /**
     * 比较号码是否相同(以中国为主)
     */
    public static boolean isSameRegionNumber(String phoneNumber1, String phoneNumber2)
    {
        // Each number may be written as "code-number"; the part before the first dash is the
        // region code and the part after it is the number, and any further parts are ignored.
        boolean result = false;
        // isNull
        if (null == phoneNumber1 || null == phoneNumber2)
        {
            result = false;
        }
        else
        {
            String number1 = phoneNumber1;
            String code1 = "";
            // contain '-'
            if (phoneNumber1.contains("-"))
            {
                String[] pn1 = phoneNumber1.split("-");
                if (pn1.length > 1)
                {
                    code1 = pn1[0];
                    number1 = pn1[1];
                }
                else
                {
                    // Input like "123-" splits into a single element because trailing empty
                    // strings are dropped, so both the code and the number become empty.
                    code1 = "";
                    number1 = "";
                }
            }
            // A missing code and the text "null" are both treated as no code.
            if (StringUtils.isEmpty(code1) || "null".equals(code1))
            {
                code1 = "";
            }

            String number2 = phoneNumber2;
            String code2 = "";
            // contain '-'
            if (phoneNumber2.contains("-"))
            {
                String[] pn2 = phoneNumber2.split("-");
                if (pn2.length > 1)
                {
                    code2 = pn2[0];
                    number2 = pn2[1];
                }
                else
                {
                    code2 = "";
                    number2 = "";
                }
            }
            if (StringUtils.isEmpty(code2) || "null".equals(code2))
            {
                code2 = "";
            }

            // equals code
            if (code1.equals(code2))
            {
                // Equal codes, including two empty ones, reduce the check to comparing the
                // numbers.
                result = number1.equals(number2);
            }
            // not equals code
            else
            {
                // Example: "86-12345" against "12345" has codes "86" and "", so the empty code
                // acts as a wildcard and the numbers match, giving true; "86-12345" against
                // "852-12345" gives false because both codes are present and differ.
                if (!StringUtils.isEmpty(code1) && !StringUtils.isEmpty(code2))
                {
                    result = false;
                }
                else
                {
                    result = number1.equals(number2);
                }
            }
        }

        return result;
    }

    /**
     * 判断给定的号码是否为固定电话
     */
    public static boolean isLandline(String phone)
    {
        // Requires a leading 0 and an area code of 10, of 2 followed by 0-5, 7, 8 or 9, or of any
        // three digits, then 7 or 8 more digits with nothing else; phone must not be null because
        // matches hands it straight to Pattern.matcher.
        String partten = "^0(10|2[0-5789]|\\d{3})\\d{7,8}$";
        return matches(phone, partten);
    }

    /**
     * 判断给定的号码是否为手机号码
     */
    public static boolean isMobile(String phone)
    {
        boolean result = false;
        // The length test rejects null and short input before matching; the pattern then needs
        // exactly 11 digits starting with 1, so longer strings fail too.
        if (null == phone || phone.length() < 11)
        {
            result = false;
        }
        else
        {
            String partten = "^1\\d{10}$";
            result = matches(phone, partten);
        }
        return result;
    }

    /**
     * Compiles the regex on every call and matches the whole string, not a substring.
     */
    public static boolean matches(String str, String regex)
    {
        return Pattern.compile(regex).matcher(str).matches();
    }

    public static boolean isEqualOrBothEmpty(String s1, String s2)
    {
        // The first two clauses reject the cases where exactly one side is empty; the last returns
        // true when both are empty or null, and it only reaches s1.equals once s1 is known to be
        // non-empty.
        return !(isEmpty(s1) && !isEmpty(s2)) && !(!isEmpty(s1) && isEmpty(s2))
                && (isEmpty(s1) && isEmpty(s2) || s1.equals(s2));
    }

    public static boolean isAsciiPrintable(String str)
    {
        if (str == null)
        {
            return false;
        }
        return Pattern.compile("[ -\u007e]*").matcher(str).matches();
    }

    public static boolean isUrl(String text)
    {
        boolean result = false;
        if (isEmpty(text))
        {
            result = false;
        }
        else
        {
            // The whole text must match: a scheme or "www", a lazy run of characters that are
            // neither whitespace nor in the given Chinese character range, a dot and one of the
            // six listed endings, then more such characters; a URL followed by a space and more
            // words therefore fails.
            String regEx = "(http://|ftp://|https://|www)[^一-龥\\s]*?\\.(com|net|cn|me|tw|fr)[^一-龥\\s]*";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(text);
            result = m.matches();
        }
        return result;
    }

    public static boolean isNumeric(String str)
    {
        boolean result = true;
        if (null == str || str.length() == 0)
        {
            result = false;
        }
        else
        {
            // a sign is only allowed as the first character of a longer string
            if (str.contains("-") && !((str.length() != 1) && 0 == str.lastIndexOf("-")))
            {
                // Checking that lastIndexOf is 0 means the sign appears once and only at the
                // start: "-12" passes, "-" and "1-2" fail, and "-+5" fails on the plus check.
                result = false;
            }
            else if (str.contains("+") && !((str.length() != 1) && 0 == str.lastIndexOf("+")))
            {
                result = false;
            }
            else
            {
                // Only digits and the two signs are allowed, so decimal points and spaces make the
                // result false.
                for (int i = 0; i < str.length(); i++)
                {
                    if (!"+-1234567890".contains(String.valueOf(str.charAt(i))))
                    {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 格式化存储空间或视频文件大小
     */
    public static String formatFileSize(double file_size)
    {
        String storage = null;
        // Values below 1024*1024 are divided once and labelled "MB", larger ones are divided twice
        // and labelled "G". Appending "000" ensures at least two characters follow the decimal
        // point before the cut: 1536 gives "1.5000", cut to "1.50MB".
        if (file_size < 1024 * 1024)
        {
            String tmp = (file_size / 1024) + "000";
            storage = tmp.subSequence(0, tmp.indexOf(".") + 3) + "MB";
        }
        else
        {
            float m = ((float) file_size / 1024f / 1024f);
            String tmp = m + "000";
            // len counts the integer digits, so the cut keeps them plus the point and two
            // decimals: 3145728 gives m = 3.0, then "3.0000", then 4 characters, "3.00G".
            int len = (((int) m) + "").length();
            storage = tmp.substring(0, len + 3) + "G";
        }
        return storage;
    }

    /**
     * 去除换行符,空格符,制表符
     */
    public static String removeWhitespace(String str)
    {
        String dest = "";
        if (str != null)
        {
            // \\s already covers tab, CR and LF, so every whitespace character anywhere is
            // removed, not just at the ends; null input returns "".
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    public static String trimQuotes(String t)
    {
        String trimmed = "";
        if (isEmpty(t))
        {
            trimmed = "";
        }
        else
        {
            // 如果是双引号开头
            if (t.startsWith("\"") && t.length() > 2)
            {
                // Strips the first and last characters without checking that the last one is a
                // quote: "\"ab\"" becomes "ab". A bare "\"\"" has length 2 and is returned
                // unchanged.
                trimmed = t.substring(1, t.length() - 1);
            }
            else
            {
                trimmed = t;
            }
        }
        return trimmed;
    }

    public static String nullToEmpty(String str)
    {
        // The literal text "null", in any letter case, also maps to "".
        if (isEmpty(str) || str.equalsIgnoreCase("null"))
        {
            return "";
        }
        return str;
    }

    public static String md5(String string)
    {
        byte[] hash;
        try
        {
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // where that default differs.
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide MD5, so this null return is not expected in
            // practice.
            return null;
        }

        StringBuilder hex = new StringBuilder();
        for (byte b : hash)
        {
            // Each byte yields two hex digits, high nibble first; the 0x0f mask removes sign
            // extension from negative bytes and keeps leading zeros, so the result is always 32
            // lowercase characters.
            int i = (b >> 4) & 0x0f; // left
            hex.append(Integer.toHexString(i));
            i = (b >> 0) & 0x0f; // right
            hex.append(Integer.toHexString(i));

        }
        return hex.toString();
    }

    /**
     * 解析去掉unicode码串([[code]])
     */
    public static SpannableStringBuilder parseEmojiCodes(String unicodeSpan)
    {
        // Decodes markers of the form [[decimal code point]] into the character they name and
        // copies all other text one char at a time.
        SpannableStringBuilder msg = new SpannableStringBuilder();

        if (!StringUtils.isEmpty(unicodeSpan))
        {
            int i = 0;
            int length = unicodeSpan.length();
            while (i < length)
            {
                boolean matched = false;
                // A third '[' is excluded, so a run like "[[[" is copied literally instead of
                // starting a code.
                if (i + 2 < length && unicodeSpan.charAt(i) == '[' && unicodeSpan.charAt(i + 1) == '['
                        && unicodeSpan.charAt(i + 2) != '[')
                {
                    // Only the first "]]" after the opening is examined; the loop breaks there
                    // whether or not the contents parse.
                    for (int j = i + 2; j < length; j++)
                    {
                        if (j + 1 < length && unicodeSpan.charAt(j) == ']' && unicodeSpan.charAt(j + 1) == ']')
                        {
                            try
                            {
                                String codeStr = unicodeSpan.substring(i + 2, j);
                                int code = Integer.parseInt(codeStr);

                                // Example: "a[[65]]b" yields "aAb". Non-numeric contents fail
                                // Integer.parseInt and an out-of-range number fails
                                // Character.toChars; both are caught, so matched stays false.
                                msg.append(String.valueOf(Character.toChars(code)));
                                matched = true;
                                i = j + 2;
                            }
                            catch (Exception e)
                            {
                                // not a code point: the text is kept as is
                            }
                            break;
                        }
                    }
                }

                // When nothing was decoded, only the current char is copied and scanning resumes
                // at i+1, so an unparsable marker is kept verbatim.
                if (!matched)
                {
                    msg.append(unicodeSpan.charAt(i));
                    i++;
                }
            }
        }
        return msg;
    }

    /**
     * 是否包含不合法字符
     */
    public static boolean hasValidChars(String msg)
    {
        // Returns true as soon as one character fails isValidXmlChar, so true means a disallowed
        // character was found; msg must not be null.
        boolean yes = false;
        int len = msg.length();
        for (int count = 0; count < len; count++)
        {
            if (!isValidXmlChar(msg.charAt(count)))
            {
                yes = true;
                break;
            }
        }
        return yes;
    }

    private static boolean isValidXmlChar(char paramChar)
    {
        // Accepts tab, LF, CR, U+0020 to U+D7FF and U+E000 to U+FFFD; NUL, other control
        // characters, surrogate halves and U+FFFE/U+FFFF are rejected.
        return ((paramChar == '\t') || (paramChar == '\n') || (paramChar == '\r')
                || ((paramChar >= ' ') && (paramChar <= 55295)) || ((paramChar >= 57344) && (paramChar <= 65533)) || ((paramChar >= 65536) && (paramChar <= 1114111)));
    }

    public static String translate(String s, String from, String to)
    {
        try
        {
            // Empty input returns "" without any network call.
            if (StringUtils.isEmpty(s))
            {
                return "";
            }
            s = s.replace(System.getProperty("line.seperator", "\n"), "");
            // The salt is the text's hash code, and the sign is the UTF-8 MD5 of app id, text,
            // salt and secret concatenated in that order.
            String salt = String.valueOf(s.hashCode());
            String sign = Md5Utils.md5Utf8(ServerUrls.APP_ID + s + salt + ServerUrls.APP_SECRET);
            Map<String, String> params = new HashMap<String, String>();
            params.put("q", URLEncoder.encode(s, "UTF-8"));
            params.put("from", from);
            params.put("to", to);
            params.put("appid", ServerUrls.APP_ID);
            params.put("salt", salt);
            params.put("sign", sign);
            HttpRequest request = HttpRequest.get(
                    HttpRequest.appendParams("http://api.fanyi.baidu.com/api/trans/vip/translate", params));
            int statusCode = request.getStatusCode();
            // A non-2xx status, an empty trans_result array, malformed JSON or any exception all
            // end in "", so callers cannot tell a failure from an empty translation; only the
            // first result's "dst" is returned.
            if (statusCode >= 200 && statusCode < 300)
            {
                String resp = request.getBody();
                JSONObject json = new JSONObject(resp);
                JSONArray arrT = json.getJSONArray("trans_result");
                if (arrT.length() > 0)
                {
                    return arrT.getJSONObject(0).getString("dst");
                }
            }

        }
        catch (Exception e)
        {
            Logger.error("translateStr", e);
        }

        return "";
    }

    /**
     * 以字符串xx:xx:xx:xx:xx:xx返回mac地址
     */
    public static String formatMacAddress(String source)
    {
        // Null input yields the all-zero address.
        if (source == null)
        {
            return "00:00:00:00:00:00";
        }

        // 再次格式话mac
        String str = FileUtils.normalizeMac(source) + FileUtils.normalizeMac("00:00:00:00:00:00");
        // Appending a normalized zero address pads short input, so the loop has enough characters
        // to fill the 17 positions.
        StringBuffer s = new StringBuffer();
        char tmpChars[] = str.toCharArray();
        for (int i = 0; i < tmpChars.length; i++)
        {
            // 最多只有17个字符
            if (s.length() == "00:00:00:00:00:00".length())
            {
                break;
            }
            // insert ':' before every second character
            if (s.length() != 0 && i % 2 == 0)
            {
                // Pairs of characters are separated this way, so twelve characters plus five
                // colons reach the 17-character cap checked above, and any extra padding is
                // ignored.
                s.append(":");
            }
            s.append(tmpChars[i]);
        }
        return s.toString();
    }

    /**
     * 判断是否mac地址
     */
    public static boolean isMacAddress(String mac)
    {
        String pat = "1234567890abcdefABCDEF";
        boolean matchResult = false;
        int length = 12;
        // Accepts exactly 12 hex digits in either case with no separators, so a colon-formatted
        // address returns false.
        if (null != mac && mac.length() == length)
        {
            matchResult = true;
            for (char c : mac.toCharArray())
            {
                if (!pat.contains(String.valueOf(c)))
                {
                    matchResult = false;
                    break;
                }
            }
        }
        return matchResult;
    }

    /**
     * Random alphanumeric string of the given length followed by the current time in millis.
     */
    public static String randomString(int count)
    {
        String strPool = "qwertyuiopasdfghjklzxcvbnm1234567890QWERTYUIOPASDFGHJKLZXCVBNM";
        int strLen = strPool.length();
        Random random = new Random();
        StringBuilder idBuilder = new StringBuilder();
        // A count of zero or less adds no random characters and returns only the current time in
        // milliseconds; a new Random is created on every call.
        for (int i = 0; i < count; i++)
        {
            int index = random.nextInt(strLen);
            idBuilder.append(strPool.charAt(index));
        }
        return idBuilder.toString() + System.currentTimeMillis();
    }

    /**
     * 字符串排序
     * 
     * @param stringArr
     *            待排序的字符串数组
     * @param isAsc
     *            是否按升序排列
     */
    public static void sortStrings(final List<String> stringArr, final boolean isAsc)
    {
        // Sorts the list in place; a null element raises a NullPointerException in compareTo.
        Collections.sort(stringArr, new Comparator<Object>()
        {

            @Override
            public int compare(Object o1, Object o2)
            {
                return compareStrings((String) o1, (String) o2);
            }

            // Maps the sign of compareTo to plus or minus one and flips it for descending order;
            // equal strings keep their relative order because Collections.sort is stable.
            public int compareStrings(String str1, String str2)
            {
                int result = 0;
                if (str1.compareTo(str2) > 0)
                {
                    if (isAsc)
                    {
                        result = 1;
                    }
                    else
                    {
                        result = -1;
                    }

                }
                else if (str1.compareTo(str2) < 0)
                {
                    if (isAsc)
                    {
                        result = -1;
                    }
                    else
                    {
                        result = 1;
                    }

                }
                else
                {
                    result = 0;
                }

                return result;
            }
        });
    }

    /**
     * 保留一位小数点
     */
    public static String formatOneDecimal(double value)
    {
        // Rounds with DecimalFormat's default half-even mode, e.g. 3.14159 gives "3.1"; the
        // decimal separator follows the default locale.
        DecimalFormat format = new DecimalFormat("#0.0");
        return format.format(value);
    }

    public static String cleanAndTruncate(String text, int len)
    {
        String resultStr = "";

        // Removes the listed ASCII and full-width punctuation and the ASCII space, then trims;
        // text must not be null.
        Pattern pattern = Pattern
                .compile("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？ ]");
        Matcher matcher = pattern.matcher(text);
        resultStr = matcher.replaceAll(""); // 将非法字符移除
        resultStr = resultStr.trim();

        // A len of zero or less disables truncation; otherwise the cleaned text is cut to its
        // first len chars.
        if (!isEmpty(resultStr) && resultStr.length() > len && len > 0)
        {
            resultStr = resultStr.substring(0, len);
        }

        return resultStr;
    }

    public static String join(String[] values)
    {
        String joinedValue = "";
        if (null != values && values.length != 0)
        {
            // Elements are joined with a bare comma and no spaces; a null element is written as
            // "null", and a null or empty array gives "".
            joinedValue = joinedValue + values[0];
            for (int i = 1; i < values.length; i++)
            {
                joinedValue = joinedValue + "," + values[i];
            }
        }
        return joinedValue;
    }

    /**
     * 判断是否是数字
     * 
     * @param cs
     *            the String to check, may be null
     * @return {@code true} if only contains digits, and is non-null
     */
    public static boolean isDigits(final String cs)
    {
        if (isEmpty(cs))
        {
            return false;
        }
        final int sz = cs.length();
        for (int i = sz; --i >= 0;)
        {
            // Character.isDigit also accepts digits from other scripts, so this is wider than an
            // ASCII digit check and rejects signs.
            if (!Character.isDigit(cs.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

    /** 网络地址（http/https/rtsp/rtmp） */
    public static boolean isNetworkUrl(String url) {
        if (isEmpty(url)) return false;
        String u = url.toLowerCase(java.util.Locale.US);
        return u.startsWith("http://") || u.startsWith("https://") || u.startsWith("rtsp://") || u.startsWith("rtmp://");
    }
}
