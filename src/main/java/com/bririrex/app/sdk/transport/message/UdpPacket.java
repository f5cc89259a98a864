package com.bririrex.app.sdk.transport.message;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;

/** 
 * UDP接收消息报
 */
public class UdpPacket extends Response {
	/**message length**/
	public int length;
	/**source IP address**/
	public InetAddress address;
	/**source port**/
	public int port;
	/**message bytes**/
	public byte[] bytes;
	
	/** 
	 * 构造方法
	 * @param bs 接收的udp数据流
	 * @param length 消息总长
	 * @param address 来源IP地址
	 * @param port 来源端口
	 */
	public UdpPacket(byte[] bs, int length, InetAddress address, int port) {
		// Copies only the first length bytes, so a reused receive buffer can be overwritten later
		// without harm; length must not exceed bs.length.
		this.bytes = new byte[length];
		System.arraycopy(bs, 0, this.bytes, 0, length);
		this.length = length;
		this.address = address;
		this.port = port;
	}

	@Override
    public String toString() {
		String str = "";
		try {
			// Decoding failure yields an empty string instead of an exception.
			str = new String(this.bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return str;
    }

}
