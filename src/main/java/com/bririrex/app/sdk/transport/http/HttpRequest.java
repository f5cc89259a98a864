package com.bririrex.app.sdk.transport.http;

import com.bririrex.app.sdk.transport.callback.UrlFilterListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP 请求：连接在第一次读写时建立，send 写请求体，code()/body() 取应答。
 * 通过 addUrlFilter/addUrlListener 注册的监听器按 URL 前缀收到每个请求的开始
 * （onFailure(序号, url, 方法)）、应答码（onResponse）和应答体（onSuccess）。
 * 连不上服务器（网络错误）时不抛出：应答码为 -1、应答体为空，调用方按失败的请求处理。
 */
public class HttpRequest {
    private static final List<UrlFilterListener> listeners = new CopyOnWriteArrayList<UrlFilterListener>();
    private static final AtomicInteger counter = new AtomicInteger();

    private final String url;
    private final String method;
    private final int index;
    private HttpURLConnection connection;
    private OutputStream output;
    private int code = -1;
    private String body;
    /** 连接或读写失败：不再连接，code() 为 -1，body() 为空 */
    private boolean unanswered;

    public HttpRequest(CharSequence url, String method) {
        this.url = url.toString();
        this.method = method;
        this.index = counter.incrementAndGet();
        try {
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            connection.setRequestMethod(method);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        for (UrlFilterListener l : listeners) {
            if (l.matchesUrlPrefix(this.url)) {
                l.onFailure(index, this.url, method);
            }
        }
    }

    public static HttpRequest get(CharSequence url) {
        return new HttpRequest(url, "GET");
    }

    public static HttpRequest post(CharSequence url) {
        return new HttpRequest(url, "POST");
    }

    public static HttpRequest create(CharSequence url) {
        return post(url);
    }

    public static HttpRequest put(CharSequence url) {
        return new HttpRequest(url, "PUT");
    }

    public static HttpRequest delete(CharSequence url) {
        return new HttpRequest(url, "DELETE");
    }

    /** 把参数以 url 编码追加到地址后 */
    public static String append(CharSequence url, Map<?, ?> params) {
        StringBuilder sb = new StringBuilder(url);
        if (params == null || params.isEmpty()) {
            return sb.toString();
        }
        sb.append(sb.indexOf("?") < 0 ? '?' : '&');
        encode(sb, params);
        return sb.toString();
    }

    public static String appendParams(CharSequence url, Map<?, ?> params) {
        return append(url, params);
    }

    private static void encode(StringBuilder sb, Map<?, ?> params) {
        boolean first = true;
        for (Map.Entry<?, ?> e : params.entrySet()) {
            if (!first) {
                sb.append('&');
            }
            first = false;
            try {
                sb.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    public static void addUrlFilter(UrlFilterListener l) {
        listeners.add(l);
    }

    public static void addUrlListener(UrlFilterListener l) {
        listeners.add(l);
    }

    public HttpRequest header(String name, String value) {
        connection.setRequestProperty(name, value);
        return this;
    }

    public HttpRequest setHeader(String name, String value) {
        return header(name, value);
    }

    public HttpRequest contentType(String type) {
        return header("Content-Type", type);
    }

    public HttpRequest setContentType(String type) {
        return contentType(type);
    }

    public HttpRequest timeout(int millis) {
        connection.setConnectTimeout(millis);
        connection.setReadTimeout(millis);
        return this;
    }

    /** 写请求体（可多次写） */
    public HttpRequest send(CharSequence data) {
        try {
            if (output == null && !unanswered) {
                connection.setDoOutput(true);
                output = connection.getOutputStream();
            }
            if (output != null) {
                output.write(data.toString().getBytes("UTF-8"));
            }
        } catch (IOException e) {
            unanswered = true;
        }
        return this;
    }

    public HttpRequest sendData(CharSequence data) {
        return send(data);
    }

    public HttpRequest setBody(CharSequence data) {
        return send(data);
    }

    /** 以 application/x-www-form-urlencoded 写表单 */
    public HttpRequest form(Map<?, ?> values) {
        StringBuilder sb = new StringBuilder();
        encode(sb, values);
        return send(sb);
    }

    public int code() {
        if (code == -1 && !unanswered) {
            try {
                if (output != null) {
                    output.close();
                }
                code = connection.getResponseCode();
            } catch (IOException e) {
                unanswered = true;
            }
            for (UrlFilterListener l : listeners) {
                if (l.matchesUrlPrefix(url)) {
                    l.onResponse(index, url, method, code, connection);
                }
            }
        }
        return code;
    }

    public int getResponseCode() {
        return code();
    }

    public int getStatusCode() {
        return code();
    }

    public String responseHeader(String name) {
        code();
        return unanswered ? null : connection.getHeaderField(name);
    }

    /** 应答体；错误应答读错误流 */
    public String body() {
        if (body == null) {
            int c = code();
            try {
                InputStream in = unanswered ? null : c < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        bytes.write(buf, 0, n);
                    }
                    in.close();
                }
                body = bytes.toString("UTF-8");
            } catch (IOException e) {
                unanswered = true;
                body = "";
            }
            for (UrlFilterListener l : listeners) {
                if (l.matchesUrlPrefix(url)) {
                    l.onSuccess(index, url, method, body);
                }
            }
        }
        return body;
    }

    public String getBody() {
        return body();
    }
}
