package com.bririrex.app.sdk.transport;

/**
 * 接收数据回调
 */
public interface MessageListener {

    /** buf 在返回后会被复用，需要的数据应当拷贝 */
    void onReceive(byte[] buf, int length);

    /** 接收结束：0 正常，4118 接收异常，4119 连接超时 */
    void onStopped(int errCode);
}
