/*
 * Stores bitmaps as files named "cache_" plus the URL-encoded key in one directory. An
 * access-ordered, synchronized map from key to file path chooses which file to delete once the
 * file count or the byte total passes its limit. open creates the directory, rebuilds the map from
 * existing files oldest first and trims them. put writes the raw bytes or, failing that, a
 * compressed bitmap, then records and trims; get decodes from the mapped path or adopts a matching
 * file found on disk. Every map and counter change happens while the map's lock is held.
 */
package com.beltetix.filecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.beltetix.filecache.download.DownloadUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DiskBitmapCache {
    /**
     * Fixed cap of 640 files; the constructor assigns it and nothing changes it later.
     */
    private static final int LIMIT_FILE_COUNT = 640;
    /**
     * Default byte limit only; the constructor overwrites maxBytes with the caller's maxByteSize.
     */
    private static final int LIMIT_SIZE = 5242880;
    private final int maxFileCount;
    private long maxBytes;
    private int fileCount;
    /**
     * Running sum of tracked file lengths, kept as an int by the casts in addEntry and
     * removeEldestEntry.
     */
    private int totalBytes;
    private final File cacheDir;
    private Bitmap.CompressFormat compressFormat;
    private int quality;
    private final int bufferSize;
    /**
     * Key to absolute file path, in access order, so iteration starts at the least recently used
     * entry, which removeEldestEntry deletes.
     */
    private final Map<String, String> entries;

    /**
     * Only "cache_" files are taken as entries when open scans the directory, so other files there
     * are neither tracked nor deleted.
     */
    private static final FilenameFilter CACHE_FILTER = new FilenameFilter() {
        @Override
        public final boolean accept(File dir, String filename) {
            return filename.startsWith("cache_");
        }
    };

    private DiskBitmapCache(File cacheDir, long maxByteSize) {
        this.fileCount = 0;
        this.totalBytes = 0;
        this.maxFileCount = LIMIT_FILE_COUNT;
        this.maxBytes = LIMIT_SIZE;
        this.compressFormat = Bitmap.CompressFormat.PNG;
        this.quality = 70;
        this.bufferSize = 4096;
        // The third argument true selects access order: a get moves the entry to the end of
        // iteration.
        this.entries = Collections.synchronizedMap(new LinkedHashMap(32, 0.75F, true));
        this.cacheDir = cacheDir;
        this.maxBytes = maxByteSize;
    }

    /**
     * Returns null when the directory cannot be created or is not writable, which is why FileCache
     * checks diskCache for null.
     */
    public static DiskBitmapCache open(Context ctx, File cacheDir, long maxBytes) {
        if (!cacheDir.exists())
            cacheDir.mkdir();
        if ((!cacheDir.isDirectory()) || (!cacheDir.canWrite())) {
            return null;
        }
        DiskBitmapCache cache = new DiskBitmapCache(cacheDir, maxBytes);
        File[] files = cacheDir.listFiles(CACHE_FILTER);
        if (files != null) {
            // Adding files oldest first makes the map's iteration order follow file age, so the
            // trim below deletes the oldest files first.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    long la = a.lastModified();
                    long lb = b.lastModified();
                    return la < lb ? -1 : (la == lb ? 0 : 1);
                }
            });
            synchronized (cache.entries) {
                for (File f : files) {
                    try {
                        // substring(6) strips the six-character "cache_" prefix and decodes the
                        // rest back into the key; names that fail to decode are skipped and stay
                        // on disk untracked.
                        cache.addEntry(URLDecoder.decode(f.getName().substring(6), "UTF-8"), f.getAbsolutePath());
                    } catch (UnsupportedEncodingException e) {
                    } catch (IllegalArgumentException e) {
                    }
                }
                // The isEmpty check is required because removeEldestEntry throws on an empty map.
                while (!cache.entries.isEmpty() && ((cache.fileCount > cache.maxFileCount) || (cache.totalBytes > cache.maxBytes)))
                    cache.removeEldestEntry();
            }
        }
        return cache;
    }

    /**
     * A key already in the map returns at once, so its existing file is never rewritten.
     */
    public void put(String key, Bitmap bitmap, byte[] bitmapData) {
        synchronized (this.entries) {
            String val = this.entries.get(key);
            if (val != null) {
                return;
            }
            // IO failures while writing are swallowed, and the key then stays uncached.
            try {
                String file = buildPath(this.cacheDir, key);
                // Raw bytes are used when writeBytes accepts them (at least 100 bytes); otherwise
                // the bitmap is compressed as PNG at quality 70. The entry is recorded only if one
                // write succeeds.
                if (writeBytes(bitmapData, file) || writeBitmap(bitmap, file)) {
                    addEntry(key, file);
                    // At most four evictions per put. For example, 641 files after an insert needs
                    // one eviction, which brings the count to 640 and breaks the loop.
                    for (int i = 0; i < 4; i++)
                        if ((this.fileCount > this.maxFileCount) || (this.totalBytes > this.maxBytes))
                            removeEldestEntry();
                        else
                            break;
                }
            } catch (FileNotFoundException ffe) {
            } catch (IOException ffe) {
            }
        }
    }

    /**
     * fileCount comes from the map size, so re-adding a key does not raise it, but totalBytes
     * still grows by that file's length.
     */
    private void addEntry(String key, String file) {
        this.entries.put(key, file);
        this.fileCount = this.entries.size();
        this.totalBytes = ((int) (this.totalBytes + new File(file).length()));
    }


    /**
     * Caller holds the entries lock, and the map must be non-empty or it.next() throws. Callers
     * ensure at least one entry exists.
     */
    private void removeEldestEntry() {
        Iterator it = this.entries.entrySet().iterator();
        Map.Entry eldest = (Map.Entry) it.next();
        File oldFile = new File((String) eldest.getValue());
        // The length is read before deletion, because a deleted file reports length zero and would
        // leave totalBytes too high.
        long oldLen = oldFile.length();
        this.entries.remove(eldest.getKey());
        oldFile.delete();
        this.fileCount = this.entries.size();
        this.totalBytes = ((int) (this.totalBytes - oldLen));
    }

    public Bitmap get(String key) {
        synchronized (this.entries) {
            try {
                String val = this.entries.get(key);
                if (val != null) {
                    // Decodes straight from the mapped path; a missing or undecodable file gives
                    // null, but the entry stays in the map.
                    Bitmap cached = BitmapFactory.decodeFile(val);
                    return cached;
                }

                // A matching file that exists on disk but is missing from the map is added to the
                // map before it is decoded.
                String file = buildPath(this.cacheDir, key);
                if (!new File(file).exists()) {
                    return null;
                }

                addEntry(key, file);

                Bitmap bitmap = BitmapFactory.decodeFile(file);
                return bitmap;
            } catch (java.lang.OutOfMemoryError e) {
            }
            // Reached only after an OutOfMemoryError while decoding, which is turned into a null
            // result.
            return null;
        }
    }

    /**
     * Only the map lookup holds the lock; the existence checks run outside it. The method falls
     * back to the computed path and returns null when neither file exists.
     */
    public String getPath(String key) {
        String val = null;
        synchronized (this.entries) {
            val = this.entries.get(key);
        }
        if ((val == null) || (!new File(val).exists())) {
            val = buildPath(this.cacheDir, key);
            if (!new File(val).exists()) {
                val = null;
            }
        }
        return val;
    }

    /**
     * Builds the path appCacheDir/dirName without creating it; open creates the directory.
     */
    public static File getFile(Context ctx, String dirName) {
        String basePath = ctx.getCacheDir().getPath();
        File cacheDir = new File(basePath + File.separator + dirName);
        return cacheDir;
    }

    /**
     * Asterisks are removed before URL-encoding, so keys "a*b" and "ab" share one file; the result
     * is null if UTF-8 encoding throws.
     */
    public static String buildPath(File cacheDir, String key) {
        String path = null;
        try {
            path = cacheDir.getAbsolutePath() + File.separator + "cache_" + URLEncoder.encode(key.replace("*", ""), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return path;
    }

    /**
     * A false result from compress counts as failure in put; the finally block closes the stream
     * either way.
     */
    private boolean writeBitmap(Bitmap bitmap, String file)
            throws IOException {
        OutputStream stream = null;
        try {
            stream = new BufferedOutputStream(new FileOutputStream(file), this.bufferSize);
            return bitmap.compress(this.compressFormat, this.quality, stream);
        } finally {
            if (stream != null)
                stream.close();
        }
    }

    private static boolean writeBytes(byte[] img, String file) {
        OutputStream stream = null;
        boolean complete = false;

        // Null or short data (under 100 bytes) returns false, which makes put fall back to
        // compressing the bitmap.
        if ((file != null) && (img != null) && (img.length >= 100)) {
            FileOutputStream fos = null;

            try {
                File cacheFile = new File(file);
                fos = new FileOutputStream(cacheFile);
                stream = new BufferedOutputStream(fos);
                stream.write(img);
                complete = true;
            } catch (Exception e) {
                // Any exception leaves complete false; the streams are closed here and again in
                // finally.
                complete = false;
                DownloadUtils.closeQuietly(stream);
                DownloadUtils.closeQuietly(fos);
            } finally {
                DownloadUtils.closeQuietly(stream);
                DownloadUtils.closeQuietly(fos);
            }
        }
        return complete;
    }
}
