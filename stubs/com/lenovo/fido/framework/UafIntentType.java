package com.lenovo.fido.framework;

/** Stand-in for the Lenovo FIDO framework's UAF intent types (not served by any registry). */
public enum UafIntentType {
    DISCOVER, DISCOVER_RESULT, CHECK_POLICY, CHECK_POLICY_RESULT, UAF_OPERATION, UAF_OPERATION_RESULT, UAF_OPERATION_COMPLETION_STATUS
}
