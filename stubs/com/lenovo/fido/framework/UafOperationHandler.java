package com.lenovo.fido.framework;

import android.content.Context;
import android.content.Intent;

import com.lenovo.appsdk.UafResult;
import com.lenovo.fido.framework.status.UafStatus;

/**
 * Stand-in for the Lenovo FIDO framework's operation handler (the device's fingerprint
 * authenticator; not served by any registry). No authenticator answers here: every operation ends
 * as the user cancelling it.
 */
public class UafOperationHandler {
    public UafResult process(Context context, Intent intent) {
        UafResult result = new UafResult();
        result.status = UafStatus.ErrorCode.USER_CANCELLED;
        return result;
    }
}
