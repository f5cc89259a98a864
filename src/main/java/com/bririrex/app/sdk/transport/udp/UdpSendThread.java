/*
 * Daemon thread that takes messages from a shared DelayQueue and sends each one as a single
 * datagram on the given socket. It polls with a one-second timeout, so requestStop is noticed even
 * when the queue is idle. After every send it wakes any thread waiting on this thread object, then
 * pauses 50 ms. When run ends for any reason, the thread closes the socket.
 */
package com.bririrex.app.sdk.transport.udp;

import com.bririrex.app.sdk.transport.message.DelayedMessage;
import com.bririrex.app.sdk.utils.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

/** 
 * udp发送线程
 */
public class UdpSendThread extends Thread {
    /** 是否线程已经请求退出 **/
    protected volatile boolean stopped = false;
    /** 是否线程正在运行 **/
    protected volatile boolean running = false;
    /** 消息队列 **/
    protected DelayQueue<DelayedMessage> sendQueue; 
    
    /** 发送用的数据报Socket **/
    protected DatagramSocket socket;

    /** 
     * 构造方法
     * @param name 线程名称
     * @param outputQueue 消息发送队列
     * @param socket 发送用的数据报Socket
     */
    public UdpSendThread(String name, 
            DelayQueue<DelayedMessage> outputQueue, DatagramSocket socket) {
        super(name);
        this.sendQueue = outputQueue;
        this.socket = socket;
        // As a daemon, this thread does not keep the JVM alive.
        this.setDaemon(true);
    }

    @Override
    public void run() {
        stopped = false;
        // running turns true only just before the loop starts; UdpTransportLayer.onStart spins on
        // isRunning to learn that the thread is live.
        running = true;

        try {
            while (!stopped) {
                try {
                    DelayedMessage message = sendQueue.poll(1, TimeUnit.SECONDS);
                    if (message == null) {
                        // A poll timeout loops back so stopped is checked again.
                        continue;
                    }
                    Logger.debug("UdpSendThread","send msg: " + message.body);
                    socket.send(buildPacket(message));
                    //通知等待者，消息已经发出
                    synchronized (this) {
                        // Wakes UdpTransportLayer.stop, which waits on this thread object, so it
                        // can check the queue again right after a send.
                        notifyAll();
                    }
                    //每条消息发送后间隔50ms
                    Thread.sleep(50);
                } catch (Exception ex) {
                    // Only a closed socket ends the loop; any other failure, such as one bad
                    // message or an interrupt, is logged and the loop goes on with the next
                    // message.
                    if (socket.isClosed()) {
                        stopped = true;
                    }
                    Logger.exception("UdpSendThread", ex);
                } 
            }
        } finally {
            running = false;
            if (socket != null) {
                Logger.debug("UdpSendThread", "upd send socket is closed.");
                // Runs whether the loop ended through requestStop or through a closed socket.
                socket.close();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** 
     * 请求停止
     */
    public void requestStop() {
        // Being volatile, the flag is seen at the next loop check, at most about one second of
        // polling plus the 50 ms pause later.
        stopped = true;
    }

    private DatagramPacket buildPacket(DelayedMessage message) {
        byte[] bytes = message.toBytes();
        // A null message.address throws NullPointerException here; run catches and logs it, and
        // that message is dropped.
        Logger.debug("UdpSendThread", "send to :" + message.address.getHostAddress() + ",port:" + message.port);
        return new DatagramPacket(
                bytes, 
                bytes.length, 
                message.address, 
                message.port);
    }
}
