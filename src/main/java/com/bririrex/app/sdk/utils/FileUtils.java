package com.bririrex.app.sdk.utils;

import android.graphics.Bitmap;

import com.bririrex.app.sdk.bz.device.Device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 文件、路径、文件名工具
 */
public class FileUtils {
    private static final String[] VIDEO_EXTS = {"mp4", "mov", "avi", "ts", "3gp", "mkv", "m4v"};
    private static final String[] MEDIA_EXTS = {"mp3", "aac", "m4a", "wav", "ogg", "flac", "amr", "wma"};

    /* ---------- 路径/文件名 ---------- */

    /** 路径最后一段（文件名） */
    public static String getFileName(String path) {
        if (path == null) return null;
        int i = path.lastIndexOf('/');
        return i < 0 ? path : path.substring(i + 1);
    }

    /** 扩展名（不含点），无则"" */
    public static String getExtension(String path) {
        String name = getFileName(path);
        if (name == null) return "";
        int i = name.lastIndexOf('.');
        return i < 0 ? "" : name.substring(i + 1);
    }

    /** 去掉扩展名的路径（保留目录） */
    public static String removeExtension(String path) {
        if (path == null) return null;
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
    }

    /** 去掉目录和扩展名的文件名 */
    public static String getBaseName(String path) { return removeExtension(getFileName(path)); }

    /** 父目录（不带结尾'/'） */
    public static String getParentPath(String path) {
        if (path == null) return null;
        if (path.endsWith("/") && path.length() > 1) path = path.substring(0, path.length() - 1);
        int i = path.lastIndexOf('/');
        return i < 0 ? "" : path.substring(0, i);
    }

    public static String getFolderName(File dir) { return dir == null ? null : dir.getName(); }

    /** 名称转成可用作文件/目录名的形式（去掉非法字符） */
    public static String toFileName(String name) {
        return name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }

    /** MAC地址：去掉分隔符，大写 */
    public static String normalizeMac(String mac) {
        return mac == null ? "" : mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
    }

    /** 抓拍文件名前缀：设备名 + "_" */
    public static String getSpecFileName(Device dev, int channel) {
        String name = dev == null ? "" : toFileName(dev.ssid != null ? dev.ssid : dev.bssid);
        return channel > 0 ? name + "_" + channel + "_" : name + "_";
    }

