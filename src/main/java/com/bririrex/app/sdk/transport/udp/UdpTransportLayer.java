/*
 * UDP transport layer. onInit opens a MulticastSocket and builds the sender thread around it,
 * onStart starts that thread and waits until it runs, and stop lets queued messages drain before
 * stopping the thread. Calls must follow the order onInit, onStart, stop. stop clears both flags,
 * so a new cycle has to begin with onInit, which creates a fresh thread. The delay queue is shared
 * by reference with the sender thread, and synchronous request always throws.
 */
package com.bririrex.app.sdk.transport.udp;

import com.bririrex.app.sdk.transport.TransportLayer;
import com.bririrex.app.sdk.transport.config.TransportConstants;
import com.bririrex.app.sdk.transport.exception.TransportInitException;
import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.transport.message.DelayedMessage;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.transport.message.ServerAddress;
import com.bririrex.app.sdk.transport.message.UdpPacket;
import com.bririrex.app.sdk.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.net.MulticastSocket;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** 
 * UDP传输的链路层的实现
 */
public class UdpTransportLayer extends TransportLayer {
    private ServerAddress config;

    /** 组播TTL **/
    private int timeToLive = 5;

    /** 接收消息队列 **/
    private LinkedBlockingQueue<UdpPacket> messageQueue = new LinkedBlockingQueue<UdpPacket>();
    /** 消息队列,在sender线程中使用 **/
    private DelayQueue<DelayedMessage> delayQueue = new DelayQueue<DelayedMessage>();

    /**
     * Created on each successful onInit; a thread can be started only once.
     */
    private UdpSendThread senderThread;

    @Override
    public void onInit(ServerAddress config)
            throws TransportInitException {
        this.config = config;
        MulticastSocket socket = null;
		try {
			// Binds to config.port on all interfaces; port 0 lets the system choose a free port.
			socket = new MulticastSocket(this.config.port);
			// Only the multicast port gets a TTL of 5 and joins the group; any other port becomes
			// a plain socket whose real bound port is written back.
			if (this.config.port == TransportConstants.MULTICAST_PORT) {
			    socket.setTimeToLive(timeToLive);
			    if (socket.getLocalPort() != TransportConstants.MULTICAST_PORT) {
			        throw new TransportInitException("Unable to bind multicast socket to multicast port,port is used:" + TransportConstants.MULTICAST_PORT);
			    }
			    //加入组播地址的监听
			    socket.joinGroup(TransportConstants.MULTICAST_GROUP);
			} else {
				// This changes the caller's ServerAddress, so after onInit with port 0, getConfig
				// reports the port the system chose instead of 0.
				this.config.port = socket.getLocalPort();
			}
			// The socket now belongs to the sender thread, which closes it when its run ends.
			senderThread = new UdpSendThread("send thread", delayQueue, socket);
			// Set only after every step succeeds; otherwise the finally block closes the socket,
			// which also happens when the port check throws.
			initialized = true;
        } catch (IOException e) {
			// Wraps the IOException, keeping its message and its cause.
			throw new TransportInitException("Unable to open main socket." + e.getLocalizedMessage(), e);
		}finally{
            //执行失败，需要关闭此Socket释放端口
            if (!initialized && socket != null) {
                socket.close();
            }
        }
    }

    @Override
    public void onStart()
            throws TransportInitException {
        // onStart needs a successful onInit. Called twice without a new onInit, the second start
        // throws IllegalThreadStateException.
        if (!initialized) {
            throw new TransportInitException(
                    "start() called before init(). transport layer is not initialized.");
        }
        senderThread.start();
        //每100ms检查一次线程状态
        while (!senderThread.isRunning()) {
            try {
                // Checks every 100 ms until run sets running; an interrupt ends the wait early,
                // and started is still set.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }

        // stop does nothing until this flag is set.
        started = true;
    }

    @Override
    public ServerAddress getConfig() {
        // Returns the same ServerAddress that was passed to onInit, whose port may have been
        // rewritten there.
        return config;
    }

    @Override
    public void stop() {
        // Before onStart completes, stop leaves initialized and the socket untouched.
        if (!started) {
            return;
        }

        try {
            // Drains pending messages first, waiting for the sender's notify after each send; the
            // wait is bounded, as the sender may send the last message before this wait begins,
            // and the drain ends if the sender has died.
            while (!delayQueue.isEmpty() && senderThread.isRunning()) {
                //等待发送线程发出消息后的通知
                synchronized (senderThread) {
                    try {
                        senderThread.wait(100);
                    } catch (InterruptedException e) {
                        // An interrupt is printed and the drain loop carries on.
                        e.printStackTrace();
                    }
                }
            }
            //请求线程停止
            senderThread.requestStop();

            // Waits until the finally block in run clears running, by which point the socket is
            // closed; an interrupt ends the wait early.
            while (senderThread.isRunning()) {
                try {
                    Logger.debug("UdpTransportLayer",
                            "receiverThread.isRunning():,senderThread.isRunning()" + senderThread.isRunning());
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        } finally {
            // Both flags are reset even after an exception, so onInit() must be called again before
            // another start.
            started = false;
            initialized = false;
        }
    }

    @Override
    public Response request(DelayedMessage outgoing) {
    	// This layer always rejects request with UnsupportedOperationException.
    	throw new UnsupportedOperationException("UdpTransportLayer is not support this operation.");
    }

	@Override
	public void upload(String urlString, File file, TransferListener listener,
			boolean isPrivateSpace) {
	}

}
