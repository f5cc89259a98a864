/*
 * Holds an upload token together with its download path prefix and an expiry time.
 */
package com.beltetix.transfer;

import android.text.TextUtils;

public class QiniuToken {
    public String token;
    public long expiresTime = Long.MAX_VALUE;
    public String downPrePath;

    public QiniuToken(String token, String downPrePath) {
        this.token = token;
        this.downPrePath = downPrePath;
    }

    /**
     * Valid only while both strings are non-empty and expiresTime is not earlier than now. Since
     * expiresTime defaults to Long.MAX_VALUE, a token never expires unless a caller sets it.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(token) && !TextUtils.isEmpty(downPrePath) && expiresTime >= System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "VTokenQiniu [token=" + token +
                ", downPrePath=" + downPrePath +
                ", expiresTime=" + expiresTime +
                "]";
    }
}
