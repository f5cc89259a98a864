package com.bririrex.app.sdk.handlers;

/**
 * NVT 设备的直播、录像控制命令：地址、参数、应答同设备命令
 */
public class NvtLiveMsgHandler extends NvtDeviceMsgHandler {
}
