/*
 * Asks the server for the boot-screen configuration, sending the connected device's model in a
 * JSON body, and downloads a file to a local path. fetchBootScreen reports its outcome through the
 * ValueHolder's second argument: 0 with the response body for HTTP 200, and -1 with null for any
 * other code or any exception.
 */
package com.bririrex.app.sdk.bz.bootscreen;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.transport.http2.HttpDownloader;
import com.bririrex.app.sdk.utils.Logger;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class AppBootScreenApi {

    public ValueHolder<String> fetchBootScreen() {
        HttpRequest request = HttpRequest.create(ServerUrls.bootScreenConfigUrl);
        request.setContentType("application/json");
        try {
            JSONObject jsonObject=new JSONObject();
            Device device = SdkCore.getInstance().deviceMgr.getCurConnectDev();
            // With no connected device, the model is sent as an empty string rather than left out.
            jsonObject.put("model", device == null?"":device.model);
            request.setBody(jsonObject.toString());
            int rsp = request.getResponseCode();
            String body = request.getBody();
            Logger.info("AppBootScreenNao",
                    String.format("url:%s|param:%s|rsp:%s|rbody:%s", ServerUrls.bootScreenConfigUrl,jsonObject.toString(),rsp,body));
            // Only 200 counts as success, so a 204 or a 500 yields null and -1 even when a body
            // came back.
            ValueHolder<String> result =
                    (rsp == HttpURLConnection.HTTP_OK) ? new ValueHolder<>(body, 0) : new ValueHolder<>(null, -1);
            return result;
        } catch (Exception e) {
            Logger.exception("AppBootScreenNao", e);
            // Any failure while building, sending or reading the request ends here with the same
            // null and -1 result as a non-200 reply.
            ValueHolder<String> result = new ValueHolder<>(null, -1);
            return result;
        }
    }

    public void downloadFile(String url, String filePath, TransferListener transferListener) {
        HttpDownloader httpDownloader = new HttpDownloader(true, 25);
        // The target file is built from filePath as given.
        File file = new File(filePath);
        try {
            // Exceptions from the download are caught and logged, so the caller hears of the
            // result only through transferListener.
            httpDownloader.download(url,file,transferListener,false);
        } catch (Exception e) {
            Logger.exception("AppBootScreenNao", e);
        }
    }

}
