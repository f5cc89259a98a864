/*
 * Computes MD5 digests as lowercase hexadecimal text for strings and files. md5Utf8 hashes the
 * UTF-8 bytes and falls back to its input on failure. md5 hashes bytes in the platform default
 * charset and returns null only when MD5 is unavailable. md5OfFile streams the file and returns
 * null when the file is missing or unreadable.
 */
package com.bririrex.app.sdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5加密辅助类
 */
public class Md5Utils {
    /** 失败或输入为空时返回原输入 */
    public static String md5Utf8(String input) {
        String reValue = input;
        if (input == null || input.equals(""))
            return reValue;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            char[] table = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

            byte[] result = digest.digest(input.getBytes("UTF8"));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < result.length; i++) {
                // Each byte becomes two hex digits, high nibble first: 0xAF is 175, and 175/16 =
                // 10 gives 'a' while 175%16 = 15 gives 'f'.
                sb.append(table[(result[i] & 0xff) / 16]);
                sb.append(table[(result[i] & 0xff) % 16]);
            }
            reValue = sb.toString();
        } catch (NoSuchAlgorithmException e) {
        } catch (Exception e) {
        }
        return reValue;
    }

    /** 读取文件得到md5值 */
    public static String md5OfFile(File f) {
        String result = null;
        if (f.exists()) {
            // 这里定义一个字节数组，该数组的长度是4096
            byte[] buffer = new byte[1024 * 4];
            MessageDigest md5 = null;
            FileInputStream fin = null;
            try {
                md5 = MessageDigest.getInstance("MD5");
                fin = new FileInputStream(f);
                // read是每次能读到的数据长度
                int read;
                while ((read = fin.read(buffer, 0, 1024 * 4)) != -1) {
                    md5.update(buffer, 0, read);
                }
                fin.close();
                // BigInteger with signum 1 treats the digest as positive, but toString(16) drops
                // leading zeros, so the loop pads the result to 32 digits; a digest starting with
                // 0x0f needs one '0'.
                result = new BigInteger(1, md5.digest()).toString(16);
                int len = result.length();
                for (int i = 0; i < 32 - len; i++) {
                    result = "0" + result;
                }
            } catch (Exception e) {
                Logger.exception("MD5Utils", e);
            } finally {
                IoUtils.closeQuietly(fin);
            }
        }
        return result;
    }

    /** MD5求密 */
    public static String md5(String string) {
        String result = null;
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return result;
        }
        md.update(string.getBytes());
        StringBuilder builder = new StringBuilder();
        for (byte b : md.digest()) {
            // Shifting and masking keep the high and low nibble of each signed byte, which gives
            // the same 32-digit form as md5Utf8.
            builder.append(Integer.toHexString((b >> 4) & 0xf));
            builder.append(Integer.toHexString((b >> 0) & 0xf));
        }
        result = builder.toString();
        return result;
    }
}
