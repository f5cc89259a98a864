/*
 * Process-wide singleton that builds CommandProvider handlers by device type and handler id, and
 * maps the type to a command URL path and port. Types 0 and 1 select two different handler sets.
 * getService first checks a two-level cache and builds a provider only when none is stored, so
 * later calls with the same pair return the same object.
 */
package com.bririrex.app.sdk.service;

import android.util.SparseArray;

import com.bririrex.app.sdk.bz.cache.task.ResMsgHandler;
import com.bririrex.app.sdk.bz.devicehandler.DeviceMsgHandler;
import com.bririrex.app.sdk.bz.gps.handler.GpsMsgHandler;
import com.bririrex.app.sdk.live.msg.handler.LiveMsgHandler;
import com.bririrex.app.sdk.command.CommandProvider;
import com.bririrex.app.sdk.mail.message.MailMsgHandler;
import com.bririrex.app.sdk.handlers.NvtDeviceMsgHandler;
import com.bririrex.app.sdk.handlers.NvtLiveMsgHandler;
import com.bririrex.app.sdk.transport.config.TransportConstants;

/**
 * 命令提供者工厂
 */
public class ServiceFactory {

    private static ServiceFactory INSTANCE = new ServiceFactory();

    /**
     * The outer key is the device type and the inner key is the handler id. Only non-null
     * providers are stored.
     */
    public SparseArray<SparseArray<CommandProvider>> cache = new SparseArray<>();

    public static ServiceFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Type 0 gives "/vcam/cmd.cgi?cmd=", type 1 gives "/?", and any other type gives an empty
     * string.
     */
    public String getCommandPath(int type) {

        String temp = "";
        switch (type) {
            case 0:
                temp = "/vcam/cmd.cgi?cmd=";
                break;
            case 1:
                temp = "/?";
                break;
        }
        return temp;
    }

    /**
     * Unknown types fall back to the type 0 port, TransportConstants.vyouPort.
     */
    public int getPort(int type) {
        int port = TransportConstants.vyouPort;
        switch (type) {
            case 0:
                port = TransportConstants.vyouPort;
                break;
            case 1:
                port = TransportConstants.nvtPort;
                break;
        }
        return port;
    }

    /**
     * 按设备类型和命令类别获取命令提供者，创建后缓存复用
     */
    public CommandProvider getService(int id, int type) {
        CommandProvider provider = null;

        if (cache.get(type) != null) {
            provider = cache.get(type).get(id);
            if (provider != null) {
                return provider;
            }
        }

        // For type 0, every id yields a provider, with unknown ids falling back to MailMsgHandler.
        // That fallback is cached under its own id, so id 4 and id 0 hold two separate
        // MailMsgHandler objects.
        switch (type) {
            case 0:
                switch (id) {
                    case 0:
                        provider = new MailMsgHandler();
                        break;
                    case 1:
                        provider = new DeviceMsgHandler();
                        break;
                    case 2:
                        provider = new ResMsgHandler();
                        break;
                    case 3:
                        provider = new LiveMsgHandler();
                        break;
                    case 5:
                        provider = new GpsMsgHandler();
                        break;
                    default:
                        provider = new MailMsgHandler();
                        break;

                }
                break;
            case 1:

                // Type 1 only knows ids 1, 2 and 3. Other ids, and types other than 0 and 1, get
                // null and nothing is cached, so each such call returns null.
                switch (id) {
                    case 1:

                        provider = new NvtDeviceMsgHandler();

                        break;
                    case 2:
                        // Written fully qualified because a different ResMsgHandler class is
                        // imported for type 0.
                        provider = new com.bririrex.app.sdk.handlers.ResMsgHandler();
                        break;
                    case 3:
                        provider = new NvtLiveMsgHandler();
                        break;

                }
                break;
        }


        if (provider != null) {
            if (cache.get(type) == null) {
                SparseArray<CommandProvider> sp = new SparseArray<>();
                sp.put(id, provider);
                cache.put(type, sp);
            } else {
                cache.get(type).put(id, provider);
            }

        }


        return provider;
    }
}
