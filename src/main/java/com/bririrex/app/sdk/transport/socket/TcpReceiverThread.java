/*
 * Receives TCP data on its own thread, either from a non-blocking SocketChannel through a Selector
 * or from a blocking Socket stream, chosen at construction. Each chunk read goes to the data
 * callback if one is set; otherwise it is wrapped as a TcpPacket with the peer address and port
 * and put on the shared response queue, blocking while the queue is full. run tells the state
 * listener to suspend before receiving. When it ends, run tells the listener to resume, closes the
 * connections, reports an exit code to onStopped and clears running. The code is 0 on a normal
 * stop or end of stream, 4119 for a broken or idle link in NIO mode, and 4118 for any other
 * exception.
 */
package com.bririrex.app.sdk.transport.socket;

import android.util.Log;

import com.bririrex.app.sdk.transport.MessageListener;
import com.bririrex.app.sdk.transport.StateListener;
import com.bririrex.app.sdk.transport.config.TransportSettings;
import com.bririrex.app.sdk.transport.message.UdpPacket;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

/**
 * 用于接收处理从TCP口发送给客户端的响应报文，以便解析
 * 
 *
 */
public class TcpReceiverThread extends Thread {
	/**
	 * Volatile because stop writes it from another thread while the receive loops poll it.
	 */
	protected volatile boolean stopped = false;
	/**
	 * True from the start of run until its finally block ends; callers poll it through isRunning.
	 */
	protected boolean running = false;

	/** 接收端口 */
	protected Socket socket;
	/** 响应报文队列 */
	protected BlockingQueue<UdpPacket> responseQueue;

	private SocketChannel socketChannel = null;
	private InputStream inputStream;
	private Selector selector = null;

	/** 数据回调监听器，设了以后接收的数据不再放入响应报文队列 */
	private MessageListener dataCallback;
	private boolean useNio = true;
	/**
	 * Set by start so callers can avoid a second Thread.start, which would throw.
	 */
	boolean started = false;
	/** 是否暂停 */
	protected boolean paused = false;

	private StateListener stateListener;

	/**
	 * 构造函数
	 * 
	 * @param name
	 *            接收线程的名称
	 * @param nio
	 *            TRUE: 使用SocketChannel接收，否则使用Socket
	 * @param responseQueue
	 *            用于存抓取到的报文
	 * @param socket
	 *            SocketChannel或Socket
	 * @param dataCallback
	 *            数据回调监听器
	 */
	public TcpReceiverThread(String name, boolean nio, BlockingQueue<UdpPacket> responseQueue,
			Object socket, MessageListener dataCallback) {
		super(name);
		this.useNio = nio;
		// socket must be a SocketChannel when nio is true and a Socket otherwise, or the cast
		// throws; only the matching field is set.
		if (nio) {
			this.socketChannel = (SocketChannel) socket;
		}
		else {
			this.socket = (Socket) socket;
		}
		this.responseQueue = responseQueue;
		this.dataCallback = dataCallback;
	}

	@Override
	public void run() {
		this.stopped = false;
		this.running = true;
		int errCode = 0;
		try {
			// Failures in the listener are ignored so they cannot keep the receive loop from
			// starting.
			if (stateListener != null) {
				stateListener.suspend();
			}
		} catch (Exception e) {
		}
		try {
			
				if (useNio) {
					errCode = receiveNio();
				} else {
					errCode = receiveStream();
				}
			
		} catch (Exception e) {
			Logger.error("TCPReceiverThread", e);
			// Any exception not handled inside the loops, including InterruptedException, ends the
			// thread with 4118.
			errCode = 4118;
		} finally {
			// Order matters: running is cleared last, so a caller polling isRunning sees false
			// only after connections are closed and onStopped has run.
			try {
				if (stateListener != null) {
					stateListener.resume();
				}
			} catch (Exception e) {
			}
			// 退出线程时，关闭网络连接
			closeConnections();
			try {
				// Any exception here, including one from a null dataCallback, is swallowed so
				// running still gets cleared.
				dataCallback.onStopped(errCode);
			} catch (Exception e) {
			}
			this.running = false;
		}
	}

