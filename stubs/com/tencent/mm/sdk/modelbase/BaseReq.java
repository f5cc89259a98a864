package com.tencent.mm.sdk.modelbase;

/** Stand-in for the WeChat SDK's request base (no registry serves the old com.tencent.mm.sdk). */
public abstract class BaseReq {
    public String transaction;

    public abstract int getType();
}
