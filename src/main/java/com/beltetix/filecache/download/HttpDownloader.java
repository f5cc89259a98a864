/*
 * Downloads one HTTP resource into a local file over HttpURLConnection and reports to an optional
 * DownloadListener. download opens the connection and requires a positive content length. It then
 * hands buffered streams to transfer, which copies chunks, can pause to limit speed, and limits
 * progress callbacks by both time and step. The code that transfer returns decides whether
 * download reports completion, cancellation or an error; on the error paths it both notifies the
 * listener and throws IOException.
 */
package com.beltetix.filecache.download;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Http文件下载器
 *
 */
public class HttpDownloader {
    /** 超时阈值 */
    protected final int connectTimeoutMs = 30000;
    /**
     * Both timeouts are 30 s: one for connecting, one for waiting between reads.
     */
    protected final int readTimeoutMs = 30000;
    /** 是否全速下载不限速 */
    private boolean unthrottled = false;
    /** 下载模式 1为大内存，其他为小内存，默认为2 */
    public int bufferSizeMode = 2;
    /** 下载进度通知时间间隔 */
    private int progressIntervalMs=100;
    /** 下载进度通知间隔步长 */
    private int progressMax = 100;

    /**实例化HttpDownLoader，以一定的速率进行下载
     * @param unthrottled 不限速下载
     * @param progressMax 一轮的最大下载步数
     */
    public HttpDownloader(boolean unthrottled,int progressMax) {
        this.unthrottled = unthrottled;
        // progressMax is clamped into 10..500, so 1000 becomes 500 and 3 becomes 10; it is the
        // number of progress steps the full length is divided into.
        progressMax = progressMax > 500 ? 500 : progressMax;
        this.progressMax = progressMax < 10 ? 10 : progressMax;
    }
    /**实例化HttpDownLoader*/
    public HttpDownloader() {
        this(false,100);
    }

    /** 打开http连接
     * @param url Http地址
     * @return http connection
     * @throws IOException
     */
    protected HttpURLConnection openConnection(String url) throws IOException {
        // url参数需要encode一下
        url = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
        // 连接服务地址
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        // 请求不需要zip压缩
        connection.setRequestProperty("Accept-Encoding", "");
        return connection;
    }

    /** 关闭http连接 */
    private static void closeConnection(HttpURLConnection connection) {
        // Each step swallows its own exception, so closing never throws over the caller's own
        // error.
        try {
            connection.getResponseCode();
        } catch (Exception e) {
        }
        try {
            connection.disconnect();// 关闭连接
        } catch (Exception e) {
        }
    }

