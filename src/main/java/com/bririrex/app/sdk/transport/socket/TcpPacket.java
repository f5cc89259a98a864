package com.bririrex.app.sdk.transport.socket;

import com.bririrex.app.sdk.transport.message.UdpPacket;

import java.net.InetAddress;

/**
 * TCP数据包
 *
 */
public class TcpPacket extends UdpPacket {
	/**
	 * @param buf
	 * @param length
	 *            数据包中有效数据的长度
	 * @param address
	 * @param port
	 */
	public TcpPacket(byte[] buf, int length, InetAddress address, int port) {
		super(buf, length, address, port);
	}
}
