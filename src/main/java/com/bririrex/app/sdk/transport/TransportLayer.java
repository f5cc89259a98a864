package com.bririrex.app.sdk.transport;

import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.exception.TransportInitException;
import com.bririrex.app.sdk.transport.message.DelayedMessage;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.transport.message.ServerAddress;

/**
 * 基于套接字的传输层基类（TCP/UDP）。
 * initTransport/startTransport/send/stop(boolean) 是入口，子类覆盖 onInit/onStart/request/stop() 之一即可。
 */
public abstract class TransportLayer implements Downloader {
    protected boolean initialized = false;
    protected boolean started = false;

    @Override
    public void initTransport(ServerAddress config) throws TransportInitException {
        onInit(config);
    }

    public void onInit(ServerAddress config) throws TransportInitException {
    }

    public void startTransport() throws TransportInitException {
        onStart();
    }

    public void onStart() throws TransportInitException {
        started = true;
    }

    @Override
    public Response send(DelayedMessage msg) {
        return request(msg);
    }

    public Response request(DelayedMessage msg) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is not support this operation.");
    }

    public void stop(boolean immediately) {
        stop();
    }

    public void stop() {
        started = false;
        initialized = false;
    }

    public void disconnect() {
        stop(false);
    }

    public void suspend() {
    }

    public void resume() {
    }

    /** 关闭通道，释放套接字 */
    public void close() throws TransportException {
        stop(true);
    }
}
