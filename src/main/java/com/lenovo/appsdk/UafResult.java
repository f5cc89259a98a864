package com.lenovo.appsdk;

import com.lenovo.fido.framework.status.UafStatus;

/**
 * Result of a UAF request: the framework's status of the operation.
 */
public class UafResult {
    public UafStatus.ErrorCode status;
}
