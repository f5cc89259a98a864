package com.lenovo.appsdk.uaf;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lenovo.appsdk.UafResult;
import com.lenovo.fido.framework.UAFMessage;
import com.lenovo.fido.framework.UafIntentType;
import com.lenovo.fido.framework.UafOperationHandler;
import com.lenovo.fido.framework.status.UafStatus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a UAF request in an operation intent, but only forwards it to UafOperationHandler when the
 * request text contains "keyIDs".
 */
public class UafRequestRouter {
    public UafRequestRouter() {
    }

    public UafResult processRequest(Context context, String request) {
        UafResult result = null;
        Intent intent = new Intent();
        intent.putExtra("UAFIntentType", UafIntentType.UAF_OPERATION.toString());
        String message = "";
        UAFMessage uafMessage = new UAFMessage();
        Map<String, String> binding = new HashMap<>();
        // All four channel binding entries are null, and JSONObject drops null values, so the
        // extra is sent as an empty object.
        binding.put("serverEndPoint", (String)null);
        binding.put("tlsServerCertificate", (String)null);
        binding.put("cid_pubkey", (String)null);
        binding.put("tlsUnique", (String)null);
        JSONObject channelBinding = new JSONObject(binding);
        intent.putExtra("channelBindings", channelBinding.toString());
        if (containsKeyIds(request)) {
            try {
                JSONObject json = new JSONObject(request);
                try {
                    message = json.getString("uafRequest");
                } catch (JSONException ex) {
                    //this is intentional: uafRequests in some response messages are json arrays
                }
                // An empty message means "uafRequest" was not a string. If it is also not an
                // array, the outer catch returns a protocol error.
                if (TextUtils.isEmpty(message))
                    message = json.getJSONArray("uafRequest").toString();
                uafMessage.uafProtocolMessage = message;
                message = uafMessage.toJson();
            } catch (JSONException e) {
                result = new UafResult();
                result.status = UafStatus.ErrorCode.PROTOCOL_ERROR;
                return result;
            }
            // A parse failure returns a protocol error above, so only a wrapped message is sent.
            intent.putExtra("message", message);

            result = (new UafOperationHandler()).process(context, intent);
        } else {
            // requests without key IDs are rejected as protocol errors
            result = new UafResult();
            result.status = UafStatus.ErrorCode.PROTOCOL_ERROR;
        }

        return result;
    }

    /**
     * Throws NullPointerException when request is null.
     */
    private boolean containsKeyIds(String request) {
        return request.contains("keyIDs");
    }

}