	/**
	 * 关闭连接
	 */
	private void closeConnections() {
		// Each resource is closed on its own with errors ignored and its field nulled, so a second
		// call, e.g. stop(true) followed by run's finally, does nothing.
		IoUtils.closeQuietly(inputStream);
		if (socket != null) {
			try {
				socket.close();
			} catch (Throwable e) {
			}
			socket = null;
		}
		if (selector != null) {
			try {
				selector.close();
			} catch (Throwable e) {
			}
			selector = null;
		}
		if (socketChannel != null) {
			try {
				socketChannel.close();
			} catch (Throwable e) {
			}
			socketChannel = null;
		}
	}

	/**
	 *This method its task is to receive client's messages.
	 *
	 * @throws IOException
	 * @throws InterruptedException
	 * */
	private int receiveStream() throws IOException, InterruptedException {
		inputStream = socket.getInputStream();
		byte[] buf = new byte[TransportSettings.bufferSize];
		int haveRead;
		Logger.debug("TCPReceiverThread", "start receive data from:" + socket.getInetAddress().getHostAddress());
		while (!stopped) {
			// While paused the thread waits on this object's monitor; continue re-checks stopped
			// after it wakes. An interrupt while waiting throws out to run and gives 4118.
			if (paused) {
				synchronized (this) {
					this.wait();
				}
				continue;
			}
			// Blocking read of up to bufferSize bytes; a socket read timeout throws and ends the
			// thread with 4118.
			haveRead = inputStream.read(buf, 0, buf.length);
			if (-1 == haveRead) {
				Logger.debug("TCPReceiverThread", "pear socket closed exception.");
				// -1 means the peer closed the stream, which counts as a normal exit with code 0.
				return 0;

			} else {
				if (TransportSettings.debugLog) Log.d("@@", "buf length:" + haveRead);
				if (dataCallback != null) {
					// The same buf is overwritten by the next read, so only bytes 0 to haveRead
					// are valid for the callback.
					dataCallback.onReceive(buf, haveRead);
				} else {
					/*
					 * The list saves a buf;if requestQueue is full,it will
					 * continue waiting until there is not null;
					 */
					responseQueue.put(this.createPacket(buf, haveRead));
					Logger.debug("TCPReceiverThread", "rspQueue size:" + responseQueue.size() + ",data num: " + haveRead);
				}
			}
		}
		Logger.debug("TCPReceiverThread", "TCPReceiverThread is stoped");
		return 0;
	}

