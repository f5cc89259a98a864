/*
 * Serves a media file to a local player over HTTP while FileBlockDownloadLoader fills a cache file
 * with the download. The constructor derives the cache path from an MD5 of the URL and creates the
 * loader. It then binds a server socket and starts a listener thread, which hands each accepted
 * connection to a ClientHandler on a cached thread pool. Each handler reads the Range and
 * User-Agent headers and waits until the loader knows the file size. It then replays the loader's
 * response headers adjusted for the requested start, and copies file bytes to the socket as the
 * loader confirms each range is available. stop() or stopWithSize() ends these loops, closes the
 * client sockets and stops the loader.
 */
package com.bririrex.app.sdk.player.cache;

import android.text.TextUtils;

import com.bririrex.app.sdk.player.PlayerConfig;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.Md5Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpRequest;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHttpRequest;

/**
 * 本地http服务：把边下载边缓存的本地文件以流的方式回传给播放器
 */
public class BasePlayer {
    private static final String TAG = BasePlayer.class.getSimpleName();
    /**
     * Checked by the listener loop and by every wait and copy loop in ClientHandler; set true by
     * the constructor and false only by stop().
     */
    private boolean running = false;
    /**
     * Set only by stopWithSize(), then passed to loader.stop() together with totalSize.
     */
    private boolean closing;
    /**
     * Synchronized because the listener thread adds handlers while stop() iterates and clears the
     * list under the same lock.
     */
    private List<ClientHandler> handlers = Collections.synchronizedList(new ArrayList<ClientHandler>());
    /**
     * A cached pool, so each concurrent player connection gets its own thread.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private ServerSocket serverSocket;
    private Thread listenerThread = null;
    /**
     * Zero when the socket is bound, which lets the system pick a free port; replaced by the bound
     * port afterwards.
     */
    private int port;
    private String url;
    private BasePlayer.CompleteCallback completionCallback = null;
    private String localPath;
    private FileBlockDownloadLoader loader;
    /**
     * Stays -1 unless stopWithSize() supplies a size.
     */
    private long totalSize = -1;

