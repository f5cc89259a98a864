package com.youzan.sdk.web.bridge;

/** Stand-in for the Youzan shop SDK's JS bridge environment (no registry serves the SDK). */
public interface IBridgeEnv {
}
