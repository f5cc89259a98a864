/*
 * Downloads one byte range of a remote file into a shared local file at that range's offset, so
 * several instances can fill one file in parallel. Block n (1-based) spans blockSize*(n-1) to
 * blockSize*n-1, clipped to totalLength, and the request resumes at the in-block offset held in
 * position. Each chunk is reported to the FwDownloader as block progress and as added bytes, while
 * the downloader polls the volatile flags to restart, cancel or wait.
 */
package com.bririrex.app.sdk.transport.download.parallel;

import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.ThreadUtil;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 分段下载，每个块对应一个线程，分段下载存到同一个文件中。
 */
public class DownloadThread extends Thread {
    // 块序号，从1开始
    private int threadId = -1;
    private URL url;
    private long blockSize;
    private File file;
    /**
     * Bytes of this block already written, counted from the block start rather than the file
     * start; set to -1 after an exception.
     */
    private long position;
    private FwDownloader downloader;
    private long totalLength = 0;

    /**完成标记*/
    private volatile boolean complete = false;
    /**是否已被取消*/
    public volatile boolean cancelled = false;
    /**是否发生错误*/
    public volatile boolean failed = false;
    /**是否要求取消*/
    private volatile boolean stopRequested = false;
    public boolean finished = false;//是否真正结束线程

    /**
     * 构造方法，给定下载对象、URL、要保存到的文件、块长度、起始位置。
     */
    public DownloadThread(FwDownloader downloader, URL url, File file, long blockSize, long position, int threadId, long totalLength) {
        this.url = url;
        this.file = file;
        this.blockSize = blockSize;
        this.downloader = downloader;
        this.threadId = threadId;
        this.position = position;
        this.totalLength = totalLength;
    }

    @Override
    public void run() {
        // A block whose saved offset already reaches blockSize has nothing to do, so run returns
        // without touching any flag.
        if (position < blockSize) {
            InputStream _input = null;
            RandomAccessFile _raccess = null;
            HttpURLConnection conn = null;
            try {
                if(stopRequested){
                    cancelled = true;
                    return;
                }
                conn = (HttpURLConnection) url.openConnection();
                // 设置超时时间为60秒
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);
                // 设置请求类型为Get类型
                conn.setRequestMethod("GET");
                // 设置请求的头
                conn.setRequestProperty("Accept", "*/*");
                // 设置请求的头
                conn.setRequestProperty("Referer", url.toString());
                // 设置请求的头
                conn.setRequestProperty("Charset", "UTF-8");
                // Example: blockSize 4, block 3, position 1 gives startPos 9 and endPos 11; with
                // totalLength 10 the end is clipped to 9, so only byte 9 is requested.
                long startPos = blockSize * (threadId - 1) + position;//获取对应的开始字节
                long endPos = blockSize * (threadId) - 1;//获取对应的结束字节
                if(endPos>= totalLength)
                    endPos=totalLength-1;
                // A shorter last block that is already fully written has nothing left to fetch.
                if(startPos > endPos){
                    complete = true;
                    return;
                }
                // 设置获取实体数据的范围
                conn.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);

                conn.setRequestProperty(
                        "User-Agent",
                        "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
                conn.setRequestProperty("Connection", "Keep-Alive");

                _input = conn.getInputStream();
                byte[] buffer = new byte[1024];
                int offset = 0;
                Logger.info("ParallelDownloadThread", "Thread " + threadId + " start download from position " + startPos+",end:"+endPos);
                // If a stop was requested the file stays unopened, and the loop below checks the
                // same flag first, so write is never reached on a null file.
                if(!stopRequested) {
                    _raccess = new RandomAccessFile(file, "rw");
                    _raccess.seek(startPos);
                }
                while (!stopRequested && (offset = _input.read(buffer, 0, 1024)) != -1) {
                    _raccess.write(buffer, 0, offset);
                    position += offset;
                    downloader.putBlockProgress(threadId, position);
                    downloader.addDownloaded(offset);
                }

                if(stopRequested)
                    cancelled = true;
                else
                    complete = true;

            } catch (Exception e) {
                if(stopRequested)
                    cancelled = true;
                else
                    failed = true;
                // With position at -1 isComplete stays false unless complete was set, so the
                // downloader sees an unfinished failed block and restarts it from its own stored
                // block progress.
                position = -1;
                Logger.error("ParallelDownloadThread", e);
            } finally {
                if (conn != null)
                    conn.disconnect();
                IoUtils.closeQuietly(_input);
                IoUtils.closeQuietly((Closeable) _raccess);
                ThreadUtil.sleep(100);
                finished = true;
            }
        }
    }

    /**
     * 取消任务
     */
    public void cancel(){
        stopRequested = true;

        // A thread that already finished without completing will never reach its own cancelled
        // assignment, so it is marked here; the downloader relies on this to stop waiting on
        // failed blocks.
        if(finished && !isComplete()){
            cancelled = true;
        }
        interrupt();
    }

    public boolean isComplete() {
        return complete || position >= blockSize;
    }
}
