package com.beltetix.filecache;

/**
 * Cache of downloaded data files in one directory, keeping at most maxFiles of the newest.
 */
public class DiskCache extends LruFileDirectory {

    public DiskCache(String dirPath, int maxFiles) {
        super(dirPath, maxFiles);
    }
}