    /** 文本的MD5（十六进制） */
    public static String hashName(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(text.hashCode());
        }
    }

    /** URL路径：逐段编码，保留'/' */
    public static String toUrlPath(String path) {
        if (path == null) return null;
        StringBuilder sb = new StringBuilder();
        String[] parts = path.split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) sb.append('/');
            try {
                sb.append(URLEncoder.encode(parts[i], "UTF-8").replace("+", "%20"));
            } catch (Exception e) {
                sb.append(parts[i]);
            }
        }
        return sb.toString();
    }

    /** 本地路径转成播放器可用的url，已是url的原样返回 */
    public static String toUrl(String path) {
        if (path == null || path.contains("://")) return path;
        return "file://" + path;
    }

    public static boolean isVideoFile(String name) { return Arrays.asList(VIDEO_EXTS).contains(getExtension(name).toLowerCase(Locale.US)); }
    public static boolean isMediaFile(String name) { return Arrays.asList(MEDIA_EXTS).contains(getExtension(name).toLowerCase(Locale.US)); }

    /** 小码流录像文件名带"_S"后缀 */
    public static boolean isSmallStream(String path) {
        String name = getBaseName(path);
        return name != null && name.toUpperCase(Locale.US).endsWith("_S");
    }

    /** gif等不可压缩的图片 */
    public static boolean isSpecialFile(String path) {
        String ext = getExtension(path).toLowerCase(Locale.US);
        return ext.equals("gif") || ext.equals("webp");
    }

    public static boolean isValidPath(String path) { return path != null && path.length() > 0 && new File(path).exists(); }

    /* ---------- 存在/大小 ---------- */

    public static boolean exists(String path) { return path != null && new File(path).exists(); }

    /** 文件存在且非空 */
    public static boolean checkFile(String path) { return path != null && new File(path).isFile() && new File(path).length() > 0; }

    public static boolean canWrite(String path) { return path != null && new File(path).canWrite(); }

    public static long getSize(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long total = 0;
        File[] list = f.listFiles();
        if (list != null) for (File c : list) total += getSize(c);
        return total;
    }

    /** 大小显示：B/KB/MB/GB */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + "B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double v = bytes;
        int u = -1;
        while (v >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        return String.format(Locale.US, "%.2f%s", v, units[u]);
    }

    /* ---------- 目录 ---------- */

    public static boolean createDir(String path) {
        if (path == null) return false;
        File f = new File(path);
        return f.isDirectory() || f.mkdirs();
    }

    /** 文件的父目录准备好，旧文件删除 */
    public static void prepare(String path) {
        if (path == null) return;
        File f = new File(path);
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        if (f.isFile()) f.delete();
    }

    public static void createNoMediaFiles(String dir, String[] names) {
        if (dir == null || names == null) return;
        createDir(dir);
        for (String n : names) {
            try {
                new File(dir, n).createNewFile();
            } catch (Exception e) {
                Logger.warn("FileUtils", e);
            }
        }
    }

    /* ---------- 删除 ---------- */

    public static boolean deleteFile(String path) {
        if (path == null) return false;
        File f = new File(path);
        return !f.exists() || (f.isDirectory() ? delete(f, null) : f.delete());
    }

    public static boolean deleteDir(String path) { return deleteDirectory(path, null); }

    /** 删除目录（或文件），名称在keep中的子项保留（连同所在目录） */
    public static boolean deleteDirectory(String path, String[] keep) {
        return path != null && delete(new File(path), keep);
    }

    /** 只清空目录内容，目录本身保留 */
    public static void clearDir(String path, String[] keep) {
        File[] list = path == null ? null : new File(path).listFiles();
        if (list == null) return;
        for (File c : list) delete(c, keep);
    }

    private static boolean delete(File f, String[] keep) {
        if (!f.exists()) return true;
        if (keep != null && Arrays.asList(keep).contains(f.getName())) return false;
        boolean all = true;
        File[] list = f.listFiles();
        if (list != null) for (File c : list) all &= delete(c, keep);
        return all ? f.delete() : false;
    }

    /* ---------- 复制/保存 ---------- */

    public static boolean copyFile(String src, String dst) { return copyFile(src, dst, true); }

    public static boolean copyFile(String src, String dst, boolean overwrite) {
        if (src == null || dst == null || !new File(src).isFile()) return false;
        File out = new File(dst);
        if (out.exists() && !overwrite) return false;
        if (out.getParentFile() != null) out.getParentFile().mkdirs();
        InputStream in = null;
        OutputStream os = null;
        try {
            in = new FileInputStream(src);
            os = new FileOutputStream(out);
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            return true;
        } catch (Exception e) {
            Logger.warn("FileUtils", "copy " + src + " -> " + dst + " failed", e);
            out.delete();
            return false;
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(os);
        }
    }

    /** format: 0 JPEG, 1 PNG, 其他 WEBP */
    public static boolean saveBitmap(Bitmap bitmap, int format, String path) {
        if (bitmap == null || path == null) return false;
        Bitmap.CompressFormat cf = format == 0 ? Bitmap.CompressFormat.JPEG : format == 1 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.WEBP;
        prepare(path);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(path);
            return bitmap.compress(cf, 90, os);
        } catch (Exception e) {
            Logger.warn("FileUtils", e);
            return false;
        } finally {
            IoUtils.closeQuietly(os);
        }
    }

    /** 打包到zip，条目放在folder目录下（folder为空则放根目录） */
    public static boolean zipFiles(Collection<File> files, File zipFile, String folder) {
        String prefix = folder == null || folder.isEmpty() ? "" : (folder.endsWith("/") ? folder : folder + "/");
        ZipOutputStream zos = null;
        try {
            if (zipFile.getParentFile() != null) zipFile.getParentFile().mkdirs();
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            byte[] buf = new byte[16 * 1024];
            for (File f : files) {
                if (f == null || !f.isFile()) continue;
                zos.putNextEntry(new ZipEntry(prefix + f.getName()));
                InputStream in = new FileInputStream(f);
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) zos.write(buf, 0, n);
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }
            return true;
        } catch (Exception e) {
            Logger.warn("FileUtils", "zip failed", e);
            return false;
        } finally {
            IoUtils.closeQuietly(zos);
        }
    }
}
