package com.lenovo.appsdk.uaf;

/**
 * Outcome codes of a UAF (FIDO) operation, which ResultMapper turns into ResultCodes.
 */
public class UafStatus {

    public enum Code {
        SUCCESS, FAILED, CANCELED, NO_MATCH, UPDATE, NETWORK_TIMEOUT, INCORRECT_ORIGIN, NOT_COMPATIBLE,
        APP_NOT_FOUND, TRANSACTION_ERROR, TSI_ERROR, WAIT_USER_ACTION, PROTOCOL_ERROR, INSECURE_TRANSPORT,
        NOT_INSTALLED, INSTALLED
    }
}
