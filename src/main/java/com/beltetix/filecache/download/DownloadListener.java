/*
 * Receives a download's total size, its progress (returning true cancels it), the finished file
 * path, the cancelled URL or an error.
 */
package com.beltetix.filecache.download;

/**下载过程监听器
 *
 */
public interface DownloadListener {
    public void onStart(long bytesTotal);

    public boolean onProgress(long bytesLoaded);

    public void onComplete(String filePath);

    public void onCancel(String url);

    public void onError(Exception ex);
}
