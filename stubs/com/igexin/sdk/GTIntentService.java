package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Getui push's GTIntentService (receives the push client id and messages; no
 * registry serves the SDK). No push server is reachable, so nothing is delivered to it here; a
 * test hands a message on as the SDK would.
 */
public class GTIntentService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onReceiveClientId(Context context, String clientId) {
    }

    /** A pass-through message from the app's push server. */
    public void onReceiveMessageData(Context context, com.igexin.sdk.message.GTTransmitMessage msg) {
    }
}
