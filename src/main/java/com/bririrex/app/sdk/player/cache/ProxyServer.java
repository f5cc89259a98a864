/*
 * Runs a local HTTP proxy for a media player. init() binds the server socket and must come first;
 * start() then launches a thread that accepts connections and hands each one to
 * MediaCacheManager's executor. Each task parses the request line plus its Range and User-Agent
 * headers and expands "---" in the path with proxyHost. If the manager's current cache file
 * already holds that URL, the task builds a 206 header itself. Otherwise it forwards the request
 * upstream through a customized HttpClient connection and relays the status and headers. In both
 * cases the body comes from a MediaCacheFile via streamToSocket, starting at the requested offset;
 * stop() closes the socket and clears the cache on the executor.
 */
package com.bririrex.app.sdk.player.cache;

import android.text.TextUtils;

import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.ParseException;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.DefaultResponseParser;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.CharArrayBuffer;

/**
 * 本地http媒体代理服务：把播放器的请求转发到远端主机，并通过MediaCacheManager的缓存文件把数据回传给播放器
 */
public class ProxyServer implements Runnable {

    private static final String TAG = "HttpMediaProxy";

    /**
     * Zero asks the system for a free port; init() replaces it with the bound port.
     */
    public int port = 0;
    private ServerSocket serverSocket;
    private MediaCacheManager cacheManager = null;
    private Thread serverThread;
    private ErrorListener errorListener;
    private String proxyHost;

    /**
     * Cleared by stop() and checked by the accept loop, before submitting each client task, and
     * again inside it.
     */
    public boolean running = false;

    // 请求地址中的"---"会被替换为 http://proxyHost/
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    /**
     * Must run before start(). If binding fails, the error is only logged and serverSocket stays
     * null, so start() refuses to run.
     */
    public void init() {
        // dynamically finds an available port
        // and creates the server socket
        try {
            serverSocket = new ServerSocket(port, 0, InetAddress.getByAddress(new byte[]{}));
            port = serverSocket.getLocalPort();
            // Obtained only after the socket is bound, so a failed bind also leaves cacheManager
            // null.
            cacheManager = MediaCacheManager.getInstance();
        } catch (Exception e) {
            Logger.warn(TAG, "initializing server error:", e);
        }
    }

    public int getPort() {
        return port;
    }

    /**
     * Initializes the manager's executor before the accept thread exists, because acceptClient
     * submits every connection to it.
     */
    public synchronized void start() {
        if (serverSocket == null) {
            Logger.warn(TAG, "local socket server is not inited.");
            return;
        }
        cacheManager.initExecutor();
        running = true;
        serverThread = new Thread(this, "http_media_proxy_svr");
        serverThread.start();
    }

    @Override
    public void run() {
        Logger.debug(TAG, "media proxy server start running...");
        // accept() has no timeout here; the loop ends when stop() sets running false and then
        // closes the socket, which makes accept throw, after which the condition fails.
        while (running) {
            try {
                Socket client = serverSocket.accept();
                acceptClient(client);
            } catch (Exception e) {
                Logger.warn(TAG, "socket server new connect error.", e);
            }
        }
        Logger.debug(TAG, "shutting down media proxy server.");
    }

