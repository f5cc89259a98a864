package com.tencent.upload.network.base;

/** Stand-in under the shrunk name d: a request of the Tencent upload SDK's network layer. */
public class d {
}
