package com.bririrex.app.sdk.transport.core.setup;

import com.bririrex.app.sdk.transport.config.TransportConfig;
import com.bririrex.app.sdk.transport.config.TransportSettings;

/**
 * 传输层启动设置
 */
public class TransportSetup {

    public static void init() {
        TransportSettings.debugLog = TransportConfig.developers;
    }
}
