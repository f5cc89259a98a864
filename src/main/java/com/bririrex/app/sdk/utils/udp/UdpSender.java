package com.bririrex.app.sdk.utils.udp;

import com.bririrex.app.sdk.utils.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

public class UdpSender extends Thread {
	protected DelayQueue<DelayedPacket> queue;
	protected DatagramSocket socket;
	protected volatile boolean stopRequested = false;
	protected volatile boolean running = false;

	/**
	 * Constructs a new {@code UdpSender} with a {@code DatagramSocket}
	 * to use to send messages and a {@code DelayQueue} to read messages
	 * from.
	 * 
	 * @param name
	 *            the name of the new Thread.
	 * @param queue
	 *            the {@code DelayQueue} to read messages from.
	 * @param socket
	 *            the {@code DatagramSocket} to use to send messages.
	 */
	public UdpSender(String name, DelayQueue<DelayedPacket> queue,
					 DatagramSocket socket) {
		super(name);
		this.queue = queue;
		this.socket = socket;

		setDaemon(true);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		stopRequested = false;
		running = true;
		try {
			while (!stopRequested) {
				try {
					DelayedPacket pkt = queue.poll(1, TimeUnit.SECONDS);
					if (pkt != null) {
						Logger.debug("IOVUdpSendThread", "send msg: " + pkt.content);
						socket.send(buildDatagram(pkt));
						synchronized (this) {
							notifyAll();
						}
						Thread.sleep(50);
					}
				} catch (Exception e) {
					if (socket.isClosed()) {
						stopRequested = true;
					}
					Logger.error("IOVUdpSendThread", e);
				}
			}
		} finally {
			running = false;
			if (socket != null) {
				Logger.debug("IOVUdpSendThread", "upd send socket is closed.");
				socket.close();
			}
		}
	}

	/**
	 * Returns whether this {@code UdpSender} is running.
	 * 
	 * @return {@code true} if this thread is running.
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Sends a message to this thread to cause it to stop running.
	 */
	public void requestStop() {
		stopRequested = true;
	}

	/**
	 * Builds a {@code DatagramPacket} for the given {@code DelayedPacket}.
	 * 
	 * @param pkt
	 *            the {@code DelayedPacket} to build a {@code DatagramPacket} for.
	 * @return a {@code DatagramPacket} for {@code pkt}.
	 */
	private DatagramPacket buildDatagram(DelayedPacket pkt) {
		byte[] data = pkt.getBytes();
		Logger.debug("IOVUdpSendThread", "send to :"+pkt.address.getHostAddress() + ",port:"+pkt.port);
		return new DatagramPacket(data, data.length, pkt.address, pkt.port);
	}
}
