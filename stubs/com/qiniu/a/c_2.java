package com.qiniu.a;

import org.json.JSONObject;

/**
 * Stand-in under the shrunk name com.qiniu.a.c_2 (the old Qiniu SDK's JSON result callback):
 * a(long, long) progress in bytes, a(JSONObject) the server's answer, a(Exception) a failure.
 * com.qiniu.b.a_2 feeds it from the real Qiniu Android SDK.
 */
public abstract class c_2 {
    public abstract void a(long current, long total);

    public abstract void a(JSONObject response);

    public abstract void a(Exception e);
}
