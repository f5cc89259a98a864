package com.bririrex.app.sdk.transport;

import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.transport.exception.TransportInitException;
import com.bririrex.app.sdk.transport.message.DelayedMessage;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.transport.message.ServerAddress;

import java.io.File;

/**
 * 传输通道：按地址初始化，发送命令消息，下载文件
 */
public interface Downloader {

    /** 设置（或更换）远程地址 */
    void initTransport(ServerAddress config) throws TransportInitException;

    ServerAddress getConfig();

    /** 发送一条命令消息并返回应答 */
    Response send(DelayedMessage msg);

    /** 把远程文件 url 取到本地文件 target */
    void upload(String url, File target, TransferListener listener, boolean resume);
}
