package com.bririrex.app.sdk.utils.udp;

import com.bririrex.app.sdk.transport.TransportLayer;
import com.bririrex.app.sdk.transport.callback.TransferCallback;
import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.transport.config.TransportConstants;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.message.DelayedMessage;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.transport.message.ServerAddress;
import com.bririrex.app.sdk.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.net.MulticastSocket;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * You must this process in thread to run, the receive and send use the same
 * socket to chat and without responsecallback
 */
public class UdpTransportLayer extends TransportLayer {

	private UdpSender sender;
	private UdpReceiver receiver;

	private int multicastTtl = 5;

	private ServerAddress config;

	/**
	 * store packets
	 */
	private LinkedBlockingQueue<UdpPacket> packetQueue = new LinkedBlockingQueue<UdpPacket>();

	/**
	 * store send packets,order by delayed time,queue head is the first to be
	 * send out
	 */
	private DelayQueue<DelayedPacket> sendQueue = new DelayQueue<DelayedPacket>();

	/**
	 * store receive packets, you should deal packets of the queue in the thread
	 * deals
	 */
	private LinkedBlockingQueue<UdpPacket> receiveQueue = new LinkedBlockingQueue<UdpPacket>();

	public void init(ServerAddress config) throws TransportException {
		this.config = config;
		MulticastSocket multicastSocket;
		try {
			multicastSocket = new MulticastSocket(this.config.port);

			if (this.config.port == TransportConstants.MULTICAST_PORT) {
				multicastSocket.setTimeToLive(multicastTtl);
				// Check that we got the multicast port, if not, throw an
				// exception.
				int localPort = multicastSocket.getLocalPort();
				if (localPort != TransportConstants.MULTICAST_PORT) {
					throw new TransportException("Unable to bind multicast socket to multicast port,port is used:" + TransportConstants.MULTICAST_PORT);
				}

				// Join the multicast group.
				multicastSocket.joinGroup(TransportConstants.MULTICAST_GROUP);
			} else {
				this.config.port = multicastSocket.getLocalPort();
			}

			// Create the two threads, one sending messages, and one receiving
			// them.
			sender = new UdpSender("send thread", sendQueue, multicastSocket);

			initialized = true;

			receiver = new UdpReceiver("receive thread", receiveQueue, multicastSocket);
			return;
		} catch (IOException ex) {
			throw new TransportException("Unable to open main socket." + ex.getLocalizedMessage(), ex);
		}
	}

	public void sendFile(String mAddress, File file, TransferCallback callback, boolean cancelFlag) {
	}

	/** 组播通道不传文件 */
	@Override
	public void upload(String url, File target, TransferListener listener, boolean resume) {
	}

	public boolean isRunning() {
		return started;
	}

	public void start() throws TransportException {
		if (!initialized) {
			throw new TransportException("start() called before init(). transport layer is not initialized.");
		}

		// Start the sender and receiver threads.
		sender.start();
		receiver.start();

		// Block while the threads start.
		while (!sender.isRunning()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		started = true;
	}

	public Response createPacket(DelayedMessage message) {
		return null;
	}

	@Override
	public ServerAddress getConfig() {
		return null;
	}

	public void send(DelayedPacket pkt, boolean isWaitForSent) {
		sendQueue.add(pkt);
		if (isWaitForSent) {
			while (!sendQueue.isEmpty() && sender.isRunning()) {
				synchronized (sender) {
					try {
						sender.wait(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void stop() {
		if (!started) {
			return;
		}
		try {
			while (!sendQueue.isEmpty() && sender.isRunning()) {
				synchronized (sender) {
					try {
						sender.wait(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			sender.requestStop();
			if (receiver != null && receiver.isRunning()) {
                receiver.requestStop();
            }
			// Block until the sender thread stops running.
			while (sender.isRunning()) {
				try {
					Logger.debug("UdpTransportLayer", "receiverThread.isRunning():,senderThread.isRunning()" + sender.isRunning());
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
		} finally {
			started = false;
			this.initialized = false;
		}
	}

	public LinkedBlockingQueue<UdpPacket> getReceiveQueue() {
		return receiveQueue;
	}

}
