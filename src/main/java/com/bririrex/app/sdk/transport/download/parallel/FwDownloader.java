/*
 * Downloads one URL into a local file using a fixed number of DownloadThread workers, each
 * fetching one block through an HTTP Range request. The constructor sends a probing GET, requires
 * status 200 and a positive Content-Length, derives the block size and sums any saved per-block
 * offsets into the downloaded total. download then sizes the file, starts a worker for each
 * unfinished block and polls every 100 ms or 1 s, restarting failed blocks up to 20 times in
 * total, reporting percentage changes and honouring listener cancellation. Workers write back
 * through putBlockProgress and addDownloaded, and getSavedProgress turns the per-block map into
 * two comma-separated strings that parseProgress reads back.
 */
package com.bririrex.app.sdk.transport.download.parallel;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.bririrex.app.sdk.transport.callback.TransferListener;
import com.bririrex.app.sdk.transport.error.TransportError;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.ThreadUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 分段下载类，给定的 一个 URL，会尝试一次请求单个文件，根据返回结果，从中提取文件大小，再根据多线程数量，分成N个块并行下载。
 */
public class FwDownloader {
    /**
     * 下载URL资源
     */
    private String url;
    private File file;
    private long blockSize;
    private DownloadThread[] threads;
    /**
     * Keys are 1-based block numbers, values are bytes written inside that block; workers update
     * it through putBlockProgress.
     */
    public Map<Integer, Long> blockProgress;
    private long downloadedSize = 0;
    private long fileSize = 0;
    private int restartCount;
    /**
     * Set only by reportResult after a successful run; the local variable of the same name in
     * download shadows it.
     */
    public boolean stopped;

