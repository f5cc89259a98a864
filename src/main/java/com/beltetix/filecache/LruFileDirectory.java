/*
 * Keeps downloaded files in one directory, tracked as an in-memory list of absolute paths ordered
 * from most to least recently used. The constructor seeds the list from existing files, newest
 * first, keeping up to the given count and deleting the rest. getCachedFile moves a hit to the
 * front, or downloads the file synchronously and inserts it at the front, then deletes the file at
 * the tail when the list grows past maxFiles.
 */
package com.beltetix.filecache;

import android.text.TextUtils;

import com.beltetix.filecache.download.DownloadListener;
import com.beltetix.filecache.download.DownloadUtils;
import com.beltetix.filecache.download.HttpDownloader;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class LruFileDirectory
{
    private LinkedList<String> fileQueue;
    private String dirPath;
    /**
     * Limit that getCachedFile checks after each successful download.
     */
    private int maxFiles = 100;
    private int counter = 0;

    private long lastAccess = -1L;

    public LruFileDirectory(String dirPath, int maxFiles) {
        // A negative count becomes 1; zero is kept, and then every existing file is deleted during
        // seeding.
        if (maxFiles < 0) {
            maxFiles = 1;
        }
        // A trailing slash is ensured so that file paths can be built by plain concatenation.
        this.dirPath = (dirPath.endsWith("/") ? dirPath : dirPath + "/");

        File dir = new File(this.dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        this.fileQueue = new LinkedList();
        File[] files = dir.listFiles();

        if ((files != null) && (files.length > 0))
        {
            // Arrays.asList wraps the array, so sorting it reorders the files in place.
            List<File> flist = Arrays.asList(files);
            // newest first
            Collections.sort(flist, new Comparator<File>()
            {
                @Override
                public final int compare(File first, File second) {
                    if (first.lastModified() > second.lastModified())
                        return -1;
                    if (first.lastModified() < second.lastModified()) {
                        return 1;
                    }
                    return 0;
                }
            });


            // Files beyond the newest maxFiles are deleted; for example, 120 files with a limit of
            // 100 deletes the 20 oldest.
            for (File file : flist) {
                if (this.fileQueue.size() < maxFiles)
                    this.fileQueue.addLast(file.getAbsolutePath());
                else
                    file.delete();
            }
        }
    }

    public String getCachedFile(String dirKey, String fileUrl)
    {
        // An empty key or URL returns "", the same value used for failures.
        if ((TextUtils.isEmpty(dirKey)) || (TextUtils.isEmpty(fileUrl))) {
            return "";
        }

        // The name is the MD5 of dirKey, an underscore, then the file name from the URL, so one
        // URL under two dirKeys gives two files.
        String localPath = this.dirPath + DownloadUtils.md5(dirKey) + "_" + DownloadUtils.getFileName(fileUrl);

        // A hit is decided by the in-memory list alone, without checking that the file still
        // exists.
        if (this.fileQueue.contains(localPath)) {
            this.fileQueue.remove(localPath);
            this.fileQueue.addFirst(localPath);
        }
        else
        {
            try {
                final FetchResult fetch = new FetchResult();
                File outputFile = new File(localPath);
                // fetch.success is read as soon as download returns, so only a completion reported
                // before then counts as success.
                new HttpDownloader().download(fileUrl, outputFile, new DownloadListener()
                {
                    @Override
                    public final void onCancel(String file) {
                    }

                    @Override
                    public final void onStart(long byteSum) {
                    }

                    @Override
                    public final void onComplete(String file) {
                        fetch.success = true;
                    }

                    @Override
                    public final boolean onProgress(long byteCurrent) {
                        return false;
                    }

                    @Override
                    public final void onError(Exception e) {
                    }
                }
                        , false);

                // Only downloads that reported completion enter the queue. Otherwise "" is
                // returned.
                if (fetch.success) {
                    this.fileQueue.addFirst(localPath);

                    if (this.fileQueue.size() > this.maxFiles) {
                        // At most one path is dropped per insert, and its file is deleted from
                        // disk.
                        new File(this.fileQueue.removeLast()).delete();
                    }
                } else {
                    // An incomplete download's file is removed so that no partial file remains
                    // under the cached name.
                    outputFile.delete();
                    localPath = "";
                }
            } catch (IOException e) {
                // On IOException the file is deleted and "" returned, matching the failure result
                // above.
                new File(localPath).delete();
                localPath = "";
            }
        }
        return localPath;
    }

    /**
     * Mutable holder that lets the anonymous listener set a flag the enclosing method reads after
     * download returns.
     */
    private final class FetchResult
    {
        public boolean success;

        public FetchResult()
        {
        }
    }
}
