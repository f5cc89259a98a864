package com.bririrex.app.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.zip.GZIPInputStream;

/**
 * 版本比较、tar解包、存储卡/相机可用性
 */
public class VersionUtil {

    /** 按'.'分段数值比较版本号，非数字段按字符串比较；返回负数/0/正数 */
    public static int compare(String v1, String v2) {
        if (v1 == null) v1 = "";
        if (v2 == null) v2 = "";
        String[] a = v1.trim().split("\\.");
        String[] b = v2.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(x.isEmpty() ? "0" : x), Long.parseLong(y.isEmpty() ? "0" : y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) return c;
        }
        return 0;
    }

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCameraAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) && hasCameraPermission(context);
    }

    private static boolean hasCameraPermission(Context context) {
        return Build.VERSION.SDK_INT < 23 || context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /** 已授权返回true；否则向用户申请并返回false */
    public static boolean checkCameraPermission(Activity activity) {
        if (hasCameraPermission(activity)) return true;
        activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        return false;
    }

    public static boolean zipFiles(Collection<File> files, File zipFile, String folder) {
        return FileUtils.zipFiles(files, zipFile, folder);
    }

    /** 解包tar到目录；overwrite为false时已有文件不覆盖 */
    public static boolean unTar(String tarPath, String destDir, boolean overwrite) {
        return extract(tarPath, destDir, overwrite, false);
    }

    public static boolean unTarGz(String path, String destDir, boolean overwrite) {
        return extract(path, destDir, overwrite, true);
    }

    private static boolean extract(String path, String destDir, boolean overwrite, boolean gz) {
        if (path == null || destDir == null || !new File(path).isFile()) return false;
        TarArchiveInputStream tar = null;
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            tar = new TarArchiveInputStream(gz ? new GZIPInputStream(in) : in);
            File root = new File(destDir).getCanonicalFile();
            root.mkdirs();
            byte[] buf = new byte[16 * 1024];
            TarArchiveEntry entry;
            int count = 0;
            while ((entry = tar.getNextTarEntry()) != null) {
                File out = new File(root, entry.getName()).getCanonicalFile();
                if (!out.getPath().startsWith(root.getPath())) continue;
                count++;
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                if (out.exists() && !overwrite) continue;
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    int n;
                    while ((n = tar.read(buf)) > 0) os.write(buf, 0, n);
                } finally {
                    os.close();
                }
            }
            return count > 0;
        } catch (Exception e) {
            Logger.warn("VersionUtil", "extract " + path + " failed", e);
            return false;
        } finally {
            IoUtils.closeQuietly(tar);
            IoUtils.closeQuietly(in);
        }
    }
}
