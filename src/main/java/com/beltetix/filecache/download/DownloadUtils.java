/*
 * Static helpers for downloading and image loading: a shared AsyncTask executor, a URL check,
 * quiet closing, MD5 hex hashing, file-name extraction and a sleep that ignores interrupts. The
 * static block sets up the executor once when the class loads, and execute relies on it from
 * Honeycomb on.
 */
package com.beltetix.filecache.download;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import java.io.Closeable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadUtils {
    /**线程池*/
    public static Executor executor = null;
    static {
        // Below Honeycomb the executor stays null, and execute never reads it there. The new
        // rejection policy applies to every task on AsyncTask's shared pool: when the pool is
        // saturated, the oldest waiting task is dropped instead of an exception being thrown.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            executor = AsyncTask.THREAD_POOL_EXECUTOR;
            if (executor instanceof ThreadPoolExecutor) {
                ((ThreadPoolExecutor) executor).setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
            }
        }
    }

    /** 是否是HTTP地址 */
    public static boolean isUrl(String url) {
        if (TextUtils.isEmpty(url))
            return false;
        Pattern p = Pattern.compile("(http://|ftp://|https://|www)"
            + "[^\u4e00-\u9fa5\\s]*?\\.(com|net|cn|me|tw|fr)*?" + "[^\u4e00-\u9fa5\\s]*");
        Matcher m = p.matcher(url);
        return m.matches();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
            }
        }
    }
    public static String md5(String string) {
        // Null or empty input, and any hashing failure, return the input unchanged.
        if (string != null && !string.equals("")) {
            char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
                    'f' };
            try {
                MessageDigest digester = MessageDigest.getInstance("MD5");
                byte[] data = string.getBytes("UTF8");
                byte[] digest = digester.digest(data);
                StringBuffer hexString = new StringBuffer();
                for (int i = 0; i < digest.length; i++) {
                    // Masking with 0xff makes the byte unsigned before it is split into high and
                    // low nibbles; for example, byte -85 becomes 171, which gives 'a' then 'b'.
                    hexString.append(digits[(digest[i] & 0xff) / 16]);
                    hexString.append(digits[(digest[i] & 0xff) % 16]);
                }
                string = hexString.toString();
            } catch (NoSuchAlgorithmException ex) {
                // ignore
            } catch (Exception ex) {
                // ignore
            }
        }
        return string;
    }
    /**从网址获取文件名*/
    public static String getFileName(String url){
       String name = url;
        if (url == null) {
            name = "";
            return name;
        }
        int p = url.lastIndexOf('/');
        if (p != -1) {
            name = url.substring(p + 1, url.length());
        }
        return name;
    }

 //休眠指定毫秒数，忽略中断。
    public static void sleep(long sleep) {
        if (sleep > 0) {
            try {
                // An interrupt ends the sleep early and is swallowed, which clears the thread's
                // interrupt status; VNetworkImageView relies on this to cut a load delay short.
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
            }
        }
    }

    @SuppressLint("NewApi")
    public static void execute(AsyncTask task) {
        // From Honeycomb on, execute() runs tasks one at a time, so the shared pool is used
        // instead to run them concurrently.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(DownloadUtils.executor);
        }
    }
}
