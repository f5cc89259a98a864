/*
 * Sends one message over a new TCP connection per call, reads a single line of reply and closes
 * the socket. Failures come back as a Response with faultNo 4117 instead of an exception.
 */
package com.bririrex.app.sdk.transport.socket;

import com.bririrex.app.sdk.transport.message.DelayedMessage;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * 用于收发TCP报文
 * 
 *
 */
public class TcpSocketUtils {
	public static Response send(InetAddress host, int port, DelayedMessage msg) {
		Response response = new Response();
		Socket socket = null;
		try {
		    socket = new Socket(host, port);
		    // Reads wait at most 60 s, after which the timeout ends up as faultNo 4117.
		    socket.setSoTimeout(60000);
		  //关闭Nagle算法,无论TCP数据报大小,立即发送 
		    socket.setTcpNoDelay(true);
		    // Close may block up to 100 seconds while unsent data drains.
		    socket.setSoLinger(true, 100);
		    socket.setKeepAlive(true);
			BufferedReader iReader = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			OutputStream os = socket.getOutputStream();
			os.write(msg.toBytes());
			os.flush();
			StringBuilder sb = new StringBuilder();
			// Only the first line is kept; a reply without a newline is read until the peer closes
			// or the 60 s timeout. End of stream leaves data empty.
			String tmpString = iReader.readLine();
			if (tmpString != null) {
				sb.append(tmpString);
			}
			Logger.debug("TCPSocketUtils", "receive respond:" + sb);
			response.data = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including connect or timeout failures, sets faultNo 4117 and leaves
			// data unset.
			response.faultNo = 4117;
		} finally{
		    if(socket!=null){
		        try {
		            socket.close();
		        } catch (IOException e) {
		            Logger.warn("TCPSocketUtils", e.getMessage(), e);
		        }
		    }
		}
		return response;
	}
}
