/*
 * Holds one TCP connection to the configured server, a non-blocking SocketChannel by default or a
 * blocking Socket after setUseNio(false), and a TcpReceiverThread that reads it. Call order is
 * setUseNio and setDataCallback, then initTransport, then startTransport. initTransport builds the
 * connection, a 100-packet queue and the receiver; startTransport connects, starts the receiver
 * and waits up to 2 s for it to run. Outgoing messages do not use this connection but short-lived
 * ones through TcpSocketUtils. As the receiver's StateListener, the layer has suspended set while
 * the receiver runs; on exit, resume clears both suspended and initialized.
 */
package com.bririrex.app.sdk.transport.socket;

import android.os.Looper;

import com.bririrex.app.sdk.transport.StateListener;
import com.bririrex.app.sdk.transport.MessageListener;
import com.bririrex.app.sdk.transport.TransportLayer;
import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.transport.exception.TransportInitException;
import com.bririrex.app.sdk.transport.message.DelayedMessage;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.transport.message.ServerAddress;
import com.bririrex.app.sdk.transport.message.UdpPacket;
import com.bririrex.app.sdk.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 基于TCP的传输层
 *
 *
 */
public class TcpTransportLayer extends TransportLayer implements StateListener {
	/**
	 * Read once by initTransport and handed to the receiver, so later changes do not reach an
	 * existing receiver.
	 */
	private MessageListener dataCallback;

	/** TCP配置 */
	private ServerAddress config;
	/** 用于TCP接收 的 线程 */
	private TcpReceiverThread receiveThread = null;
	private int retryCount = 0;

	/**
	 * Set by initTransport and cleared by stop and resume; startTransport refuses to run without
	 * it.
	 */
	private boolean initialized = false;
	private boolean suspended = false;

	/** 保存网络响应数据包队列，最大100包 */
	private LinkedBlockingQueue<UdpPacket> responseQueue = null;

	private Socket socket = null;
	private SocketChannel socketChannel = null;

	/**
	 * Read by both initTransport and startTransport, so it must not change between the two calls.
	 */
	private boolean useNio = true;
	/** socket超时时间，默认60s */
	private int socketTimeout = 60*1000;
	/**
	 * NORM_PRIORITY 5 + 4 gives 9, one below MAX_PRIORITY.
	 */
	private int threadPriority = Thread.NORM_PRIORITY + 4;
	
	public TcpTransportLayer() {

	}

	@Override
	public void initTransport(ServerAddress config) throws TransportInitException {
		this.config = config;
		// Bounded at 100 packets; when it is full the receiver's put blocks until a consumer takes
		// one.
		responseQueue = new LinkedBlockingQueue<UdpPacket>(100);
		if (!useNio) {
			try {
				socket = new Socket();
				socket.setSendBufferSize(16384);
				socket.setReceiveBufferSize(16384);
				socket.setSoTimeout(socketTimeout);
				socket.setTcpNoDelay(true);
			} catch (Exception e) {
				throw new TransportInitException("create receive socket failed.", e);
			}
		} else {
			try {
				socketChannel = SocketChannel.open();
				// Non-blocking, so the connect in startTransport returns at once and the
				// receiver's selector finishes it on OP_CONNECT.
				socketChannel.configureBlocking(false);
				socketChannel.socket().setSendBufferSize(16384);
				socketChannel.socket().setReceiveBufferSize(16384);
				socketChannel.socket().setTcpNoDelay(true);
			} catch (Exception e) {
				throw new TransportInitException("create receive socket failed.", e);
			}
		}
		
		// 创建接收线程
		try {
			// dataCallback is read here, so setDataCallback must be called before initTransport or the
			// receiver gets null and onStopped throws.
			receiveThread = new TcpReceiverThread(this.config.host + "_" + this.config.port, useNio, responseQueue, useNio ? socketChannel : socket,
					dataCallback);
			// Registering the layer lets the receiver mark it suspended while running and reset it
			// on exit.
			receiveThread.setStateListener(this);
		} catch (Exception e) {
			throw new TransportInitException("create receive thread failed.", e);
		}
		initialized = true;
	}

	@Override
	public synchronized void startTransport() throws TransportInitException {
		if (!initialized) {
			throw new TransportInitException("start() called before init(). transport layer is not initialized.");
		} else {
			try {
				// The stream socket connect waits up to socketTimeout (60 s); the channel connect
				// only starts the handshake.
				InetSocketAddress endPoint = new InetSocketAddress(config.host, config.port);
				if (!useNio) {
					socket.connect(endPoint, socketTimeout);
				} else {
					socketChannel.connect(endPoint);
					Logger.debug("TcpTransport", "@@@@@@@@@receive buffer:" + socketChannel.socket().getReceiveBufferSize());
				}
			} catch (IOException e) {
				throw new TransportInitException("create receive socket failed.", e);
			}
		}
		
		receiveThread.setPriority(threadPriority);
		// After a stop the thread cannot be restarted; initTransport has to build a new one.
		if(!receiveThread.isStarted())
		    receiveThread.start();
		Logger.debug("TcpTransport", "---recThread.start():" + System.currentTimeMillis());
		// Polls every 100 ms for up to 2000 ms, about 20 tries, and returns even if the receiver
		// is still not running; an interrupt ends the wait early.
		int time = 0;
		while (!receiveThread.isRunning()) {
			if (time >= 2000) {
				break;
			}
			time += 100;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	@Override
	public ServerAddress getConfig() {
		return config;
	}

	@Override
	public Response send(DelayedMessage msg) {
		// Uses the message's own address and port, not the configured server, and opens a new
		// connection each time.
		return TcpSocketUtils.send(msg.address, msg.port, msg);
	}

	@Override
	public void disconnect() {
	    // A non-immediate stop, so the caller waits under stop's time limits.
	    this.stop(false);
	}

	@Override
	public synchronized void stop(boolean immediately) {
		if (receiveThread != null) {
			try {
				// The receiver is always flagged first. With immediately true the wait loop is
				// skipped, since connections are already closed.
				receiveThread.stop(immediately);
				// The main thread gets shorter limits: from 500 ms it forces a close on each pass
				// until 1000 ms, then gives up. Other threads do the same between 5000 and 5500
				// ms.
				boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
				//Take main thread out of long loop
				long t1 = System.currentTimeMillis();
				while (!immediately && receiveThread.isRunning()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						break;
					}
					if (isMainThread) {
						if (System.currentTimeMillis() - t1 > 500) {
							if (System.currentTimeMillis() - t1 < 1000) {
								receiveThread.stop(true);
								continue;
							}

							break;
						}
					} else {
						if (System.currentTimeMillis() - t1 > 5000) {
							if (System.currentTimeMillis() - t1 < 5500) {
								receiveThread.stop(true);
								continue;
							}

							break;
						}
					}
				}
			} finally {
				// Reset even if waiting fails, so initTransport must run again before the next
				// startTransport.
				suspended = false;
				initialized = false;
			}
		}

	}

	public void setDataCallback(MessageListener listener) {
		dataCallback = listener;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setUseNio(boolean useNio) {
		this.useNio = useNio;
	}

	@Override
	public void suspend() {
		// Called by the receiver at the start of its run.
		suspended = true;
	}

	@Override
	public void resume() {
		suspended = false;
		// Resuming clears initialized, so startTransport needs a fresh initTransport after the receiver has run.
		initialized = false;
	}

	@Override
	public void upload(String url, File target, TransferListener listener,
			boolean resume) {
		
	}

}
