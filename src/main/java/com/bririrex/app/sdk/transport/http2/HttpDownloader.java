/*
 * Downloads one URL into a local file over HttpURLConnection, reporting progress to an optional
 * listener and optionally pausing the read loop. download sizes the buffers, opens a
 * TrackedConnection that stays registered for the transfer, and requires a positive
 * Content-Length. transferData then copies the stream, reporting progress when both the time
 * interval and the progress step have moved, and returns a status code. download turns that code
 * into a success callback, a cancellation callback, or an error callback followed by an
 * IOException. The fullSpeed constructor flag controls pausing, while the fullspeed argument of
 * download only doubles the buffer size.
 */
package com.bririrex.app.sdk.transport.http2;

import android.net.Uri;

import com.bririrex.app.sdk.transport.error.TransportError;
import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * http下载器
 */
public class HttpDownloader {
    protected final int connectTimeout = 30 * 1000;
    protected final int readTimeout = 30 * 1000;
    /**
     * Any value other than 1 keeps the 8 KiB block; it is read at each download call.
     */
    public int bufferMode = 2; // 1 selects the large read buffer

    // full speed mode: download data as possible
    private boolean fullSpeed;
    // number of progress steps over the whole download
    private int progressSteps;

    //进度间隔
    private int pauseIntervalMs = 100;

    /**
     * 构造方法
     *
     * @param fullSpeed     是否是全速下载
     * @param progressSteps 进度节点
     */
    public HttpDownloader(boolean fullSpeed, int progressSteps) {
        this.fullSpeed = fullSpeed;
        // limit steps to 10..500
        if (progressSteps > 500) {
            progressSteps = 500;
        }
        if (progressSteps < 10) {
            progressSteps = 10;
        }
        // For example, 1000 is stored as 500 and 3 is stored as 10.
        this.progressSteps = progressSteps;
    }

    /**
     * 构造方法
     */
    public HttpDownloader() {
        this(false, 100);  // percent steps by default
    }

    /**
     * 连接开启方法
     *
     * @param url 链接
     * @return TrackedConnection
     * @throws IOException 可能抛出的异常
     */
    protected TrackedConnection openConnection(String url) throws IOException {
        // Percent-encodes everything except letters, digits and the listed characters, so
        // separators such as / ? & = and existing %-escapes survive while spaces and non-ASCII
        // characters become escapes; the tracked connection records the unencoded string.
        String urlEncoded = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");//转义给出的字符串中,safe参数不被转义
        HttpURLConnection connection = (HttpURLConnection) new URL(urlEncoded).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // An empty value keeps the platform from asking for gzip, so the body arrives uncompressed
        // and its length matches getContentLength.
        connection.setRequestProperty("Accept-Encoding", "");
        // register adds the wrapper to the shared set of active connections, and closeConnection
        // removes it again.
        return new TrackedConnection(url, connection).register();
    }

    /**
     * 结束
     *
     * @param trackedConnection 打开的connection
     */
    private void closeConnection(TrackedConnection trackedConnection) {
        // Removes the connection from the active set first, then asks for the response code and
        // disconnects, ignoring any exception from either call.
        trackedConnection.unregister();
        try {
            trackedConnection.connection.getResponseCode();
        } catch (Exception ce) {
        }
        try {
            trackedConnection.connection.disconnect();
        } catch (Exception ce) {
        }
    }

