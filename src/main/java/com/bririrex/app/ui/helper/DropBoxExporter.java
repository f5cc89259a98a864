/*
 * Copies recent system DropBox entries for the listed tags into text files in a log directory on
 * external storage, then keeps only the newest five ANR files. exportDropBoxLogs walks each tag
 * forward from a point five minutes back and writes one file per entry, named after the tag and
 * the entry time. It returns "Success", or "N/A" when any exception escapes. resolveStoragePath
 * turns the relative directory into an absolute path under the storage root.
 */
package com.bririrex.app.ui.helper;

import android.content.Context;
import android.os.DropBoxManager;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DropBoxExporter {

    private static final String TAG = DropBoxExporter.class.getSimpleName();

    private static final String[] DROPBOX_TAGS = new String[]{
            "data_app_anr",
            "data_app_strictmode"
    };

    /**
     * Pattern runs from year down to second, so names of one tag sort as text in time order; the
     * ANR trimming below relies on that.
     */
    private final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault());

    public @NonNull String exportDropBoxLogs(@NonNull Context ctx) {
        try {
            DropBoxManager dropBox = (DropBoxManager) ctx.getSystemService(Context.DROPBOX_SERVICE);
            Calendar cutoffDate = Calendar.getInstance();
            cutoffDate.add(Calendar.MINUTE, -5);
            long lastReportAt = cutoffDate.getTimeInMillis();
            dateFormat.format(cutoffDate.getTime());
            List<String> tags = new ArrayList<>();
            tags.addAll(Arrays.asList(DROPBOX_TAGS));
            if (tags.isEmpty())
                return "No tag configured for collection.";
            // Relative to the external storage root, resolved by resolveStoragePath.
            String dirName = "/Android/data/" + ctx.getPackageName() + "/log";
            File directory = new File(resolveStoragePath(dirName));
            if (!directory.exists()) {
                // If the directory cannot be created, opening an output file below throws and the
                // method returns "N/A".
                directory.mkdirs();
            }
            final long cutoffAt = lastReportAt;
            Iterator<String> iter = tags.iterator();
            while (iter.hasNext()) {
                String tag = iter.next();
                // lastReportAt is reset for each tag, so each tag starts at the five-minute cutoff.
                lastReportAt = cutoffAt;
                // DropBoxManager returns the first entry strictly after the given time, or null
                // when there is none.
                DropBoxManager.Entry entry = dropBox.getNextEntry(tag, lastReportAt);
                while (entry != null) {
                    // Advancing to this entry's time makes the next query return the following
                    // entry, ending the loop once none is left.
                    lastReportAt = entry.getTimeMillis();
                    cutoffDate.setTimeInMillis(lastReportAt);
                    // Two entries of one tag within the same second share a file name, and the
                    // later write replaces the earlier file.
                    String dropBoxFileName = tag + "@" + dateFormat.format(cutoffDate.getTime());
                    InputStream is = entry.getInputStream();
                    File outFile = new File(directory + "/" + dropBoxFileName + ".txt");
                    if (!outFile.exists()) {
                        outFile.createNewFile();
                    }

                    FileOutputStream fop = new FileOutputStream(outFile);
                    byte[] buffer = new byte[8196];
                    try {
                        int chunk = is.read(buffer);
                        while (chunk != -1) {
                            fop.write(buffer, 0, chunk);
                            chunk = is.read(buffer);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A partly written file is deleted and the exception rethrown, so the
                        // outer catch reports "N/A".
                        fop.close();
                        outFile.delete();
                        entry.close();
                        throw e;
                    } finally {
                        fop.close();
                        is.close();
                    }
                    // Each entry is closed before the next is requested.
                    entry.close();
                    entry = dropBox.getNextEntry(tag, lastReportAt);
                }
            }
            // Only keeps the latest 5 ANRs
            List<String> anrReports = Arrays.asList(
                directory.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // Matching on the tag text keeps only ANR copies; strictmode files are
                        // never trimmed.
                        return name.contains("data_app_anr");
                    }
                }));
            Collections.sort(anrReports, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    // Descending order puts the newest timestamp first.
                    return reverseCompare(lhs, rhs);
                }

                public int reverseCompare(String lhs, String rhs) {
                    return rhs.compareTo(lhs);
                }
            });
            // Names from index 5 on are the oldest; with seven ANR files the two oldest are
            // deleted.
            if (anrReports.size() > 5) {
                for (int i = 5; i < anrReports.size(); ++i) {
                    File outFile = new File(directory, anrReports.get(i));
                    outFile.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "DropBoxManager not available.");
            return "N/A";
        }
        return "Success";
    }

    /**
     * Prefixes the given path with the external storage directory.
     */
    public static String resolveStoragePath(String append) {
        StringBuilder sb = new StringBuilder(255);
        sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
        // append must be non-empty; a missing leading slash is added, so "log" becomes the storage
        // root plus "/log".
        if (append.charAt(0) != '/') {
            sb.append('/');
        }
        sb.append(append);
        return sb.toString();
    }
}
