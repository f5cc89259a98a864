package com.tencent.upload.network.b;

import com.tencent.upload.network.base.d;

/**
 * Stand-in under the shrunk name h: a network session of the Tencent upload SDK. o is the session
 * id and j() its log tag; a(request, status, message) records the error that ends a request.
 */
public class h {
    public int o;
    public d lastFailedRequest;
    public int lastSocketStatus;
    public String lastError;

    public String j() {
        return "UploadSession";
    }

    public void a(d request, int socketStatus, String message) {
        lastFailedRequest = request;
        lastSocketStatus = socketStatus;
        lastError = message;
    }
}
