package com.lenovo.fido.framework;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the Lenovo FIDO framework's UAF message wrapper (not served by any registry). */
public class UAFMessage {
    public String uafProtocolMessage;
    public String additionalData;

    public String toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("uafProtocolMessage", uafProtocolMessage);
        if (additionalData != null) {
            o.put("additionalData", additionalData);
        }
        return o.toString();
    }
}
