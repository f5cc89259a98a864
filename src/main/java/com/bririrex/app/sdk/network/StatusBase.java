package com.bririrex.app.sdk.network;

/**
 * 说明: 移动终端设备状态相关类
 */
public abstract class StatusBase {

}