    /**
     * 下载一个文件。
     * 若文件已经存在，则仍然下载，若有同步问题需自己处理，由调用者负责保存文件
     * @param url Http地址
     * @param file 本地文件地址，文件路径将被创建
     * @param listener 下载过程监听器，可能不回调用户线程
     * @param useBigBuffer 是否尝试使用大缓冲区
     */
    public void download(String url,File file,DownloadListener listener,boolean useBigBuffer) throws IOException {
        // 大内存为800K，小内存为8K.
        int totalBufSize = 1024 * 8;
        // Mode 1 picks 800 KB, while mode 2 and any other value keep 8 KB; useBigBuffer doubles
        // either, so mode 1 with a big buffer gives 1600 KB for both stream buffers and the copy
        // array.
        if(bufferSizeMode==1) {
            totalBufSize = 1024 * 800;
        }else if(bufferSizeMode==2) {
            totalBufSize = 1024 * 8;
        }
        if(useBigBuffer) {
            totalBufSize = totalBufSize*2;
        }

        // 文件目录如果不存在，new一个
        File dir = file.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // open http connection
        HttpURLConnection connection = openConnection(url);
        // get content length
        int contentLength = connection.getContentLength();
        Log.v("HttpDownloader", url + "::content Length--:" + contentLength);
        // A missing length (-1) or a zero length is rejected up front, because completion is
        // judged by comparing the bytes copied with this length.
        if (contentLength <= 0) {
            closeConnection(connection);
            if (listener != null) {
                listener.onError(new Exception("the content Length is null. contentLength:"
                    + contentLength));
            }
            throw new IOException("the content Length is null" + contentLength);
        }

        OutputStream fos=null;
        InputStream is=null;
        try {
            // create buffer and use input stream
            is = new BufferedInputStream(connection.getInputStream(), totalBufSize);
            // 通知下载开始
            if (listener != null) {
                listener.onStart(contentLength);
            }

            // create file output stream
            fos = new BufferedOutputStream(new FileOutputStream(file),totalBufSize);
            // 数据传输并回调监听器
            int errCode = transfer(is, fos, contentLength,totalBufSize,listener);
            // close stream
            DownloadUtils.closeQuietly(fos);
            DownloadUtils.closeQuietly(is);

            // 4100 means onProgress asked to stop, 0 means at least contentLength bytes arrived,
            // and 4097 becomes onError plus an IOException. The streams are closed just above so
            // the file is flushed before onComplete reports its canonical path.
            if (errCode == 4100) {
                listener.onCancel(url);
            } else if (errCode == 0) {
                if (listener != null) {
                    listener.onComplete(file.getCanonicalPath());
                }
            } else {
                String error = "the download size is not equal contentLength:" + contentLength;
                if (listener != null) {
                    listener.onError(new Exception(error + " errorCode:" + errCode));
                }
                throw new IOException(error);
            }
        } finally {
            // These also run when transfer or a callback throws, so the streams and connection are
            // released on every way out of the try.
            DownloadUtils.closeQuietly(fos);
            DownloadUtils.closeQuietly(is);
            closeConnection(connection);
        }
    }

    /** 将源输入流拷贝到目标文件流里面
     * @param in
     * @param out
     * @param contentLength
     * @param totalBufSize
     * @param listener
     * @return 0为完成，4100为用户停止，4097为未下载完整
     * @throws IOException
     */
    private int transfer(InputStream in, OutputStream out, int contentLength,int totalBufSize, DownloadListener listener)
            throws IOException {
        byte[] buffer = new byte[totalBufSize];
        int count = 0;
        int total = 0;
        int max = 0;
        // postMax starts at -1, so the first elapsed interval always reports; ostart marks the
        // time of the last progress check.
        int postMax=-1;
        long ostart=System.currentTimeMillis();
        // Unless unthrottled, a 10 ms pause runs once a progress interval has elapsed; the check
        // below then resets ostart, so there is at most one pause per 100 ms interval.
        while (true) {
            // 限速时休眠
            if (!unthrottled && System.currentTimeMillis() - ostart >= progressIntervalMs) {
                try {
                    Thread.sleep(10);//delay控制下载速度
                } catch (Exception ex) {
                }
            }

            // 接收文件流
            count = in.read(buffer, 0, totalBufSize);
            if (count == -1) {
                break;
            }

            // 流写入buffer
            total += count;
            out.write(buffer, 0, count);

            // 控制进度通知的数量
            if( System.currentTimeMillis() - ostart >= progressIntervalMs ){
                // 准备下一次
                ostart=System.currentTimeMillis();
                // 拿出最新进度判断是否满足通知间隔
                max = (contentLength <= 0) ? 0 : (int) ((long) total * progressMax / contentLength);
                if (max != postMax) {
                    if (listener != null) {
                        // A true return stops the copy at once, and download then calls onCancel.
                        if (listener.onProgress(total)) {
                            //用户停止
                            return 4100;
                        }
                    }
                    postMax=max;
                }
                Log.v("HttpDownloader", "contentLength:" + contentLength + "allCount:" + total + " count:" + count);
            }


        }
        // Requires the received total to reach contentLength to count as complete.
        if (total >= contentLength) {
            return 0;
        }
        Log.v("HttpDownloader", "contentLength:" + contentLength + "allCount:" + total);
        return 4097;
    }


}