    /**
     * 下载
     *
     * @param url         远端url
     * @param localFile   本地文件
     * @param fullspeed   是否全速
     * @throws IOException 可能的异常
     */
    public void download(String url, File localFile, TransferListener listener,
                         boolean fullspeed) throws IOException {
        // The block is 8 KiB, or 800 KiB when bufferMode is 1, and fullspeed doubles it to 16 KiB
        // or 1600 KiB; it sizes both buffered streams and the copy buffer.
        int blocksize = 8 * 1024;
        if (bufferMode == 1) {
            blocksize = 800 * 1024;
        }
        if (fullspeed) {
            blocksize *= 2;
        }
        // The parent directory is created before the connection opens, so the output file can be
        // created later.
        FileUtils.createDir(localFile.getParent());
        TrackedConnection trackedConnection = openConnection(url);
        HttpURLConnection connection = trackedConnection.connection;
        // Reading the length makes the connection send the request; -1 for an unknown length and 0
        // for an empty body both take the error branch below with code 4098.
        int contentLength = connection.getContentLength();
        Logger.debug("HttpDownloader", url + "::content Length--:" + contentLength);
        if (contentLength > 0) {
            BufferedInputStream inputStream = null;
            BufferedOutputStream out = null;
            try {
                inputStream = new BufferedInputStream(connection.getInputStream(), blocksize);
                if (listener != null) {
                    // onProgress gets the expected byte count once, and onTotal later reports the
                    // bytes received so far.
                    listener.onProgress(contentLength);
                }
                out = new BufferedOutputStream(new FileOutputStream(localFile), blocksize);
                // Result codes are 0 when the full length arrived, 4100 when the listener
                // cancelled, and 4097 when fewer bytes arrived than announced.
                int transferResult = transferData(trackedConnection, inputStream, out, contentLength, blocksize, localFile, listener);
                IoUtils.closeQuietly(out);
                IoUtils.closeQuietly(inputStream);
                // 4100 is only returned when a listener exists, so no null check is needed here;
                // cancellation calls onFailure with the URL and returns without an exception.
                if (transferResult == 4100) {
                    listener.onFailure(url);
                } else if (transferResult != 0) {
                    if (listener != null) {
                        listener.onError(new TransportError("the download size is not equal contentLength:"
                                + contentLength, transferResult));
                    }
                    throw new IOException("the download size is not equal contentLength:" + contentLength);
                } else {
                    if (listener != null) {
                        listener.onSuccess(localFile.getCanonicalPath());
                    }
                }
            } finally {
                // The finally block unregisters and disconnects on every path, including the
                // IOException thrown above.
                closeConnection(trackedConnection);
                IoUtils.closeQuietly(out);
                IoUtils.closeQuietly(inputStream);
            }
        } else {
            // No streams were opened in this branch, so only the connection needs closing before
            // the error is reported.
            closeConnection(trackedConnection);
            if (listener != null) {
                listener.onError(new TransportError("the content Length is null.",
                        4098));
            }
            throw new IOException("the content Length is null" + contentLength);
        }
    }

    /**
     * 开启传输
     *
     * @param trackedConnection 中间connection
     * @param inputStream       输入流
     * @param localFile         存储文件
     * @param contentLength     长度
     * @param blocksize         每次读取的长度
     * @param out               输出流
     * @throws IOException 可能抛出的异常
     */
    private int transferData(TrackedConnection trackedConnection, InputStream inputStream,
                             OutputStream out, int contentLength,
                             int blocksize, File localFile, TransferListener listener) throws IOException {
        // download the file
        byte[] buffer = new byte[blocksize];
        int count;
        int allCount = 0;
        int lastPercent = -1;
        // The counters are stored on the tracked connection: totalLength once here, and
        // downloadedLength after every write.
        trackedConnection.totalLength = contentLength;
        long lastTime = System.currentTimeMillis();
        while (true) {
            // When not at full speed, the loop sleeps 10 ms on the pass where pauseIntervalMs, 100
            // ms, has elapsed since the last progress check; that check resets lastTime right
            // after the read, so the pause happens about once per interval.
            if (!fullSpeed) {
                int current = pauseIntervalMs;
                if ((System.currentTimeMillis() - lastTime) >= current) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                }
            }
            count = inputStream.read(buffer, 0, buffer.length);
            if (count == -1) {
                break;
            }
            allCount = allCount + count;
            out.write(buffer, 0, count);
            trackedConnection.downloadedLength = allCount;
            // callback handler, progress status
            int current = pauseIntervalMs;
            // Cancellation and progress are checked only once per interval and only after a read
            // returns, so a cancel request takes effect at the next such check.
            if ((System.currentTimeMillis() - lastTime) >= current) {
                lastTime = System.currentTimeMillis();
                if (listener != null) {
                    if (listener.isCancelled()) {
                        return 4100;
                    }
                    // Progress is bucketed into progressSteps: 250000 of 1000000 bytes with 100
                    // steps gives step 25, and onTotal fires only when the step changes; the long
                    // cast keeps allCount * progressSteps from overflowing int.
                    int percent = (contentLength <= 0 ? 0 :
                            (int) (((long) allCount * progressSteps) / contentLength));
                    if (percent != lastPercent) {
                        listener.onTotal(allCount);
                        lastPercent = percent;
                    }
                }
                Logger.debug("HttpDownloader", "contentLength:" + contentLength + "allCount:" + allCount
                        + " count:" + count);
            }
        }

        // Any byte count short of contentLength returns 4097.
        if (allCount >= contentLength) {
            return 0;
        }
        Logger.debug("HttpDownloader", "contentLength:" + contentLength + "allCount:" + allCount);
        return 4097;
    }
}
