/*
 * Unpacks a gzip-compressed archive into a directory. The file is gunzipped, read as an archive of
 * the named type through Commons Compress, and each entry is then either written as a file or
 * created as a directory under the destination. isInsideDir checks every entry by comparing
 * canonical paths, so entries whose names resolve outside the destination are logged and skipped.
 * Failures are caught and logged rather than thrown, so callers get no signal of success.
 */
package com.bririrex.app.sdk.utils.media;

import android.text.TextUtils;

import com.bririrex.app.sdk.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

public class CompressUtils {
    private static String TAG = "CompressUtils";

    /**
     * Canonical paths resolve ".." segments and symbolic links before the comparison. The
     * separator added to the prefix keeps a sibling such as /data/out2 from matching the base
     * /data/out. A target equal to the base itself counts as inside.
     */
    private static boolean isInsideDir(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * 解压tar.gz
     * @param archiverName 类型：(tar tar.gz 等)
     * @param rarFileName 要解压的文件路径
     * @param destDir     解压缩后的目录
     */
    public static void extractTarGz(String archiverName, String rarFileName, String destDir) {
        Logger.debug(TAG, "rarFileName=" + rarFileName + ",destDir=" + destDir);
        // Returns without doing anything when either path is empty or the archive file does not
        // exist.
        if(TextUtils.isEmpty(rarFileName) || TextUtils.isEmpty(destDir) || !(new File(rarFileName)).exists()) {
            return;
        }

        String temDestDir = new File(destDir).getAbsolutePath();
        Logger.debug(TAG, "temDestDir:" + temDestDir);
        ArchiveInputStream is = null;
        BufferedInputStream bis = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(rarFileName);
            // The gzip layer is always applied and archiverName only picks the inner format. The
            // cast of each entry to TarArchiveEntry below means the entries must be tar entries.
            GZIPInputStream gzipIn = new GZIPInputStream(new BufferedInputStream(fis));
            ArchiveStreamFactory factory = new ArchiveStreamFactory();
            is = factory.createArchiveInputStream(archiverName, gzipIn);
            // Reads through bis return -1 at the end of the current entry, while getNextEntry is
            // called on is directly to move to the next one.
            bis = new BufferedInputStream(is);
            TarArchiveEntry entry = (TarArchiveEntry) is.getNextEntry();
            while (entry != null) {
                String entryName = entry.getName();
                // The entry name is rebuilt with the platform separator, so "a/b.txt" under /x/out
                // becomes /x/out/a/b.txt.
                String parts[] = entryName.split("/");
                int l = parts.length;
                String temString = temDestDir;
                for (int i = 0; i < l; i++) {
                    temString = temString + File.separator + parts[i];
                }
                // A name such as "../x" canonicalizes outside the destination and is skipped
                // without writing anything. An IOException from canonicalization ends the whole
                // extraction through the outer catch.
                if (!isInsideDir(temDestDir, temString)) {
                    Logger.debug(TAG, "skip entry:" + entryName);
                    entry = (TarArchiveEntry) is.getNextEntry();
                    continue;
                }
                // Names ending in "/" are directory entries and all others are written as regular
                // files. Parent directories are not created here, so a file whose directory has
                // not appeared yet makes FileOutputStream throw, which ends the extraction through
                // the outer catch.
                if (!entryName.endsWith("/")) {
                    File temF = new File(temString);
                    try {
                        Logger.debug(TAG, "createNewFile:" + temString);
                        temF.createNewFile();
                    } catch (IOException e) {
                        Logger.error(TAG, e);
                    }
                    BufferedOutputStream bos = null;
                    FileOutputStream fos = new FileOutputStream(temF);
                    try {
                        bos = new BufferedOutputStream(fos);
                        int b;
                        // Copies one byte at a time until the archive stream reports the end of
                        // this entry; an existing file at the path is overwritten.
                        while ((b = bis.read()) != -1) {
                            bos.write((byte) b);
                        }
                        bos.flush();
                        bos.close();
                    } finally {
                        fos.close();
                    }

                } else {
                    File temF = new File(temString);
                    if (!temF.exists()) {
                        Logger.debug(TAG, "mkdir:" + temString);
                        // mkdir creates only the last level, so nested directories depend on their
                        // parents appearing earlier in the archive.
                        temF.mkdir();

                    }
                }
                entry = (TarArchiveEntry) is.getNextEntry();

            }
        } catch (FileNotFoundException e) {
            Logger.error(TAG, e);
        } catch (ArchiveException e) {
            Logger.error(TAG, e);
        } catch (Exception e) {
            Logger.error(TAG, e);
        } finally {
            // Closing bis closes the whole chain down to fis. fis is closed on its own only when
            // setup failed before bis was assigned.
            if(bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    Logger.error(TAG, e);
                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.error(TAG, e);
                }
            }
        }

    }
}