	private int receiveNio() throws IOException {
		// The ByteBuffer takes the channel read and data receives a copy of it, so both must be
		// bufferSize long.
		ByteBuffer buf = ByteBuffer.allocate(TransportSettings.bufferSize);
		byte[] data = new byte[TransportSettings.bufferSize];
		Logger.debug("TCPReceiverThread", "start receive data with nio.");
		SocketChannel channel = null;
		int haveRead;
		if (selector == null) {
			selector = Selector.open();
		}
		// Starts by waiting for OP_CONNECT because the channel is non-blocking and its connect may
		// still be pending.
		socketChannel.register(selector, SelectionKey.OP_CONNECT);
		// lastSelectTime tracks the last select that returned keys, lastDataTime the last read
		// that got bytes; either going 40 s stale ends the loop with 4119.
		long lastSelectTime = System.currentTimeMillis();
		long lastDataTime = System.currentTimeMillis();
		while (!stopped) {
			// Waits at most 10 ms, so the stopped flag is checked about every 10 ms even with no
			// traffic.
			int n = selector.select(10);
			if (n > 0) {
				lastSelectTime = System.currentTimeMillis();
				Set<SelectionKey> keys = selector.selectedKeys();
				Iterator<SelectionKey> it = keys.iterator();
				while (it.hasNext()) {
					SelectionKey key = it.next();
					// Removed from the selected set so the same key is not handled again on the
					// next select.
					it.remove();
					if (key.isConnectable()) {
						channel = (SocketChannel) key.channel();
						if (channel.isConnectionPending()) {
							channel.finishConnect();
						}
						// After the connection completes, the interest set becomes OP_READ only,
						// so this branch runs once per connection.
						channel.register(selector, SelectionKey.OP_READ);
						Logger.debug("TCPReceiverThread", "start receive data with nio connected.");
					} else if (key.isReadable()) {
						channel = (SocketChannel) key.channel();
						buf.clear();
						if (channel.isConnected()) {
							try {
								haveRead = channel.read(buf);
								// A read of 0 or -1 is not a failure by itself; it returns 4119
								// only once 40 s have passed since the last data, e.g. -1 arriving
								// 41 s after the last bytes.
								if (haveRead <= 0) {
									if (System.currentTimeMillis() - lastDataTime > 40 * 1000) {
										return 4119;
									}
								} else {
									lastDataTime = System.currentTimeMillis();
									if (TransportSettings.debugLog) Log.v("TCPReceiverThread", "read data num:" + haveRead + ":" + Thread.currentThread().getName());
									buf.flip();
									if (dataCallback != null) {
										long st = System.currentTimeMillis();
										// Copies the flipped buffer into data so the callback gets
										// a byte array; data is reused by the next read.
										buf.get(data, 0, haveRead);
										dataCallback.onReceive(data, haveRead);
										if (TransportSettings.debugLog) {
											Log.d("@@", "buf length:" + haveRead + ":" + Thread.currentThread().getName());
											Log.v("TCPReceiverThread", "cost:" + (System.currentTimeMillis() - st));
										}
									} else {
										/*
										 * The list saves a buf;if requestQueue is full,it will
										 * continue waiting until there is not null;
										 */
										buf.get(data, 0, haveRead);
										responseQueue.put(this.createPacket(data, haveRead));
										Logger.debug("TCPReceiverThread", "rspQueue size:" + responseQueue.size() + ",data num: " + haveRead);
									}
								}
							} catch (IOException e) {
								// A read error means the link is broken, so the thread ends with 4119.
								Logger.warn("TCPReceiverThread", e.getMessage());
								return 4119;
							} catch (Exception e) {
								// Other errors are only logged, and the loop keeps selecting.
								Logger.warn("TCPReceiverThread", e.getMessage());
							}
						} else {
							return 4119;
						}
					} else {
						if (TransportSettings.debugLog) Log.v("TCPReceiverThread", "isReadable : false");
					}
				}
			} else {
				if (TransportSettings.debugLog) Log.v("TCPReceiverThread", "selector.select <= 0:" + Thread.currentThread().getName());
				// 40 s with no selected key, e.g. nothing ready since the last event, ends the
				// thread with 4119.
				if (System.currentTimeMillis() - lastSelectTime > 1000 * 40) {//超过这个时间收端不再select到数据
					return 4119;
				}
			}
		}
		return 0;
	}

	public boolean isRunning() {
		return this.running;
	}

	@Override
	public synchronized void start() {
		started = true;
		super.start();
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * 停止
	 * 
	 * @param immediately
	 *            立即停止
	 */
	public void stop(boolean immediately) {
		// Setting the flag first makes both loops exit at their next check. Closing connections
		// when immediately is true makes blocked channel or socket calls fail. The interrupt wakes
		// a wait or a blocked queue put.
		stopped = true;
		if (immediately) {
			closeConnections();
		}
		interrupt();
	}

	/**
	 * 根据接收的数据和参数，创建UDP报文
	 * 
	 * @param buf
	 *            接收的数据
	 * @param length
	 *            数据长度
	 * @return
	 */
	private UdpPacket createPacket(byte[] buf, int length) {
		// In NIO mode socket is null, so the socket is taken from the channel.
		Socket s = socket != null ? socket : socketChannel.socket();
		Logger.debug("TCPReceiverThread", "[receive data size]:" + length + ",from " + s.getInetAddress().getHostAddress());
		return new TcpPacket(buf, length, s.getInetAddress(), s.getPort());
	}

	/**
	 * Must be set before start for run's suspend and resume calls to reach it.
	 */
	public void setStateListener(StateListener l) {
		this.stateListener = l;
	}
}
