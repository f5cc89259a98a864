package com.bririrex.app.sdk.bz.res;

import com.bririrex.app.sdk.network.StoreManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 网络图片的本地缓存：登录用户一份，游客一份（登录后清空游客缓存）
 */
public class ImageManager {
    public final ImageCache userCache = new ImageCache(new File(StoreManager.appDir, "image/user"), 50L << 20);
    public final ImageCache guestCache = new ImageCache(new File(StoreManager.appDir, "image/guest"), 10L << 20);

    /** 目录中的图片文件，超过容量时删最旧的 */
    public static class ImageCache {
        private final File dir;
        private final long maxBytes;
        private final List<File> files = new ArrayList<>();

        public ImageCache(File dir, long maxBytes) {
            this.dir = dir;
            this.maxBytes = maxBytes;
        }

        /** 重新读取目录中的文件，按修改时间从旧到新 */
        public synchronized void reload() {
            files.clear();
            File[] list = dir.listFiles();
            if (list != null) files.addAll(Arrays.asList(list));
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
        }

        /** 确保缓存目录存在 */
        public void restore() {
            dir.mkdirs();
        }

        /** 删除最旧的文件直到总大小不超过容量 */
        public synchronized void trim() {
            long total = 0;
            for (File f : files) total += f.length();
            while (total > maxBytes && !files.isEmpty()) {
                File f = files.remove(0);
                total -= f.length();
                f.delete();
            }
        }

        public synchronized void clear() {
            reload();
            for (File f : files) f.delete();
            files.clear();
        }
    }
}
