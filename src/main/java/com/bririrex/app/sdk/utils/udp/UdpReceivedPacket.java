/*
 * Marks a UdpPacket as created by UdpReceiver; it adds only the type.
 */
package com.bririrex.app.sdk.utils.udp;

import java.net.InetAddress;

public class UdpReceivedPacket extends UdpPacket {

	public UdpReceivedPacket(byte[] data, int length, InetAddress address, int port) {
		super(data, length, address, port);
	}
}
