/*
 * Builds request URLs and handles responses for the resource commands RES_EVENT_DEL and
 * RES_EVENT_QUERY. File-list parsing and the path lookup for deletes go to a FileListParser that
 * shares SdkCore's MediaCacheManager.
 */
package com.bririrex.app.sdk.handlers;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.MediaCacheManager;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.command.CameraCommand;
import com.bririrex.app.sdk.command.CommandProvider;
import com.bririrex.app.sdk.mail.message.MailMsgType;
import com.bririrex.app.sdk.messages.StatusParser;
import com.bririrex.app.sdk.transport.message.DelayedMessage;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.transport.message.XmlResponse;
import com.bririrex.app.sdk.utils.Logger;

import org.json.JSONObject;

/**
 * 资源消息处理器
 */
public class ResMsgHandler implements CommandProvider {
	private MediaCacheManager catalog;
	private FileListParser listParser;

	/**
	 * SdkCore's mediaCacheManager is read once here, so it must be set before this handler is
	 * constructed.
	 */
	public ResMsgHandler() {
		catalog = SdkCore.getInstance().mediaCacheManager;
		listParser = new FileListParser(this, catalog);
	}

	@Override
	public String getUrl(CameraCommand cmd) {
		String url = cmd.queryParams;
		return url;
	}
    
    /**
     * For RES_EVENT_DEL, req.extra must be a FileItem, and its remote path becomes the URL; every
     * other command yields an empty string.
     */
    @Override
    public String getUrlWithParams(CameraCommand cmd, DelayedMessage req) {
        String url = "";
        switch (cmd) {
            case RES_EVENT_DEL:
                url = listParser.getFileName((FileItem) req.extra);
                break;
            default:
                break;
        }

        return url;
    }

    @Override
    public void onResponse(CameraCommand cmd, Response response) {
        // A response with a nonzero faultNo is only logged, and no parsing runs for it.
        if (response.faultNo != 0) {
            Logger.warn("ResMsgHandler", "faultNo:" + response.faultNo);
            return;
        }
        switch (cmd) {
            case RES_EVENT_DEL:
                // The status parsed from the device's XML reply replaces faultNo, which was 0 on
                // entry.
                response.faultNo = StatusParser.parseStatus((XmlResponse) response);
                break;
            case RES_EVENT_QUERY:
                listParser.parseFileList(response);
                break;
            default:
                break;
        }
    }

	@Override
	public void onMessage(Device device, Object message, JSONObject request) {
		MailMsgType cmd = (MailMsgType)message;
		switch(cmd){
		default:
		    break;
		}
	}
}
