/*
 * Stand-in for the backend's camera event flow (part of BackendServer): the status changes and
 * events that a camera reports to the cloud, listed for the app's remote-event screen. Here the
 * camera is the dashcam stand-in (DashcamServer) when it runs in the same JVM; another camera has
 * reported nothing. The answer is in the form VodService.queryDeviceEvents reads:
 * {"error_code":0,"error_info":"{\"eventAndStatusList\":[{recordType, curStatus | eventType, time}]}"}
 * (recordType 1 a status, 2 an event; time in ms; newest first).
 */
package gazer.standin;

import com.fasterxml.jackson.databind.node.ObjectNode;

public final class CameraEvents {
    private CameraEvents() {
    }

    static void register(BackendServer s) {
        s.route("GET", "/api/v1/yaccount/listEventFlow/{uuid}", c -> {
            ObjectNode info = BackendServer.JSON.createObjectNode();
            info.set("eventAndStatusList", DashcamServer.eventFlow(c.param("uuid")));
            return BackendServer.JSON.createObjectNode().put("error_code", 0).put("error_info", info.toString());
        });
    }
}
