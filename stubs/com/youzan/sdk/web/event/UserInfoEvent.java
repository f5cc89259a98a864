package com.youzan.sdk.web.event;

import com.youzan.sdk.web.bridge.IBridgeEnv;

/** Stand-in for the Youzan shop SDK's "page asks for the user" event (no registry serves the SDK). */
public abstract class UserInfoEvent {
    public abstract void call(IBridgeEnv env);
}
