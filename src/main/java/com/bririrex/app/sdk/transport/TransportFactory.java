package com.bririrex.app.sdk.transport;

import com.bririrex.app.sdk.transport.http.HttpTransportLayer;
import com.bririrex.app.sdk.transport.socket.TcpTransportLayer;
import com.bririrex.app.sdk.transport.udp.UdpTransportLayer;

/**
 * 按通道类型创建传输层：1 HTTP 命令通道，2 UDP，3 TCP 数据流
 */
public class TransportFactory {

    public static Downloader create(int type) {
        switch (type) {
            case 2:
                return new UdpTransportLayer();
            case 3:
                return new TcpTransportLayer();
            default:
                return new HttpTransportLayer();
        }
    }

    public static Downloader getTransport(int type) {
        return create(type);
    }
}
