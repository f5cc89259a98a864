/*
 * Persists Java-serialized objects and lists as files named by key inside one directory. A list is
 * written as a sequence of separate objects in one ObjectOutputStream and read back until the
 * stream ends, so it comes back element by element, not as a stored List. Write and read errors
 * are logged and swallowed, so reads can return null or an empty or partial list. removeStaleFiles
 * deletes, on a background thread, files with a given prefix that are not in a key set.
 */
package com.beltetix.filecache;

import android.util.Log;

import com.beltetix.filecache.download.DownloadUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ObjectFileStore {

    private String dirPath;

    public ObjectFileStore(String dirPath) {
        super();
        this.dirPath = dirPath.endsWith("/") ? dirPath : (dirPath + "/");

        File dir = new File(this.dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

    }

    public void putList(String key, List<?> objList) {
        putListLimit(key, objList, objList.size());
    }

    /**
     * Writes the first min(size, limit) elements: 10 items with a limit of 3 writes three, and a
     * limit of 0 writes only the stream header. The old file is deleted first, so a failed write
     * loses the earlier data.
     */
    public void putListLimit(String key, List<?> objList, int limit) {

        String url = dirPath + key;
        File file = new File(url);
        if (file.exists()) {
            file.delete();
        }

        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(
                    new FileOutputStream(url));

            for (int i = 0; i < (objList.size()) && (i < limit); i++) {
                out.writeObject(objList.get(i));
            }

            out.flush();
        } catch (IOException ex) {
            Log.e("VCacheObject", "putSerialObjList " + key, ex);
        } finally {
            DownloadUtils.closeQuietly(out);
        }
    }

    public void putObject(String key, Serializable obj) {
        String url = dirPath + key;
        File file = new File(url);
        if (file.exists()) {
            file.delete();
        }

        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(
                    new FileOutputStream(url));
            out.writeObject(obj);
            out.flush();
        } catch (IOException ex) {
            Log.e("VCacheObject", "putSerialObj " + key, ex);
        } finally {
            DownloadUtils.closeQuietly(out);
        }
    }

    /**
     * clazz only drives type inference; the cast is unchecked, so a wrong type shows up at the
     * caller as a ClassCastException.
     */
    public <T> T getObject(String key, Class<T> clazz) {
        Object obj = null;
        String url = dirPath + key;
        File file = new File(url);
        if (file.exists()) {
            ObjectInputStream oin = null;
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(url);
                oin = new ObjectInputStream(fin);
                obj = oin.readObject();
            } catch (Exception ex) {
                Log.e("VCacheObject", "getSerialObj " + key, ex);
            } finally {
                DownloadUtils.closeQuietly(oin);
                DownloadUtils.closeQuietly(fin);
            }
        }
        return (T) obj;
    }

    public <T> List<T> getList(String key, Class<T> clazz) {
        List<T> obj = new ArrayList();
        String url = dirPath + key;
        File file = new File(url);
        if (file.exists()) {
            ObjectInputStream oin = null;
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(url);
                oin = new ObjectInputStream(fin);
                Object inObj = null;
                // Reading normally ends with the EOFException at the end of the stream, or at a
                // null element; elements read before any error are kept.
                while ((inObj = oin.readObject()) != null)
                    obj.add((T) inObj);
            } catch (EOFException e) {
            } catch (Exception ex) {
                Log.e("VCacheObject", key, ex);
            } catch (OutOfMemoryError ex) {
                // The file is deleted so the same oversized list is not loaded again, and the
                // partial list read so far is returned.
                Log.e("VCacheObject", key, ex);
                file.delete();
                System.gc();
            } finally {
                DownloadUtils.closeQuietly(oin);
                DownloadUtils.closeQuietly(fin);
            }
        }

        return obj;
    }

    /**
     * Writes an empty list, leaving a file that holds only the stream header, so getList returns
     * an empty list.
     */
    public void clearList(String key) {
        List list = new ArrayList();
        putList(key, list);
    }

    /**
     * keys is iterated on the new thread, so changing that list while the thread runs can fail
     * there.
     */
    public void removeStaleFiles(final String prefix, final List<String> keys) {
        new Thread("clean keys:" + prefix + "*") {
            @Override
            public void run() {
                List<String> targetKeys = new ArrayList();
                for (String localKey : keys) {
                    targetKeys.add(prefix + localKey);
                }
                File targetPath = new File(dirPath);
                File[] localFiles = targetPath.listFiles();
                if (localFiles != null)
                    for (File localFile : localFiles)
                        if ((localFile.getName().startsWith(prefix)) && (!targetKeys.contains(localFile.getName())))
                            localFile.delete();
            }
        }
                .start();
    }
}