    private void acceptClient(final Socket socket) {
        Logger.debug(TAG, "new client connected");
        if (!running) {
            return;
        }
        // running is checked again inside the task because stop() may happen between submission
        // and execution; the finally block closes the socket however the task ends.
        MediaCacheManager.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!running) {
                        return;
                    }
                    Logger.debug(TAG, "new client connected thread start.");
                    HttpRequest request = readRequest(socket);
                    if (request != null) {
                        handleRequest(request, socket);
                    }
                } catch (Exception e) {
                    Logger.debug(TAG, e);
                } finally {
                    IoUtils.closeQuietly(socket);
                }
            }
        });
    }

    /**
     * Reads the request line, then scans headers only for Range and User-Agent, stopping once both
     * are found, at a blank line, or when no more input is ready. Returns null on a read error or
     * if the client sent no request line.
     */
    private HttpRequest readRequest(final Socket socket) {
        boolean reading = true;
        String firstLine;
        String reqParam = null, userAgent = null;
        try {
            InputStream is = socket.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is), 1024);
            String line = null;
            boolean reqFind = false, userAgentFind = false;
            firstLine = reader.readLine();
            Logger.verbose(TAG, null != firstLine ? firstLine : "firstLine is null");
            do {
                line = reader.readLine();
                Logger.verbose(TAG, line);
                if (null != line && (line.toLowerCase()).startsWith("range: ")) {
                    reqFind = true;
                    reqParam = line.substring(7);
                }
                if (null != line && (line.toLowerCase()).startsWith("user-agent: ")) {
                    userAgentFind = true;
                    userAgent = line.substring(12);
                }
                if ((reqFind && userAgentFind) || TextUtils.isEmpty(line)) {
                    reading = false;
                }
            } while (reading && reader.ready());
        } catch (Exception e) {
            Logger.warn(TAG, "Error parsing request", e);
            return null;
        }
        if (firstLine == null) {
            Logger.info(TAG, "player client closed connection without a request.");
            return null;
        }
        StringTokenizer st = new StringTokenizer(firstLine);
        String method = st.nextToken();
        String uri = st.nextToken();
        Logger.debug(TAG, uri);
        // Strips the leading slash, so "/---a/b.mp4" becomes "---a/b.mp4", which handleRequest
        // later expands with proxyHost.
        String realUrl = uri.substring(1);
        Logger.debug(TAG, realUrl);
        final HttpRequest request = new BasicHttpRequest(method, realUrl, new ProtocolVersion("HTTP", 1, 1));
        if (reqParam != null) {
            request.addHeader("Range", reqParam);
        }
        if (userAgent != null) {
            request.addHeader("User-Agent", userAgent);
        }
        return request;
    }

    /**
     * Sends response headers, then the body from the cache, choosing between forwarding upstream
     * and answering from the current cache file.
     */
    private void handleRequest(HttpRequest request, Socket socket) throws IOException {
        if (request == null) {
            return;
        }
        Header rang_h = request.getFirstHeader("Range");
        String rangStr = null == rang_h ? null : request.getFirstHeader("Range").getValue();
        if (!TextUtils.isEmpty(rangStr)) {
            Logger.debug(TAG, "rang param:" + rangStr);
        } else {
            Logger.debug(TAG, "no rang param.");
        }
        long range_start = 0;
        if (!TextUtils.isEmpty(rangStr)) {
            // Drops "bytes=" and parses the digits before the hyphen: "bytes=2048-" gives 2048. A
            // value with no hyphen or a leading one, such as "bytes=-500", leaves range_start at
            // 0, as does a parse failure.
            rangStr = rangStr.substring(6);
            int hyphen='-';
            int aw = rangStr.indexOf(hyphen);
            if(aw>0){
                String sstart=rangStr.substring(0, aw);
                try {
                    range_start=Long.parseLong(sstart);
                } catch (NumberFormatException e) {
                    Logger.debug(TAG, e);
                    range_start=0;
                }
            }
        }
        String url = request.getRequestLine().getUri().replace("---", String.format("http://%s/", proxyHost));
        Logger.debug(TAG, "processing request:" + url);
        MediaCacheFile cacheFile = cacheManager.getCurrent();
        // The request goes upstream unless the manager's current cache file exists and its URL
        // matches case-insensitively.
        if (null == cacheFile || !cacheFile.url.equalsIgnoreCase(url)) {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            // ProxyConnManager makes the client open ProxyClientConnection instances, whose
            // status-line parser adds its own protocol-prefix check after the default one.
            SingleClientConnManager scm = new ProxyConnManager(
                    httpclient.getParams(), schemeRegistry);
            DefaultHttpClient hcptc = new DefaultHttpClient(scm,
                    httpclient.getParams());
            HttpGet get = new HttpGet(url);
            // The kept Range and User-Agent headers are forwarded, so the remote server answers
            // for the same byte range the player asked for.
            for (Header header : request.getAllHeaders()) {
                get.addHeader(header);
            }
            HttpResponse rsp = null;
            try {
                rsp = hcptc.execute(get);
                Logger.debug(TAG, "send request to remote done:" + url);
            } catch (Exception e) {
                Logger.warn(TAG, "Error send request to remote", e);
                // -1 is reported for any failure to reach the remote host; the connection manager
                // is then shut down and nothing is written to the player.
                if (errorListener != null) {
                    errorListener.onError(-1);
                }
            }
            if (rsp == null || !running) {
                scm.shutdown();
                return;
            }
            Logger.debug(TAG, "anylse rang...");
            // Taken from the upstream entity (negative if unknown) and passed with the URL to
            // getOrCreate.
            long file_len = rsp.getEntity().getContentLength();
            StatusLine sl = rsp.getStatusLine();
            HttpResponse hr = new BasicHttpResponse(sl);
            hr.setHeaders(rsp.getAllHeaders());
            // The upstream status line and headers are relayed to the player as received, ending
            // with a blank line; only the body comes from the cache.
            StringBuilder httpString = new StringBuilder();
            httpString.append(hr.getStatusLine().toString());
            httpString.append("\n");
            for (Header h : hr.getAllHeaders()) {
                httpString.append(h.getName()).append(": ").append(h.getValue()).append("\n");
            }
            httpString.append("\n");
            OutputStream outputstream = null;
            try {
                byte[] buffer = httpString.toString().getBytes();
                outputstream = socket.getOutputStream();
                outputstream.write(buffer, 0, buffer.length);
                Logger.debug(TAG, "rsp headers done:\n" + httpString);
                // The upstream connection is released once the headers are written; this method
                // reads none of the upstream body and streams the cache file instead.
                scm.shutdown();
                if (!socket.isClosed()) {
                    MediaCacheFile cFile = cacheManager.getOrCreate(url, file_len);
                    cFile.streamToSocket(socket, range_start);
                }
            } catch (Exception e) {
                Logger.verbose(TAG, e);
            } finally {
                Logger.debug(TAG, "streaming complete");
                IoUtils.closeQuietly(outputstream);
            }
        } else {
            Logger.debug(TAG, "cache file is exist:" + url);
            // Cache hit: no network call is made, and a 206 header is built from the cached file
            // size.
            StringBuilder headerLine = new StringBuilder();
            headerLine.append("HTTP/1.1 206 Partial Content").append("\n");
            headerLine.append("Server: VYOU_HTTP_SERVER/2.1.3 CAM WEB 1.0").append("\n");
            headerLine.append("Cache-Control: max-age=7200").append("\n");
            headerLine.append("Connection: keep-alive").append("\n");
            headerLine.append("Content-Type: video/mp4").append("\n");
            headerLine.append("Accept-Ranges: bytes").append("\n");
            // For example, fileSize 10000 and range_start 4000 give "Content-Range: bytes
            // 4000-9999/10000" and "Content-Length: 6000".
            headerLine.append(String.format("Content-Range: bytes %s-%s/%s", range_start, "" + (cacheFile.fileSize - 1), "" + cacheFile.fileSize)).append("\n");
            headerLine.append("Content-Length: " + (cacheFile.fileSize - range_start)).append("\n");
            headerLine.append("\n");
            OutputStream outputstream = socket.getOutputStream();
            byte[] buffer = headerLine.toString().getBytes();
            outputstream.write(buffer, 0, buffer.length);
            Logger.debug(TAG, "moni rsp headers done:\n" + headerLine);
            cacheFile.streamToSocket(socket, range_start);
            Logger.debug(TAG, "streaming complete");
        }
    }

    /**
     * running is set false before the socket is closed, so the accept loop, woken by the close,
     * exits instead of retrying.
     */
    public void stop() {
        Logger.verbose(TAG, "stop http media proxy server.");
        running = false;
        if (serverSocket == null) {
            return;
        }
        try {
            serverSocket.close();
        } catch (IOException e) {
            Logger.debug(TAG, e);
        } finally {
            // 无论关闭是否成功，都在线程池中清理缓存
            MediaCacheManager.getInstance().executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Cache clearing runs before the executor shutdown, inside a task on that same
                    // executor.
                    cacheManager.clearCache();
                    cacheManager.shutdownExecutor();
                }
            });
        }
    }

    /**
     * Connection manager whose only change is the operator it creates, so every upstream
     * connection is a ProxyClientConnection.
     */
    class ProxyConnManager extends SingleClientConnManager {
        private ProxyConnManager(HttpParams params, SchemeRegistry schreg) {
            super(params, schreg);
        }

        @Override
        protected ClientConnectionOperator createConnectionOperator(SchemeRegistry sr) {
            return new ProxyConnOperator(sr);
        }
    }

    class ProxyConnOperator extends DefaultClientConnectionOperator {
        public ProxyConnOperator(SchemeRegistry sr) {
            super(sr);
        }

        @Override
        public OperatedClientConnection createConnection() {
            return new ProxyClientConnection();
        }
    }

    /**
     * Connection whose responses are parsed with ProtocolVersionLineParser instead of the default
     * line parser.
     */
    class ProxyClientConnection extends DefaultClientConnection {
        @Override
        protected HttpMessageParser createResponseParser(final SessionInputBuffer buffer, final HttpResponseFactory responseFactory, final HttpParams params) {
            return new DefaultResponseParser(buffer, new ProtocolVersionLineParser(), responseFactory, params);
        }
    }

    /**
     * Line parser for upstream status lines. It defers to BasicLineParser and applies its own
     * prefix check only where the base parser finds no protocol version.
     */
    private class ProtocolVersionLineParser extends BasicLineParser {
        @Override
        public boolean hasProtocolVersion(final CharArrayBuffer buffer, final ParserCursor cursor) {
            final boolean superFound = super.hasProtocolVersion(buffer, cursor);
            if (!superFound) {
                boolean found = true;
                int index = cursor.getPos();
                final String protocol = "".substring(0, "".length());
                if (buffer.length() < protocol.length()) found = false;
                else {
                    // A negative cursor position checks the prefix at the end of the buffer,
                    // position 0 first skips leading whitespace, and any other position is checked
                    // as is.
                    if (index < 0)
                        index = buffer.length() - protocol.length();
                    else if (index == 0)
                        while (index < buffer.length() && HTTP.isWhitespace(buffer.charAt(index)))
                            index++;
                    found = (index + protocol.length()) <= buffer.length() &&
                            buffer.substring(index, index + protocol.length()).equals(protocol);
                }
                return found;
            }
            return superFound;
        }

        @Override
        public ProtocolVersion parseProtocolVersion(final CharArrayBuffer buffer, final ParserCursor cursor) {
            if (buffer == null)
                throw new IllegalArgumentException("Char array buffer may not be null");
            if (cursor == null)
                throw new IllegalArgumentException("Parser cursor may not be null");
            final String _protocol = "".substring(0, "".length());
            final int protocolLength = _protocol.length();
            final int startIndex = cursor.getPos();
            final int indexLen = cursor.getUpperBound();
            skipWhitespace(buffer, cursor);
            int index = cursor.getPos();
            if (index + protocolLength + 4 > indexLen)
                throw new ParseException("Not a valid protocol version: " + buffer.substring(startIndex, indexLen));
            final boolean ok = buffer.substring(index, index + protocolLength).equals(_protocol);
            if (!ok)
                return super.parseProtocolVersion(buffer, cursor);
            cursor.updatePos(index + protocolLength);
            return createProtocolVersion(1, 0);
        }

        @Override
        public StatusLine parseStatusLine(final CharArrayBuffer buffer, final ParserCursor cursor) {
            return super.parseStatusLine(buffer, cursor);
        }
    }
}
