/*
 * Builds a base URL of scheme, host and port in initTransport, and both file transfer and message
 * sending put their paths after it. send picks the URL by message label and issues a GET, with the
 * body URL-encoded onto the URL, or a POST, with the body as request body. Both carry session
 * headers, and the reply is parsed by a handler cached per response type. initTransport must run
 * first, since send and upload both read baseUrl and config.
 */
package com.bririrex.app.sdk.transport.http;

import android.util.SparseArray;

import com.bririrex.app.sdk.transport.Downloader;
import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.transport.config.TransportConstants;
import com.bririrex.app.sdk.transport.error.TransportError;
import com.bririrex.app.sdk.transport.exception.TransportInitException;
import com.bririrex.app.sdk.transport.handler.RawResponseHandler;
import com.bririrex.app.sdk.transport.handler.ResponseHandler;
import com.bririrex.app.sdk.transport.xml.XmlResponseHandler;
import com.bririrex.app.sdk.transport.http2.HttpDownloader;
import com.bririrex.app.sdk.transport.message.DelayedMessage;
import com.bririrex.app.sdk.transport.message.HttpServerAddress;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.transport.message.ServerAddress;
import com.bririrex.app.sdk.transport.message.UdpMessage;
import com.bririrex.app.sdk.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 基于HTTP的传输层
 *
 *
 */
public class HttpTransportLayer implements Downloader {
	private static String charset = "UTF-8";
	private static FailSilentSyncClient syncClient = new FailSilentSyncClient();

	/**
	 * Set by initTransport; send reads the path from it.
	 */
	public HttpServerAddress config;
	private HttpDownloader uploader;
	private final ArrayList<String> skipLogUrls = new ArrayList<String>();
	private String baseUrl = null;
	/** 响应分析器缓存，key 对应解析类型 */
	private SparseArray<ResponseHandler> handlers = new SparseArray<ResponseHandler>(3);
	/**
	 * Label whose URL is built as baseUrl + "/?query_devinfo" instead of going through
	 * config.path.
	 */
	public final String devInfoCommand = "query_devinfo";
	public final String sessionIdCommand = "API_RequestSessionID";
	public final String sessionParams = "custom=1&cmd=3023";
	public HttpTransportLayer() {

	}

	@Override
	public void initTransport(ServerAddress config) throws TransportInitException {
		// Only HttpServerAddress carries the scheme, host, port and path fields read here and in
		// send.
		if (!(config instanceof HttpServerAddress)) {
			throw new TransportInitException("config is not right.");
		}
		this.config = (HttpServerAddress) config;

		StringBuilder baseUrlPath = new StringBuilder();
		baseUrlPath.append(this.config.scheme).append("://").append(this.config.host);
		// The port is always appended, even when it is the scheme's default.
		baseUrlPath.append(":").append(this.config.port);
		baseUrl = baseUrlPath.toString();
		Logger.info("HttpTransportLayer", "base url:" + baseUrl);
	}

	@Override
	public void upload(String url, File target, TransferListener listener, boolean resume) {

		// The given url is relative; e.g. "files/a.bin" becomes baseUrl + "/files/a.bin".
		url = baseUrl + "/" + url;

		// Created on first use and reused for every later call, which hands the URL, file,
		// listener and resume flag straight to HttpDownloader.download.
		if (uploader == null) {
			uploader = new HttpDownloader();
		}

		try {
			uploader.download(url, target, listener, resume);
		} catch (IOException e) {
			// The IOException reaches the caller only through the listener's onError, wrapped in a
			// TransportError; with no listener it is dropped.
			if (listener != null)
				listener.onError(new TransportError(e));
		}
	}

	/**
	 * baseUrl has no trailing slash, so suffix must start with "/".
	 */
	private String buildUrl(String suffix) {
		return baseUrl + suffix;
	}

	@Override
	public Response send(DelayedMessage msg) {
		Response rsp = null;
		try {
			String url = null;
			if (devInfoCommand.equals(msg.label)) {
				url = buildUrl("/?" + msg.label);
			} else {
				// Other labels are joined to config.path with no separator added, so the path must
				// end the way the label expects.
				url = buildUrl(this.config.path + msg.label);
			}
			if (!shouldSkipLog(msg.label)) {
				Logger.debug("HttpTransportLayer", "[HTTP SEND]\n\t url:" + url + "\n\t[params]:"
						+ msg.body);
			}
			HttpRequest request;
			// msg must be a UdpMessage, since the method is read from sourcePort through this
			// cast. For GET the body is UTF-8 URL-encoded and appended directly, e.g. "a=1"
			// becomes "a%3D1".
			if (((UdpMessage) msg).sourcePort == TransportConstants.HTTP_GET) {
				request = HttpRequest.get(url
						+ URLEncoder.encode(msg.body, "UTF-8").toString());
			} else {
				request = HttpRequest.post(url);
			}
			// Session-ID requests send empty session headers; every other message carries
			// msg.config.sessionId in both the sessionid header and the SessionID cookie.
			if (isSessionCommand(msg.label)) {
				request.header("sessionid", "");
				request.header("Cookie", "SessionID=");
			} else {
				request.header("sessionid", msg.config.sessionId);
				request.header("Cookie", "SessionID=" + msg.config.sessionId);
			}
			// Only non-GET requests write the body, after the headers have been set.
			if (((UdpMessage) msg).sourcePort != TransportConstants.HTTP_GET) {
				request.send(msg.body);
			}
			// The parser is chosen by the message's responseType and gets the reply body and HTTP
			// status code.
			rsp = getHandler(msg.config.responseType).parse(request.body(), request.code());
			if (!shouldSkipLog(msg.label)) {
				Logger.debug("HttpTransportLayer", "[HTTP RSP]\n\t errcode:" + rsp.faultNo
						+ "\n\t[content]" + rsp.data + "\n-----------------------------------------");
			}
		} catch (UnsupportedEncodingException e) {
			// Only an encoding failure is caught here; then rsp stays null and null is returned.
			Logger.error("HttpTransportLayer", e);
		}

		return rsp;
	}

	private ResponseHandler getHandler(int type) {
		// Handlers are created lazily, type 0 as raw and type 1 as XML, and cached so each type is
		// built once.
		ResponseHandler handler = handlers.get(type);
		if (handler == null) {
			switch (type) {
				case 0:
					handler = new RawResponseHandler();
					break;
				case 1:
					handler = new XmlResponseHandler();
					break;
			}
			handlers.put(type, handler);
		}
		return handler;
	}

	@Override
	public ServerAddress getConfig() {
		return this.config;
	}
	
	private boolean shouldSkipLog(String url) {
		for (String x : skipLogUrls) {
			if (x == url)
				return true;
		}
		return false;
	}

	private boolean isSessionCommand(String url) {
		return sessionIdCommand.equals(url) || sessionIdCommand.equals(url);
	}
}
