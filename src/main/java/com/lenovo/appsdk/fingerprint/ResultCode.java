package com.lenovo.appsdk.fingerprint;

/**
 * The type Result code.
 */
public enum ResultCode {
    /**
     * SUCCESS.
     */
    SUCCESS,
    /**
     * Registration SUCCESS.
     */
    REG_SUCCESS,
    /**
     * Authentication SUCCESS.
     */
    AUTH_SUCCESS,
    /**
     * Deregistration SUCCESS.
     */
    DEREG_SUCCESS,
    /**
     * Check SUCCESS.
     */
    CHECK_SUCCESS,
    /**
     * Generic FAILED.
     */
    FAILED,
    /**
     * Register FAILED.
     */
    REG_FAILED,
    /**
     * Authentication FAILED.
     */
    AUTH_FAILED,
    /**
     * Deregistration FAILED.
     */
    DEREG_FAILED,
    /**
     * Check FAILED.
     */
    CHECK_FAILED,
    /**
     * Generic CANCELED.
     */
    CANCELED,
    /**
     * Registration CANCELED.
     */
    REG_CANCELED,
    /**
     * Authentication CANCELED.
     */
    AUTH_CANCELED,
    /**
     * FIDO SDK Configuration ERROR.
     */
    ERROR_FIDOCONFIG,
    /**
     * FIDO SDK Configuration was not set.
     */
    NOT_SETFIDOCONFIG,
    /**
     * Parameter ERROR.
     */
    NOT_PARAMERROR,
    /**
     * ORIGIN is incorrect.
     */
    INCORRECT_ORIGIN,
    /**
     * MFAS response is null.
     */
    MFAS_RESPONSE_IS_NULL,
    /**
     * Not Init Fido Client Instance.
     */
    NOT_INITFIDO,
    /**
     * App is not installed.
     */
    NOT_INSTALLED,
    /**
     * App is installed.
     */
    INSTALLED,
    /**
     * Information is incomplete.
     */
    INCOMPLETE_INF,
    /**
     * NetWork Timeout.
     */
    NETWORK_TIMEOUT,
    /**
     * No Matching Information.
     */
    NO_MATCH,
    /**
     * Register No Matching Information.
     */
    REG_NO_MATCH,
    /**
     * Authentication No Match Information.
     */
    AUTH_NO_MATCH,
    /**
     * NOT Compatible.
     */
    NOT_COMPATIBLE,
    /**
     * App is not found.
     */
    APP_NOT_FOUND,
    /**
     * Transaction error.
     */
    TRANSACTION_ERROR,
    /**
     * TSI-related problems.
     */
    TSI_ERROR,
    /**
     * Protocol error.
     */
    PROTOCOL_ERROR,
    /**
     * tokenInfo is null.
     */
    TOKENINFO_IS_NULL,
    /**
     * UPDATE
     */
    UPDATE,
    /**
     * WAIT_USER_ACTION
     */
    WAIT_USER_ACTION,
    /**
     * INSECURE_TRANSPORT
     */
    INSECURE_TRANSPORT
}
