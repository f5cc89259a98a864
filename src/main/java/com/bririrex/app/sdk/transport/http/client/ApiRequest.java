package com.bririrex.app.sdk.transport.http.client;

import com.bririrex.app.sdk.transport.http.HttpRequest;

/**
 * 云端接口的 GET 请求
 */
public class ApiRequest extends HttpRequest {

    public ApiRequest(CharSequence url) {
        super(url, "GET");
    }

    public static ApiRequest create(CharSequence url) {
        return new ApiRequest(url);
    }

    public ApiRequest mediaType(String type) {
        contentType(type);
        return this;
    }
}
