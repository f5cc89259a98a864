package com.fennera.gazer.getui;

import android.content.Context;
import android.content.Intent;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.push.parse.PushMsgParser;
import com.bririrex.app.sdk.bz.push.service.VPushService;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.WebActivity;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;

/**
 * The push SDK's service for this app: it keeps the client id the SDK hands out as the push id,
 * takes the messages the push server sends, and opens the screen of a push message the user tapped.
 */
public class VPushIntentService extends GTIntentService {

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        VPushService service = VPushService.getInstance();
        if (service != null) {
            service.setPushId(clientId);
        }
    }

    /**
     * A message from the push server: parsed, then handed to the push service, or kept as an
     * offline message until the service has started, which replays it.
     */
    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        byte[] payload = msg == null ? null : msg.getPayload();
        VPushMsg pushMsg = PushMsgParser.parse(payload == null ? null : new String(payload, java.nio.charset.StandardCharsets.UTF_8));
        VPushService service = VPushService.getInstance();
        if (service != null && SdkCore.getInstance().isReady()) {
            service.onPushMsgArrive(pushMsg, true);
        } else {
            VPushService.saveOfflineMsg(pushMsg);
        }
    }

    /**
     * Marks the message read, then opens it.
     */
    public static void handlePush(Context context, VPushMsg pushMsg, boolean jumpIntoMain, boolean newTask) {
        if (pushMsg == null) {
            return;
        }
        pushMsg.msgIsNew = false;
        pushMsg.isViewed = true;
        VPushService service = VPushService.getInstance();
        if (service != null) {
            service.updateMsg(pushMsg);
        }
        openPushMsg(context, pushMsg, jumpIntoMain, newTask);
    }

    /**
     * A message with a link opens it in the web screen, which returns to the main screen when
     * jumpIntoMain is set; any other message opens the main screen.
     */
    public static void openPushMsg(Context context, VPushMsg pushMsg, boolean jumpIntoMain, boolean newTask) {
        Intent intent;
        if (pushMsg != null && pushMsg.msgLink != null && pushMsg.msgLink.length() > 0) {
            intent = new Intent(context, WebActivity.class);
            intent.putExtra("web_url", pushMsg.msgLink);
            intent.putExtra("extra_jumpInto_main", jumpIntoMain);
        } else {
            intent = new Intent(context, MainActivity.class);
        }
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
