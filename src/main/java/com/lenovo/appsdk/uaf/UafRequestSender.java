/*
 * Wraps a UAF request into an operation intent and hands it to UafOperationHandler, returning that
 * handler's result. Channel bindings are always sent with all four entries null.
 */
package com.lenovo.appsdk.uaf;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lenovo.appsdk.UafResult;
import com.lenovo.fido.framework.UAFMessage;
import com.lenovo.fido.framework.UafIntentType;
import com.lenovo.fido.framework.UafOperationHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UafRequestSender {
    public UafResult sendRequest(Context context, String request) {
        Intent intent = new Intent();
        intent.putExtra("UAFIntentType", UafIntentType.UAF_OPERATION.toString());

        // Starts empty so the emptiness check below can tell that uafRequest was not a string.
        String message = "";
        UAFMessage uafMessage = new UAFMessage();
        Map<String, String> binding = new HashMap<>();
        binding.put("serverEndPoint", (String) null);
        binding.put("tlsServerCertificate", (String) null);
        binding.put("cid_pubkey", (String) null);
        binding.put("tlsUnique", (String) null);
        JSONObject channelBinding = new JSONObject(binding);
        intent.putExtra("channelBindings", channelBinding.toString());

        try {
            JSONObject json = new JSONObject(request);
            try {
                message = json.getString("uafRequest");
            } catch (JSONException ex) {
                //this is intentional: uafRequests in some response messages are json arrays
            }
            // Falls back to the array form of uafRequest; if that also fails, the catch below
            // leaves message empty.
            if (TextUtils.isEmpty(message))
                message = json.getJSONArray("uafRequest").toString();
            uafMessage.uafProtocolMessage = message;
            message = uafMessage.toJson();
        } catch (JSONException e) {

        }
        // The message is sent even when parsing failed, so the handler may receive an empty
        // message.
        intent.putExtra("message", message);

        return (new UafOperationHandler()).process(context, intent);
    }

}
