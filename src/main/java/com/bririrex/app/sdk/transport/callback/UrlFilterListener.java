package com.bririrex.app.sdk.transport.callback;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/** 
 * URL地址过滤，并向其它监听器分发HTTP应答结果
 */
public abstract class UrlFilterListener {
    /** URL前缀集合，matchesUrlPrefix()以此匹配 */
    private Collection<String> urlPrefixes;
    private boolean enabled = true;

    
    public UrlFilterListener(Collection<String> urlPrefixes) {
        setUrlPrefixes(urlPrefixes);
    }

    public final void setUrlPrefixes(Collection<String> urlPrefixes) {
        // Copies the prefixes into a new set, so later changes to the caller's collection have no
        // effect and duplicates are dropped. A null argument gives an empty set.
        Collection<String> collection = new HashSet<String>();

        if (urlPrefixes != null) {
            collection.addAll(urlPrefixes);
        }

        this.urlPrefixes = collection;
    }

    /**
     * Returns false when disabled or when no prefixes are set. A null url throws once at least one
     * prefix is present. An empty prefix matches every url.
     */
    public final boolean matchesUrlPrefix(String url) {
        if (enabled) {
            for (String prefix : urlPrefixes) {
                if (url.startsWith(prefix)) {
                    return true;
                }
            }
        }

        return false;
    }

    /** 
     * 失败回调
     * @param errorNo 错误码
     * @param url 发送的url
     * @param strMsg 失败信息
     */
    public abstract void onFailure(int errorNo, String url, String strMsg);

    /** 
     * 成功回调
     * @param errorNo 错误码
     * @param url 发送的url
     * @param responseBody 应答内容
     * @param localPath 本地路径
     */
    public abstract void onSuccess(int errorNo, String url, String responseBody, String localPath);

    /**
     * 应答到达时回调
     * @param errorNo 错误码
     * @param url 发送的url
     * @param method 请求方法
     * @param contentLength 内容长度
     * @param urlConnection 连接对象
     */
    public abstract void onResponse(int errorNo, final String url, final String method, final int contentLength,
            final HttpURLConnection urlConnection);
}
