package com.lenovo.fido.framework.status;

/** Stand-in for the Lenovo FIDO framework's status codes (the FIDO UAF client error codes). */
public class UafStatus {
    public enum ErrorCode {
        NO_ERROR, WAIT_USER_ACTION, INSECURE_TRANSPORT, USER_CANCELLED, UNSUPPORTED_VERSION,
        NO_SUITABLE_AUTHENTICATOR, PROTOCOL_ERROR, UNTRUSTED_FACET_ID, UNKNOWN
    }
}
