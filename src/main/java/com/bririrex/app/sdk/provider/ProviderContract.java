package com.bririrex.app.sdk.provider;

import android.net.Uri;

/**
 * VYProvider的authority与基础Uri；各DAO在其后追加表路径。
 */
public class ProviderContract {
    public static final String AUTHORITY = "com.gazer.apps.camera.c05";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CONTENT_URI = BASE_URI;
    public static final Uri baseUri = BASE_URI;
    /** 根Uri：VYProvider.delete对这个实例不做任何删除 */
    public static final Uri ROOT_URI = BASE_URI;
}
