package com.lenovo.appsdk.uaf;

import static org.junit.Assert.assertEquals;

import com.lenovo.fido.framework.status.UafStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UafRequestRouterTest {

    @Test
    public void requestsWithoutKeyIdsAreRejectedAsProtocolErrors() {
        String request = "{\"uafRequest\":\"[{\\\"header\\\":{\\\"op\\\":\\\"Auth\\\"}}]\"}";
        assertEquals(UafStatus.ErrorCode.PROTOCOL_ERROR,
                new UafRequestRouter().processRequest(RuntimeEnvironment.getApplication(), request).status);
    }

    @Test
    public void keyIdRequestsWithoutAUafRequestAreRejectedAsProtocolErrors() {
        String request = "{\"keyIDs\":[\"a1\"]}";
        assertEquals(UafStatus.ErrorCode.PROTOCOL_ERROR,
                new UafRequestRouter().processRequest(RuntimeEnvironment.getApplication(), request).status);
    }
}