    /**
     * All setup happens here: the loader is created before the socket. If binding fails, the
     * exception is only printed and getPort() keeps returning 0.
     */
    public BasePlayer(String mediaURL, BasePlayer.CompleteCallback callback) {
        Logger.info(TAG, "create HttpServier from url : " + mediaURL);
        running = true;
        url = mediaURL;
        completionCallback = callback;
        // try to create cache dir
        FileUtils.createDir(PlayerConfig.getCachePath() + "tmp/");
        // local cache file path
        localPath = PlayerConfig.getCachePath() + "tmp/" + Md5Utils.md5(mediaURL);
        loader = FileBlockDownloadLoader.create(mediaURL, localPath, completionCallback);
        // start local server to manage the connections
        try {
            serverSocket = new ServerSocket(port, 0, InetAddress.getByAddress(new byte[]{}));
            // The two-second timeout makes accept() return periodically so the loop notices
            // running turning false; the timeout exception is swallowed and the loop retries.
            serverSocket.setSoTimeout(2000);
            port = serverSocket.getLocalPort();
            listenerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (running) {
                        try {
                            Socket client = serverSocket.accept();
                            if (null != client) {
                                ClientHandler handler = new ClientHandler(client);
                                // Registered before execution so stop() can close this client's
                                // socket even while it is still streaming.
                                handlers.add(handler);
                                threadPool.execute(handler);
                            }
                        } catch (SocketTimeoutException e) {
                        } catch (IOException e) {
                        }
                    }
                }
            }, "thread-httpserver-listener");
            listenerThread.start();
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Port the player must connect to; meaningful only after the constructor bound the server
     * socket.
     */
    public int getPort() {
        return port;
    }

    /**
     * Closing each client socket makes a blocked write in streamToClient throw, which ends that
     * handler; the listener thread exits at its next accept timeout once running is false.
     */
    public void stop() {
        Logger.verbose(TAG, "stop start");
        long times = System.currentTimeMillis();
        running = false;
        synchronized (handlers) {
            for (ClientHandler c : handlers) {
                if (null != c) {
                    try {
                        c.socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            handlers.clear();
        }
        // closing and totalSize are still false and -1 here unless the call came through
        // stopWithSize().
        loader.stop(closing, totalSize);
        Logger.verbose(TAG, "stop use time : " + String.valueOf(System.currentTimeMillis() - times));
    }

    /**
     * Records the total size and marks the stop as a close before running the normal stop, so
     * loader.stop() receives both values.
     */
    public void stopWithSize(long size) {
        closing = true;
        totalSize = size;
        stop();
    }

    /**
     * 播放器拖动：代理本身无需动作，播放器随后的Range请求决定从哪里回传（见ClientHandler）
     */
    public void seekTo(long position) {
        Logger.verbose(TAG, "seekTo " + position);
    }

    /**
     * 设置下载监听器
     */
    public void setDownloadListener(DownloadListener downloadListener) {
        if (null != loader) {
            loader.setProgressListener(downloadListener);
        }
    }

    /**
     * 播放器接口
     */
    public interface CompleteCallback {
        public void onComplete();
    }

    /**
     * 下载监听接口
     */
    public interface DownloadListener {
        public void onStart(String file, long fileSize);

        public void onProgress(String file, long downloadedSize);

        public void onFinish(String file, String cache, boolean complete);

        public void onError(String file);

        public void onCancel(String url);
    }

    /**
     * Serves one player connection. rangeStart is the file offset the player asked for, and
     * bytesSent counts bytes written past that offset; loader.ensureRange receives both.
     */
    class ClientHandler implements Runnable {
        private Socket socket;
        private HttpRequest request;
        private long rangeStart = 0;
        private long bytesSent = 0;

        public ClientHandler(Socket s) {
            this.socket = s;
        }

        @Override
        public void run() {
            // A null request means the client sent no request line or reading failed, so nothing
            // is streamed.
            request = parseRequest(socket);
            if (null != request) {
                streamToClient(socket);
            }
        }

        /**
         * 解析请求
         *
         * @return 返回HttpRequest
         */
        private HttpRequest parseRequest(final Socket socket) {
            // Reads the request line, then scans header lines until Range and User-Agent have both
            // been seen, a blank line arrives, or the reader has no buffered input ready; only
            // those two headers are kept.
            HttpRequest req = null;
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
                Logger.verbose(TAG, "=============readRequest start==============");
                do {
                    line = reader.readLine();
                    Logger.verbose(TAG, line);
                    if (null != line && (line.toLowerCase()).startsWith("range: ")) {
                        reqFind = true;
                        // substring(7) drops the 7-character "range: " prefix, so "Range:
                        // bytes=1000-" gives "bytes=1000-".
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
                Logger.verbose(TAG, "=============readRequest  end==============");
                // No request line means the client closed without sending one; returning null
                // makes run() skip streaming.
                if (firstLine == null) {
                    return req;
                }
            } catch (IOException e) {
                return req;
            }
            StringTokenizer st = new StringTokenizer(firstLine);
            // The method and URI are the first two tokens; the URI's leading slash is stripped
            // before building the request.
            String method = st.nextToken();
            String uri = st.nextToken();
            String realUrl = uri.substring(1);
            req = new BasicHttpRequest(method, realUrl, new ProtocolVersion("HTTP", 1, 1));
            if (reqParam != null) {
                req.addHeader("Range", reqParam);
                // 记录拖动的起始位置
                rangeStart = Long.parseLong(reqParam.substring(6, reqParam.contains("-") ? reqParam.indexOf('-') : reqParam.length()));
            }
            if (userAgent != null) {
                req.addHeader("User-Agent", userAgent);
            }
            return req;
        }

        /**
         * 播放器数据流
         */
        private void streamToClient(Socket socket) {
            // Builds a response header from the loader's stored headers, then streams the cache
            // file from rangeStart until end of file, a closed socket, or running turning false.
            RandomAccessFile inputStream = null;
            //open output stream
            OutputStream output = null;
            //等待本地文件创建完成
            while (running && loader.getFileSize() < 0) {
                try {
                    Logger.verbose(TAG, "loader file is not create wait 100ms");
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    Logger.debug(TAG, e);
                }
            }
            //拖动设置
            StringBuffer stringBuffer = new StringBuffer();
            // Each stored header line is replayed; for a nonzero start, the range and length lines
            // are rewritten to match the offset.
            for (String header : loader.responseHeaders.toString().split("\n")) {
                if (rangeStart != 0) {
                    //初始请求时range为0-，后面拖动的时候改成rangeStart-
                    if (header.contains("Content-Range")) {
                        // For example, rangeStart 5000 turns "Content-Range: bytes 0-9999/10000"
                        // into "bytes 5000-9999/10000".
                        header = header.replace("0-", rangeStart + "-");
                    } else if (header.contains("Content-Length")) {
                        //Content-Length等于文件大小减去拖动位置
                        header = header.substring(0, 15).concat(String.valueOf(loader.getFileSize() - rangeStart));
                    }
                }
                //把Connection: close改为keep-alive
                if (header.contains("Connection")){
                    header = header.replace("close","keep-alive").replace("Close","keep-alive");
                }
                stringBuffer.append(header).append("\n");
            }
            // The extra blank line ends the header block, so the bytes that follow are read as the
            // body.
            stringBuffer.append("\n");
            String headerLine = stringBuffer.toString();
            Logger.verbose(TAG, "=================respone header start========================");
            Logger.verbose(TAG, headerLine);
            Logger.verbose(TAG, "=================respone header end========================");
            try {
                if (socket.isClosed()) {
                    return;
                }
                output = socket.getOutputStream();
                byte[] buffer = headerLine.toString().getBytes();
                output.write(buffer, 0, buffer.length);
                output.flush();
                //open inputstream to read from tmp file
                byte[] out_buff = new byte[1024 * 64];
                int read_indicator = 0;
                inputStream = new RandomAccessFile(localPath, "");
                // Positioning at rangeStart makes the first body byte the one the player asked
                // for.
                inputStream.seek(rangeStart);//流播放拖动的起始位置
                while (running) {
                    //等待所需区间的数据下载完成
                    while (running && !loader.ensureRange(rangeStart, bytesSent, out_buff.length)) {
                        try {
                            Logger.verbose(TAG, "no data to read wait 100ms,range=" + rangeStart + ",write=" + bytesSent);
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            Logger.debug(TAG, e);
                        }
                    }
                    read_indicator = inputStream.read(out_buff, 0, out_buff.length);
                    // A read of -1 (end of file) or a closed or output-shutdown socket ends the
                    // stream.
                    if (read_indicator <= -1 || socket.isOutputShutdown() || socket.isClosed()) {
                        Logger.verbose(TAG, " range : " + rangeStart + ",write file end : " + bytesSent);
                        break;
                    }
                    output.write(out_buff, 0, read_indicator);
                    output.flush();
                    // bytesSent grows only after a successful write, so the next ensureRange check
                    // covers the next unsent block.
                    bytesSent += read_indicator;
                }
            } catch (IOException e) {
                Logger.error(TAG, "IOException in socket range : " + rangeStart + ",write="+bytesSent);
                Logger.debug(TAG, e);
            } finally {
                // Output, socket and file are closed whether streaming ended normally or through
                // an IOException, for example when the player disconnects.
                try {
                    if(null != output)
                        output.close();
                    if(null != socket)
                        socket.close();
                    if(null != inputStream)
                        inputStream.close();
                } catch (IOException e) {
                    Logger.debug(TAG, e);
                }
            }
        }
    }
}