    /**
     * 构造方法，获取文件大小并计算分块大小，并将下载过的大小记录下来。
     *
     * @throws ParallelDownloadException
     */
    public FwDownloader(String url, Map<Integer, Long> initProgress, File file, int threadNum) throws ParallelDownloadException {
        // 初始化变量
        FileUtils.createDir(file.getParent());
        HttpURLConnection conn = null;
        try {
            this.url = url;
            URL urlValue = new URL(this.url);
            this.file = file;
            this.threads = new DownloadThread[threadNum];
            conn = (HttpURLConnection) urlValue.openConnection();
            // 设置超时时间为60秒
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            // 设置请求类型为Get类型
            conn.setRequestMethod("GET");
            // 设置请求的头
            conn.setRequestProperty("Accept", "*/*");
            // 设置请求的头
            conn.setRequestProperty("Referer", url);
            // 设置请求的头
            conn.setRequestProperty("Charset", "UTF-8");
            // 设置请求的头
            conn.setRequestProperty("Connection", "Keep-Alive");

            // 连接访问成功后
            // 部分http头响应信息
            conn.connect();
            logResponseHeaders(conn);
            int responseCode = conn.getResponseCode();
            // Only a plain 200 is accepted; any other status, including 206, throws code 4099
            // before any size is computed.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                logInfo("responseCode: " + responseCode);
                throw new ParallelDownloadException(4099);
            }
            // 获取文件大小
            fileSize = parseContentLength(conn);
            logInfo("orignfileSize: " + fileSize);
            // parseContentLength yields -1 for a missing or non-numeric header, so that case and
            // an empty body both end here with code 4098.
            if (fileSize <= 0) {
                throw new ParallelDownloadException(4098);
            }
            blockProgress = initProgress;
            // 计算每条线程下载的数据长度
            blockSize = (fileSize % this.threads.length) == 0 ? fileSize /this.threads.length : fileSize /this.threads.length + 1;
            // Saved offsets count only when there is one per thread; otherwise downloadedSize
            // stays 0 and download resets the map to zeros.
            if (blockProgress != null && blockProgress.size() == this.threads.length) {
                for (int i = 0; i < this.threads.length; i++) {
                    downloadedSize += blockProgress.get(i + 1);
                }
                Logger.info("ParallelDownloader", "has downlod size:" + downloadedSize);
            }

        } catch (ParallelDownloadException e) {
            // Rethrown unchanged so its code survives; any other failure, such as a malformed URL
            // or an I/O error, is wrapped with code -1.
            throw e;
        } catch (Exception e) {
            throw new ParallelDownloadException(-1,e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** 已下载（含续传前已有）的字节数 */
    public synchronized long getDownloadedSize() {
        return downloadedSize;
    }

    /**
     * 获取文件大小
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * 累计下载大小
     */
    protected synchronized void addDownloaded(int downloadedSize) {
        this.downloadedSize += downloadedSize;
    }

    /**
     * 更新指定线程最后下载的位置
     *  @param threadId      线程id
     * @param threadProgress 最后下载的位置
     */
    protected synchronized void putBlockProgress(int threadId, long threadProgress) {
        blockProgress.put(threadId, threadProgress);
    }

    /**
     * 获取下载块的信息，第一项为以逗号分隔的线程id，第2项是相应线程下载的长度
     */
    public String[] getSavedProgress() {
        // Both strings are built in the same pass over the keys, so the nth id pairs with the nth
        // offset; keys 1 and 2 with offsets 4 and 3, iterated in that order, give "1,2" and "4,3".
        String[] fileInfos = new String[] { "", "" };
        boolean isFirst = true;
        for (Integer threadId : blockProgress.keySet()) {
            if (isFirst) {
                fileInfos[0] += (threadId);
                fileInfos[1] += (String.valueOf(blockProgress.get(threadId)));
                isFirst = false;
            } else {
                fileInfos[0] += (",") + (threadId);
                fileInfos[1] += (",") + (String.valueOf(blockProgress.get(threadId)));
            }
        }
        return fileInfos;
    }

    /**
     * 构造函数
     */
    public FwDownloader(String url, File file, int threadNum) throws ParallelDownloadException {
        // Null strings make parseProgress return null, so download deletes any existing file and
        // starts every block at 0.
        this(url, parseProgress(null, null), file, threadNum);
    }

    /**
     * 构造函数
     */
    public FwDownloader(String url, String curProgressKeys, String curProgressValues, File file,
                        int threadNum) throws ParallelDownloadException {
        this(url, parseProgress(curProgressKeys, curProgressValues), file, threadNum);
    }

    /**
     * 将String对象解析为Map对象
     */
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, Long> parseProgress(String curProgressKeys, String curProgressValues) {
        Map<Integer, Long> progress = null;
        // Either string empty or null means no saved state and a null map; pairs are matched by
        // index and the count comes from the values string.
        if(!TextUtils.isEmpty(curProgressKeys) && !TextUtils.isEmpty(curProgressValues)) {
            Logger.info("ParallelDownloader", "download info:"+curProgressKeys+","+curProgressValues);
            progress = new HashMap<Integer, Long>();
            String[] keyStrings = curProgressKeys.split(",");
            String[] valueStrings = curProgressValues.split(",");
            for(int index = 0, count = valueStrings.length; index < count; index++) {
                progress.put(Integer.valueOf(keyStrings[index]), Long.valueOf(valueStrings[index]));
            }
        }
        return progress;
    }


    /**
     * 开始下载文件
     *
     * @return 已下载文件大小
     */
    @SuppressLint("UseSparseArrays")
    public long download(final TransferListener listener) throws IOException {
        Logger.info("ParallelDownloader", "Start to parallel download file: "+url);

        URL urlValue = new URL(this.url);
        // No saved progress: any partial file is deleted and every block starts at offset 0. A map
        // of the wrong size is reset to zeros the same way, but the file is kept.
        if(blockProgress==null){
            if(file.exists())
                file.delete();
            blockProgress = new HashMap<Integer, Long>();
            for (int i = 0; i < threads.length; i++) {
                blockProgress.put((i + 1), 0L);
            }
        }else if (blockProgress.size() != threads.length) {
            blockProgress.clear();
            for (int i = 0; i < threads.length; i++) {
                blockProgress.put((i + 1), 0L);
            }
        }
        // 预分配文件空间
        RandomAccessFile randOut = null;
        try {
            randOut = new RandomAccessFile(file, "rw");
            // The file is sized to fileSize before any worker starts, so each block's region
            // exists before it is written.
            if (fileSize > 0)
                randOut.setLength(fileSize);
        } finally {
            IoUtils.closeQuietly((Closeable) randOut);
        }
        if (listener != null) {
            listener.onProgress(fileSize);
        }
        boolean err = false, stopped = false;

        // 开始下载
        for (int i = 0; i < threads.length; i++) {
            // A block is skipped when its stored offset reaches blockSize or the total is already
            // complete; its slot stays null and the poll loop ignores it. A short last block saved
            // at offset 2 with blockSize 4 is still started, and its worker returns at once as
            // complete.
            if(blockProgress.get(i + 1) < blockSize && downloadedSize < fileSize) {
                threads[i] =  new DownloadThread(this, urlValue, file, blockSize, blockProgress.get(i + 1), i + 1, fileSize);
                threads[i].setPriority(Thread.NORM_PRIORITY);
                threads[i].setName("download_thread_" + i);
                threads[i].start();

            } else {
                // 加载字节已经下载完毕了，
                threads[i] = null;
            }
        }

        int progressTemp = -1;
        ThreadUtil.sleep(1000);
        boolean allSuccess = false;
        //等待子线程结束
        while (!allSuccess) {
            stopped = false;
            // 循环判断所有线程是否完成下载
            allSuccess = true;
            boolean needLongerSleep = false;
            for (int i = 0; i < threads.length; i++) {

                // A worker counts as pending while neither complete nor cancelled; only pending
                // workers flagged failed are replaced, each restart starting from that block's
                // last stored offset.
                if (threads[i] != null && !threads[i].isComplete() && !threads[i].cancelled) {
                    allSuccess = false;
                    if (threads[i].failed) {
                        Logger.error("ParallelDownloader", "thread i" + i + "iserror");
                        // restartCount is shared by all blocks, so 20 restarts in total, not per
                        // block, use up the retries.
                        if (restartCount < 20) {
                            Logger.error("ParallelDownloader", "thread i" + i + "restart");
                            needLongerSleep = true;
                            threads[i] = new DownloadThread(this, urlValue, file, blockSize, blockProgress.get(i + 1), i + 1, fileSize);
                            threads[i].setPriority(Thread.NORM_PRIORITY);
                            threads[i].start();
                            restartCount++;
                        }
                    }
                } else if(threads[i] != null && threads[i].cancelled) {
                    //有取消的下载模块，所有统一结束
                    stopped = true;
                }
            }

            // 如果出现错误，则取消让子线程停止下载。
            if (!allSuccess && restartCount >= 20 && !err) {
                for(DownloadThread thread: threads) {
                    if(thread != null)
                        thread.cancel();
                }
                err = true;
            }

            int progress = -1;
            if (listener != null) {
                long currentSize = getDownloadedSize();
                if(fileSize <= 0)
                    progress = 0;
                else
                    progress = (int) (currentSize * 100 / fileSize);
                if (progressTemp != progress) {
                    progressTemp = progress;
                    listener.onTotal(currentSize);
                }
            }

            // Listener cancellation stops unfinished workers and leaves the loop at once, skipping
            // the sleep.
            if(listener != null && listener.isCancelled()) {
                stopThreads();
                stopped = true;
                break;
            }

            // 休眠后再重新检查
            ThreadUtil.sleep(needLongerSleep?1000:100);
        }

        //等待分段线程确实结束
        while (stopped) {
            boolean allbreak = true;
            for (DownloadThread thread : threads) {
                if (thread != null && !thread.finished) {
                    allbreak = false;
                    ThreadUtil.sleep(50);
                    break;
                }
            }
            if (allbreak) break;
        }

        //回调结果
        reportResult(stopped, allSuccess, err, listener);
        Logger.info("ParallelDownloader", "End to parallel download file:" + this.url+",download isStopped:"+stopped+",is err:"+err);
        return downloadedSize;
    }

    private void reportResult(boolean stopped, boolean allSuccess, boolean err, final TransferListener listener) {
        // 下载失败
        if (err) {
            if(listener != null) {
                listener.onError(new TransportError(4099));
            }
        }
        // 下载停止了
        else if (stopped) {
            if(listener != null) {
                listener.onFailure(FileUtils.getFileName(url));
            }
            // 下载完成
        }else if(allSuccess){
            // 设置任务运行标志
            this.stopped = true;
            if(listener != null) {
                listener.onSuccess(FileUtils.getFileName(url));
            }
        }
    }

    public void stopThreads() {
        for (int i = 0; i < threads.length; i++) {
            if (threads[i] != null && !threads[i].isComplete()) {
                threads[i].cancel();
            }
        }
    }

    /**
     * 获取url connection response 头部信息
     */
    public static Map<String, String> getResponseHeaders(HttpURLConnection connection)    {
        Map<String, String> responseHeaders    =    new    LinkedHashMap<String, String>();
        int    i    =    0;
        String    header;
        // getHeaderField(n) returns null past the last header, ending the loop; a repeated key
        // keeps only its last value in the map.
        while((header    =    connection.getHeaderField(i))    !=    null)    {
            responseHeaders.put(connection.getHeaderFieldKey(i),    header);
            i++;
        }
        return    responseHeaders;
    }

    /**
     * 打印出url connection response 头部信息
     */
    public static void logResponseHeaders(HttpURLConnection connection)    {
        Map<String, String> headers = getResponseHeaders(connection);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // HttpURLConnection returns the status line with a null key, so it is logged as the
            // value alone.
            String key = (header.getKey() != null ? header.getKey() + ":" : "");
            String value = header.getValue();
            logInfo(key + value);
        }
    }

    private static void logInfo(String info) {
        Logger.info("ParallelDownloader", info);
    }

    private static long parseContentLength(HttpURLConnection conn) {
        String value = conn.getHeaderField("Content-Length");
        try {
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
