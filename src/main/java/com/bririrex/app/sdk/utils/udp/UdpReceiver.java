package com.bririrex.app.sdk.utils.udp;

import com.bririrex.app.sdk.utils.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

public class UdpReceiver extends Thread {
	protected BlockingQueue<UdpPacket> queue;
	protected DatagramSocket socket;
	protected boolean stopRequested = false;
	protected boolean running = false;

	/**
	 * Constructs a new {@code UdpReceiver} with a {@code DatagramSocket} to
	 * read from and a {@code BlockingQueue} to store messages in.
	 * 
	 * @param name
	 *            the name of the new Thread.
	 * @param queue
	 *            the {@code BlockingQueue} to store messages in.
	 * @param socket
	 *            the {@code DatagramSocket} to read from.
	 * @throws SocketException
	 *            if the receive timeout can't be set on {@code socket}.
	 */
	public UdpReceiver(String name, BlockingQueue<UdpPacket> queue, DatagramSocket socket) throws SocketException {
		super(name);
		this.socket = socket;
		this.queue = queue;
		
		socket.setSoTimeout(5000);

		setDaemon(true);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		this.stopRequested = false;
		running = true;
		try {
			Logger.debug("IOVUdpReceiverThread", "socket is start to receive...");
			while (!stopRequested && !socket.isClosed()) {
				byte[] buf = new byte[1024];
				DatagramPacket pkt = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(pkt);
					InetSocketAddress src = (InetSocketAddress) pkt.getSocketAddress();
					queue.add(createPacket(pkt, src));
					
					Logger.debug("IOVUdpReceiverThread", "rspQueue size:"+queue.size());
					synchronized (this) {
						notifyAll();
					}
					Thread.sleep(50);
				} catch (Exception e) {
					Logger.debug("IOVUdpReceiverThread", e);
				}
			}
			Logger.debug("IOVUdpReceiverThread", "socket is stop or closed.");
		} finally {
			running = false;
			if (socket != null) {
				socket.close();
			}
		}
	}

	/**
	 * Returns whether this {@code UdpReceiver} is running.
	 * 
	 * @return {@code true} if this {@code UdpReceiver} is running.
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Sends a message to {@link #run()} to stop.
	 */
	public void requestStop() {
		stopRequested = true;
	}

	/**
	 * Creates a {@code Packet} of the appropriate type to encapsulate the
	 * message in {@code pkt}.
	 * 
	 * @param pkt
	 *            the message in a {@code DatagramPacket}.
	 * @param src
	 *            the source {@code InetSocketAddress} of {@code pkt}.
	 * @return a {@code Packet} of the appropriate type to encapsulate {@code pkt}.
	 */
	private UdpPacket createPacket(DatagramPacket pkt, InetSocketAddress src) {
		Logger.debug("IOVUdpReceiverThread", "[receive data]:"+new String(pkt.getData(),0,pkt.getLength()));
		return new UdpReceivedPacket(pkt.getData(), pkt.getLength(), src.getAddress(), src.getPort());
	}
}
