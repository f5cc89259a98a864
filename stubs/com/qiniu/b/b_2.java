package com.qiniu.b;

import java.util.Map;

/**
 * Stand-in under the shrunk name com.qiniu.b.b_2 (the old Qiniu SDK's put extras): a holds the
 * custom "x:" parameters that com.qiniu.b.a_2 hands to the real SDK's UploadOptions.
 */
public class b_2 {
    public Map<String, String> a;
}
