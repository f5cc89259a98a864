package com.bririrex.app.sdk.utils.udp;

import com.bririrex.app.sdk.transport.message.Response;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;

public class UdpPacket extends Response {
	public byte[] payload;
	/** The port number of the remote host to which the packet will be sent. */
	public int	  port;	
	/** The IP address of the remote host to which the packet will be sent. */
	public InetAddress	address;	
	/**The number of valid data bytes in the buf array. */
	public int	  length;	
	
	public UdpPacket(byte[] data,int length,InetAddress address,int port){
		payload = new byte[length];
		System.arraycopy(data, 0, payload, 0, length);
		this.length = length;
		this.address = address;
		this.port = port;
	}
	
	@Override
	public String toString() {
		String str = "";
		try {
			str = new String(payload, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	}
}
