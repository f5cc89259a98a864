/*
 * Keeps a TCP connection to the device's port 3333 on its own thread. It parses each chunk read as
 * XML and forwards recognized status codes to the matching service's onMessage. connect sets up
 * the socket and starts the thread, which connects with a 20 second timeout. stop sets stopped and
 * closes the socket to end the blocking read. When the thread ends, the callback gets 0 if stop
 * was called and -1 for any other end, such as a connect failure, a closed peer or a read error,
 * while paused makes the loop poll once a second instead of reading.
 */
package com.bririrex.app.ui.third.nvt;

import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.messages.StatusParser;
import com.bririrex.app.sdk.messages.WifiMsgCode;
import com.bririrex.app.sdk.service.ServiceFactory;
import com.bririrex.app.sdk.transport.message.XmlResponse;
import com.bririrex.app.sdk.transport.xml.XmlResponseHandler;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * NVT设备握手的处理器
 */
public class NvtShakeHandler {
    private  Socket socket;
    private  Thread thread;
    private  Device deviceInfo;
    /**
     * Written by stop on the caller's thread and read by the reader thread. It decides which
     * result the callback receives.
     */
    private  boolean stopped = false;
    private  XmlResponseHandler messageParser;
    public boolean paused = false;
    public boolean running = false;
    public ResultCallback callback;

    public NvtShakeHandler() {
        messageParser = new XmlResponseHandler();
    }

    public boolean connect(Device dev, ResultCallback callback) {
        deviceInfo = dev;
        this.callback = callback;
        socket = new Socket();
        try {
            socket.setSendBufferSize(16 * 1024);
            socket.setReceiveBufferSize(16 * 1024);
            // No read timeout: the read blocks until data arrives, the stream ends or the socket
            // is closed.
            socket.setSoTimeout(0);
            socket.setTcpNoDelay(false);
            socket.setKeepAlive(true);
        } catch (Exception e) {
            Logger.error("NvtShakeHandler", e);
            return false;
        }

        thread = new Thread(new Runnable() {

            private InputStream in;

            @Override
            public void run() {
                stopped = false;
                running = true;
                byte[] buf = new byte[2048];
                try {
                    InetSocketAddress endpoint = new InetSocketAddress(deviceInfo.host, 3333);
                    socket.connect(endpoint, 20 * 1000);
                    Logger.info("NvtShakeHandler", "start nvt mail from:" + deviceInfo.host);
                    in = socket.getInputStream();
                    while (true) {
                        if (stopped) {
                            Logger.info("NvtShakeHandler", "nvt mail thread is stoped");
                            return;
                        }
                        if (paused) {
                            synchronized (this) {
                                // nothing notifies this monitor: paused is read again each second
                                wait(1000);
                            }
                        } else {
                            // The bytes of each read, up to 2048, are parsed as one whole message.
                            int count = in.read(buf, 0, buf.length);
                            if (-1 == count) {
                                Logger.info("NvtShakeHandler", "pear socket closed exception.");
                                return;
                            }

                            handleData(buf, count);
                        }
                    }
                } catch (Exception e) {
                    Logger.error("NvtShakeHandler", e);
                } finally {
                    running = false;
                    IoUtils.close(in);
                    if (socket != null) {
                        try {
                            socket.close();
                            socket = null;
                        } catch (IOException e) {
                            Logger.error("NvtShakeHandler", e);
                        }
                    }

                    if (stopped) {
                        callback.onResult(0);
                    } else {
                        callback.onResult(-1);
                    }
                }
            }
        }, "");
        thread.start();

        return true;
    }

    private void handleData(byte[] buf, int count) {
        String response = new String(buf, 0, count);

        Logger.info("NvtShakeHandler", response + "\n" + "------------mail---------------");
        // The text is parsed with status 200 and tagged with this device. Its status then becomes
        // the fault number that selects the WifiMsgCode.
        XmlResponse msgResp = (XmlResponse) messageParser.parse(response, 200);
        msgResp.config = deviceInfo;
        msgResp.faultNo = StatusParser.parseStatus(msgResp);

        WifiMsgCode code = WifiMsgCode.fromCode(msgResp.faultNo);
        // Fault numbers without a matching WifiMsgCode are dropped.
        if (code != null) {
            ServiceFactory.getInstance().getService(code.flag, msgResp.config.localPort).onMessage((Device) msgResp.config, code, null);
        }
    }

    public void stop() {
        // 停止
        stopped = true;
        if (thread != null) {
            thread.interrupt();
        }
        // the read blocks with no timeout and an interrupt doesn't end it: closing the socket does
        IoUtils.close(socket);
    }

    public static interface ResultCallback {
        public void onResult(int state);
    }
}
